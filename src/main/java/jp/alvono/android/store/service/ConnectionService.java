/*
 * Runs login, member lookup and notice loading in the background and reports the outcomes to bound
 * clients. Work enters through onStartCommand, where the intent action picks the path: credential
 * login, a member lookup, a notice load, or relaunching the login result screen. A successful
 * credential login goes on to the member lookup and, when due, a notice load. The member lookup
 * uses either a temporary key or a once-a-day token check. Network steps run on new threads, and
 * the completion and failure handlers call stopSelf. Clients bind with one specific action and
 * register callbacks, which the notify methods broadcast to while holding the service monitor;
 * that monitor also guards the counter behind the loading flag.
 */
package jp.alvono.android.store.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Pair;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.TmpInfoGetRequest;
import jp.alvono.android.store.conn.appfront.v2.response.DataTextResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.fcm.FcmRegistrationHelper;
import jp.alvono.android.store.fcm.FcmUtils;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

/**
 * バックグラウンドでの認証、会員情報取得、お知らせ情報取得を担当するサービスです。
 */
public class ConnectionService extends Service implements InformationLoader.InformationLoaderListener {

    /**
     * Log tag for the Logger calls; onAuthResult passes the same text as a literal instead.
     */
    private static final String TAG = "ConnectionService";

    /**
     * 接続エラー（非対応）
     */
    /* package */ static final int ERROR_TYPE_AUTHENTICATION = 1;

    /**
     * 接続エラー（OSバージョンアップ要求）
     */
    /* package */ static final int ERROR_TYPE_OS_UPDATE = 2;

    /**
     * 接続エラー（対象外）
     */
    /* package */ static final int ERROR_TYPE_NETWORK_EXCEPTION = 3;

    /**
     * アプリ強制アップデート要求
     */
    /* package */ static final int ERROR_TYPE_APP_FORCE_UPDATE = 4;

    /**
     * アプリアップデート提案
     */
    /* package */ static final int ERROR_TYPE_APP_OPTIONAL_UPDATE = 5;

    /**
     * ログインのロック排他制御
     */
    private static Object lock = new Object();

    /**
     * メインスレッドへの処理の投稿に利用します。
     */
    private Handler mHandler;

    /**
     * ログイン管理クラス
     */
    private LoginHelper authManager;

    /**
     * お知らせ情報の取得に利用します。
     */
    private InformationLoader informationLoader;

    /**
     * コールバックリスト
     */
    private RemoteCallbackList<ConnectionServiceCallback> callbacks = new RemoteCallbackList<>();

    /**
     * 接続状態
     */
    private volatile boolean loading = false;

    /**
     * 実行中の一時キーログイン数
     */
    private int loadingCount = 0;

    /**
     * バインドしたクライアントへ返すバインダー
     */
    private IConnectionService.ConnectionServiceStub binder;

    /**
     * Builds the binder once per service instance. Its register and unregister calls lock the
     * service itself, the same monitor the notify methods hold while broadcasting, so a
     * registration waits until any running broadcast ends.
     */
    public ConnectionService() {
        super();

        binder = new IConnectionService.ConnectionServiceStub() {

            @Override
            public void unregisterListener(ConnectionServiceCallback listener) throws RemoteException {
                synchronized (ConnectionService.this) {
                    callbacks.unregister(listener);
                }
            }

            @Override
            public void registerListener(ConnectionServiceCallback listener) throws RemoteException {
                synchronized (ConnectionService.this) {
                    callbacks.register(listener);
                }
            }

            // Reads the volatile loading flag without taking the lock. It is true only while at
            // least one temporary-key login thread is running, and it does not cover credential
            // login, token checks or notice loading.
            @Override
            public boolean isConnected() throws RemoteException {
                return loading;
            }
        };
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Only an intent carrying the exact bind action receives the binder. A null intent or any
        // other action gets null, so no interface is handed to that client.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("jp.alvono.android.store.service.ConnectionService.BIND")) {
                return binder;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Shared helper for credential login and the daily token check; the temporary-key path
        // builds its own instance instead.
        authManager = new LoginHelper(getApplicationContext());

        // Created in onCreate, which runs on the main thread, so the no-argument constructor ties
        // it to the main looper; registerFcm relies on this to run FCM setup there.
        mHandler = new Handler();
    }

    /**
     * A null intent or unknown action does nothing. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Both extras stay null when absent. requestMemberInfo treats a null or empty tmpkey
            // as a request for the daily token check.
            String tmpkey = intent.getStringExtra("tmpkey");
            String affiliate = intent.getStringExtra("affiliate");

            if ("action_request_token".equals(action)) {
                // 認証
                startForegroundNotification();
                // requestAccessToken only starts a thread and returns, so the stop call on the
                // next line runs as soon as that thread has started.
                requestAccessToken(tmpkey, affiliate);
                stopForegroundNotification();
            } else if ("action_request_information".equals(action)) {
                loadInformation();
            } else if ("action_request_member_info".equals(action)) {
                startForegroundNotification();
                requestMemberInfo(tmpkey);
                stopForegroundNotification();
            } else if ("action_request_resume_login".equals(action)) {
                // Rebuilds the login result screen intent from the data URI and the tmpkey extra
                // and starts it from the service context; this path does not call stopSelf.
                Intent resultIntent = LoginLauncher
                        .createLoginResultIntent(ConnectionService.this, intent.getData(), intent.getStringExtra
                                ("tmpkey"));
                startActivity(resultIntent);
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * 認証のリクエストを出します。
     */
    private void requestAccessToken(final String tmpKey, final String affiliate) {
        // Credential login runs on its own thread, and onAuthResult is called on that same thread,
        // so follow-up work such as the member lookup starts from there.
        new Thread() {
            @Override
            public void run() {
                LoginHelper.LoginResult result = authManager.loginWithCredential(affiliate);
                Logger.logDebug(TAG, "access token result: " + result);
                // getLastError is read right after the login on the same helper, giving
                // onAuthResult the error details for the result just returned.
                onAuthResult(result, authManager.getLastError(), tmpKey);
            }
        }.start();
    }

    /**
     * お知らせ情報の読み込み
     */
    private void loadInformation() {
        // The loader is created lazily once per service instance and reports back through this
        // service's listener methods, which call stopSelf.
        if (informationLoader == null) {
            informationLoader = new InformationLoader(getApplicationContext());
            informationLoader.setListener(this);
        }
        new Thread() {
            @Override
            public void run() {
                // Skips a second load while one is running. In that case this call brings no
                // listener callback and nothing here calls stopSelf.
                if (!informationLoader.isLoading()) {
                    informationLoader.load();
                }
            }
        }.start();
    }

    /**
     * メンバー情報取得を行います。
     */
    private void requestMemberInfo(final String tmpKey) {
        // A non-empty temporary key selects the key login. Null or an empty string falls back to
        // the daily token check, which may just stop the service.
        if (!TextUtils.isEmpty(tmpKey)) {
            loginWithTempKey(tmpKey);
        } else {
            checkAuthToken();
        }
    }

    private void loginWithTempKey(final String tmpKey) {
        // Counts this login before its thread starts, so loading turns true at once. With two
        // logins in flight the count is 2; after the first ends it is 1, so loading stays true
        // until the second also ends.
        synchronized (this) {
            loadingCount++;
            loading = true;
        }
        // Clients get onReconnecting on the caller's thread before the network work begins.
        notifyAuthStarted();
        new Thread() {
            @Override
            public void run() {
                try {
                    final TmpInfoGetRequest tmpInfoGetRequest
                            = new TmpInfoGetRequest(getApplicationContext(), tmpKey, false);
                    // Any result other than a DataTextResponse, including an error result, ends in
                    // onFailed further down.
                    ApiResult apiResult = AppFrontApiHelper.request(getApplicationContext(), tmpInfoGetRequest);

                    if (apiResult instanceof DataTextResponse) {
                        String url = ((DataTextResponse) apiResult).getData();

                        if (!TextUtils.isEmpty(url)) {
                            // デコードしたURLを "=" と "," で分割し、session と token の値を取り出す
                            String decodeUrl = Uri.decode(url);
                            String session = null;
                            String token = null;
                            // The decoded text is split on both '=' and ','. For example,
                            // session=abc,token=xyz yields four parts: session, abc, token, xyz.
                            // Only exactly four parts are accepted, and any other count is a login
                            // failure.
                            String[] strs = decodeUrl.split("[=,]");

                            if (strs.length == 4) {
                                // Each name is followed by its value at the next index. If a name
                                // lands in the last slot, the read past the end throws and is
                                // caught and logged, and that value stays null.
                                for (int i = 0; i < strs.length; i++) {
                                    try {
                                        if ("session".equals(strs[i])) {
                                            session = strs[i + 1];
                                        } else if ("token".equals(strs[i])) {
                                            token = strs[i + 1];
                                        }
                                    } catch (Exception e) {
                                        Logger.logWarningException(TAG, e);
                                    }
                                }

                                // Logs only whether each value was found, never the values
                                // themselves.
                                Logger.logDebug(TAG, "session acquired = " + (session != null));
                                Logger.logDebug(TAG, "authtoken acquired = " + (token != null));

                                // CRID取得、旧CRIDが保持されている場合は比較する。新CRIDの場合はログイン処理を継続
                                SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(getApplicationContext());
                                // The empty default means no earlier member ID is stored, which
                                // the comparison below treats like a matching ID and lets proceed.
                                String oldCrid = preferences.getString("key_alvono_member_registration_id", "");
                                Logger.logDebug(TAG, "oldCRID = " + oldCrid);

                                LoginHelper authManager = new LoginHelper(getApplicationContext());
                                // A separate LoginHelper looks up the member with the token taken
                                // from the response; token is still null here if parsing did not
                                // find it.
                                Pair<LoginHelper.LoginResult, Member> loginResult = authManager.fetchMember(token, false);// メンバー取得

                                // Only a non-null pair whose first element is SUCCESS counts. Its
                                // second element is then read as the member, and that member's id
                                // is the new ID.
                                if (loginResult != null && loginResult.first == LoginHelper.LoginResult.SUCCESS) {
                                    String newCrid = loginResult.second.id;
                                    Logger.logDebug(TAG, "newCRID = " + newCrid);

                                    HomeFragment.setUpdateStatus(getApplicationContext());
                                    // Differing stored and new IDs send onMemberRegistered with
                                    // the raw session and token so clients can decide what to do.
                                    // Equal IDs, or no stored ID, continue to the save branch.
                                    if (!TextUtils.isEmpty(oldCrid) && !TextUtils.equals(oldCrid, newCrid)) {
                                        notifyMemberChanged(loginResult.second, session, token);
                                        // Returning here skips saving the session, token and
                                        // member info. The finally block still clears loading.
                                        stopSelf();
                                        return;
                                    } else {
                                        // The session, token and member are saved before the
                                        // artist list fetch, FCM setup and onMemberUpdated
                                        // broadcast that follow.
                                        PreferenceStore.saveFrontSession(getApplicationContext(), session);
                                        PreferenceStore.saveMemberAuthToken(getApplicationContext(), token);
                                        LoginHelper.saveMemberInfo(getApplicationContext(), loginResult.second);

                                        // お気に入りアーティスト取得
                                        MyArtistManager myArtistManager = new MyArtistManager(getApplicationContext());
                                        myArtistManager.fetchArtistList(null);

                                        // FCM登録
                                        registerFcm();

                                        // isNewMember is always false on this path.
                                        notifyMemberLoaded(loginResult.second, false);

                                        LoginLauncher.clearSavedMemberEmail(getApplicationContext());
                                    }
                                } else {
                                    // ログイン失敗時、セッションと認証トークンを削除
                                    PreferenceStore.clearFrontSession(getApplicationContext());
                                    // Clearing both stored values means a failed member lookup
                                    // leaves no partial login behind; clients then get onFailed.
                                    PreferenceStore.clearMemberAuthToken(getApplicationContext());
                                    notifyLoginFailed();
                                }

                            } else {
                                notifyLoginFailed();
                            }

                        } else {
                            notifyLoginFailed();
                        }

                    } else {
                        notifyLoginFailed();
                    }

                    // Reached on success and on every failure path; a member change stops above.
                    stopSelf();

                } finally {
                    // Runs on every exit, including the early return after a member change and any
                    // runtime exception, so the counter always goes back down. loading is
                    // recomputed from the count rather than set to false, so other logins still
                    // running keep it true.
                    synchronized (ConnectionService.this) {
                        loadingCount--;
                        loading = loadingCount > 0;
                    }
                }
            }
        }.start();
    }

    /**
     * 認証状況をチェックして、必要であれば更新する。
     */
    private synchronized void checkAuthToken() {
        // Holds the static lock, shared by all instances, inside the instance monitor, so two
        // callers cannot interleave the read and the update of the check time.
        synchronized (lock) {
            // 最後に認証を行った日時を取得
            long lastCheckTime = getLastTokenTime();
            long now = System.currentTimeMillis();

            // 前回のチェックから24時間以上経過している場合は認証チェックを行う。
            if (hasAuthToken() && (now - lastCheckTime) > 86400000) { // 24 h = 86400 s = 86400000 ms
                // The time is stored before the check thread starts, so a second call within 24
                // hours skips the check even while this one is still running. With no stored time,
                // the default 0 makes now minus 0 exceed the limit, so the first call with a token
                // always checks.
                saveTokenTime();

                new Thread() {
                    @Override
                    public void run() {
                        Logger.logDebug(TAG, "check authorization token");
                        // Only the result half of the pair is used. A server error carrying that
                        // particular error code logs the member out; other failures leave the
                        // login in place.
                        LoginHelper.LoginResult result = (LoginHelper.LoginResult) authManager.loadCurrentMember().first;
                        // サーバエラーかつエラーコードが MEMSCMN19102 の場合はログアウトする
                        if (result == LoginHelper.LoginResult.ERROR_SERVER_RESPONSE) {
                            LoginHelper.ErrorInfo lastError = authManager.getLastError();
                            if (lastError != null && "MEMSCMN19102".equals(lastError.errorCode)) {
                                LoginHelper.logout(getApplicationContext());
                            }
                        }
                        // Stops the service once the check thread finishes, whatever the outcome.
                        stopSelf();
                    }
                }.start();
            } else {
                // With no token, or a check made less than 24 hours ago, the service stops right
                // away without a network call.
                stopSelf();
            }
        }
    }

    /**
     * Runs on the credential-login thread. Each error case sends onStatusChanged with its error
     * type and clears the tokens, except the optional-update case, which keeps them. Every case
     * except SUCCESS stops the service.
     */
    private void onAuthResult(final LoginHelper.LoginResult result, LoginHelper.ErrorInfo errorInfo,
                              final String tmpKey) {
        switch (result) {
            case SUCCESS: // success
                Logger.logDebug("ConnectionService", "access token saved.");
                // Hands off to the member lookup with the same temporary key, and also starts a
                // notice load when BaseActivity says one is due. stopSelf is left to those paths.
                requestMemberInfo(tmpKey);
                if (BaseActivity.shouldFetchInformation(getApplicationContext())) {
                    loadInformation();
                }
                break;
            case ERROR_UNSUPPORTED: // unsupported
                notifyError(ConnectionService.ERROR_TYPE_AUTHENTICATION, errorInfo.errorTitle, errorInfo.errorMessage,
                        errorInfo.errorDetail);
                LoginHelper.clearTokens(getApplicationContext());
                stopSelf();
                break;
            case ERROR_UNSUPPORTED_OS_VERSION: // invalid os version
                notifyError(ConnectionService.ERROR_TYPE_OS_UPDATE, errorInfo.errorTitle, errorInfo.errorMessage,
                        errorInfo.errorDetail);
                LoginHelper.clearTokens(getApplicationContext());
                stopSelf();
                break;
            case ERROR_UNSUPPORTED_EXCEPTED:
                notifyError(ConnectionService.ERROR_TYPE_NETWORK_EXCEPTION, errorInfo.errorTitle,
                        errorInfo.errorMessage, errorInfo.errorDetail);
                LoginHelper.clearTokens(getApplicationContext());
                stopSelf();
                break;
            case ERROR_FORCE_UPDATE: // force update
                // In both update cases the title and message are the same app string, and only the
                // detail comes from the server error.
                String message = getString(R.string.dialog_message_error_force_update);
                notifyError(ConnectionService.ERROR_TYPE_APP_FORCE_UPDATE, message, message, errorInfo.errorDetail);
                LoginHelper.clearTokens(getApplicationContext());
                stopSelf();
                break;
            case ERROR_OPTIONAL_UPDATE: // option update
                String optionalMessage = getString(R.string.dialog_message_error_optional_update);
                notifyError(ConnectionService.ERROR_TYPE_APP_OPTIONAL_UPDATE, optionalMessage, optionalMessage,
                        errorInfo.errorDetail);
                stopSelf();
                break;
            default:
                // Any other result sends error type 0 with no text, which matches none of the
                // named error types.
                notifyError(0, null, null, null);
                LoginHelper.clearTokens(getApplicationContext());
                stopSelf();
                break;
        }
    }

    /**
     * サービス接続失敗時にエラーを通知します。<br/>
     * サービスへバインドした各クライアントで各自ハンドリングしてください。
     *
     * @param errorType エラー種別
     * @param title     ダイアログなどで表示する題
     * @param message   エラー内容
     * @param detail    エラー詳細
     */
    private void notifyError(final int errorType, final String title, final String message,
                             final String detail) {
        // beginBroadcast and finishBroadcast must be paired, and RemoteCallbackList allows only
        // one broadcast at a time. Holding the service monitor keeps the notify methods, which run
        // on different threads, from overlapping. A RemoteException from one client is logged and
        // the loop moves on to the rest.
        synchronized (this) {
            synchronized (this) {
                final int N = callbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onStatusChanged(errorType, title, message, detail);
                    } catch (RemoteException e) {
                        Logger.logWarningException(TAG, e);
                    }
                }
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * 情報取得完了をコミュニケーターへ通知します。
     */
    private void notifyInformationLoaded() {
        // Sends onConnected to each registered client once notices have loaded, with the same
        // locking and per-client error handling as notifyError.
        synchronized (this) {
            synchronized (this) {
                final int N = callbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onConnected();
                    } catch (RemoteException e) {
                        Logger.logWarningException(TAG, e);
                    }
                }
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * 認証が始まったことをコミュニケーターへ通知します。
     */
    private void notifyAuthStarted() {
        // Sends onReconnecting; loginWithTempKey calls it before its worker thread starts.
        synchronized (this) {
            synchronized (this) {
                final int N = callbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onReconnecting();
                    } catch (RemoteException e) {
                        Logger.logWarningException(TAG, e);
                    }
                }
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * ログインが完了したことをコミュニケーターへ通知します。
     */
    private void notifyMemberLoaded(final Member member, final boolean isNewMember) {
        // Sends onMemberUpdated after the session, token and member have been saved.
        synchronized (this) {
            synchronized (this) {
                final int N = callbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onMemberUpdated(member, isNewMember);
                    } catch (RemoteException e) {
                        Logger.logWarningException(TAG, e);
                    }
                }
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * 会員変更をコミュニケーターに通知します。
     */
    private void notifyMemberChanged(final Member member, final String session, final String token) {
        // Sends onMemberRegistered with a session and token that were not saved, for the case
        // where the member ID changed.
        synchronized (this) {
            synchronized (this) {
                final int N = callbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onMemberRegistered(member, session, token);
                    } catch (RemoteException e) {
                        Logger.logWarningException(TAG, e);
                    }
                }
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * ログイン失敗をコミュニケーターに通知します。
     */
    private void notifyLoginFailed() {
        // Sends onFailed for each failure path of the temporary-key login.
        synchronized (this) {
            synchronized (this) {
                final int N = callbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onFailed();
                    } catch (RemoteException e) {
                        Logger.logWarningException(TAG, e);
                    }
                }
                callbacks.finishBroadcast();
            }
        }
    }

    //---------
    // お知らせ情報取得通知系
    //---------

    @Override
    public void onLoadStarted() {
        // 利用なし
    }

    /**
     * Listener callback from InformationLoader, and categoryId is not used. commit writes the
     * acquisition time synchronously, before clients are told and the service stops.
     */
    @Override
    public void onLoaded(final int categoryId) {
        Logger.logDebug(TAG, "sevice information load finished.");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.edit().putLong("key_information_acquired_time", System.currentTimeMillis())
                .commit();
        notifyInformationLoaded();
        stopSelf();
    }

    /**
     * A failed or canceled load stops the service without notifying clients or updating the stored
     * time.
     */
    @Override
    public void onLoadFailed() {
        Logger.logDebug(TAG, "sevice information load failed.");
        stopSelf();
    }

    @Override
    public void onLoadCanceled() {
        Logger.logDebug(TAG, "sevice information load canceled.");
        stopSelf();
    }

    /**
     * True only for a non-null, non-empty stored token. checkAuthToken uses it to skip the daily
     * check when no token is stored.
     */
    private boolean hasAuthToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = preferences.getString("key_recocoku_member_auth_token", null);
        return !TextUtils.isEmpty(token);
    }

    /**
     * 最後にトークン認証チェック時間
     *
     * @return 最後に取得した時間
     */
    private long getLastTokenTime() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns 0 when no check was ever recorded, which lets the next check with a stored token
        // run at once.
        return preferences.getLong("key_last_alvono_member_auth_token_received_time", 0);
    }

    /**
     * 認証チェックを行った時間を記録します。
     */
    private void saveTokenTime() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, so the new time is stored before checkAuthToken starts its
        // check thread.
        preferences.edit().putLong("key_last_alvono_member_auth_token_received_time", System
                .currentTimeMillis()).commit();
    }

    private void registerFcm() {
        Logger.logDebug(TAG, "registerFcm()");
        // Posts to the main-thread handler, so FCM setup runs there even though the caller is a
        // login worker thread. The server-registered flag is set to false before prepareFcm runs
        // with the result of isAnyNotificationEnabled.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FcmRegistrationHelper.setRegisteredOnServer(getApplicationContext(), false);
                FcmUtils.prepareFcm(getApplicationContext(), FcmUtils.isAnyNotificationEnabled(getApplicationContext()));
            }
        });
    }

    private void startForegroundNotification() {
        // Only Android 8.0 and later create the channel and call startForeground; older versions
        // skip both, and stopForegroundNotification checks the same version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager
                    = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The same number serves as the channel ID, as a string, and as the notification ID
            // passed to startForeground.
            String channelId = String.valueOf(70000);
            //CHECKSTYLE:OFF
            AdvertisingHelper.createNotificationChannel(manager, NotificationManager.IMPORTANCE_LOW,
                    getApplicationContext().getString(R.string.notification_start_connection_service), channelId);
            //CHECKSTYLE:ON

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), channelId);
            mBuilder.setContentTitle(getApplicationContext().getString(R.string
                    .notification_start_connection_service));
            mBuilder.setSmallIcon(R.drawable.alert_reload_anim);
            startForeground(70000, mBuilder.build());
        }
    }

    private void stopForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }
}
