/*
 * Serves as the base activity for the app's screens: it binds the connection and media services,
 * routes every activity launch, hosts the navigation drawer, mini player bar and shared dialogs,
 * and turns incoming intents and URIs into screen launches and analytics events. Each onStart
 * binds the connection service, and its callback drives login checks, the information popup and
 * the error or update dialogs. Playback events go from the media service callback to seekHandler,
 * are rebroadcast app-wide by broadcastMediaEvent, and reach the receiver that each instance
 * registers in onCreate, which updates SessionState and the mini player views. The overridden
 * startActivity and onActivityResult work as a pair, using a type read from each activity's
 * metadata to decide between a plain start, a start for result, or finishing and handing the
 * intent back to the caller. Static flags such as onPushFlag, isAppInForeground, featureEnabled
 * and isPlayerVisible are shared by all instances.
 */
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
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.ParseException;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.activity.transition.MiniPlayerTransition;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.AndroidAppUri;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.List;
import jp.alvono.android.lib.recometalibrary.metadata.AlvoNoMediaMetadataRetrieverWrapper;
import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetrieverImpl;
import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;
import jp.alvono.android.store.alarm.AlarmScreenActivity;
import jp.alvono.android.store.alarm.AlarmScreenReleaseActivity;
import jp.alvono.android.store.alarm.ranking.AlarmRankingScreenActivity;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.KpiRequest;
import jp.alvono.android.store.conn.auth.AuthPreferences;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.fcm.FcmRegistrationHelper;
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.fragment.BaseListFragment;
import jp.alvono.android.store.fragment.BasePreferenceFragment;
import jp.alvono.android.store.fragment.EqualizerCustomFragment;
import jp.alvono.android.store.fragment.InformationListFragment;
import jp.alvono.android.store.fragment.LibraryFragment;
import jp.alvono.android.store.fragment.LibraryPager;
import jp.alvono.android.store.fragment.MyArtistListFragment;
import jp.alvono.android.store.fragment.MyDiscountAlbumListFragment;
import jp.alvono.android.store.fragment.PlayerEqualizerCustomFragment;
import jp.alvono.android.store.fragment.PlayerPager;
import jp.alvono.android.store.fragment.SettingsFragment;
import jp.alvono.android.store.fragment.SnsFeedFragment;
import jp.alvono.android.store.fragment.StoreAlbumFragment;
import jp.alvono.android.store.fragment.StoreFeatureWebFragment;
import jp.alvono.android.store.fragment.StoreGenrePushFragment;
import jp.alvono.android.store.fragment.StoreGenreRankingFragment;
import jp.alvono.android.store.fragment.StorePager;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.fragment.VideoFragment;
import jp.alvono.android.store.fragment.WishListFragment;
import jp.alvono.android.store.fragment.alarm.AlarmDetailFragment;
import jp.alvono.android.store.fragment.alarm.AlarmListFragment;
import jp.alvono.android.store.fragment.alarm.AlarmScreenFragment;
import jp.alvono.android.store.fragment.alarm.SoundAlbumTrackListFragment;
import jp.alvono.android.store.fragment.alarm.SoundPager;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingDetailFragment;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingListFragment;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingScreenFragment;
import jp.alvono.android.store.information.Information;
import jp.alvono.android.store.ksd.KsdLoaderService;
import jp.alvono.android.store.ksd.download.DownloadService;
import jp.alvono.android.store.media.ArtistIdCache;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.cache.VideoLibrary;
import jp.alvono.android.store.media.library.MediaLibraryUpdater;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.mediaservice.MediaStateControlEventReceiver;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.InquiryHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.SessionState;
import org.json.JSONObject;

/**
 * Acts as the click listener for the mini player and sound-search views, and as the listener that
 * showMyArtistRegisterDialog hands to the register dialog.
 */
public class BaseActivity extends SherlockFragmentActivity
        implements View.OnClickListener, MyArtistRegisterDialogFragment.RegisterListener {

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

    /**
     * Static and shared by all instances. showFragmentWithBackStack sets it for any tag other than
     * StorePager.TAG and clears it for that tag, the drawer listener clears it when the drawer
     * opens over a ranking or genre fragment, and showStorePage reads and clears it when the same
     * ranking or genre tab is requested again.
     */
    private static boolean onPushFlag = false;

    /**
     * Static. startActivity sets it when an InformationActivity routes a launch without
     * finish_info, and onBackPressed spends it so that backing out of a
     * MyDiscountAlbumListFragment finishes the activity instead of popping.
     */
    public static boolean discountBackPending = false;

    /**
     * 現在のfragment
     */
    protected WishItemActions currentFragment;
    /**
     * Holds the last PlayerFragment passed to setCurrentFragment; it is not cleared when another
     * fragment becomes current.
     */
    protected WishItemActions playerFragment;

    /**
     * 表示しているDialogFragment
     */
    protected DialogFragment dialogFragment;

    protected boolean isRefreshPending = false;

    /**
     * Set in onUserLeaveHint and cleared in onDestroy; read through isBusy.
     */
    protected boolean busy = false;

    public boolean isBusy() {
        return busy;
    }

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

    /**
     * Built on first use by showInformationPopup and reused for later notices; onBackPressed
     * dismisses it when it is showing.
     */
    private PopupWindow popupWindow;

    /**
     * 早送り・巻き戻しボタンの押下状態
     */
    protected boolean forwardPressed;
    /**
     * forwardPressed and rewindPressed are polled by the repeat threads started from seekHandler;
     * each loop keeps sending seek actions until its flag turns false, so the code that sets a
     * flag on press has to clear it on release to stop the loop.
     */
    protected boolean rewindPressed;
    /**
     * The repeat loops set this to true on every pass; nothing in this class sets it back to
     * false.
     */
    protected boolean seeking;
    /**
     * When false, showStorePage returns without changing the screen.
     */
    protected boolean enableFragmentSwitch = true;

    /**
     * Guards registerCallback so mediaListener is registered with the media service at most once
     * until unregisterCallback clears it.
     */
    protected boolean callbackRegistered = false;

    /**
     * Static handshake with handleAppFinishIntent: exitApp sets it before launching MenuActivity
     * with the finish action, and that intent is acted on only while it is true, after which it is
     * cleared.
     */
    public static boolean featureEnabled = false;
    public boolean isStoppedByAlarm = false;

    /**
     * True from onResume until onPause; popFragment does nothing outside that window, so
     * popBackStackImmediate is never run while the activity is paused.
     */
    private boolean backStackEnabled = false;

    protected Uri dataUri;

    /**
     * Path of the file being opened from an external intent; startFromFilePath sets it and
     * startFromMediaFile requires it, clearing it once a player is launched.
     */
    protected String filePath = null;

    /**
     * URI of that external file; startFromMediaFile stores it under the audio or video preference
     * key before launching the player.
     */
    protected Uri deepLinkUri = null;

    /**
     * The mini player views are found once by initMiniPlayerViews and stay null when the layout
     * lacks them.
     */
    protected LinearLayout bottomBar = null;

    protected RelativeLayout miniPlayerBar = null;

    protected RelativeLayout footerLayout = null;

    protected TextView titleView = null;
    protected TextView subtitleView = null;
    protected ImageView jacketImage = null;
    /**
     * iconView1 is the record image whose AnimationDrawable background setRecordAnimating starts
     * and stops; iconView2 and iconView3 are the play and pause buttons, and setPlayingState shows
     * only one of them at a time.
     */
    protected ImageView iconView1 = null;
    protected ImageView iconView2 = null;
    protected ImageView iconView3 = null;

    /**
     * backIcon and homeIcon are bound to the previous and next buttons in initMiniPlayerViews, not
     * to navigation.
     */
    protected ImageView backIcon = null;

    protected ImageView homeIcon = null;

    protected boolean canNavigate = true;

    private Dialog pendingDialog;

    /**
     * Static. The unsupported-device and OS dialogs set it false and the update dialogs set it
     * true; onStart runs the push-promotion check only while it is false.
     */
    public static boolean isAppInForeground = false;

    /**
     * Taken from the affiliate query parameter of incoming URIs; a non-empty value makes
     * checkLoginState request a token, requestToken sends it, and openInformation passes a copy on
     * and clears it.
     */
    private String affiliateCode = null;

    /**
     * Static; set when the push-promotion dialog's setup button opens SettingsActivity.
     */
    public static boolean fromPushSettings = false;

    /**
     * Static. startActivity sets it when an InformationActivity routes a launch to the MyPage
     * album or MyPage top action, and the routing for default-type activities reads it to choose a
     * plain start over finishing with a result.
     */
    public static boolean isPlayerVisible = false;

    protected boolean dialogShown = false;

    protected AnalyticsTracker tracker;

    /**
     * Time of the last previous or next click; onClick ignores every click that comes within 1000
     * ms of it.
     */
    private long lastCheckTime = 0;

    /**
     * While true, the play, pause, stop and sync handlers leave the mini player bar's visibility
     * alone; read through isUnlocked.
     */
    protected boolean locked = false;

    protected TextView badgeView = null;
    /**
     * fullSearchView, badgeView and downloadIcon live inside bottomContainer and are looked up by
     * showSoundSearchView when it first shows the container.
     */
    protected RcSearchView fullSearchView = null;
    protected ImageView downloadIcon = null;
    protected LinearLayout contentLayout = null;
    protected RelativeLayout bottomContainer = null;

    /**
     * Taken from the tmpkey extra in onCreate and onNewIntent; requestToken and requestMemberInfo
     * each send it once and then set it to null.
     */
    private String tempKey; // ログイン用の一時キー
    /**
     * Created by registerMediaReceiver during onCreate and unregistered in onDestroy, so the
     * instance keeps receiving media events while stopped.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * 未ダウンロード件数の更新を受信する
     */
    private BroadcastReceiver downloadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart and unregistered in onStop, so counts broadcast while the
            // activity is stopped are not seen. A missing extra gives 0, and the update is dropped
            // while downloadBadge has not been set.
            if ("jp.alvono.android.store.ksd.download.UPDATE_NOT_DOWNLOAD_COUNT".equals(intent.getAction())) {
                int count = intent.getIntExtra("extra_not_download_count", 0);
                if (BaseActivity.this.downloadBadge != null) {
                    BaseActivity.this.downloadBadge.updateBadgeCount(count);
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
            // Clearing the binder makes queryServiceStatus report false and lets onStop skip
            // unregistering and unbinding.
            BaseActivity.this.mediaServiceBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The listener is registered before checkLoginState runs, so the results of the token
            // or member request started by the check reach connectionCallback.
            BaseActivity.this.mediaServiceBinder = IConnectionService.ConnectionServiceStub.asInterface(binder);
            Logger.logDebug(BaseActivity.TAG,
                    "connected " + name.getShortClassName() + " to " + BaseActivity.this.getClass().getSimpleName());
            try {
                BaseActivity.this.mediaServiceBinder.registerListener(BaseActivity.this.connectionCallback);
                // This is the first login check after each onStart; onNewIntent runs it directly
                // only when the binder already exists.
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
        @Override
        public void onStatusChanged(int code, String key, String title, String message) throws RemoteException {
            // The callback's title is passed on as the dialog message and its message as the URL;
            // showDialogForCode acts on codes 1 to 5 and ignores others, and the drawer menu is
            // refreshed in every case.
            BaseActivity.this.showDialogForCode(code, title, message);
            BaseActivity.this.refreshNavigationFragment();
        }

        @Override
        public void onConnected() throws RemoteException {
            // A fragment tagged information_push is a push-opened information screen waiting for
            // data, so it gets the loaded notice; otherwise an unread notice refreshes the badge
            // and shows the popup unless the activity is finishing. View work is wrapped in
            // runOnUiThread whatever thread delivers the call.
            final Fragment fragment = BaseActivity.this.getSupportFragmentManager().findFragmentByTag("information_push");
            if (fragment != null && fragment instanceof InformationDetailFragment) {
                Logger.logDebug(BaseActivity.TAG, "push information load finished.");
                BaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((InformationDetailFragment) fragment).loadPushInformation();
                    }
                });
            } else if (BaseActivity.this.informationManager.hasUnreadNotice()) {
                Logger.logDebug(BaseActivity.TAG, "announcement found.");
                BaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.this.refreshBadgeCount();
                        if (!BaseActivity.this.isFinishing()) {
                            BaseActivity.this.showInformationPopup();
                        }
                    }
                });
            }
            // Runs whatever branch was taken above: a HomeFragment that is current always receives
            // the information loader.
            BaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (BaseActivity.this.currentFragment instanceof HomeFragment) {
                        ((HomeFragment) BaseActivity.this.currentFragment).showInformation(BaseActivity.this.informationManager);
                    }
                }
            });
        }

        @Override
        public void onDisconnected() throws RemoteException {
            BaseActivity.this.refreshNavigationFragment();
        }

        @Override
        public void onMemberUpdated(Member member, boolean changed) throws RemoteException {
            BaseActivity.this.onMemberInfoLoaded(member, changed);
        }

        @Override
        public void onReconnecting() throws RemoteException {
            Logger.logDebug(BaseActivity.TAG, "onMemberInfoLoadStarted");
        }

        @Override
        public void onFailed() throws RemoteException {
            Logger.logDebug(BaseActivity.TAG, "onMemberInfoLoadFailed");
            // onLoginFailed reloads the current fragment and shows a toast through runOnUiThread,
            // then turns the purchase dialog check off.
            BaseActivity.this.onLoginFailed();
        }

        @Override
        public void onMemberRegistered(Member member, String title, String message) throws RemoteException {
            Logger.logDebug(BaseActivity.TAG, "onMemberInfoChanged");
            // The two strings go to showAccountExchangeDialog, which stores them as the access
            // token and secret only if the user confirms.
            BaseActivity.this.showAccountExchangeDialog(member, title, message);
        }
    };

    /**
     * ダイアログのボタン押下を処理する
     */
    private BaseDialogFragment.DialogCallback dialogCallback = new BaseDialogFragment.DialogCallback() {
        @Override
        public void onPositive(DialogFragment fragment, Bundle bundle, int requestCode) {
            // Request codes come from the show methods: 1013 from the unsupported-device FAQ
            // dialog, 1001 from the finish dialog, 1002 from the OS version dialog, 1003 from the
            // excepted-device and unsupported dialogs, 1004 from the force update dialog and 1011
            // from the maintenance dialog.
            switch (requestCode) {
                case 2:
                case 3:
                case 1003:
                    // onHookEmpty is empty, so a positive press on these codes only dismisses the
                    // dialog.
                    BaseActivity.this.onHookEmpty();
                    break;
                case 4:
                    // currentAction holds the URL chosen by the last update or maintenance dialog;
                    // the app exits right after the browser is asked to open it.
                    BaseActivity.this.onUpdateApplication(BaseActivity.this.currentAction);
                    BaseActivity.this.exitApp();
                    break;
                case 1001:
                    BaseActivity.this.exitApp();
                    break;
                case 1002:
                case 1013:
                    // Both codes open the local help URL from ExternalUrls and keep the app
                    // running.
                    BaseActivity.this.openBrowser(ExternalUrls.getHelpLocalUrl(BaseActivity.this.getApplicationContext()));
                    break;
                case 1004:
                    BaseActivity.this.onUpdateApplication(BaseActivity.this.currentAction);
                    BaseActivity.this.exitApp();
                    break;
                case 1011:
                    // currentAction is the maintenance URL given to showMaintenanceDialog, or the
                    // help resource when it gave none.
                    BaseActivity.this.openBrowser(BaseActivity.this.currentAction);
                    break;
                default:
                    break;
            }
            // Every positive press, whatever the code, ends with the dialog dismissed.
            fragment.dismiss();
        }

        @Override
        public void onNegative(DialogFragment fragment, Bundle bundle, int requestCode) {
            // Negative codes: 2, 3, 1009 and 1010 call showHelpPage, which exits the app once the
            // help request returns; 5 and 1005 open the update URL without exiting; 11 repeats the
            // login check; 21 (the back-press finish confirmation) exits; 432 (login confirmation)
            // starts the login flow; 1003 opens the local help URL.
            switch (requestCode) {
                case 2:
                case 3:
                    BaseActivity.this.showHelpPage();
                    break;
                case 5:
                case 1005:
                    BaseActivity.this.onUpdateApplication(BaseActivity.this.currentAction);
                    break;
                case 11:
                    BaseActivity.this.checkLoginState();
                    break;
                case 21:
                    BaseActivity.this.exitApp();
                    break;
                case 432:
                    // 4 is the request value handed to LoginLauncher for this flow.
                    LoginLauncher.startLogin(BaseActivity.this, 4);
                    break;
                case 1003:
                    BaseActivity.this.openBrowser(ExternalUrls.getHelpLocalUrl(BaseActivity.this.getApplicationContext()));
                    break;
                case 1009:
                    BaseActivity.this.showHelpPage();
                    break;
                case 1010:
                    BaseActivity.this.showHelpPage();
                    break;
                default:
                    break;
            }
            fragment.dismiss();
        }

        @Override
        public void onNeutral(DialogFragment fragment, Bundle bundle, int requestCode) {
            // Neutral presses only dismiss the dialog.
            fragment.dismiss();
        }

        @Override
        public void onDismissed(DialogFragment fragment, Bundle bundle, int requestCode) {
            // dismiss can throw once the fragment state is saved; the exception is logged and
            // ignored.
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
    protected ServiceConnection mediaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.logDebug(BaseActivity.TAG, "onServiceConnected");
            // bindMediaService starts this binding in onStart; registerCallback then registers
            // mediaListener, and callbackRegistered keeps a second connect from registering twice.
            BaseActivity.this.mediaService = IMediaService.Stub.asInterface(binder);
            BaseActivity.this.registerCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Every sender checks mediaService for null, so actions issued after a disconnect are
            // dropped rather than queued.
            BaseActivity.this.mediaService = null;
            Logger.logDebug(BaseActivity.TAG, "onServiceDisconnected");
        }
    };

    /**
     * 押下中は早送り(1)・巻き戻し(2)を繰り返す
     */
    @SuppressLint("HandlerLeak")
    protected Handler seekHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // what 1 starts the forward repeat and 2 the rewind repeat. Each starts a new thread
            // that loops while its press flag is set and fires one seek action per 300 ms: a
            // button held for 1 s sends actions at about 0, 300, 600 and 900 ms. A second message
            // while a loop runs starts a second loop alongside it.
            switch (message.what) {
                case 1:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (BaseActivity.this.forwardPressed) {
                                try {
                                    BaseActivity.this.seeking = true;
                                    Logger.logDebug(BaseActivity.TAG, "forward");
                                    BaseActivity.this.sendForwardStart();
                                    // sendForwardStart starts its own thread for each call, so
                                    // this sleep only paces the requests.
                                    Thread.sleep(300L);
                                } catch (InterruptedException e) {
                                    // An interrupt is logged and the loop carries on while the
                                    // flag is still set.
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
                                    BaseActivity.this.sendReverseStart();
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
    protected MediaServiceCallback.Stub mediaListener = new MediaServiceCallback.Stub() {
        @Override
        public void onEvent(final MediaServiceEvent event) throws RemoteException {
            // Events are posted to the handler, which is created with the activity on the main
            // thread, so broadcastMediaEvent always runs on the UI thread.
            BaseActivity.this.seekHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.this.broadcastMediaEvent(event);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so that it applies to every view the activity
        // inflates.
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(bundle);

        // DeviceInfo is one process-wide instance; it is created only if missing, and
        // setCrashReportUserInfo below needs it to exist.
        if (!DeviceInfo.isCreated()) {
            DeviceInfo.createInstance(this);
        }

        // Crash reporting is started before setCrashReportUserInfo attaches the member and device
        // values.
        Fabric.with(this, new Crashlytics());

        setCrashReportUserInfo();

        // Both helpers are given the application context.
        ksdManager = new KsdDatabaseHelper(getApplicationContext());
        informationManager = new InformationLoader(getApplicationContext());

        // The media event receiver is registered here and released only in onDestroy, so playback
        // events keep arriving while the activity is stopped.
        registerMediaReceiver();

        // tmpkey is kept for the next token or member request; onNewIntent replaces it with the
        // new intent's value.
        tempKey = getIntent().getStringExtra("tmpkey");
        if (tracker == null) {
            tracker = AnalyticsTracker.getInstance();
        }
        // Records referrer-based analytics for the launch intent; getReferrer reads only the
        // intent's extras.
        logAppIndexReferrer(getIntent());
        Log.v(TAG, "handel create");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The drawer lookup runs once per instance; the navigation fragment is found by its
        // container id and given the drawer layout.
        if (drawerLayout == null) {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_menu);
            if (navigationFragment != null) {
                navigationFragment.setDrawerLayout(drawerLayout);
            }
        }

        // The toggle exists only when the layout has a drawer; closeNavigationDrawer,
        // openNavigationDrawer and toggleDrawer dereference drawerToggle whenever drawerLayout is
        // non-null and so rely on this step.
        if (drawerLayout != null && drawerToggle == null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.drawable.ic_drawer_transparent, 0, 0) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    if (drawerLayout != null) {
                        // Closing unlocks the start drawer again, which undoes
                        // lockNavigationDrawer for that edge.
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    AnalyticsTracker.getInstance().trackScreen("NavigationFragment");
                    // Opening the drawer over a ranking or genre store fragment clears onPushFlag,
                    // so the next same-tab showStorePage call sends no ranking or genre tracking.
                    if (((currentFragment instanceof StoreRankingFragment)
                            || (currentFragment instanceof StoreGenreWebFragment))) {
                        onPushFlag = false;
                    }
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);
            drawerLayout.setScrimColor(getResources().getColor(R.color.navigation_scrim_color));
        }
        if (drawerToggle != null) {
            // syncState runs on every onPostCreate so the indicator matches the restored drawer
            // state.
            drawerToggle.syncState();
        }

        // The home button acts as the drawer button only when a drawer was found.
        setHomeButtonState((drawerLayout != null) ? true : false);
    }

    protected void applyOrientation() {
        // The is_tablet resource locks tablets to landscape and phones to portrait before the base
        // layout is set.
        if (isTablet() == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_base);
    }

    @Override
    protected void onStart() {
        // Both lookups search for views only while their fields are still null; the mini player
        // click listeners are attached again on every start.
        initMiniPlayerViews();
        initSearchLayout();

        super.onStart();

        Intent connectIntent = new Intent(this, ConnectionService.class);
        connectIntent.setAction("jp.alvono.android.store.service.ConnectionService.BIND");
        // Bound on every start and unbound in onStop; onServiceConnected then registers the
        // callback and runs checkLoginState.
        bindService(connectIntent, connection, Context.BIND_AUTO_CREATE);

        bindMediaService();

        // 未ダウンロード件数の更新を受信する
        final IntentFilter filter = new IntentFilter("jp.alvono.android.store.ksd.download.UPDATE_NOT_DOWNLOAD_COUNT");
        // Paired with unregisterReceiver in onStop.
        registerReceiver(downloadCountReceiver, filter);

        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }

        // The push-promotion check runs only while isAppInForeground is false, and is skipped
        // while both a stored time whose update point has not arrived and the next-time flag are
        // set. For example, after the user picks next time, saveOnPushNextTime sets both, so
        // starts skip this block until isUpdateDue turns true; the block then runs and clears the
        // flag.
        if ((isAppInForeground == false)
                && ((shouldShowOnPushDialog() == false) || (isNextTimeFlagSet() == false))) {
            // 通知が無効な場合はダイアログを表示する(設定画面では表示しない)
            boolean isEnableNotification = FcmUtils.isAnyNotificationEnabled(this);
            // The dialog is shown only when no notification type is enabled, and never on
            // SettingsActivity.
            if ((isEnableNotification == false) && !(this instanceof SettingsActivity)) {
                showOnPushDialogFromPrefs();
            }

            if (getApplicationContext() != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor edit = preferences.edit();
                // Clearing the flag here spends a next-time choice as soon as this block runs.
                edit.putString("flag_on_push_notinext_time", "false");
                edit.commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The information badge and the drawer menu are refreshed whenever the activity comes to
        // the front.
        refreshBadgeCount();
        if (null != navigationFragment) {
            navigationFragment.refreshMenu();
        }
        // popFragment acts only from here until onPause.
        backStackEnabled = true;

        // Audio focus is requested only if the media state receiver is idle.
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
        // Runs on every resume of any subclass.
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

        // A non-empty tmpkey closes any login dialog. If the connection is already bound the login
        // check runs now; otherwise the next onServiceConnected runs it.
        tempKey = intent.getStringExtra("tmpkey");
        if (!TextUtils.isEmpty(tempKey)) {
            LoginDialogFragment.dismissLoginDialog(getSupportFragmentManager());
        }

        if ((mediaServiceBinder != null) && (!TextUtils.isEmpty(tempKey))) {
            Logger.logDebug(TAG, "ConnectionService is already connected.");
            checkLoginState();
        }

        // Only the URI is read; setIntent is not called, so getIntent() keeps returning the
        // original launch intent that startActivity's routing checks.
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            // A member-host URI on the custom scheme is only counted in analytics here.
            if ((scheme != null)
                    && scheme.equals(getString(R.string.scheme_megaplus))
                    && getString(R.string.host_megaplus_member).equals(uri.getHost())) {
                AnalyticsTracker.getInstance().trackEvent("scheme", "member", "", 0);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every launch from this class and its subclasses passes through here, including
        // openBrowser and moveToHomeScreen. When this activity was opened by an app-index VIEW
        // intent or a my-artist push, every launch is started for result and the type routing
        // below is skipped.
        Logger.logDebug(TAG, "startActivity");
        // アプリインデックスから起動された場合は結果付きで起動する
        if ((getIntent() != null) && ("android.intent.action.VIEW".equals(getIntent().getAction()))
                && (getIntent().getData() != null)
                && getIntent().getData().getScheme().equals(getString(R.string.scheme_appindex))) {
            startActivityForResult(intent, 0);
        } else if ((getIntent() != null) && getIntent().getBooleanExtra("push_my_artist", false)) { // マイアーティスト登録プッシュからの起動時も結果付きで起動する
            startActivityForResult(intent, 0);
        } else {
            // true means startActivityForResult and false a plain start. Types come from each
            // activity's metadata: 100 home, 200 laying, 300 default, 400 isolate. getActivityType
            // never returns 0, so the dstType check below always passes for an explicit component;
            // an intent without a component starts plainly.
            boolean result = true;

            if (intent.getComponent() != null) {
                // 自分のactivityのタイプを取得する
                int myType = getCurrentActivityType();
                Logger.logDebug(TAG, "myType = " + myType);

                // 目的のActivityタイプ取得する
                int dstType = getActivityType(intent.getComponent());

                if (dstType != 0) {
                    Logger.logDebug(TAG, "dstType = " + dstType);
                    // An isolate target that is this same activity reopens with SINGLE_TOP; any
                    // other isolate target keeps result true and is started for result.
                    if (dstType == 400) {
                        ComponentName component = intent.getComponent();
                        ComponentName thisComponent = getComponentName();
                        if (thisComponent.equals(component)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            result = false;
                        }
                    } else if (myType == 200) {
                        // From a laying activity: another laying activity replaces this one (this
                        // one finishes unless it is the target), a default target is started for
                        // result, the home target replaces this one, anything else starts plainly.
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
                            finish();
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            result = false;
                        } else {
                            result = false;
                        }
                    } else if (myType == 300) {
                        // From a default activity towards a home, laying or default target: the
                        // same activity reuses itself with SINGLE_TOP; the stack extra adds
                        // REORDER_TO_FRONT and keeps the start for result.
                        if ((dstType == 300) || (dstType == 200) || (dstType == 100)) {
                            ComponentName component = intent.getComponent();
                            ComponentName thisComponent = getComponentName();
                            if (thisComponent.equals(component)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                result = false;
                            } else if (intent.getBooleanExtra("stack", false)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            } else if (this instanceof InformationActivity && !intent.hasExtra("finish_info")) {
                                // From InformationActivity without finish_info: the discount flag
                                // is set, and the MyPage album or top actions mark
                                // isPlayerVisible. Unless key_value_no_history is present and
                                // false, the target is told not to show its top page and, except
                                // for the ranking, genre and feature actions, flagged NO_HISTORY.
                                discountBackPending = true;
                                String action = intent.getAction();

                                if (action != null && (action.equals("jp.alvono.android.store.MyPageActivity.START_MYPAGE_ALBUM")
                                        || action.equals("jp.alvono.android.store.MyPageActivity.START_MYPAGE"))) {
                                    isPlayerVisible = true;
                                }
                                if (!intent.hasExtra("key_value_no_history")
                                        || intent.getBooleanExtra("key_value_no_history", false)) {
                                    if (action != null && !action.equals("action_start_ranking_list")
                                            && !action.equals("action_start_genre_list")
                                            && !action.equals("action_start_store_feature")) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    }
                                    intent.putExtra("show_top_page", false);
                                }
                                // A music player target is handed back as this activity's
                                // RESULT_OK data and this activity finishes; the caller's
                                // onActivityResult then starts it.
                                if (MusicPlayerActivity.class.getName().equals(intent.getComponent().getClassName())) {
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    return;
                                } else {
                                    result = false;
                                }
                            } else {
                                // finish_info finishes this activity before a plain start; with no
                                // player visible the intent goes back to the caller as RESULT_OK
                                // and this activity finishes. Example: A (home) starts B (default)
                                // for result; B opens C (default) while isPlayerVisible is false,
                                // so B finishes with C's intent, and A's onActivityResult calls
                                // startActivity(C), which as home to default starts C for result.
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
                        // From the home activity, a default target is started for result, another
                        // home launch reuses itself with SINGLE_TOP, and anything else starts
                        // plainly.
                        if (dstType == 300) {
                            // 結果付きで起動する
                        } else if (dstType == 100) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            result = false;
                        } else {
                            result = false;
                        }
                    } else if (myType == 400) {
                        // An isolate activity never stacks another screen on itself: it returns
                        // the intent with result code 2 and finishes, and the caller's
                        // onActivityResult performs the launch.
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

            // A launch flagged finish_info closes the open InformationActivity, unless the launch
            // comes from it or opens it.
            if ((this instanceof InformationActivity) && (intent.getComponent() != null)
                && (InformationActivity.class.getName().equals(intent.getComponent().getClassName()))) {
                // nothing to do
            } else if (intent.getBooleanExtra("finish_info", false) && !(this instanceof InformationActivity)) {
                finishInformationActivity();
            }

            // Request code 0 serves every routed launch; onActivityResult decides by result code
            // and the returned component, not by this code.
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
    private void finishInformationActivity() {
        // InformationActivity.currentActivity is a static reference; null means no information
        // screen is open.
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
        // The type comes from the meta-data string under the key_type resource: home gives 100,
        // laying 200, isolate 400; a missing value, missing meta-data or unknown component gives
        // 300, and so does a null ActivityInfo since the initial 300 then stands.
        int result = 300;
        ActivityInfo info;
        try {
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
        // Covers two results: a voice search, and an intent handed back by a child that finished
        // instead of launching.
        int myType = getCurrentActivityType();
        // Request code 999 with RESULT_OK is read as a speech recognizer result, so data must be
        // non-null; only the first candidate is used and an empty one is ignored.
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

                    // Voice-search screen tracking is skipped when already on SearchActivity.
                    if (!(this instanceof SearchActivity)) {
                        AnalyticsTracker.getInstance().trackScreen("Search_Voice");
                    }
                }
            }
        } else if ((2 == resultCode) || (myType != 0)) { // 自分のActivityをfinishするとデータにActivityがセットされている
            // Every other result reaches this branch, since getCurrentActivityType is never 0. A
            // result intent whose component is in this package is relaunched through
            // startActivity, so the child's requested screen opens under this activity's routing,
            // and super is not called.
            if (data != null) {
                ComponentName name = data.getComponent();
                if (name != null) {
                    String packageName = name.getPackageName();
                    if (packageName.equals(getPackageName())) {
                        startActivity(data);
                        return;
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Whether member check has done or not.
     */
    protected boolean memberChecked = false;


    protected AnalyticsTracker analytics = AnalyticsTracker.getInstance();


    private BroadcastReceiver receiver;


    protected boolean resumed;


    protected boolean started;


    protected boolean initialized = false;


    protected RelativeLayout headerLayout = null;


    protected TextView headerText = null;


    protected ImageView headerIcon = null;


    protected boolean headerEnabled = true;


    protected void checkLoginState() {

        // Synchronized on the static lock, so checks started from several instances or callbacks
        // run one at a time.
        synchronized (lock) {
            // Checks in order: when BuildType.isStage() holds and the fixed cutoff has passed, the
            // unsupported dialog is shown; with no device id, the finish dialog; then, unless
            // member info was already checked, a pending affiliate code or a token older than 12
            // hours requests a new token; otherwise member info is requested.
            if (BuildType.isStage() && isPastCutoffDate()) {
                showUnsupportedDialog(getString(R.string.dialog_message_error_run_time_over),
                        new String[] { getString(R.string.dialog_label_finish) });
            } else if (!hasSessionToken()) {
                showUnsupportedDeviceFinishDialog();
            } else if (!memberChecked && (!TextUtils.isEmpty(affiliateCode) || isServerTokenExpired())) {
                requestToken();
            } else {
                Logger.logDebug(TAG, "check member state");
                requestMemberInfo();
            }
        }
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Marks the activity busy when the user leaves it by choice; only onDestroy clears the
        // mark.
        busy = true;
    }


    @Override
    protected void onStop() {
        super.onStop();
        try {
            // The listener is removed before unbinding so the service stops calling into a stopped
            // activity; remote failures are only logged.
            if (mediaServiceBinder != null) {
                mediaServiceBinder.unregisterListener(connectionCallback);
            }
        } catch (RemoteException e) {
            Logger.logWarningException(TAG, e);
        }
        try {
            if (mediaServiceBinder != null) {
                // Unbinding is attempted only when a binder arrived; finally nulls the field
                // either way so the next onStart begins clean.
                unbindService(connection);
            }
        } catch (IllegalArgumentException e) {
            Logger.logWarningException(TAG, e);
        } finally {
            mediaServiceBinder = null;
        }

        try {
            unregisterReceiver(downloadCountReceiver);
        } catch (IllegalArgumentException e) {
            Logger.logWarningException(TAG, e);
        }

        // Reset so that the next start may request a token again.
        memberChecked = false;
        if (searchView != null) {
            searchView.closeSearchBox();
        }
    }


    @Override
    protected void onDestroy() {
        // The media binding and media event receiver outlive onStop and are released only here.
        unbindMediaService();
        unregisterMediaReceiver();
        busy = false;

        if (searchView != null) {
            searchView.cancelLocalSuggestionThread();
        }

        super.onDestroy();
    }

    /**
     * Sets the current fragment and shows its title in the action bar.
     *
     * @param fragment
     *            the fragment now displayed.
     */
    public synchronized void setCurrentFragment(WishItemActions fragment) {
        // fragment must be non-null; its title replaces the action bar title.
        currentFragment = fragment;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(fragment.getTitle());
        }

        if (currentFragment instanceof PlayerFragment) {
            playerFragment = currentFragment;
        }

    }


    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }


    public synchronized WishItemActions getCurrentFragment() {
        return currentFragment;
    }


    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        if (menu != null) {
            // The menu is cleared before inflating, so repeated calls do not duplicate items.
            menu.clear();

            // メニューの定義ファイルを読み込む
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.activity_base, menu);
            // The item with id action_menu_store is shown on every activity except MenuActivity;
            // the action_menu_music item below is always hidden.
            com.actionbarsherlock.view.MenuItem menuItemMuisc = menu.findItem(R.id.action_menu_store);
            menuItemMuisc.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (this instanceof MenuActivity) {
                menuItemMuisc.setVisible(false);
            } else {
                menuItemMuisc.setVisible(true);
            }

            com.actionbarsherlock.view.MenuItem menuItemStore = menu.findItem(R.id.action_menu_music);
            menuItemStore.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItemStore.setVisible(false);

            // 検索ボタンを検索バーに切り替える
            com.actionbarsherlock.view.MenuItem menuItemSearch = menu.findItem(R.id.action_menu_search);
            menuItemSearch.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS
                    | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            // An RcSearchView is created when the item has no action view, then stored in the
            // searchView field and wired to the item's expand events, the item itself and this
            // activity.
            if (menuItemSearch != null) {
                View searchView = menuItemSearch.getActionView();
                if (searchView == null) {
                    menuItemSearch.setActionView(new RcSearchView(getApplicationContext()));
                    searchView = menuItemSearch.getActionView();
                }
                if (searchView instanceof RcSearchView) {
                    this.searchView = (RcSearchView) searchView;
                    menuItemSearch.setOnActionExpandListener(this.searchView);
                    this.searchView.setMenuItem(menuItemSearch);
                    this.searchView.setActivity(BaseActivity.this);
                }
            }
        }

        return true;
    }


    public boolean expandSearch() {
        // Returns true only when this call expanded the view; an already expanded view is left as
        // it is but still gets search type 0.
        boolean ret = false;
        if (searchView != null) {
            searchView.setSearchType(0);
            if (!searchView.isActionViewExpanded()) {
                searchView.expandActionView();
                ret = true;
            }
        }
        return ret;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every action view is made unfocusable each time the menu is prepared.
        for (int i = 0; i < menu.size(); i++) {
            com.actionbarsherlock.view.MenuItem item = menu.getItem(i);
            if (null != item.getActionView()) {
                item.getActionView().setFocusable(false);
            }
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_menu_search:
                // The search item clears the query and prepares the view; the drawer is closed
                // even when searchView is null.
                if (searchView != null) {
                    searchView.setQueryText("");
                    searchView.prepare();
                    if (isHomeFragmentShown()) {
                        analytics.trackEvent("App_Home",
                                "item_click",
                                "actionbar_search",
                                0);
                    }
                }
                closeNavigationDrawer();
                ret = true;
                break;
            case R.id.action_menu_music:
                Intent libraryIntent = new Intent(this, LibraryActivity.class);
                libraryIntent.setAction("action_start_library_page");
                libraryIntent.putExtra("key_value_select_page", 0);
                this.startActivity(libraryIntent);
                closeNavigationDrawer();
                ret = true;
                break;
            case R.id.action_menu_store: {
                Intent storeIntent = new Intent(this, StoreActivity.class);
                this.startActivity(storeIntent);
                closeNavigationDrawer();
                ret = true;
            }
                break;
            case android.R.id.home:
                // Home: with no toggle it acts as back; with the drawer indicator enabled it opens
                // or closes the drawer; with the indicator disabled it breaks with ret still
                // false, so the framework may handle the item.
                if (null != drawerToggle) {
                    if (null != drawerLayout && drawerToggle.isDrawerIndicatorEnabled()) {
                        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            drawerLayout.openDrawer(GravityCompat.START);
                            if (isHomeFragmentShown()) {
                                analytics.trackEvent("App_Home",
                                        "item_click",
                                        "actionbar_menu",
                                        0);
                            }
                        }
                    } else {
                        break;
                    }
                } else {
                     onBackPressed();
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != drawerToggle) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }


    /**
     * Whether there is a tempkey or not.
     * 
     * @return If there is a tempkey, return {@code true}, otherwise return {@code false}.
     */
    public boolean hasTempKey() {
        // An empty string counts as a key; only null means absent.
        return tempKey != null;
    }


    /**
     * Finish app.
     */
    public void exitApp() {
        // Arms handleAppFinishIntent for the finish intent sent below.
        featureEnabled = true;
        Intent intent = new Intent(this.getApplicationContext(), MediaService.class);
        // A STOP action is delivered before the service is stopped and unbound, and audio focus is
        // released afterwards.
        intent.setAction("jp.alvono.android.store.mediaservice.STOP");
        startService(intent);
        stopService(new Intent(this.getApplicationContext(), MediaService.class));
        unbindMediaService();
        MediaStateControlEventReceiver.abandonAudioFocus();
        // Result codes tell the caller how this screen ended: tutorial gives RESULT_CANCELED,
        // video gives -100, isolate activities give 2.
        if (this instanceof TutorialActivity) {
            setResult(Activity.RESULT_CANCELED);
        } else if (this instanceof VideoActivity) {
            setResult(-100);
        } else if (getCurrentActivityType() == 400) {
            setResult(2);
        }

        ArtistIdCache.clearAll();

        FragmentManager fm = getSupportFragmentManager();
        // Pops the whole fragment back stack, from the first entry inclusive.
        if (fm.getBackStackEntryCount() > 0 && fm.getBackStackEntryAt(0) != null) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // super.startActivity bypasses this class's routing; CLEAR_TOP brings MenuActivity forward
        // with the finish action, which handleAppFinishIntent consumes while featureEnabled is
        // set.
        if (!(this instanceof MenuActivity)) {
            Intent menuIntent = new Intent(this, MenuActivity.class);
            menuIntent.setAction("jp.alvono.android.store.MenuActivity.APPLICATION_FINISH");
            menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            super.startActivity(menuIntent);
        }
        finish();
    }


    public void setHomeButtonState(boolean state) {
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(state);
            actionBar.setDisplayHomeAsUpEnabled(state);
            // Tablets get the transparent drawer icon and phones the menu selector.
            if (isTablet()) {
                actionBar.setIcon(R.drawable.ic_drawer_transparent);
            } else {
                actionBar.setIcon(R.drawable.btn_com_menu_selector);
            }
        }
    }


    public void updateMenuIcon(boolean active) {
        if (getSupportActionBar() != null) {
            // Icon priority: not logged in or undelivered shows the caution icon; otherwise unread
            // information shows the mail icon; otherwise the plain icon for the device type.
            if ((!LoginHelper.isLoggedIn(this)) || LoginHelper.isUndelivered(this)) {
                getSupportActionBar().setIcon(R.drawable.btn_com_menu_caution_selector);
            } else {
                if (active) {
                    getSupportActionBar().setIcon(R.drawable.btn_com_menu_mail_selector);
                } else {
                    if (!isTablet()) {
                        getSupportActionBar().setIcon(R.drawable.btn_com_menu_selector);
                    } else {
                        getSupportActionBar().setIcon(R.drawable.ic_drawer_transparent);
                    }
                }
            }
        }
    }


    public void refreshInformationIcon() {
        boolean active = false;
        // Any unmarked notice makes the icon active; refreshBadgeCount does the same and also
        // updates the drawer count.
        int notMarkedCount = informationManager.getNotMarkedCount();

        if (notMarkedCount > 0) {
            active = true;
        }

        updateMenuIcon(active);
    }


    protected Fragment getTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        Fragment f = null;
        if (count > 0) {
            // The top entry's name is used as a fragment tag; showFragmentWithBackStack adds
            // entries under the same string it gives the transaction, so the lookup finds the
            // fragment it committed. An empty back stack gives null.
            f = manager.findFragmentByTag(manager.getBackStackEntryAt(count - 1).getName());
        }
        return f;
    }


    protected boolean isTopFragment(String name) {
        Fragment f = getTopFragment();
        // Compares with the top fragment's class simple name, not its tag, so isTopFragment(X.TAG)
        // matches only when that TAG equals the class's simple name.
        return f != null && TextUtils.equals(name, f.getClass().getSimpleName());
    }


    public void showFragment(Fragment f) {
        showFragmentWithTag(f, null);
    }


    public void showFragmentWithTag(Fragment f, String tag) {
        showFragmentWithBackStack(f, tag, true);
    }


    public void showFragmentWithBackStack(Fragment f, String tag, boolean addBackStack) {

        // The keyboard is hidden first, even when the request is then ignored.
        hideKeyboard();

        // A tag equal to the top fragment's class name ignores the request; a null tag never
        // matches, so untagged fragments are always shown.
        if (isTopFragment(tag)) {
            return; // ignore
        }

        // onPushFlag records that a screen other than the store pager was pushed.
        if (!TextUtils.equals(tag, StorePager.TAG)) {
            onPushFlag = true;
        } else {
            onPushFlag = false;
        }

        // Player-related entries are popped before the new fragment replaces the container.
        popConflictingFragments(f);

        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_container, f, tag);
        if (addBackStack) {
            transaction.addToBackStack(tag);
        }
        // commitAllowingStateLoss lets the transaction run even after onSaveInstanceState, at the
        // cost of losing it if that state is later restored.
        transaction.commitAllowingStateLoss();
    }


    public void popAllFragments() {
        FragmentManager manager = getSupportFragmentManager();
        int backStackEntryCount = manager.getBackStackEntryCount();
        // The count is read once; each popFragment pops immediately but only while
        // backStackEnabled, so between onPause and onResume nothing is popped.
        for (int i = 0; i < backStackEntryCount; i++) {
            popFragment();
        }
    }


    public boolean popFragment() {
        boolean result = false;
        if (backStackEnabled) {
            try {
                FragmentManager manager = getSupportFragmentManager();
                int backStackEntryCount = manager.getBackStackEntryCount();
                if (backStackEntryCount > 0) {
                    Logger.logDebug(TAG,
                            "finishFragment:" + manager.getBackStackEntryAt(backStackEntryCount - 1));
                    // The immediate pop lets the caller see the new top at once; an
                    // IllegalStateException is logged and false returned.
                    manager.popBackStackImmediate();
                    result = true;
                }
            } catch (IllegalStateException e) {
                Logger.logWarningException(TAG, e);
            }
        }
        return result;
    }


    private void popConflictingFragments(Fragment f) {

        FragmentManager manager = getSupportFragmentManager();
        String fullName = f.getClass().getSimpleName();

        // A player pager on top is popped unless the new fragment is the equalizer or SNS feed
        // screen, which stack over it.
        if (isTopFragment(PlayerPager.TAG)
                && !PlayerEqualizerCustomFragment.class.getSimpleName().equals(fullName)
                && !SnsFeedFragment.class.getSimpleName().equals(fullName)) {

            manager.popBackStack();
        }

        // popBackStack is asynchronous, so this check still sees the same top as above. With the
        // equalizer or SNS feed on top the top two entries go: for [Home, PlayerPager, SnsFeed],
        // count 3 pops from entry 1 inclusive, leaving [Home].
        if (isTopFragment(PlayerEqualizerCustomFragment.class.getSimpleName())
                || isTopFragment(SnsFeedFragment.class.getSimpleName())) {

            int count = manager.getBackStackEntryCount();
            if (count >= 2) {
                // pop the top two entries
                manager.popBackStack(manager.getBackStackEntryAt(count - 2).getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }


    protected synchronized void requestToken() {
        // The time is stored when the request is sent, so isServerTokenExpired stays false for 12
        // hours after it even if no token arrives.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putLong("key_last_server_token_received_time", System.currentTimeMillis()).commit();
        Intent intent = new Intent(this, ConnectionService.class);
        intent.setAction("action_request_token");
        Logger.logDebug(TAG, "tmpkey present = " + (tempKey != null));
        intent.putExtra("tmpkey", tempKey);
        intent.putExtra("affiliate", affiliateCode);
        // From Android O on, the service is started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
        // The key is sent once; later requests carry null.
        tempKey = null;
    }


    protected void requestMemberInfo() {
        Intent intent = new Intent(this, ConnectionService.class);
        intent.setAction("action_request_member_info");
        Logger.logDebug(TAG, "tmpkey present = " + (tempKey != null));
        intent.putExtra("tmpkey", tempKey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
        tempKey = null;
    }


    @Override
    public void onBackPressed() {
        // Leaving settings after an alarm stopped the mini player clears the flag and resumes
        // playback; the mini player's pause button clears the flag too.
        if (this instanceof SettingsActivity) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            if (sp.getBoolean("mini_player_stop_by_alarm", false)) {
                sp.edit().putBoolean("mini_player_stop_by_alarm", false).commit();
                playTrack();
            }
        }
        try {
            // An open information popup is closed and the back press carries on.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } catch (Exception e) {
            // NOP
        }

        // An open drawer consumes the press.
        if (drawerLayout != null && drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        // On StoreActivity the current web fragment, then the store pager, may consume the press;
        // on StoreTrackArtistActivity restoring a detached fragment consumes it.
        if (this instanceof StoreActivity) {

            // let the web fragments handle the back key first
            if ((currentFragment instanceof StoreFeatureWebFragment && ((StoreFeatureWebFragment) currentFragment).handleBackPressed())
                    || currentFragment instanceof StoreGenreWebFragment
                    && ((StoreGenreWebFragment) currentFragment).handleBackPressed()) {
                return;
            }

            Fragment f = manager.findFragmentByTag(StorePager.TAG);
            if (f instanceof StorePager && ((StorePager) f).interceptBackKey()) {
                return;
            }
        } else if (this instanceof StoreTrackArtistActivity
                && ((StoreTrackArtistActivity) this).restoreDetachedFragment()) {
            return;
        }

        // On MenuActivity, a HomeFragment that clears a showing dialog consumes the press.
        if (this instanceof MenuActivity && (currentFragment instanceof HomeFragment)
                && ((HomeFragment) currentFragment).clearDialogShowing()) {
            return;
        }

        // Leaving a store track screen sets the store pager's ranking flag.
        if (currentFragment instanceof StoreTrackFragment) {
            StorePager.rankingTrackPending = true;
        }

        boolean finish = false;
        // The wish list screen always finishes its activity on back.
        if (currentFragment instanceof WishListFragment) {
            finish();
            return;
        }

        // With the sound pager present, the bottom container and mini player content are hidden;
        // leaving an album track list shows the sound search view again.
        Fragment f2 = manager.findFragmentByTag(SoundPager.TAG);
        if (f2 instanceof SoundPager) {
            bottomContainer.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            if (currentFragment instanceof SoundAlbumTrackListFragment) {
                showSoundSearchView();
            }
        }

        // Processing of alarm adjustment screen.
        if (this instanceof SettingsActivity) {
            // Alarm detail screens stop their preview; with more than one back-stack entry the
            // press goes on to the pop below, otherwise the list is opened and the press ends.
            if (currentFragment instanceof AlarmDetailFragment) {
                ((AlarmDetailFragment) currentFragment).stopMediaServices();
                if (manager.getBackStackEntryCount() > 1) {
                    // other entries remain: go on with the transition below
                } else {
                    ((AlarmDetailFragment) currentFragment).openAlarmList();
                    return;
                }
            } else if (currentFragment instanceof AlarmRankingDetailFragment) {
                ((AlarmRankingDetailFragment) currentFragment).resetPreview();
                if (manager.getBackStackEntryCount() > 1) {
                    // other entries remain: go on with the transition below
                } else {
                    ((AlarmRankingDetailFragment) currentFragment).showRankingList();
                    return;
                }
            } else if (currentFragment instanceof AlarmListFragment) {
                // When settings was opened with sound_settings_action, back from these screens
                // leaves through the fragment's own method instead of popping.
                if (this.getIntent() != null &&
                        this.getIntent().getAction() != null &&
                        this.getIntent().getAction().equals("sound_settings_action")) {
                    ((AlarmListFragment)currentFragment).openSettings();
                    return;
                }
            } else if (currentFragment instanceof AlarmRankingListFragment) {
                if (this.getIntent() != null &&
                        this.getIntent().getAction() != null &&
                        this.getIntent().getAction().equals("sound_settings_action")) {
                    ((AlarmRankingListFragment)currentFragment).returnToSettings();
                    return;
                }
            } else if (currentFragment instanceof SettingsFragment) {
                if (this.getIntent() != null &&
                        this.getIntent().getAction() != null &&
                        this.getIntent().getAction().equals("sound_settings_action")) {
                    ((SettingsFragment)currentFragment).finishHostActivity();
                    return;
                }
            }
        }

        /* On the alarm screens the back key does nothing
         * while the alarm screen fragment itself is shown.
         */
        if (this instanceof AlarmScreenActivity) {
            // On the alarm screens back is swallowed while the alarm fragment itself is shown and
            // finishes the activity from any other fragment.
            if (!(currentFragment instanceof AlarmScreenFragment)) {
                finish();
            }
            return;
        } else if (this instanceof AlarmRankingScreenActivity) {
            if (!(currentFragment instanceof AlarmRankingScreenFragment)) {
                finish();
            }
            return;
        }

        // A library track info panel consumes the press; with at most one back-stack entry the
        // activity will finish rather than pop.
        if (currentFragment instanceof LibraryFragment) {
            if (((LibraryFragment) currentFragment).dismissTrackInfo()) {
                return;
            }
            if (manager.getBackStackEntryCount() <= 1) {
                finish = true;
            }
        } else if (manager.getBackStackEntryCount() <= 1) { // at most one back stack entry left
            finish = true;
        }

        // A discount album list opened from an information launch finishes the activity and spends
        // the flag.
        if (currentFragment != null && currentFragment instanceof MyDiscountAlbumListFragment
                && discountBackPending) {
            discountBackPending = false;
            finish = true;
        }

        if (finish) {
            if (this instanceof MenuActivity) {
                // On MenuActivity below Ice Cream Sandwich a confirmation dialog with code 21 is
                // shown (its negative exits); on later versions the task goes to the home screen
                // without finishing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(
                            21,
                            getString(R.string.dialog_finish_confirm_title),
                            getString(R.string.dialog_finish_confirm_message),
                            new String[] { getString(R.string.dialog_finish_confirm_negative),
                                    getString(R.string.dialog_finish_confirm_positive)
                            });
                    dialogFragment.setCallback(dialogCallback,
                            21);
                    showFragment(dialogFragment);
                } else {
                    // MenuActivity is not finished here. moveToHomeScreen only moves the user to the
                    // home screen.
                    disableMediaStateEvents();
                    cancelStatusNotification();
                    moveToHomeScreen();
                }
            } else {
                // Other activities give up audio focus and cancel the playback notification only
                // when nothing plays, then finish.
                disableMediaStateEvents();
                cancelStatusNotification();
                finish();
            }
        } else {
            // Entries named redirect are popped first so back skips over them.
            popRedirectEntries();
            super.onBackPressed();
        }
    }


    private void popRedirectEntries() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        boolean found = false;
        // Pops trailing entries named redirect, always keeping at least one. popBackStack is
        // asynchronous, so count is decremented by hand to read the next lower entry: [A,
        // redirect, redirect] queues two pops and stops at A.
        while (!found && count > 1) {
            if ("redirect".equals(getSupportFragmentManager().getBackStackEntryAt(count - 1).getName())) {
                count--;
                getSupportFragmentManager().popBackStack();
            } else {
                found = true;
            }
        }
    }


    private void moveToHomeScreen() {
        // Goes through the overridden startActivity; with no component this is a plain start,
        // unless this activity was itself opened by an app-index VIEW or my-artist push intent.
        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        intent2.addCategory(Intent.CATEGORY_HOME);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent2);
    }


    /**
     * URL used by the update and maintenance callbacks; each of those show methods sets it just
     * before showing.
     */
    private String currentAction;


    // Asks whether to switch accounts; on confirmation stores the new credentials and reloads member info.
    private void showAccountExchangeDialog(final Member member, final String accessToken, final String accessSecret) {
        // The first label is No and the second is Yes, and onPositive performs the account
        // switch.
        final String[] labels = {
                getString(R.string.ksd_dialog_confirm_account_exchange_label_no),
                getString(R.string.ksd_dialog_confirm_account_exchange_label_yes),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.ksd_dialog_confirm_account_exchange_title),
                        getString(R.string.ksd_dialog_confirm_account_exchange_message),
                        labels);
        dialogFragment.setCallback(new BaseDialogFragment.DialogCallback() {

            @Override
            public void onNegative(DialogFragment dialog, Bundle bundle, int requestCode) {
                // Declining or cancelling cancels the pending purchase dialog.
                PurchaseExecutor.cancelDialog(BaseActivity.this.getSupportFragmentManager());
            }

            @Override
            public void onNeutral(DialogFragment dialog, Bundle bundle, int requestCode) {
            }

            @Override
            public void onPositive(DialogFragment dialog, Bundle bundle, int requestCode) {
                // Confirming stores the two strings as token and secret, saves the member, clears
                // the login state, registers for messaging again and dismisses the purchase
                // dialog.
                AuthPreferences.setAccessToken(BaseActivity.this.getApplicationContext(), accessToken);
                AuthPreferences.setAccessSecret(BaseActivity.this.getApplicationContext(), accessSecret);
                LoginHelper.saveMemberInfo(BaseActivity.this, member);
                LoginHelper.clearLoginState(BaseActivity.this.getApplicationContext());
                BaseActivity.this.registerFcm();
                PurchaseExecutor.dismissDialog(BaseActivity.this.getSupportFragmentManager());
                // The library update and onMemberInfoLoaded run on this background thread;
                // onMemberInfoLoaded posts only the icon refresh to the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        new MediaLibraryUpdater(BaseActivity.this.getApplicationContext())
                                .update(null);
                        BaseActivity.this.onMemberInfoLoaded(member, true);
                    }
                }.start();
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle bundle, int requestCode) {
            }
        }, 0);
        dialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PurchaseExecutor.cancelDialog(BaseActivity.this.getSupportFragmentManager());
            }
        });
        showDialog(dialogFragment);
    }


    private void registerFcm() {
        Logger.logDebug(TAG, "registerFCM()");
        // Posted to the UI-thread handler. The registered-on-server flag is cleared first so
        // prepareFcm registers again for the switched account.
        seekHandler.post(new Runnable() {

            @Override
            public void run() {
                FcmRegistrationHelper.setRegisteredOnServer(BaseActivity.this.getApplicationContext(), false);
                FcmUtils.prepareFcm(BaseActivity.this.getApplicationContext(),
                        FcmUtils.isAnyNotificationEnabled(BaseActivity.this.getApplicationContext()));
            }
        });
    }


    public synchronized void refreshBadgeCount() {
        // The badge and menu icon both come from the same unmarked count.
        int newCount = informationManager.getNotMarkedCount();
        updateMenuIcon(newCount > 0);
        if (navigationFragment != null) {
            navigationFragment.setInformationCount(newCount);
        }
    }


    public void onPushInformationLoadFailed() {
        // Only a pending push information screen is updated; the toast is shown only when that
        // fragment is resumed.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("information_push");
        if (fragment != null && fragment instanceof InformationDetailFragment) {
            Logger.logDebug(TAG, "push information load failed.");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((InformationDetailFragment) fragment).showErrorView();
                    if (fragment.isResumed()) {
                        BaseActivity.this.showShortToast(BaseActivity.this.getString(R.string.information_loading_failed));
                    }
                }
            });
        }
    }


    protected void clearFragmentBackStack() {
        // Completes the purchase dialog; the fragment back stack itself is not touched.
        PurchaseExecutor.completeDialog(getSupportFragmentManager());
    }


    protected void onMemberInfoLoaded(final Member member, final boolean accountChanged) {
        Logger.logDebug(TAG, "onMemberInfoLoadFinished. accountChanged = " + accountChanged);
        // Only the icon refresh is posted to the UI thread; the drawer refresh and fragment update
        // run on the calling thread.
        seekHandler.post(new Runnable() {

            @Override
            public void run() {
                refreshInformationIcon();
            }
        });
        if (navigationFragment != null) {
            navigationFragment.refreshMenu();
        }
        if (currentFragment != null) {
            currentFragment.updateMember(member, accountChanged);
        }
        // A changed account dismisses the purchase dialog; an unchanged one turns the dialog check
        // on, while onLoginFailed turns it off.
        if (accountChanged) {
            PurchaseExecutor.dismissDialog(getSupportFragmentManager());
        } else {
            PurchaseExecutor.setDialogCheck(getSupportFragmentManager(), true);
        }
    }


    protected void onLoginFailed() {
        if (currentFragment != null) {
            currentFragment.reload();
        }
        showShortToast(getString(R.string.login_failed_toast_message));
        PurchaseExecutor.setDialogCheck(getSupportFragmentManager(), false);
    }


    public boolean queryServiceStatus() {

        boolean isServiceConnect = false;
        // False when unbound or when the remote call fails.
        if (mediaServiceBinder != null) {
            try {
                isServiceConnect = mediaServiceBinder.isConnected();
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
        return isServiceConnect;
    }


    protected void showDialogForCode(int cd, String errorType, String url) {
        // Codes 1 to 5 pick a dialog and others are ignored. Code 1's dialog ignores the message,
        // codes 2 and 3 fall back to a resource when it is empty, and codes 4 and 5 use url or
        // fall back to the install URL.
        switch (cd) {
            case 1:
                showUnsupportedDeviceFaqDialog(errorType);
                break;

            case 2:
                showOsVersionErrorDialog(errorType);
                break;

            case 3:
                showExceptedDeviceDialog(errorType);
                break;

            case 4:
                showForceUpdateDialog(errorType, url);
                break;

            case 5:
                showOptionalUpdateDialog(errorType, url);
                break;

            default:
                break;
        }
    }


    public void onUpdateApplication(String url) {
        Logger.logDebug(TAG, "update application: " + url);
        // A null URL is ignored; callers in this class pass currentAction.
        if (url != null)
            openBrowser(url);
    }


    public void showHelpPage() {
        // Every caller in this class goes through here with true, so choosing help ends the app
        // once the inquiry returns.
        openHelpUrl(true);
    }


    public void openHelpUrl(final boolean finishAfter) {
        InquiryHelper helper = new InquiryHelper(this, new InquiryHelper.Callback() {

            @Override
            public void onResult(String url, String originalUrl) {
                // The browser opens only for a non-empty URL, but with finishAfter the app exits
                // in either case.
                if (!TextUtils.isEmpty(url)) {
                    BaseActivity.this.openBrowser(url);
                    AnalyticsTracker.getInstance().trackEvent("JumpHelp", "Send", "", 1);
                } else {
                    Logger.logDebug(TAG, "help url not found.");
                }
                if (finishAfter)
                    exitApp();
            }
        });

        helper.requestInquiry(null);
    }


    public boolean isServerTokenExpired() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default 0 makes a never-stored time count as expired. Example: stored at 1,000 ms
        // and now 43,201,001 ms gives a gap of 43,200,001, one past the limit, so true.
        long lastTokenReceivedTime = pref.getLong("key_last_server_token_received_time", 0);
        long now = System.currentTimeMillis();
        long gap = now - lastTokenReceivedTime;
        // 12 hours
        if (gap > 43200000L) {
            return true;
        }
        return false;
    }


    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for whichever view owns the window.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key downs are forwarded to the current fragment by type, but the return value always
        // comes from super, so a fragment cannot consume the key.
        if (currentFragment instanceof BaseFragment) {
            if (currentFragment instanceof EqualizerCustomFragment) {
                ((EqualizerCustomFragment) currentFragment).handleKeyDown(keyCode, event);
            } else if (currentFragment instanceof VideoFragment) {
                ((VideoFragment)currentFragment).handleKeyDown(keyCode, event);
            }
        } else if (currentFragment instanceof BaseListFragment) {
            ((BaseListFragment)currentFragment).handleKeyDown(keyCode, event);
        } else if (currentFragment instanceof BasePreferenceFragment) {
            ((BasePreferenceFragment)currentFragment).onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // イレギュラーケースの対処
        // アラームバー/アラーム解除画面が前面にいる場合は、ナビゲーションドロワーを開かない
        if (this instanceof AlarmRankingScreenActivity || this instanceof AlarmScreenActivity) {
            // Returning true before super swallows every key, back included, on the alarm screens.
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            // The Menu key on release toggles the drawer, judged by the navigation fragment's
            // visibility.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && navigationFragment != null) {
                if (navigationFragment.isVisible()) {
                    closeNavigationDrawer();
                } else {
                    openNavigationDrawer();
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }


    public void openPurchaseHistory(boolean isUpdate, String onetimeToken, String facilityId) {
        Intent intent = new Intent(this, MyPageActivity.class);
        intent.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY");
        // The one-time token and facility id extras are added only when non-null.
        intent.putExtra("purchase_history_auto_update", isUpdate);
        if (onetimeToken != null) {
            intent.putExtra("purchase_history_onetime_token", onetimeToken);
        }
        if (facilityId != null) {
            intent.putExtra("purchase_history_crid", facilityId);
        }
        startActivity(intent);
    }


    protected void openInformation(String informationId) {
        // Marks member info as checked so the next checkLoginState skips the token request; the
        // affiliate code goes along as a copy and is then cleared.
        memberChecked = true;
        Intent intent = new Intent(this, InformationActivity.class);
        intent.putExtra("information_id", informationId);
        if (!TextUtils.isEmpty(affiliateCode)) {
            intent.putExtra("affiliate", new String(affiliateCode));
            clearAffiliateCode();
        }
        startActivity(intent);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = true;

        try {
            // These four exception types from view dispatch are logged, and the touch then counts
            // as consumed.
            result = super.dispatchTouchEvent(ev);
        } catch (NullPointerException ignore) {
            Logger.logWarningException(TAG, ignore);
        } catch (IllegalStateException e) {
            Logger.logWarningException(TAG, e);
        } catch (IndexOutOfBoundsException e) {
            Logger.logWarningException(TAG, e);
        } catch (IllegalArgumentException e) {
            Logger.logWarningException(TAG, e);
        }
        return result;
    }


    protected void bindMediaService() {

        Context context = getApplicationContext();
        // Runs from onStart; since the binding goes through the application context,
        // unbindMediaService unbinds through that same context.
        context.bindService(new Intent(context, MediaService.class), mediaConnection, Context.BIND_AUTO_CREATE);
    }


    protected void unbindMediaService() {

        // The callback is removed before unbinding. Unbinding when not bound throws
        // IllegalArgumentException, which is ignored, so exitApp followed by onDestroy runs
        // without error.
        unregisterCallback();

        Context context = getApplicationContext();
        try {
            context.unbindService(mediaConnection);
        } catch (IllegalArgumentException ignore) {
        }
    }


    protected void registerCallback() {

        Logger.logDebug(TAG, "registerCallback");
        // Skipped when not yet connected or already registered.
        if (mediaService != null && !callbackRegistered) {
            try {
                mediaService.registerCallback(mediaListener);

                // mediaListenerにnotifyが飛ぶ状態なのでフラグをおく
                callbackRegistered = true;
            } catch (RemoteException e) {
                Logger.logErrorException(TAG, e);
            }
        }
    }


    protected void unregisterCallback() {

        Logger.logDebug(TAG, "unregisterCallback");
        if(mediaService != null){
            try {

                // Unregisters whenever a service is held, even if registration never succeeded.
                mediaService.unregisterCallback(mediaListener);

                // mediaListenerにnotifyが飛ばないようにフラグをOFF
                callbackRegistered = false;
            } catch (RemoteException e) {
                Logger.logErrorException(TAG, e);
            }
        }
    }


    protected void sendForwardStart() {

        // A new thread per call carries the binder call, so callers such as the seek repeat loop
        // are not blocked by it.
        new Thread(new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {

                if (mediaService != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.FOWARD_START);
                        mediaService.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        }).start();
    }


    protected void sendReverseStart() {

        new Thread(new Runnable() {

            @SuppressWarnings("synthetic-access")
                @Override
                public void run() {

                if (mediaService != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.REVERSE_START);
                        mediaService.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        }).start();
    }


    protected void enableMediaStateEvents() {
        MediaStateControlEventReceiver.requestFocusIfIdle();
    }


    protected void disableMediaStateEvents() {
        // Audio focus is given up only while nothing is playing.
        boolean playing = SessionState.isPlaying();
        if (!playing) {
            MediaStateControlEventReceiver.abandonAudioFocus();
        }
    }


    public IMediaService getMediaServiceInterface() {
        return mediaService;
    }


    private void broadcastMediaEvent(MediaServiceEvent event) {
        // The event goes out as an application-wide broadcast; each created instance's receiver
        // from registerMediaReceiver picks it up, not only this one.
        Intent intent = new Intent(getString(R.string.broadcast_filter_mediaservice));
        intent.putExtra("media_service_event", event);
        getApplicationContext().sendBroadcast(intent);
    }


    public void showUnsupportedDeviceFaqDialog(String message) {
        final String[] labels = {
                getString(R.string.dialog_label_faq),
                getString(R.string.dialog_label_close),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_unsupported_device),
                        getString(R.string.dialog_message_error_device_excepted),
                        labels);
        // Code 1013: positive opens local help. The message argument is not used; the dialog
        // always shows the excepted-device text.
        dialogFragment.setCallback(dialogCallback, 1013);
        showDialog(dialogFragment);
        // Clearing isAppInForeground lets the next onStart run the push-promotion check.
        isAppInForeground = false;

    }


    public void showUnsupportedDeviceFinishDialog() {
        final String[] labels = {
                getString(R.string.dialog_label_finish),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_unsupported_device),
                        getString(R.string.dialog_message_error_device_excepted), labels);
        // Code 1001: positive exits, and cancelling exits too, so this dialog always ends the app.
        dialogFragment.setCallback(dialogCallback, 1001);
        dialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                exitApp();

            }
        });
        showDialog(dialogFragment);
    }


    public void showOsVersionErrorDialog(String message) {
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.dialog_message_error_os_version);
        }
        final String[] labels = {
                getString(R.string.dialog_label_faq),
                getString(R.string.dialog_label_close),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_unsupported_device),
                        message, labels);
        // Code 1002: positive opens local help.
        dialogFragment.setCallback(dialogCallback, 1002);
        showDialog(dialogFragment);
        isAppInForeground = false;

    }


    public void showExceptedDeviceDialog(String message) {
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.dialog_message_error_device_excepted);
        }
        final String[] labels = {
                getString(R.string.dialog_label_close),
                getString(R.string.dialog_label_faq),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_unsupported_device),
                        message, labels);
        // Code 1003: positive only dismisses, negative opens local help.
        dialogFragment.setCallback(dialogCallback,
                1003);
        showDialog(dialogFragment);
        isAppInForeground = false;

    }


    private void showUnsupportedDialog(String message, String[] labels) {
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_unsupported_device),
                        message, labels);
        // Shares code 1003 with the excepted-device dialog; cancelling exits.
        dialogFragment.setCallback(dialogCallback,
                1003);
        dialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                exitApp();

            }
        });
        showDialog(dialogFragment);
    }


    public void showForceUpdateDialog(String message, String url) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Shown only while the switcher_flag_force_update preference is true, which is its
        // default; an empty URL falls back to the install URL.
        boolean flag = pref.getBoolean("switcher_flag_force_update", true);
        if (flag) {
            currentAction = url;
            if (TextUtils.isEmpty(currentAction)) {
                currentAction = ExternalUrls.getAppInstallUrl(this);
            }
            final String[] labels = {
                    getString(R.string.dialog_label_update),
            };
            CommonDialogFragment dialogFragment = CommonDialogFragment
                    .newInstance(
                            Integer.valueOf(android.R.drawable.ic_dialog_alert),
                            getString(R.string.dialog_title_info),
                            getString(R.string.dialog_message_error_force_update),
                            labels);
            // Code 1004: positive opens the URL and exits. Cancelling exits only if the preference
            // is still true when the cancel happens.
            dialogFragment.setCallback(dialogCallback, 1004);
            dialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    boolean updateFlag = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
                            "switcher_flag_force_update", true);
                    if(updateFlag) {
                        exitApp();
                    }
                }
            });
            showDialog(dialogFragment);
            // Setting isAppInForeground keeps onStart from running the push-promotion check.
            isAppInForeground = true;
        }
    }


    public void showOptionalUpdateDialog(String message, String url) {
        currentAction = url;
        if (TextUtils.isEmpty(currentAction)) {
            currentAction = ExternalUrls.getAppInstallUrl(this);
        }
        // Shown at most once per version name: the confirmation is stored before the dialog shows,
        // so it counts even if the user never answers. currentAction is set even when the dialog
        // is skipped.
        if(isOptionalUpdateConfirmed(this)) {
            Logger.logDebug(TAG, "optional update dialog is already shown.");
        } else {
            markOptionalUpdateConfirmed(this);
            final String[] labels = {
                    getString(R.string.dialog_label_later),
                    getString(R.string.dialog_label_update),
            };
            CommonDialogFragment dialogFragment = CommonDialogFragment
                    .newInstance(
                            Integer.valueOf(android.R.drawable.ic_dialog_alert),
                            getString(R.string.dialog_title_info),
                            getString(R.string.dialog_message_error_optional_update),
                            labels);
            // Code 1005: negative opens the update URL without exiting.
            dialogFragment.setCallback(dialogCallback, 1005);
            showDialog(dialogFragment);
            isAppInForeground = true;
        }

    }


    public void showOfflineDialog(final BaseDialogFragment.DialogCallback callback) {
        final String[] labels = {
                getString(R.string.dialog_label_reload),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_outside_range),
                        getString(R.string.dialog_message_error_offline),
                        labels);
        // The caller's callback handles the buttons and receives request code 1006.
        dialogFragment.setCallback(callback, 1006);
        showDialog(dialogFragment);
    }


    public void showTimeoutDialog(final BaseDialogFragment.DialogCallback callback) {
        final String[] labels = {
                getString(R.string.dialog_label_reload),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_connection_error),
                        getString(R.string.dialog_message_error_connection_timeout),
                        labels);
        // Both timeout dialogs hand request code 1007 to the caller's callback.
        dialogFragment.setCallback(callback,
                1007);
        showDialog(dialogFragment);
    }


    public void showSocketTimeoutDialog(final BaseDialogFragment.DialogCallback callback) {
        final String[] labels = {
                getString(R.string.dialog_label_reload),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_connection_error),
                        getString(R.string.dialog_message_error_socket_timeout),
                        labels);
        dialogFragment.setCallback(callback,
                1007);
        showDialog(dialogFragment);
    }


    public void showServerBusyDialog() {
        final String[] labels = {
                getString(R.string.dialog_label_close),
        };
        // No callback is set for this dialog.
        showDialog(CommonDialogFragment.newInstance(
                Integer.valueOf(android.R.drawable.ic_dialog_alert),
                getString(R.string.dialog_title_connection_error),
                getString(R.string.dialog_message_error_server_busy), labels));
    }


    public void showOtherErrorDialog() {
        final String[] labels = {
                getString(R.string.dialog_label_close),
                getString(R.string.dialog_label_faq),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_connection_error),
                        getString(R.string.dialog_message_error_others), labels);
        // Code 1009: negative opens help and exits once the help request returns.
        dialogFragment.setCallback(dialogCallback, 1009);

        showDialog(dialogFragment);
    }


    public void showConnectionErrorDialog(String message) {
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.dialog_message_error_server);
        }
        final String[] labels = {
                getString(R.string.dialog_label_close),
                getString(R.string.dialog_label_faq),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_connection_error), message, labels);
        // Code 1010: handled the same as 1009.
        dialogFragment.setCallback(dialogCallback,
                1010);
        showDialog(dialogFragment);
    }


    public void showMaintenanceDialog(String message, String url) {
        currentAction = url;
        if (TextUtils.isEmpty(currentAction)) {
            // With no URL the help resource becomes the detail target; an empty message falls back
            // to the server error text. Code 1011: positive opens currentAction.
            currentAction = getString(R.string.external_help_alvono_url);
        }

        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.dialog_message_error_server);
        }

        String title = getString(R.string.dialog_title_maintenance);
        final String[] labels = {
                getString(R.string.dialog_label_detail),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        title, message, labels);
        dialogFragment.setCallback(dialogCallback, 1011);

        showDialog(dialogFragment);
    }


    public void showLoginConfirmDialog() {
        String title = getString(R.string.dialog_title_confirm);
        String message = getString(R.string.myartist_login_confirm);
        final String[] labels = {
                getString(R.string.cancel),
                getString(R.string.dialog_label_login_go),
        };
        CommonDialogFragment fragment = CommonDialogFragment.newInstance(Integer.valueOf(android.R.drawable.ic_dialog_info), title, message, labels);
        // Code 432: negative starts the login flow.
        fragment.setCallback(dialogCallback, 432);
        showDialog(fragment);
    }


    public void showLoginFailedDialog() {
        String title = getString(R.string.dialog_title_login_error);
        String message = getString(R.string.dialog_messgae_login_failed);
        final String[] labels = {
                getString(R.string.dialog_label_close),
        };
        CommonDialogFragment fragment = CommonDialogFragment.newInstance(Integer.valueOf(android.R.drawable.ic_dialog_alert), title, message, labels);
        // No callback is set for this dialog.
        showDialog(fragment);
    }


    /**
     * Empty; the positive button of codes 2, 3 and 1003 calls it, so those presses only dismiss.
     */
    public void onHookEmpty() {
    }


    protected AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();



    /**
     * ライブラリ画面を表示する。<br>
     * 引数に各タブのIDを指定すること。
     *
     * @param tabId タブのID
     */
    public void showLibraryPage(int tabId) {
        // With the library pager already on top only its page changes, and only when it differs
        // from tabId. Otherwise the search view collapses, the whole back stack is popped, and a
        // new pager with init_page becomes the only entry; the queued pop runs before the replace
        // committed after it.
        if (isTopFragment(LibraryPager.TAG)) {
            // Current page of the pager already shown
            LibraryPager view = (LibraryPager) getTopFragment();
            // getCurrentPage is called on every visit; only a result different from tabId
            // switches the page.
            final int closeResult = view.getCurrentPage();

            if (tabId != closeResult) {
                // Switch tab
                view.setCurrentPage(tabId);
            }
        } else {
            if (searchView != null) {
                searchView.collapseActionView();
            }

            FragmentManager manager = getSupportFragmentManager();
            final int backSize = manager.getBackStackEntryCount();
            if ((backSize > 0) && (manager.getBackStackEntryAt(0) != null)) {
                final int entryId = manager.getBackStackEntryAt(0).getId();
                manager.popBackStack(entryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            LibraryPager view = new LibraryPager();
            // Init tab
            final Bundle args = new Bundle(1);
            args.putInt("init_page", tabId);
            view.setArguments(args);
            showFragmentWithTag(view, LibraryPager.TAG);
        }
    }


    /**
     * ストア画面を表示する。
     * 引数に各タブのIDを指定すること。
     *
     * @param tabId タブのID
     */
    public void showStorePage(int tabId) {
        showStorePage(tabId, new Bundle(1));
    }


    /**
     * ストア画面を表示する。
     * 引数に各タブのIDを指定すること。
     *
     * @param tabId タブのID
     */
    public void showStorePage(int tabId, Bundle args) {
        // enableFragmentSwitch false blocks every store page change.
        if (!enableFragmentSwitch) {
            return;
        }

        if (isTopFragment(StorePager.TAG)) {
            // Current page of the pager already shown
            StorePager view = (StorePager) getTopFragment();
            // getCurrentPage is called on every visit, even when the tab stays the same; only a
            // result different from tabId switches the page.
            final int closeResult = view.getCurrentPage();

            // Requesting the current tab 1 or 2 while onPushFlag is set sends the ranking or genre
            // tracking once and clears the flag.
            if (tabId != closeResult) {
                // Switch tab
                view.setCurrentPage(tabId);
            } else if ((tabId == 1 || tabId == 2) && onPushFlag) {
                view.trackingForRankingAndGenre();
                onPushFlag = false;
            }
        } else {
            if (searchView != null) {
                searchView.collapseActionView();
            }

            FragmentManager manager = getSupportFragmentManager();
            final int backSize = manager.getBackStackEntryCount();
            if ((backSize > 0) && (manager.getBackStackEntryAt(0) != null)) {
                final int entryId = manager.getBackStackEntryAt(0).getId();
                manager.popBackStack(entryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // args is the caller's bundle and is changed in place by adding key_select_page.
            StorePager view = new StorePager();
            // Init tab
            args.putInt("key_select_page", tabId);
            view.setArguments(args);
            showFragmentWithTag(view, StorePager.TAG);
        }
    }


    /**
     * ダイアログを閉じ、引数のダイアログを表示する。
     *
     * @param dialog {@link DialogFragment}
     */
    protected void showDialog(final DialogFragment dialog) {
        // Both steps are posted to seekHandler: the old dialog's dismissal is queued first, then
        // the new one is recorded and shown, so they run in that order on the UI thread. A show
        // after state saving throws IllegalStateException, which is logged, and the dialog is
        // dropped.
        dismissDialog();
        seekHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dialogFragment = dialog;
                    dialog.show(getSupportFragmentManager(), "dialog");
                } catch (IllegalStateException e) {
                    Logger.logErrorException(TAG, e);
                }
            }
        });
    }


    /**
     * ダイアログを閉じる。
     */
    protected void dismissDialog() {
        if (dialogFragment != null) {
            seekHandler.post(new Runnable() {
                @Override
                public void run() {
                    // dialogFragment is read when the runnable runs, not when it was posted.
                    dialogFragment.dismissAllowingStateLoss();
                }
            });
        }
    }


    /**
     * 引数のURLをブラウザで開く。
     *
     * @param url URL
     */
    public void openBrowser(String url) {
        Logger.logDebug(TAG, "start Browser: " + url);
        // Goes through the overridden startActivity; a URL that no app can open is silently
        // ignored. NEW_TASK puts the browser in its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no activity can handle the URL
        }
    }


    /**
     * アプリケーションバージョン名を取得する。
     * @param context コンテキスト
     * @return バージョン名
     */
    public static String getAppVersionName(Context context) {
        String versionName = null;
        try {
            // null when the package cannot be found.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }


    /**
     * 任意アップデート通知ダイアログにユーザが応答したことを記録する。
     *
     * @param context コンテキスト
     */
    public static void markOptionalUpdateConfirmed(Context context) {
        // The key includes the version name, so every new version name starts unconfirmed.
        String key = "key_optional_update_conformed_" + getAppVersionName(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(key, true).commit();
    }


    /**
     * 任意アップデート通知確認済みか。
     *
     * @param context コンテキスト
     * @return 任意アップデート通知ダイアログに応答済みの場合true。未応答の場合false。
     */
    public static boolean isOptionalUpdateConfirmed(Context context) {
        String key = "key_optional_update_conformed_" + getAppVersionName(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }


    /**
     * お知らせの前回取得から3時間以上経過しているか。
     * @param context コンテキスト
     * @return 経過している場合true
     */
    public static boolean shouldFetchInformation(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long lastInfoTime = pref.getLong("key_information_acquired_time", 0L);
        long currentTime = System.currentTimeMillis();
        // Example: a never-stored time (0) always gives true; a fetch 10,800,001 ms ago gives true
        // and one exactly 10,800,000 ms ago gives false.
        return currentTime - lastInfoTime > 10800000L;
    }


    private void cancelStatusNotification() {
        try {
            // The playback notification is cancelled only when nothing plays; any failure is
            // ignored.
            if (!SessionState.isPlaying()) {
                NotificationManager notificationManager;
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(20000);
            }
        } catch (Exception e) {
        }
    }


    /**
     * お知らせのポップアップを表示する。<br>
     * 表示するお知らせがない場合は何もしない。
     */
    private void showInformationPopup() {
        // Nothing happens when there is no unread notice.
        final Information information = informationManager.getLatestUnread();

        if (information == null) {
            Logger.logDebug(TAG, "popup information not found.");
            return;
        }

        TextView popupTitle;
        // The popup and its close button are built once and reused; later calls only update the
        // title and its click handler.
        if (popupWindow == null) {
            View popupContent = LayoutInflater.from(this).inflate(R.layout.popup_information, null, false);
            popupWindow = new PopupWindow(popupContent);
            popupTitle = (TextView) popupContent.findViewById(R.id.information_title);

            View closeButton = popupContent.findViewById(R.id.close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });

            popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
        } else {
            View content = popupWindow.getContentView();
            popupTitle = (TextView) content.findViewById(R.id.information_title);
        }

        popupTitle.setText(information.title);
        popupTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Tapping the title marks the notice read and closes the popup before navigating.
                informationManager.markAsRead(information.informationId);
                popupWindow.dismiss();

                // URL notices that point into the app open MenuActivity with the URL plus an
                // affiliate parameter, unless it is a member URI; on MenuActivity itself a token
                // request follows 500 ms later if an affiliate code is set by then.
                if ("url".equals(information.kind) && InformationListFragment.isMegaplusUrl(getApplicationContext(), information.body)) {
                    Intent intent = new Intent(BaseActivity.this, MenuActivity.class);
                    try {
                        Uri uri = Uri.parse(information.body);
                        uri = InformationListFragment.addAffiliateParameter(uri, information.informationId);
                        if (!InformationListFragment.isMemberUri(getApplicationContext(), uri)) {
                            intent.setData(uri);
                        }
                    } catch (Exception e) {
                        Logger.logWarningException(TAG, e);
                    }
                    startActivity(intent);
                    if (BaseActivity.this instanceof MenuActivity) {
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(affiliateCode)) {
                                    requestToken();
                                }
                            }
                        }, 500L);
                    }
                } else {
                    // Any other notice opens InformationActivity on that announcement.
                    Intent intent = new Intent(BaseActivity.this, InformationActivity.class);
                    intent.putExtra("announcement_id", information.informationId);
                    startActivity(intent);
                }

                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                tracker.trackEvent("information", String.valueOf(information.type),
                        information.informationId, 1);

                if (isHomeFragmentShown()) {
                    tracker.trackEvent("App_Home", "item_click", "information_popup", 0);
                }
            }
        });

        final TextView popupTitleFinal = popupTitle;
        seekHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Showing is posted and guarded, so a finishing activity or a missing
                    // container skips it; a BadTokenException from a gone window is ignored.
                    if (!isFinishing()
                            && getSupportActionBar() != null
                            && getWindow() != null
                            && getWindow().getDecorView() != null
                            && findViewById(R.id.fragment_container) != null) {
                        // The popup sits at the top right, just below the action bar: a 96 px
                        // action bar and a 48 px status bar give offsetY 144.
                        final int offsetY = getSupportActionBar().getHeight() + getStatusBarHeight();
                        popupWindow.showAtLocation(findViewById(R.id.fragment_container),
                                        Gravity.TOP | Gravity.RIGHT,
                                        0,
                                        offsetY);
                        popupTitleFinal.requestFocus();
                        // The title is selected 1 s after the popup shows.
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                popupTitleFinal.setSelected(true);
                            }
                        }, 1000);
                    }
                } catch (WindowManager.BadTokenException e) {
                    // window manager: addView failed
                }
            }
        });
    }


    /**
     * ステータスバーの高さを取得する。
     *
     * @return 高さ
     */
    public int getStatusBarHeight() {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // Top of the visible frame: the status bar height when it is shown, 0 when hidden.
        return rect.top;
    }


    /**
     * チュートリアル画面・動画画面以外の場合true。
     * @return ミニプレイヤーを扱う画面の場合true
     */
    private boolean supportsMiniPlayer() {
        return !(BaseActivity.this instanceof TutorialActivity)
                && !(BaseActivity.this instanceof VideoActivity);
    }


    @Override
    public void onClick(View view) {
        long time = System.currentTimeMillis();
        // Clicks within 1000 ms of the last previous or next press are dropped. Example: next at
        // 10,000 ms blocks every button until 11,000 ms; other buttons do not update
        // lastCheckTime.
        if (time - lastCheckTime < 1000) {
            return;
        }
        switch (view.getId()) {
            case R.id.miniplayer_image_jacket:
            case R.id.miniplayer_text_title:
            case R.id.miniplayer_text_artist:
            case R.id.miniplayer_group_button:
                // With a current track id the player opens, otherwise the library unless already
                // there. AlarmScreenReleaseActivity starts the target for result with request code
                // 1 where a result start is used.
                if (!TextUtils.isEmpty(SessionState.getTrackId())) {
                    if (analyticsTracker != null) {
                        analyticsTracker.trackEvent("active", MusicPlayerActivity.class.getSimpleName().toString(), "MiniPlayer", 0);
                        if (isHomeFragmentShown()) {
                            analyticsTracker.trackEvent("App_Home", "item_click", "miniplayer_transition", 0);
                        }
                    }

                    Intent intent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
                    // The open_from_mini_button extra is added only on SDK 14 and later.
                    if (Build.VERSION.SDK_INT >= 14) {
                        intent.putExtra("open_from_mini_button", true);
                        if (BaseActivity.this instanceof AlarmScreenReleaseActivity) {
                            com.a.a.b.a(this)
                                    .a(jacketImage)
                                    .b(intent);
                        }else {
                            com.a.a.b.a(this)
                                    .a(jacketImage)
                                    .a(intent);
                        }

                    } else {
                        if (BaseActivity.this instanceof AlarmScreenReleaseActivity) {
                            startActivityForResult(intent, 1);
                        } else {
                            startActivity(intent);
                        }
                    }
                } else if (!(BaseActivity.this instanceof LibraryActivity)) {
                    if (analyticsTracker != null) {
                        analyticsTracker.trackEvent("active", LibraryActivity.class.getSimpleName().toString(), "MiniPlayer", 0);
                    }
                    Intent intent = new Intent(getApplicationContext(), LibraryActivity.class);
                    if (BaseActivity.this instanceof AlarmScreenReleaseActivity) {
                        startActivityForResult(intent, 1);
                    }else {
                        startActivity(intent);
                    }
                }
                break;
            case R.id.search_layout_include:
                if (fullSearchView != null) {
                    // A click on the sound search container runs a search of type 2 with the alarm
                    // search text.
                    fullSearchView.setSearchType(2);
                    fullSearchView.sendSearch(getString(R.string.alarm_search_text));
                }
                break;
            case R.id.miniplayer_button_play:
                playTrack();
                if (isHomeFragmentShown()) {
                    analyticsTracker.trackEvent("App_Home", "item_click", "miniplayer_play", 0);
                }
                break;

            case R.id.miniplayer_button_pause:
                // A manual pause clears the alarm-stop flag, so leaving settings does not resume
                // playback.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("mini_player_stop_by_alarm", false).commit();
                pauseTrack();
                if (isHomeFragmentShown()) {
                    analyticsTracker.trackEvent("App_Home", "item_click", "miniplayer_pause", 0);
                }
                break;
            case R.id.miniplayer_button_prev:
                lastCheckTime = System.currentTimeMillis();
                playPrevious();
                if (isHomeFragmentShown()) {
                    analyticsTracker.trackEvent("App_Home", "item_click", "miniplayer_prev", 0);
                }
                break;
            case R.id.miniplayer_button_next:
                lastCheckTime = System.currentTimeMillis();
                playNext();

                if (isHomeFragmentShown()) {
                    analyticsTracker.trackEvent("App_Home", "item_click", "miniplayer_next", 0);
                }
                break;
            default:
                break;
        }

    }


    /**
     * 再生リクエストを送る。
     */
    public void playTrack() {
        // The binder call runs on a new thread; with no service bound the request is dropped.
        final Runnable playTrackRequest = new Runnable() {
            @Override
            public void run() {
                IMediaService mediaService = getMediaServiceInterface();
                if (mediaService != null) {
                    try {
                        Logger.logDebug(TAG, "player play() -->>");
                        mediaService.sendAction(new MediaServiceAction(MediaServiceAction.PLAY));
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        };
        new Thread(playTrackRequest).start();
    }


    /**
     * ポーズリクエストを送る。
     */
    public void pauseTrack() {
        final Runnable pauseTrackRequest = new Runnable() {
            public void run() {
                IMediaService mediaService = getMediaServiceInterface();
                if (mediaService != null) {
                    try {
                        Logger.logDebug(TAG, "player pause() -->>");
                        mediaService.sendAction(new MediaServiceAction(MediaServiceAction.PAUSE));
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        };
        new Thread(pauseTrackRequest).start();
    }


    /**
     * prev再生リクエストを送る。
     */
    protected void playPrevious() {
        final Runnable previousRequest = new Runnable() {
            public void run() {
                IMediaService mediaService = getMediaServiceInterface();
                if (mediaService != null) {
                    try {
                        Logger.logDebug(TAG, "player prevPlay() -->>");
                        mediaService.sendAction(new MediaServiceAction(MediaServiceAction.PREV_PLAY));
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        };
        new Thread(previousRequest).start();
    }


    /**
     * next再生リクエストを送る。
     */
    protected void playNext() {
        final Runnable nextRequest = new Runnable() {
            public void run() {
                IMediaService mediaService = getMediaServiceInterface();
                if (mediaService != null) {
                    try {
                        Logger.logDebug(TAG, "player nextPlay() -->>");
                        mediaService.sendAction(new MediaServiceAction(MediaServiceAction.NEXT_PLAY));
                        // Cleared only after the next action was sent without error.
                        PlayerFragment.seekInProgress = false;
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        };
        new Thread(nextRequest).start();
    }


    protected void setPlayerVolume(final int volume) {
        final Runnable volumeRequest = new Runnable() {
            @Override
            public void run() {
                IMediaService mediaService = getMediaServiceInterface();
                if (mediaService != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.CHANGE_VOLUME);
                        // The volume is passed on unchanged, with no range check here.
                        action.setVolume(volume);
                        mediaService.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        };
        new Thread(volumeRequest).start();
    }


    /**
     * ミニ再生バーのPlay/Pauseボタンの表示を切り替え、再生状態を保持する。<br>
     * 再生中ならPauseボタン、一時停止中ならPlayボタンを表示する。
     *
     * @param playing 再生中ならtrue
     */
    protected void setPlayingState(boolean playing) {
        // iconView2 is the play button and iconView3 the pause button, so a playing state shows
        // pause.
        if ((iconView2 != null) && (iconView3 != null)) {
            if (playing) {
                iconView2.setVisibility(View.GONE);
                iconView3.setVisibility(View.VISIBLE);
            } else {
                iconView2.setVisibility(View.VISIBLE);
                iconView3.setVisibility(View.GONE);
            }
        }

        // The playing state is stored in SessionState's playing flag even when the buttons are
        // absent; refreshMiniPlayer and cancelStatusNotification read it back.
        SessionState.setPlaying(playing);
    }


    /**
     * フラグメントがアクティブか。
     */
    protected boolean isPlayerFragmentActive() {
        // True only when currentFragment is set and its hasTitle() returns true.
        return (currentFragment != null) && (currentFragment.hasTitle());
    }


    /**
     * 楽曲のアルバムアートを読み込む。
     *
     * @param info {@link MediaServiceEvent}
     */
    private void loadAlbumArt(MediaServiceEvent info) {
        Bitmap sourceImage = null;
        Bitmap metaImage = null;
        Bitmap coverImage = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Thumbnail decode options: BitmapFactory rounds a sample size of 5 down to 4, so a 500 px
        // side decodes to 125 px; RGB_565 uses two bytes per pixel.
        options.inSampleSize = 5;
        // Decode the later bitmap at reduced size to draw thumbnail efficiently
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        MetadataRetrieverImpl retriever = null;
        try {
            // The retriever is released in finally even when reading fails; exceptions still
            // propagate to the caller.
            retriever = new AlvoNoMediaMetadataRetrieverWrapper(getApplicationContext());
            retriever.setDataSource(info.getTrackPath());
            byte[] data = retriever.getAlbumArt();

            if (data != null) {
                BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                // Embedded art is decoded twice: full size as the cover, sampled as the thumbnail.
                metaImage = BitmapFactory.decodeByteArray(data, 0, data.length, bmpOptions);
                coverImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
        } finally {
            if (retriever != null) {
                retriever.release();
            }
        }

        boolean isHoneycomb = Build.VERSION.SDK_INT >= 14;
        // Without embedded art, the art stored for the path is used: content URIs through
        // loadBitmap (sample 1 on SDK 14 and later, else 2), plain paths through decodeFile; the
        // sampled copy is then scaled to the mini player thumbnail size.
        if (metaImage == null) {
            // No image found in file
            MediaParcelable media = MediaFileRemover.getMediaParcelable(
                    getApplicationContext(), info.getTrackPath());
            if (media != null) {
                String coverUrl = media.getAlbumArt();
                if (!TextUtils.isEmpty(coverUrl)) {
                    if (coverUrl.startsWith("content")) {
                        // コンテントURIから画像を作成
                        int sampleSize = isHoneycomb ? 1 : 2;
                        metaImage = AdvertisingHelper.loadBitmap(getApplicationContext(), Uri.parse(coverUrl), sampleSize, Bitmap.Config.RGB_565);
                        sourceImage = AdvertisingHelper.loadBitmap(getApplicationContext(), Uri.parse(coverUrl), sampleSize, Bitmap.Config.RGB_565);
                    } else {
                        // ファイルの場合はそのまま作成
                        if (!isHoneycomb) {
                            options.inSampleSize = 2;
                        }

                        metaImage = BitmapFactory.decodeFile(coverUrl);
                        sourceImage = BitmapFactory.decodeFile(coverUrl, options);
                    }
                }
                if (sourceImage != null) {
                    Resources res = getResources();
                    coverImage = AdvertisingHelper.scaleBitmapToFit(sourceImage,
                            res.getDimensionPixelSize(R.dimen.miniplayer_thumbnail_width),
                            res.getDimensionPixelSize(R.dimen.miniplayer_thumbnail_height));
                }
            }
        }

        // Both bitmaps, possibly null, are stored in SessionState for other screens; the jacket
        // shows the placeholder when there is no thumbnail.
        SessionState.setCoverBitmap(metaImage);
        SessionState.setThumbnailBitmap(coverImage);
        if (jacketImage != null) {
            if (coverImage != null) {
                jacketImage.setImageBitmap(coverImage);
            } else {
                jacketImage.setImageResource(R.drawable.noimg_music);
            }
        }
    }


    /**
     * Called when a track is changed.
     *
     * @param info Player info
     */
    protected void updateTrackInfo(MediaServiceEvent info) {
        Context context = getApplicationContext();
        // Only a track path different from the stored one stores new metadata and reloads art; the
        // same path reuses SessionState. An empty path changes nothing.
        String trackPath = info.getTrackPath();
        /* 楽曲パスが存在する場合 */
        if (!TextUtils.isEmpty(trackPath)) {
            /* 保持している楽曲と異なる場合 */
            if (!(trackPath.equals(SessionState.getTrackPath()))) {
                // refreshMiniPlayer and the same-track branch below read these back.
                SessionState.setTrackId(info.getTrackId());
                // refreshMiniPlayer and the same-path branch below read these values back.
                SessionState.setTrackPath(trackPath);
                SessionState.setTrackTitle(info.getTitle());
                SessionState.setAlbumName(info.getAlbum());
                SessionState.setArtistName(info.getArtist());

                loadAlbumArt(info);
                if ((titleView != null) && (subtitleView != null)) {
                    titleView.setText(MediaUtils.getTrackName(context, info.getTitle()));
                    subtitleView.setText(MediaUtils.getArtistName(context, info.getArtist()));

                    subtitleView.setVisibility(View.VISIBLE);

                    // Enables play, pause, next and previous; these views are used without checks
                    // once the title views exist.
                    iconView2.setEnabled(true);
                    iconView3.setEnabled(true);
                    homeIcon.setEnabled(true);
                    backIcon.setEnabled(true);
                }
            } else {
                if ((titleView != null) && (subtitleView != null)) {
                    titleView.setText(MediaUtils.getTrackName(context, SessionState.getTrackTitle()));
                    subtitleView.setText(MediaUtils.getArtistName(context, SessionState.getArtistName()));

                    subtitleView.setVisibility(View.VISIBLE);
                    iconView2.setEnabled(true);
                    iconView3.setEnabled(true);
                    homeIcon.setEnabled(true);
                    backIcon.setEnabled(true);

                }
                if (jacketImage != null) {
                    if (SessionState.getCoverBitmap() != null) {
                        jacketImage.setImageBitmap(SessionState.getThumbnailBitmap());
                    } else {
                        jacketImage.setImageResource(R.drawable.noimg_music);
                    }
                }
            }
        }
    }


    /**
     * Runs only when the current fragment has a title and the bar exists. With a current track the
     * views show SessionState data and play state; with none they show the empty-queue text and
     * disable the buttons. The record animation follows the playing state either way.
     */
    protected void refreshMiniPlayer() {
       /*　プレイヤーフラグメント表示してる時だけ */
        if ((isPlayerFragmentActive()) && (bottomBar != null)) {
            Context context = getApplicationContext();
            /* 楽曲情報を更新 */
            if (!TextUtils.isEmpty(SessionState.getTrackId())) {
                titleView.setText(MediaUtils.getTrackName(context, SessionState.getTrackTitle()));
                subtitleView.setText(MediaUtils.getArtistName(context, SessionState.getArtistName()));

                if (SessionState.getCoverBitmap() != null) {
                    jacketImage.setImageBitmap(SessionState.getThumbnailBitmap());
                } else {
                    jacketImage.setImageResource(R.drawable.noimg_music);
                }

                subtitleView.setVisibility(View.VISIBLE);

                iconView2.setEnabled(true);
                iconView3.setEnabled(true);
                homeIcon.setEnabled(true);
                backIcon.setEnabled(true);

                boolean playing = SessionState.isPlaying();
                setPlayingState(playing);
            } else {
                titleView.setText(context.getText(R.string.palyer_not_found_queue));
                subtitleView.setVisibility(View.GONE);

                iconView2.setEnabled(false);
                iconView3.setEnabled(false);
                homeIcon.setEnabled(false);
                backIcon.setEnabled(false);

                setPlayingState(false);
            }

            setRecordAnimating(SessionState.isPlaying());
        }
    }


    /**
     * Set track count for current playable.
     *
     * @param count トラック数
     */
    protected void setTotalTrackCount(int count) {
        SessionState.setTotalCount(count);
    }


    /**
     * Set current track index.
     *
     * @param index インデックス
     */
    protected void setCurrentTrackNumber(int index) {
        SessionState.setCurrentIndex(index);
    }


    /**
     * Set player status.
     * プレイヤーの状態を更新する。
     *
     * @param info Player information.
     */
    protected void syncPlayerStateWithModes(MediaServiceEvent info) {
        // Event 2 handler: works like syncPlayerState but also stores the repeat and shuffle
        // modes.
        setPlayingState(info.isPlaying());
        // Update track information
        updateTrackInfo(info);

        setTotalTrackCount(info.getAllNumber());

        setCurrentTrackNumber(info.getCurrentNumber());

        // Update repeat and shuffle mode
        SessionState.setRepeatMode(info.getModeRepeat());
        SessionState.setShuffleMode(info.getModeShuffle());

        // The bar is shown only with a titled fragment, a track id, the bar present and the lock
        // off; it is never hidden here.
        if (isPlayerFragmentActive()) {
            if (!TextUtils.isEmpty(info.getTrackId())) {
                if ((bottomBar != null) && isUnlocked()) {
                    bottomBar.setVisibility(View.VISIBLE);
                    miniPlayerBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    protected void syncPlayerState(MediaServiceEvent info) {
        // Event 1 handler; the same steps as the event 3 handler below.
        setPlayingState(info.isPlaying());
        // Update track information
        updateTrackInfo(info);
        setTotalTrackCount(info.getAllNumber());
        setCurrentTrackNumber(info.getCurrentNumber());

        if (isPlayerFragmentActive() && (bottomBar != null)
                && !TextUtils.isEmpty(info.getTrackId())
                && isUnlocked()) {
            bottomBar.setVisibility(View.VISIBLE);
            miniPlayerBar.setVisibility(View.VISIBLE);
        }
    }


    protected void syncPlayerStatus(MediaServiceEvent info) {
        setPlayingState(info.isPlaying());

        updateTrackInfo(info);

        // Update track number
        setTotalTrackCount(info.getAllNumber());
        setCurrentTrackNumber(info.getCurrentNumber());
        if (isPlayerFragmentActive() && !TextUtils.isEmpty(info.getTrackId())
                && (bottomBar != null)
                && isUnlocked()) {
            bottomBar.setVisibility(View.VISIBLE);
            miniPlayerBar.setVisibility(View.VISIBLE);
        }
    }

    private static final Uri APP_INDEX_URI = Uri.parse("android-app://jp.alvono.android.store/appindex");

    private static Object lockObject = new Object();

    private String CURRENT_ACTION;


    protected void handlePlayEvent(MediaServiceEvent event) {
        // Event 4. The playing state is stored even when the bar conditions fail.
        setPlayingState(true);
        if (isPlayerFragmentActive() && !TextUtils.isEmpty(event.getTrackId())) {
            if (bottomBar != null) {
                if (isUnlocked()) {
                    bottomBar.setVisibility(View.VISIBLE);
                    iconView2.setVisibility(View.GONE);
                    iconView3.setVisibility(View.VISIBLE);
                    setRecordAnimating(true);
                }
            }
        }
    }


    protected void handlePauseEvent(MediaServiceEvent event) {
        // Event 5; mirrors the play handler with the buttons swapped back.
        setPlayingState(false);
        if (isPlayerFragmentActive() && !TextUtils.isEmpty(event.getTrackId())) {
            if (bottomBar != null) {
                if (isUnlocked()) {
                    bottomBar.setVisibility(View.VISIBLE);
                    iconView2.setVisibility(View.VISIBLE);
                    iconView3.setVisibility(View.GONE);
                    setRecordAnimating(false);
                }
            }
        }
    }


    protected void handleStopEvent(MediaServiceEvent event) {
        // Event 6; shows the jacket group rather than swapping buttons.
        setPlayingState(false);
        if (isPlayerFragmentActive() && !TextUtils.isEmpty(event.getTrackId())) {
            if (bottomBar != null) {
                if (isUnlocked()) {
                    bottomBar.setVisibility(View.VISIBLE);
                    miniPlayerBar.setVisibility(View.VISIBLE);
                    setRecordAnimating(false);
                }
            }
        }
    }


    protected void handleIdleEvent(MediaServiceEvent event) {
    }


    protected void handleServiceFinished() {
        // Event 99.
        setPlayingState(false);
    }


    protected void registerMediaReceiver() {
        // Receives the events rebroadcast by broadcastMediaEvent. Codes 1, 2 and 3 sync state, 4
        // play, 5 pause, 6 stop, 7 position, 8 and 9 idle, 99 service finished; others are
        // ignored.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    MediaServiceEvent event = intent.getParcelableExtra("media_service_event");
                    if (event != null) {
                        if (event.getEvent() != 7) {
                        }
                        switch (event.getEvent()) {
                            case 1:
                                syncPlayerState(event);
                                break;
                            case 2:
                                syncPlayerStateWithModes(event);
                                break;
                            case 3:
                                syncPlayerStatus(event);
                                break;
                            case 4:
                                handlePlayEvent(event);
                                break;
                            case 5:
                                handlePauseEvent(event);
                                break;
                            case 6:
                                handleStopEvent(event);
                                break;
                            case 7:
                                // playback position update
                                SessionState.setCurrentTime(event.getCurrentTime());
                                SessionState.setTotalTime(event.getTotalTime());
                                break;
                            case 8:
                            case 9:
                                handleIdleEvent(event);
                                break;
                            case 99:
                                handleServiceFinished();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(this.getString(R.string.broadcast_filter_mediaservice));
        // Registered on the application context, so unregisterMediaReceiver unregisters through it
        // too.
        getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
    }


    protected void unregisterMediaReceiver() {
        if (broadcastReceiver != null) {
            getApplicationContext().unregisterReceiver(broadcastReceiver);
        }
    }


    public void showShortToast(final String message) {
        // Posted to the UI thread so callers on binder or worker threads can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    protected boolean handleAppFinishIntent(Intent intent) {
        boolean isHandled = false;
        // Consumes the finish intent only while exitApp's featureEnabled is set, and resets it.
        if (intent.getAction() != null
                && intent.getAction().equals("jp.alvono.android.store.MenuActivity.APPLICATION_FINISH")
                && featureEnabled) {
            featureEnabled = false;
            finish();
            isHandled = true;
        }
        return isHandled;
    }


    public boolean handleIntent(Intent intent, boolean trackAccessResult) {
        boolean isHandled = true;
        Logger.logDebug(TAG, "handleIntent");
        if (intent != null) {
            // The affiliate code is read first for every intent, even ones handled later; a URI
            // without the parameter sets it to null.
            extractAffiliateCode(intent.getData());
            // Handlers are tried in this order and the first returning true stops the chain. The
            // purchase deep link and the widget host start work yet return false, so later
            // handlers still run for them. startFromFileUri is last and clears the stored file
            // URIs when no path resolves.
            if (intent.getData() != null && handlePlayerUri(intent.getData())
                    || intent.getData() != null && handleMegaplusUri(intent.getData())
                    || intent.getData() != null && handleRankingSettingsUri(intent.getData())
                    || handleSchemeIntent(intent)
                    || handleKsdIntent(intent)
                    || handleDownloadNotification(intent.getAction(), intent.getData())
                    || intent.getData() != null && handleInformationUri(intent.getData())
                    || openPlayerFromExtra(intent)
                    || startFromFileUri(intent.getData(), intent.getType())) {
                return isHandled;
            }
            // The normal-launch event is recorded only when no handler took the intent.
            if (trackAccessResult) {
                analyticsTracker.trackEvent("scheme", "normal", "", 0);
            }
        }
        return false;
    }


    public void showToast(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, duration).show();
            }
        });
    }


    /**
     * show and hide the mini player bar according to the given fragment
     *
     * @param fragment current fragment
     */
    public void showTimeoutDialog(WishItemActions fragment) {
        // Shows the mini player bar when the fragment has a title and hides it when not; a null
        // fragment or a missing bar changes nothing.
        if (bottomBar != null) {
            if (fragment != null) {
                if (fragment.hasTitle()) {
                    bottomBar.setVisibility(View.VISIBLE);
                    miniPlayerBar.setVisibility(View.VISIBLE);
                } else {
                    bottomBar.setVisibility(View.GONE);
                    miniPlayerBar.setVisibility(View.GONE);
                }
            }
        }
    }



    /**
     * check if session token is available
     * creates the device info instance if needed
     *
     * @return true if session available, else false
     */
    protected boolean hasSessionToken() {
        if (!DeviceInfo.isCreated()) {
            DeviceInfo.createInstance(this);
        }
        // The device id from DeviceInfo is the session check; empty makes checkLoginState show the
        // finish dialog.
        return !TextUtils.isEmpty(DeviceInfo.getInstance().getParams().getImei(this));
    }



    /**
     * check if past cutoff date (2014/3/28 23:59:59)
     *
     * @return true if past cutoff date, else false
     */
    protected boolean isPastCutoffDate() {
        Calendar nowDate = Calendar.getInstance();
        Calendar cutoffDate = Calendar.getInstance();
        cutoffDate.clear();
        cutoffDate.set(2014, Calendar.MARCH, 28, 23, 59, 59);
        // True once the current time is after the fixed cutoff; checkLoginState consults it only
        // for stage builds.
        return cutoffDate.before(nowDate);
    }



    /**
     * connect player bar controls and set click listener
     */
    protected void initMiniPlayerViews() {
        // Views are looked up once; listeners and marquee selection are set on every call when the
        // bar exists, and the layout must then contain all these views since they are used without
        // checks.
        if (bottomBar == null) {
            contentLayout = (LinearLayout) findViewById(R.id.miniplayer_layout_include);
            bottomBar = (LinearLayout) findViewById(R.id.miniplayer_layout_main);
            miniPlayerBar = (RelativeLayout) findViewById(R.id.miniplayer_group_jacket);
            footerLayout = (RelativeLayout) findViewById(R.id.miniplayer_group_button);
            titleView = (TextView) findViewById(R.id.miniplayer_text_title);
            subtitleView = (TextView) findViewById(R.id.miniplayer_text_artist);
            jacketImage = (ImageView) findViewById(R.id.miniplayer_image_jacket);
            iconView1 = (ImageView) findViewById(R.id.miniplayer_image_record);
            iconView2 = (ImageView) findViewById(R.id.miniplayer_button_play);
            iconView3 = (ImageView) findViewById(R.id.miniplayer_button_pause);
            backIcon = (ImageView) findViewById(R.id.miniplayer_button_prev);
            homeIcon = (ImageView) findViewById(R.id.miniplayer_button_next);
        }

        if (bottomBar != null) {
            miniPlayerBar.setOnClickListener(this);
            footerLayout.setOnClickListener(this);
            jacketImage.setOnClickListener(this);
            iconView1.setOnClickListener(this);
            titleView.setOnClickListener(this);
            subtitleView.setOnClickListener(this);
            iconView2.setOnClickListener(this);
            iconView3.setOnClickListener(this);
            backIcon.setOnClickListener(this);
            homeIcon.setOnClickListener(this);

            titleView.setSelected(true);
            subtitleView.setSelected(true);

        }
    }


    public void closeNavigationDrawer() {
        // Needs drawerToggle whenever drawerLayout exists, which onPostCreate provides.
        if (drawerLayout != null && drawerToggle.isDrawerIndicatorEnabled() && drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }


    public void openNavigationDrawer() {
        if (drawerLayout != null && drawerToggle.isDrawerIndicatorEnabled() && !drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }


    public void lockNavigationDrawer() {
        if (drawerLayout != null) {
            // Locks every drawer closed; onDrawerClosed unlocks only the start edge.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }


    private void setRecordAnimating(boolean isAnimation) {
        if (iconView1 != null) {
            // The record view's background must be an AnimationDrawable.
            AnimationDrawable animationDrawable = (AnimationDrawable) iconView1.getBackground();
            if (isAnimation) {
                animationDrawable.start();
            } else {
                animationDrawable.stop();
            }
        }
    }


    protected final void extractAffiliateCode(Uri data) {
        if (data != null) {
            // Overwrites the stored code, with null when the URI lacks the parameter.
            affiliateCode = data.getQueryParameter(getString(R.string.param_affiliate));
        }
    }


    protected final void setAffiliateCode(String code) {
        // An empty code is ignored, so an existing code stays.
        if (!TextUtils.isEmpty(code)) {
            affiliateCode = code;
        }
    }


    protected final void clearAffiliateCode() {
        affiliateCode = null;
    }


    /**
     * refresh navigation drawer
     */
    public void refreshNavigationFragment() {
        if (navigationFragment != null) {
            navigationFragment.refreshMenu();
        }
    }


    private boolean handleMegaplusUri(Uri data) {
        String categoryName = null, actionLabel = null;
        Intent intent = null;
        String scheme = data.getScheme();
        String host = data.getHost();
        Logger.logDebug(TAG, "uri = " + data);

        // Only the custom scheme is handled; the host picks store, search, media, trend or loadurl
        // handling. Boolean.valueOf gives false for a missing purchase parameter.
        if (getString(R.string.scheme_megaplus).equals(scheme)) {
            if (getString(R.string.host_megaplus_store).equals(host)) {

                // 購入フラグ
                boolean purchase = Boolean.valueOf(data.getQueryParameter(getString(R.string.param_purchase)));
                // type
                String paramType = data.getQueryParameter(getString(R.string.param_type));
                // track id
                String paramId = data.getQueryParameter(getString(R.string.param_id));
                //page
                String paramPage = data.getQueryParameter(getString(R.string.param_page));

                // Purchase links buy a track (type 0) or album (type 1) by id without building an
                // intent, so this method returns false for them; an invalid purchase link is
                // neither bought nor tracked.
                if (purchase) {
                    int type;
                    if ("music".equals(paramType)) {
                        type = 0;
                    } else if ("album".equals(paramType)) {
                        type = 1;
                    } else {
                        type = -1;
                    }
                    if (!TextUtils.isEmpty(paramId) && type > -1) {
                        PurchaseExecutor.purchaseById(this, getSupportFragmentManager(), paramId, type);
                        categoryName = "purchase";
                    } else {
                        paramId = null;
                    }
                } else {
                    // Non-purchase links open StoreActivity; an unknown type still opens it with
                    // no action, and pickup_search is not tracked. For artist links the page
                    // parameter music selects page 1, album page 2, otherwise -1.
                    intent = new Intent(this, StoreActivity.class);
                    if ("music".equals(paramType)) {
                        intent.setAction("action_start_activity_track_artist_list");
                        intent.putExtra("music_id", paramId);
                        categoryName = "music";
                    } else if ("track".equals(paramType)) {
                        intent.setAction("action_start_activity_track_artist_list");
                        intent.putExtra("track_id", paramId);
                        categoryName = "product";
                    } else if ("album".equals(paramType)) {
                        intent.setAction("action_start_activity_track_artist_list");
                        intent.putExtra("album_id", paramId);
                        categoryName = "album";
                    } else if ("artist".equals(paramType)) {
                        int selectPage = -1;
                        if (paramPage != null) {
                            if (paramPage.equals(getString(R.string.param_music))) {
                                selectPage = 1;
                            } else if (paramPage.equals(getString(R.string.param_album))) {
                                selectPage = 2;
                            }
                        }
                        intent.setAction("action_start_activity_track_artist_list");
                        intent.putExtra("artist_id", paramId);
                        intent.putExtra("key_value_select_page", selectPage);
                        categoryName = "artist";
                    } else if ("pickup_search".equals(paramType)) {
                        intent.setAction("action_start_pickup_search");
                    }
                }
                // For store links the analytics label is the id.
                actionLabel = paramId;
            } else if (getString(R.string.host_megaplus_search).equals(host)) {
                String word = data.getQueryParameter(getString(R.string.param_word));
                String key = data.getQueryParameter(getString(R.string.param_key));
                String sTarget = data.getQueryParameter(getString(R.string.external_search_target_param));

                // Search links open SearchActivity with type 0; only a screen event is recorded,
                // no scheme event.
                intent = new Intent(this, SearchActivity.class);
                intent.putExtra("query", word);
                intent.putExtra("search_type", 0);
                intent.putExtra("search_conditions", key);
                intent.putExtra("search_target", sTarget);
                analyticsTracker.trackScreen("Search_Scheme");
            } else if (getString(R.string.host_megaplus_media).equals(host)) {
                intent = new Intent(this, StoreActivity.class);
                String category = data.getQueryParameter(getString(R.string.param_category));
                // push keys map to pages: SINGLE 2, ALBUM 1, VIDEO 3, RINGTONE 4, RBT 5; any other
                // key adds no page.
                if ("push".equals(category)) {
                    intent.setAction("action_start_recommend_list");
                    actionLabel = data.getQueryParameter(getString(R.string.param_key));
                    if ("SINGLE".equals(actionLabel)) {
                        intent.putExtra("key_value_select_page", 2);
                    } else if ("ALBUM".equals(actionLabel)) {
                        intent.putExtra("key_value_select_page", 1);
                    } else if ("RINGTONE".equals(actionLabel)) {
                        intent.putExtra("key_value_select_page", 4);
                    } else if ("VIDEO".equals(actionLabel)) {
                        intent.putExtra("key_value_select_page", 3);
                    } else if ("RBT".equals(actionLabel)) {
                        intent.putExtra("key_value_select_page", 5);
                    }
                    categoryName = "push";
                } else if ("ranking".equals(category)) {
                    actionLabel = data.getQueryParameter(getString(R.string.param_key));
                    String genreCode = data.getQueryParameter(getString(R.string.param_genre));
                    String term = data.getQueryParameter(getString(R.string.param_term));
                    intent.putExtra("category", actionLabel);
                    intent.putExtra("genre", genreCode);
                    intent.putExtra("term", term);
                    intent.setAction("action_start_ranking_list");
                    categoryName = "ranking";
                } else if ("genre".equals(category)) {
                    actionLabel = data.getQueryParameter(getString(R.string.param_genre));
                    intent.putExtra("genre", actionLabel);
                    intent.setAction("action_start_genre_list");
                    categoryName = "genre";
                } else {
                    // Other categories open StoreActivity without an action.
                    categoryName = "store";
                    actionLabel = "";
                }
            } else if (getString(R.string.host_megaplus_trend).equals(host)) {
                intent = new Intent(this, StoreActivity.class);
                intent.setAction("action_start_store_trend");
                categoryName = "trend";
                actionLabel = "";
            } else if (getString(R.string.host_megaplus_loadurl).equals(host)) {
                intent = new Intent(this, StoreActivity.class);
                intent.setAction("action_start_store_feature");
                String path = data.getPath();
                if (!TextUtils.isEmpty(path) && path.startsWith("/")) {
                    path = path.substring(1);
                }
                String url = Uri.parse(path).getHost();
                if (getApplicationContext().getString(R.string.domain_wizy_jp).equals(url) || getApplicationContext().getString(R.string.domain_develop_web_store_wizy_jp).equals(url)) {
                    String query = data.getQuery();
                    if (!TextUtils.isEmpty(query)) {
                        path = path + "?" + query;
                        Logger.logDebug(TAG, "path wizy:" + path);
                    }
                }
                intent.putExtra("url", path);
                categoryName = "loadurl";
                actionLabel = "";
            }
        }

        // A built intent goes through the routing in startActivity.
        if (intent != null) {
            startActivity(intent);
        }

        if (categoryName != null) {
            analyticsTracker.trackEvent("scheme", categoryName, actionLabel, 0);
        }
        // true only when an intent was built.
        return intent != null;
    }


    private boolean handleSchemeIntent(Intent intent) {
        // Tries KSD notification actions, then web and custom-scheme purchase links, then MyPage
        // links.
        return handleKsdIntent(intent)
                || handleWebUri(intent)
                || handleMyPageIntent(intent);
    }


    /**
     * ダウンロードサービスからの通知インテントの処理
     *
     * @param intentAction インテントのアクション
     * @return true→インテント処理済み  false→未処理
     */
    private boolean handleDownloadNotification(String intentAction, Uri data) {
        // Both download-notification actions open the library's recent downloads list (tracks or
        // videos) and ask DownloadService to reset its completed count; any other action returns
        // false.
        boolean handled = true;
        // ミュージックリスト画面起動
        if (intentAction != null && intentAction.equals("jp.alvono.android.store.ksd.download.START_RECENT_DOWNLOAD_LIST")) {
            if (analyticsTracker != null) {
                analyticsTracker.trackEvent("active", LibraryActivity.class.getSimpleName().toString(), "notification", 0);
            }

            // ライブラリのRecent Downloaded一覧画面を起動
            Intent intentMusic = new Intent(this, LibraryActivity.class);
            intentMusic.setAction("action_start_playlist_recent_dl_track_list");
            startActivity(intentMusic);

            // 通知から起動後はダウンロード完了の件数をリセット
            Intent intentReset = new Intent("jp.alvono.android.store.ksd.download.RESET_DOWNLOAD_COMPLETE_COUNT");
            intentReset.setClass(this, DownloadService.class);
            startService(intentReset);
        }
        // ビデオリスト画面起動
        else if (intentAction != null && intentAction.equals("jp.alvono.android.store.ksd.download.START_RECENT_DOWNLOAD_VIDEO_LIST")) {
            if (analyticsTracker != null) {
                analyticsTracker.trackEvent("active", LibraryActivity.class.getSimpleName().toString(), "notification", 0);
            }
            // ライブラリのRecent Downloaded画面を起動
            Intent intentVideo = new Intent(this, LibraryActivity.class);
            intentVideo.setAction("action_start_playlist_recent_dl_video_list");
            startActivity(intentVideo);

            // 通知から起動後はダウンロード完了の件数をリセット
            Intent intentReset = new Intent("jp.alvono.android.store.ksd.download.RESET_DOWNLOAD_COMPLETE_COUNT");
            intentReset.setClass(this, DownloadService.class);
            startService(intentReset);
        } else {
            handled = false;
        }
        return handled;
    }


    private boolean handlePlayerUri(Uri uri) {
        String scheme;

        if (uri == null) {
            return false;
        }

        scheme = uri.getScheme();

        // Player links on either custom scheme count as handled; the artist path opens the library
        // and any other path is only tracked. The http form is only tracked.
        if ((getString(R.string.scheme_recoplus).equals(scheme) || getString(R.string.scheme_megaplus).equals(scheme))
                && getString(R.string.host_recoplus_player).equals(uri.getHost())) {
            if (getString(R.string.path_megaplus_player_artist).equals(uri.getPath())) {
                Intent intent = new Intent(this, LibraryActivity.class);
                intent.setAction("action_start_library_page");
                startActivity(intent);
            } else {
                analyticsTracker.trackEvent("scheme", "player", "", 0);
            }

            return true;
        } else if (getString(R.string.scheme_http).equals(scheme)
                && getString(R.string.host_http_megaplus).equals(uri.getHost())
                && getString(R.string.path_http_player).equals(uri.getPath())) {
            analyticsTracker.trackEvent("scheme", "player", "", 0);
            return true;
        }
        return false;
    }


    private boolean handleRankingSettingsUri(Uri uri) {
        Log.v("TAG", " handel handleSettingIntent");
        if (uri == null) {
            return false;
        }

        // Two forms open SettingsActivity with from_ranking_store: the http alarm-ranking path, or
        // the custom scheme with the ranking host.
        if (uri != null && uri.getScheme() != null && uri.getHost() != null && uri.getPath() != null &&
                getString(R.string.scheme_http).equals(uri.getScheme()) &&
                getString(R.string.host_http_megaplus).equals(uri.getHost()) &&
                getString(R.string.path_http_alarm_ranking).equals(uri.getPath())) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.setAction("from_ranking_store");
            startActivity(intent);
            return true;
        } else if (uri != null && uri.getScheme() != null && uri.getScheme().equals(getResources().getString(R.string.scheme_megaplus)) &&
                getString(R.string.host_http_megaplus_ranking).equals(uri.getHost())) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.setAction("from_ranking_store");
            startActivity(intent);
            return true;
        }
        return false;
    }


    private boolean handleInformationUri(Uri uri) {
        boolean isHandled = false;
        // Matched on host alone, whatever the scheme. With an id it goes through openInformation,
        // which marks member info checked and passes on the affiliate code.
        if (uri != null && getString(R.string.host_recoplus_information).equals(uri.getHost())) {
            String informationId = uri.getQueryParameter(getString(R.string.param_id));
            if (informationId != null) {
                openInformation(informationId);
            } else {
                Intent intent = new Intent(this, InformationActivity.class);
                startActivity(intent);
            }
            analyticsTracker.trackEvent("scheme", "information", informationId != null ? informationId : "", 0);
            isHandled = true;
        }
        return isHandled;
    }


	protected boolean needsReset;


	/**
	 * 通知から指定された画面を起動.
	 * 
	 * @param intent
	 *            Intent
	 * @return 開始フラグ
	 */
	private boolean openPlayerFromExtra(Intent intent) {
		boolean startFlag = true;

		if (intent != null) {
			String extra = intent.getStringExtra("extras_select_view");

			// select_player_sleep opens the player on its sleep view when a track is set, else
			// library page 0; select_player opens the player. Any other value, or none, returns
			// false.
			if (TextUtils.equals(extra, "select_player_sleep")) {
				if (TextUtils.isEmpty(SessionState.getTrackId())) {
					// ライブラリー画面
					if (analyticsTracker != null) {
						analyticsTracker.trackEvent(
								"active", LibraryActivity.class.getSimpleName().toString(),
								"notification", 0);
					}
					Intent startIntent = new Intent(this,
							LibraryActivity.class);
					startIntent.setAction("action_start_library_page");
					startIntent.putExtra("key_value_select_page",
							0);
					startActivity(startIntent);
				} else {
					// スリープ
					if (analyticsTracker != null) {
						analyticsTracker.trackEvent(
								"active", MusicPlayerActivity.class.getSimpleName().toString(),"notification", 0);
					}
					Intent startIntent = new Intent(this,
							MusicPlayerActivity.class);
					startIntent.putExtra("extras_select_view",
							"select_player_sleep");

					// From Ice Cream Sandwich on, a jacket-image transition is used when the mini
					// player jacket exists.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						startIntent.putExtra(
								"open_from_mini_button", true);

						if (jacketImage != null) {
							MiniPlayerTransition.from(this)
									.withView(jacketImage).start(startIntent);
						} else {
							startActivity(startIntent);
						}
					} else {
						startActivity(startIntent);
					}
				}
			} else if (TextUtils.equals(extra, "select_player")) {
				// 通常
				if (analyticsTracker != null) {
					analyticsTracker.trackEvent(
							"active", MusicPlayerActivity.class.getSimpleName().toString(),"notification", 0);
				}
				Intent startIntent = new Intent(this,
						MusicPlayerActivity.class);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					startIntent.putExtra(
							"open_from_mini_button", true);

					if (jacketImage != null) {
						MiniPlayerTransition.from(this)
								.withView(jacketImage).start(startIntent);
					} else {
						startActivity(startIntent);
					}
				} else {
					startActivity(startIntent);
				}
			} else {
				startFlag = false;
			}
		} else {
			startFlag = false;
		}

		return startFlag;
	}


	/**
	 * プレーヤー起動.
	 * 
	 * @param uri
	 *            音声ファイルURI
	 * @param extension
	 *            MIMEタイプ
	 * @return 開始フラグ
	 */
	private boolean startFromFileUri(Uri uri, String extension) {
		// ファイルデータの保存

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Stores the URI by MIME type and resolves a path, then tries to play it.
		String path = saveFileUriPrefs(pref, uri, extension);

		// プレーヤーの起動
		return startFromFilePath(pref.edit(), path, uri);
	}


	/**
	 * Uri Store保存.
	 * 
	 * @param pref
	 *            pref
	 * 
	 * @param uri
	 *            音声ファイルURI
	 * @param extension
	 *            MIMEタイプ
	 * @return 再生対象ファイルのフルパス
	 */
	private String saveFileUriPrefs(SharedPreferences pref, Uri uri,
			String extension) {

		String path = null;

		// Both stored URIs are cleared first, so only the current intent's URI can remain.
		SharedPreferences.Editor pref_edit = pref.edit();
		// 音声ファイルのURIのクリア
		if (pref.contains("audio_play_from_file")) {
			pref_edit
					.remove("audio_play_from_file").commit();
		}

		// 動画ファイルのURIのクリア
		if (pref.contains("video_play_from_file")) {
			pref_edit
					.remove("video_play_from_file").commit();
		}

		// audio/ types go under audio_play_from_file and video/ under video_play_from_file; other
		// types store nothing but the path is still resolved.
		if (uri != null && !TextUtils.isEmpty(extension)) {
			// 音声ファイルを示す場合
			if (extension.startsWith("audio/")) {
				pref_edit
						.putString("audio_play_from_file",
								uri.toString()).commit();
			} else if (extension.startsWith("video/")) {
				pref_edit
						.putString("video_play_from_file",
								uri.toString()).commit();
			}

			path = resolveFilePath(uri.toString());
		} else if (uri != null) {
			// MIMEタイプが不明でもパスは取得する
			path = resolveFilePath(uri.toString());
		}

		return path;
	}


	/**
	 * 再生対象ファイルのフルパス取得.
	 * 
	 * @param uriString
	 *            URI文字列
	 * @return 再生対象ファイルのフルパス
	 */
	private String resolveFilePath(String uriString) {

		String path = null;

		if (uriString.startsWith("file:")) {
			String[] sp = uriString.split("//");
			if (sp.length == 2) {
				path = sp[1];

				// file://以降の文字列をデコード
				try {
					path = URLDecoder.decode(path, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e1) {
					// A malformed escape makes URLDecoder throw IllegalArgumentException; the
					// undecoded text then goes through AdvertisingHelper.decodeUrlText.
					if (path != null) {
						StringBuilder pathBuild = new StringBuilder(path);
						path = AdvertisingHelper.decodeUrlText(pathBuild);
					}
				}
			}
		} else if (uriString.startsWith("content:")) {
			// content: URIs containing /video resolve through the video library and others through
			// the local track store; any other scheme gives null.
			if (uriString.indexOf("/video") == -1) {
				LocalTrackStore tempLocalTrackStore = new LocalTrackStore(getApplicationContext());
				path = tempLocalTrackStore
						.resolveFilePath(getApplicationContext(),
								Uri.parse(uriString));
			} else {
				VideoLibrary tempVideoLibrary = new VideoLibrary(getApplicationContext());
				path = tempVideoLibrary.getFilePathFromUri(Uri
						.parse(uriString));
			}
		}

		return path;
	}


	/**
	 * 再生対象ファイルのフルパス取得とactivityの起動.
	 * 
	 * @param editor
	 *            sharedpreferenceのeditor
	 * @param path
	 *            再生対象のファイルパス
	 * @param uri
	 *            音声ファイルURI
	 * @return 再生フラグ
	 */
	private boolean startFromFilePath(SharedPreferences.Editor editor,
			String path, Uri uri) {
		// With a path both fields are set; an unknown file starts a media scan with the path and
		// counts as handled without opening a player, while a known one goes to
		// startFromMediaFile. With no path both stored URIs are removed and false returned.
		boolean launchRequested = false;
		// パス取得
		if (!TextUtils.isEmpty(path)) {

			this.filePath = path;
			this.deepLinkUri = uri;

			// パスから、メディアデータを取得
			MediaParcelable tempMediaParcelable = MediaFileRemover
					.findMediaByPath(getApplicationContext(), path);

			// メディアデータ未登録時は登録のサービスを起動
			if (tempMediaParcelable == null) {
				Intent intent = new Intent(this, MediaScannerService.class);
				intent.setAction(MediaScannerService.ACTION_SCANSTART);
				intent.putExtra("jp.alvono.android.lib.media.extra.filepath", path);
				startService(intent);
				// ここでプレーヤーは起動しない
				launchRequested = true;

			} else {
				// プレーヤーの起動
				launchRequested = startFromMediaFile(tempMediaParcelable);
			}
		} else {
			// パスが分からないぶんの情報を削除
			editor.remove(
					"audio_play_from_file").commit();
			editor.remove(
					"video_play_from_file").commit();
		}
		return launchRequested;
	}


	/**
	 * プレーヤーの起動.
	 * 
	 * @param mediaParcelable
	 *            メディアデータ
	 * @return 再生フラグ
	 */
	protected boolean startFromMediaFile(MediaParcelable mediaParcelable) {
		boolean launchRequested = true;
		// Plays only when filePath is still set and media data exists.
		Logger.logDebug(TAG, "startFromMediaFile : Path: " + filePath);

		// 渡されたメディアデータが空ではない場合のみプレーヤーを起動
		if (!TextUtils.isEmpty(filePath) && mediaParcelable != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = pref.edit();

			// Needs a file type, a track id and the deep-link URI; otherwise a toast reports an
			// unsupported file and false is returned.
			String trackId = mediaParcelable.getTrackId();

			// 再生すべき対象のデータをもっている場合のみ、プレーヤーを起動
			if (mediaParcelable.getFileType() != null
					&& !TextUtils.isEmpty(trackId) && deepLinkUri != null) {
				// File type 16 opens VideoActivity and any other type the music player with source
				// external; the URI is stored under the matching key first.
				if (Long.valueOf(16L).equals(
						mediaParcelable.getFileType())) {

					editor.putString(
							"video_play_from_file",
							deepLinkUri.toString()).commit();

					VideoActivity.startWithIndex(this, new String[] { trackId },
							0);
				} else {
					editor.putString(
							"audio_play_from_file",
							deepLinkUri.toString()).commit();
					// ミュージックプレイヤーを起動
					MusicPlayerActivity.startWithIndex(this,
							new String[] { trackId }, 0,
							"external");
				}

				// Cleared after launch so a repeat call does not start playback again.
				filePath = null;
			} else {
				showToast(
						getString(R.string.player_msg_unsupported),
						Toast.LENGTH_SHORT);
				launchRequested = false;
			}
		} else {
			launchRequested = false;
		}

		return launchRequested;
	}


	/**
	 * WebブラウザDeeplinkイベントのGA処理.
	 * 
	 * @param intent
	 *            Intent
	 * @return WebDeeplink
	 */
	private boolean handleWebUri(Intent intent) {
		boolean launchRequested = false;
		Uri uri;
		String category = null;
		String label = "";

		try {
			// Only the http scheme and the three custom schemes are considered.
			uri = intent != null ? intent.getData() : null;

			if (uri == null) {
				launchRequested = false;
				category = null;
			} else if (getString(R.string.scheme_http).equals(uri.getScheme())) {
				// History or login paths open purchase history with auto update unless auto_reload
				// equals the off value; oazukari paths use Boolean.parseBoolean, so a missing
				// value means no auto update.
				if (getString(R.string.path_http_history).equals(uri.getPath())
						|| getString(R.string.path_http_login).equals(
								uri.getPath())) {
					String key = uri
							.getQueryParameter(getString(R.string.param_key));
					String autoReload = uri.getQueryParameter(getString(R.string.param_auto_reload));
					category = "KSD";
					label = "";
					Logger.logDebug(TAG, "uri: " + uri);

					openPurchaseHistory(
							!(getString(R.string.param_auto_reload_off)
									.equals(autoReload)), key, null);
					launchRequested = true;
				} else if (getString(R.string.path_http_oazukari).equals(
						uri.getPath())) {
					String autoReload = uri
							.getQueryParameter(getString(R.string.param_auto_reload));
					category = "purchases";
					label = "";
					Logger.logDebug(TAG, "uri: " + uri);
					openPurchaseHistory(Boolean.parseBoolean(autoReload), null, null);
					launchRequested = true;
				} else {
					launchRequested = false;
				}
			} else if (getString(R.string.scheme_recoplus).equals(
					uri.getScheme())
					|| getString(R.string.scheme_megaplus).equals(
							uri.getScheme())
					|| getString(R.string.scheme_recochokuplus).equals(
							uri.getScheme())) {
				// The custom-scheme history and login hosts also pass the crid parameter as the
				// facility id.
				if (getString(R.string.host_recoplus_history).equals(
						uri.getHost())
						|| getString(R.string.host_recoplus_login).equals(
								uri.getHost())) {
					final String key = uri
							.getQueryParameter(getString(R.string.param_key));
					final String crid = uri
							.getQueryParameter(getString(R.string.param_crid));
					final String autoReload = uri
							.getQueryParameter(getString(R.string.param_auto_reload));
					category = "KSD";
					label = "";
					Logger.logDebug(TAG, "uri: " + uri);
					openPurchaseHistory(
							!(getString(R.string.param_auto_reload_off)
									.equals(autoReload)), key, crid);
					launchRequested = true;
				} else if (getString(R.string.host_recoplus_oazukari).equals(
						uri.getHost())) {

					String autoReload = uri
							.getQueryParameter(getString(R.string.param_auto_reload));
					category = "purchases";
					label = "";
					Logger.logDebug(TAG, "uri: " + uri);
					openPurchaseHistory(Boolean.parseBoolean(autoReload), null, null);
					launchRequested = true;
				} else if (getString(R.string.host_megaplus_widget).equals(
						uri.getHost())) {
					// The widget host opens the library page but leaves launchRequested false and
					// records no scheme event.
					Logger.logDebug(TAG, "uri: " + uri);
					if (analyticsTracker != null) {
						analyticsTracker.trackEvent("active",
								LibraryActivity.class.getSimpleName()
										.toString(), "widget", 0);
					}
					Intent startIntent = new Intent(this, LibraryActivity.class);
					startIntent.setAction("action_start_library_page");
					startIntent.putExtra("key_value_select_page",
							0);
					startActivity(startIntent);
				} else {
					launchRequested = false;
				}
			} else {
				launchRequested = false;
			}
		} finally {
			// The finally block records the scheme event even if openPurchaseHistory throws. The event
			// is sent only when one of the KSD or purchases branches set category.
			if (category != null) {
				analyticsTracker.trackEvent("scheme",
						category, label, 0);
			}
		}
		return launchRequested;
	}


	/**
	 * KSDイベントのGA処理.
	 * 
	 * @param intent
	 *            Intent
	 * @return ksdflag
	 */
	private boolean handleKsdIntent(Intent intent) {
		boolean launchRequested = false;
		// from notification click.
		if (intent != null && intent.getAction() != null) {
			// Both OAZUKARI actions open purchase history with the notification's extras copied;
			// the error variant also resets the KSD notification count.
			if (intent
					.getAction()
					.equals("jp.alvono.android.store.fragment.KsdFragment.OAZUKARI")
					|| intent
							.getAction()
							.equals("jp.alvono.android.store.fragment.KsdFragment.OAZUKARI_ERROR")) {
				Intent kintent = new Intent(this, MyPageActivity.class);
				kintent.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY_FROM_NOTIFICATION_KSD_UPDATE");
				kintent.putExtras(intent);
				startActivity(kintent);
				launchRequested = true;
				if (intent
						.getAction()
						.equals("jp.alvono.android.store.fragment.KsdFragment.OAZUKARI_ERROR")) {
					// remove_notification_error.
					Intent reset = new Intent(
							"jp.alvono.android.store.ksd.KsdLoaderService.RESET_NOTIFICATION_COUNT");
					reset.setClass(this, KsdLoaderService.class);
					startService(reset);
				}

			} else if (intent
					.getAction()
					.equals("jp.alvono.android.store.fragment.KsdFragment.DOWNLOAD_ERROR")) {
				// Download errors also reset the failed-download count in DownloadService.
				Intent kintent = new Intent(this, MyPageActivity.class);
				kintent.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY_FROM_NOTIFICATION_DOWNLOAD");
				kintent.putExtras(intent);
				startActivity(kintent);
				launchRequested = true;
				Intent reset = new Intent(
						"jp.alvono.android.store.ksd.download.RESET_DOWNLOAD_FAILED_COUNT");
				reset.setClass(this, DownloadService.class);
				startService(reset);
			} else {
				launchRequested = false;
			}
		}
		return launchRequested;
	}


	/**
	 * My Pageイベントのハンドリング.
	 * 
	 * @param intent
	 *            Intent
	 * @return 起動フラグ
	 */
	private boolean handleMyPageIntent(Intent intent) {
		boolean launchRequested = false;
		// from web uri
		String category = null;
		String label = "";

		try {
			if (intent != null) {
				Uri uri = intent.getData();
				if (uri == null) {
					launchRequested = false;
					category = null;
				} else {
					String path = uri.getPath();
					// MyPage links: the album, prepaid and wishlist paths open their screens and
					// any other path the MyPage top; all are tracked as mypage.
					if (getString(R.string.scheme_megaplus).equals(
							uri.getScheme())
							&& getString(R.string.host_megaplus_mypage)
									.equals(uri.getHost())) {
						// My page
						category = "mypage";

						if (getString(R.string.path_megaplus_mypage_album)
								.equals(path)) {
							Intent startIntent = new Intent(this,
									MyPageActivity.class);
							startIntent
									.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE_ALBUM");
							startActivity(startIntent);
							launchRequested = true;
						} else if (getString(R.string.path_megaplus_mypage_prepaid)
								.equals(path)) {
							Intent startIntent = new Intent(this,
									MyPageActivity.class);
							startIntent
									.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE_PREPAID");
							startActivity(startIntent);
							launchRequested = true;
						} else if (getString(R.string.path_megaplus_mypage_wishlist)
								.equals(path)) {
							Intent startIntent = new Intent(this,
									MyPageActivity.class);
							startIntent
									.setAction("jp.alvono.android.store.MyPageActivity.START_WISHLIST");
							startActivity(startIntent);
							launchRequested = true;
						} else {
							Intent startIntent = new Intent(this,
									MyPageActivity.class);
							startIntent
									.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE");
							startActivity(startIntent);
							launchRequested = true;
						}
					} else {
						launchRequested = false;
					}
				}
			}
		} finally {
			if (category != null) {
				analyticsTracker.trackEvent("scheme",
						category, label, 0);
			}
		}
		return launchRequested;
	}


	/**
	 * ホーム画面が表示されているかどうかを返す.<br>
	 * MenuActivityのHomeFragmentのみ対応.
	 * 
	 * @return 表示されている場合はtrue
	 */
	private boolean isHomeFragmentShown() {
		// Only MenuActivity showing HomeFragment counts; every App_Home analytics event in this
		// class depends on it.
		return ((this instanceof MenuActivity) && (currentFragment instanceof HomeFragment));
	}


	public void showMyArtistRegisterDialog(int myArtistState, int from,
			String id, String name, String label) {
		MyArtistRegisterDialogFragment dialog = new MyArtistRegisterDialogFragment();

		Bundle args = new Bundle();
		args.putInt("key_my_artist_state",
				myArtistState);

		// The id and name are added only when the id parses to 0 or more and the name is
		// non-empty; a null or non-numeric id is ignored and the dialog still shows with the state
		// and label.
		try {
			long artistId = Long.valueOf(id);

			if ((-1 < artistId)
					&& !TextUtils.isEmpty(name)) {
				args.putLong("key_artist_id",
						artistId);
				args.putString("key_artist_name",
						name);
			}
		} catch (Exception e) {
			// 不正なアーティストIDは無視する
		}

		args.putString("analytics_register_label", label);
		dialog.setArguments(args);
		dialog.setListener(this);

		// Shown through showFragment, so it replaces the container's content and adds a back-stack
		// entry rather than using showDialog.
		showFragment(dialog);
	}


	@Override
	public void onRegisterSucceeded(String type, String label) {
	}


	@Override
	public void onRegisterFailed(MyArtistManager.ResultCode resultCode,
			String label) {
	}


	public void hideBottomBar() {
		// Needs initMiniPlayerViews to have found both bars; there are no null checks.
		bottomBar.setVisibility(View.GONE);
		miniPlayerBar.setVisibility(View.GONE);
	}


	public void showBottomBar() {
		bottomBar.setVisibility(View.VISIBLE);
		miniPlayerBar.setVisibility(View.VISIBLE);
	}


	public boolean isUnlocked() {
		return !locked;
	}


	/**
	 * recordAppIndexView.
	 * 
	 * @param uri
	 *            Uri
	 */
	protected void recordAppIndexView(Uri uri) {
		if (uri != null) {
			// Remove leading slashes from the scheme-specific part.
			String path = uri.getSchemeSpecificPart().substring(2);
			// Create App Indexing uri
			Uri appIndexUri = BaseActivity.appIndexUri.buildUpon()
					.appendEncodedPath(path).build();
			Logger.logDebug(TAG, "App index uri: " + appIndexUri.toString());
			Action viewAction = Actions.newView("",
					appIndexUri.toString());
			// start begins the view action; recordAppIndexEnd ends a view built the same way from
			// the same URI.
			Task<Void> task = FirebaseUserActions.getInstance().start(
					viewAction);

			task.addOnSuccessListener(new OnSuccessListener<Void>() {
				private void handleRecorded(Void aVoid) {
					Logger.logDebug(TAG,
							"App Indexing API: Recorded view successfully.");
				}

				@Override
				public void onSuccess(Void arg0) {
					handleRecorded(arg0);
				}
			});
			task.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Logger.logError(TAG,
							"App Indexing API: There was an error recording the view."
									+ e);
				}
			});
		}
	}


	/**
	 * recordAppIndexEnd.
	 * 
	 * @param uri
	 *            Uri
	 */
	protected void recordAppIndexEnd(Uri uri) {
		// Builds the same app-index URI as recordAppIndexView, so the end matches its start.
		if (uri != null) {
			// Remove leading slashes from the scheme-specific part.
			String path = uri.getSchemeSpecificPart().substring(2);
			// Create App Indexing uri
			Uri appIndexUri = BaseActivity.appIndexUri.buildUpon()
					.appendEncodedPath(path).build();
			Logger.logInfo(TAG, "App index uri: " + appIndexUri.toString());
			Action viewEndAction = Actions.newView("",
					appIndexUri.toString());
			Task<Void> endTask = FirebaseUserActions.getInstance().end(
					viewEndAction);
			endTask.addOnSuccessListener(new OnSuccessListener<Void>() {
				private void handleRecorded(Void aVoid) {
					Logger.logDebug(TAG,
							"App Indexing API: Recorded view end successfully.");
				}

				@Override
				public void onSuccess(Void arg0) {
					handleRecorded(arg0);
				}
			});
			endTask.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Logger.logError(
							TAG,
							"App Indexing API: There was an error when end recording the view."
									+ e);
				}
			});
		}
	}


	@Override
	public Uri getReferrer() {
		// Reads only the launch intent's extras.
		return getReferrerFromIntent();
	}


	/**
	 * Try to retrieve the intent extra EXTRA_REFERRER but fall back to
	 * EXTRA_REFERRER_NAME if not set.
	 *
	 * @return referrer or null if none is set
	 */
	private Uri getReferrerFromIntent() {
		Intent intent = getIntent();
		// EXTRA_REFERRER is tried first, then EXTRA_REFERRER_NAME parsed as a URI; null when
		// neither is set.
		Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
		if (referrer == null) {
			String referrerName = intent
					.getStringExtra(Intent.EXTRA_REFERRER_NAME);
			if (referrerName != null) {
				try {
					referrer = Uri.parse(referrerName);
				} catch (ParseException e) {
					return null;
				}
			}
		}
		return referrer;
	}


	/**
	 * AppFrontへのHTTPアクセス.
	 *
	 * @param path
	 *            リクエストアドレス
	 */
	protected void requestAppFront(final String path) {
		// The KPI request runs on a new thread with the path as its code.
		Thread thread = new Thread() {
			@Override
			public void run() {
				AppFrontApiHelper appFrontApi = null;
				appFrontApi = new AppFrontApiHelper(BaseActivity.this);
				KpiRequest mKpiRequest = new KpiRequest(BaseActivity.this);
				mKpiRequest.setCode(path);
				appFrontApi.execute(mKpiRequest, null);
			}
		};
		thread.start();
	}


	protected void logAppIndexReferrer(Intent intent) {
		Logger.logInfo(TAG, "AppIndexGA");
		Uri referrerUri = getReferrer();
		if (referrerUri != null) {
			String category = null;
			String label = "";
			String scheme = referrerUri.getScheme();
			// Web referrers and referrals from the Google search app are tracked under
			// App_Indexing with category and label from the launch data, or view and view without
			// data; crawler referrals record nothing. The referrer scheme must be non-null here.
			if (scheme.equals("http") || scheme.equals("https")) {
				String host = referrerUri.getHost();
				Logger.logInfo(TAG, "Uri: " + referrerUri.toString());
				category = "view";
				label = "view";
				if (intent.getData() != null) {
					category = getEventCategory(intent.getData());
					label = getEventLabel(intent.getData());
				}
				// Tracking of Android App Indexing API to GoogleAnalytics
				Logger.logInfo(TAG, "App Index GA" + " - Catagory: "
						+ "App_Indexing" + " - Event: " + category
						+ " - Label: " + label);
				analyticsTracker.trackEvent("App_Indexing", category,
						label, 0);
			} else if (scheme.equals("android-app")) {
				Logger.logInfo(TAG, "AppIndex: " + referrerUri);
				AndroidAppUri androidAppUri = AndroidAppUri
						.newAndroidAppUri(referrerUri);
				String packageName = androidAppUri.getPackageName();
				if ("com.google.android.googlequicksearchbox".equals(packageName)) {
					// From google search.
					Logger.logInfo(TAG,
							"Uri: " + androidAppUri.getDeepLinkUri().toString());
					category = "view";
					label = "view";
					if (intent.getData() != null) {
						category = getEventCategory(intent.getData());
						label = getEventLabel(intent.getData());
					}
					Logger.logInfo(TAG, "App Index GA" + " - Catagory: "
							+ "App_Indexing" + " - Event: " + category
							+ " - Label: " + label);
					analyticsTracker.trackEvent("App_Indexing", category,
							label, 0);
				} else if ("com.google.appcrawler"
						.equals(packageName)) {
					// From app crawler: nothing is recorded.
				}
			}
		}
	}

	protected boolean stateFlag = false;


	private String getEventCategory(Uri uri) {
		String host = uri.getHost();
		List<String> segments = uri.getPathSegments();
		String query = uri.getQuery();
		StringBuilder target = new StringBuilder();
		// The category is view_ plus a target name, and an unmatched host gives view_. Example:
		// the music host gives view_ followed by StoreTrackFragment.TAG, and the artist host with
		// the album segment gives view_StoreArtistAlbumFragment.
		target.append("_");
		if (host.equals(getString(R.string.host_megaplus_artist))) {
			if (segments.size() > 0) {
				if (segments.contains(getString(R.string.external_artist_music))) {
					target.append("StoreArtistMusicFragment");
				} else if (segments.contains(getString(R.string.external_artist_album))) {
					target.append("StoreArtistAlbumFragment");
				} else if (segments.contains(getString(R.string.external_artist_relation))) {
					target.append("StoreRelatedArtistFragment");
				} else {
					target.append("StoreArtistPickupFragment");
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_genre))) {
			if (segments.size() > 0) {
				target.append(StoreGenrePushFragment.TAG);
				target.append("_");
				target.append(segments.get(0));
			} else {
				target.append("StoreGenreFragment");
			}
		} else if (host.equals(getString(R.string.host_megaplus_genreranking))) {
			// Genre ranking links read segments 0 and 1, and ranking links segment 1, so both need
			// at least two segments.
			if (segments.size() > 0) {
				target.append(StoreGenreRankingFragment.TAG);
				target.append("_");
				target.append(segments.get(0));
				target.append("_");
				target.append(segments.get(1));
			}
		} else if (host.equals(getString(R.string.host_megaplus_music))) {
			target.append(StoreTrackFragment.TAG);
		} else if (host.equals(getString(R.string.host_megaplus_album))) {
			target.append(StoreAlbumFragment.TAG);
		} else if (host.equals(getString(R.string.host_megaplus_special))) {
			// Special pages matching none of the five listed ids become StoreSpecialFragment;
			// matching ones and empty paths become StorePushFragment.
			if (segments.size() > 0 && (!getString(R.string.special_1001).equals(segments.get(0))) && (!getString(R.string.special_1005).equals(segments.get(0)))
					&& (!getString(R.string.special_1136).equals(segments.get(0))) && (!getString(R.string.special_11207827).equals(segments.get(0)))
					&& (!getString(R.string.special_1002).equals(segments.get(0)))) {
				target.append("StoreSpecialFragment");
			} else {
				target.append("StorePushFragment");
			}
		} else if (host.equals(getString(R.string.host_megaplus_ranking))) {
			if (segments.size() > 0) {
				target.append("StoreRankingFragment");
				target.append("_");
				target.append(segments.get(1));
			}
		} else if (host.equals(getString(R.string.host_megaplus_search))) {
			if (segments.size() > 0) {
				// Music searches with a query use the target parameter, lowercased, or the
				// freeword condition when it is absent.
				if (segments.get(0).equals(getString(R.string.external_search_music_type)) && !TextUtils.isEmpty(query)) {
					target.append("StoreSearchFragment");
					target.append("_");
					if (!query.contains(getString(R.string.external_search_target_param))) {
						target.append(getString(R.string.external_search_freeword_condition).toLowerCase());
					} else {
						target.append(uri.getQueryParameter(getString(R.string.external_search_target_param)).toLowerCase());
					}
				} else if (segments.get(0).equals(getString(R.string.external_search_artist_type))) {
					target.append("StoreSearchFragment");
					target.append("_");
					target.append(segments.get(0));
				} else if (segments.get(0).equals(getString(R.string.external_search_album_type))) {
					target.append("StoreSearchFragment");
					target.append("_");
					target.append(segments.get(0));
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_top))) {
			target.append("StorePickUpWebFragment");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("view");
		sb.append(target.toString());
		return sb.toString();
	}


	/**
	 * アクションラベルを取得します。<br>
	 * 
	 * @param uri
	 *            URI
	 * @return ラベル
	 */
	private String getEventLabel(Uri uri) {
		String host = uri.getHost();
		List<String> segments = uri.getPathSegments();
		String query = uri.getQuery();
		StringBuilder sb = new StringBuilder();
		// The label depends on host and path. Example: music host with segments [123] gives
		// 123_all, [123, uta] gives 123_ringtone, [123, x] gives 123_x.
		if (host.equals(getString(R.string.host_megaplus_artist))) {
			if (segments.size() > 0) {
				sb.append(segments.get(0));
				if (segments.contains(getString(R.string.external_artist_music))) {
					sb.append("_");
					if (query != null) {
						// Artist music labels take the form id_type_sort: the first matching type
						// gives single, video, ringtone, voice or rbt followed by _none, else all;
						// the sort is favorite, sgasc or new. Without a query the label is
						// id_all_new.
						if (query.contains(getString(R.string.external_artist_music_single_type))) {
							sb.append("single");
							sb.append("_");
							sb.append("none");
						} else if (query.contains(getString(R.string.external_artist_music_video_type))) {
							sb.append("video");
							sb.append("_");
							sb.append("none");
						} else if (query.contains(getString(R.string.external_artist_music_chaku_uta_type))) {
							sb.append("ringtone");
							sb.append("_");
							sb.append("none");
						} else if (query.contains(getString(R.string.external_artist_music_voice_type))) {
							sb.append("voice");
							sb.append("_");
							sb.append("none");
						} else if (query.contains(getString(R.string.external_artist_music_ringer_type))) {
							sb.append("rbt");
							sb.append("_");
							sb.append("none");
						} else {
							sb.append("all");
						}
						sb.append("_");
						if (query.contains(getString(R.string.external_artist_music_popular_sort))) {
							sb.append("favorite");
						} else if (query.contains(getString(R.string.external_artist_music_alphabet_sort))) {
							sb.append("sgasc");
						} else {
							sb.append("new");
						}
					} else {
						sb.append("all");
						sb.append("_");
						sb.append("new");
					}

				} else if (segments.contains(getString(R.string.external_artist_album))) {
					sb.append("_");
					if (query != null && query.contains(getString(R.string.external_artist_album_alphabet_sort))) {
						sb.append("asc");
					} else {
						sb.append("new");
					}
				} else if (segments.contains(getString(R.string.external_artist_relation))) {
					return "";
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_genre))) {
			return "";
		} else if (host.equals(getString(R.string.host_megaplus_genreranking))) {
			return "";
		} else if (host.equals(getString(R.string.host_megaplus_music))) {
			if (segments.size() > 0) {
				sb.append(segments.get(0));
				sb.append("_");
				if (segments.size() < 2) {
					sb.append("all");
				} else if (segments.contains("uta")) {
					sb.append("ringtone");
				} else {
					sb.append(segments.get(1));
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_album))) {
			if (segments.size() > 0) {
				sb.append(segments.get(0));
				sb.append("_");
				sb.append(getString(R.string.external_artist_album));
			}
		} else if (host.equals(getString(R.string.host_megaplus_special))) {
			if (segments.size() > 0) {
				if (segments.contains(getString(R.string.special_1001))) {
					sb.append("single");
				} else if (segments.contains(getString(R.string.special_1005))) {
					sb.append("album");
				} else if (segments.contains(getString(R.string.special_1136))) {
					sb.append("video");
				} else if (segments.contains(getString(R.string.special_11207827))) {
					sb.append("ringtone");
				} else if (segments.contains(getString(R.string.special_1002))) {
					sb.append("rbt");
				} else {
					sb.append(segments.get(0));
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_ranking))) {
			if (segments.size() > 0) {
				if (segments.contains("uta")) {
					sb.append("ringtone");
				} else {
					sb.append(segments.get(0));
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_search))) {
			// Search labels: the type comes from the type parameter, lowercased, or all; then
			// _favorite, _new or _relation from the sort and seller parameters. Example: an artist
			// search without sort gives all_relation.
			if (segments.size() > 0) {
				if (segments.get(0).equals(getString(R.string.external_search_music_type)) && !TextUtils.isEmpty(query)) {
					if (query.contains(getString(R.string.external_search_type_param))) {
						sb.append(uri.getQueryParameter(getString(R.string.external_search_type_param)).toLowerCase());
					} else {
						sb.append("all");
					}
				} else if (segments.get(0).equals(getString(R.string.external_search_artist_type))) {
					sb.append("all");
				} else if (segments.get(0).equals(getString(R.string.external_search_album_type))) {
					sb.append("all");
				}
				sb.append("_");
				if (query != null && query.contains(getString(R.string.external_search_sort_param))) {
					if (query.contains(getString(R.string.external_search_seller_param))) {
						sb.append("favorite");
					} else {
						sb.append("new");
					}
				} else {
					sb.append("relation");
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_top))) {
			return "";
		}
		return sb.toString();
	}


	/**
	 * ページコードを取得する<br>
	 * 
	 * @param uri
	 *            URI
	 * @return ページコード
	 */
	public String getPageCode(Uri uri) {
		String host = uri.getHost();
		List<String> segments = uri.getPathSegments();
		String query = uri.getQuery();
		String result = null;

		// Maps hosts to fixed page-code strings through the helpers below; an unmatched host, or a
		// helper finding no match, gives null.
		if (host.equals(getResources().getString(R.string.host_megaplus_artist))) {
			result = getArtistCode(segments, query);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_genre))) {
			result = getGenreCode(segments);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_genreranking))) {
			result = getGenreRankingCode(segments);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_music))) {
			result = resolveMusicCategoryCode(segments);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_album))) {
			result = "5006136002";
		} else if (host.equals(getResources().getString(R.string.host_megaplus_special))) {
			result = resolveSpecialCode(segments);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_ranking))) {
			result = resolveRankingCode(segments);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_search))) {
			// A null query is passed as empty so the helpers can call contains.
			result = resolveSearchCode(uri, query != null ? query : "");
		} else if (host.equals(getResources().getString(R.string.host_megaplus_top))) {
			result = "5006130001";
		}
		return result;
	}


	/**
	 * アーティスト関連のページコードを求めます。<br>
	 * 
	 * @param pathSegments
	 *            リクエストURLのパス
	 * @param query
	 *            リクエストパラメータ
	 * @return アーティスト関連のページコード
	 */
	private String getArtistCode(List<String> pathSegments, String query) {
		String result;
		// Music pages: the sort in the query picks one of three code groups, popular checked
		// before alphabet, and the first matching type picks the code. A null query gives the same
		// code as a query with neither sort nor type.
		if (pathSegments.contains(getResources().getString(R.string.external_artist_music))) {// アーティスト
			if (query == null) {
				result = "5006131002";
			} else if (query.contains(getResources().getString(R.string.external_artist_music_popular_sort))) {
				if (query.contains(getResources().getString(R.string.external_artist_music_single_type))) {// シングル
					result = "5006131006";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_video_type))) {// 着ビデオ
					result = "5006131009";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_chaku_uta_type))) {// 着うた
					result = "5006131012";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_voice_type))) {// 着ボイス
					result = "5006131015";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_ringer_type))) {// 着リンガー
					result = "5006131018";
				} else {// 全て
					result = "5006131003";
				}
			} else if (query.contains(getResources().getString(R.string.external_artist_music_alphabet_sort))) {
				if (query.contains(getResources().getString(R.string.external_artist_music_single_type))) {
					result = "5006131007";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_video_type))) {
					result = "5006131010";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_chaku_uta_type))) {
					result = "5006131013";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_voice_type))) {
					result = "5006131016";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_ringer_type))) {
					result = "5006131019";
				} else {
					result = "5006131004";
				}
			} else {
				if (query.contains(getResources().getString(R.string.external_artist_music_single_type))) {
					result = "5006131005";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_video_type))) {
					result = "5006131008";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_chaku_uta_type))) {
					result = "5006131011";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_voice_type))) {
					result = "5006131014";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_ringer_type))) {
					result = "5006131017";
				} else {
					result = "5006131002";
				}
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_artist_album))) {// アルバム
			// Album pages use the alphabet-sort code when present, else the newest-first code.
			if (query != null && query.contains(getResources().getString(R.string.external_artist_album_alphabet_sort))) {// あいうえお順
				result = "5006131021";
			} else {// 新着順
				result = "5006131020";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_artist_relation))) {
			result = "5006132001";
		} else {// ピックアップ
			result = "5006131001";
		}
		return result;
	}


	/**
	 * ジャンル関連のページコードを求めます。<br>
	 * 
	 * @param pathSegments
	 *            リクエストURLのパス
	 * @return ジャンル関連のページコード
	 */
	private String getGenreCode(List<String> pathSegments) {
		String result;
		// The first genre found in the listed order wins; no listed genre gives the genre top
		// code.
		if (pathSegments.contains(getResources().getString(R.string.external_genre_j_pop))) {// J-POP
			result = "5006134001";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_anime))) {// アニメ.
			result = "5006134002";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_tv))) {// TV主題歌
			result = "5006134003";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_j_hiphop))) {// J-ヒップホップ
			result = "5006134004";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_j_rock))) {// J-ロック
			result = "5006134005";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_yougaku))) {// 洋楽
			result = "5006134006";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_pop))) {// ポップス
			result = "5006134007";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_hiphop_r_b))) {// ヒップホップ/R&B
			result = "5006134008";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_rock))) {// ロック/ オルタナティヴ
			result = "5006134009";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_dance))) {// ダンス/テクノ
			result = "5006134010";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_k_pop))) {// 韓国語
			result = "5006134011";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_kayoukyoku_enka))) {// J-演歌/歌謡曲
			result = "5006134012";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_owarai_koukaon))) {// お笑い/効果音
			result = "5006134013";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_kids_family))) {// 子ども/教養/ファミリー
			result = "5006134014";
		} else {
			result = "5006133001";
		}
		return result;
	}


	/**
	 * ジャンルランキング関連のページコードを求めます。
	 */
	private String getGenreRankingCode(List<String> pathSegments) {
		String result = null;
		// Genre first, then daily, weekly or other; no listed genre gives null.
		if (pathSegments.contains(getResources().getString(R.string.external_genre_j_pop))) {// J-POP
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135001";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135002";
			} else {
				result = "5006135003";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_anime))) {// アニメ.
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135004";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135005";
			} else {
				result = "5006135006";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_j_hiphop))) {// J-ヒップホップ
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135007";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135008";
			} else {
				result = "5006135009";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_j_rock))) {// J-ロック
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135010";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135011";
			} else {
				result = "5006135012";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_yougaku))) {// 洋楽
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135016";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135017";
			} else {
				result = "5006135018";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_pop))) {// ポップス
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135019";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135020";
			} else {
				result = "5006135021";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_hiphop_r_b))) {// ヒップホップ/R&B
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135022";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135023";
			} else {
				result = "5006135024";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_rock))) {// ロック/ オルタナティヴ
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135025";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135026";
			} else {
				result = "5006135027";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_dance))) {// ダンス/テクノ
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135028";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135029";
			} else {
				result = "5006135030";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_k_pop))) {// 韓国語
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135031";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135032";
			} else {
				result = "5006135033";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_kayoukyoku_enka))) {// J-演歌/歌謡曲
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135034";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135035";
			} else {
				result = "5006135036";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_jazz))) {// JAZZ
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135037";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135038";
			} else {
				result = "5006135039";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_classic))) {// CLASSIC
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135040";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135041";
			} else {
				result = "5006135042";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_j_dance))) {// J-ダンス
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135013";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135014";
			} else {
				result = "5006135015";
			}
		}
		return result;
	}


	private boolean isNextTimeFlagSet(){
		SharedPreferences lDefaultPreference = PreferenceManager.getDefaultSharedPreferences(this);

		String lIsSetTime = lDefaultPreference.getString("flag_on_push_notinext_time", null);
		// Only the exact string true counts; a missing value is false.
		if (lIsSetTime != null && lIsSetTime.equals("true")) {
			return true;
		}
		return false;
	}


	private void showOnPushDialogFromPrefs() {
		if("on_push_model" == null || TextUtils.isEmpty("on_push_model")) return;
		SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Reads the promotion JSON fields title_text, title_color, mess_text and mess_color. An
		// existing dialog is shown again as first built rather than rebuilt, so new texts apply
		// only in a new instance; parse and show errors are swallowed.
		String lJsonString = lPrefs.getString("on_push_model", "");
		if (!TextUtils.isEmpty(lJsonString)) {
			try {
				JSONObject lObject = new JSONObject(lJsonString);
				String lTitle = lObject.optString("title_text");
				String lTitleColor = lObject.optString("title_color");
				String lMess = lObject.optString("mess_text");
				String lMessColor = lObject.optString("mess_color");

				if(onPushDialog == null){
					showOnPushDialog(lTitle, lTitleColor, lMess, lMessColor);
				}else{
					if (!onPushDialog.isShowing()) {
						onPushDialog.show();
						AnalyticsTracker.getInstance().trackEvent(
								"Push_Promotion",
								"view",
								"view_push_promotion", 0);
					}
				}
			}
			catch (Exception e) {}
		}
	}

	private Dialog onPushDialog;

	public void showOnPushDialog(String lTitle, String lTitleColor, String lMess, String lMessColor) {
		// Builds a fresh dialog on each call and keeps it in onPushDialog.
		onPushDialog = new Dialog(this);
		onPushDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		onPushDialog.setContentView(R.layout.dialog_notice_info);
		onPushDialog.setCanceledOnTouchOutside(true);
		
		onPushDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling by an outside touch, the close button and the next-time button all
				// store the time and flag through saveOnPushNextTime; the setup button does not.
				saveOnPushNextTime();
				AnalyticsTracker.getInstance().trackEvent(
						"Push_Promotion",
						"item_click",
						"click_push_outside", 0);
			}
		});
		
		TextView lTextTitle = (TextView) onPushDialog.findViewById(R.id.text_title);
		TextView lTextContent = (TextView) onPushDialog.findViewById(R.id.text_content);
		ImageView lButtonClose = (ImageView) onPushDialog.findViewById(R.id.imgClose);
		Button lButtonSetup = (Button) onPushDialog.findViewById(R.id.btn_set_up);
		Button lButtonNextTime = (Button) onPushDialog.findViewById(R.id.btn_next_time);
		try {
			// Texts and colors are applied only when all four are non-empty, otherwise the layout
			// defaults stay. ¥n in the texts becomes a line break. An unparseable color throws,
			// which skips the listeners and the show call.
			if (!TextUtils.isEmpty(lTitle) && !TextUtils.isEmpty(lTitleColor)
					&& !TextUtils.isEmpty(lMess) && !TextUtils.isEmpty(lMessColor)) {
				lTitle = lTitle.replace("¥n", System.getProperty("line.separator"));
				lTextTitle.setText(lTitle);
				lTextTitle.setTextColor(Color.parseColor(lTitleColor));

				lMess = lMess.replace("¥n", System.getProperty("line.separator"));
				lTextContent.setText(lMess);
				lTextContent.setTextColor(Color.parseColor(lMessColor));
			}

			lButtonClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onPushDialog.dismiss();
					saveOnPushNextTime();
					AnalyticsTracker.getInstance().trackEvent(
							"Push_Promotion",
							"item_click",
							"click_push_close", 0);
				}
			});

			lButtonSetup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPushDialog.dismiss();
					// Setup opens SettingsActivity through the routing in startActivity and marks
					// fromPushSettings.
					fromPushSettings = true;
					startActivity(new Intent(getApplicationContext(), SettingsActivity.class));

					AnalyticsTracker.getInstance().trackEvent(
							"Push_Promotion",
							"item_click",
							"click_push_setting", 0);

				}
			});

			lButtonNextTime.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPushDialog.dismiss();
					saveOnPushNextTime();
					AnalyticsTracker.getInstance().trackEvent(
							"Push_Promotion",
							"item_click",
							"click_push_next", 0);
				}
			});
			onPushDialog.show();

			AnalyticsTracker.getInstance().trackEvent(
					"Push_Promotion",
					"view",
					"view_push_promotion", 0);

		}
		catch (Exception e) {
			Logger.logError("Ex", e.toString());
		}
	}


	/**
	 * オンプッシュ
	 * Stores the current time and the "next time" flag.
	 */
	public void saveOnPushNextTime() {
		Context lContext = getApplicationContext();
		if (lContext != null) {
			SharedPreferences.Editor lEditor = PreferenceManager.getDefaultSharedPreferences(
					lContext).edit();
			// These two values feed shouldShowOnPushDialog and isNextTimeFlagSet in onStart.
			lEditor.putLong("key_update_on_push_noti_time", getCurrentTimeMillis());
			lEditor.putString("flag_on_push_notinext_time", "true");
			lEditor.commit();
		}

	}


	/**
	 * Return time in ms from 1970/1/1.
	 *
	 * @return
	 */
	public long getCurrentTimeMillis() {
		Calendar lCalendar = Calendar.getInstance();
		return lCalendar.getTimeInMillis();
	}


	/**
	 * オンプッシュ
	 * 時間計算
	 * @param pLastTime
	 * @return
	 */
	private boolean isUpdateDue(long pLastTime) {
		Calendar lCurrentTime = Calendar.getInstance();
		Calendar lCalendar = Calendar.getInstance();

		lCalendar.setTimeInMillis(pLastTime);
		// The stored time is moved to 06:00:00.000 of its day and then forward by the days added
		// below; it is due when that moment is not after now.
		lCalendar.set(Calendar.HOUR_OF_DAY, 6);
		lCalendar.set(Calendar.MINUTE, 0);
		lCalendar.set(Calendar.SECOND, 0);
		lCalendar.set(Calendar.MILLISECOND, 0);
		lCalendar.add(Calendar.DATE, R.string.onpush_dialog_update_day);

		return lCalendar.before(lCurrentTime) || lCalendar.equals(lCurrentTime);
	}


	/**
	 * オンプッシュ
	 * True when a time has been stored and its update time has not been reached yet.
	 * @return
	 */
	public boolean shouldShowOnPushDialog() {
		SharedPreferences lDefaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// -1 means nothing was stored, which gives false.
		long lLastCheckTime = lDefaultPrefs.getLong("key_update_on_push_noti_time", -1);

		return lLastCheckTime >= 0
				&& !isUpdateDue(lLastCheckTime);
	}


	/**
	 * Returns the code for the music type found in the path segments.
	 *
	 * @param type
	 * @return
	 */
	private String resolveMusicCategoryCode(List<String> type) {
		// First match wins in the order uta, voice, video, rbt; none gives the default music code.
		if (type.contains(getResources().getString(R.string.external_music_uta_type))) {
			return "5006136003";
		}
		else if (type.contains(getResources().getString(R.string.external_music_voice_type))) {
			return "5006136004";
		}
		else if (type.contains(getResources().getString(R.string.external_music_video_type))) {
			return "5006136005";
		}
		else if (type.contains(getResources().getString(R.string.external_music_rbt_type))) {
			return "5006136007";
		}
		return "5006136001";
	}


	/**
	 * Returns the code for the special feature found in the path segments.
	 *
	 * @param features
	 * @return
	 */
	private String resolveSpecialCode(List<String> features) {
		// null when none of the listed special ids is among the segments.
		if (features.contains(getResources().getString(R.string.special_1001))) {
			return "5006137001";
		}
		else if (features.contains(getResources().getString(R.string.special_1005))) {
			return "5006137002";
		}
		else if (features.contains(getResources().getString(R.string.special_1136))) {
			return "5006137003";
		}
		else if (features.contains(getResources().getString(R.string.special_11207827))) {
			return "5006137004";
		}
		else if (features.contains(getResources().getString(R.string.special_1002))) {
			return "5006137005";
		}
		return null;
	}


	/**
	 * Returns the code for the ranking period and type found in the path segments.
	 *
	 * @param rankings
	 * @return
	 */
	private String resolveRankingCode(List<String> rankings) {
		// Period first (daily, weekly, or neither), then type; no matching type gives null.
		if (rankings.contains(getResources().getString(R.string.external_ranking_daily))) {
			if (rankings.contains(getResources().getString(R.string.external_ranking_single_type))) {
				return "5006138001";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_album_type))) {
				return "5006138004";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_video_type))) {
				return "5006138007";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_uta_type))) {
				return "5006138010";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_voice_type))) {
				return "5006138013";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_rbt_type))) {
				return "5006138016";
			}
		}
		else if (rankings.contains(getResources().getString(R.string.external_ranking_weekly))) {
			if (rankings.contains(getResources().getString(R.string.external_ranking_single_type))) {
				return "5006138002";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_album_type))) {
				return "5006138005";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_video_type))) {
				return "5006138008";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_uta_type))) {
				return "5006138011";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_voice_type))) {
				return "5006138014";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_rbt_type))) {
				return "5006138017";
			}
		}
		else {
			if (rankings.contains(getResources().getString(R.string.external_ranking_single_type))) {
				return "5006138003";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_album_type))) {
				return "5006138006";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_video_type))) {
				return "5006138009";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_uta_type))) {
				return "5006138012";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_voice_type))) {
				return "5006138015";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_rbt_type))) {
				return "5006138018";
			}
		}
		return null;
	}


	/**
	 * Returns the code for a search URI from its path, sort, type and target.
	 *
	 * @param path
	 * @param params
	 * @return
	 */
	private String resolveSearchCode(Uri path, String params) {
		// Parameters missing from the query come back as empty strings.
		String sort = getSortParam(path, params);
		String type = getTypeParam(path, params);
		String target = getTargetParam(path, params);
		List<String> searchPath = path.getPathSegments();

		// Artist and album paths are decided by the path and one sort value alone; otherwise all
		// three parameters empty give the base code, and else type, target and sort pick the code,
		// with unknown values falling to the last branch at each level. Matching is
		// case-sensitive.
		if (searchPath.contains(getString(R.string.external_search_artist_type))) {
			if (sort.equals(getString(R.string.external_search_seller_param))) {
				return "5006139102";
			}
			else {
				return "5006139101";
			}
		}
		else if (searchPath.contains(getString(R.string.external_search_album_type))) {
			if (sort.equals(getString(R.string.external_search_new_param))) {
				return "5006139302";
			}
			else {
				return "5006139301";
			}
		}
		else if (TextUtils.isEmpty(sort) && TextUtils.isEmpty(type) && TextUtils.isEmpty(target)) {
			return "5006139001";
		}
		else {
			if (type.equals("SINGLE")) {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139205";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139206";
					}
					else {
						return "5006139204";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139405";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139406";
					}
					else {
						return "5006139404";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139005";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139006";
					}
					else {
						return "5006139004";
					}
				}
			}
			else if (type.equals("VIDEO")) {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139208";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139209";
					}
					else {
						return "5006139207";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139408";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139409";
					}
					else {
						return "5006139407";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139008";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139009";
					}
					else {
						return "5006139007";
					}
				}
			}
			else if (type.equals("RINGTONE")) {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139211";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139212";
					}
					else {
						return "5006139210";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139411";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139412";
					}
					else {
						return "5006139410";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139011";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139012";
					}
					else {
						return "5006139010";
					}
				}
			}
			else if (type.equals("VOICE")) {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139214";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139215";
					}
					else {
						return "5006139213";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139414";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139415";
					}
					else {
						return "5006139413";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139014";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139015";
					}
					else {
						return "5006139013";
					}
				}
			}
			else if (type.equals("RBT")) {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139217";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139218";
					}
					else {
						return "5006139216";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139417";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139418";
					}
					else {
						return "5006139416";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139017";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139018";
					}
					else {
						return "5006139016";
					}
				}
			}
			else {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139202";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139203";
					}
					else {
						return "5006139201";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139402";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139403";
					}
					else {
						return "5006139401";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139002";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139003";
					}
					else {
						return "5006139001";
					}
				}
			}
		}
	}


	private String getSortParam(Uri path, String params) {
		String sortParam = "";

		// A substring test on the raw query decides whether the parameter is read; otherwise the
		// result is an empty string.
		if (params.contains(getResources().getString(R.string.external_search_sort_param))) {
			sortParam = path.getQueryParameter(getResources().getString(
					R.string.external_search_sort_param));
		}

		return sortParam;
	}


	private String getTargetParam(Uri path, String params) {
		String targetParam = "";

		if (params.contains(getResources().getString(R.string.external_search_target_param))) {
			targetParam = path.getQueryParameter(getResources().getString(
					R.string.external_search_target_param));
		}

		return targetParam;
	}


	private String getTypeParam(Uri path, String params) {
		String typeParam = "";

		if (params.contains(getResources().getString(R.string.external_search_type_param))) {
			typeParam = path.getQueryParameter(getResources().getString(
					R.string.external_search_type_param));
		}

		return typeParam;
	}


	protected void showSoundSearchView() {
		// Finds the sound search views when the container is hidden, shows it, and hides the mini
		// player content.
		if(bottomContainer != null && bottomContainer.getVisibility() == View.GONE){
			bottomContainer.setVisibility(View.VISIBLE);
			badgeView = (TextView) bottomContainer
					.findViewById(R.id.sound_search_text_result);
			downloadIcon = (ImageView) bottomContainer
					.findViewById(R.id.sound_search_icon);
			fullSearchView = (RcSearchView) bottomContainer
					.findViewById(R.id.sound_search_text);
			fullSearchView.setActivity(this);
			bottomContainer.setOnClickListener(this);
		}
		if(contentLayout != null && contentLayout.getVisibility() == View.VISIBLE){
			contentLayout.setVisibility(View.GONE);
		}
	}


	protected void initSearchLayout() {
		if(bottomContainer == null){
			bottomContainer = (RelativeLayout) findViewById(R.id.search_layout_include);
		}
	}


	public void showSoundPager(int initPage, SoundPager.PagerListener listener) {
		// Same pattern as showLibraryPage: a pager already on top only changes page; otherwise the
		// stack is cleared and a new pager with the listener becomes the only entry.
		if (isTopFragment(SoundPager.TAG)) {
			SoundPager pager = (SoundPager) getTopFragment();
			if (initPage != pager.getCurrentPage()) {
				pager.setCurrentPage(initPage);
			}
		}
		else {
			if (searchView != null) {
				searchView.collapseActionView();
			}

			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
				if (entry != null) {
					fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}

			SoundPager pager = new SoundPager();
			pager.setListener(listener);
			Bundle args = new Bundle(1);
			args.putInt("init_page", initPage);
			pager.setArguments(args);
			showFragmentWithTag(pager, SoundPager.TAG);
		}
	}


	public void toggleDrawer() {
		// Needs drawerToggle whenever drawerLayout exists.
		if (drawerLayout != null && drawerToggle.isDrawerIndicatorEnabled()) {
			if (drawerLayout.isDrawerVisible(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			}
			else {
				drawerLayout.openDrawer(Gravity.START);
			}
		}
	}


	/** Passes the member registration id and the device id to the crash reporter. */
	private void setCrashReportUserInfo() {
		String lMemberId = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("key_alvono_member_registration_id", "");
		String lDeviceId = DeviceInfo.getInstance().getParams().getImei(this);
		// Only non-empty values are passed on; the member id comes from preferences and the device
		// id from DeviceInfo, which onCreate creates before this runs.
		if (!TextUtils.isEmpty(lMemberId)) {
			Logger.logInfo("AlvonoID ", lMemberId);
			com.b.a.a_2.a(getString(R.string.crashlytic_alvono_id), lMemberId);
			com.b.a.a_2.b(lMemberId);
		}
		if (!TextUtils.isEmpty(lDeviceId)) {
			Logger.logInfo("DeviceIMEI ", lDeviceId);
			com.b.a.a_2.a(getString(R.string.crashlytic_device_imei), lDeviceId);
			com.b.a.a_2.a(lDeviceId);
		}
	}
}
