/*
 * Loads a user's album data from the server in pages of MAX_NUMBER and writes it to the local
 * cache through KsdDatabaseUpdateThread. There are two paths: the member path gets a member token,
 * optionally signs in, and reads rights; the guest path refreshes a session and reads purchases.
 * For each album on a page, track details are requested one at a time, chained through the
 * response listeners. The collected lists then go to the update thread, whose onUpdateComplete
 * callback either asks for the next page or reports the final progress. All listener events are
 * posted to the main thread, and the list fields are shared by every callback of the current
 * session.
 */
package jp.alvono.android.store.ksd;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ContentUrlRequest;
import jp.alvono.android.store.conn.appfront.v2.request.CloudRightsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.DownloadUrlRequest;
import jp.alvono.android.store.conn.appfront.v2.request.PurchaseListRequest;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RightListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.Logger;

public final class KsdLoader implements KsdDatabaseUpdateThread.UpdateListener
{
    private static final String TAG = "KsdLoader";

    /**
     * Member path: token, optional sign-in, then rights pages. onUpdateComplete reads loadType to
     * choose which page request to issue next.
     */
    public static final int LOAD_TYPE_MEMBER = 1000;

    /**
     * Guest path: session refresh, then purchase pages read with the device value from DeviceInfo.
     */
    public static final int LOAD_TYPE_GUEST = 2000;

    /**
     * Page size for both list requests. It is also the step to the next offset and the unit of the
     * progress maximum. A page holding exactly 100 items is taken to mean another page may follow.
     */
    public static final int MAX_NUMBER = 100;

    private int loadType;

    /**
     * When set, the member phase is followed by the guest phase, and the guest phase keeps the
     * rows already written. Only startFull and startFullWithLogin set it, and initSession does not
     * reset it.
     */
    private boolean fullReload = false;

    /**
     * Sign-in credentials kept until continueLoad passes them to requestLogin. They are nulled on
     * sign-in, progress, cancel and every error path.
     */
    private String mailAddress;

    private String password;

    private boolean keepLogin;

    /**
     * Application context, so the loader does not keep the caller's Context (such as an Activity)
     * alive.
     */
    private Context appContext;

    /**
     * Bound to the main looper. Every LoadListener call is posted through it, so listeners always
     * run on the main thread, whatever thread produced the event.
     */
    private Handler mainHandler;

    /**
     * Offset of the page being processed. Zero tells the update methods to record lastCount and
     * wipe the cache first. onUpdateComplete adds MAX_NUMBER to it for the next request.
     */
    private int offset;

    /**
     * Count of displayed rows taken just before the first page wipes the cache. It is compared
     * with the final count to give onProgress its changed flag.
     */
    private int lastCount = 0;

    /**
     * Set from the size of the last page received and read in onUpdateComplete. initSession does
     * not reset it.
     */
    private boolean hasMore = false;

    /**
     * A non-null value means a session is active: the start methods throw if it is set. The
     * request methods do nothing while it is null. It is read and written under lock.
     */
    private AppFrontApiHelper requestManager;

    private LoginHelper tokenManager;

    /**
     * Cleared after onCancelled runs, so later posted events are dropped.
     */
    private LoadListener listener;

    /**
     * Recreated by every initSession. It counts rows, wipes them and supplies the progress totals.
     */
    private KsdDatabaseHelper cache;

    /**
     * Reset to false only by load, which forces a fresh member token. Other entry points keep the
     * earlier value and skip the token step when it is already true.
     */
    private boolean memberTokenReady;

    /**
     * Reset to false only by startGuest. reloadGuest and the full-reload guest phase reuse a guest
     * session that is already ready.
     */
    private boolean guestTokenReady;

    /**
     * Every purchase from the current page. The update thread receives this list, and
     * removePurchase drops entries whose track request failed.
     */
    private ArrayList<Purchase> purchases;

    /**
     * Track lists keyed by the KsdEntry object. KsdEntry does not override equals or hashCode, so
     * lookups match by identity.
     */
    private HashMap<KsdEntry, List<Track2>> purchaseTracks;

    /**
     * FIFO queue of purchases still waiting for a track request. requestPurchasedTracks takes
     * entries from index 0.
     */
    private ArrayList<KsdEntry> pendingPurchases;

    /**
     * Purchase whose track request is in flight. purchasedTrackListener stores its result under
     * this key.
     */
    private KsdEntry currentPurchase;

    /**
     * Every right from the current page, including non-album and inactive ones. removePendingRight
     * drops albums whose track request failed.
     */
    private ArrayList<Right2> rights;

    private Map<KsdEntry, List<Track2>> albumTracks;

    private ArrayList<KsdEntry> pendingAlbums;

    private KsdEntry currentAlbum;

    /**
     * Guards only reads and writes of requestManager, which are shared with the releaseConnection
     * background thread.
     */
    private Object lock = new Object();

    /**
     * Set by notifyLoadStarted. logUpdateTime measures the elapsed time from it.
     */
    private long loadStartTime = 0;

    /**
     * Error kinds given to LoadListener.onError. notifyTokenError maps them from LoginHelper
     * results, notifyResponseError from server failure bodies, and notifyApiError from transport
     * status codes.
     */
    public enum LoadError {
        /** トークン取得失敗. */
        TOKEN_FAIL,
        /** 認証失敗. */
        PASSWORD_UNMATCHED,
        /** ログイン失敗. */
        LOGIN,
        /** サーバーエラー. */
        SERVER_FAIL_MESSAGE,
        /** サーバーエラー. */
        SERVER_ERROR,
        /** メンテナンス中. */
        SYSTEM_MAINTENANCE,
        /** ソフトウェアアップデート. */
        SOFTWARE_UPDATE,
        /** ソフトウェア強制アップデート. */
        FORCE_UPDATE,
        /** 対応していない端末. */
        UNSUPPORTED_DEVICE,
        /** 対応していない端末（こちらはAPIでは判断不能なもの）. */
        EXCEPTED_DEVICE,
        /** OS バージョンアップ指定. */
        OS_VERSION_UP,
        /** サーバー接続タイムアウト. */
        CONNECT_TIME_OUT,
        /** サーバー読み取りタイムアウト. */
        SOCKET_TIME_OUT,
        /** オフライン. */
        OFFLINE,
        /** 空データ. */
        EMPTY_DATA,
        /** unknown error. */
        UNKNOWN_ERROR,
        UNFAIR_TOKEN,
    }

    /**
     * Receives load events on the main thread.
     */
    public interface LoadListener
    {
        // ロード開始
        void onLoadStarted();

        // データ取得進捗状況
        void onProgress(int value, boolean refresh, int max);

        // 完了
        void onLoadFinished();

        // キャンセル時
        void onCancelled();

        // エラー時
        void onError(LoadError error, String errorCode, String errorTitle, String errorMessage,
                String errorDetail);
    }

    /**
     * One album right or purchase whose status parsed as true, queued for a track request. Its
     * fields are copied from the server record by addAlbum or addPurchase.
     */
    public static class KsdEntry
    {
        String productId;

        String purchaseType;

        String number;

        String site;

        String status;

        String date;

        String downloadLink;

        String forwardLock;

        Album2 album;

        Artist2 artist;
    }

    /**
     * Handles one page of rights. It queues each active album, then either starts the sequential
     * track requests or goes straight to the cache update. Failure responses and unknown types end
     * the load through the notify methods.
     */
    private RequestListener rightsListener = new RequestListener()
    {
        @Override
        public void onRequestStart(HttpRequest request)
        {
        }

        @Override
        public void onResponse(HttpRequest request, ApiResult response)
        {
            if (response instanceof RightListResponse)
            {
                RightListResponse cloud = (RightListResponse) response;

                List<Right2> list = cloud.getRights();
                if (list != null)
                {
                    // The whole page is kept, so the update thread sees every right, including
                    // those not queued below.
                    addRights(list);

                    for (Right2 right : list)
                    {
                        // Only ALBUM records (case ignored) get a track request. Other id types
                        // stay only in rights.
                        if (right != null && "ALBUM".equalsIgnoreCase(right.idType))
                        {
                            String productId = right.id;
                            String number = right.rightsNum;
                            String status = right.rightsStatus;
                            String date = right.rightsOccursDate;
                            // 不正な権利データを検出した場合、エラーとする
                            if ((TextUtils.isEmpty(productId)) || (TextUtils.isEmpty(number)))
                            {
                                // One bad record ends the whole load. Returning here skips hasMore
                                // and the update, and notifyConnectionError has already released
                                // the connection.
                                Logger.logWarning(TAG, "Invaid productId or rightsNum."
                                        + right.toString());
                                notifyConnectionError(LoadError.SERVER_ERROR);
                                return;
                            }

                            // Boolean.valueOf(String) is true only for "true" in any case. null,
                            // an empty string or any other text counts as inactive, so no track
                            // request is made for that album.
                            if (Boolean.valueOf(status))
                            {
                                addAlbum(productId, number, status, date, right.purchaseType,
                                        right.site, right.album, right.album.artist,
                                        right.link.get("download"), right.album.forwardLock);

                            }
                        }
                    }

                    // Computed after the loop. For example, 100 items gives true and
                    // onUpdateComplete asks for offset + 100, while 37 items gives false and the
                    // load finishes after this update.
                    hasMore = list.size() >= MAX_NUMBER;

                    if (hasPendingAlbums())
                    {
                        requestAlbumInfo();
                    }
                    else
                    {
                        updateKsdContent();
                    }

                }
                else
                {
                    // A null list is treated as an empty page: rights from this page stay as they
                    // were and the update still runs.
                    updateKsdContent();
                }
            }
            else if (response instanceof FailureResponse)
            {
                notifyResponseError((FailureResponse) response);
            }
            else if (response instanceof ApiError)
            {
                notifyApiError((ApiError) response);
            }
            else
            {
                notifyConnectionError(LoadError.UNKNOWN_ERROR);
            }

        }

        @Override
        public void onRequestCancel(HttpRequest request)
        {
        }
    };

    /**
     * Same flow as rightsListener but for guest purchases. The site is always stored as an empty
     * string, and orderNum and purchaseDate fill number and date.
     */
    private RequestListener purchaseListener = new RequestListener()
    {

        @Override
        public void onRequestStart(HttpRequest request)
        {

        }

        @Override
        public void onResponse(HttpRequest request, ApiResult response)
        {
            if (response instanceof PurchaseListResponse)
            {
                List<Purchase> list = ((PurchaseListResponse) response).getPurchases();

                if (list != null)
                {
                    // Added before validation, so purchases keeps every record on the page,
                    // whether or not it is queued.
                    purchases.addAll(list);
                    for (Purchase purchase : list)
                    {
                        if (purchase != null && "ALBUM".equalsIgnoreCase(purchase.idType))
                        {
                            String productId = purchase.id;
                            String number = purchase.orderNum;
                            String status = purchase.rightsStatus;
                            String date = purchase.purchaseDate;
                            // 不正な購入データを検出した場合、エラーとする
                            if ((TextUtils.isEmpty(productId)) || (TextUtils.isEmpty(number)))
                            {
                                Logger.logWarning(TAG, "Invaid productId or rightsNum."
                                        + purchase.toString());
                                notifyConnectionError(LoadError.SERVER_ERROR);
                                return;
                            }

                            if (Boolean.valueOf(status))
                            {
                                addPurchase(productId, number, status, date, purchase.purchaseType,
                                        "", purchase.album, purchase.album.artist,
                                        purchase.link.get("download"), purchase.album.forwardLock);

                            }
                        }
                    }

                    // Same page rule as for rights: a full page of MAX_NUMBER means the next
                    // offset is requested after this update.
                    hasMore = list.size() >= MAX_NUMBER;

                    if (hasPendingPurchases())
                    {
                        requestPurchasedTracks();
                    }
                    else
                    {
                        updatePurchasedContent();
                    }

                }
                else
                {
                    updatePurchasedContent();
                }
            }
            else if (response instanceof FailureResponse)
            {
                notifyResponseError((FailureResponse) response);
            }
            else if (response instanceof ApiError)
            {
                notifyApiError((ApiError) response);
            }
            else
            {
                notifyConnectionError(LoadError.UNKNOWN_ERROR);
            }
        }

        @Override
        public void onRequestCancel(HttpRequest request)
        {

        }
    };

    /**
     * Handles the track request for currentAlbum. A null track list, a failure or any other
     * response type is not an error here: the album's right is dropped and the chain moves on to
     * the next pending album.
     */
    private RequestListener albumListener = new RequestListener()
    {

        @Override
        public void onRequestStart(HttpRequest request)
        {
        }

        @Override
        public void onResponse(HttpRequest request, ApiResult response)
        {
            if (response instanceof TrackDetailResponse)
            {
                List<Track2> list = ((TrackDetailResponse) response).getTracks();
                if (list != null)
                {
                    // Stored under the same KsdEntry object that requestAlbumInfo removed from the
                    // queue.
                    putAlbumTracks(currentAlbum, list);
                    continueAlbumUpdate();
                }
                else
                {
                    // errorが返ってきた場合も無視する.
                    removePendingRight();
                    continueAlbumUpdate();
                }
            }
            else
            {
                removePendingRight();
                continueAlbumUpdate();
            }

        }

        @Override
        public void onRequestCancel(HttpRequest request)
        {

        }
    };

    /**
     * Handles the track request for currentPurchase. Failures are ignored in the same way: the
     * purchase is dropped and the chain continues with the next pending purchase.
     */
    private RequestListener purchasedTrackListener = new RequestListener()
    {
        @Override
        public void onRequestStart(HttpRequest request)
        {
        }

        @Override
        public void onResponse(HttpRequest request, ApiResult response)
        {
            if (response instanceof TrackResponse2)
            {
                List<Track2> list = ((TrackResponse2) response).getTracks();
                if (list != null)
                {
                    purchaseTracks.put(currentPurchase, list);
                    continuePurchaseUpdate();
                }
                else
                {
                    // errorが返ってきた場合も無視する.
                    removePurchase();
                    continuePurchaseUpdate();
                }
            }
            else
            {
                removePurchase();
                continuePurchaseUpdate();
            }
        }

        @Override
        public void onRequestCancel(HttpRequest request)
        {

        }
    };

    /**
     * Only creates empty collections and helpers. No request starts until one of the start or load
     * methods runs.
     */
    public KsdLoader(Context aContext, LoadListener listener)
    {
        this.appContext = aContext.getApplicationContext();
        this.mainHandler = new Handler(aContext.getMainLooper());

        this.tokenManager = new LoginHelper(appContext);

        purchases = new ArrayList<Purchase>();
        purchaseTracks = new HashMap<KsdEntry, List<Track2>>();
        pendingPurchases = new ArrayList<KsdEntry>();
        rights = new ArrayList<Right2>();
        albumTracks = new HashMap<KsdEntry, List<Track2>>();
        pendingAlbums = new ArrayList<KsdEntry>();

        this.listener = listener;
    }

    /**
     * Member load that signs in with the given credentials after the token step. It neither checks
     * for an active session nor resets memberTokenReady.
     */
    public void loadWithLogin(String mailAddress, String password, boolean keepLogin)
    {
        this.mailAddress = mailAddress;
        this.password = password;
        this.keepLogin = keepLogin;

        initSession();
        notifyLoadStarted();
        continueLoad();
    }

    /**
     * Restarts the member path on a fresh session without the started check. Credentials left from
     * an earlier call would still trigger a sign-in.
     */
    public void reload()
    {
        initSession();
        notifyLoadStarted();
        continueLoad();
    }

    /**
     * Load.
     *
     * @throws IllegalStateException the illegal state exception
     */
    public synchronized void load()
    {
        Logger.logDebug(TAG, "load()");

        // A second start while requestManager is set throws IllegalStateException. After
        // releaseConnection the field returns to null only once its background thread has run.
        synchronized (lock)
        {
            if (requestManager != null)
            {
                throw new IllegalStateException("already started.");
            }
        }

        initSession();
        notifyLoadStarted();
        // Forcing the flag false makes continueLoad fetch a new member token before any data
        // request.
        memberTokenReady = false;
        continueLoad();
    }

    /**
     * True from initSession until the releaseConnection thread clears requestManager.
     */
    public synchronized boolean isStarted()
    {
        synchronized (lock)
        {
            return (requestManager != null);
        }
    }

    /**
     * Starts a clean session: a new cache helper, a new request helper, zeroed counters and
     * emptied lists. The token flags, fullReload and hasMore keep their values.
     */
    private void initSession()
    {
        cache = new KsdDatabaseHelper(appContext);
        synchronized (lock)
        {
            requestManager = new AppFrontApiHelper(appContext);
        }
        offset = 0;
        lastCount = 0;
        loadType = 0;
        loadStartTime = 0;

        clearLists();
    }

    /**
     * Empties both the rights and purchase working sets. onUpdateComplete also calls it between
     * pages, so each update thread receives only the latest page.
     */
    private void clearLists()
    {
        rights.clear();
        albumTracks.clear();
        pendingAlbums.clear();
        currentAlbum = null;

        purchases.clear();
        purchaseTracks.clear();
        pendingPurchases.clear();
        currentPurchase = null;
    }

    /**
     * Connection disconnect.
     */
    public void releaseConnection()
    {
        // Swaps in a fresh session so in-flight callbacks find empty lists. It then cancels and
        // disconnects the old helper off the calling thread. The new helper is nulled only if no
        // start has replaced it meanwhile, which makes the loader idle again and turns later
        // requests into no-ops.
        final AppFrontApiHelper released = requestManager;
        initSession();
        final AppFrontApiHelper idle = requestManager;

        new Thread()
        {
            @Override
            public void run()
            {
                if (released != null)
                {
                    released.cancel();
                    released.disconnect();
                }
                synchronized (lock)
                {
                    if (requestManager == idle)
                    {
                        requestManager = null;
                    }
                }
            }
        }.start();
    }

    /**
     * キャンセル.
     */
    public void cancel()
    {
        // Releases the connection and credentials through notifyCancelled. The listener is
        // detached once onCancelled has run.
        Logger.logDebug(TAG, "cancel()");

        notifyCancelled();
    }

    /**
     * Starts loading the purchases as a guest.
     *
     * @throws IllegalStateException the illegal state exception
     */
    public void startGuest()
    {
        Logger.logDebug(TAG, "load()");

        // Refuses to start while another session holds requestManager. guestTokenReady is then
        // cleared so a fresh guest session is fetched.
        synchronized (lock)
        {
            if (requestManager != null)
            {
                throw new IllegalStateException("already started.");
            }
        }

        initSession();
        notifyLoadStarted();
        guestTokenReady = false;
        continueGuestLoad();
    }

    /**
     * Restarts the guest path without the started check, reusing the guest session if one is
     * already ready.
     */
    public void reloadGuest()
    {
        initSession();
        notifyLoadStarted();
        continueGuestLoad();
    }

    /**
     * Full load: member rights first, then guest purchases added to the same cache. The final
     * progress maximum is MAX_NUMBER * 3, which is 300.
     */
    public void startFull()
    {
        fullReload = true;

        synchronized (lock)
        {
            if (requestManager != null)
            {
                throw new IllegalStateException("already started.");
            }
        }

        initSession();
        notifyLoadStarted();
        continueLoad();
    }

    /**
     * Full load that also signs in before reading rights. It skips the started check.
     */
    public void startFullWithLogin(String mailAddress, String password, boolean keepLogin)
    {
        fullReload = true;

        this.mailAddress = mailAddress;
        this.password = password;
        this.keepLogin = keepLogin;

        initSession();
        notifyLoadStarted();
        continueLoad();
    }

    /**
     * Same steps as reload: a fresh session on the member path.
     */
    public void refresh()
    {
        initSession();
        notifyLoadStarted();
        continueLoad();
    }

    /**
     * Records the start time for logUpdateTime. The listener is checked again inside the Runnable
     * because notifyCancelled may null it before the post runs.
     */
    private void notifyLoadStarted()
    {
        loadStartTime = System.currentTimeMillis();

        if (listener != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                    {
                        listener.onLoadStarted();
                    }
                }
            });
        }
    }

    /**
     * Sent after each non-final page and after the member phase of a full reload. The final
     * success signal is onProgress.
     */
    private void notifyLoadComplete()
    {
        if (listener != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                    {
                        listener.onLoadFinished();
                    }
                }
            });
        }
    }

    /**
     * Final success report. It logs the duration, tears down the connection and clears credentials
     * before posting onProgress with the row count, changed flag and maximum.
     */
    private void notifyProgress(final int current, final boolean changed, final int max)
    {
        logUpdateTime();

        releaseConnection();
        mailAddress = null;
        password = null;

        if (listener != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                    {
                        listener.onProgress(current, changed, max);
                    }
                }
            });
        }
    }

    /**
     * Only this path nulls the listener, and it does so on the main thread right after
     * onCancelled. Every event posted after that point is dropped.
     */
    private void notifyCancelled()
    {
        releaseConnection();
        mailAddress = null;
        password = null;

        if (listener != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                    {
                        listener.onCancelled();
                        listener = null;
                    }
                }
            });
        }
    }

    /**
     * Ends the load with the server-supplied code, title, message and detail. The connection is
     * released first.
     */
    private void notifyError(final LoadError error, final String errorCode,
            final String errorTitle, final String errorMessage, final String errorDetail)
    {
        logUpdateTime();

        releaseConnection();
        mailAddress = null;
        password = null;

        if (listener != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                    {
                        listener.onError(error, errorCode, errorTitle, errorMessage, errorDetail);
                    }
                }
            });
        }
    }

    /**
     * Ends the load with only an error kind. The four text arguments reach the listener as null.
     */
    private void notifyConnectionError(final LoadError errorType)
    {
        logUpdateTime();

        releaseConnection();
        mailAddress = null;
        password = null;

        if (listener != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                    {
                        listener.onError(errorType, null, null, null, null);
                    }
                }
            });
        }
    }

    /**
     * Elapsed time since notifyLoadStarted, logged and sent as an analytics timing. The value is
     * time since the Unix epoch if loadStartTime was never set.
     */
    private void logUpdateTime()
    {
        long time = System.currentTimeMillis() - loadStartTime;
        Logger.logDebug(TAG, "ksdupdate time = " + time + "ms");

        // トラッキング
        AnalyticsTracker.getInstance().trackTiming("ksdUpdateTime", time, "updateTime", null);
    }

    /**
     * Member-path state machine, re-entered after each background step. With no token it fetches
     * one. With credentials it signs in; requestLogin clears them, so the next pass requests the
     * first rights page.
     */
    private void continueLoad()
    {
        loadType = LOAD_TYPE_MEMBER;

        if (!memberTokenReady)
        {
            // Mmbトークンを取得
            startMemberToken();
        }
        else
        {
            if (!TextUtils.isEmpty(mailAddress) && !TextUtils.isEmpty(password))
            {
                // ログイン
                requestLogin(mailAddress, password, keepLogin);
            }
            else
            {
                // 権利データを取得
                requestRightInfo(0);
            }
        }
    }

    /**
     * Guest-path state machine: it refreshes the session if needed, then requests the first
     * purchase page. Setting loadType here is what switches a full reload to its guest phase.
     */
    private void continueGuestLoad()
    {
        loadType = LOAD_TYPE_GUEST;

        if (!guestTokenReady)
        {
            // Guestトークンを取得
            startGuestToken();
        }
        else
        {
            // 購入データを取得
            requestPurchaseInfo(0);
        }
    }

    /**
     * Uses the saved front session as the session id. When requestManager is null, for example
     * after a release, no request is sent and the chain stops silently.
     */
    private void requestRightInfo(int offset)
    {
        Logger.logDebug(TAG, "requestRightInfo() start");

        this.offset = offset;

        String sessionId = PreferenceStore.getFrontSession(appContext);
        String os = "5099010040";

        if (requestManager != null)
        {
            CloudRightsRequest request = new CloudRightsRequest(appContext, sessionId, offset,
                    MAX_NUMBER);
            request.addAffiliate(os);

            requestManager.execute(request, rightsListener);
        }
    }

    /**
     * Precondition: pendingAlbums is not empty, because remove(0) on an empty list throws; both
     * callers check hasPendingAlbums first. Inactive entries are skipped by recursing into
     * continueAlbumUpdate.
     */
    private void requestAlbumInfo()
    {
        Logger.logDebug(TAG, "requestAlbumInfo() start");

        currentAlbum = pendingAlbums.remove(0);

        if (Boolean.valueOf(currentAlbum.status))
        {
            String number = currentAlbum.number;
            String sessionId = PreferenceStore.getFrontSession(appContext);
            if (requestManager != null)
            {
                ContentUrlRequest request = new ContentUrlRequest(appContext,
                        currentAlbum.downloadLink, sessionId,
                        number, false, false);
                requestManager.execute(request, albumListener);
            }
        }
        else
        {
            Logger.logDebug(TAG, "skipped rights status false album contents");

            continueAlbumUpdate();
        }
    }

    /**
     * Purchase pages are identified by the value from DeviceInfo's getImei rather than by a front
     * session.
     */
    private void requestPurchaseInfo(int offset)
    {
        this.offset = offset;
        String os = "5099010040";

        if (requestManager != null)
        {
            String sessionId = DeviceInfo.getInstance().getParams().getImei(appContext);
            PurchaseListRequest request = new PurchaseListRequest(appContext, sessionId, offset,
                    MAX_NUMBER);
            request.addAffiliate(os);
            requestManager.execute(request, purchaseListener);
        }
    }

    /**
     * Precondition: pendingPurchases is not empty. The entry's download link is the request URL,
     * and the answer goes to purchasedTrackListener.
     */
    private void requestPurchasedTracks()
    {
        currentPurchase = pendingPurchases.remove(0);

        if (Boolean.valueOf(currentPurchase.status))
        {
            String sessionId = DeviceInfo.getInstance().getParams().getImei(appContext);
            String requestUrl = currentPurchase.downloadLink;

            if (requestManager != null)
            {
                DownloadUrlRequest request = new DownloadUrlRequest(appContext, requestUrl,
                        sessionId, false, false);
                requestManager.execute(request, purchasedTrackListener);
            }
        }
        else
        {
            Logger.logDebug(TAG, "skipped rights status false album contents");
            // ダウンロード権が未取得状態なのでAPIは発行しない
            continuePurchaseUpdate();
        }
    }

    /**
     * Keeps every right from the page for the update thread.
     */
    private void addRights(List<Right2> list)
    {
        rights.addAll(list);
    }

    private void putAlbumTracks(KsdEntry pending, List<Track2> tracks)
    {
        albumTracks.put(pending, tracks);
    }

    /**
     * Builds a KsdEntry from one right and appends it to the album queue. Entries are processed in
     * the order the server listed them.
     */
    private void addAlbum(String productId, String number, String status, String date,
            String purchaseType, String site, Album2 album, Artist2 artist, String downloadLink,
            String forwardLock)
    {
        KsdEntry entry = new KsdEntry();
        entry.productId = productId;
        entry.purchaseType = purchaseType;
        entry.number = number;
        entry.status = status;
        entry.date = date;
        entry.site = site;
        entry.album = album;
        entry.artist = artist;
        entry.downloadLink = downloadLink;
        entry.forwardLock = forwardLock;

        pendingAlbums.add(entry);
    }

    /**
     * Purchase version of addAlbum, which appends to pendingPurchases.
     */
    private void addPurchase(String productId, String number, String status, String date,
            String purchaseType, String site, Album2 album, Artist2 artist, String downloadLink,
            String forwardLock)
    {
        KsdEntry entry = new KsdEntry();
        entry.productId = productId;
        entry.purchaseType = purchaseType;
        entry.number = number;
        entry.date = date;
        entry.status = status;
        entry.site = site;
        entry.album = album;
        entry.artist = artist;
        entry.downloadLink = downloadLink;
        entry.forwardLock = forwardLock;

        pendingPurchases.add(entry);
    }

    private boolean hasPendingAlbums()
    {
        return !pendingAlbums.isEmpty();
    }

    private boolean hasPendingPurchases()
    {
        return !pendingPurchases.isEmpty();
    }

    /**
     * On the first page it stores the old display count, then wipes the cache so the new data
     * replaces it; later pages append. The update runs on a one-task executor that is shut down
     * right after submission, so its thread ends when the task finishes.
     */
    private void updateKsdContent()
    {
        Logger.logDebug(TAG, "updateKsdContent()");

        try
        {
            if (offset == 0)
            {
                lastCount = cache.countDisplayType0();
                cache.deleteAll();
            }

            ExecutorService excecutor = Executors.newSingleThreadExecutor();
            KsdDatabaseUpdateThread updateThread = new KsdDatabaseUpdateThread(appContext, this);
            updateThread.setRightData(rights, albumTracks);
            excecutor.execute(updateThread);
            excecutor.shutdown();
        }
        catch (RejectedExecutionException e)
        {
            Logger.logWarningException(TAG, e);
        }
        catch (IllegalArgumentException e)
        {
            Logger.logWarningException(TAG, e);

            notifyConnectionError(LoadError.UNKNOWN_ERROR);
        }
    }

    /**
     * In a full reload the member phase has already wiped the cache and written rights, so the
     * guest phase must not wipe again. Outside a full reload the first page replaces the old rows.
     */
    private void updatePurchasedContent()
    {
        try
        {
            if (!fullReload)
            {
                if (offset == 0)
                {
                    lastCount = cache.countDisplayType2();
                    cache.deleteAll();
                }

            }

            KsdDatabaseUpdateThread updateThread = new KsdDatabaseUpdateThread(appContext, this);
            updateThread.setPurchaseData(purchases, purchaseTracks);
            updateThread.start();

        }
        catch (IllegalArgumentException e)
        {
            Logger.logWarningException(TAG, e);

            notifyConnectionError(LoadError.UNKNOWN_ERROR);
        }
    }

    /**
     * Called by KsdDatabaseUpdateThread when it finishes writing. For example, 250 rights give
     * pages at offsets 0, 100 and 200. The first two set hasMore and lead to the next request, and
     * the 50-item page ends with onProgress(countDisplayType0, changed, 200).
     */
    @Override
    public void onUpdateComplete(int totalCount)
    {
        // 次のページがあれば
        if (hasMore)
        {
            // Clearing first means the next page's update sees only that page's data, not the data
            // already written.
            clearLists();

            hasMore = false;

            notifyLoadComplete();

            if (loadType == LOAD_TYPE_MEMBER)
            {
                requestRightInfo(offset + MAX_NUMBER);
            }
            else if (loadType == LOAD_TYPE_GUEST)
            {
                requestPurchaseInfo(offset + MAX_NUMBER);
            }
        }
        else
        {
            // フルリロードモード
            if (fullReload && loadType == LOAD_TYPE_MEMBER)
            {
                // End of the member phase: the listener hears a page completion, then purchases
                // load on the guest path without wiping the cache.
                notifyLoadComplete();

                // ゲストアルバムのロードにうつる
                continueGuestLoad();
            }
            else
            {
                int current = 0;
                int max = 0;

                if (fullReload)
                {
                    int member = cache.countDisplayType0();
                    int guest = cache.countDisplayType2();
                    current = member + guest;
                    // The maximum depends on the mode: 300 for a full reload, 200 for the member
                    // path and 100 for the guest path.
                    max = MAX_NUMBER * 3;
                }
                else if (loadType == LOAD_TYPE_MEMBER)
                {
                    current = cache.countDisplayType0();
                    max = MAX_NUMBER * 2;
                }
                else if (loadType == LOAD_TYPE_GUEST)
                {
                    current = cache.countDisplayType2();
                    max = MAX_NUMBER;
                }

                // Changed is true when the row count differs from the count before the wipe. For
                // example, 12 before and 15 after gives true, while 12 and 12 gives false.
                notifyProgress(current, (current != lastCount), max);
            }
        }
    }

    /**
     * Blocking login on its own thread. Success, or an optional update the user already confirmed,
     * marks the token ready and re-enters continueLoad on this thread, but only if the member path
     * is still selected. Any other result ends the load through notifyTokenError.
     */
    private void startMemberToken()
    {
        Thread thread = new Thread("Ksd.Token.Member")
        {
            @Override
            public void run()
            {
                LoginHelper.LoginResult result = tokenManager.login();

                if (result == LoginHelper.LoginResult.SUCCESS)
                {
                    // トークン取得完了
                    memberTokenReady = true;

                    if (loadType == LOAD_TYPE_MEMBER)
                    {
                        continueLoad();
                    }
                    else
                    {
                        Logger.logWarning(TAG, "illegal load type(" + loadType + ")");
                    }
                }
                else if (result == LoginHelper.LoginResult.ERROR_OPTIONAL_UPDATE
                        && BaseActivity.isOptionalUpdateConfirmed(appContext))
                {
                    // オプショナルアップデート
                    memberTokenReady = true;
                    if (loadType == LOAD_TYPE_MEMBER)
                    {
                        continueLoad();
                    }
                    else
                    {
                        Logger.logWarning(TAG, "illegal load type(" + loadType + ")");
                    }
                }
                else
                {
                    notifyTokenError(result, tokenManager.getLastError());
                }
            }
        };
        thread.start();

    }

    /**
     * Guest counterpart using refreshSession. It continues the guest path only if loadType is
     * still LOAD_TYPE_GUEST.
     */
    private void startGuestToken()
    {
        Thread thread = new Thread("Ksd.Token.Guest")
        {
            @Override
            public void run()
            {
                LoginHelper.LoginResult result = tokenManager.refreshSession();

                if (result == LoginHelper.LoginResult.SUCCESS)
                {
                    guestTokenReady = true;

                    if (loadType == LOAD_TYPE_GUEST)
                    {
                        continueGuestLoad();
                    }
                    else
                    {
                        Logger.logWarning(TAG, "illegal load type(" + loadType + ")");
                    }
                }
                else if (result == LoginHelper.LoginResult.ERROR_OPTIONAL_UPDATE
                        && BaseActivity.isOptionalUpdateConfirmed(appContext))
                {
                    // オプショナルアップデート
                    guestTokenReady = true;
                    if (loadType == LOAD_TYPE_GUEST)
                    {
                        continueGuestLoad();
                    }
                    else
                    {
                        Logger.logWarning(TAG, "illegal load type(" + loadType + ")");
                    }
                }
                else
                {
                    notifyTokenError(result, tokenManager.getLastError());
                }
            }
        };
        thread.start();
    }

    /**
     * Signs in on its own thread. The stored credentials are cleared whatever the result, so
     * continueLoad goes on to the rights request instead of signing in again.
     */
    private void requestLogin(final String mailaddress, final String password, final boolean keepLogin)
    {
        Logger.logDebug(TAG, "request login");

        Thread thread = new Thread("Ksd.Login")
        {
            @Override
            public void run()
            {
                LoginHelper.LoginResult result = tokenManager.signIn(mailaddress, password,
                        "MAILADDRESS", keepLogin);

                KsdLoader.this.mailAddress = null;
                KsdLoader.this.password = null;

                if (result == LoginHelper.LoginResult.SUCCESS)
                {
                    // Local broadcast sent after a successful sign-in, before any data is loaded.
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                            new Intent("jp.alvono.android.store.fragment.NavigationFragment.UPDATE_NAVIGATION"));

                    if (loadType == LOAD_TYPE_MEMBER)
                    {
                        continueLoad();
                    }
                    else if (loadType == LOAD_TYPE_GUEST)
                    {
                        Logger.logWarning(TAG, "LOAD_TYPE_GUEST can not login.");
                        continueGuestLoad();
                    }
                    else
                    {
                        Logger.logWarning(TAG, "unknown load type(" + loadType + ")");
                    }
                }
                else if (result == LoginHelper.LoginResult.ERROR_OPTIONAL_UPDATE
                        && BaseActivity.isOptionalUpdateConfirmed(appContext))
                {
                    // オプショナルアップデート
                    if (loadType == LOAD_TYPE_MEMBER)
                    {
                        continueLoad();
                    }
                    else if (loadType == LOAD_TYPE_GUEST)
                    {
                        continueGuestLoad();
                    }
                    else
                    {
                        Logger.logWarning(TAG, "unknown load type(" + loadType + ")");
                    }
                }
                else
                {
                    notifyTokenError(result, tokenManager.getLastError());
                }
            }
        };
        thread.start();
    }

    /**
     * Maps a failed LoginHelper result to a LoadError and forwards the helper's last error
     * details. ERROR_BUSY becomes EMPTY_DATA, and results not listed stay UNKNOWN_ERROR.
     */
    private void notifyTokenError(LoginHelper.LoginResult result, LoginHelper.ErrorInfo errorInfo)
    {
        LoadError errorType = LoadError.UNKNOWN_ERROR;
        switch (result)
        {
            case ERROR_SYSTEM_MAINTENANCE: // システムメンテナンス
                errorType = LoadError.SYSTEM_MAINTENANCE;
                break;
            case ERROR_FORCE_UPDATE: // 強制アップデート
                errorType = LoadError.FORCE_UPDATE;
                break;
            case ERROR_OPTIONAL_UPDATE: // オプショナルアップデート
                // オプショナルアップデートの場合でもcontinueLoadが動作しない場合にエラーとするため
                errorType = LoadError.SOFTWARE_UPDATE;
                break;
            case ERROR_UNSUPPORTED: // 対応外端末
                errorType = LoadError.UNSUPPORTED_DEVICE;
                break;
            case ERROR_UNSUPPORTED_EXCEPTED: // 対応外端末
                errorType = LoadError.EXCEPTED_DEVICE;
                break;
            case ERROR_UNSUPPORTED_OS_VERSION: // サポートされていないOSバージョン
                errorType = LoadError.OS_VERSION_UP;
                break;
            case ERROR_CONNECTION_TIMEOUT: // 接続タイムアウト
                errorType = LoadError.CONNECT_TIME_OUT;
                break;
            case ERROR_SOCKET_TIMEOUT: // 読み取りタイムアウト
                errorType = LoadError.SOCKET_TIME_OUT;
                break;
            case ERROR_OFFLINE: // オフライン
                errorType = LoadError.OFFLINE;
                break;
            case ERROR_BUSY: // リクエスト実行中
                errorType = LoadError.EMPTY_DATA;
                break;
            case ERROR_SERVER_RESPONSE: // サーバーステータスエラー
                errorType = LoadError.SERVER_FAIL_MESSAGE;
                break;
            case ERROR_ACCOUNT_FAILED: // ID/パスワード不正
                errorType = LoadError.PASSWORD_UNMATCHED;
                break;
            case ERROR_EXCEPTION: // その他の例外
                errorType = LoadError.SERVER_ERROR;
                break;
            default:
                break;
        }
        notifyError(errorType, errorInfo.errorCode, errorInfo.errorTitle, errorInfo.errorMessage,
                errorInfo.errorDetail);
    }

    /**
     * Checks run in a fixed order: the 10401 check first, then the token error codes, then the
     * isMemsError check, and anything else last. The response URL is passed as the error detail.
     */
    private void notifyResponseError(final FailureResponse response)
    {
        if (response.isError10401())
        {
            notifyError(LoadError.SYSTEM_MAINTENANCE, response.getCode(),
                    response.getMessage(), response.getDescription(), response.getUrl());
        }
        else if ((response.isError10501() || response.isError10502() || response.isError10503()))
        {
            // 不正なトークンによるエラーの場合、特別扱いする
            notifyError(LoadError.TOKEN_FAIL, response.getCode(), response.getMessage(),
                    response.getDescription(), response.getUrl());
        }
        else if (response.isMemsError())
        {
            // アカウントの削除、解除などの場合、エラーとする
            notifyError(LoadError.LOGIN, response.getCode(), response.getMessage(),
                    response.getDescription(), response.getUrl());
        }
        else
        {
            notifyError(LoadError.SERVER_FAIL_MESSAGE, response.getCode(),
                    response.getMessage(), response.getDescription(), response.getUrl());
        }
    }

    /**
     * Maps negative transport status codes to connection errors. Only -10 and -9 pass a URL, as
     * the detail. Any code not listed gives UNKNOWN_ERROR.
     */
    private void notifyApiError(ApiError apiError)
    {
        int errorCode = apiError.getStatusCode();
        switch (errorCode)
        {
            case -5:
                notifyConnectionError(LoadError.OFFLINE);
                break;
            case -8:
                notifyConnectionError(LoadError.EMPTY_DATA);
                break;
            case -11:
                notifyConnectionError(LoadError.UNSUPPORTED_DEVICE);
                break;
            case -10:
                notifyError(LoadError.SOFTWARE_UPDATE, null, null, null, apiError.getUrl());
                break;
            case -9:
                notifyError(LoadError.FORCE_UPDATE, null, null, null, apiError.getUrl());
                break;
            case -2:
                notifyConnectionError(LoadError.CONNECT_TIME_OUT);
                break;
            case -1:
                notifyConnectionError(LoadError.SOCKET_TIME_OUT);
                break;
            default:
                notifyConnectionError(LoadError.UNKNOWN_ERROR);
                break;
        }
    }

    /**
     * Moves the album chain forward: one track request at a time, each response calling back here,
     * until the queue empties and the cache update starts.
     */
    private void continueAlbumUpdate()
    {
        if (hasPendingAlbums())
        {
            requestAlbumInfo();
        }
        else
        {
            updateKsdContent();
        }
    }

    /**
     * Purchase counterpart of continueAlbumUpdate. When the queue is empty, updatePurchasedContent
     * runs.
     */
    private void continuePurchaseUpdate()
    {
        if (hasPendingPurchases())
        {
            requestPurchasedTracks();
        }
        else
        {
            updatePurchasedContent();
        }
    }

    /**
     * Removes only the first right whose id matches currentAlbum, so the update thread does not
     * write that album. The break also keeps the loop from reading past the shortened list.
     */
    private void removePendingRight()
    {
        int size = rights.size();
        for (int i = 0; i < size; i++)
        {
            if (TextUtils.equals(currentAlbum.productId, rights.get(i).id))
            {
                rights.remove(i);
                break;
            }
        }
    }

    /**
     * Breaking right after the remove prevents the for-each iterator from throwing
     * ConcurrentModificationException. Only the first purchase with a matching id is removed.
     */
    private void removePurchase()
    {
        for (Purchase p : purchases)
        {
            if (currentPurchase != null && TextUtils.equals(currentPurchase.productId, p.id))
            {
                purchases.remove(p);
                break;
            }
        }
    }

}
