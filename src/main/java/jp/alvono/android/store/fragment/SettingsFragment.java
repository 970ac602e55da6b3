/*
 * Builds the settings screen from R.xml.fragment_settings and routes preference changes and clicks
 * to side effects, toasts and sub-screens. onCreate loads the XML, makes sure the
 * RemoteControlManager singleton exists, sets the version title, wires listeners and removes
 * entries this device or build cannot use. onPreferenceChange returns true so a new value is
 * saved. The exception is switching the headset option off when confirmation is needed: then it
 * returns false, and the confirm dialog's negative callback does the switch-off. onPreferenceClick
 * opens the matching fragment, media scan, tutorial or browser page.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.preference.ListPreference;
import com.WazaBe.HoloEverywhere.preference.Preference;
import com.WazaBe.HoloEverywhere.preference.PreferenceCategory;
import com.WazaBe.HoloEverywhere.preference.PreferenceScreen;
import com.WazaBe.HoloEverywhere.preference.TwoStatePreference;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.text.SimpleDateFormat;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.R;
import jp.alvono.android.store.TutorialActivity;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.fragment.alarm.AlarmListFragment;
import jp.alvono.android.store.fragment.alarm.SoundPager;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingListFragment;
import jp.alvono.android.store.media.MediaScannerReceiver;
import jp.alvono.android.store.mediaservice.MediaStateControlEventReceiver;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.remote.LockScreenPreferences;
import jp.alvono.android.store.remote.RemoteControlManager;
import jp.alvono.android.store.util.HomeMyArtistKeys;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.SessionState;

/**
 * soundListener is handed to the alarm fragments as it is, so setSoundListener should be called
 * before those items are clicked, or they receive null.
 */
public class SettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, HomeMyArtistKeys {

    // logcat用TAG名
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /** オーナーActivityのContext */
    private Context appContext;

    /** リモートコントローラーマネージャクラス */
    private RemoteControlManager playbackManager;

    /** 日付フォーマット */
    private SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmm");

    /** 画面表示用フォーマット */
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm");

    /** 更新受取用リスナ */
    private SoundPager.PagerListener soundListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Application context, used for string lookups and the static helpers. It is set before
        // onCreate, which already needs it.
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first, because updateAppVersionTitle, setupPreferences and
        // updateServerPreference all call methods on findPreference results without null checks.
        addPreferencesFromResource(R.xml.fragment_settings);
        // The remote control singleton is created only once. It must exist before getInstance on
        // the next line.
        if (!RemoteControlManager.isInstanceCreated()) {
            RemoteControlManager.createInstance(appContext);
        }

        // Held for the lock screen toggle and the headset dialog, which register and unregister
        // through it.
        playbackManager = RemoteControlManager.getInstance();

        updateAppVersionTitle();

        setupPreferences();

        // テストアプリ時のみサーバー設定を表示
        updateServerPreference();

        // 初期設定のインスタンスを取得
        PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    /*
     * (非 Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setFocusable(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        getListView().setBackgroundResource(R.color.white);

        // On API 14 and above, the headset checkbox is re-read from storage on each start, with
        // true when the key is missing. This keeps it in line with the stored value after a vetoed
        // change.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            SharedPreferences pref = getPreferenceScreen().getSharedPreferences().getPreferences();
            TwoStatePreference preference = (TwoStatePreference) findPreference("key_head_set");
            if (null != preference) {
                preference.setChecked(pref.getBoolean("key_head_set", true));
            }
        }

        FragmentActivity activity = getActivity();
        // The Object casts let this compile. FragmentActivity and SherlockActivity are unrelated
        // classes, and a direct instanceof or cast between them is rejected by the compiler.
        if ((Object) activity instanceof SherlockActivity) {
            ActionBar sherlockActionBar = ((SherlockActivity) (Object) activity).getSupportActionBar();
            sherlockActionBar.getNavigationMode();
            // Forces standard navigation mode on the action bar each time this screen starts.
            sherlockActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        // スプリプッシュ通知ここから
        if (BaseActivity.fromPushSettings) {
            // This method only reads the static flag and does not reset it, so every start while
            // it stays true adds another FCMSettingsFragment.
            addFragment(new FCMSettingsFragment());
        }
        // スプリプッシュ通知ここまで
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each branch matches one key. Returning true lets the framework store newValue, and
        // returning false keeps the old value.
        String key = preference.getKey();
        if ("key_head_set".equals(key)) {
            final boolean isHeadsetEnabled = (Boolean) newValue;
            SharedPreferences pref = getPreferenceScreen().getSharedPreferences().getPreferences();
            // 読み込んだ値と設定中の値が異なるときのみ動作する
            if (isHeadsetEnabled != pref.getBoolean("key_head_set", true)) {
                // Switching on takes effect at once: media button events are registered and a
                // toast confirms it.
                if (isHeadsetEnabled) {
                    MediaStateControlEventReceiver.registerMediaControl(appContext);
                    showToast(appContext.getString(R.string.headset_message_completed));
                } else {
                    // If canUseHeadsetControl is true (lock screen on, API 14 or above, default
                    // lock screen type), switching off opens a dialog and vetoes the change.
                    // Otherwise media control is unregistered right away.
                    if (canUseHeadsetControl()) {
                        // 確認ダイアログを表示
                        showHeadsetConfirmDialog();
                        // 保存中の状態のままにする
                        return false;
                    } else {
                        MediaStateControlEventReceiver.unregisterMediaControl(appContext);
                        showToast(appContext.getString(R.string.headset_message_released));
                    }
                }
            }
        } else if ("key_volume_control".equals(key)) {
            // Only a toast here, because the final return true leaves storing the value to the
            // framework.
            boolean State = (Boolean) newValue;
            if (State) {
                showToast(appContext.getString(R.string.volume_control_message_completed));
            } else {
                showToast(appContext.getString(R.string.volume_control_message_released));
            }
        } else if ("key_lock".equals(key)) {
            // ロック画面
            final boolean isLockScreenEnabled = (Boolean) newValue;
            // The value is compared with LockScreenPreferences, not with the shared preferences,
            // and an equal value does nothing. The store is written before playbackManager is
            // updated.
            Boolean enabled = LockScreenPreferences.isLockScreenEnabled(appContext);
            if (isLockScreenEnabled != enabled.booleanValue()) {
                // 保存中のロック画面有効・無効を設定
                LockScreenPreferences.setLockScreenEnabled(appContext, isLockScreenEnabled);
                if (isLockScreenEnabled) {
                    // Mode 3 is used while something is playing, otherwise 2. The negative path
                    // of the headset dialog makes the same choice.
                    int uiMode = SessionState.isPlaying() ? 3 : 2;
                    playbackManager.register(SessionState.getTrackPath(), uiMode);
                    showToast(appContext.getString(R.string.lock_screen_setting_valid));
                } else {
                    // ロック画面の更新
                    playbackManager.unregister();
                    showToast(appContext.getString(R.string.lock_screen_setting_invalid));
                }
            }
        } else if ("key_download_quality".equals(key)) {
            // ダウンロード音質
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            SharedPreferences pref = preferenceScreen.getSharedPreferences().getPreferences();
            // key_high_quality is derived from the new list value before the framework saves
            // key_download_quality. "320" gives true, any other number gives false, and a
            // non-numeric value makes parseInt throw NumberFormatException. commit writes
            // synchronously, so the read below sees the new flag.
            pref.edit().putBoolean("key_high_quality", Integer.parseInt(newValue.toString()) == 320).commit();
            // 変更したダウンロード音質をトーストとタイトルに表示
            ListPreference listPref = (ListPreference) findPreference("key_download_quality");
            final String qualityNow;
            // The title and toast come from key_high_quality, the flag just written, not from the
            // list value itself.
            if (pref.getBoolean("key_high_quality", false)) {
                qualityNow = appContext.getString(R.string.download_quality_high);
            } else {
                qualityNow = appContext.getString(R.string.download_quality_low);
            }
            listPref.setTitle(appContext.getString(R.string.settings_title_download_quality, qualityNow));
            showToast(appContext.getString(R.string.download_quality_completed, qualityNow));
        } else if ("key_recommend".equals(key)) {
            // おすすめ設定
            final boolean isLockScreenEnabled = (Boolean) newValue;
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            SharedPreferences pref = preferenceScreen.getSharedPreferences().getPreferences();
            // The stored default here is false, so when the key is absent only switching on shows
            // a toast. A toast is the branch's only effect.
            Boolean enabled = pref.getBoolean("key_recommend", false);
            if (enabled != isLockScreenEnabled) {
                if (isLockScreenEnabled) {
                    showToast(appContext.getString(R.string.recommend_setting_message));
                } else {
                    showToast(appContext.getString(R.string.recommend_released_message));
                }
            }
        }
        // Every path ends here except the vetoed headset switch-off.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Returns true for every key, including key_logout and key_app_info, whose branches do
        // nothing.
        String key = preference.getKey();
        if ("key_sns_account".equals(key)) {
            addFragment(new SnsAccountSettingsFragment());
        } else if ("key_alarm".equals(key)) {
            AlarmListFragment f = new AlarmListFragment();
            f.setPagerListener(soundListener);
            addFragment(f);

            // From API 26, opening the alarm list also shows the battery optimization dialog when
            // PermissionController says it is needed. The dialog comes after the alarm fragment
            // has been added.
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                // has battery optimization
                if (PermissionController.isBatteryOptimizationNeeded(appContext)) {

                    // show battery setting dialog
                    PermissionController.showBatteryOptimizationDialog(getActivity());
                }
            }
        } else if ("key_alarm_ranking".equals(key)) {
            AlarmRankingListFragment f = new AlarmRankingListFragment();
            f.setPagerCallback(soundListener);
            addFragment(f);
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                // has battery optimization
                if (PermissionController.isBatteryOptimizationNeeded(appContext) && hasEnabledAlarm(getActivity())) {
                    // show battery setting dialog
                    PermissionController.showBatteryOptimizationDialog(getActivity());

                }
            }
        } else if ("key_sleep_timer".equals(key)) {
            // スリープタイマー
            SleepTimerSettingFragment f = new SleepTimerSettingFragment();
            addFragment(f);
        } else if ("key_equalizer".equals(key)) {
            // イコライザ
            EqualizerListFragment f = new EqualizerListFragment();
            addFragment(f);
        } else if ("key_ringtone".equals(key)) {
            // 着信音
            RingtoneSettingFragment f = new RingtoneSettingFragment();
            addFragment(f);
        } else if ("key_library_update".equals(key)) {
            // ライブラリ更新
            if (!MediaScannerReceiver.isScanning()) {
                // A rescan starts only when none is running. Otherwise a toast says a scan is in
                // progress and nothing else happens.
                MediaUtils.rescanMedia(appContext, true, true);
            } else {
                Toast.makeText(appContext, R.string.settings_library_scanning_msg, Toast.LENGTH_SHORT).show();
            }
        } else if ("key_tutorial".equals(key)) {
            // チュートリアル
            Intent intent = new Intent(appContext, TutorialActivity.class);
            intent.putExtra("from_settings", true);
            // Request code 200 identifies this launch when a result comes back.
            startActivityForResult(intent, 200);
        } else if ("key_open_lisence".equals(key)) {
            // オープンライセンス
            addFragment(new OpenLicenseFragment());
        } else if ("key_logout".equals(key)) {
            // ログアウト
        } else if ("key_term_of_use".equals(key)) {
            // 利用規約
            String url;
            // The URL follows the selected server: develop is checked first, then stage, and
            // otherwise the production string is used.
            if (PreferenceStore.isDevelopServer(appContext)) {
                url = appContext.getResources().getString(R.string.settings_term_of_use_url_dev);
            } else if (PreferenceStore.isStageServer(appContext)) {
                url = appContext.getResources().getString(R.string.settings_term_of_use_url_stage);
            } else {
                url = appContext.getResources().getString(R.string.settings_term_of_use_url);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With no app to open the link, the empty catch leaves the tap without effect or
            // message.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        } else if ("key_app_info".equals(key)) {
            // アプリ情報
        } else if ("key_lock".equals(key)) {
            // ロック画面
            addFragment(new LockScreenSettingFragment());
        } else if ("key_fcm".equals(key)) {
            // プッシュ通知設定
            addFragment(new FCMSettingsFragment());
        } else if ("key_eco_mode".equals(key)) {
            // eco mode setting
            addFragment(new EcoSettingsFragment());
        }

        return true;
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_settings_title);
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

    /**
     * ダイアログの肯定ボタン押下時の処理
     */
    @Override
    public void onPositive(DialogFragment dialog, Bundle extras, int requestCode) {
        // Only request code 101 dismisses the dialog here, and other codes are ignored.
        if (101 == requestCode) {
            dismissDialog();
        }
    }

    /*
     * 各設定項目の初期化
     */
    private void setupPreferences() {
        // SNS連携設定
        findPreference("key_sns_account").setOnPreferenceClickListener(this);

        // スリープタイマー
        findPreference("key_sleep_timer").setOnPreferenceClickListener(this);

        // イコライザ
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The equalizer stays only on API 9 and above with key_supported_equalizer true, and a
        // missing key counts as false. Otherwise it is disabled and removed from the first
        // top-level entry. That entry is cast to PreferenceCategory and must be the category that
        // holds it.
        PreferenceScreen equalPref = (PreferenceScreen) findPreference("key_equalizer");
        // GB以上の機種かつ、イコライザが使用可能な場合のみ設定できる
        if (Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT
                && pref.getBoolean("key_supported_equalizer", false)) {
            equalPref.setOnPreferenceClickListener(this);
        } else {
            equalPref.setEnabled(false);
            if (0 < getPreferenceScreen().getPreferenceCount()) {
                PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().getPreference(0);
                category.removePreference(equalPref);
            }
        }

        // 着信音
        findPreference("key_ringtone").setOnPreferenceClickListener(this);
        // 接続再生設定
        findPreference("key_head_set").setOnPreferenceChangeListener(this);
        // 音量操作
        if (Build.VERSION.SDK_INT <= 15) {
            // Volume control is offered only up to API 15. On newer devices the item is removed
            // and the stored flag forced to false, so readers of key_volume_control see it as off.
            findPreference("key_volume_control").setOnPreferenceChangeListener(this);
        } else {
            findPreference("key_volume_control").setEnabled(false);
            if (0 < getPreferenceScreen().getPreferenceCount()) {
                PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().getPreference(0);
                category.removePreference(findPreference("key_volume_control"));
            }
            pref.edit().putBoolean("key_volume_control", false).commit();
        }

        // ライブラリ更新
        findPreference("key_library_update").setOnPreferenceClickListener(this);

        // ロック画面
        PreferenceScreen preference = (PreferenceScreen) findPreference("key_lock");
        // The host must be a BaseActivity, or this cast throws ClassCastException. Tablets lose
        // the lock screen entry, so its click listener is set only on other devices.
        BaseActivity base = (BaseActivity) getActivity();
        if (base.isTablet()) {
            // タブレットの場合はロック画面設定を削除する
            if (0 < getPreferenceScreen().getPreferenceCount()) {
                PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().getPreference(0);
                category.removePreference(preference);
            }
        } else {
            preference.setOnPreferenceClickListener(this);
        }

        // ダウンロード音質
        ListPreference listPref = (ListPreference) findPreference("key_download_quality");
        listPref.setOnPreferenceChangeListener(this);
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences().getPreferences();
        // keyへの値の登録がまだであれば登録をする
        if (!prefs.contains("key_download_quality")) {
            prefs.edit().putString("key_download_quality", appContext.getString(R.string.download_quality_low_value))
                    .commit();
        }
        // 高音質では無いことの登録
        if (!prefs.contains("key_high_quality")) {
            prefs.edit().putBoolean("key_high_quality", false).commit();
        }
        // The title shows high or low from key_high_quality. After choosing 320, for example, it
        // reads high on later starts too.
        final String qualityNow;
        if (prefs.getBoolean("key_high_quality", false)) {
            qualityNow = appContext.getString(R.string.download_quality_high);
        } else {
            qualityNow = appContext.getString(R.string.download_quality_low);
        }
        listPref.setTitle(appContext.getString(R.string.settings_title_download_quality, qualityNow));

        // エコモード
        findPreference("key_eco_mode").setOnPreferenceClickListener(this);
        // おすすめ取り込み状態
        findPreference("key_recommend").setOnPreferenceChangeListener(this);

        findPreference("key_fcm").setOnPreferenceClickListener(this);

        // チュートリアル
        findPreference("key_tutorial").setOnPreferenceClickListener(this);

        // オープンライセンス
        findPreference("key_open_lisence").setOnPreferenceClickListener(this);

        // 利用規約
        findPreference("key_term_of_use").setOnPreferenceClickListener(this);

        // アラーム
        findPreference("key_alarm").setOnPreferenceClickListener(this);
        // アラーム
        findPreference("key_alarm_ranking").setOnPreferenceClickListener(this);

    }

    /*
     * 開発・ステージ環境の場合のみサーバー切り替え設定を表示する
     */
    private void updateServerPreference() {
        // On builds that are neither develop nor stage, the server selector is removed from the
        // last top-level entry (index count - 1), which must be the category that holds it. On
        // develop or stage builds, its summary shows the label of the selected entry.
        ListPreference listPreference = (ListPreference) findPreference("debug_key_app_front_url_server_environment");
        if (!BuildType.isDevelop() && !BuildType.isStage()) {
            int count = getPreferenceScreen().getPreferenceCount();
            if (0 < count) {
                PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().getPreference(count - 1);
                category.removePreference(listPreference);
            }
        } else {
            listPreference.setSummary(listPreference.getEntry());
        }
    }

    /**
     * アプリのバージョン名を設定
     */
    private void updateAppVersionTitle() {
        // バージョン表示
        PreferenceScreen versionPerference = (PreferenceScreen) findPreference("key_app_info");
        // The version string comes from the DeviceInfo singleton's params and is formatted into
        // settings_title_app_version.
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String version = appContext.getString(R.string.settings_title_app_version, deviceInfo.getParams().getAppVersion());
        versionPerference.setTitle(version);
    }

    /**
     * イヤホン機能が使用可能か返します。
     * 
     * @return イヤホン機能が使用可能：true 不可能：false
     */
    private boolean canUseHeadsetControl() {
        // All three must hold, and && stops at the first false one.
        return LockScreenPreferences.isLockScreenEnabled(appContext)
                && Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT
                && LockScreenPreferences.isLockScreenTypeDefault(appContext);
    }

    /**
     * ヘッドセット設定の確認ダイアログ
     */
    private void showHeadsetConfirmDialog() {
        // The buttons are cancel, then ok. The positive and neutral callbacks only dismiss, and
        // the negative one carries out the headset switch-off that onPreferenceChange vetoed.
        CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(
                Integer.valueOf(0),
                appContext.getString(R.string.headset_confirm_dialog_title),
                appContext.getString(R.string.headset_confirm_dialog_msg),
                new String[] { appContext.getString(R.string.cancel), appContext.getString(R.string.ok) });
        dialogFragment.setCallback(new BaseDialogFragment.DialogCallback() {
            @Override
            public void onPositive(DialogFragment dialog, Bundle extras, int requestCode) {
                // ダイアログ閉じるだけ
                dialog.dismiss();
            }

            @Override
            public void onNeutral(DialogFragment dialog, Bundle extras, int requestCode) {
                // ダイアログ閉じるだけ
                dialog.dismiss();
            }

            @Override
            public void onNegative(DialogFragment dialog, Bundle extras, int requestCode) {
                // ダイアログを破棄
                dialog.dismiss();
                // インテントの受取を無しに変更
                MediaStateControlEventReceiver.unregisterMediaControl(appContext);
                // Besides unregistering media control, the lock screen type is set to non-default.
                // The remote control is then re-registered with mode 3 while playing and 2
                // otherwise.
                LockScreenPreferences.setLockScreenTypeDefault(appContext, false);
                // ロック画面の変更
                playbackManager.unregister();
                int uiType;
                if (SessionState.isPlaying()) {
                    uiType = 3;
                } else {
                    uiType = 2;
                }
                // Unchecking afterwards matters because the earlier change was vetoed, which left
                // the checkbox checked.
                playbackManager.register(SessionState.getTrackPath(), uiType);

                ((TwoStatePreference) findPreference("key_head_set")).setChecked(false);
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle extras, int requestCode) {

            }
        }, 0);
        // The dialog is shown by adding it as a fragment, the same way the other screens here are
        // opened.
        addFragment(dialogFragment);
    }

    public void setSoundListener(SoundPager.PagerListener listener) {
        // Read by onPreferenceClick, which passes it to AlarmListFragment and
        // AlarmRankingListFragment.
        soundListener = listener;
    }

    public boolean hasEnabledAlarm(Activity activity) {
        AlarmDatabaseHelper helper = AlarmDatabaseHelper.getInstance(activity);
        // Every call first runs deleteAllAlarmTerms on the shared helper, so this check also
        // writes to the alarm database.
        helper.deleteAllAlarmTerms();
        List<Alarm> alarms = helper.getAlarmFlavors();
        // Returns true at the first enabled alarm. A null or empty list, or no enabled alarm,
        // gives false.
        if (alarms != null && alarms.size() > 0) {
            for (Alarm alarm : alarms) {
                if (alarm.enabled) {
                    return true;
                }
            }
        }
        return false;
    }

    public void finishHostActivity() {
        getActivity().finish();
    }

}
