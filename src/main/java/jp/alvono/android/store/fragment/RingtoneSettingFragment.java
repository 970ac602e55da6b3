/*
 * Lists each ringtone type next to the track name currently set for it, and opens a
 * RingtonePickerFragment for the tapped row. setupList pairs the labels from the
 * ringtone_type_list array with titles from RingtoneHelper by index. Before that,
 * loadRingtoneNames replaces empty titles with the silent label. On Android 6.0 and above,
 * onViewCreated creates a Handler and a PermissionController, and if any ringtone permission is
 * denied it posts permissionCheckTask to show the settings dialog. onDestroyView dismisses that
 * dialog and drops the pending task.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.RingtoneTypeAdapter;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.RingtoneHelper;

/**
 * 着信音設定のFragmentクラス
 * 
 */
public class RingtoneSettingFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    // logcat用TAG名
    private static final String logTag = RingtoneSettingFragment.class.getSimpleName();

    /** オーナーActivityのContext */
    private Context appContext;
    /** リストアダプタ */
    private RingtoneTypeAdapter adapter;
    /** 着信音設定用のリスト */
    private List<Pair<String, String>> ringtoneTypes;
    /** 電話対応メッセージ */
    private TextView unsupportedText;
    /** ハンドラ */
    private Handler handler = null;
    /** パーミッションコントローラクラス */
    private PermissionController permissionHelper = null;
    /** パーミッションチェックタスク */
    private Runnable permissionCheckTask = new Runnable() {

        /*
         * (非 Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Runs on the handler 500 ms after onViewCreated. onDestroyView removes it before
            // clearing permissionHelper, so it cannot run after the view is gone.
            permissionHelper.showSettingsDialog(activity);
        }

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set before onViewCreated, where setupList and loadRingtoneNames use it for strings,
        // RingtoneHelper and the telephony check.
        appContext = activity.getApplicationContext();
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ringtone, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is filled before the permission check, so the rows show even while a permission
        // is denied.
        setupList(view);
        getListView().setFocusable(false);

        // Runtime permissions for Android 6.0 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            handler = new Handler();
            permissionHelper = new PermissionController(PermissionNames.NAMES_RINGTONE_PERMISSION);
        }
        // The version check must stay first: permissionHelper and handler are created only on
        // Android 6.0 and above and are null below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionHelper.isAnyItemDenied(appContext)) {
            handler.postDelayed(permissionCheckTask, 500);
        }

    }

    /*
     * (非 Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runtime permissions for Android 6.0 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both fields stay null if onViewCreated never ran, hence the checks.
            if (permissionHelper != null) {
                permissionHelper.dismissSettingsDialog();
                permissionHelper = null;
            }
            if (handler != null) {
                handler.removeCallbacks(permissionCheckTask);
                handler = null;
            }
        }
    }

    /**
     * リストの選択操作を無効にする
     */
    public void disableListSelection() {
        // Clearing the listener stops taps from opening the picker. The adapter flag plus
        // notifyDataSetChanged redraws the rows as disabled. If adapter is null, only the listener
        // is cleared.
        getListView().setOnItemClickListener(null);
        if (adapter != null) {
            adapter.setDisabled(true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * リストを設定する
     * 
     * @param view
     */
    private void setupList(View view) {
        String[] titles = loadRingtoneNames();
        String[] types = getResources().getStringArray(R.array.ringtone_type_list);
        ringtoneTypes = new ArrayList<Pair<String, String>>();
        // Titles are read at the same index as types, so titles needs at least types.length
        // entries. With three types, titles[0] to titles[2] are read, and a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < types.length; ++i) {

            ringtoneTypes.add(Pair.create(types[i], MediaUtils.getTrackName(appContext, titles[i])));
        }
        adapter = new RingtoneTypeAdapter(getActivity(), R.layout.adapter_ringtonetype_item, ringtoneTypes);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        // Without telephony the list still works, and only the notice label is shown.
        if (!AdvertisingHelper.hasTelephony(appContext)) {
            // 電話対応端末ではない場合には、ラベルを表示する
            unsupportedText = (TextView) view.findViewById(R.id.ringtone_text_unsupported);
            unsupportedText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 着信音タイトルを読み込む
     * 
     * @return
     */
    private String[] loadRingtoneNames() {
        RingtoneHelper h = new RingtoneHelper(appContext);
        String[] titles = h.getRingtoneTitles();
        for (int i = 0; i < titles.length; ++i) {
            // TextUtils.isEmpty is true for null and for an empty string, so both become the
            // silent label. The helper's array is changed in place and returned.
            if (TextUtils.isEmpty(titles[i])) {
                titles[i] = appContext.getString(R.string.ringtone_silent);
            }
        }
        return titles;
    }

    /**
     * リスト項目がクリックされた時の処理
     * 
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes ringtoneTypes in the order of the type array, and it is the only value
        // passed to the picker.
        addFragment(RingtonePickerFragment.newInstance(position));
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_ringtone_title);
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

}
