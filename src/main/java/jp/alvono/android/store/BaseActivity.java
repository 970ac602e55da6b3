package jp.alvono.android.store;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.Dialog;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import java.util.ArrayList;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.LoginDialogFragment;
import jp.alvono.android.store.fcm.FcmUtils;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.fragment.InformationDetailFragment;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.fragment.NavigationFragment;
import jp.alvono.android.store.fragment.PlayerFragment;
import jp.alvono.android.store.fragment.StoreGenreWebFragment;
import jp.alvono.android.store.fragment.StoreRankingFragment;
import jp.alvono.android.store.fragment.WishItemActions;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.ksd.KsdDatabaseHelper;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.mediaservice.IMediaService;
import jp.alvono.android.store.mediaservice.MediaServiceCallback;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.service.ConnectionServiceCallback;
import jp.alvono.android.store.service.IConnectionService;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.widget.KsdActionProvider;
import jp.alvono.android.store.widget.RcSearchView;

public class BaseActivity extends SherlockFragmentActivity
        implements View.OnClickListener, MyArtistRegisterDialogFragment.MyArtistRegisterListener {

    /**
     * ロックオブジェクト.
     */
    private static Object lock = new Object();

    /**
     * TAG
     */
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * アプリインデックスURI.
     */
    private static final Uri appIndexUri = Uri.parse("android-app://jp.alvono.android.store/appindex");

    private String pendingUrl;

    private static boolean onPushFlag = false;

    public static boolean discountBackPending = false;

    /**
     * 現在のfragment
     */
    protected WishItemActions currentFragment;
    protected WishItemActions playerFragment;

    /**
     * 表示しているDialogFragment
     */
    protected DialogFragment dialogFragment;

    protected boolean isRefreshPending = false;

    protected boolean busy = false;

    /**
     * DrawerLayout
     */
    protected DrawerLayout drawerLayout;

    /**
     * ナビゲーションドロワーの開閉を管理
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * ナビゲーションフラグメント
     */
    private NavigationFragment navigationFragment;

    /**
     * ダウンロードボタン
     */
    protected KsdActionProvider downloadBadge;

    /**
     * 検索バー
     */
    protected RcSearchView searchView;

    /**
     * KSD管理クラスのインスタンス
     */
    protected KsdDatabaseHelper ksdManager;

    /**
     * お知らせの取得用クラス
     */
    protected InformationLoader informationManager;

    /**
     * MediaService IF
     */
    protected IMediaService mediaService;

    /**
     * ConnectionService IF
     */
    private IConnectionService mediaServiceBinder;

    private PopupWindow popupWindow;

    /**
     * 早送り・巻き戻しボタンの押下状態
     */
    protected boolean forwardPressed;
    protected boolean rewindPressed;
    protected boolean seeking;
    protected boolean enableFragmentSwitch = true;

    protected boolean callbackRegistered = false;

    public static boolean featureEnabled = false;
    public boolean isStoppedByAlarm = false;

    private boolean backStackEnabled = false;

    protected Uri dataUri;

    protected String filePath = null;

    protected Uri deepLinkUri = null;

    protected LinearLayout bottomBar = null;

    protected RelativeLayout miniPlayerBar = null;

    protected RelativeLayout footerLayout = null;

    protected TextView titleView = null;
    protected TextView subtitleView = null;
    protected ImageView jacketImage = null;
    protected ImageView iconView1 = null;
    protected ImageView iconView2 = null;
    protected ImageView iconView3 = null;

    protected ImageView backIcon = null;

    protected ImageView homeIcon = null;

    protected boolean canNavigate = true;

    private Dialog pendingDialog;

    public static boolean isAppInForeground = false;

    private String affiliateCode = null;

    public static boolean fromPushSettings = false;

    public static boolean isPlayerVisible = false;

    protected boolean dialogShown = false;

    protected AnalyticsTracker tracker;

    private long lastCheckTime = 0;

    protected boolean locked = false;

    protected TextView badgeView = null;
    protected RcSearchView fullSearchView = null;
    protected ImageView downloadIcon = null;
    protected LinearLayout contentLayout = null;
    protected RelativeLayout bottomContainer = null;

    private String tempKey; // ログイン用の一時キー
    private BroadcastReceiver broadcastReceiver;

    /**
     * 未ダウンロード件数の更新を受信する
     */
    private BroadcastReceiver downloadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("jp.alvono.android.store.ksd.download.UPDATE_NOT_DOWNLOAD_COUNT".equals(intent.getAction())) {
                // A missing count extra is treated as 0.
                int count = intent.getIntExtra("extra_not_download_count", 0);
                // The badge may not exist yet, and the count is dropped until it does.
                if (BaseActivity.this.downloadBadge != null) {
                    BaseActivity.this.downloadBadge.setNotDownloadCount(count);
                }
            }
        }
    };

    /**
     * ConnectionServiceとの接続
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A null binder tells onNewIntent that the login check must wait for the next
            // onServiceConnected.
            BaseActivity.this.mediaServiceBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            BaseActivity.this.mediaServiceBinder = IConnectionService.Stub.asInterface(binder);
            Logger.logDebug(BaseActivity.TAG,
                    "connected " + name.getShortClassName() + " to " + BaseActivity.this.getClass().getSimpleName());
            try {
                // The callback is registered before checkLoginState, so a result produced by the
                // check has a receiver.
                BaseActivity.this.mediaServiceBinder.registerCallback(BaseActivity.this.connectionCallback);
                BaseActivity.this.checkLoginState();
            } catch (RemoteException e) {
                Logger.logWarningException(BaseActivity.TAG, e);
            }
        }
    };

    /**
     * ConnectionServiceからの通知
     */
    private ConnectionServiceCallback.Stub connectionCallback = new ConnectionServiceCallback.Stub() {
        // Unlike onInformationLoaded, this runs its work directly on the calling binder thread and
        // does not post it to the UI thread.
        @Override
        public void onLoginResult(int code, String key, String title, String message) throws RemoteException {
            BaseActivity.this.onLoginResult(code, title, message);
            BaseActivity.this.updateLoginState();
        }

        @Override
        public void onInformationLoaded() throws RemoteException {
            // Fragment work is posted with runOnUiThread because these callbacks arrive off the
            // main thread.
            final Fragment fragment = BaseActivity.this.getSupportFragmentManager().findFragmentByTag("information_push");
            if (fragment != null && fragment instanceof InformationDetailFragment) {
                Logger.logDebug(BaseActivity.TAG, "push information load finished.");
                BaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((InformationDetailFragment) fragment).refreshInformation();
                    }
                });
            } else if (BaseActivity.this.informationManager.hasAnnouncement()) {
                Logger.logDebug(BaseActivity.TAG, "announcement found.");
                BaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.this.refreshBadgeCount();
                        if (BaseActivity.this.canShowAnnouncement()) {
                            BaseActivity.this.showAnnouncement();
                        }
                    }
                });
            }
            // The home fragment is always updated, whichever branch above ran.
            BaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (BaseActivity.this.currentFragment instanceof HomeFragment) {
                        ((HomeFragment) BaseActivity.this.currentFragment).setInformation(BaseActivity.this.informationManager);
                    }
                }
            });
        }

        @Override
        public void onLoginStateChanged() throws RemoteException {
            BaseActivity.this.updateLoginState();
        }

        @Override
        public void onMemberInfoLoaded(Member member, boolean changed) throws RemoteException {
            BaseActivity.this.onMemberInfoLoaded(member, changed);
        }

        @Override
        public void onMemberInfoLoadStarted() throws RemoteException {
            Logger.logDebug(BaseActivity.TAG, "onMemberInfoLoadStarted");
            BaseActivity.this.onMemberInfoLoadStarted();
        }

        @Override
        public void onMemberInfoLoadFailed() throws RemoteException {
            Logger.logDebug(BaseActivity.TAG, "onMemberInfoLoadFailed");
            BaseActivity.this.onMemberInfoLoadFailed();
        }

        @Override
        public void onMemberInfoChanged(Member member, String title, String message) throws RemoteException {
            Logger.logDebug(BaseActivity.TAG, "onMemberInfoChanged");
            BaseActivity.this.onMemberInfoChanged(member, title, message);
        }
    };

    /**
     * ダイアログのボタン押下を処理する
     */
    private BaseDialogFragment.DialogListener dialogListener = new BaseDialogFragment.DialogListener() {
        @Override
        public void onPositiveClick(DialogFragment fragment, Bundle bundle, int requestCode) {
            switch (requestCode) {
                case 2:
                case 3:
                case 1003:
                    BaseActivity.this.onErrorDialogPositive();
                    break;
                case 4:
                    BaseActivity.this.handleUrl(BaseActivity.this.pendingUrl);
                    BaseActivity.this.reload();
                    break;
                case 1001:
                    BaseActivity.this.reload();
                    break;
                case 1002:
                case 1013:
                    BaseActivity.this.openBrowser(ExternalUrls.getSupportUrl(BaseActivity.this.getApplicationContext()));
                    break;
                case 1004:
                    BaseActivity.this.handleUrl(BaseActivity.this.pendingUrl);
                    BaseActivity.this.reload();
                    break;
                case 1011:
                    BaseActivity.this.openBrowser(BaseActivity.this.pendingUrl);
                    break;
                default:
                    break;
            }
            // Every positive click dismisses the dialog after its action, including unknown
            // request codes.
            fragment.dismiss();
        }

        @Override
        public void onNegativeClick(DialogFragment fragment, Bundle bundle, int requestCode) {
            switch (requestCode) {
                case 2:
                case 3:
                    BaseActivity.this.onErrorDialogNegative();
                    break;
                case 5:
                case 1005:
                    BaseActivity.this.handleUrl(BaseActivity.this.pendingUrl);
                    break;
                case 11:
                    BaseActivity.this.handleNegativeRetry();
                    break;
                case 21:
                    BaseActivity.this.reload();
                    break;
                case 432:
                    LoginLauncher.start(BaseActivity.this, 4);
                    break;
                case 1003:
                    BaseActivity.this.openBrowser(ExternalUrls.getSupportUrl(BaseActivity.this.getApplicationContext()));
                    break;
                case 1009:
                    BaseActivity.this.onErrorDialogNegative();
                    break;
                case 1010:
                    BaseActivity.this.onErrorDialogNegative();
                    break;
                default:
                    break;
            }
            fragment.dismiss();
        }

        @Override
        public void onNeutralClick(DialogFragment fragment, Bundle bundle, int requestCode) {
            fragment.dismiss();
        }

        @Override
        public void onCancel(DialogFragment fragment, Bundle bundle, int requestCode) {
            // A cancel can arrive when the fragment can no longer be dismissed. The failure is
            // only logged, so the callback never throws.
            try {
                fragment.dismiss();
            } catch (Exception e) {
                Logger.logWarningException(BaseActivity.TAG, e);
            }
        }
    };

    /**
     * MediaServiceとの接続
     */
    protected ServiceConnection mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.logDebug(BaseActivity.TAG, "onServiceConnected");
            BaseActivity.this.mediaService = IMediaService.Stub.asInterface(binder);
            BaseActivity.this.onMediaServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BaseActivity.this.mediaService = null;
            Logger.logDebug(BaseActivity.TAG, "onServiceDisconnected");
        }
    };

    /**
     * 押下中は早送り(1)・巻き戻し(2)を繰り返す
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The loop ends only when forwardPressed is cleared elsewhere. Each
                            // message starts a new thread, so two messages during one press run
                            // two loops.
                            while (BaseActivity.this.forwardPressed) {
                                try {
                                    // seeking is only ever set to true here.
                                    BaseActivity.this.seeking = true;
                                    Logger.logDebug(BaseActivity.TAG, "forward");
                                    BaseActivity.this.seekForward();
                                    // A 300 ms pause gives about three seek steps per second, 1000
                                    // / 300 ≈ 3.3. An interrupt is logged and the loop carries on.
                                    Thread.sleep(300L);
                                } catch (InterruptedException e) {
                                    Logger.logErrorException(BaseActivity.TAG, e);
                                }
                            }
                        }
                    }).start();
                    break;
                case 2:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (BaseActivity.this.rewindPressed) {
                                try {
                                    BaseActivity.this.seeking = true;
                                    Logger.logDebug(BaseActivity.TAG, "reverse");
                                    BaseActivity.this.seekBackward();
                                    Thread.sleep(300L);
                                } catch (InterruptedException e) {
                                    Logger.logErrorException(BaseActivity.TAG, e);
                                }
                            }
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * MediaServiceからのイベントをUIスレッドで処理する
     */
    protected MediaServiceCallback.Stub mediaServiceCallback = new MediaServiceCallback.Stub() {
        @Override
        public void onMediaServiceEvent(final MediaServiceEvent event) throws RemoteException {
            // Events are posted to the handler, which is created with the activity on the main
            // thread, so handleMediaServiceEvent always runs on the UI thread.
            BaseActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.this.handleMediaServiceEvent(event);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme must be set before super.onCreate for it to apply to the window.
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(bundle);

        // DeviceInfo is created once per process and reused by later activities.
        if (!DeviceInfo.isCreated()) {
            DeviceInfo.createInstance2(this);
        }

        Fabric.with(this, new Crashlytics());

        reportUserIdentifiers();

        ksdManager = new KsdDatabaseHelper(getApplicationContext());
        informationManager = new InformationLoader(getApplicationContext());

        registerMediaReceiver();

        tempKey = getIntent().getStringExtra("tmpkey");
        // An already assigned tracker is kept.
        if (tracker == null) {
            tracker = AnalyticsTracker.getInstance();
        }
        logAppIndexReferrer(getIntent());
        Log.v(TAG, "handel create");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The lookup runs only once. Layouts without drawer_layout leave it null, and the home
        // button state is then set to false.
        if (drawerLayout == null) {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_menu);
            if (navigationFragment != null) {
                navigationFragment.setDrawerLayout(drawerLayout);
            }
        }

        if (drawerLayout != null && drawerToggle == null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.drawable.ic_drawer_transparent, 0, 0) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    if (drawerLayout != null) {
                        // The drawer is unlocked again every time it closes.
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    AnalyticsTracker.getInstance().trackScreen("NavigationFragment");
                    if (((currentFragment instanceof StoreRankingFragment)
                            || (currentFragment instanceof StoreGenreWebFragment))) {
                        // Opening the drawer over the ranking or genre screens clears the static
                        // onPushFlag.
                        onPushFlag = false;
                    }
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);
            drawerLayout.setScrimColor(getResources().getColor(R.color.navigation_scrim_color));
        }
        if (drawerToggle != null) {
            // syncState is called in onPostCreate so the toggle indicator matches the drawer state
            // after a restore.
            drawerToggle.syncState();
        }

        setHomeButtonState((drawerLayout != null) ? true : false);
    }

    protected void applyOrientation() {
        // Tablets are fixed to landscape and other devices to portrait. The orientation is
        // requested before the content view is set.
        if (isTablet() == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_base);
    }

    @Override
    protected void onStart() {
        // The mini player and search views are set up before super.onStart.
        initMiniPlayerViews();
        initSearchLayout();

        super.onStart();

        Intent connectIntent = new Intent(this, ConnectionService.class);
        connectIntent.setAction("jp.alvono.android.store.service.ConnectionService.BIND");
        // BIND_AUTO_CREATE starts the service if needed. Callback registration and the login check
        // wait for onServiceConnected.
        bindService(connectIntent, connection, Context.BIND_AUTO_CREATE);

        bindMediaService();

        // 未ダウンロード件数の更新を受信する
        final IntentFilter filter = new IntentFilter("jp.alvono.android.store.ksd.download.UPDATE_NOT_DOWNLOAD_COUNT");
        registerReceiver(downloadCountReceiver, filter);

        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }

        // The push prompt logic runs only while isAppInForeground is false, and only when the
        // prompt is not due or the next-time flag is not set.
        if ((isAppInForeground == false)
                && ((shouldShowOnPushDialog() == false) || (isNextTimeFlagSet() == false))) {
            // 通知が無効な場合はダイアログを表示する(設定画面では表示しない)
            boolean isEnableNotification = FcmUtils.isAnyNotificationEnabled(this);
            // The settings screen never shows this dialog, even with notifications disabled.
            if ((isEnableNotification == false) && !(this instanceof SettingsActivity)) {
                showOnPushDialogFromPrefs();
            }

            if (getApplicationContext() != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor edit = preferences.edit();
                // The flag is stored as the string "false", not as a boolean, so readers must use
                // getString. commit writes it synchronously.
                edit.putString("flag_on_push_notinext_time", "false");
                edit.commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshBadgeCount();
        if (null != navigationFragment) {
            navigationFragment.refreshMenu();
        }
        // backStackEnabled is true only between onResume and onPause.
        backStackEnabled = true;

        enableMediaStateEvents();

        if ((this instanceof StoreActivity) || (this instanceof StoreTrackArtistActivity)) {
            if (LoginHelper.isLoggedIn(getApplicationContext()) == false) {
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("key_store_login_dialog", false) == true) {
                }
            } else {
                if (canNavigate == true) {
                }
            }
        }
        PlayerFragment.updateStartCount(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        backStackEnabled = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent always replaces the key, and the replacement may be null.
        tempKey = intent.getStringExtra("tmpkey");
        // A non-empty key closes any open login dialog.
        if (!TextUtils.isEmpty(tempKey)) {
            LoginDialogFragment.dismissLoginDialog(getSupportFragmentManager());
        }

        // If the service is already bound, onServiceConnected will not run again, so the login
        // check for a new key is made here.
        if ((mediaServiceBinder != null) && (!TextUtils.isEmpty(tempKey))) {
            Logger.logDebug(TAG, "ConnectionService is already connected.");
            checkLoginState();
        }

        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            // Only a megaplus scheme with the member host is tracked. A null scheme is skipped.
            if ((scheme != null)
                    && scheme.equals(getString(R.string.scheme_megaplus))
                    && getString(R.string.host_megaplus_member).equals(uri.getHost())) {
                AnalyticsTracker.getInstance().trackEvent("scheme", "member", "", 0);
            }
        }
    }

    /**
     * Activity-to-activity navigation goes through this override. The result decides how the
     * launch happens. True means startActivityForResult with request 0, so the launched screen can
     * hand an intent back through onActivityResult. False means the plain super.startActivity.
     */
    @Override
    public void startActivity(Intent intent) {
        Logger.logDebug(TAG, "startActivity");
        // アプリインデックスから起動された場合は結果付きで起動する
        if ((getIntent() != null) && ("android.intent.action.VIEW".equals(getIntent().getAction()))
                && (getIntent().getData() != null)
                && getIntent().getData().getScheme().equals(getString(R.string.scheme_appindex))) {
            startActivityForResult(intent, 0);
        } else if ((getIntent() != null) && getIntent().getBooleanExtra("push_my_artist", false)) { // マイアーティスト登録プッシュからの起動時も結果付きで起動する
            startActivityForResult(intent, 0);
        } else {
            boolean result = true;

            // Intents without an explicit component never get type routing and always use the
            // plain launch.
            if (intent.getComponent() != null) {
                // 自分のactivityのタイプを取得する
                int myType = getCurrentActivityType();
                Logger.logDebug(TAG, "myType = " + myType);

                // 目的のActivityタイプ取得する
                int dstType = getActivityType(intent.getComponent());

                if (dstType != 0) {
                    Logger.logDebug(TAG, "dstType = " + dstType);
                    if (dstType == 400) {
                        ComponentName component = intent.getComponent();
                        ComponentName thisComponent = getComponentName();
                        if (thisComponent.equals(component)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            result = false;
                        }
                    } else if (myType == 200) {
                        // Going from one laying screen to a different laying screen finishes this
                        // one first, so only one laying screen stays in the stack. Reopening the
                        // same laying screen keeps it and uses SINGLE_TOP.
                        if (dstType == 200) {
                            ComponentName component = intent.getComponent();
                            ComponentName thisComponent = getComponentName();
                            if (!thisComponent.equals(component)) {
                                finish();
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            result = false;
                        } else if (dstType == 300) {
                            // 結果付きで起動する
                        } else if (dstType == 100) {
                            // Going from a laying screen to home finishes the laying screen first.
                            finish();
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            result = false;
                        } else {
                            result = false;
                        }
                    } else if (myType == 300) {
                        if ((dstType == 300) || (dstType == 200) || (dstType == 100)) {
                            ComponentName component = intent.getComponent();
                            ComponentName thisComponent = getComponentName();
                            // Relaunching the same component from an ordinary screen reuses the
                            // top instance instead of adding a copy.
                            if (thisComponent.equals(component)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                result = false;
                            } else if (intent.getBooleanExtra("stack", false)) {
                                // A "stack" extra brings an existing instance to the front, and
                                // the launch is still made for result.
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            } else if (this instanceof InformationActivity && !intent.hasExtra("finish_info")) {
                                discountBackPending = true;
                                String action = intent.getAction();

                                if (action != null && (action.equals("jp.alvono.android.store.MyPageActivity.START_MYPAGE_ALBUM")
                                        || action.equals("jp.alvono.android.store.MyPageActivity.START_MYPAGE"))) {
                                    isPlayerVisible = true;
                                }
                                // This applies when the extra is absent or true; only an explicit
                                // false skips it. The three list and feature actions are never
                                // marked NO_HISTORY, and a null action is never marked either.
                                if (!intent.hasExtra("key_value_no_history")
                                        || intent.getBooleanExtra("key_value_no_history", false)) {
                                    if (action != null && !action.equals("action_start_ranking_list")
                                            && !action.equals("action_start_genre_list")
                                            && !action.equals("action_start_store_feature")) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    }
                                    intent.putExtra("show_top_page", false);
                                }
                                // The player is not started from here. The intent is returned as
                                // this screen's result and this screen finishes. The parent's
                                // onActivityResult then starts it.
                                if (MusicPlayerActivity.class.getName().equals(intent.getComponent().getClassName())) {
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    return;
                                } else {
                                    result = false;
                                }
                            } else {
                                // "finish_info" set to true from any screen other than
                                // InformationActivity finishes this screen before the plain
                                // launch.
                                if (intent.hasExtra("finish_info")
                                        && intent.getBooleanExtra("finish_info", false)
                                        && !(this instanceof InformationActivity)) {
                                    finish();
                                    result = false;
                                } else if (!isPlayerVisible) {
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    return;
                                } else {
                                    result = false;
                                }
                            }
                        } else {
                            result = false;
                        }
                    } else if (myType == 100) {
                        if (dstType == 300) {
                            // 結果付きで起動する
                        } else if (dstType == 100) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            result = false;
                        } else {
                            result = false;
                        }
                    } else if (myType == 400) {
                        // An isolate screen never opens a different screen on top of itself. It
                        // returns the intent with result code 2 and finishes, and the parent
                        // starts it from onActivityResult.
                        ComponentName thisComponent = getComponentName();
                        ComponentName component = intent.getComponent();
                        if (!thisComponent.equals(component)) {
                            setResult(2, intent);
                            finish();
                            return;
                        } else {
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }

            // A "finish_info" launch from outside InformationActivity also closes whatever
            // InformationActivity is currently shown. A launch of InformationActivity from itself
            // leaves it alone.
            if ((this instanceof InformationActivity) && (intent.getComponent() != null)
                && (InformationActivity.class.getName().equals(intent.getComponent().getClassName()))) {
                // nothing to do
            } else if (intent.getBooleanExtra("finish_info", false) && !(this instanceof InformationActivity)) {
                refreshLibrary();
            }

            if (result == true) {
                startActivityForResult(intent, 0);
            } else  {
                super.startActivity(intent);
            }
        }
    }

    /**
     * 表示中のInformationActivityを終了する.
     */
    private void refreshLibrary() {
        // With no InformationActivity shown, there is nothing to close.
        if (InformationActivity.currentActivity == null) {
            return;
        }
        InformationActivity.currentActivity.finish();
    }

    /**
     * メタデータからActivityのタイプを取得する.
     * 100: home, 200: laying, 400: isolate, それ以外は300
     */
    private int getActivityType(ComponentName name) {
        // The default is 300. It is used when the metadata, the type key or a known value is
        // missing, and also when the package lookup fails. So the result is always 100, 200, 300
        // or 400.
        int result = 300;
        ActivityInfo info;
        try {
            // Without GET_META_DATA, ActivityInfo.metaData is not filled in, and every activity
            // would read as 300.
            info = getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
            if (info != null) {
                if (info.metaData != null) {
                    String str = info.metaData.getString(getString(R.string.key_type));
                    if (str != null) {
                        if (str.equals(getString(R.string.type_home))) {
                            result = 100;
                        } else if (str.equals(getString(R.string.type_laying))) {
                            result = 200;
                        } else if (str.equals(getString(R.string.type_isolate))) {
                            result = 400;
                        } else {
                            result = 300;
                        }
                    } else {
                        result = 300;
                    }
                } else {
                    result = 300;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarningException(TAG, e);
            result = 300;
        }

        return result;
    }

    private int getCurrentActivityType() {
        return getActivityType(this.getComponentName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug(TAG, "onActivityResult: data = " + data);
        int myType = getCurrentActivityType();
        // Request 999 carries speech recognizer output. Only the first candidate is used, and an
        // empty one starts no search.
        if ((999 == requestCode) && (RESULT_OK == resultCode)) {
            ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String query = new String();
            if (text != null && text.size() > 0) {
                query = text.get(0);
                if (!TextUtils.isEmpty(query)) {
                    Intent searchIntent = new Intent(this, SearchActivity.class);
                    searchIntent.putExtra(SearchManager.QUERY, query.toString());
                    searchIntent.putExtra("search_type", 0);
                    startActivity(searchIntent);

                    if (!(this instanceof SearchActivity)) {
                        AnalyticsTracker.getInstance().trackScreen("Search_Voice");
                    }
                }
            }
        } else if ((2 == resultCode) || (myType != 0)) { // 自分のActivityをfinishするとデータにActivityがセットされている
            if (data != null) {
                ComponentName name = data.getComponent();
                if (name != null) {
                    String packageName = name.getPackageName();
                    // Intents that name another package are not started and fall through to super.
                    if (packageName.equals(getPackageName())) {
                        startActivity(data);
                        return;
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
