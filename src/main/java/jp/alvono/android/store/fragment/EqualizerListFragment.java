/*
 * Shows a list of equalizer presets, marks the one saved in default shared preferences, and
 * records a new choice when a row is tapped. On view creation, loadPreferences restores the saved
 * preset number into the static selectedPreset and, for the custom slot, its five band levels and
 * two switches. applyEqualizerPreset then writes the switch values for that preset back to
 * preferences before the rows are built. onPresetSelected updates selectedPreset, repeats that
 * write, saves "key_preset_no" and starts MediaService with an AUDIO_EFFECT action. Tapping a
 * row's arrow opens EqualizerCustomFragment for that position.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.EqualizerPresetAdapter;
import jp.alvono.android.store.equalizer.EqualizerPresets;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.mediaservice.MediaService;

public class EqualizerListFragment extends BaseListFragment implements EqualizerPresetAdapter.EqualizerPresetListener {

    /**
     * Band levels, one row per list position 0–8. Row 8 is the custom slot: it starts as five
     * zeros and is overwritten by loadPreferences when the saved preset is 8. The array is static
     * and mutable, so those values stay for the life of the process and are shared by every
     * instance.
     */
    public static int[][] PRESET_BANDS = {
            EqualizerPresets.PRESET_LOW_CUT, EqualizerPresets.PRESET_FLAT, EqualizerPresets.PRESET_ROCK, EqualizerPresets.PRESET_BASS_BOOST, EqualizerPresets.PRESET_POP, EqualizerPresets.PRESET_JAZZ, EqualizerPresets.PRESET_CLASSICAL, EqualizerPresets.PRESET_VOCAL, {0, 0, 0, 0, 0}
    };

    /**
     * Switch values, one row per preset, read through EQ_SWITCH_INDEX and BASS_SWITCH_INDEX; this
     * class reads and writes only row 8, and never reads the third column.
     */
    public static int[][] PRESET_SWITCHES = {
            {1, 0, -1},         // LOW_CUT
            {1, 0, -1},         // FLAT
            {1, 0, -1},         // ROCK
            {1, 0, -1},         // BASS_BOOST
            {1, 0, -1},         // POP
            {1, 0, -1},         // JAZZ
            {1, 0, -1},         // CLASSICAL
            {1, 0, -1},         // VOCAL
            {1, 0, 0}            // CUSTOM
    };

    /**
     * Positions 0–4 inside a PRESET_BANDS row, used to map each custom band to its
     * "key_custom_bandN" preference.
     */
    public static int BAND1_INDEX = 0;
    public static int BAND2_INDEX = 1;
    public static int BAND3_INDEX = 2;
    public static int BAND4_INDEX = 3;
    public static int BAND5_INDEX = 4;

    /**
     * Columns of a PRESET_SWITCHES row: 0 is the equalizer switch and 1 is the bass boost switch.
     */
    public static int EQ_SWITCH_INDEX = 0;
    public static int BASS_SWITCH_INDEX = 1;

    /**
     * List position of the chosen preset (0–8), static so every instance shares it; set by
     * loadPreferences and onPresetSelected and read by applyEqualizerPreset.
     */
    private static int selectedPreset;
    private static final String TAG = EqualizerListFragment.class.getSimpleName();

    protected EqualizerPresetAdapter adapter;
    /**
     * One entry per preset title, pairing the title with whether it is the selected row; built in
     * onViewCreated and handed to the adapter.
     */
    protected List<Pair<String, Boolean>> presetItems;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every preference read and write in this class goes through this application context, as
        // does getTitle, so it must be set before them.
        appContext = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing null as the parent means the layout is inflated without the container's layout
        // params.
        View rootView = inflater.inflate(R.layout.fragment_equalizer_list, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: selectedPreset and the custom row must be restored before
        // applyEqualizerPreset reads them and before the rows are flagged below.
        loadPreferences();
        applyEqualizerPreset(selectedPreset);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // 古いOS、またはイヤホン専用イコライザの場合はイヤホン用の表示を出す。
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || sp.getBoolean("key_supported_earphone_only_equalizer", false)) {
            LinearLayout lilEarPhone = (LinearLayout)view.findViewById(R.id.equalizer_group_earphone);
            // The null check lets layouts without this group inflate without failing.
            if(lilEarPhone!=null) {
                lilEarPhone.setVisibility(View.VISIBLE);
            }
        }
        String[] presetTitles = getResources().getStringArray(R.array.equalizer_preset_list);
        presetItems = new ArrayList<Pair<String, Boolean>>();
        // Example: with a saved preset of 3, only the fourth pair gets true and all other pairs
        // get false.
        for (int i = 0; i < presetTitles.length; i++) {
            presetItems.add(Pair.create(presetTitles[i], (selectedPreset == i)));
        }
        setupAdapter();
        getListView().setFocusable(false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Unhooking the adapter and its listener before super lets neither the list nor the
        // adapter call back into this fragment after its view is gone.
        if (getListView() != null) {
            getListView().setAdapter(null);
        }

        if (adapter != null) {
            adapter.setListener(null);
        }
        adapter = null;
        super.onDestroyView();
    }


    @Override
    public void onArrowClicked(int position) {
        Logger.logDebug(TAG, "onEqualizerDetailSetting : " + position);
        // The tapped row position is passed on, so the detail screen opens for that preset.
        addFragment(EqualizerCustomFragment.newInstance(position));
    }

    @Override
    public void onPresetSelected(int position) {
        Logger.logDebug(TAG, "onEqualizerSelected : " + position);

        // Each case stores the position unchanged and sends its own analytics label. A position
        // outside 0–8 changes nothing and sends no event, but the steps below still run and
        // re-save the previous preset.
        switch (position) {
            case 0:
                selectedPreset = 0;
                sendAnalyticsEvent("off");
                break;
            case 1:
                selectedPreset = 1;
                sendAnalyticsEvent("normal");
                break;
            case 2:
                selectedPreset = 2;
                sendAnalyticsEvent("rock");
                break;
            case 3:
                selectedPreset = 3;
                sendAnalyticsEvent("bassboost");
                break;
            case 4:
                selectedPreset = 4;
                sendAnalyticsEvent("pop");
                break;
            case 5:
                selectedPreset = 5;
                sendAnalyticsEvent("jazz");
                break;
            case 6:
                selectedPreset = 6;
                sendAnalyticsEvent("classic");
                break;
            case 7:
                selectedPreset = 7;
                sendAnalyticsEvent("vocal");
                break;
            case 8:
                selectedPreset = 8;
                sendAnalyticsEvent("custom");
                break;
        }

        applyEqualizerPreset(selectedPreset);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // commit() writes synchronously, so this key and the switch keys written by
        // applyEqualizerPreset are stored before the service intent goes out.
        sp.edit().putInt("key_preset_no", selectedPreset).commit();

        Intent intent = new Intent(getActivity(), MediaService.class);
        intent.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT");
        getActivity().startService(intent);
    }

    private void loadPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Defaults to preset 0 when nothing has been saved yet.
        selectedPreset = sp.getInt("key_preset_no", 0);

        // cusutomエリアをpreferenceから復帰する。
        if (selectedPreset == 8) {
            // Each custom band falls back to the flat preset's value at the same index when its
            // key is missing.
            PRESET_BANDS[8][BAND1_INDEX] = sp.getInt("key_custom_band1", EqualizerPresets.PRESET_FLAT[BAND1_INDEX]);
            PRESET_BANDS[8][BAND2_INDEX] = sp.getInt("key_custom_band2", EqualizerPresets.PRESET_FLAT[BAND2_INDEX]);
            PRESET_BANDS[8][BAND3_INDEX] = sp.getInt("key_custom_band3", EqualizerPresets.PRESET_FLAT[BAND3_INDEX]);
            PRESET_BANDS[8][BAND4_INDEX] = sp.getInt("key_custom_band4", EqualizerPresets.PRESET_FLAT[BAND4_INDEX]);
            PRESET_BANDS[8][BAND5_INDEX] = sp.getInt("key_custom_band5", EqualizerPresets.PRESET_FLAT[BAND5_INDEX]);
            // The equalizer switch defaults to -1 and bass to 0. applyEqualizerPreset treats
            // anything but 1 as off, so a missing "key_eq_sw" ends up stored as 0.
            PRESET_SWITCHES[8][EQ_SWITCH_INDEX] = sp.getInt("key_eq_sw", -1);
            PRESET_SWITCHES[8][BASS_SWITCH_INDEX] = sp.getInt("key_bass_sw", 0);
        }

    }

    /**
     * The result depends on the static selectedPreset and the custom row of PRESET_SWITCHES. For
     * custom, each switch is reduced to 1 or 0 and stored; for any other preset, the equalizer is
     * stored as on and bass boost as off. Example: custom with an equalizer switch of -1 and a
     * bass switch of 1 stores key_eq_sw=0 and key_bass_sw=1.
     */
    private void applyEqualizerPreset(int param) {
        Logger.logDebug(TAG, "setEqualizerParameter[CUSTOM_PARAM][EQUALIZER_SWITCH] = [" + PRESET_SWITCHES[8][EQ_SWITCH_INDEX] + "]");
        Logger.logDebug(TAG, "setEqualizerParameter[CUSTOM_PARAM][BASSBOOST_SWITCH] = [" + PRESET_SWITCHES[8][BASS_SWITCH_INDEX] + "]");
        Logger.logDebug(TAG, "mSelectParam = [" + selectedPreset + "]");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (selectedPreset == 8) {
            // カスタムの場合は、
            // ON/OFFの情報をプリファレンスに記録したデータをもとに作る。
            if (PRESET_SWITCHES[8][EQ_SWITCH_INDEX] == 1) {
                // イコライザの項目が有効(on)の場合
                Logger.logDebug(TAG, "イコライザ有効/無効スイッチがON");
                sp.edit().putInt("key_eq_sw", 1).commit();
            } else {
                // イコライザの項目が無効(off)の場合
                Logger.logDebug(TAG, "イコライザ有効/無効スイッチがOFF");
                sp.edit().putInt("key_eq_sw", 0).commit();
            }
            if (PRESET_SWITCHES[8][BASS_SWITCH_INDEX] == 1) {
                // Bass BOOSTの項目が有効(on)の場合
                Logger.logDebug(TAG, "BASS有効/無効スイッチがON");
                sp.edit().putInt("key_bass_sw", 1).commit();
            } else {
                // Bass BOOSTの項目が無効(off)の場合
                Logger.logDebug(TAG, "BASS有効/無効スイッチがOFF");
                sp.edit().putInt("key_bass_sw", 0).commit();
            }
        } else {
            // カスタム以外の場合は
            // ONはイコライザのみ
            // OFFはbassboostのみ
            sp.edit().putInt("key_eq_sw", 1).commit();
            sp.edit().putInt("key_bass_sw", 0).commit();
        }
    }

    protected void setupAdapter() {
        // アダプター生成
        adapter = new EqualizerPresetAdapter(getActivity(), R.layout.adapter_equalizer_item, presetItems);
        adapter.setListener(this);
        // リストにセット
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void sendAnalyticsEvent(String label) {
        // The inherited tracker may be absent; in that case no event is sent and selection
        // continues normally.
        if (tracker != null) {
            tracker.trackEvent("equalizer", label, "", 0);
        }
    }

    @Override
    public boolean hasTitle() {
        // Returning false paired with a non-empty getTitle; both are read by base-class callers.
        return false;
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_equalizer_title);
    }

}
