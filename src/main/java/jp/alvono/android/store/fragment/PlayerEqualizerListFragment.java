/*
 * Shows a dialog listing equalizer presets and marks the one stored under key_preset_no. When a
 * row is picked, it stores the choice, records an analytics event and starts MediaService with the
 * audio effect action. When the view is created, it reads the stored preset, plus, for the custom
 * preset at index 8, the five custom bands and two switches into the shared tables in
 * EqualizerListFragment. It then writes the matching equalizer and bass switch preferences before
 * building the list. The static currentPreset carries state between loading, list building,
 * selection and saving, and tapping a row's arrow opens PlayerEqualizerCustomFragment for that
 * index.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.EqualizerPresetAdapter;
import jp.alvono.android.store.dialog.PlayerCommonDialogFragment;
import jp.alvono.android.store.equalizer.EqualizerPresets;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.mediaservice.MediaService;

/**
 * イコライザ設定画面
 */
public class PlayerEqualizerListFragment extends PlayerCommonDialogFragment implements View.OnClickListener,
        EqualizerPresetAdapter.EqualizerPresetListener {

    public static final String TAG = PlayerEqualizerListFragment.class.getSimpleName();

    /**
     * Application context taken in onAttach; onCreateView and the preference helpers use it, so
     * they only work after attachment.
     */
    private Context appContext;
    private TextView titleView;
    private EqualizerPresetAdapter adapter;
    private ListView listView;
    private Button okButton;
    /**
     * One entry per preset name, paired with whether it is the current preset; built in
     * onViewCreated and handed to the adapter as the same list instance.
     */
    private List<Pair<String, Boolean>> presetList;
    private ImageButton closeButton;

    /**
     * Static, so it is shared by every instance and kept between dialogs in the same process;
     * loadPreferences overwrites it from key_preset_no each time the view is created, and
     * onPresetSelected sets it on selection.
     */
    private static int currentPreset = 0; // 0:「オフ」のインデックスを保持

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext =activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is added to the dialog window, so this
        // comes before inflating and returning the view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_player_equalizer_list, null);

        closeButton = (ImageButton) view.findViewById(R.id.btn_close);
        titleView = (TextView) view.findViewById(R.id.text_title);
        titleView.setText(appContext.getString(R.string.fragment_equalizer_title));
        listView = (ListView) view.findViewById(android.R.id.list);
        okButton = (Button) view.findViewById(R.id.player_equalizer_button_ok);

        // Three conditions pick the notices: key_supported_earphone_only_equalizer shows both
        // earphone groups, a missing or false key_supported_equalizer shows the message text, and
        // API levels below Gingerbread show the first earphone group and the message. For example,
        // on a newer device with the equalizer flag false and the earphone flag true, the message
        // and both earphone groups become visible.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                || pref.getBoolean("key_supported_earphone_only_equalizer", false)) {
            LinearLayout equalizer_group_earphone = (LinearLayout) view
                    .findViewById(R.id.equalizer_group_earphone);
            // This group is looked up with a null check, unlike the other views changed here, so a
            // layout without it is tolerated.
            if (equalizer_group_earphone != null) {
                equalizer_group_earphone.setVisibility(View.VISIBLE);
            }
        }
        if (!pref.getBoolean("key_supported_equalizer", false)) {
            view.findViewById(R.id.player_equalizer_text_message).setVisibility(View.VISIBLE);
        }
        if (pref.getBoolean("key_supported_earphone_only_equalizer", false)) {
            view.findViewById(R.id.player_equalizer_group_earphone).setVisibility(View.VISIBLE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            view.findViewById(R.id.player_equalizer_text_message).setVisibility(View.VISIBLE);
        }

        okButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Passing this as the key listener relies on the parent dialog class implementing the key
        // handling.
        this.getDialog().setOnKeyListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // "key_preset_no"を現在のプリセット値として保持
        loadPreferences();
        // 現在のプリセットに応じたスイッチ値を保存
        applyEqualizerSettings(currentPreset);

        // プリセットリストの項目作成
        String[] presets = getResources().getStringArray(R.array.equalizer_preset_list);
        // Order matters: currentPreset must already be loaded so the flags are right, e.g. a
        // stored preset of 3 gives true only for the fourth entry. Entries follow the string array
        // order, so array position i is the index i handled by onPresetSelected.
        presetList = new ArrayList<Pair<String, Boolean>>();
        for (int i = 0; i < presets.length; ++i) {
            presetList.add(Pair.create(presets[i], currentPreset == i ? true : false));
        }

        setupAdapter();
        listView.setFocusable(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        // ListViewのdivider設定
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        // A one-pixel light gray divider and the white selector are set here, after onCreateView
        // has assigned listView.
        listView.setDividerHeight(1);
        listView.setSelector(R.drawable.list_selector_wh);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter and the listeners and drops the references before the parent tears
        // the view down, so the adapter and buttons no longer point back at this fragment.
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (adapter != null) {
            adapter.setListener(null);
        }
        if (okButton != null) {
            okButton.setOnClickListener(null);
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }

        adapter = null;
        listView = null;
        okButton = null;
        closeButton = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Both the OK and close buttons are registered to this handler and either one just closes
        // the dialog; a picked preset has already been saved by then.
        dismiss();
    }

    @Override
    public void onPositive(DialogFragment dialog, Bundle data, int type) {
        // Closes this dialog whatever data or type arrives.
        dismiss();
    }

    /*
     * (非 Javadoc)
     * @see
     * jp.alvono.android.store.adapter.EqualizerPresetAdapter.EqualizerPresetListener#onArrowClicked(int
     * )
     */
    @Override
    public void onArrowClicked(int index) {
        Logger.logDebug(TAG, "onEqualizerDetailSetting : " + index);
        // The tapped index is passed on so the custom screen opens for that preset, and this
        // fragment is registered as its callback with type 2.
        PlayerEqualizerCustomFragment equalizerCustomFragment =
                PlayerEqualizerCustomFragment.newInstance(index);
        equalizerCustomFragment.setCallback(this, 2);
        equalizerCustomFragment.show(getFragmentManager(),
                PlayerEqualizerCustomFragment.TAG);
    }

    /*
     * (非 Javadoc)
     * @see
     * jp.alvono.android.store.adapter.EqualizerPresetAdapter.EqualizerPresetListener#onPresetSelected
     * (int)
     */
    @Override
    public void onPresetSelected(int index) {
        Logger.logDebug(TAG, "onEqualizerSelected : " + index);

        // プリセットの設定値をステート変数に保持
        switch (index) {
            // Each index from 0 to 8 sets currentPreset to itself and sends its analytics label;
            // any other index leaves currentPreset at its previous value, which is still applied,
            // saved and sent to the service below.
            case 0:
                currentPreset = 0;
                sendSetting("off");
                break;
            case 1:
                currentPreset = 1;
                sendSetting("normal");
                break;
            case 2: // ロック
                currentPreset = 2;
                sendSetting("rock");
                break;
            case 3: // バスブースト
                currentPreset = 3;
                sendSetting("bassboost");
                break;
            case 4: // ポップ
                currentPreset = 4;
                sendSetting("pop");
                break;
            case 5: // ジャズ
                currentPreset = 5;
                sendSetting("jazz");
                break;
            case 6: // クラシック
                currentPreset = 6;
                sendSetting("classic");
                break;
            case 7: // ボーカル
                currentPreset = 7;
                sendSetting("vocal");
                break;
            case 8: // カスタム
                currentPreset = 8;
                sendSetting("custom");
                break;
        }

        // 選択値に応じたスイッチ値を保存
        applyEqualizerSettings(currentPreset);
        // イコライザ設定を保存
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // commit writes synchronously, so the value is stored before the service start below.
        pref.edit().putInt("key_preset_no", currentPreset).commit();
        // オーディオエフェクト反映のため、サービスを起動する
        Intent intent = new Intent(getActivity(), MediaService.class);
        // The service is started with this action on every selection, including when the same
        // preset is picked again.
        intent.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT");
        getActivity().startService(intent);
    }

    /**
     * プリファレンスを読み込む
     */
    private void loadPreferences() {
        // Preferenceから値を取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Defaults to 0, the off entry, when nothing has been saved.
        currentPreset = pref.getInt("key_preset_no", 0);
        // These start at 0 but are only used in the custom branch, where each is read from
        // preferences first.
        int band1 = 0;
        int band2 = 0;
        int band3 = 0;
        int band4 = 0;
        int band5 = 0;

        // Only the custom preset (index 8) loads stored values; other rows of the shared tables
        // are left as they are.
        if (currentPreset == 8) {
            // Each custom band falls back to the flat preset's value for that band when it has not
            // been saved yet.
            band1 = pref.getInt("key_custom_band1",
                    EqualizerPresets.PRESET_FLAT[EqualizerListFragment.BAND1_INDEX]);
            band2 = pref.getInt("key_custom_band2",
                    EqualizerPresets.PRESET_FLAT[EqualizerListFragment.BAND2_INDEX]);
            band3 = pref.getInt("key_custom_band3",
                    EqualizerPresets.PRESET_FLAT[EqualizerListFragment.BAND3_INDEX]);
            band4 = pref.getInt("key_custom_band4",
                    EqualizerPresets.PRESET_FLAT[EqualizerListFragment.BAND4_INDEX]);
            band5 = pref.getInt("key_custom_band5",
                    EqualizerPresets.PRESET_FLAT[EqualizerListFragment.BAND5_INDEX]);
            // Writes into static tables owned by EqualizerListFragment, so any other code reading
            // row 8 sees these loaded values.
            EqualizerListFragment.PRESET_BANDS[8][EqualizerListFragment.BAND1_INDEX] = band1;
            EqualizerListFragment.PRESET_BANDS[8][EqualizerListFragment.BAND2_INDEX] = band2;
            EqualizerListFragment.PRESET_BANDS[8][EqualizerListFragment.BAND3_INDEX] = band3;
            EqualizerListFragment.PRESET_BANDS[8][EqualizerListFragment.BAND4_INDEX] = band4;
            EqualizerListFragment.PRESET_BANDS[8][EqualizerListFragment.BAND5_INDEX] = band5;

            // イコライザSW値取得
            // イコライザSWをステート変数へ保存
            EqualizerListFragment.PRESET_SWITCHES[8][EqualizerListFragment.EQ_SWITCH_INDEX] = pref
                    .getInt(
                            "key_eq_sw", -1);

            // BASSブースト有効/無効のステート変数へ保存
            EqualizerListFragment.PRESET_SWITCHES[8][EqualizerListFragment.BASS_SWITCH_INDEX] = pref
                    .getInt(
                            "key_bass_sw", 0);
        }
    }

    /**
     * イコライザ/BASSの有効・無効スイッチ値をプリファレンスへ保存する
     * @param preset 現在のプリセット値
     */
    private void applyEqualizerSettings(int preset) {

        // The logged values always come from row 8 of the shared switch table, whichever preset is
        // active.
        Logger.logDebug(TAG, "setEqualizerParameter[CUSTOM_PARAM][EQUALIZER_SWITCH] = ["
                + EqualizerListFragment.PRESET_SWITCHES[8][EqualizerListFragment.EQ_SWITCH_INDEX] + "]");

        Logger.logDebug(TAG, "setEqualizerParameter[CUSTOM_PARAM][BASSBOOST_SWITCH] = ["
                + EqualizerListFragment.PRESET_SWITCHES[8][EqualizerListFragment.BASS_SWITCH_INDEX] + "]");
        Logger.logDebug(TAG, "mSelectParam = [" + currentPreset + "]");

        // The branch depends on the static currentPreset. For the custom preset, each switch is
        // stored as 1 only if its table entry is exactly 1, otherwise 0, so the -1 default loaded
        // for a missing key_eq_sw is saved as 0. Every other preset stores the equalizer switch as
        // 1 and bass as 0.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // カスタム選択時はカスタムのイコライザ有効/無効SW値を保存
        if (currentPreset == 8) {
            if (EqualizerListFragment.PRESET_SWITCHES[8][EqualizerListFragment.EQ_SWITCH_INDEX]
                    == 1) {
                Logger.logDebug(TAG, "イコライザ有効/無効スイッチがON");
                pref.edit().putInt("key_eq_sw", 1).commit();
            } else {
                Logger.logDebug(TAG, "イコライザ有効/無効スイッチがOFF");
                pref.edit().putInt("key_eq_sw", 0).commit();
            }
            // BASS 有効/無効SW値を保存
            if (EqualizerListFragment.PRESET_SWITCHES[8][EqualizerListFragment.BASS_SWITCH_INDEX]
                    == 1) {
                Logger.logDebug(TAG, "BASS有効/無効スイッチがON");
                pref.edit().putInt("key_bass_sw", 1).commit();
            } else {
                Logger.logDebug(TAG, "BASS有効/無効スイッチがOFF");
                pref.edit().putInt("key_bass_sw", 0).commit();
            }
        } else {
            pref.edit().putInt("key_eq_sw", 1).commit();
            pref.edit().putInt("key_bass_sw", 0).commit();
        }
    }

    /**
     * リストビューにアダプタを設定する
     */
    private void setupAdapter() {
        // The adapter receives the same presetList built in onViewCreated and reports both row
        // taps and arrow taps back to this fragment.
        adapter = new EqualizerPresetAdapter(getActivity(),
                R.layout.adapter_player_equalizer_item, presetList);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * 選択されたイコライザ設定のイベントを送信する
     */
    private void sendSetting(String setting) {
        // appManager comes from the parent class; when it is null the event is skipped. The
        // category is always equalizer and the action is the preset label.
        if (appManager != null) {
            appManager.trackEvent("equalizer", setting, "", 0);
        }
    }
}
