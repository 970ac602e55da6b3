package jp.alvono.android.store;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.app.ActionBarDrawerToggle;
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
import android.widget.Toast;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import java.util.Calendar;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.fragment.NavigationFragment;
import jp.alvono.android.store.fragment.WishItemActions;
import jp.alvono.android.store.information.InformationManager;
import jp.alvono.android.store.ksd.download.DownloadService;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.service.MediaServiceBinder;

/**
 * include actionbar for navdrawer base activity
 */
public class BaseActivity extends SherlockFragmentActivity implements View.OnClickListener, MyArtistRegisterDialogFragment.RegisterListener {
    private static final String TAG = BaseActivity.class.getSimpleName();
    private static final Uri APP_INDEX_URI = Uri.parse("android-app://jp.alvono.android.store/appindex");
    private static Object lockObject = new Object();

    protected AnalyticsTracker analyticsTracker;

    protected boolean callbackRegistered = false;
    private boolean backStackEnabled = false;
    private String CURRENT_ACTION;

    private MediaServiceBinder mediaServiceBinder;
    protected DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationFragment navigationFragment;

    private BroadcastReceiver broadcastReceiver;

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
    private PopupWindow popupWindow;
    private InformationManager informationManager;
    private String affiliateCode = null;
    protected LinearLayout contentLayout = null;

    public static boolean featureEnabled = false;
    public static boolean isPlayerVisible = false;

    protected void handlePlayEvent(MediaServiceEvent event) {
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
        setPlayingState(false);
    }

    protected void registerMediaReceiver() {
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
                                SessionState.setOffset(event.getCurrentTime());
                                SessionState.setLimit(event.getTotalTime());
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
        getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
    }

    protected void unregisterMediaReceiver() {
        if (broadcastReceiver != null) {
            getApplicationContext().unregisterReceiver(broadcastReceiver);
        }
    }

    public void showShortToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected boolean handleAppFinishIntent(Intent intent) {
        boolean isHandled = false;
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
            extractAffiliateCode(intent.getData());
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
        if (bottomBar != null) {
            if (fragment != null) {
                if (fragment.isChecked()) {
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
            DeviceInfo.createInstance2(this);
        }
        return !TextUtils.isEmpty(DeviceInfo.getInstance2().getParams().getSessionToken(this));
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
        return cutoffDate.before(nowDate);
    }


    /**
     * connect player bar controls and set click listener
     */
    protected void initMiniPlayerViews() {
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
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void setRecordAnimating(boolean isAnimation) {
        if (iconView1 != null) {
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
            affiliateCode = data.getQueryParameter(getString(R.string.param_affiliate));
        }
    }

    protected final void setAffiliateCode(String code) {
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
            navigationFragment.refresh();
        }
    }

    private boolean handleMegaplusUri(Uri data) {
        String categoryName = null, actionLabel = null;
        Intent intent = null;
        String scheme = data.getScheme();
        String host = data.getHost();
        Logger.logDebug(TAG, "uri = " + data);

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
                actionLabel = paramId;
            } else if (getString(R.string.host_megaplus_search).equals(host)) {
                String word = data.getQueryParameter(getString(R.string.param_word));
                String key = data.getQueryParameter(getString(R.string.param_key));
                String sTarget = data.getQueryParameter(getString(R.string.external_search_target_param));

                intent = new Intent(this, SearchActivity.class);
                intent.putExtra("query", word);
                intent.putExtra("search_type", 0);
                intent.putExtra("search_conditions", key);
                intent.putExtra("search_target", sTarget);
                analyticsTracker.trackScreen("Search_Scheme");
            } else if (getString(R.string.host_megaplus_media).equals(host)) {
                intent = new Intent(this, StoreActivity.class);
                String category = data.getQueryParameter(getString(R.string.param_category));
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

        if (intent != null) {
            startActivity(intent);
        }

        if (categoryName != null) {
            analyticsTracker.trackEvent("scheme", categoryName, actionLabel, 0);
        }
        return intent != null;
    }

    private boolean handleSchemeIntent(Intent intent) {
        return handleKsdIntent(intent)
                || handleLaunchIntent(intent)
                || handleViewIntent(intent);
    }

    /**
     * ダウンロードサービスからの通知インテントの処理
     *
     * @param intentAction インテントのアクション
     * @return true→インテント処理済み  false→未処理
     */
    private boolean handleDownloadNotification(String intentAction, Uri data) {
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
        if (uri != null && getString(R.string.host_recoplus_information).equals(uri.getHost())) {
            String informationId = uri.getQueryParameter(getString(R.string.param_id));
            if (informationId != null) {
                openInformationDetail(informationId);
            } else {
                Intent intent = new Intent(this, InformationActivity.class);
                startActivity(intent);
            }
            analyticsTracker.trackEvent("scheme", "information", informationId != null ? informationId : "", 0);
            isHandled = true;
        }
        return isHandled;
    }

}
