/*
 * Reads and writes app settings in the default SharedPreferences through static get/save methods
 * keyed by fixed strings, and picks the server domain from the build type. Every write uses
 * commit, so it completes synchronously before the method returns; the boolean-returning saves
 * pass commit's result back. getServerDomain is the single source of the active domain: develop
 * and stage builds honour an override saved by saveDebugServerEnvironment, other builds use a
 * fixed resource. isDevelopServer, isStageServer and getAppFront2Domain are all derived from that
 * result. The switcher getters supply the overrides that DeviceParams reads for IMEI, device ID
 * and OS version.
 */
package jp.alvono.android.store.conn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.R;

/**
 * Preference処理のヘルパークラス
 */
public class PreferenceStore {

    /** CLASS_NAME */
    private static final String TAG = PreferenceStore.class.getSimpleName();

    /**
     * フロントトークンの保存
     * 
     * @param context アプリケーションコンテキスト
     * @param frontToken 保存するフロントトークン
     * @return true 保存完了 false 保存失敗
     */
    @Deprecated
    public static boolean saveFrontToken(final Context context, final String frontToken) {
        // Each call fetches the default preferences for the context, so all methods here share one
        // file and one key space.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("key_app_front_token", frontToken);
        // Returns true once the value is written to storage and false if the write fails.
        return editor.commit();
    }

    /**
     * フロントトークンの取得
     * 
     * @param context アプリケーションコンテキスト
     */
    @Deprecated
    public static String getFrontToken(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when nothing has been saved under the key.
        return sp.getString("key_app_front_token", null);
    }

    /**
     * フロントトークンの有効期限の保存
     * 
     * @param context アプリケーションコンテキスト
     * @param expires フロントトークンの有効期限
     * @return true 保存完了 false 保存失敗
     */
    @Deprecated
    public static boolean saveFrontTokenExpires(final Context context, final long expires) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Stored as a long under its own key, separate from the token string.
        editor.putLong("key_app_front_token_expires", expires);
        return editor.commit();
    }


    /**
     * フロントセッションの保存（旧）
     *
     * @param context アプリケーションコンテキスト
     * @param frontSession 保存するフロントセッション
     * @return true 保存完了 false 保存失敗
     */
    public static boolean saveFrontSession(final Context context, final String frontSession) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("key_app_front_session", frontSession);
        return editor.commit();
    }

    /**
     * フロントセッションの取得（旧）
     *
     * @param context アプリケーションコンテキスト
     */
    public static String getFrontSession(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when never saved or after clearFrontSession has removed the key.
        return sp.getString("key_app_front_session", null);
    }

    /**
     * サーバーのURLを取得
     * 
     * @param context アプリケーションコンテキスト
     */
    public static String getServerBaseUrl(Context context) {
        String baseURL = "https://";
        baseURL = baseURL + getServerDomain(context);
        return baseURL;
    }

    /**
     * サーバのFQDN を取得
     *
     * @param context
     * @return サーバのFQDN
     */
    public static String getServerDomain(Context context) {
        String result = "";
        // Develop and stage builds take the saved override when the key exists, otherwise their
        // own resource domain. Any other build type ignores the override completely.
        if (BuildType.isDevelop()) {
            result = PreferenceManager.getDefaultSharedPreferences(context).getString("debug_key_app_front_url_server_environment",
                    context.getString(R.string.server_domain_appfront_develop));
        } else if (BuildType.isStage()) {
            result = PreferenceManager.getDefaultSharedPreferences(context).getString("debug_key_app_front_url_server_environment",
                    context.getString(R.string.server_domain_appfront_stage));
        } else {
            // Without the override this is the only source, so isDevelopServer and isStageServer
            // then return true only if the resources hold equal strings.
            result = context.getString(R.string.server_domain_appfront);
        }
        return result;
    }

    /**
     * 開発環境のサーバ接続を行っているか評価
     *
     * @param context {@link Context}
     * @return true 開発環境
     *         false それ以外
     */
    public static boolean isDevelopServer(final Context context) {
        // Comparison is plain string equality with the active domain. A develop build whose
        // override names the stage domain therefore reports stage, not develop.
        String develop = context.getString(R.string.server_domain_appfront_develop);
        String appfront = getServerDomain(context);

        return develop.equals(appfront);
    }

    /**
     * ステージング環境のサーバ接続を行っているか評価
     *
     * @param context {@link Context}
     * @return true ステージング
     *         false それ以外
     */
    public static boolean isStageServer(final Context context) {
        String stage = context.getString(R.string.server_domain_appfront_stage);
        String appfront = getServerDomain(context);

        return stage.equals(appfront);
    }

    /**
     * フロントセッションの削除（旧）
     *
     * @param context アプリケーションコンテキスト
     * @return true 削除完了 false 削除失敗
     */
    public static boolean clearFrontSession(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.remove("key_app_front_session");
        // Removes only the session key; the token keys stay as they are.
        return editor.commit();
    }

    /**
     * AppFront2のドメインを取得
     * 
     * @param context アプリケーションコンテキスト
     * @return ドメイン文字列
     */
    public static String getAppFront2Domain(final Context context) {
        String result;
        // Release builds always use the plain server_appfront2 resource, whatever override is
        // saved. Other builds follow whichever server getServerDomain selects. When the domain
        // matches neither develop nor stage, for example a custom override, they get the same
        // plain resource as release.
        if (BuildType.isRelease()) {
            result = context.getString(R.string.server_appfront2);
        } else if (isDevelopServer(context)) {
            result = context.getString(R.string.server_appfront2_develop);
        } else if (isStageServer(context)){
            result = context.getString(R.string.server_appfront2_stage);
        } else {
            result = context.getString(R.string.server_appfront2);
        }

        return result;
    }

    /**
     * フロントトークンの取得
     * 
     * @param context アプリケーションコンテキスト
     * @return フロントトークン
     */
    public static String getAppFront2Token(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no token has been saved.
        return pref.getString("key_appfront2_token", null);
    }

    /**
     * フロントトークンの保存
     *
     * @param context アプリケーションコンテキスト
     * @param token 保存するトークン
     */
    public static void saveAppFront2Token(final Context context, final String token) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // commit's result is discarded, so callers cannot tell a failed write from a successful
        // one; the same holds for the other void saves.
        pref.edit().putString("key_appfront2_token", token).commit();
    }

    /**
     * ゲストトークンの取得
     * 
     * @param context アプリケーションコンテキスト
     * @return ゲストトークン
     */
    public static String getAppFront2GuestToken(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Kept under a key separate from the member token, so both can be stored at once.
        return pref.getString("key_appfront2_guest_token", null);
    }

    /**
     * ゲストトークンの保存
     * 
     * @param context アプリケーションコンテキスト
     * @param token 保存するトークン
     */
    public static void saveAppFront2GuestToken(final Context context, final String token) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("key_appfront2_guest_token", token).commit();
    }

    /**
     * メンバーAuthTokenの取得
     * 
     * @param context アプリケーションコンテキスト
     * @return メンバーAuthToken
     */
    public static String getMemberAuthToken(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("key_recocoku_member_auth_token", null);
    }

    /**
     * メンバーAuthTokenの保存
     * 
     * @param context アプリケーションコンテキスト
     * @param authToken 保存するAuthToken
     */
    public static void saveMemberAuthToken(final Context context, final String authToken) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("key_recocoku_member_auth_token", authToken).commit();
    }

    /**
     * メンバーAuthTokenの削除
     * 
     * @param context アプリケーションコンテキスト
     */
    public static void clearMemberAuthToken(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Removes the key, so getMemberAuthToken returns null afterwards.
        pref.edit().remove("key_recocoku_member_auth_token").commit();
    }

    /**
     * t値の保存
     * 
     * @param context アプリケーションコンテキスト
     * @param tParameterValue t値
     */
    public static void saveTParameter(final Context context, final String tParameterValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("key_t_parameter", tParameterValue).commit();
    }

    /**
     * t値の取得
     * 
     * @param context アプリケーションコンテキスト
     * @return t値
     */
    public static String getTParameter(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no value has been saved.
        return pref.getString("key_t_parameter", null);
    }

    // ServerEnvironment
    /**
     * ServerEnvironmentの保存
     */
    public static void saveDebugServerEnvironment(final Context context, final String serverEnvironment){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // Saving null removes the key, as putString with null does, so develop and stage builds
        // fall back to their resource domain.
        editor.putString("debug_key_app_front_url_server_environment", serverEnvironment);
        editor.commit();
    }

    /**
     * ServerEnvironmentの取得
     */
    public static String getDebugServerEnvironment(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no override is saved, unlike getServerDomain, which then falls back to
        // a resource.
        return sp.getString("debug_key_app_front_url_server_environment", null);
    }

    /**
     * 内部ローカルDBのキャッシュ機能のON/OFFを保存
     */
    public static void saveStoreDbCache(final Context context, boolean maintenance) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // The maintenance argument is written as the cache on/off flag under the cache key.
        editor.putBoolean("key_store_db_cache", maintenance);
        editor.commit();
    }

    //
    // 開発用スイッチャーの値取得メソッド

    /**
     * デバイス情報：OSバージョンの切り替え値を取得
     *
     * @param context {@link Context}
     * @return デバイス情報：OSバージョンの切り替え値
     */
    public static String getSwitcherDeviceOsVersion(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when unset; DeviceParams.getOsVersion treats null and empty alike and then uses the
        // collected value.
        return sp.getString("switcher_device_os_version", null);
    }

    /**
     * デバイス情報：ＩＭＥＩの切り替え値を取得
     *
     * @param context {@link Context}
     * @return デバイス情報：ＩＭＥＩの切り替え値
     */
    public static String getSwitcherDeviceImei(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when unset; DeviceParams.getImei then queries the telephony service instead.
        return sp.getString("switcher_device_imei", null);
    }

    /**
     * デバイス情報：ビルド種別の切り替え値を取得
     *
     * @param context {@link Context}
     * @return デバイス情報：ビルド種別の切り替え値
     */
    public static String getSwitcherBuildMode(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the raw saved string, or null when none has been saved.
        return sp.getString("switcher_build_mode", null);
    }

    /**
     * 開発用：ＩＭＥＩの切り替え値を保存<br>
     * 偽装用IMEI
     *
     * @param context {@link Context}
     * @param imei IMEI
     */
    public static void saveSwitcherDeviceImei(final Context context, final String imei) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Once saved and non-empty, this value takes priority in DeviceParams.getImei over
        // anything the device reports.
        pref.edit().putString("switcher_device_imei", imei).commit();
    }

    /**
     * 開発用：デバイスＩＤの切り替え値を取得<br>
     * 偽装用デバイスＩＤ
     *
     * @param context {@link Context}
     * @return デバイスＩＤ
     */
    public static String getSwitcherDeviceId(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A non-empty value here replaces Build.MODEL in DeviceParams.getDeviceId and, through
        // collectParams, in the user agent.
        return sp.getString("switcher_device_id", null);
    }

    /**
     * 開発用：デバイスＩＤの切り替え値を保存<br>
     * 偽装用デバイスＩＤ
     *
     * @param context {@link Context}
     * @param deviceId デバイスＩＤ
     */
    public static void saveSwitcherDeviceId(final Context context, final String deviceId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("switcher_device_id", deviceId).commit();
    }

    /**
     * 開発用：ＯＳバージョンの切り替え値を保存<br>
     * 偽装用OSバージョン
     *
     * @param context {@link Context}
     * @param version OSバージョン
     */
    public static void saveSwitcherDeviceOsVersion(final Context context, final String version) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Saving an empty string has the same effect in DeviceParams as having no override.
        pref.edit().putString("switcher_device_os_version", version).commit();
    }

    /**
     * 開発用ビルド種別の切り替え値を保存
     *
     * @param context {@link Context}
     * @param buildMode ビルド種別
     */
    public static void saveSwitcherBuildMode(final Context context, final String buildMode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString("switcher_build_mode", buildMode);
        editor.commit();
    }

    /**
     * 開発用強制更新フラグの保存
     *
     * @param context {@link Context}
     * @param forceUpdate 強制更新フラグ
     */
    public static void saveSwitcherForceUpdateFlag(final Context context, final Boolean forceUpdate) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        // putBoolean takes a primitive, so a null forceUpdate unboxes and throws
        // NullPointerException before anything is written.
        editor.putBoolean("switcher_flag_force_update", forceUpdate);
        editor.commit();
    }

    /**
     * リフレッシュトークンの保存（nullで削除）
     */
    public static void setRefreshToken(final Context context, final String refreshToken) {
        // Delegates so that null clears the key instead of storing a value.
        putOrRemove(context, "key_refresh_token", refreshToken);
    }

    /**
     * 会員情報の保存（nullで削除）
     */
    public static void setMemberInfo(final Context context, final String memberInfo) {
        putOrRemove(context, "key_member_info", memberInfo);
    }

    /**
     * ログアウト済みフラグの保存
     */
    public static void setLoggedOut(final Context context, final Boolean loggedOut) {
        // Same unboxing rule as the force-update flag: a null loggedOut throws before the commit.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_logged_out", loggedOut).commit();
    }

    /**
     * ログイン要求フラグの保存
     */
    public static void setLoginRequired(final Context context, final boolean loginRequired) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_login_required", loginRequired).commit();
    }

    /**
     * One editor carries either the removal or the put, and a single commit applies it.
     */
    private static void putOrRemove(final Context context, final String key, final String value) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // This null check is what lets setRefreshToken and setMemberInfo use null as a delete
        // request.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }
}
