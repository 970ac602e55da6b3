/*
 * Drives account sessions against a remote API. Each instance method builds a request, sends it
 * through AppFrontApiHelper.request and checks the runtime type of the returned ApiResult to pick
 * a LoginResult. On success, tokens, session keys or member fields are saved to the default
 * SharedPreferences, either through PreferenceStore or by editing them directly. On failure, the
 * method replaces the instance's lastError, so after a non-SUCCESS result the caller can read the
 * details from getLastError and pass them with the enum to showLoginError, which opens the
 * matching dialog. Server code strings go through mapServerErrorCode and numeric status codes
 * through fromErrorCode. Static helpers report login state, wipe stored credentials and caches,
 * and compare the device carrier name with string resources.
 */
package jp.alvono.android.store.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.endpoint.MemberInfoRequest;
import jp.alvono.android.store.conn.appfront.response.AppFrontFailureResponse;
import jp.alvono.android.store.conn.appfront.response.UserInfoResponse;
import jp.alvono.android.store.conn.appfront.v2.request.LoginRequest;
import jp.alvono.android.store.conn.appfront.v2.request.LogoutRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ReferRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MemberExtendRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TokenRequest;
import jp.alvono.android.store.conn.appfront.v2.response.MemberDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MemberExtendResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MemberResponse;
import jp.alvono.android.store.conn.appfront.v2.response.SuccessStatusResponse;
import jp.alvono.android.store.conn.appfront.v2.response.UpdateResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.fragment.MyArtistListFragment;
import jp.alvono.android.store.fragment.MyPageFragment;
import jp.alvono.android.store.fragment.MyPageIconSettingFragment;
import jp.alvono.android.store.ksd.KsdDatabaseHelper;
import jp.alvono.android.store.ksd.download.DownloadStateCache;
import jp.alvono.android.store.media.cache.ArtistAlbumCache;
import jp.alvono.android.store.media.cache.ArtistMusicCache;
import jp.alvono.android.store.media.cache.ArtistNewsCache;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.notice.NoticeManager;
import jp.alvono.android.store.provider.news.NewsLoader;
import jp.alvono.android.store.provider.news.NewsQuery;
import jp.alvono.android.store.util.GkPrefs;
import jp.alvono.android.store.util.HiresDeviceManager;
import jp.alvono.android.store.util.IgnoreArtistsManager;
import jp.alvono.android.store.util.Logger;

/**
 * ログインヘルパー。
 */
public class LoginHelper {

    /**
     * ログイン結果列挙型。
     */
    public static enum LoginResult {
        /**
         * Every instance method returns one of these values. SUCCESS is the only value that is not
         * an error. The ERROR_ values come from mapServerErrorCode (a server code string), from
         * fromErrorCode (a numeric status), or directly as ERROR_EXCEPTION when a successful
         * response has no usable payload.
         */
        SUCCESS,
        ERROR_CONNECTION_TIMEOUT,
        ERROR_SOCKET_TIMEOUT,
        ERROR_OFFLINE,
        ERROR_BUSY,
        ERROR_SERVER_RESPONSE,
        ERROR_SYSTEM_MAINTENANCE,
        ERROR_FORCE_UPDATE,
        ERROR_OPTIONAL_UPDATE,
        ERROR_UNSUPPORTED_OS_VERSION,
        ERROR_UNSUPPORTED,
        ERROR_UNSUPPORTED_EXCEPTED,
        ERROR_EXCEPTION,
        ERROR_ACCOUNT_FAILED
    }

    /**
     * 最後に発生したエラーの情報。
     */
    public static class ErrorInfo {
        /**
         * Stays 0 when the failure came as a server FailureResponse, because that branch fills
         * only the string fields. It becomes an ApiError status code, or -9 or -10 when the token
         * response reports an update.
         */
        public int resultCode = 0;
        /**
         * The server's code string. It is passed unchanged to mapServerErrorCode, so its exact
         * value decides the returned enum.
         */
        public String errorCode;
        public String errorTitle;
        public String errorMessage;
        /**
         * Holds the URL taken from the response or the ApiError. showLoginError passes it to the
         * update and maintenance dialogs.
         */
        public String errorDetail;
    }

    /**
     * Always the application context, set in the constructor, so holding this helper does not keep
     * an activity alive.
     */
    private Context context;
    /**
     * Only failing branches assign it, and successful calls leave it as it was. It is null until
     * the first failure, and afterwards may describe an earlier call rather than the latest one.
     */
    private ErrorInfo lastError;

    /**
     * Loads member info for the stored registration ID, if there is one, and only logs the
     * outcome. The LoginResult is not returned or stored anywhere other than lastError, which
     * loadMemberInfo itself updates.
     */
    private Runnable logMemberInfoTask = new Runnable() {

        @Override
        public void run() {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Null when no registration ID was saved, for example after logout removes the key or
            // saveMemberInfo received an empty id.
            final String crid = prefs.getString("key_alvono_member_registration_id", null);
            if (crid != null) {
                LoginResult ret = loadMemberInfo(crid);
                Logger.logDebug("LoginHelper", "GetMemberInfo Result: " + ret);
            } else {
                Logger.logDebug("LoginHelper", "GetMemberInfo - crid not found.");
            }
        }

    };

    /**
     * ログインしているか否かを取得します。
     *
     * @param context
     *            コンテキスト
     * @return ログインしている場合は true
     */
    public static boolean isLoggedIn(final Context context) {
        // Login state depends only on the stored front session string, and both null and empty
        // count as logged out. signIn saves this session and clears it again if fetching the
        // member fails.
        String session = PreferenceStore.getFrontSession(context);
        return !TextUtils.isEmpty(session);
    }

    /**
     * コンストラクタ。
     *
     * @param context
     *            コンテキスト
     */
    public LoginHelper(final Context context) {
        super();
        // Reduces the argument to its application context, so callers may pass an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * ログイン処理を行います。
     *
     * @return 処理結果
     */
    public LoginResult login() {
        // Delegates with a null credential; what a null credential means is left to TokenRequest.
        return loginWithCredential(null);
    }

    /**
     * 認証情報を指定してログイン処理を行います。
     *
     * @param credential
     *            認証情報
     * @return 処理結果
     */
    public LoginResult loginWithCredential(String credential) {
        // Requests an access token with the given credential. On an UpdateResponse the token is
        // saved before the update check, so an update result still leaves the new token stored.
        final TokenRequest request = new TokenRequest(context, credential);
        ApiResult result = AppFrontApiHelper.request(context, request);
        LoginResult status;
        if (result instanceof UpdateResponse) {
            final UpdateResponse response = (UpdateResponse) result;
            final String token = response.getAccessToken();
            PreferenceStore.saveAppFront2Token(context, token);
            // Reads the token back instead of testing the local variable, so the three managers
            // refresh only once a token is actually held in preferences.
            if (PreferenceStore.getAppFront2Token(context) != null) {
                IgnoreArtistsManager.getInstance(context).refreshIfExpired();
                HiresDeviceManager.getInstance(context).refreshIfExpired();
                NoticeManager.getInstance(RecoApplication.getAppContext()).refresh();
            }
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The switcher flag defaults to true, so the update check runs unless that preference
            // was explicitly set to false. A forced update is checked before an optional one and
            // takes priority over it.
            if (prefs.getBoolean("switcher_flag_force_update", true) && response.isUpdate()) {
                if (response.isForce()) {
                    lastError = new ErrorInfo();
                    // -9 and -10 are the same numbers fromErrorCode maps to ERROR_FORCE_UPDATE and
                    // ERROR_OPTIONAL_UPDATE, so resultCode agrees with the returned enum.
                    lastError.resultCode = -9;
                    lastError.errorDetail = response.getUrl();
                    return LoginResult.ERROR_FORCE_UPDATE;
                } else if (!BaseActivity.isOptionalUpdateConfirmed(context)) {
                    lastError = new ErrorInfo();
                    lastError.resultCode = -10;
                    lastError.errorDetail = response.getUrl();
                    return LoginResult.ERROR_OPTIONAL_UPDATE;
                }
            }
            status = LoginResult.SUCCESS;
        } else if (result instanceof FailureResponse) {
            final FailureResponse response = (FailureResponse) result;
            lastError = new ErrorInfo();
            lastError.errorCode = response.getCode();
            lastError.errorTitle = response.getMessage();
            lastError.errorMessage = response.getDescription();
            lastError.errorDetail = response.getUrl();
            // For example, code "AFMCCOM10401" gives ERROR_SYSTEM_MAINTENANCE, and any code not
            // listed in mapServerErrorCode gives ERROR_SERVER_RESPONSE.
            status = mapServerErrorCode(lastError.errorCode);
            return status;
        } else if (result instanceof ApiError) {
            lastError = new ErrorInfo();
            lastError.resultCode = ((ApiError) result).getStatusCode();
            lastError.errorDetail = ((ApiError) result).getUrl();
            // The ApiError status becomes the enum through fromErrorCode. For example, -5 gives
            // ERROR_OFFLINE, and an unlisted value gives ERROR_EXCEPTION.
            status = fromErrorCode(lastError.resultCode);
        } else {
            // An ApiResult subtype not handled above is thrown instead of mapped, so a new
            // response type must be added here.
            throw new IllegalStateException("unknown response: " + result);
        }
        return status;
    }

    /**
     * セッションを更新します。
     *
     * @return 処理結果
     */
    public LoginResult refreshSession() {
        // Sends a TokenRequest with the boolean flag set and handles the result like
        // loginWithCredential. Unlike that method, it does not refresh the ignore-artists, hi-res
        // device and notice managers after saving the token.
        final TokenRequest request = new TokenRequest(context, true);
        ApiResult result = AppFrontApiHelper.request(context, request);
        LoginResult status;
        if (result instanceof UpdateResponse) {
            final UpdateResponse response = (UpdateResponse) result;
            final String token = response.getAccessToken();
            PreferenceStore.saveAppFront2Token(context, token);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Same update gate as in login: the flag defaults to true, a forced update wins, and
            // an optional update is reported only while it is unconfirmed.
            if (prefs.getBoolean("switcher_flag_force_update", true) && response.isUpdate()) {
                if (response.isForce()) {
                    lastError = new ErrorInfo();
                    lastError.resultCode = -9;
                    lastError.errorDetail = response.getUrl();
                    return LoginResult.ERROR_FORCE_UPDATE;
                } else if (!BaseActivity.isOptionalUpdateConfirmed(context)) {
                    lastError = new ErrorInfo();
                    lastError.resultCode = -10;
                    lastError.errorDetail = response.getUrl();
                    return LoginResult.ERROR_OPTIONAL_UPDATE;
                }
            }
            status = LoginResult.SUCCESS;
        } else if (result instanceof FailureResponse) {
            final FailureResponse response = (FailureResponse) result;
            lastError = new ErrorInfo();
            lastError.errorCode = response.getCode();
            lastError.errorTitle = response.getMessage();
            lastError.errorMessage = response.getDescription();
            lastError.errorDetail = response.getUrl();
            // Unlike loginWithCredential, this branch does not return early; it reaches the shared
            // return with the mapped status.
            status = mapServerErrorCode(lastError.errorCode);
        } else if (result instanceof ApiError) {
            lastError = new ErrorInfo();
            lastError.resultCode = ((ApiError) result).getStatusCode();
            lastError.errorDetail = ((ApiError) result).getUrl();
            status = fromErrorCode(lastError.resultCode);
        } else {
            throw new IllegalStateException("unknown response: " + result);
        }
        return status;
    }

    /**
     * 会員情報を読み込みます。
     *
     * @param crid
     *            会員登録 ID
     * @return 処理結果
     */
    @Deprecated
    public LoginResult loadMemberInfo(final String crid) {
        // Authenticates the member-info request with the stored front token from PreferenceStore
        // together with the given registration ID.
        final String session = PreferenceStore.getFrontToken(context);
        final MemberInfoRequest request = new MemberInfoRequest(context, session, crid);
        ApiResult result = AppFrontApiHelper.request(context, request);
        LoginResult status;
        if (result instanceof UserInfoResponse) {
            UserInfoResponse.UserInfo userInfo = ((UserInfoResponse) result).getUserInfo();
            // The response is accepted only when the user info exists and its result field is
            // non-empty. Otherwise the method returns ERROR_EXCEPTION without touching lastError.
            if (userInfo != null && !TextUtils.isEmpty(userInfo.result)) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Writes the mail address and nickname in two separate synchronous commits, so the
                // first one is stored even if the second fails.
                prefs.edit().putString("key_alvono_member_mail_address", userInfo.mailAddress).commit();
                prefs.edit().putString("key_alvono_member_nick_name", userInfo.nickName).commit();
                status = LoginResult.SUCCESS;
            } else {
                status = LoginResult.ERROR_EXCEPTION;
            }
        } else if (result instanceof AppFrontFailureResponse) {
            final AppFrontFailureResponse response = (AppFrontFailureResponse) result;
            lastError = new ErrorInfo();
            lastError.errorCode = response.getCode();
            lastError.errorTitle = response.getMessage();
            lastError.errorMessage = response.getDescription();
            lastError.errorDetail = response.getUrl();
            status = mapServerErrorCode(lastError.errorCode);
        } else if (result instanceof ApiError) {
            // No errorDetail URL is recorded here, unlike the ApiError branches elsewhere in this
            // class.
            lastError = new ErrorInfo();
            lastError.resultCode = ((ApiError) result).getStatusCode();
            status = fromErrorCode(lastError.resultCode);
        } else {
            throw new IllegalStateException("unknown resonse: " + result);
        }
        return status;
    }

    /**
     * 登録処理を行います。
     *
     * @param mailAddress
     *            メールアドレス
     * @param nickName
     *            ニックネーム
     * @param updateOffer
     *            お得な情報を受け取るか
     * @param tokenId
     *            会員ID
     * @return 処理結果
     */
    public LoginResult register(final String mailAddress, final String nickName, final String updateOffer,
            String tokenId) {
        // The constructor takes its arguments in a different order from this method's parameters:
        // mail address, token ID, nickname, then update-offer flag. Keep that order when editing.
        final MemberExtendRequest request = new MemberExtendRequest(context,
                mailAddress, tokenId, nickName, updateOffer);
        ApiResult result = AppFrontApiHelper.request(context, request);
        LoginResult status;
        // Any MemberExtendResponse counts as success, and nothing from it is stored locally.
        if (result instanceof MemberExtendResponse) {
            status = LoginResult.SUCCESS;
        } else if (result instanceof FailureResponse) {
            final FailureResponse response = (FailureResponse) result;
            lastError = new ErrorInfo();
            lastError.errorCode = response.getCode();
            lastError.errorTitle = response.getMessage();
            lastError.errorMessage = response.getDescription();
            lastError.errorDetail = response.getUrl();
            status = mapServerErrorCode(lastError.errorCode);
        } else if (result instanceof ApiError) {
            lastError = new ErrorInfo();
            lastError.resultCode = ((ApiError) result).getStatusCode();
            lastError.errorDetail = ((ApiError) result).getUrl();
            status = fromErrorCode(lastError.resultCode);
        } else {
            throw new IllegalStateException("unknown response: " + result);
        }
        return status;
    }

    /**
     * アカウントのチェックを行います。
     *
     * @param credential
     *            認証情報
     * @return 有効なアカウントの場合は LoginResult.SUCCESS を、それ以外の場合はエラーを表す値を返します。
     */
    public LoginResult checkAccount(String credential) {
        // Checks the credential by sending a LogoutRequest with a null third argument. A response
        // whose status reports success means the account is valid.
        LogoutRequest request = new LogoutRequest(context, credential, null);
        ApiResult result = AppFrontApiHelper.request(context, request);

        LoginResult _result;

        if (result instanceof SuccessStatusResponse) {
            SuccessStatusResponse checkResponse = (SuccessStatusResponse) result;

            // A SuccessStatusResponse that does not report success becomes ERROR_EXCEPTION, and
            // lastError stays unchanged.
            if (checkResponse != null && checkResponse.isSuccess()) {
                _result = LoginResult.SUCCESS;
            } else {
                _result = LoginResult.ERROR_EXCEPTION;
            }
        } else if (result instanceof FailureResponse) {
            final FailureResponse response = (FailureResponse) result;
            lastError = new ErrorInfo();
            lastError.errorCode = response.getCode();
            lastError.errorTitle = response.getMessage();
            lastError.errorMessage = response.getDescription();
            lastError.errorDetail = response.getUrl();
            _result = mapServerErrorCode(lastError.errorCode);
        } else if (result instanceof ApiError) {
            lastError = new ErrorInfo();
            lastError.resultCode = ((ApiError) result).getStatusCode();
            lastError.errorDetail = ((ApiError) result).getUrl();
            _result = fromErrorCode(lastError.resultCode);
        } else {
            throw new IllegalStateException("unknown resonse: " + result);
        }

        return _result;
    }

    /**
     * サインイン処理を行います。
     *
     * @param credential
     *            認証情報
     * @param id
     *            ID
     * @param pw
     *            パスワード
     * @param autoLogin
     *            自動ログインの場合 true
     * @return 成功した場合は LoginResult.SUCCESS を、それ以外の場合はエラーを表す値を返します
     */
    public LoginResult signIn(String credential, String id, String pw, boolean autoLogin) {
        // Passes the credential, ID, password and auto-login flag, plus a fixed true final
        // argument, to the login request.
        LoginRequest request = new LoginRequest(context, credential, id, pw, autoLogin, true);
        ApiResult result = AppFrontApiHelper.request(context, request);

        LoginResult _result;

        if (result instanceof MemberResponse) {
            MemberResponse memberResponse = (MemberResponse) result;
            // The session key and auth token must be saved before loadCurrentMember, because that
            // method reads the auth token back from preferences to fetch the member.
            PreferenceStore.saveFrontSession(context, memberResponse.getMember().sessionkey);
            PreferenceStore.saveMemberAuthToken(context, memberResponse.getMember().autherizedtoken);
            // Signing in counts as successful only if the member fetch also succeeds. Otherwise
            // both saved values are cleared, so isLoggedIn reports false again, and lastError
            // holds the error from fetchMember.
            _result = loadCurrentMember().first;
            if (_result != LoginResult.SUCCESS) {
                PreferenceStore.clearFrontSession(context);
                PreferenceStore.clearMemberAuthToken(context);
            }
        } else if (result instanceof FailureResponse) {
            FailureResponse errorResponse = (FailureResponse) result;

            lastError = new ErrorInfo();
            lastError.errorCode = errorResponse.getCode();
            lastError.errorTitle = errorResponse.getMessage();
            lastError.errorMessage = errorResponse.getDescription();
            lastError.errorDetail = errorResponse.getUrl();

            _result = mapServerErrorCode(lastError.errorCode);

            // Returns early with the mapped server error; no session was saved on this path.
            return _result;
        } else if (result instanceof ApiError) {
            lastError = new ErrorInfo();
            lastError.resultCode = ((ApiError) result).getStatusCode();
            lastError.errorDetail = ((ApiError) result).getUrl();

            _result = fromErrorCode(lastError.resultCode);
        } else {
            throw new IllegalStateException("unknown resonse: " + result);
        }

        return _result;
    }

    /**
     * 現在アクティブなメンバー情報を読み込み、保存します。
     *
     * @return 処理結果とメンバー情報の Pair
     */
    public Pair<LoginResult, Member> loadCurrentMember() {
        // Uses the auth token stored by signIn and always asks fetchMember to save the returned
        // member.
        String accessToken = PreferenceStore.getMemberAuthToken(context);
        return fetchMember(accessToken, true);
    }

    /**
     * 指定したトークンのメンバー情報を読み込みます。
     *
     * @param accessToken
     *            メンバートークン
     * @param retrieveVersion
     *            取得した会員情報を保存するか否か
     * @return 処理結果とメンバー情報の Pair
     */
    public Pair<LoginResult, Member> fetchMember(String accessToken, boolean retrieveVersion) {
        // Sends the member lookup with a null second argument and the given token. The Pair's
        // second value is non-null only when the first is SUCCESS.
        ReferRequest request = new ReferRequest(context, null, accessToken);
        ApiResult result = AppFrontApiHelper.request(context, request);
        Pair<LoginResult, Member> state;
        if (result instanceof MemberDetailResponse) {
            Member info = ((MemberDetailResponse) result).getMember();
            // A detail response without a member gives ERROR_EXCEPTION and leaves lastError
            // unchanged. When retrieveVersion is true, the member is saved through saveMemberInfo
            // before returning.
            if (info != null) {
                if (retrieveVersion) {
                    saveMemberInfo(context, info);
                }
                state = Pair.create(LoginResult.SUCCESS, info);
            } else {
                state = Pair.create(LoginResult.ERROR_EXCEPTION, null);
            }
        } else if (result instanceof FailureResponse) {
            final FailureResponse resp = (FailureResponse) result;
            lastError = new ErrorInfo();
            lastError.errorCode = resp.getCode();
            lastError.errorTitle = resp.getMessage();
            lastError.errorMessage = resp.getDescription();
            lastError.errorDetail = resp.getUrl();
            state = Pair.create(mapServerErrorCode(lastError.errorCode), null);
        } else if (result instanceof ApiError) {
            lastError = new ErrorInfo();
            lastError.resultCode = ((ApiError) result).getStatusCode();
            lastError.errorDetail = ((ApiError) result).getUrl();
            state = Pair.create(fromErrorCode(lastError.resultCode), null);
        } else {
            throw new IllegalStateException("unknown response: " + result);
        }
        return state;
    }

    /**
     * 最後に設定されたエラーを取得します。
     *
     * @return ログインエラー
     */
    public ErrorInfo getLastError() {
        // Null until some call fails, and it is not reset by later successes. Read it right after
        // a non-SUCCESS result.
        return lastError;
    }

    /**
     * エラーコードから列挙型を算出します。
     *
     * @param errorCode
     *            エラーコード
     * @return 結果を表す列挙型
     */
    public LoginResult mapServerErrorCode(String errorCode) {
        LoginResult state;
        // TextUtils.equals handles null, so a missing code falls through to ERROR_SERVER_RESPONSE.
        // Two different codes both map to ERROR_ACCOUNT_FAILED.
        if (TextUtils.equals(errorCode, "AFMCCOM10401")) {
            state = LoginResult.ERROR_SYSTEM_MAINTENANCE;
        } else if (TextUtils.equals(errorCode, "AFMSACC13001")) {
            state = LoginResult.ERROR_UNSUPPORTED;
        } else if (TextUtils.equals(errorCode, "AFMCCOM10301")) {
            state = LoginResult.ERROR_UNSUPPORTED_EXCEPTED;
        } else if (TextUtils.equals(errorCode, "AFMCCOM10402")) {
            state = LoginResult.ERROR_UNSUPPORTED_OS_VERSION;
        } else if (TextUtils.equals(errorCode, "MEMSCMN19002") ||
                TextUtils.equals(errorCode, "MEMSCMN19017")) {
            state = LoginResult.ERROR_ACCOUNT_FAILED;
        } else {
            state = LoginResult.ERROR_SERVER_RESPONSE;
        }
        return state;
    }

    /**
     * エラーコードから列挙型を算出します。
     *
     * @param errorCode
     *            エラーコード
     * @return 結果を表す列挙型
     */
    public LoginResult fromErrorCode(int errorCode) {
        LoginResult state;
        // Only the seven negative values listed are recognised. Any other value, including 0 or a
        // positive status, gives ERROR_EXCEPTION.
        switch (errorCode) {
            case -2:
                state = LoginResult.ERROR_CONNECTION_TIMEOUT;
                break;
            case -1:
                state = LoginResult.ERROR_SOCKET_TIMEOUT;
                break;
            case -8:
                state = LoginResult.ERROR_BUSY;
                break;
            case -5:
                state = LoginResult.ERROR_OFFLINE;
                break;
            case -11:
                state = LoginResult.ERROR_UNSUPPORTED;
                break;
            case -9:
                state = LoginResult.ERROR_FORCE_UPDATE;
                break;
            case -10:
                state = LoginResult.ERROR_OPTIONAL_UPDATE;
                break;
            default:
                state = LoginResult.ERROR_EXCEPTION;
                break;
        }
        return state;
    }

    /**
     * ログアウトの事後処理を行います。 SharedPreferences に保存してある認証のためのデータなどとキャッシュを削除します。
     *
     * @param context
     *            コンテキスト
     */
    public static void logout(Context context) {
        // Removes the session, member identity, profile and auth-token keys together with the flag
        // keys in one synchronous commit. The API tokens are kept; clearTokens removes them
        // separately.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("key_app_front_session");
        editor.remove("key_alvono_member_registration_id");
        editor.remove("key_alvono_member_mail_address");
        editor.remove("key_alvono_member_nick_name");
        editor.remove("key_alvono_member_status");
        editor.remove("key_alvono_member_undelivery_flag");
        editor.remove("key_recocoku_member_auth_token");
        editor.remove("key_last_alvono_member_auth_token_received_time");
        editor.remove("key_payment_authorize_completed");
        editor.remove("key_home_myartist_list_update_flag");
        editor.remove("key_mypage_update_data");
        editor.commit();

        // Clears the stored value, its expiry date and its version together, so no partial set is
        // left behind.
        GkPrefs.clearGk(context);
        GkPrefs.clearGkExpiryDate(context);
        GkPrefs.clearGkVersion(context);

        // An IllegalArgumentException from deleteAll is logged and swallowed, so the cache and
        // screen cleanup after it still runs.
        KsdDatabaseHelper ksddb = new KsdDatabaseHelper(context);
        try {
            ksddb.deleteAll();
        } catch (IllegalArgumentException e) {
            Logger.logWarningException("LoginHelper", e);
        }
        DownloadStateCache.getInstance().clear();

        // Resets the artist database and the album, music and news caches, then clears the news
        // update time so news is fetched fresh on the next load.
        MyArtistManager cma = new MyArtistManager(context);
        cma.resetDatabase();
        new ArtistAlbumCache(context).reset();
        new ArtistMusicCache(context).reset();
        new ArtistNewsCache(context).reset();
        NewsLoader.clearUpdateTime(context);

        NewsQuery.clearAll(context);

        // ホーム画面のキャッシュデータを削除する
        HomeFragment.clearMyArtists(context);
        HomeFragment.clearCmaInformation(context);

        // MyPage画面のキャッシュデータを削除する
        MyPageFragment.clearCmaPrefs(context);

        // マイアーティスト設定画面のキャッシュデータを削除する
        MyArtistListFragment.clearCmaInfo(context);

        // アイコン設定画面のキャッシュデータを削除する
        MyPageIconSettingFragment.clearIconPath(context);
    }

    /**
     * ログイン状態の事後処理を行います。 SharedPreferences に保存してある一部のデータとキャッシュを削除します。
     *
     * @param context
     *            コンテキスト
     */
    public static void clearLoginState(Context context) {
        // Performs the same cache and database cleanup as logout but removes only the four flag
        // and timestamp keys. The session, registration ID, profile and auth-token keys that
        // logout removes are kept.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("key_last_alvono_member_auth_token_received_time");
        editor.remove("key_payment_authorize_completed");
        editor.remove("key_home_myartist_list_update_flag");
        editor.remove("key_mypage_update_data");
        editor.commit();

        GkPrefs.clearGk(context);
        GkPrefs.clearGkExpiryDate(context);
        GkPrefs.clearGkVersion(context);

        // Same handling as in logout: a failure in deleteAll is logged so the remaining cleanup
        // steps still run.
        KsdDatabaseHelper ksddb = new KsdDatabaseHelper(context);
        try {
            ksddb.deleteAll();
        } catch (IllegalArgumentException e) {
            Logger.logWarningException("LoginHelper", e);
        }
        DownloadStateCache.getInstance().clear();

        MyArtistManager cma = new MyArtistManager(context);
        cma.resetDatabase();
        new ArtistAlbumCache(context).reset();
        new ArtistMusicCache(context).reset();
        new ArtistNewsCache(context).reset();
        NewsLoader.clearUpdateTime(context);

        NewsQuery.clearAll(context);

        // ホーム画面のキャッシュデータを削除する
        HomeFragment.clearMyArtists(context);
        HomeFragment.clearCmaInformation(context);

        // MyPage画面のキャッシュデータを削除する
        MyPageFragment.clearCmaPrefs(context);

        // マイアーティスト設定画面のキャッシュデータを削除する
        MyArtistListFragment.clearCmaInfo(context);

        // アイコン設定画面のキャッシュデータを削除する
        MyPageIconSettingFragment.clearIconPath(context);
    }

    /**
     * クライアントのトークン情報を削除します。
     *
     * @param context
     *            コンテキスト
     */
    public static void clearTokens(Context context) {
        // Removes the two API tokens and their receive time, which neither logout nor
        // clearLoginState touches.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("key_appfront2_token");
        editor.remove("key_appfront2_guest_token");
        editor.remove("key_last_server_token_received_time");
        editor.commit();
    }

    /**
     * キャリアがドコモか否かを判定します。
     *
     * @param context
     *            コンテキスト
     * @return ドコモ端末の場合は true を、それ以外の場合は false を返します
     */
    public static boolean isDocomo(Context context) {
        // Creates the DeviceInfo singleton on first use, so this can be called before anything
        // else has set it up.
        if (!DeviceInfo.isCreated()) {
            DeviceInfo.createInstance(context);
        }
        final String carrier = DeviceInfo.getInstance().getParams().getOperatorName();
        // Compares the operator name with a string resource, ignoring case. A null operator name
        // gives false.
        return carrier != null ? carrier.equalsIgnoreCase(context.getString(R.string.carrier_docomo)) : false;
    }

    /**
     * キャリアがソフトバンクか否かを判定します。
     *
     * @param context
     *            コンテキスト
     * @return ソフトバンク端末の場合は true を、それ以外の場合は false を返します
     */
    public static boolean isSoftbank(Context context) {
        // Same lazy DeviceInfo setup and null-safe, case-insensitive comparison as isDocomo,
        // against a different resource.
        if (!DeviceInfo.isCreated()) {
            DeviceInfo.createInstance(context);
        }
        final String carrier = DeviceInfo.getInstance().getParams().getOperatorName();
        return carrier != null ? carrier.equalsIgnoreCase(context.getString(R.string.carrier_softbank)) : false;
    }

    /**
     * キャリアが KDDI か否かを判定します。
     *
     * @param context
     *            コンテキスト
     * @return KDDI端末の場合は true を、それ以外の場合は false を返します
     */
    public static boolean isKddi(Context context) {
        if (!DeviceInfo.isCreated()) {
            DeviceInfo.createInstance(context);
        }
        final String carrier = DeviceInfo.getInstance().getParams().getOperatorName();
        // The upper-casing has no effect on the result, because the comparison after it already
        // ignores case.
        return carrier != null ? carrier.toUpperCase().equalsIgnoreCase(context.getString(R.string.carrier_kddi)) : false;
    }

    /**
     * 取得した会員情報を保存します。
     *
     * @param context コンテキスト
     * @param info 会員情報
     */
    public static void saveMemberInfo(Context context, Member info) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        // The status is written as received. The other four fields store null when empty, and on
        // Android putString with null removes the key, so an empty value leaves no entry.
        editor.putString("key_alvono_member_status", info.status);
        editor.putString("key_alvono_member_registration_id",
                !TextUtils.isEmpty(info.id) ? info.id : null);
        editor.putString("key_alvono_member_mail_address",
                !TextUtils.isEmpty(info.mailaddress) ? info.mailaddress : null);
        editor.putString("key_alvono_member_nick_name",
                !TextUtils.isEmpty(info.nickname) ? info.nickname : null);
        // When the undelivery field is empty, its key is removed, so isUndelivered then returns
        // false.
        editor.putString("key_alvono_member_undelivery_flag",
                !TextUtils.isEmpty(info.undelivery) ? info.undelivery : null);
        editor.commit();
    }

    /**
     * 結果に応じたエラーダイアログを表示します。
     */
    public static void showLoginError(BaseActivity activity, LoginResult result, ErrorInfo errorInfo,
            BaseDialogFragment.DialogCallback callback) {
        // Does nothing when activity is null, and SUCCESS falls to the default case with no
        // dialog. The callback is used only for the timeout, socket-timeout and offline dialogs.
        // errorInfo is read for the server-response, unsupported, update, OS-version,
        // excepted-device and maintenance cases.
        if (activity != null) {
            switch (result) {
                case ERROR_CONNECTION_TIMEOUT:
                    activity.showTimeoutDialog(callback);
                    break;
                case ERROR_SOCKET_TIMEOUT:
                    activity.showSocketTimeoutDialog(callback);
                    break;
                case ERROR_BUSY:
                    activity.showServerBusyDialog();
                    break;
                case ERROR_SERVER_RESPONSE:
                    activity.showConnectionErrorDialog(errorInfo.errorMessage);
                    break;
                case ERROR_UNSUPPORTED:
                    activity.showUnsupportedDeviceFaqDialog(errorInfo.errorMessage);
                    break;
                case ERROR_OPTIONAL_UPDATE:
                    // For both update dialogs, the message comes from a string resource and
                    // errorDetail supplies the URL saved by the token methods.
                    activity.showOptionalUpdateDialog(activity.getString(R.string.dialog_message_error_optional_update), errorInfo.errorDetail);
                    break;
                case ERROR_FORCE_UPDATE:
                    activity.showForceUpdateDialog(activity.getString(R.string.dialog_message_error_force_update), errorInfo.errorDetail);
                    break;
                case ERROR_UNSUPPORTED_OS_VERSION:
                    activity.showOsVersionErrorDialog(errorInfo.errorMessage);
                    break;
                case ERROR_UNSUPPORTED_EXCEPTED:
                    activity.showExceptedDeviceDialog(errorInfo.errorMessage);
                    break;
                case ERROR_SYSTEM_MAINTENANCE:
                    activity.showMaintenanceDialog(errorInfo.errorMessage, errorInfo.errorDetail);
                    break;
                case ERROR_OFFLINE:
                    activity.showOfflineDialog(callback);
                    break;
                case ERROR_ACCOUNT_FAILED:
                    activity.showLoginFailedDialog();
                    break;
                case ERROR_EXCEPTION:
                    activity.showOtherErrorDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * ユーザーがアンデリバーのステータスか否かを取得します。
     * @param context コンテキスト
     * @return アンデリバーの場合は true を、そうでない場合は false を返します
     */
    public static boolean isUndelivered(Context context) {
        // Returns true only when the stored flag is exactly "UNDELIVERY". A missing key reads as
        // null and gives false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String result = prefs.getString("key_alvono_member_undelivery_flag", null);
        return "UNDELIVERY".equals(result);
    }

}
