/*
 * Sets up application-wide state at process start. onCreate stores the static context and
 * instance, installs one process-wide CookieManager, sets library logging by build type, creates
 * device info when permissions allow, prepares FCM, and seeds the switcher provider once per
 * stored commit id. getAppContext throws until onCreate has run, whereas getInstance returns null
 * until then. The agreed flag lives only in memory and is changed only through setAgreed.
 */
package jp.alvono.android.store;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.CookieHandler;
import java.net.CookieManager;

import jp.alvono.android.lib.recometalibrary.Build;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.fcm.FcmClient;
import jp.alvono.android.store.fcm.FcmUtils;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.fragment.PlayerFragment;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.provider.aplswitcher.AplSwitcherProvider;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

public class RecoApplication extends Application {

    private static RecoApplication instance = null;

    private CookieManager cookieManager;
    private static final String logTag = RecoApplication.class.getSimpleName();

    private static Context appContext;
    public static final Context getAppContext(){
        // Throws IllegalStateException rather than returning null when called before onCreate has
        // assigned the context.
        if ( appContext == null ){
            throw new IllegalStateException("Context has not been created yet.");
        }

        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug(logTag, "onCreate()");
        appContext = this;
        instance = this;

        PlayerFragment.clearSavedTime(this);

        cookieManager = new CookieManager();
        // Made the default CookieHandler so that HttpURLConnection requests in the process share
        // one cookie store, which getCookieManager also exposes.
        CookieHandler.setDefault(cookieManager);

        // Develop builds set log level 2 and enable output; other builds only disable output and
        // leave the level unchanged.
        if (BuildType.isDevelop()) {
            Build.setLogLevel(2);
            Build.setLogOutput(true);
        } else {
            Build.setLogOutput(false);
        }

        com.c.a.a_2.a(this);


        Context context = getApplicationContext();

        AdvertisingHelper.clearLoginPrefs(context);

        boolean isDeviceInfoCreatable = true;

        // Android.OS API>=23 パーミッションをチェック
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // パーミッションが取得拒否されていた場合、生成を抑制する
            if (PermissionController.hasDeniedPermission(context, PermissionNames.permissions)) {
                // On API 23 and later, any denied permission from PermissionNames.permissions
                // stops DeviceInfo from being created; below 23 it is created whenever it does not
                // exist yet.
                isDeviceInfoCreatable = false;
            }
        }

        if (isDeviceInfoCreatable && !DeviceInfo.isCreated()) {
            DeviceInfo.createInstance(context);
        }

        /*
        * FCMを準備し、規約同意済みかつ通知が有効な場合は登録する
        * 未処理の場合は通知設定をリセットしてUnregisterする
        */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAgreed = preferences.getBoolean("key_tos_agreed", false);
        Logger.logDebug(logTag, "Agree for registering FCM?, isAgreed = " + isAgreed);
        // Registration is requested only when the terms are agreed and at least one notification
        // type is enabled.
        FcmUtils.prepareFcm(context, isAgreed && FcmUtils.isAnyNotificationEnabled(context));

        if (! FcmUtils.isGcmReceive(context)) {
            // When the receive flag is false, all four notification settings are turned off, FCM
            // is unregistered and the flag is set to true, so this reset runs again only after the
            // flag is cleared.
            FcmUtils.setMyArtistReceive(context, false);
            FcmUtils.setRecommendReceive(context, false);
            FcmUtils.setNewsCampaignReceive(context, false);

            FcmUtils.setNewsReceive(context, false);
            FcmClient client = new FcmClient(context);
            client.unregister();
            FcmUtils.setGcmReceive(context, true);
        }

        // 保存済みのコミットIDと異なる場合のみこの処理実行
        SharedPreferences localPref = PreferenceManager.getDefaultSharedPreferences(context);
        String storedCommitId = localPref.getString("switcher_commit_id", null);
        // Seeding runs when no commit id is stored or the stored one differs from the built-in
        // one. The id is saved with commit after the insert attempt, even when the insert failed
        // and was only logged.
        if (storedCommitId == null || !"45ec3304".equals(storedCommitId)) {
            initAplSwitcherDb();
            localPref.edit().putString("switcher_commit_id", "45ec3304").commit();
        }
    }

    public void setAgreed(boolean isAgreed) {
        // Only the in-memory field changes; nothing is persisted, so the flag is false again in
        // each new process.
        agreed = isAgreed;
    }

    private void initAplSwitcherDb() {
        Logger.logDebug(logTag, "initializeAplSwitcherDB");

        try {
            ContentValues values = new ContentValues();
            values.put("id", Integer.valueOf(1));
            values.put("branch", "3.8.80");
            values.put("commit_id", "45ec3304");
            values.put("commit_log", "[2968][Update]Update keep [wseemann.media] library in project");
            // Inserts a single row with id 1 into the switcher provider; any exception is logged
            // and swallowed, so startup continues.
            getContentResolver().insert(AplSwitcherProvider.CONTENT_URI, values);
        } catch (Exception e) {
            Logger.logErrorException(logTag, e);
        }
    }

    private boolean agreed;

    /**
     * setAgreed で設定された同意フラグを返す。
     *
     * @return 同意フラグ
     */
    public boolean isAgreed() {
        return agreed;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * Returns null until onCreate has run, unlike getAppContext, which throws.
     */
    public static RecoApplication getInstance() {
        return instance;
    }

}
