/*
 * Shows the purchase and download history list and connects it to three bound services: a download
 * service, a history loader service and a media scanner. onStart binds all three through one
 * ServiceConnection, which registers this fragment's callbacks. onStop unregisters them, stops
 * idle services and unbinds. Loader callbacks feed onUpdateStart, onUpdateSuccess, onUpdateError
 * and onUpdateDone, which switch the list's loading state and choose error dialogs. Download
 * callbacks update rows and keep pending items for a retry. A tap goes through handleItemTap into
 * confirm dialogs, a direct single download, or a queue of DownloadTask threads that check login
 * and device status one at a time.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import jp.alvono.android.lib.recometalibrary.IMediaScannerCallbackLitener;
import jp.alvono.android.lib.recometalibrary.IMediaScannerService;
import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;
import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.CloudDevicesRequest;
import jp.alvono.android.store.conn.appfront.v2.request.DeviceRegisterRequest;
import jp.alvono.android.store.conn.appfront.v2.response.DeviceCheckResponse;
import jp.alvono.android.store.conn.appfront.v2.response.DeviceResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.DeviceInfo;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.dialog.KsdCmaInfoDetailDialogFragment;
import jp.alvono.android.store.dialog.KsdUpdatedDialogFragment;
import jp.alvono.android.store.dialog.LoginDialogFragment;
import jp.alvono.android.store.fragment.adapter.KsdAccessor;
import jp.alvono.android.store.fragment.adapter.KsdCursorAdapter;
import jp.alvono.android.store.ksd.KsdLoader;
import jp.alvono.android.store.ksd.KsdLoaderService;
import jp.alvono.android.store.ksd.KsdLoaderService2;
import jp.alvono.android.store.ksd.KsdLoaderServiceCallback;
import jp.alvono.android.store.ksd.KsdStateManager;
import jp.alvono.android.store.ksd.PaymentAuthDialogFragment;
import jp.alvono.android.store.ksd.download.DownloadInfo;
import jp.alvono.android.store.ksd.download.DownloadService;
import jp.alvono.android.store.ksd.download.DownloadServiceCallback;
import jp.alvono.android.store.ksd.download.DownloadStateCache;
import jp.alvono.android.store.ksd.download.IDownloadService;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.login.MemberWebLinks;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.MediaScannerReceiver;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;

/**
 * 購入履歴・ダウンロード一覧を {@link ExpandableListView} で表示するフラグメント<br>
 */
public class KsdFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    /** ログ表示用タグ */
    private static final String TAG = "KsdFragment";

    /** ダウンロード処理が開始されたかどうかのフラグ */
    public static boolean isDownloadStarted = false;

    /** アプリケーションコンテキスト */
    private Context context;

    /** ハンドラ */
    private Handler handler;

    /** ダウンロードサービス */
    private IDownloadService downloadService;

    /** ダウンロード履歴取得用のサービス */
    private KsdLoaderService2 loaderService;

    /** メディアスキャンサービス */
    private IMediaScannerService mediaScannerService;

    /** リスト表示の管理 {@link KsdAccessor} */
    private KsdAccessor listAdapter;

    /** ステータスバー */
    private NotificationManager notificationManager;

    /** onStart 済みかどうか */
    private boolean started = false;

    /** ダウンロード履歴更新の処理中フラグ */
    private boolean updateInProgress;

    /** 未ログインの登録ID */
    private String registrationId;

    /** 自動更新フラグ */
    private boolean autoUpdate;

    /** 更新要求フラグ */
    private boolean updateRequested;

    /** ダイアログから遷移する URL */
    private String maintenanceUrl;

    private BroadcastReceiver navigationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onResume and unregistered in onPause on the local broadcast manager,
            // so login-state refreshes only arrive while the fragment is resumed.
            if ("jp.alvono.android.store.fragment.NavigationFragment.UPDATE_NAVIGATION".equals(intent.getAction())
                    && listAdapter != null) {
                listAdapter.refreshLoginState();
            }
        }
    };

    /**
     * Bundles passed to handleUpdateNotification or handleDownloadNotification before onStart are
     * parked in these two fields and handled in onStart. onStop drops any unhandled error bundle,
     * and onStart nulls the download bundle once it has handled it.
     */
    private Bundle pendingErrorBundle = null;
    private Bundle pendingDownloadBundle = null;
    /**
     * currentTask is the DownloadTask last taken from taskQueue by startNextTask and stays set
     * after it ends. The queue login callbacks, onPositive id 12 and updateMember code 1002
     * re-enqueue its DownloadInfo at the head of the queue.
     */
    private DownloadTask currentTask;
    /**
     * taskQueue is also the lock for every queue operation below. The head runs first, and retries
     * are pushed to the head by enqueueDownloadTask with withCurrentLogin true and by
     * enqueueFirstTask.
     */
    private LinkedList<DownloadTask> taskQueue = new LinkedList<DownloadTask>();

    /** ログイン後の処理を示すリクエストコード */
    private int pendingRequestCode = -1;

    /** 未ダウンロード確認用保持 */
    ArrayList<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();

    /** ワンタイムトークンと CRID パラメータ */
    private String onetimeToken;
    /**
     * Both values come from the fragment arguments in onCreate. When either is non-empty,
     * onActivityCreated clears autoUpdate and calls onLegacyEvent, and onPositive id 10 calls it
     * again with the same two values.
     */
    private String crid;

    /** ログイン後の再読み込み中かどうか */
    private boolean loginPending;

    /** listViewアイテムクリック時の動作設定 */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the download-all entry, which is ignored while updating. Position 1
            // enters download mode with false. Any other position does nothing.
            switch (position) {
                case 0:
                    confirmDownloadAll();
                    break;
                case 1:
                    listAdapter.beginDownloadMode(false);
                    break;
                default:
                    // 未定義
                    break;
            }
        }
    };

    /**
     * サービス処理用コールバック ({@link ServiceConnection})<br>
     * 接続したサービスの状態をリストの表示に反映する
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Matches the component by class name and nulls only that service's reference, so the
        // other two bindings sharing this connection are unaffected; every use of a service
        // reference checks it for null first.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (className != null) {
                if (className.getClassName().equals(
                        DownloadService.class.getName())) {
                    downloadService = null;
                } else if (className.getClassName().equals(
                        KsdLoaderService.class.getName())) {
                    loaderService = null;
                } else if (className.getClassName().equals(
                        MediaScannerService.class.getName())) {
                    mediaScannerService = null;
                }
            }
        }

        // Runs once per bound service, since onStart binds three services with this single
        // connection object. Each branch wraps the binder, registers this fragment's callback, and
        // brings the list in line with the service's current state. synchronized keeps the three
        // connection events from interleaving on this instance.
        @Override
        public synchronized void onServiceConnected(ComponentName className,
                IBinder service) {
            if (className != null) {
                Logger.logDebug(TAG, "onServiceConnected: " + className.getShortClassName());
                if (className.getClassName().equals(
                        DownloadService.class.getName())) {
                    downloadService = IDownloadService.DownloadServiceStub.asInterface(service);
                    try {
                        downloadService.registerCallback(downloadCallback);
                        // A running download puts the list into select mode. When idle, the update
                        // button is enabled only if the service is not paused, so a paused queue
                        // keeps the button disabled.
                        boolean scanning = downloadService.isDownloading();
                        listAdapter.setSelectMode(scanning);
                        if (!scanning) {
                            listAdapter.setUpdateButtonEnabled(!downloadService.isPaused());
                        }
                        listAdapter.notifyAdapterChanged();
                    } catch (RemoteException e) {
                        Logger.logWarningException(TAG, e);
                    }
                } else if (className.getClassName().equals(
                        KsdLoaderService.class.getName())) {
                    loaderService = KsdLoaderService2.Stub.asInterface(service);
                    try {
                        loaderService.registerCallback(loaderCallback);
                        // If a load finished while the fragment was stopped, no success callback
                        // reached it and updateInProgress is still true. Seeing loading false with
                        // the flag set, the list is rebuilt and its cursor reloaded to catch up.
                        // While a load runs, download-all is disabled through
                        // setListCached(false).
                        boolean loading = loaderService.isLoading();
                        setListLoading(loading);
                        if (loading) {
                            setListCached(false);
                        }
                        if (!loading && updateInProgress) {
                            updateInProgress = false;
                            listAdapter.resetAndRefresh();
                            listAdapter.reloadCursor();
                        }
                        // autoUpdate is consumed once. It is set by setAutoUpdate or by the
                        // purchase preference in onStart, and it triggers one reload as soon as
                        // the loader binds, after inactive entries are removed from the download
                        // state cache.
                        if (autoUpdate) {
                            Logger.logDebug(TAG, "auto update");
                            autoUpdate = false;
                            DownloadStateCache.getInstance().removeInactive();
                            reloadContent();
                        }
                    } catch (RemoteException e) {
                        Logger.logWarningException(TAG, e);
                    }
                } else if (className.getClassName().equals(
                        MediaScannerService.class.getName())) {
                    mediaScannerService = IMediaScannerService.Stub.asInterface(service);
                    try {
                        mediaScannerService.registerCallback(scannerCallback);
                        // Pending downloads resume at once only if the scanner is idle. Otherwise
                        // scannerCallback.onScanFinish resumes them when the scan ends.
                        if (!mediaScannerService.isWorking()) {
                            listAdapter.resumePendingDownload();
                        }
                    } catch (RemoteException e) {
                        Logger.logWarningException(TAG, e);
                    }
                }
            }
        }
    };

    /**
     * ダウンロード処理用のコールバック
     */
    private DownloadServiceCallback.Stub downloadCallback = new DownloadServiceCallback.Stub() {
        // Marks the finished item as available. The update button comes back only when the service
        // reports no active download, so it stays disabled between the items of a batch.
        @Override
        public void onDownloadComplete(String productId, String detailProductId) throws RemoteException {
            listAdapter.setItemAvailable(productId, detailProductId);
            listAdapter.notifyAdapterChanged();
            if (downloadService != null && !downloadService.isDownloading()) {
                listAdapter.setUpdateButtonEnabled(true);
            }
        }

        // Flags the item through setItemStatus with true and recomputes whether download-all is
        // allowed. The update button returns only when nothing is downloading and nothing is
        // queued.
        @Override
        public void onDownloadError(String productId, String detailProductId)
                throws RemoteException {
            listAdapter.setItemStatus(productId, detailProductId, true);
            listAdapter.notifyAdapterChanged();
            listAdapter.updateDownloadAllEnabled();
            if (downloadService != null && !downloadService.isDownloading() &&
                    !downloadService.hasQueuedItems()) {
                listAdapter.setUpdateButtonEnabled(true);
            }
        }

        // Handles a download that stopped with errorCode. When params is present, every
        // DownloadInfo still held by PendingDownloads is copied into downloadInfoList for a later
        // retry, and each one except the failing item is marked selected again. Example: pending
        // A, B and C with B failing give a downloadInfoList of A, B and C, with A and C
        // reselected.
        @Override
        public void onDownloadProgress(String productId,
                String detailProductId, int errorCode, Bundle params) throws RemoteException {
            listAdapter.setItemStatus(productId, detailProductId, false);
            listAdapter.notifyAdapterChanged();
            Logger.logDebug(TAG, "error code: " + errorCode);
            Logger.logDebug(TAG, String.valueOf(params));
            // Cleared even when params is null, in which case a later startPendingDownloads finds
            // an empty list and starts nothing.
            downloadInfoList.clear();
            if (params != null) {
                for (Parcelable object : DownloadService.PendingDownloads.getInstance().getItems()) {
                    if (object instanceof DownloadInfo) {
                        DownloadInfo info = (DownloadInfo) object;
                        downloadInfoList.add(info);
                        if (TextUtils.equals(productId, info.productId) &&
                                TextUtils.equals(detailProductId, info.detailProductId)) {
                            continue;
                        }
                        listAdapter.setItemSelected(info.productId, info.detailProductId);
                    }
                }
            }
            // PendingDownloads is emptied here, so any retry depends on downloadInfoList alone.
            DownloadService.PendingDownloads.getInstance().clear();

            notificationManager.cancel(100000);

            // Codes 12 and 17 open the login dialog with downloadLoginCallback instead of an error
            // dialog. Only 17 passes true, which sets the dialog's password_failed argument. Every
            // other code goes to showErrorByCode, which reads params in its detailed branches.
            if (errorCode != 12 && errorCode != 17) {
                showErrorByCode(errorCode, params);
            } else {
                showLoginDialog(downloadLoginCallback, errorCode == 17);
            }
            // Checked after the dialog is requested, so the button state reflects the service
            // after this error.
            if (downloadService != null && !downloadService.isDownloading()) {
                listAdapter.setUpdateButtonEnabled(true);
            }
        }

        // Marks the starting item selected. When getDownloadList returns null, the list leaves
        // select mode and the update button is enabled while the item downloads.
        @Override
        public void onDownloadStart(String productId, String detailProductId) throws RemoteException {
            listAdapter.setItemSelected(productId, detailProductId);
            if (downloadService != null && downloadService.getDownloadList() == null) {
                listAdapter.setUpdateButtonEnabled(true);
                listAdapter.setSelectMode(false);
            }
        }

        @Override
        public void onAllDone() throws RemoteException {
            // nothing to do
        }

        // Resets the list to idle and clears PendingDownloads, so items left from a stopped batch
        // are not copied by a later onDownloadProgress.
        @Override
        public void onServiceStopped() throws RemoteException {
            Logger.logDebug(TAG, "onAllDownloadFinished");
            listAdapter.setSelectMode(false);
            listAdapter.setUpdateButtonEnabled(true);
            DownloadService.PendingDownloads.getInstance().clear();
        }

        @Override
        public void onDownloadUpdate(DownloadInfo info, int callbackCount)
                throws RemoteException {
            // callbackCount is shown for the item's product type through setDisplayCount.
            listAdapter.setDisplayCount(info.productType, callbackCount);
        }

        @Override
        public void onQueueChanged() throws RemoteException {
            listAdapter.notifyAdapterChanged();
        }
    };

    /**
     * KSDデータロード処理用のコールバック
     */
    private KsdLoaderServiceCallback.Stub loaderCallback = new KsdLoaderServiceCallback.Stub() {
        @Override
        public void onStart() throws RemoteException {
            onUpdateStart();
        }

        @Override
        public void onTrackInfo(String loadError, String errorCode,
                String errorMessage, String errorDescription, String url)
                throws RemoteException {
            // The loader sends the error as the name of a KsdLoader.LoadError constant. valueOf
            // turns it back and throws IllegalArgumentException for a name that is not a constant.
            onUpdateError(KsdLoader.LoadError.valueOf(loadError), errorCode, errorMessage, errorDescription, url);
        }

        @Override
        public void onProgress(int statusCode, boolean unchanged, int count)
                throws RemoteException {
            // onProgress carries the final result of a load and goes to onUpdateSuccess.
            // onComplete goes to onUpdateDone, which only resets the loading state.
            onUpdateSuccess(statusCode, unchanged, count);
        }

        @Override
        public void onComplete() throws RemoteException {
            onUpdateDone();
        }

        @Override
        public void onError() throws RemoteException {
            // Only refreshes the adapter. Loading flags are reset through onTrackInfo, onProgress
            // or onComplete instead.
            Logger.logDebug(TAG, "onProgressUpdate");
            if (listAdapter != null) {
                listAdapter.notifyAdapterChanged();
            }
        }
    };

    /** スキャンサービスコールバック */
    private IMediaScannerCallbackLitener.Stub scannerCallback = new IMediaScannerCallbackLitener.Stub() {
        @Override
        public void onProgressUpdate(int nowCount, int totalCount) throws RemoteException {
        }

        @Override
        public void onScanFinish(int actionID) throws RemoteException {
            Logger.logDebug(TAG, "onScanFinish");
            // When a media scan ends, downloads held back during the scan are resumed.
            // onServiceConnected covers a scan that ended before the binding was made.
            if (listAdapter != null) {
                listAdapter.resumePendingDownload();
            }
        }

        @Override
        public void onScanStart() throws RemoteException {
        }
    };

    /** ログイン後のアクション */
    private LoginDialogFragment.LoginListener loginCallback = new LoginDialogFragment.LoginListener() {
        @Override
        public void onBrowserLoginRequested() {
            // A browser login cannot report back through this listener, so request code 1000 is
            // stored, and updateMember acts on it when the member result arrives.
            pendingRequestCode = 1000;
        }

        @Override
        public void onLoginRequested(String password,
                boolean recheck) {
            if (getActivity() != null) {
                // The registration id is read from preferences on each request, not from the field
                // of the same name. loginPending decides whether the credentials go to the loader
                // through sendLoginInfo or sendRegisterInfo.
                String registrationId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("key_alvono_member_registration_id", "");
                if (loginPending) {
                    sendLoginInfo(registrationId, password, recheck);
                } else {
                    sendRegisterInfo(registrationId, password, recheck);
                }
            }
        }

        @Override
        public void onLoginComplete() {
            // After the dialog has completed the login itself, a pending login reload restarts the
            // loader. Otherwise the history is reloaded through reloadContent.
            if (loginPending) {
                startLoading();
            } else {
                reloadContent();
            }
        }
    };

    /**
     * Used when a download stops with error 12 or 17. It restarts the items kept in
     * downloadInfoList by onDownloadProgress or handleErrorBundle.
     */
    private LoginDialogFragment.LoginListener downloadLoginCallback = new LoginDialogFragment.LoginListener() {
        @Override
        public void onBrowserLoginRequested() {
            // リクエストコードの設定
            pendingRequestCode = 1001;
        }

        @Override
        public void onLoginRequested(String password, boolean recheck) {
            // Credentials are attached to the first pending item only, so nothing is
            // resubmitted when downloadInfoList is empty.
            if (getActivity() != null && !downloadInfoList.isEmpty()) {
                downloadInfoList.get(0).needLogin = true;
                downloadInfoList.get(0).loginId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("key_alvono_member_registration_id", "");
                downloadInfoList.get(0).loginPass = password;
                downloadInfoList.get(0).loginExtend = recheck;
                startPendingDownloads();
            }
        }

        @Override
        public void onLoginComplete() {
            startPendingDownloads();
        }
    };

    /** 楽曲DL再開用のログイン画面コールバック */
    private LoginDialogFragment.LoginListener queueLoginCallback = new LoginDialogFragment.LoginListener() {

        @Override
        public void onLoginComplete() {
            // Used by DownloadTask when sign-in fails or the API reports a member error. After
            // login, the failed task's item becomes the list's download list again and is
            // re-queued at the head with withCurrentLogin true.
            listAdapter.setDownloadList(Arrays.asList(currentTask.getDownloadInfo()));
            enqueueDownloadTask(currentTask.getDownloadInfo(), null, false, true);
        }

        @Override
        public void onLoginRequested(String loginPassword, boolean recheck) {
            //ダウンロードリストにDLInfo追加
            listAdapter.setDownloadList(Arrays.asList(currentTask.getDownloadInfo()));
            // The entered password reaches the new task through setCredentials, and
            // DownloadTask.run passes it to helper.signIn.
            enqueueDownloadTask(currentTask.getDownloadInfo(), loginPassword, recheck, true);
        }

        @Override
        public void onBrowserLoginRequested() {
            pendingRequestCode = 1002;
        }
    };

    /** コンストラクタ */
    public KsdFragment() {
        // setAutoUpdate(false) still sets updateRequested, so a new fragment starts with an update
        // requested but no automatic one.
        setAutoUpdate(false);
    }

    /**
     * 更新の自動／手動を設定する
     *
     * @param auto trueの場合、バックグラウンドで自動実行。falseの場合手動実行。
     */
    public void setAutoUpdate(boolean auto) {
        // autoUpdate is read when the loader service connects. updateRequested is cleared in
        // onUpdateSuccess.
        autoUpdate = auto;
        updateRequested = true;
    }

    @Override
    public String getTitle() {
        // Uses the application context stored in onAttach, so the title is only available once the
        // fragment is attached.
        return context.getString(R.string.fragment_ksd_title);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logDebug(TAG, "onAttach");
        // The application context outlives the activity and is used for strings, preferences and
        // service starts throughout. The Handler is created on the thread that attaches the
        // fragment and carries work back to it from service callbacks and worker threads.
        context = activity.getApplicationContext();
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        handler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate");
        listAdapter = new KsdAccessor(this, this, this, this, itemClickListener);
        // Arguments are read once here. onetimeToken and crid are kept for onActivityCreated and
        // for dialog id 10.
        if (getArguments() != null) {
            onetimeToken = getArguments().getString("extra_onetime_token");
            crid = getArguments().getString("extra_crid");
        }
        updateInProgress = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ksd, container, false);
        listAdapter = new KsdAccessor(this, this, this, this, itemClickListener);
        listAdapter.initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.logDebug(TAG, "onViewCreated.");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logDebug(TAG, "onActivityCreated.");
        // reloadCursor runs before the services are started and does not depend on any service
        // connection.
        listAdapter.reloadCursor();

        // Start the download and loader services
        Intent intentDownload = new Intent("jp.alvono.android.store.ksd.download.START_UP");
        // Starting the services keeps them alive apart from the bindings made in onStart, which is
        // why onStop decides separately whether to stop each one.
        intentDownload.setClass(getActivity(), DownloadService.class);
        getActivity().startService(intentDownload);
        
        Intent intentLoader = new Intent("jp.alvono.android.store.ksd.KsdLoaderService.START_UP");
        intentLoader.setClass(getActivity(), KsdLoaderService.class);
        getActivity().startService(intentLoader);

        // onetimeToken or crid is given
        if (!TextUtils.isEmpty(onetimeToken) || !TextUtils.isEmpty(crid)) {
            // autoUpdate is cleared so that the loader connection does not start its own reload
            // when token or crid arguments are present.
            autoUpdate = false;
            onLegacyEvent(onetimeToken, crid);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login state is refreshed on every resume. The argument bundle is then checked for an
        // error to show, and handleErrorBundle clears it, so the same error is shown only once.
        listAdapter.refreshLoginState();
        IntentFilter filter = new IntentFilter("jp.alvono.android.store.fragment.NavigationFragment.UPDATE_NAVIGATION");
        LocalBroadcastManager.getInstance(context).registerReceiver(navigationReceiver, filter);
        handleErrorBundle(getArguments());
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(navigationReceiver);
    }

    public boolean handleBackPressed() {
        // Returns true when the back press was used to leave download mode, and false so that the
        // caller handles it otherwise.
        if (listAdapter.isInDownloadMode()) {
            listAdapter.endDownloadMode();
            return true;
        } else {
            return false;
        }
    }

    /**
     * エラーバンドルを一時的に保存<br>
     * {@link #started} がtrueの場合は即処理。falseの場合は {@link #pendingErrorBundle} に格納し、 {@link #onStart()}
     * 時に {@link #handleErrorBundle(Bundle)} を呼び出して処理
     *
     * @param errorBundle エラー情報を含むバンドル
     */
    public void handleUpdateNotification(Bundle errorBundle) {
        if (started) {
            handleErrorBundle(errorBundle);
        } else {
            pendingErrorBundle = errorBundle;
        }
    }

    /**
     * ダウンロード情報を格納したバンドルを一時的に保存。<br>
     *
     * @param downloadBundle ダウンロード情報を含むバンドル
     */
    public void handleDownloadNotification(Bundle downloadBundle) {
        // Once started, this takes the same path as an error bundle, and a bundle carrying
        // extra_error_code is shown through showErrorByCode. Before that, the bundle waits for
        // onStart.
        if (started) {
            handleErrorBundle(downloadBundle);
        } else {
            pendingDownloadBundle = downloadBundle;
        }
    }

    /**
     * エラーバンドルを処理<br>
     * バンドルの中身に応じてエラーダイアログを表示。そのうえでバンドルの中身を空にクリア
     *
     * @param errorBundle エラー情報を含むバンドル
     */
    public void handleErrorBundle(Bundle errorBundle) {

        // Two bundle shapes are accepted. One with extra_error_enum is a loader failure and goes
        // to onUpdateError with its string fields. One with only extra_error_code is a download
        // failure, whose int code goes to showErrorByCode with the nested parameter bundle.
        // Clearing afterwards makes a second call with the same bundle do nothing, and a null
        // bundle or one with neither key is ignored.
        if (errorBundle != null && errorBundle.containsKey("extra_error_enum")) {
            onUpdateError(KsdLoader.LoadError.valueOf(errorBundle
                    .getString("extra_error_enum")),
                    errorBundle.getString("extra_error_code"),
                    errorBundle.getString("extra_error_message"),
                    errorBundle.getString("extra_error_description"),
                    errorBundle.getString("extra_error_url"));
            errorBundle.clear();
        } else if (errorBundle != null && errorBundle.containsKey("extra_error_code")) {
            Bundle params = errorBundle.getBundle("jp.alvono.android.store.extra_error_download_parameters");
            // The PendingDownloads items are kept in downloadInfoList, so retry dialogs with
            // callback id 9 or 11 can restart them through startPendingDownloads.
            downloadInfoList = DownloadService.PendingDownloads.getInstance().getItems();
            showErrorByCode(errorBundle.getInt("extra_error_code"), params);
            errorBundle.clear();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logDebug(TAG, "onStart");
        // started gates handleUpdateNotification and handleDownloadNotification; it stays true
        // until onStop.
        started = true;

        // auto update requested after purchase
        if (LoginHelper.isLoggedIn(context)) {
            // The preference is stored as the string "true" or "false". A "true" found while
            // logged in forces one automatic update and is written back as "false" with commit, so
            // it acts only once.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String updatePhond = pref.getString("ksd_auto_update_purchase", null);
            if (updatePhond != null && updatePhond.equals("true")) {
                autoUpdate = true;
                updateRequested = true;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("ksd_auto_update_purchase", "false");
                editor.commit();
            }
        }

        // Bind to the download service
        Intent downloadService = new Intent(getActivity(), DownloadService.class);
        downloadService.setAction("jp.alvono.android.store.ksd.download.DownloadService.BIND");
        // All three bindings use serviceConnection, and onServiceConnected tells them apart by
        // component class name. BIND_AUTO_CREATE creates a service that is not running yet.
        getActivity().bindService(downloadService, serviceConnection, Context.BIND_AUTO_CREATE);

        // Bind to the loader service
        Intent loaderService = new Intent(getActivity(), KsdLoaderService.class);
        loaderService.setAction("jp.alvono.android.store.ksd.KsdLoaderService.BIND");
        getActivity().bindService(loaderService, serviceConnection, Context.BIND_AUTO_CREATE);

        // bind to the media scanner service
        Intent scanIntent = new Intent(getActivity(), MediaScannerService.class);
        getActivity().bindService(scanIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // handle pending bundle
        if (pendingErrorBundle != null) {
            // Bundles that arrived while stopped are handled now. The error bundle field is not
            // nulled here, but handleErrorBundle has cleared the bundle's contents, and onStop
            // nulls the field.
            handleErrorBundle(pendingErrorBundle);
        }

        if (pendingDownloadBundle != null) {
            handleErrorBundle(pendingDownloadBundle);
            pendingDownloadBundle = null;
        }

        // Development and staging builds show the server in use as the action bar subtitle, and
        // onStop removes it again.
        if (BuildType.isDevelop() || BuildType.isStage()) {
            getSherlockActivity().getSupportActionBar().setSubtitle(getServerLabel());
        }

        listAdapter.updateDownloadAllEnabled();
        // Member data is reloaded on a worker thread, and the login display is updated if that
        // load succeeds.
        refreshIfLoggedIn();
    }

    private String getServerLabel() {
        // Compares the stored server domain with the release and stage domain strings. Any other
        // value is labelled as develop. Example: the stage domain gives the prefix text followed
        // by the stage label.
        String server = PreferenceStore.getServerDomain(getActivity());
        String serverLabel;
        if (server.equals(context.getString(R.string.server_domain_appfront))) {
            serverLabel = context.getString(R.string.server_release);
        } else if (server.equals(context.getString(R.string.server_domain_appfront_stage))) {
            serverLabel = context.getString(R.string.server_stage);
        } else {
            serverLabel = context.getString(R.string.server_develop);
        }
        return "サーバー:" + serverLabel;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;

        // A paused download service is left running, and any other is asked to stop. The callback
        // is unregistered in both cases, and the reference is dropped.
        if (downloadService != null) {
            try {
                if (!downloadService.isPaused()) {
                    Intent intent = new Intent(getActivity(), DownloadService.class);
                    getActivity().stopService(intent);
                }
                downloadService.unregisterCallback(downloadCallback);
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
            downloadService = null;
        }

        if (loaderService != null) {
            try {
                // The loader is stopped only when it is not loading. An update in progress
                // therefore keeps running, and onServiceConnected picks up its result after the
                // next onStart.
                if (!loaderService.isLoading()) {
                    Intent intent = new Intent(getActivity(), KsdLoaderService.class);
                    getActivity().stopService(intent);
                }

                loaderService.unregisterCallback(loaderCallback);
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
            loaderService = null;
        }

        if (mediaScannerService != null) {
            try {
                // The scanner service is never stopped here, only detached from this fragment's
                // callback.
                mediaScannerService.unregeisterCallback(scannerCallback);
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
            mediaScannerService = null;
        }

        // One unbindService call is made for the connection object passed to all three bindService
        // calls in onStart.
        getActivity().unbindService(serviceConnection);

        // An unhandled error bundle is dropped on stop, while a pending download bundle is kept
        // for the next onStart.
        pendingErrorBundle = null;

        if (BuildType.isDevelop() || BuildType.isStage()) {
            getSherlockActivity().getSupportActionBar().setSubtitle(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen resets the show-update-contents flag set by onUpdateSuccess and
        // forgets failed downloads in the state cache. Any IllegalStateException from
        // destroyLoader is ignored, so teardown continues.
        KsdAccessor.setShowUpdateContents(context, false);
        DownloadStateCache.getInstance().resetFailedDownloads();
        if (listAdapter != null) {
            listAdapter.resetList();
        }
        try {
            getLoaderManager().destroyLoader(0);
        } catch (IllegalStateException e) {
            // Ignored
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void showDialog(DialogFragment dialog) {
        // Dialogs are shown only while resumed. A dialog requested in the background, including
        // from worker threads and service callbacks, is dropped rather than queued, and an
        // IllegalStateException from the fragment transaction is logged.
        if (isResumed()) {
            try {
                super.showDialog(dialog);
            } catch (IllegalStateException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        handleViewClick(v);
    }

    /**
     * ログイン済みの場合は会員情報を再取得し、表示を更新する。
     */
    private void refreshIfLoggedIn() {
        // Runs only when logged in and hosted by a BaseActivity, and it skips the refresh when
        // queryServiceStatus returns true. The member load runs on a new thread. Only on SUCCESS
        // is the UI refresh posted, and isAdded guards against a fragment that was detached
        // meanwhile.
        if (LoginHelper.isLoggedIn(context)
                && getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity.queryServiceStatus()) {
                return;
            }
            new Thread() {
                @Override
                public void run() {
                    LoginHelper helper = new LoginHelper(context);
                    LoginHelper.LoginResult result = helper.loadCurrentMember().first;
                    if (result == LoginHelper.LoginResult.SUCCESS) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded() && listAdapter != null) {
                                    listAdapter.refreshLoginState();
                                }
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * 購入履歴を読み込む
     */
    private void reloadContent() {
        // loginPending is cleared first, so a later success or error is treated as a plain reload.
        // Logged in, the loader refreshes, or is started with the LOAD action when not bound.
        // Logged out, the loader's cache is cleared.
        loginPending = false;
        if (LoginHelper.isLoggedIn(context)) {
            // ログイン済み
            loadKsdContent();
        } else {
            // 未ログイン
            refreshLoader();
        }
    }

    /**
     * 購入履歴の読み込み状態をリセットする。
     */
    private void reloadPurchases() {
        // Reached from the optional-update dialog (id 7) when no login reload is pending. Logged
        // in, the loader is paused through resetLoader. Logged out, its state is reset.
        loginPending = false;
        if (LoginHelper.isLoggedIn(context)) {
            resetLoader();
        } else {
            refreshLoaderDisplay();
        }
    }

    /**
     * ボタン、タイトルが押下された場合に呼び出される<br>
     */
    private void handleViewClick(View v) {
        String url;
        switch (v.getId()) {
            case R.id.ksd_web_guest_outlink:
                // アウトリンク
                if (getActivity() instanceof BaseActivity) {
                    url = ExternalUrls.getGuestPurchaseHistoryUrl(context);
                    ((BaseActivity) getActivity()).openBrowser(url);
                }
                break;
            case R.id.btn_login_state:
                // ログインボタン
                if (!LoginHelper.isLoggedIn(context)) {
                    LoginLauncher.startLogin((BaseActivity) getActivity(),
                            12);
                }
                break;
            case R.id.ksd_update_btn:
                // 更新中なら停止、そうでなければ未完了エントリをキャッシュから削除して更新
                if (isUpdating()) {
                    stopUpdate();
                } else {
                    DownloadStateCache.getInstance().removeInactive();
                    reloadContent();
                }
                break;
            case R.id.ksd_update_cancel:
                stopUpdate();
                break;
            // The bulk button has four outcomes. While downloads run (select mode), it offers to
            // cancel all. During a media scan, it warns and then enters download mode. With no
            // media content known, it warns and starts a rescan. Otherwise it enters download mode
            // directly with false.
            case R.id.ksd_download_all_btn:
                // 一括ダウンロードボタン
                if (listAdapter.isSelectMode()) {
                    confirmCancelAll();
                } else if (isScanning()) {
                    confirmSelectDownload(false);
                } else if (!listAdapter.hasMediaContent()) {
                    confirmSelectDownload(true);
                } else {
                    listAdapter.beginDownloadMode(false);
                }
                break;
            case R.id.btn_download_selected:
                // 選択ダウンロード
                confirmDownloadSelected();
                break;
            // Both undelivery links open the same mail change page.
            case R.id.undelivery_password_change:
            case R.id.undelivery_mail_settings_change:
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openMailChange((BaseActivity) getActivity());
                }
                break;
            case R.id.undelivery_help:
                if (getActivity() instanceof BaseActivity) {
                    String helpUrl = context.getString(R.string.external_store_undelivery_help);
                    ((BaseActivity) getActivity()).openBrowser(helpUrl);
                }
                break;
            default:
        }
    }

    @Override
    public void updateMember(Member member, boolean loggedIn) {
        super.updateMember(member, loggedIn);
        if (loggedIn) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listAdapter != null) {
                        listAdapter.reloadCursor();
                    }
                }
            });
        } else {
            switch (pendingRequestCode) {
                case 1000:
                    loginPending = true;
                    loadKsdContent();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.refreshLoginState();
                        }
                    });
                    break;
                case 1001:
                    startPendingDownloads();
                    break;
                case 1002:
                    listAdapter.setDownloadList(Arrays.asList(currentTask.getDownloadInfo()));
                    enqueueDownloadTask(currentTask.getDownloadInfo(), null, false, true);
                    break;
                case 1003:
                    loadKsdContent();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.refreshLoginState();
                        }
                    });
                    break;
                default:
                    loginPending = true;
                    loadKsdContent();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.refreshLoginState();
                        }
                    });
                    break;
            }
        }
        // Reset in every case, so a request code acts on one member update only.
        pendingRequestCode = -1;
    }

    /**
     * 一括ダウンロードを確認し、実行します。<br>
     * 更新処理中の場合は何もしません。<br>
     */
    private void confirmDownloadAll() {
        // isUpdating reads the loader's state, and with no loader bound it reports false, so the
        // confirm dialog can appear even while unbound.
        if (isUpdating()) {
            // 更新中は処理しない
            return;
        } else {

            confirmDownloadAllDialog();
        }
    }

    /**
     * 全件のダウンロードを開始します。<br>
     */
    public void startDownloadAll() {
        // Takes the selected items not yet downloaded and wraps them between a first and a last
        // marker before setting them on PendingDownloads. The intent carries only the
        // multiple_download_info flag; the items travel through that singleton. Example: selected
        // A and B become first marker, A, B, last marker.
        ArrayList<DownloadInfo> allDownloads = listAdapter.getAdapter().getSelectedNotDownloaded();
        listAdapter.setDownloadList(allDownloads);
        allDownloads.add(0, DownloadInfo.createFirstMarker());
        allDownloads.add(DownloadInfo.createLastMarker());
        Intent intent = new Intent(getActivity(), DownloadService.class);
        intent.setAction("jp.alvono.android.store.ksd.download.DOWNLOAD_START");
        intent.putExtra("multiple_download_info", true);
        DownloadService.PendingDownloads.getInstance().setItems(allDownloads);
        getActivity().startService(intent);
    }

    /** ダウンロードを開始 */
    private void downloadSelected() {
        // The static isDownloadStarted is set first, so later single downloads keep existing
        // KsdStateManager entries instead of clearing them. A null or empty selection skips the
        // service and only leaves download mode.
        markDownloadStarted();
        // NOTE: destructive
        ArrayList<DownloadInfo> selection = listAdapter.getAdapter().getSelectedDownloadTargets();
        if (selection != null && !selection.isEmpty()) {
            listAdapter.setDownloadList(selection);
            selection.add(0, DownloadInfo.createFirstMarker());
            selection.add(DownloadInfo.createLastMarker());
            Intent intent = new Intent(getActivity(), DownloadService.class);
            intent.setAction("jp.alvono.android.store.ksd.download.DOWNLOAD_START");
            intent.putExtra("multiple_download_info", true);
            DownloadService.PendingDownloads.getInstance().setItems(selection);
            getActivity().startService(intent);
            // Select mode stays on while the batch runs; onServiceStopped, and onDownloadStart
            // when the service has no download list, turn it off.
            listAdapter.setSelectMode(true);
        }
        listAdapter.endDownloadMode();
    }

    /**
     * 保持しているダウンロード情報でダウンロードを再開する
     */
    private void startPendingDownloads() {
        // One item goes to the service directly in the download_info extra. Two or more are
        // copied, wrapped in markers and sent through PendingDownloads like a bulk download, so
        // downloadInfoList itself gains no markers. An empty list starts nothing. The list is not
        // cleared, so a second call sends the same items again.
        if (downloadInfoList != null) {
            if (downloadInfoList.size() == 1) {
                // 単体ダウンロード
                DownloadInfo downloadInfo = downloadInfoList.get(0);
                listAdapter.setDownloadList(downloadInfoList);
                Intent intent = new Intent(getActivity(), DownloadService.class);
                intent.setAction("jp.alvono.android.store.ksd.download.DOWNLOAD_START");
                intent.putExtra("download_info", downloadInfo);
                getActivity().startService(intent);
            } else if (downloadInfoList.size() > 1) {
                // 複数ダウンロード
                listAdapter.setDownloadList(downloadInfoList);
                ArrayList<DownloadInfo> allDownloads = new ArrayList<DownloadInfo>(downloadInfoList);
                allDownloads.add(0, DownloadInfo.createFirstMarker());
                allDownloads.add(DownloadInfo.createLastMarker());
                Intent intent = new Intent(getActivity(), DownloadService.class);
                intent.setAction("jp.alvono.android.store.ksd.download.DOWNLOAD_START");
                intent.putExtra("multiple_download_info", true);
                DownloadService.PendingDownloads.getInstance().setItems(allDownloads);
                getActivity().startService(intent);
                listAdapter.setSelectMode(true);
            }
        }
    }

    /**
     * ローダーサービスに読み込み開始を依頼する
     */
    private void startLoading() {
        // Like the other loader wrappers below, this skips the call when the loader is not bound
        // and only logs a RemoteException, so a request made while unbound has no effect.
        if (loaderService != null) {
            try {
                loaderService.startLoading();
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /**
     * ローダーサービスに、ログイン画面で入力された登録IDとパスワードを引き渡す。
     */
    private void sendLoginInfo(final String email, final String password, final boolean requiresExtend) {
        if (loaderService != null) {
            try {
                loaderService.updateEntry(email, password, requiresExtend);
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /**
     * 購入履歴を再読み込みします。
     */
    private void reloadLoader() {
        // When the loader is not bound, it is started with the RELOAD action and history type 300,
        // so the request still reaches the service.
        if (loaderService != null) {
            try {
                loaderService.stopLoading();
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        } else if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), KsdLoaderService.class);
            intent.setAction("jp.alvono.android.store.ksd.KsdLoaderService.RELOAD");
            intent.putExtra("extra_history_type", 300);
            getActivity().startService(intent);
        }
    }

    /** ダウンロード履歴更新をキャンセルする */
    private void stopUpdate() {
        if (loaderService != null) {
            try {
                loaderService.resume();
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /**
     * その時点で、ダウンロードページの更新処理を実行しているか否かを取得します。
     *
     * @return true なら処理実行中、false なら未実行あるいは更新処理が終了した場合です。
     */
    private boolean isUpdating() {
        // Returns false when the loader is unbound or the call fails, so click handlers treat an
        // unknown state as idle.
        if (loaderService != null) {
            try {
                return loaderService.isLoading();
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
        return false;
    }

    /**
     * 未ログイン時の購入履歴を読み込みます。
     */
    private void refreshLoader() {
        if (loaderService != null) {
            try {
                loaderService.clearCache();
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /**
     * 未ログイン時の購入履歴の状態をリセットします。
     */
    private void refreshLoaderDisplay() {
        if (loaderService != null) {
            try {
                loaderService.resetState();
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /**
     * 楽曲情報ローダーを実行
     */
    private void loadKsdContent() {
        // Unlike the other wrappers, an unbound loader is started with the LOAD action and history
        // type 300, so the refresh still happens.
        if (loaderService != null) {
            try {
                loaderService.refresh();
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        } else {
            Intent intent = new Intent(context, KsdLoaderService.class);
            intent.setAction("jp.alvono.android.store.ksd.KsdLoaderService.LOAD");
            intent.putExtra("extra_history_type", 300);
            context.startService(intent);
        }
    }

    /**
     * ログイン時の購入履歴の状態をリセットします。
     */
    private void resetLoader() {
        if (loaderService != null) {
            try {
                loaderService.pause();
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /**
     * ローダーサービスに、ログイン画面で入力された登録IDとパスワードを引き渡す。
     */
    private void sendRegisterInfo(final String email, final String password, final boolean requiresExtend) {
        if (loaderService != null) {
            try {
                loaderService.removeEntry(email, password, requiresExtend);
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /** 更新処理開始時の処理を行う */
    public void onUpdateStart() {
        // updateInProgress stays true until a success, error or done callback arrives. If none
        // reaches this fragment while it is stopped, onServiceConnected uses the flag to refresh
        // the list.
        updateInProgress = true;
        setListLoading(true);
        setListCached(false);
    }

    /**
     * 更新完了時に取得したステータスに応じてメッセージを表示
     *
     * @param statusCode ステータスコード
     * @param unchanged 更新の必要がなかったかどうか
     * @param count 取得トラック数
     */
    public void onUpdateSuccess(final int statusCode, boolean unchanged, int count) {
        // The state flags are reset directly, and the list rebuild is posted to the handler. The
        // show-update-contents flag is set only when getPreviousUpdateTime is non-zero.
        updateInProgress = false;
        setListLoading(false);
        setListCached(true);
        if (KsdAccessor.getPreviousUpdateTime(context) != 0) {
            KsdAccessor.setShowUpdateContents(context, true);
        }
        if (listAdapter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listAdapter.setUpdateButtonEnabled(true);
                    if (updateRequested) {
                        updateRequested = false;
                    }
                    listAdapter.resetAndRefresh();
                    listAdapter.reloadCursor();
                    // When this load followed a login, a status code of 0 shows a not-found toast,
                    // and loginPending is cleared either way. showUpdatedDialog follows every
                    // success and itself requires the fragment to be resumed.
                    if (loginPending) {
                        loginPending = false;
                        if (statusCode == 0) {
                            showToast(context.getString(R.string.ksd_extend_loading_not_found));
                        }
                    }
                    showUpdatedDialog();
                }
            });
        }

        if (getActivity() instanceof BaseActivity) {
            // The not-downloaded count is broadcast and sent as the tracker event value, both read
            // from the state cache after this update.
            DownloadStateCache.getInstance().broadcastNotDownloadCount(getActivity());
        }
        if (tracker != null) {
            tracker.trackEvent("KSDupdate", "SUCCESS", "",
                    DownloadStateCache.getInstance().countNotDownloaded());
        }
    }

    /**
     * ダウンロード更新時のエラー処理<br>
     *
     * @param errorEnum エラーenum
     * @param errorCode エラーコード
     * @param errorMessage エラーメッセージ
     * @param errorDescription エラー詳細
     * @param errorUrl エラー用リンク
     */
    public void onUpdateError(final KsdLoader.LoadError errorEnum, String errorCode,
            String errorMessage, String errorDescription, String errorUrl) {
        // Resets the loading state the same way as a success, records the error name with the
        // tracker, and shows a failure toast if this load followed a login. Notification 5000000
        // is cancelled before a dialog is chosen by error type.
        updateInProgress = false;
        setListLoading(false);
        setListCached(true);
        listAdapter.setUpdating(false);
        if (tracker != null) {
            tracker.trackEvent("KSDupdate", "FAILURE", errorEnum.name(), 0);
        }
        if (loginPending) {
            loginPending = false;
            showToast(context.getString(R.string.ksd_extend_loading_failed));
        }
        notificationManager.cancel(5000000);
        // Login errors reopen the login dialog with loginCallback, with the password-failed hint
        // only for PASSWORD_UNMATCHED. Network problems share callback id 1, whose positive button
        // calls reloadLoader. UNFAIR_TOKEN shows nothing and reloads at once. Any constant not
        // listed is ignored.
        switch (errorEnum) {
        // ログイン関連エラーの場合処理を分ける
        case PASSWORD_UNMATCHED:
            showLoginDialog(loginCallback, true);
            break;
        case LOGIN:
            showLoginDialog(loginCallback, false);
            break;
        case TOKEN_FAIL:
        case SERVER_FAIL_MESSAGE:
            // When the server gave a code and a message but no description, buildErrorMessage
            // composes one. An empty result still falls back to the generic server text in
            // showErrorDialog.
            if (TextUtils.isEmpty(errorDescription)
                    && !TextUtils.isEmpty(errorCode) && !TextUtils.isEmpty(errorMessage)) {
                errorDescription = buildErrorMessage(errorCode, errorMessage);
            }
            showErrorDialog(context.getString(R.string.dialog_title_connection_error), errorDescription);
            break;
        case SYSTEM_MAINTENANCE:
            // メンテナンス表示
            showMaintenanceDialog(errorUrl, errorDescription);
            break;
        case FORCE_UPDATE:
            showForceUpdateDialog(errorDescription, errorUrl);
            break;
        case SOFTWARE_UPDATE:
            // Id 7 makes the positive button reload (reloadLoader after a login, reloadPurchases
            // otherwise) and the negative button open maintenanceUrl.
            showOptionalUpdateDialog(errorDescription, errorUrl, 7);
            break;
        case UNSUPPORTED_DEVICE:
            showUnsupportedDialog(errorDescription);
            break;
        case EXCEPTED_DEVICE:
        case OS_VERSION_UP:
            // The default message depends on the constant: excepted-device text for
            // EXCEPTED_DEVICE and OS-version text for OS_VERSION_UP.
            if (TextUtils.isEmpty(errorDescription)) {
                errorDescription = context.getString(errorEnum == KsdLoader.LoadError.EXCEPTED_DEVICE ?
                        R.string.dialog_message_error_device_excepted : R.string.dialog_message_error_os_version);
            }
            showExceptedDeviceDialog(errorDescription);
            break;
        case CONNECT_TIME_OUT:
        case EMPTY_DATA:
            showTimeOutDialog(1);
            break;
        case SOCKET_TIME_OUT:
            showSocketTimeOutDialog(1);
            break;
        case OFFLINE:
            showOfflineDialog(1);
            break;
        case UNFAIR_TOKEN:
            reloadContent();
            break;
        case SERVER_ERROR:
            showErrorDialog(context.getString(R.string.dialog_title_connection_error),
                    context.getString(R.string.dialog_message_error_server));
            break;
        case UNKNOWN_ERROR:
            showErrorDialog(context.getString(R.string.dialog_title_connection_error),
                    context.getString(R.string.dialog_message_error_others));
            break;
        default:
            break;
        }
    }

    /** 正常終了時の処理 */
    public void onUpdateDone() {
        // Clears the loading state without rebuilding the cursor; only onUpdateSuccess reloads the
        // list contents.
        updateInProgress = false;
        setListLoading(false);
        setListCached(true);
        listAdapter.setUpdating(false);
        listAdapter.notifyAdapterChanged();
    }

    @Override
    public void onPositive(DialogFragment dialog, Bundle result, int callbackID) {
        // Handles the positive button of each dialog that registered this fragment with a callback
        // id. 1 reloads the loader, 3 opens maintenanceUrl, 6 opens it and exits the app, 7
        // reloads, 9 and 11 restart downloadInfoList, 10 replays the token event, 12 re-queues
        // currentTask's item at the head, and 2001 goes back.
        switch (callbackID) {
            case 1:
                reloadLoader();
                break;
            case 3:
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).openBrowser(maintenanceUrl);
                }
                break;
            case 6:
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity())
                            .openBrowser(maintenanceUrl);
                    ((BaseActivity) getActivity()).exitApp();
                }
                break;
            case 7:
                if (loginPending) {
                    reloadLoader();
                } else {
                    reloadPurchases();
                }
                break;
            case 9:
                startPendingDownloads();
                break;
            case 10:
                onLegacyEvent(onetimeToken, crid);
                break;
            case 11:
                startPendingDownloads();
                break;
            case 12:
                enqueueDownloadTask(currentTask.getDownloadInfo(), null, false, true);
                break;
            case 2001:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            default:
        }
        // Runs after every positive choice, including ids with no case.
        dismissDialog();
    }

    @Override
    public void onNegative(DialogFragment dialog, Bundle result, int callbackID) {
        // Negative buttons: 2 opens help, 5 opens the local FAQ, 7 and 11 open maintenanceUrl, 8
        // opens it as an authenticated member page, and 200, 201 and 202 open
        // PaymentAuthDialogFragment with types 2, 3 and 1. Ids 2001 and 2002 return early and skip
        // the final dismissDialog.
        switch (callbackID) {
            case 2:
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).openHelpUrl(false);
                }
                break;
            case 5:
                if (getActivity() instanceof BaseActivity) {
                    String faqurl = ExternalUrls
                            .getHelpLocalUrl(context);
                    ((BaseActivity) getActivity()).openBrowser(faqurl);
                }
                break;
            case 7:
            case 11:
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity())
                            .openBrowser(maintenanceUrl);
                }
                break;
            case 8:
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openAuthenticatedPage(
                            (BaseActivity) getActivity(), maintenanceUrl);
                }
                break;
            case 200:
                PaymentAuthDialogFragment kddiFragment = new PaymentAuthDialogFragment();
                Bundle kddiArguments = new Bundle();
                kddiArguments.putInt("type", 2);
                kddiFragment.setArguments(kddiArguments);
                // This dialog is shown through the fragment manager rather than showDialog, so it
                // makes its own isResumed check.
                if (isResumed()) {
                    kddiFragment.show(getFragmentManager(), "kddi");
                }
                break;
            case 201:
                PaymentAuthDialogFragment softbankFragment = new PaymentAuthDialogFragment();
                Bundle softbankArguments = new Bundle();
                softbankArguments.putInt("type", 3);
                softbankFragment.setArguments(softbankArguments);
                if (isResumed()) {
                    softbankFragment.show(getFragmentManager(), "softbank");
                }
                break;
            case 202:
                PaymentAuthDialogFragment docomoFragment = new PaymentAuthDialogFragment();
                Bundle docomoArguments = new Bundle();
                docomoArguments.putInt("type", 1);
                docomoFragment.setArguments(docomoArguments);
                if (isResumed()) {
                    docomoFragment.show(getFragmentManager(), "docomo");
                }
                break;
            case 2001:
                Logger.logDebug(TAG, "yes clicked");
                // The session and registration id are read before LoginHelper.logout. The id is
                // kept in the registrationId field and written back to preferences afterwards, and
                // the old session is checked on a worker thread by logout(session).
                String session = PreferenceStore.getFrontSession(context);
                registrationId = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("key_alvono_member_registration_id", "");
                LoginHelper.logout(context);
                listAdapter.clearCursorAsync();
                logout(session);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("key_alvono_member_registration_id", registrationId).commit();
                // This inline listener always sends credentials with sendLoginInfo, while
                // loginCallback can also use sendRegisterInfo.
                showLoginDialog(new LoginDialogFragment.LoginListener() {
                    @Override
                    public void onBrowserLoginRequested() {
                        pendingRequestCode = 1000;
                    }

                    @Override
                    public void onLoginRequested(String password, boolean recheck) {
                        sendLoginInfo(registrationId, password, recheck);
                    }

                    @Override
                    public void onLoginComplete() {
                        reloadContent();
                    }
                }, false);
                return;
            case 2002:
                // Result from KsdCmaInfoDetailDialogFragment, opened with id 2002. A missing code
                // or message gives the generic error, and a code that fails to parse stays 0.
                // Example: code "-5" shows the offline dialog with only a close button, while code
                // "123" with a message and no description shows the three lines from
                // buildErrorMessage.
                String errorCode = result.getString("result_key_error_code");
                String errorMessage = result.getString("result_key_error_messege");
                result.getString("result_key_error_url");
                String errorDescription = result.getString("result_key_error_description");
                if (!TextUtils.isEmpty(errorCode) && !TextUtils.isEmpty(errorMessage)) {
                    int code = 0;
                    try {
                        code = Integer.parseInt(errorCode);
                    } catch (NumberFormatException ignored) {
                        // ignored
                    }
                    if (-5 == code) {
                        showDialog(CommonDialogFragment.newInstance(
                                android.R.drawable.ic_dialog_alert,
                                context.getString(R.string.dialog_title_outside_range),
                                context.getString(R.string.error_msg_offline),
                                new String[] {
                                        context.getString(R.string.dialog_label_close)
                                }));
                        return;
                    }
                    if (TextUtils.isEmpty(errorDescription)
                            && !TextUtils.isEmpty(errorCode)
                            && !TextUtils.isEmpty(errorMessage)) {
                        errorDescription = buildErrorMessage(errorCode, errorMessage);
                    }
                    showErrorDialog(context.getString(R.string.dialog_title_connection_error), errorDescription);
                    return;
                }
                showErrorDialog(context.getString(R.string.dialog_title_connection_error),
                        context.getString(R.string.dialog_message_error_others));
                return;
            default:
        }
        dismissDialog();
    }

    @Override
    public void onNeutral(DialogFragment dialog, Bundle result, int callbackID) {
    }

    @Override
    public void onDismissed(DialogFragment dialog, Bundle result, int callbackID) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Keeps the action bar's navigation selection in step with the pager page. A detached
        // fragment has no activity and is skipped.
        SherlockFragmentActivity sherlockActivity = getSherlockActivity();
        if (sherlockActivity != null) {
            sherlockActivity.getSupportActionBar().setSelectedNavigationItem(arg0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        // Returning true consumes the click, so the group does not expand or collapse; this
        // happens during an update and for every SelectionItem group. A group that is not a
        // SelectionItem falls through to false and keeps the default behaviour.
        if (isUpdating()) {
            return true;
        }
        ExpandableListAdapter adapter = parent.getExpandableListAdapter();
        if (adapter instanceof KsdCursorAdapter) {
            KsdCursorAdapter ksdAdapter = (KsdCursorAdapter) adapter;
            Object object = ksdAdapter.getGroupSelectionItem(groupPosition);
            if (object instanceof KsdCursorAdapter.SelectionItem) {
                KsdCursorAdapter.SelectionItem item = (KsdCursorAdapter.SelectionItem) object;
                // An album that cannot be selected shows the cannot-download dialog, worded by
                // whether the item is a cloud item.
                if (!item.selected && item.info.isAlbum()) {
                    showCannotDownloadDialog(item.info.isCloud);
                } else {
                    // In multiple-choice mode, items waiting or downloading offer cancellation,
                    // with childPosition -1 marking a group. Others toggle only when NOT_DOWNLOAD
                    // or FAIL_DOWNLOAD, and only with no download service bound or select mode
                    // off. In single-choice mode the tap goes to handleItemTap.
                    if (parent.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                        if (item.state == DownloadStateCache.DownloadStatus.WAIT_DOWNLOAD
                                || item.state == DownloadStateCache.DownloadStatus.DOWNLOADING) {
                            confirmCancelDownload(item.info, groupPosition, -1);
                        } else if (downloadService == null || !listAdapter.isSelectMode()) {
                            if (item.state == DownloadStateCache.DownloadStatus.NOT_DOWNLOAD
                                    || item.state == DownloadStateCache.DownloadStatus.FAIL_DOWNLOAD) {
                                ksdAdapter.toggleGroup(groupPosition);
                                listAdapter.notifyAdapterChanged();
                                listAdapter.refreshAdapter();
                            }
                        }
                    } else {
                        handleItemTap(item);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        // Follows the same rules as onGroupClick for a child SelectionItem. A child that is a
        // DownloadInfoHolder instead collects the DownloadInfo of every SelectionItem child in its
        // group, skipping null infos, for KsdCmaInfoDetailDialogFragment. Example: a group with
        // two track children and one holder sends both track infos.
        if (isUpdating()) {
            return true;
        }
        ExpandableListAdapter adapter = parent.getExpandableListAdapter();
        if (adapter instanceof KsdCursorAdapter) {
            KsdCursorAdapter ksdAdapter = (KsdCursorAdapter) adapter;
            Object object = ksdAdapter.getChildSelectionItem(groupPosition, childPosition);
            if (object instanceof KsdCursorAdapter.SelectionItem) {
                KsdCursorAdapter.SelectionItem item = (KsdCursorAdapter.SelectionItem) object;
                if (parent.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                    if (item.state == DownloadStateCache.DownloadStatus.WAIT_DOWNLOAD
                            || item.state == DownloadStateCache.DownloadStatus.DOWNLOADING) {
                        confirmCancelDownload(item.info, groupPosition, childPosition);
                    } else if (downloadService == null || !listAdapter.isSelectMode()) {
                        if (item.state == DownloadStateCache.DownloadStatus.NOT_DOWNLOAD
                                || item.state == DownloadStateCache.DownloadStatus.FAIL_DOWNLOAD) {
                            ksdAdapter.toggleChild(groupPosition, childPosition);
                            listAdapter.notifyAdapterChanged();
                            listAdapter.refreshAdapter();
                        }
                    }
                } else {
                    handleItemTap(item);
                }
                return true;
            } else if (object instanceof KsdCursorAdapter.DownloadInfoHolder) {
                int childNum = ksdAdapter.getChildrenCount(groupPosition);
                ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>();
                for (int i = 0; i < childNum; i++) {
                    Object childObject = ksdAdapter
                            .getChildSelectionItem(groupPosition, i);
                    if (childObject instanceof KsdCursorAdapter.SelectionItem) {
                        KsdCursorAdapter.SelectionItem selectionItem = (KsdCursorAdapter.SelectionItem) childObject;
                        if (selectionItem.info != null) {
                            infos.add(selectionItem.info);
                        }
                    }
                }
                showCmaInfoDialog(infos);
                return true;
            }
        }
        return false;
    }

    private void handleItemTap(KsdCursorAdapter.SelectionItem item) {
        // Decides what a single tap does from the download state. A DOWNLOADED item whose file is
        // both known to the media store and present on disk offers playback or a re-download.
        // Otherwise its state becomes NOT_CHECKED and the method runs again, now taking the last
        // branch, so the recursion stops after one step.
        if (item.state == DownloadStateCache.DownloadStatus.DOWNLOADED) {
            // ダウンロード済みの場合は楽曲ファイルがストレージに存在するか再確認します。
            if (isTrackAvailable(item.info.productType, item.path)
                    && !TextUtils.isEmpty(item.path) && new File(item.path).exists()) {
                // 楽曲が存在する場合は再生もしくはダウンロードの選択肢を提示
                showPlaybackOrDownloadDialog(item.selected, item.info, item.path);
            } else {
                // 楽曲が存在しない場合はステータスを未確認状態にして再度処理します。
                item.state = DownloadStateCache.DownloadStatus.NOT_CHECKED;
                handleItemTap(item);
            }
        } else if (item.state == DownloadStateCache.DownloadStatus.WAIT_DOWNLOAD
                || item.state == DownloadStateCache.DownloadStatus.DOWNLOADING) {
            // ダウンロードキャンセルダイアログの表示
            confirmCancelDownload(item.info, -1, -1);
        } else {
            // NOT_CHECKED items get a fresh lookup in the state cache, and a DOWNLOADED entry with
            // a file goes straight to the play-or-download dialog.
            if (item.state == DownloadStateCache.DownloadStatus.NOT_CHECKED) {
                // ステータス未確認ならダウンロード状態を取得
                DownloadStateCache.Entry entry = listAdapter.getDownloadStatus(item.info.productId,
                        item.info.detailProductId);
                if (entry != null && entry.status == DownloadStateCache.DownloadStatus.DOWNLOADED && entry.file != null) {
                    showPlaybackOrDownloadDialog(item.selected, item.info, entry.file.getAbsolutePath());
                    return;
                }
            }
            // ダウンロードできない場合 クラウド有無で表示を変更
            if (!item.selected) {
                showCannotDownloadDialog(item.info.isCloud);
            } else if ("VIDEO".equals(item.info.productType)
                    || "HIRES_SINGLE".equals(item.info.productType)
                    || "HIRES_ALBUM".equals(item.info.productType)) {
                // 動画・ハイレゾの場合は確認ダイアログを表示します。
                confirmDownloadVideo(item.info);
            } else {
                if (item.info.isFp()) {
                    ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
                    list.add(item.info);
                    listAdapter.setDownloadList(list);
                    enqueueDownloadTask(item.info, null, false, false);
                } else {
                    // ダウンロードダイアログの表示
                    confirmDownloadAllTrack(item.info);
                }
            }
        }
    }

    /**
     * Looks up the media store entry for the path and plays its id as a one-item list from index
     * 0. A path with no entry plays nothing.
     */
    private void playTrack(String productType, String path) {
        if ("VIDEO".equals(productType)) {
            MediaParcelable media = MediaFileRemover.findVideoByPath(context, path);
            if (media != null) {
                playVideo(0, new String[] {
                        media.getTrackId()
                });
            }
        } else {
            MediaParcelable media = MediaFileRemover.findTrackByPath(context, path, false);
            if (media != null) {
                playMusic(0, new String[] {
                        media.getTrackId()
                });
            }
        }
    }

    /**
     * Uses the same lookups as playTrack: VIDEO items must be known as a video, and every other
     * type as a track.
     */
    private boolean isTrackAvailable(String productType, String path) {
        if ("VIDEO".equals(productType)) {
            MediaParcelable media = MediaFileRemover.findVideoByPath(context, path);
            return media != null;
        } else {
            MediaParcelable media = MediaFileRemover.findTrackByPath(context, path, false);
            return media != null;
        }
    }

    /** ダウンロード開始済みにする */
    private void markDownloadStarted() {
        // isDownloadStarted is static, so once any download starts it stays true for every
        // KsdFragment in the process.
        isDownloadStarted = true;
    }

    /**
     * 楽曲ダウンロードを開始
     */
    private void startSingleDownload(DownloadInfo downloadInfo) {
        // Before the first download in the process, all KsdStateManager entries are cleared; after
        // that, only this product pair's entry is removed. The pair is then recorded with true
        // before the service gets the item in the download_info extra. Example: re-downloading A
        // after B started removes and re-adds A and keeps B.
        ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
        list.add(downloadInfo);
        // ダウンロード開始
        KsdStateManager manager = KsdStateManager.getInstance();
        if (!isDownloadStarted) {
            manager.clearEntries();
        } else {
            if (manager.hasEntry(downloadInfo.productId, downloadInfo.detailProductId)) {
                manager.removeEntry(downloadInfo.productId, downloadInfo.detailProductId);
            }
        }
        manager.updateList(downloadInfo.productId, downloadInfo.detailProductId,
                true);
        markDownloadStarted();
        listAdapter.setDownloadList(list);
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("jp.alvono.android.store.ksd.download.DOWNLOAD_START");
        intent.putExtra("download_info", downloadInfo);
        context.startService(intent);
    }

    /**
     * 単体ダウンロード確認ダイアログを表示
     */
    private void confirmDownloadAllTrack(final DownloadInfo info) {
        // The callback is local, so this fragment's onPositive and onNegative switches are not
        // involved. Only onNegative starts the download; the other branches dismiss.
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_info,
                context.getString(R.string.ksd_dialog_alldl_confirm_title),
                context.getString(R.string.ksd_dialog_dl_confirm_msg),
                new String[] {
                        context.getString(R.string.ksd_dialog_alldl_confirm_cancel),
                        context.getString(R.string.ksd_dialog_dl_confirm_download)
                });
        dialog.setCallback(new BaseDialogFragment.DialogCallback() {

            @Override
            public void onPositive(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onNegative(DialogFragment dialog, Bundle result, int callbackID) {
                startSingleDownload(info); // ダウンロード開始
                dialog.dismiss();
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle result, int callbackID) {
            }
        }, 0);
        showDialog(dialog);
    }

    /** 動画ダウンロード確認ダイアログを表示 */
    private void confirmDownloadVideo(final DownloadInfo info) {
        // Confirming calls startSingleDownload directly, without the DownloadTask device check.
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_info,
                context.getString(R.string.ksd_dialog_alldl_confirm_title),
                context.getString(R.string.ksd_dialog_video_download_confirm_msg),
                new String[] {
                        context.getString(R.string.ksd_dialog_alldl_confirm_cancel),
                        context.getString(R.string.ksd_dialog_dl_confirm_download)
                });
        dialog.setCallback(new BaseDialogFragment.DialogCallback() {
            @Override
            public void onPositive(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onNegative(DialogFragment dialog, Bundle result, int callbackID) {
                startSingleDownload(info); // ダウンロード開始
                dialog.dismiss();
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle result, int callbackID) {
            }
        }, 0);
        showDialog(dialog);
    }

    /**
     * ダウンロード済み状態の場合、再生するのかダウンロードするのかを確認。<br>
     * 渡されたファイルの存在有無確認は済んでいる状態時のみ表示
     *
     * @param selected ダウンロード可能な場合 true
     * @param downloadInfo ファイル情報
     * @param absolutePath 楽曲ファイルパス
     */
    private void showPlaybackOrDownloadDialog(final boolean selected,
            final DownloadInfo downloadInfo, final String absolutePath) {
        // The message depends on the type: VIDEO, HIRES_SINGLE and HIRES_ALBUM use the video
        // wording. Re-download checks selected again, so an unselectable item shows the reason
        // instead of downloading.
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_info,
                context.getString(R.string.dialog_title_confirm),
                "VIDEO".equals(downloadInfo.productType)
                        || "HIRES_SINGLE".equals(downloadInfo.productType)
                        || "HIRES_ALBUM".equals(downloadInfo.productType)
                                ? context.getString(R.string.ksd_dialog_playback_or_download_video_msg)
                                : context.getString(R.string.ksd_dialog_playback_or_download_msg),
                new String[] {
                        context.getString(R.string.cancel),
                        context.getString(R.string.ksd_dialog_playback_or_download_playback),
                        context.getString(R.string.ksd_dialog_playback_or_download_redownload)
                });
        dialog.setCallback(new BaseDialogFragment.DialogCallback() {

            @Override
            // キャンセル
            public void onPositive(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            // 再ダウンロード
            public void onNeutral(DialogFragment dialog, Bundle result, int callbackID) {
                if (!selected) {
                    showCannotDownloadDialog(downloadInfo.isCloud);
                } else {
                    startSingleDownload(downloadInfo); // ダウンロード開始
                }
                dialog.dismiss();
            }

            @Override
            // 再生
            public void onNegative(DialogFragment dialog, Bundle result, int callbackID) {
                // 楽曲再生実施
                playTrack(downloadInfo.productType, absolutePath);
                dialog.dismiss();
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle result, int callbackID) {
            }
        }, 0);
        showDialog(dialog);
    }

    /** 一括ダウンロード確認ダイアログを表示します。 */
    private void confirmDownloadAllDialog() {
        // Confirming only calls beginDownloadMode(true); no download is sent to the service from
        // this dialog.
        CommonDialogFragment allDownloadtDialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_info,
                context.getString(R.string.ksd_dialog_alldl_confirm_title),
                context.getString(R.string.ksd_dialog_alldl_confirm_msg),
                new String[] {
                        context.getString(R.string.ksd_dialog_alldl_confirm_cancel),
                        context.getString(R.string.ksd_dialog_alldl_confirm_ok)
                }
                );
        allDownloadtDialog.setCallback(new BaseDialogFragment.DialogCallback() {

            @Override
            public void onPositive(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onNegative(DialogFragment dialog, Bundle result, int callbackID) {
                listAdapter.beginDownloadMode(true);
                dialog.dismiss();
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle result, int callbackID) {
            }
        }, 102);
        showDialog(allDownloadtDialog);
    }

    /** 選択ダウンロードダイアログを表示します。 */
    private void confirmDownloadSelected() {
        // Confirming calls downloadSelected, which takes the adapter's current selection.
        CommonDialogFragment selectedDownloadtDialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_info,
                context.getString(R.string.ksd_dialog_alldl_confirm_title),
                context.getString(R.string.ksd_dialog_selected_dl_confirm_msg), new String[] {
                        context.getString(R.string.ksd_dialog_alldl_confirm_cancel),
                        context.getString(R.string.ksd_dialog_alldl_confirm_ok)
                });
        selectedDownloadtDialog.setCallback(new BaseDialogFragment.DialogCallback() {

            @Override
            public void onPositive(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onNegative(DialogFragment dialog, Bundle result, int callbackID) {
                downloadSelected();
                dialog.dismiss();
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle result, int callbackID) {
            }
        }, 102);
        showDialog(selectedDownloadtDialog);
    }

    /**
     * ダウンロードキャンセルダイアログを表示。
     */
    private void confirmCancelDownload(final DownloadInfo info, final int groupPosition,
            final int childPosition) {
        // Confirming first tries to remove the item from the local DownloadTask queue. Only when
        // no waiting task matches is the cancel sent to the download service. The positions are
        // passed on so download mode can unselect that row.
        CommonDialogFragment cancelDailog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_info,
                context.getString(R.string.ksd_download_cancel_title),
                context.getString(R.string.ksd_download_cancel_message),
                new String[] {
                        context.getString(R.string.ksd_download_cancel_label_no),
                        context.getString(R.string.ksd_download_cancel_label_yes),
                }
                );
        cancelDailog.setCallback(new BaseDialogFragment.DialogCallback() {
            @Override
            public void onPositive(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onNegative(DialogFragment dialog, Bundle result, int callbackID) {
                if (!cancelQueuedTask(info)) {
                    cancelDownload(info, groupPosition, childPosition);
                }
                dialog.dismiss();
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle result, int callbackID) {
            }
        }, 100);
        showDialog(cancelDailog);
    }

    /**
     * 全キャンセルダイアログを表示する。<br>
     */
    private void confirmCancelAll() {
        // Confirming asks the service to cancel everything and at once returns the list to idle,
        // without waiting for onServiceStopped.
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_info,
                context.getString(R.string.ksd_download_cancel_all_title),
                context.getString(R.string.ksd_download_cancel_all_message),
                new String[] {
                        context.getString(R.string.ksd_download_cancel_label_no),
                        context.getString(R.string.ksd_download_cancel_label_yes),
                });
        dialog.setCallback(new BaseDialogFragment.DialogCallback() {
            @Override
            // ダウンロード継続
            public void onPositive(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            // No Action defined
            public void onNeutral(DialogFragment dialog, Bundle result, int callbackID) {
            }

            @Override
            // ダウンロード中止
            public void onNegative(DialogFragment dialog, Bundle result, int callbackID) {

                cancelAllDownloads();
                listAdapter.setSelectMode(false);
                listAdapter.setUpdateButtonEnabled(true);
                dialog.dismiss();
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle result, int callbackID) {
            }
        }, 100);
        showDialog(dialog);
    }

    /** ダウンロードキャンセルをサービスに依頼 */
    private void cancelDownload(final DownloadInfo info, int groupPosition, int childPosition) {
        Logger.logDebug(TAG, "cancel confirm: " + info);
        // The cancel reaches the service as a start intent with the DOWNLOAD_CANCEL action.
        // Positions of -1 come from handleItemTap and from group clicks.
        Intent intent = new Intent(getActivity(), DownloadService.class);
        intent.setAction("jp.alvono.android.store.ksd.download.DOWNLOAD_CANCEL");
        intent.putExtra("download_info", info);
        getActivity().startService(intent);
        if (listAdapter.isInDownloadMode()) {
            listAdapter.setSelectionState(groupPosition, childPosition, false, true);
        }
    }

    /** 全ダウンロードキャンセルをサービスに依頼 */
    private void cancelAllDownloads() {
        Intent intentCancel = new Intent(getActivity(), DownloadService.class);
        intentCancel.setAction("jp.alvono.android.store.ksd.download.DOWNLOAD_CANCEL_ALL");
        getActivity().startService(intentCancel);
    }

    /** 一括、選択ダウンロードの警告ダイアログ */
    private void confirmSelectDownload(final boolean all) {
        // Has a single OK button. With all true, a media rescan starts and download mode begins
        // with true. With all false, download mode begins with false if the scan has ended by the
        // time OK is pressed, and with true if it is still scanning.
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_info,
                context.getString(R.string.dialog_title_confirm),
                context.getString(R.string.ksd_dialog_select_download_msg),
                new String[] {
                        context.getString(R.string.dialog_label_ok)
                });

        dialog.setCallback(new BaseDialogFragment.DialogCallback() {

            @Override
            public void onPositive(DialogFragment dialog, Bundle result, int callbackID) {
                if (all) {
                    MediaUtils.rescanMedia(context, true, false);
                } else if (!isScanning()) {
                    listAdapter.beginDownloadMode(false);
                    dialog.dismiss();
                    return;
                }
                listAdapter.beginDownloadMode(true);
                dialog.dismiss();
            }

            @Override
            public void onNeutral(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onNegative(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle result, int callbackID) {
            }
        }, 0);
        showDialog(dialog);
    }

    /** ログインダイアログ */
    private void showLoginDialog(LoginDialogFragment.LoginListener listener, boolean showErrorMessage) {
        // The listener decides what happens after login. password_failed shows the failure hint,
        // and browser_login_from is always 12 here. The dialog is shown only while resumed and the
        // fragment manager exists, and cancelling it only logs.
        LoginDialogFragment dialog = new LoginDialogFragment();
        dialog.setListener(listener);
        Bundle args = new Bundle();
        args.putBoolean("password_failed", showErrorMessage);
        args.putInt("browser_login_from", 12);
        dialog.setArguments(args);
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.logDebug(TAG, "login canceled");
            }
        });
        if (isResumed() && getFragmentManager() != null) {
            dialog.show(getFragmentManager(), "login_dialog_fragment");
        }
    }

    private void showCmaInfoDialog(ArrayList<DownloadInfo> infos) {
        KsdCmaInfoDetailDialogFragment dialog = new KsdCmaInfoDetailDialogFragment();
        // Id 2002 routes the dialog's negative result to onNegative, which reads the error fields
        // from the result bundle.
        dialog.setCallback(this, 2002);
        Bundle data = new Bundle();
        data.putParcelableArrayList("key_track_list", infos);
        dialog.setArguments(data);
        showDialog(dialog);
    }

    private void showCannotDownloadDialog(boolean isCloud) {
        showErrorDialog(context.getString(R.string.ksd_dialog_cannot_download_title),
                isCloud ? context.getString(R.string.ksd_dialog_cannot_download_message_cloud)
                        : context.getString(R.string.ksd_dialog_cannot_download_message_guest));
    }

    private void showErrorDialog(String title, String message) {
        // An empty message falls back to the generic server error. Id 2 makes the FAQ button open
        // the help page through onNegative.
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.dialog_message_error_server);
        }
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_alert, title, message,
                new String[] {
                        context.getString(R.string.dialog_label_close),
                        context.getString(R.string.dialog_label_faq)
                });
        dialog.setCallback(this, 2);
        showDialog(dialog);
    }

    private void showMaintenanceDialog(String url, String message) {
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.dialog_message_error_server);
        }
        // maintenanceUrl is shared by several dialogs and keeps the value from the last one shown.
        // This dialog stores its URL, or the help URL when none is given, for onPositive id 3.
        maintenanceUrl = url;
        if (TextUtils.isEmpty(maintenanceUrl)) {
            maintenanceUrl = context.getString(R.string.external_help_alvono_url);
        }
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_alert,
                context.getString(R.string.dialog_title_maintenance), message,
                new String[] {
                        context.getString(R.string.dialog_label_detail)
                });
        dialog.setCallback(this, 3);
        showDialog(dialog);
    }

    private void showForceUpdateDialog(String message, String url) {
        maintenanceUrl = url;
        // The URL defaults to the app install page. Cancelling the dialog exits the app, and the
        // update button (id 6) opens the URL and then exits too.
        if (TextUtils.isEmpty(maintenanceUrl)) {
            maintenanceUrl = ExternalUrls.getAppInstallUrl(context);
        }
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_alert,
                context.getString(R.string.dialog_title_notice),
                context.getString(R.string.dialog_message_error_force_update),
                new String[] {
                        context.getString(R.string.dialog_label_update)
                });
        dialog.setCallback(this, 6);
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).exitApp();
                }
            }
        });
        showDialog(dialog);
    }

    private void showOptionalUpdateDialog(String message, String url, int callbackId) {
        maintenanceUrl = url;
        if (TextUtils.isEmpty(maintenanceUrl)) {
            maintenanceUrl = ExternalUrls.getAppInstallUrl(context);
        }
        // The optional update is marked confirmed on BaseActivity as soon as the dialog is
        // requested, even when showDialog drops it because the fragment is not resumed. callbackId
        // selects the follow-up: 7 from loader errors and 11 from download errors.
        BaseActivity.markOptionalUpdateConfirmed(getActivity());
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_alert,
                context.getString(R.string.dialog_title_notice),
                context.getString(R.string.dialog_message_error_optional_update),
                new String[] {
                        context.getString(R.string.dialog_label_later),
                        context.getString(R.string.dialog_label_update)
                });
        dialog.setCallback(this, callbackId);
        showDialog(dialog);
    }

    private void showUnsupportedDialog(String message) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showUnsupportedDeviceFaqDialog(message);
        }
    }

    private void showExceptedDeviceDialog(String message) {
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.dialog_message_error_server);
        }
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_alert,
                context.getString(R.string.dialog_title_unsupported_device), message,
                new String[] {
                        context.getString(R.string.dialog_label_close),
                        context.getString(R.string.dialog_label_faq)
                });
        dialog.setCallback(this, 5);
        showDialog(dialog);
    }

    private void showDeviceLimitDialog(String message, String url) {
        // The URL is stored as given for onNegative id 8, which opens it as an authenticated
        // member page.
        maintenanceUrl = url;
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_alert,
                context.getString(R.string.dialog_title_device_limit_over), message,
                new String[] {
                        context.getString(R.string.dialog_label_close),
                        context.getString(R.string.dialog_label_settings)
                });
        dialog.setCallback(this, 8);
        showDialog(dialog);
    }

    private void showTimeOutDialog(int callbackId) {
        // The three network dialogs differ only in title and message. Each has one reload button
        // whose action depends on callbackId: 1 reloads the loader, 9 restarts pending downloads,
        // and 12 retries the current task.
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_alert,
                context.getString(R.string.dialog_title_connection_error),
                context.getString(R.string.error_msg_connection_timeout), new String[] {
                        context.getString(R.string.dialog_label_reload)
                });
        dialog.setCallback(this, callbackId);
        showDialog(dialog);
    }

    private void showSocketTimeOutDialog(int callbackId) {
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_alert,
                context.getString(R.string.dialog_title_connection_error),
                context.getString(R.string.error_msg_socket_timeoout), new String[] {
                        context.getString(R.string.dialog_label_reload)
                });
        dialog.setCallback(this, callbackId);
        showDialog(dialog);
    }

    private void showOfflineDialog(int callbackId) {
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_alert,
                context.getString(R.string.dialog_title_outside_range),
                context.getString(R.string.error_msg_offline), new String[] {
                        context.getString(R.string.dialog_label_reload)
                });
        dialog.setCallback(this, callbackId);
        showDialog(dialog);
    }

    private void setListLoading(boolean loading) {
        // Loading state and download-all availability are both held in the accessor.
        // setListCached(true) re-enables download-all once a load has ended.
        listAdapter.setUpdating(loading);
    }

    private void setListCached(boolean loaded) {
        listAdapter.setDownloadAllEnabled(loaded);
    }

    private boolean isScanning() {
        // Reads the scanning state from MediaScannerReceiver, so the result does not depend on the
        // scanner binding.
        return MediaScannerReceiver.isScanning();
    }

    private void showErrorByCode(int code, Bundle params) {

        // Maps download service error codes to dialogs. Network errors use id 9, so their reload
        // button restarts downloadInfoList. Codes 19 to 23 take texts from params. A code not
        // listed, including 12 and 17, which onDownloadProgress sends to login, shows nothing.
        switch (code) {
            case 0:
            case 7:
            case 8:
            case 13:
            case 15:
            case 16:
            case 25:
                showErrorDialog(context.getString(R.string.dialog_title_connection_error),
                        context.getString(R.string.dialog_message_error_others));
                break;
            case 1:
                showOfflineDialog(9);
                break;
            case 2:
                showTimeOutDialog(9);
                break;
            case 3:
                showSocketTimeOutDialog(9);
                break;
            case 4:
            case 5:
                showErrorDialog(context.getString(R.string.dialog_title_connection_error),
                        context.getString(R.string.dialog_message_error_server));
                break;
            case 6:
                // Code 6 carries server details in params, and without params nothing is shown.
                // The server code selects the maintenance, OS-version, unsupported-device or
                // generic dialog, and the generic one composes a description from code and message
                // when none is given.
                if (params != null) {
                    String errorCode = params.getString("key_code");
                    String errorMessage = params.getString("key_message");
                    String errorDescription = params.getString("key_description");
                    String url = params.getString("key_url");
                    if (TextUtils.equals(errorCode, "AFMCCOM10401")) {
                        // メンテナンス
                        showMaintenanceDialog(url, errorDescription);
                    } else if (TextUtils.equals(errorCode, "AFMCCOM10402")) {
                        // OSバージョンアップ
                        if (TextUtils.isEmpty(errorDescription)) {
                            errorDescription = context.getString(R.string.dialog_message_error_os_version);
                        }
                        showExceptedDeviceDialog(errorDescription);
                    } else if (TextUtils.equals(errorCode, "AFMCCOM10301")) {
                        // 未対応端末
                        if (TextUtils.isEmpty(errorDescription)) {
                            errorDescription = context.getString(R.string.dialog_message_error_device_excepted);
                        }
                        showExceptedDeviceDialog(errorDescription);
                    } else {
                        // その他エラーメッセージ
                        if (TextUtils.isEmpty(errorDescription)
                                && !TextUtils.isEmpty(errorCode) && !TextUtils.isEmpty(errorMessage)) {
                            errorDescription = buildErrorMessage(errorCode, errorMessage);
                        }
                        showErrorDialog(context.getString(R.string.dialog_title_connection_error), errorDescription);
                    }
                }
                break;
            case 9:
                showDialog(CommonDialogFragment.newInstance(
                        android.R.drawable.ic_dialog_alert,
                        context.getString(R.string.dialog_title_strage_out_of_space),
                        context.getString(R.string.dialog_message_error_strage_out_of_space),
                        new String[] {
                                context.getString(R.string.dialog_label_close)
                        }));
                break;
            case 10:
            case 11:
                showDialog(CommonDialogFragment
                        .newInstance(
                                android.R.drawable.ic_dialog_alert,
                                context.getString(R.string.dialog_title_file_write_error),
                                context.getString(R.string.dialog_message_error_file_write_error),
                                new String[] {
                                        context.getString(R.string.dialog_label_close)
                                }));
                break;
            case 14:
                showErrorDialog(context.getString(R.string.dialog_title_connection_error),
                        context.getString(R.string.dialog_message_error_filesize_mismatched));
                break;
            case 18:
                showDialog(CommonDialogFragment.newInstance(
                        android.R.drawable.ic_dialog_alert,
                        context.getString(R.string.dialog_title_strage_sdcard_not_found),
                        context.getString(R.string.dialog_message_error_sdcard_not_found),
                        new String[] {
                                context.getString(R.string.dialog_label_close)
                        }));
                break;
            case 19:
                showForceUpdateDialog(params.getString("key_message"), params.getString("key_url"));
                break;
            case 20:
                showOptionalUpdateDialog(params.getString("key_message"),
                        params.getString("key_url"), 11);
                break;
            case 21:
                showDeviceLimitDialog(params.getString("key_message"), params.getString("key_url"));
                break;
            case 22:
            case 23:
                showErrorDialog(context.getString(R.string.dialog_title_device_regist_error),
                        params.getString("key_message"));
                break;
            case 24:
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).showUnsupportedDeviceFaqDialog(null);
                }
                break;
            case 26:
                showErrorDialog(context.getString(R.string.dialog_title_file_write_error),
                        context.getString(R.string.dialog_message_error_io_write));
                break;
            default:
                break;
        }
    }

    /**
     * Joins three lines: the generic server error, the message line and the code line, each from
     * its own string resource. Example: code E1 and message Busy give the server text, a line
     * containing Busy and a line containing E1.
     */
    private String buildErrorMessage(String errorCode, String errorMessage) {
        return context.getString(R.string.dialog_message_error_server) + "\n"
                + context.getString(R.string.ksd_dialog_error_message, errorMessage) + "\n"
                + context.getString(R.string.ksd_dialog_error_code, errorCode);
    }

    /** 更新ダイアログを表示します。 */
    private void showUpdatedDialog() {
        // Skipped unless attached and resumed. A logged-in member without the payment-authorize
        // flag gets one of three variants chosen by LoginHelper checks, with callback ids 202, 200
        // or 201, or the default variant with id -1, and only this branch refreshes the
        // last-updated text. Everyone else gets the default dialog with id -1.
        if (getActivity() != null && isResumed()) {
            KsdUpdatedDialogFragment dialog = null;
            boolean isKsdUpdated = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("key_payment_authorize_completed", false);
            int callbackId = -1;
            if (LoginHelper.isLoggedIn(context)
                    && !isKsdUpdated) {
                if (LoginHelper.isDocomo(context)) {
                    callbackId = 202;
                    dialog = KsdUpdatedDialogFragment.newDocomoInstance();
                } else if (LoginHelper.isKddi(context)) {
                    callbackId = 200;
                    dialog = KsdUpdatedDialogFragment.newKddiInstance();
                } else if (LoginHelper.isSoftbank(context)) {
                    callbackId = 201;
                    dialog = KsdUpdatedDialogFragment.newSoftbankInstance();
                } else {
                    dialog = KsdUpdatedDialogFragment.newDefaultInstance();
                }
                updateLastUpdatedText();
            } else {
                dialog = KsdUpdatedDialogFragment.newDefaultInstance();
            }
            dialog.setCallback(this, callbackId);
            try {
                showDialog(dialog);
            } catch (IllegalStateException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /** FP申請を行うかどうかユーザーに確認する */
    private void confirmFpDownload(final DownloadInfo info) {
        // Raised by a DownloadTask whose device check asked for registration. OK (onNegative)
        // queues a new task at the head with pendingCancel true, so that task sends the
        // registration request. Cancel (onPositive) or cancelling the dialog reselects the item
        // and moves on to the next queued task.
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_info,
                context.getString(R.string.dialog_title_confirm),
                context.getString(R.string.ksd_dialog_fp_download_confirm_msg),
                new String[] {
                        context.getString(R.string.ksd_dialog_alldl_confirm_cancel),
                        context.getString(R.string.ksd_dialog_alldl_confirm_ok)
                });
        dialog.setCallback(new BaseDialogFragment.DialogCallback() {

            @Override
            public void onPositive(DialogFragment dialog, Bundle result, int callbackID) {
                dialog.dismiss();
                listAdapter.setItemSelected(info.productId, info.detailProductId);
                startNextTask();
            }

            @Override
            // No Action defined
            public void onNeutral(DialogFragment dialog, Bundle result, int callbackID) {
            }

            @Override
            public void onNegative(DialogFragment dialog, Bundle result, int callbackID) {
                enqueueFirstTask(info, null, false);
                dialog.dismiss();
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle result, int callbackID) {
            }
        }, 0);
        // dismissed
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listAdapter.setItemSelected(info.productId, info.detailProductId);
                startNextTask();
            }
        });
        showDialog(dialog);
    }

    /** デバイス上限到達の旨を表示 */
    private void showDeviceLimitOverDialog() {
        // Shown when a device response neither grants rights nor asks for registration.
        showDialog(CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_alert,
                context.getString(R.string.dialog_title_device_limit_over),
                context.getString(R.string.dialog_message_error_fp_limit_over),
                new String[] {
                        context.getString(R.string.dialog_label_close)
                }));
    }

    /** KSD専用ログアウト処理 */
    private void logout(final String session) {
        // checkAccount runs on a new thread with the session read before logout, and its result is
        // only logged.
        new Thread() {
            @Override
            public void run() {
                Logger.logDebug(TAG, "logout result: " + new LoginHelper(context).checkAccount(session));
            }
        }.start();
    }

    /** 更新要求フラグを立てる */
    public void markUpdateRequested() {
        updateRequested = true;
    }

    @Deprecated
    public void onLegacyEvent(String token, String userId) {
        // nothing to do
    }

    /** ダウンロードタスクをキューに追加して実行 */
    private void enqueueDownloadTask(DownloadInfo info, String password, boolean recheck, boolean withCurrentLogin) {
        // Builds a task with the given credentials and puts it at the head when withCurrentLogin
        // is true, as login retries do, or at the tail for a new tap, then tries to start it.
        // Example: with X running and Y waiting, a retried Z runs before Y.
        synchronized (taskQueue) {
            DownloadTask task = new DownloadTask(context, info);
            task.setCredentials(password, recheck);
            if (withCurrentLogin) {
                taskQueue.addFirst(task);
            } else {
                taskQueue.add(task);
            }
            startNextTask();
        }
    }

    /**
     * Tasks made here have pendingCancel true and always go to the head, so the registration
     * request runs next.
     */
    private void enqueueFirstTask(DownloadInfo info, String password, boolean recheck) {
        synchronized (taskQueue) {
            DownloadTask task = new DownloadTask(context, info, true);
            task.setCredentials(password, recheck);
            taskQueue.addFirst(task);
            startNextTask();
        }
    }

    /**
     * Starts the head task only when no task is running. running is set before start(), so another
     * call in between does not launch a second thread. A task clears running itself when it ends,
     * which lets the next call proceed. An empty queue leaves currentTask null.
     */
    private void startNextTask() {
        synchronized (taskQueue) {
            if (currentTask == null || !currentTask.isRunning()) {
                currentTask = taskQueue.poll();
                if (currentTask != null) {
                    currentTask.running = true;
                    currentTask.start();
                }
            }
        }
    }

    /**
     * Returns true only when a waiting task matches info by equals. That task is cancelled and
     * removed, and the loop is left at once, so the iterator is not used after the removal. The
     * running task is no longer in the queue, so a match on it returns false and the caller sends
     * the cancel to the service.
     */
    private boolean cancelQueuedTask(DownloadInfo info) {
        synchronized (taskQueue) {
            if (info == null) {
                startNextTask();
                return false;
            }
            DownloadTask task;
            for (Iterator<DownloadTask> iterator = taskQueue.iterator(); iterator.hasNext();) {
                task = iterator.next();
                if (info.equals(task.getDownloadInfo())) {
                    task.cancel();
                    taskQueue.remove(task);
                    return true;
                }
            }
            startNextTask();
            return false;
        }
    }

    /** キュー内の全タスクをキャンセル */
    private void cancelAllTasks() {
        // Cancels and drops every waiting task, and each cancel reselects its item. The running
        // task was already taken off the queue and is not affected.
        synchronized (taskQueue) {
            for (DownloadTask task : taskQueue) {
                task.cancel();
            }
            taskQueue.clear();
        }
    }

    /** ダウンロード前のログイン確認と端末確認を行うスレッド */
    private class DownloadTask extends Thread {
        private Context taskContext;
        private DownloadInfo downloadInfo;
        /**
         * mailAddress holds the first value passed to setCredentials, which enqueueDownloadTask
         * fills with the login password. When it is non-null, run signs in with the stored mail
         * address and this value.
         */
        private String mailAddress;
        private boolean useMailAuth;
        /**
         * running is set by startNextTask before start and cleared when run exits or inside
         * showError's posted block, and it gates the next task.
         */
        private boolean running;
        /**
         * pendingCancel true makes run send the device registration request instead of the cloud
         * device check.
         */
        private boolean pendingCancel;
        /**
         * cancelled is checked after each blocking step in run, so a cancelled task returns at the
         * next check without touching its row.
         */
        private boolean cancelled = false;

        /** コンストラクタ */
        public DownloadTask(Context context, DownloadInfo info) {
            this(context, info, false);
        }

        /** コンストラクタ */
        public DownloadTask(Context context, DownloadInfo info, boolean pendingCancel) {
            taskContext = context;
            downloadInfo = info;
            this.pendingCancel = pendingCancel;
        }

        public void markStopped() {
            // Resets the row with the same setItemStatus(..., false) call that onDownloadProgress
            // makes.
            listAdapter.setItemStatus(downloadInfo.productId, downloadInfo.detailProductId, false);
        }

        public void refreshItem() {
            listAdapter.setItemSelected(downloadInfo.productId, downloadInfo.detailProductId);
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            // A thread already inside a network call finishes that call before it reaches the next
            // cancelled check.
            cancelled = true;
            running = false;
            refreshItem();
        }

        public void setCredentials(String address, boolean useAuth) {
            mailAddress = address;
            useMailAuth = useAuth;
        }

        public DownloadInfo getDownloadInfo() {
            return downloadInfo;
        }

        /**
         * Posted to the handler and shown only while resumed. Network-type results use id 12, so
         * reloading re-queues the current task. running is cleared in finally after the posted
         * block runs, so the queue stays blocked until then.
         */
        private void showError(final LoginHelper.LoginResult result, final LoginHelper.ErrorInfo lastError) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isResumed()) {
                            return;
                        }
                        switch (result) {
                            case ERROR_OFFLINE:
                                showOfflineDialog(12);
                                break;
                            case ERROR_CONNECTION_TIMEOUT:
                            case ERROR_BUSY:
                                showTimeOutDialog(12);
                                break;
                            case ERROR_SOCKET_TIMEOUT:
                                showSocketTimeOutDialog(12);
                                break;
                            case ERROR_EXCEPTION:
                                showErrorDialog(
                                        context.getString(R.string.dialog_title_connection_error),
                                        context.getString(R.string.dialog_message_error_others));
                                break;
                            case ERROR_SERVER_RESPONSE:
                                showErrorDialog(
                                        context.getString(R.string.dialog_title_connection_error),
                                        lastError.errorMessage);
                                break;
                            case ERROR_SYSTEM_MAINTENANCE:
                                showMaintenanceDialog(lastError.errorDetail, lastError.errorMessage);
                                break;
                            case ERROR_FORCE_UPDATE:
                                showForceUpdateDialog(lastError.errorMessage, lastError.errorDetail);
                                break;
                            case ERROR_OPTIONAL_UPDATE:
                                showOptionalUpdateDialog(lastError.errorMessage,
                                        lastError.errorDetail, -1);
                                break;
                            case ERROR_UNSUPPORTED:
                                if (getActivity() instanceof BaseActivity && isResumed()) {
                                    ((BaseActivity) getActivity()).showUnsupportedDeviceFaqDialog(null);
                                }
                                break;
                            case ERROR_UNSUPPORTED_EXCEPTED:
                                showExceptedDeviceDialog(!TextUtils.isEmpty(lastError.errorMessage) ?
                                        lastError.errorMessage
                                        : context.getString(R.string.dialog_message_error_device_excepted));
                                break;
                            case ERROR_UNSUPPORTED_OS_VERSION:
                                showExceptedDeviceDialog(!TextUtils.isEmpty(lastError.errorMessage) ?
                                        lastError.errorMessage
                                        : context.getString(R.string.dialog_message_error_os_version));
                            default:
                                break;
                        }
                    } finally {
                        running = false;
                    }
                }
            });
        }

        @Override
        public void run() {
            // Runs these steps in order: stop if cancelled, log in if no app-front token is
            // stored, sign in when credentials were set, request the device check or registration,
            // and then start the download or report the problem. Each failure stops the row and
            // cancels the waiting tasks.
            running = true;
            if (cancelled) {
                running = false;
                return;
            }
            // login check and retry
            LoginHelper helper = new LoginHelper(taskContext);
            // An empty token triggers helper.login first, and a result other than SUCCESS ends the
            // task through showError.
            if (TextUtils.isEmpty(PreferenceStore.getAppFront2Token(taskContext))) {
                LoginHelper.LoginResult result = helper.login();
                if (cancelled) {
                    running = false;
                    return;
                }
                if (result != LoginHelper.LoginResult.SUCCESS) {
                    markStopped();
                    showError(result, helper.getLastError());
                    cancelAllTasks();
                    return;
                }
            }
            if (mailAddress != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(taskContext);
                String address = prefs.getString("key_alvono_member_mail_address", null);
                LoginHelper.LoginResult result = helper.signIn(address, mailAddress, "MAILADDRESS",
                        useMailAuth);
                if (cancelled) {
                    running = false;
                    return;
                }
                // ERROR_ACCOUNT_FAILED reopens the login dialog with queueLoginCallback and the
                // failure hint, and other failures go through showError. Both are skipped when the
                // fragment is not resumed.
                if (result != LoginHelper.LoginResult.SUCCESS) {
                    markStopped();
                    if (isResumed()) {
                        if (result == LoginHelper.LoginResult.ERROR_ACCOUNT_FAILED) {
                            showLoginDialog(queueLoginCallback, true);
                        } else {
                            showError(result, helper.getLastError());
                        }
                    }
                    cancelAllTasks();
                    running = false;
                    return;
                }
            }
            // request
            String session = PreferenceStore.getFrontSession(taskContext);
            // The request runs on this worker thread, and the type of the result selects the
            // branch below.
            final ApiResult result;
            if (pendingCancel) {
                result = AppFrontApiHelper.request(taskContext, new DeviceRegisterRequest(taskContext, session, true));
            } else {
                result = AppFrontApiHelper.request(taskContext, new CloudDevicesRequest(taskContext, session, true));
            }

            if (cancelled) {
                running = false;
                return;
            }
            // The finally block clears running on every path out of the result handling.
            try {
                if (result instanceof DeviceCheckResponse) {
                    // deviceCheck response
                    boolean downloadable = ((DeviceCheckResponse) result).isRegistered();
                    // A registered device starts the download at once. running is cleared before
                    // startNextTask so the next queued task can begin.
                    if (downloadable) {
                        startSingleDownload(downloadInfo);
                        running = false;
                        startNextTask();
                        return;
                    } else {
                        if (isResumed()) {
                            showErrorDialog(
                                    context.getString(R.string.dialog_title_connection_error),
                                    context.getString(R.string.dialog_message_error_others));
                        }
                        markStopped();
                        cancelAllTasks();
                        return;
                    }
                } else if (result instanceof DeviceResponse) {
                    // FP申請結果取り込み
                    DeviceInfo deviceInfo = ((DeviceResponse) result).getDeviceInfo();
                    // Granted rights start the download. A register action asks the user through
                    // confirmFpDownload while resumed, or stops and clears the queue otherwise.
                    // Anything else, including a null deviceInfo, is reported as the device limit
                    // being reached.
                    if (deviceInfo != null && deviceInfo.isRightsStatus()) {
                        startSingleDownload(downloadInfo);
                        running = false;
                        startNextTask();
                        return;
                    } else if (deviceInfo != null && deviceInfo.isRegisterAction()) {
                        // FP申請の確認
                        if (isResumed()) {
                            confirmFpDownload(downloadInfo);
                        } else {
                            markStopped();
                            cancelAllTasks();
                        }
                    } else {
                        // ダイアログ表示
                        if (isResumed()) {
                            showDeviceLimitOverDialog();
                        }
                        markStopped();
                        cancelAllTasks();
                        return;
                    }
                } else if (result instanceof FailureResponse) {
                    // 汎用エラー処理
                    markStopped();
                    cancelAllTasks();
                    // The row is stopped and the queue cleared before isResumed is checked, so a
                    // failure in the background ends the batch without a dialog. Member errors
                    // reopen the login dialog, and known codes get their own dialogs posted to the
                    // handler, with default texts when the message is empty.
                    final FailureResponse failure = (FailureResponse) result;
                    if (!isResumed()) {
                        return;
                    }
                    if (failure.isMemsError()) {
                        // ログイン画面表示
                        showLoginDialog(queueLoginCallback, false);
                    } else if (failure.isError10401()) {
                        // メンテナンス
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                showMaintenanceDialog(failure.getCode(), failure.getMessage());
                            }
                        });
                    } else if (failure.isError10301()) {
                        // デバイス未対応
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                String message = failure.getMessage();
                                if (TextUtils.isEmpty(message)) {
                                    message = context.getString(R.string.dialog_message_error_device_excepted);
                                }
                                showExceptedDeviceDialog(message);
                            }
                        });
                    } else if (failure.isError10402()) {
                        // os version up
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                String message = failure.getMessage();
                                if (TextUtils.isEmpty(message)) {
                                    message = context.getString(R.string.dialog_message_error_os_version);
                                }
                                showExceptedDeviceDialog(message);
                            }
                        });
                    } else {
                        // エラーダイアログを表示
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(
                                        context.getString(R.string.dialog_title_connection_error),
                                        failure.getMessage());
                            }
                        });
                    }
                    return;
                } else if (result instanceof ApiError) {
                    // 通信エラー
                    markStopped();
                    cancelAllTasks();
                    if (isResumed()) {
                        final ApiError apiError = (ApiError) result;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // ApiError status codes map to dialogs: -11 unsupported device,
                                // -10 optional update with id 13, -9 forced update, -8 and -2
                                // timeout, -5 offline, -1 socket timeout, and anything else the
                                // generic error. The network cases use id 12 for a retry.
                                switch (apiError.getStatusCode()) {
                                    case -11:
                                        if (getActivity() instanceof BaseActivity && isResumed()) {
                                            ((BaseActivity) getActivity()).showUnsupportedDeviceFaqDialog(null);
                                        }
                                        break;
                                    case -10:
                                        showOptionalUpdateDialog(
                                                taskContext.getString(R.string.dialog_message_error_optional_update),
                                                apiError.getUrl(),
                                                13);
                                        break;
                                    case -9:
                                        showForceUpdateDialog(
                                                taskContext.getString(R.string.dialog_message_error_force_update),
                                                apiError.getUrl());
                                        break;
                                    case -8:
                                    case -2:
                                        showTimeOutDialog(12);
                                        break;
                                    case -5:
                                        showOfflineDialog(12);
                                        break;
                                    case -1:
                                        showSocketTimeOutDialog(12);
                                        break;
                                    default:
                                        showErrorDialog(
                                                context.getString(R.string.dialog_title_connection_error),
                                                context.getString(R.string.dialog_message_error_others));
                                        break;
                                }
                            }
                        });
                    }

                } else {
                    // Any other result type also stops the batch and shows the generic error when
                    // resumed.
                    markStopped();
                    cancelAllTasks();
                    // 未知のエラー
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed()) {
                                showErrorDialog(
                                        context.getString(R.string.dialog_title_connection_error),
                                        context.getString(R.string.dialog_message_error_others));
                            }
                        }
                    });
                }
            } finally {
                running = false;
            }
        }
    }

    public void updateLastUpdatedText() {
        // The pattern yyyy/M/d HH:mm gives month and day without a leading zero and hours as two
        // digits in 24-hour form. SimpleDateFormat uses the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/M/d HH:mm");
        Date date = new Date();
        listAdapter.setPurchaseUpdatedDate(simpleDateFormat.format(date));
    }
}
