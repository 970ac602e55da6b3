package jp.alvono.android.store;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetrieverImpl;
import jp.alvono.android.lib.recometalibrary.metadata.AlvoNoMediaMetadataRetrieverWrapper;
import jp.alvono.android.store.alarm.AlarmScreenReleaseActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.fragment.InformationListFragment;
import jp.alvono.android.store.fragment.LibraryPager;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.fragment.PlayerFragment;
import jp.alvono.android.store.fragment.StorePager;
import jp.alvono.android.store.fragment.WishItemActions;
import jp.alvono.android.store.information.Information;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.mediaservice.IMediaService;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.widget.RcSearchView;

/**
 * 各Activityの基本となるクラス。
 */
public class BaseActivity extends SherlockFragmentActivity
        implements View.OnClickListener, MyArtistRegisterDialogFragment.OnRegisterListener {

    /**
     * ロギング用定数。
     */
    private static final String TAG = BaseActivity.class.getSimpleName();

    public static boolean isAppInForeground = false;
    public static boolean fromPushSettings = false;

    public static boolean isPlayerVisible = false;

    /**
     * Static, so the value is shared by every activity instance; showStorePage clears it after one
     * refresh of tab 1 or 2.
     */
    private static boolean onPushFlag = false;

    protected AnalyticsTracker analyticsTracker;

    private PopupWindow popupWindow;
    private InformationLoader informationManager;

    protected WishItemActions currentFragment;

    protected boolean isRefreshPending;

    protected DialogFragment dialogFragment;

    protected RcSearchView searchView;

    /**
     * falseにすることでストア画面の切り替え処理を実行しない。
     */
    protected boolean enableFragmentSwitch = true;

    protected boolean callbackRegistered = false;

    private boolean backStackEnabled = false;

    /**
     * 下部バーのレイアウト。
     */
    protected LinearLayout bottomBar = null;

    /**
     * 下部バーのミニ再生バーのレイアウト。
     */
    protected RelativeLayout miniPlayerBar = null;

    /**
     * 下部バーの曲名表示域。
     */
    protected TextView titleView = null;

    /**
     * 下部バーのアーティスト名表示域。
     */
    protected TextView subtitleView = null;

    /**
     * 下部バーに表示されているジャケット画像表示域。
     */
    protected ImageView jacketImage = null;

    /**
     * 下部バーのPlayボタン表示域。
     */
    protected ImageView iconView2 = null;

    /**
     * 下部バーのPauseボタン表示域。
     */
    protected ImageView iconView3 = null;

    protected ImageView backIcon = null;

    protected ImageView homeIcon = null;

    private String affiliateCode = null;

    /**
     * Time in ms of the last prev or next click; starting at 0 means the first click is never
     * dropped.
     */
    private long lastCheckTime = 0;

    protected RcSearchView fullSearchView = null;

    protected ImageView downloadIcon = null;

    protected LinearLayout contentLayout = null;

    protected RelativeLayout bottomContainer = null;

    public boolean isStoppedByAlarm = false;


    /**
     * ライブラリ画面を表示する。<br>
     * 引数に各タブのIDを指定すること。
     *
     * @param tabId タブのID
     */
    public void showLibraryPage(int tabId) {
        if (isTopFragment(LibraryPager.TAG)) {
            // Current page of the pager already shown
            LibraryPager view = (LibraryPager) getTopFragment();
            // onCloseRequested is called on every visit; only a result different from tabId
            // switches the page.
            final int closeResult = view.onCloseRequested();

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
            // Popping from the first entry inclusive empties the whole back stack, so Back from
            // the new pager does not return to earlier screens.
            if ((backSize > 0) && (manager.getBackStackEntryAt(0) != null)) {
                final int entryId = manager.getBackStackEntryAt(0).getId();
                manager.popBackStack(entryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            LibraryPager view = new LibraryPager();
            // Init tab
            final Bundle args = new Bundle(1);
            // The library pager receives its tab under init_page, not under key_select_page as the
            // store pager does.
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
        // Returns before anything else, so with switching disabled even a pager already on top
        // keeps its current tab.
        if (!enableFragmentSwitch) {
            return;
        }

        if (isTopFragment(StorePager.TAG)) {
            // Current page of the pager already shown
            StorePager view = (StorePager) getTopFragment();
            // onCloseRequested is called on every visit, even when the tab stays the same; only a
            // result different from tabId switches the page.
            final int closeResult = view.onCloseRequested();

            if (tabId != closeResult) {
                // Switch tab
                view.setCurrentPage(tabId);
            } else if ((tabId == 1 || tabId == 2) && onPushFlag) {
                // Reached only when the requested tab equals the close result; the flag is cleared
                // after this refresh so repeated taps do not refresh again.
                view.onCandidatesChanged();
                onPushFlag = false;
            }
        } else {
            if (searchView != null) {
                searchView.collapseActionView();
            }

            FragmentManager manager = getSupportFragmentManager();
            final int backSize = manager.getBackStackEntryCount();
            // Popping from the first entry inclusive empties the whole back stack before the new
            // pager is added.
            if ((backSize > 0) && (manager.getBackStackEntryAt(0) != null)) {
                final int entryId = manager.getBackStackEntryAt(0).getId();
                manager.popBackStack(entryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            StorePager view = new StorePager();
            // Init tab
            args.putInt("key_select_page", tabId);
            // args belongs to the caller and is modified, since key_select_page is written into
            // it; it must not be null when a new pager is created. The one-argument overload
            // passes a fresh bundle.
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
        dismissDialog();
        // Both the dismissal from dismissDialog and this show go through seekHandler, and a
        // Handler runs posts in order, so the old dialog is dismissed before the new one appears.
        // dialogFragment is replaced only when this runs.
        seekHandler.post(new Runnable() {
            @Override
            public void run() {
                // show() throws IllegalStateException once the activity state has been saved; the
                // dialog is then skipped and the error only logged.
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
                    // dismissAllowingStateLoss avoids that exception after the state is saved. The
                    // field is read when the runnable runs, not when it is posted.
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
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The browser starts in a new task; if no app handles the URL, the call has no effect.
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
        // Stays null if the package lookup fails; the preference keys built from it then end in
        // "null".
        String versionName = null;
        try {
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
        // The key contains versionName, so the confirmation applies to one version only and is
        // asked again after an update. The spelling "conformed" must match
        // isOptionalUpdateConfirmed, or stored flags are no longer found.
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
        // 10800000 ms = 3 h × 60 × 60 × 1000. A missing timestamp defaults to 0, so the first
        // check returns true. A stored time later than the clock returns false until the clock
        // passes it.
        return currentTime - lastInfoTime > 10800000L;
    }

    private void cancelUpdateNotification() {
        try {
            // Notification 20000 is cancelled only while the stored playing flag from
            // setPlayingState is false. Any exception here is ignored.
            if (!SessionState.isInitialized()) {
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
        final Information information = informationManager.getLatestUnread();

        if (information == null) {
            Logger.logDebug(TAG, "popup information not found.");
            return;
        }

        TextView popupTitle;
        // The popup is built once and reused; later calls only set the title text and replace its
        // click listener, so the listener always refers to the latest information.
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
                // The item is marked read and the popup closed before either branch navigates.
                informationManager.markAsRead(information.informationId);
                popupWindow.dismiss();

                // These URLs open inside MenuActivity. A member URI, or one whose handling throws,
                // starts MenuActivity without data; the exception is only logged.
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
        // Shown from a posted runnable, and only when the activity is not finishing and the action
        // bar, window and fragment_container exist. A BadTokenException leaves the popup hidden.
        seekHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isFinishing()
                            && getSupportActionBar() != null
                            && getWindow() != null
                            && getWindow().getDecorView() != null
                            && findViewById(R.id.fragment_container) != null) {
                        // The offset places the popup below the status bar and action bar, e.g. 24
                        // + 56 = 80 px from the top.
                        final int offsetY = getSupportActionBar().getHeight() + getStatusBarHeight();
                        popupWindow.showAtLocation(findViewById(R.id.fragment_container),
                                        Gravity.TOP | Gravity.RIGHT,
                                        0,
                                        offsetY);
                        popupTitleFinal.requestFocus();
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
        // The top of the visible display frame; it is 0 when nothing covers the top of the window.
        return rect.top;
    }

    /**
     * チュートリアル画面・動画画面以外の場合true。
     * @return ミニプレイヤーを扱う画面の場合true
     */
    private boolean supportsMiniPlayer() {
        // instanceof also excludes subclasses of these two activities.
        return !(BaseActivity.this instanceof TutorialActivity)
                && !(BaseActivity.this instanceof VideoActivity);
    }

    @Override
    public void onClick(View view) {
        long time = System.currentTimeMillis();
        // Clicks on any view within 1000 ms of the last prev or next press are dropped. Only prev
        // and next update lastCheckTime, so play, pause and mini-player taps do not start a new
        // wait. Example: next at 0 ms, pause at 600 ms is ignored, pause at 1000 ms goes through.
        if (time - lastCheckTime < 1000) {
            return;
        }
        switch (view.getId()) {
            case R.id.miniplayer_image_jacket:
            case R.id.miniplayer_text_title:
            case R.id.miniplayer_text_artist:
            case R.id.miniplayer_group_button:
                // An empty stored title (the track ID slot) means nothing is queued; the tap then
                // opens LibraryActivity instead, unless this already is one.
                if (!TextUtils.isEmpty(SessionState.getTitle())) {
                    if (analyticsTracker != null) {
                        analyticsTracker.trackEvent("active", MusicPlayerActivity.class.getSimpleName().toString(), "MiniPlayer", 0);
                        if (isHomeFragmentShown()) {
                            analyticsTracker.trackEvent("App_Home", "item_click", "miniplayer_transition", 0);
                        }
                    }

                    Intent intent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
                    // From API 14 the player is opened through com.a.a.b with jacketImage; below
                    // that it is started directly. The alarm screen uses the b(intent) form, or
                    // below API 14 startActivityForResult with request code 1.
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
                    // The alarm screen starts the library for a result with request code 1; other
                    // screens start it plainly.
                    if (BaseActivity.this instanceof AlarmScreenReleaseActivity) {
                        startActivityForResult(intent, 1);
                    }else {
                        startActivity(intent);
                    }
                }
                break;
            case R.id.search_layout_include:
                if (fullSearchView != null) {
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
                // A pause from the mini player clears mini_player_stop_by_alarm before the pause
                // is requested.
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
        final Runnable playTrackRequest = new Runnable() {
            @Override
            public void run() {
                IMediaService mediaService = getMediaServiceInterface();
                if (mediaService != null) {
                    try {
                        Logger.logDebug(TAG, "player play() -->>");
                        mediaService.sendAction(new MediaServiceAction(3));
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        };
        // Each request runs on its own new thread, so the service call does not block the caller.
        // Requests sent in quick succession may reach the service in any order. A null service
        // drops the request silently, and RemoteException is only logged.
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
                        mediaService.sendAction(new MediaServiceAction(2));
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
                        mediaService.sendAction(new MediaServiceAction(7));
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
                        mediaService.sendAction(new MediaServiceAction(6));
                        // Reset only after the request was sent without a RemoteException.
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
                        MediaServiceAction action = new MediaServiceAction(17);
                        // The volume is passed on unchanged; no range check is done here.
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
        if ((iconView2 != null) && (iconView3 != null)) {
            if (playing) {
                iconView2.setVisibility(View.GONE);
                iconView3.setVisibility(View.VISIBLE);
            } else {
                iconView2.setVisibility(View.VISIBLE);
                iconView3.setVisibility(View.GONE);
            }
        }

        // The playing state is stored in SessionState's initialized flag even when the buttons are
        // absent; refreshMiniPlayer and cancelUpdateNotification read it back.
        SessionState.setInitialized(playing);
    }

    /**
     * フラグメントがアクティブか。
     */
    protected boolean isPlayerFragmentActive() {
        // True only when currentFragment is set and its isChecked() returns true.
        return (currentFragment != null) && (currentFragment.isChecked());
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
        // BitmapFactory rounds inSampleSize down to a power of two, so 5 acts as 4: a 1000×1000
        // image decodes to 250×250. RGB_565 uses 2 bytes per pixel, about 125 KB for that
        // thumbnail.
        options.inSampleSize = 5;
        // Decode the later bitmap at reduced size to draw thumbnail efficiently
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        MetadataRetrieverImpl retriever = null;
        try {
            retriever = new AlvoNoMediaMetadataRetrieverWrapper(getApplicationContext());
            retriever.setDataSource(info.getTrackPath());
            byte[] data = retriever.getAlbumArt();

            if (data != null) {
                BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                // Embedded art is decoded twice: full size into metaImage for the cover and
                // subsampled into coverImage for the thumbnail.
                metaImage = BitmapFactory.decodeByteArray(data, 0, data.length, bmpOptions);
                coverImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
        } finally {
            if (retriever != null) {
                // Released in finally, so the retriever is freed even when decoding throws.
                retriever.release();
            }
        }

        boolean isHoneycomb = Build.VERSION.SDK_INT >= 14;
        // The stored album art is used only when the file has no embedded art.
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
                        // Content URIs are decoded twice, at sample size 1 from API 14 and 2
                        // below; sourceImage is then scaled to the thumbnail dimensions.
                        metaImage = AdvertisingHelper.loadBitmap(getApplicationContext(), Uri.parse(coverUrl), sampleSize, Bitmap.Config.RGB_565);
                        sourceImage = AdvertisingHelper.loadBitmap(getApplicationContext(), Uri.parse(coverUrl), sampleSize, Bitmap.Config.RGB_565);
                    } else {
                        // ファイルの場合はそのまま作成
                        if (!isHoneycomb) {
                            // Below API 14 the file thumbnail is subsampled by 2 instead of 5;
                            // metaImage on the next line is decoded at full size.
                            options.inSampleSize = 2;
                        }

                        metaImage = BitmapFactory.decodeFile(coverUrl);
                        sourceImage = BitmapFactory.decodeFile(coverUrl, options);
                    }
                }
                // Without a sourceImage, coverImage stays null and the jacket falls back to
                // noimg_music.
                if (sourceImage != null) {
                    Resources res = getResources();
                    coverImage = AdvertisingHelper.scaleBitmapToFit(sourceImage,
                            res.getDimensionPixelSize(R.dimen.miniplayer_thumbnail_width),
                            res.getDimensionPixelSize(R.dimen.miniplayer_thumbnail_height));
                }
            }
        }

        // Null values are stored as well, replacing the previous track's bitmaps.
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
        String trackPath = info.getTrackPath();
        /* 楽曲パスが存在する場合 */
        if (!TextUtils.isEmpty(trackPath)) {
            /* 保持している楽曲と異なる場合 */
            if (!(trackPath.equals(SessionState.getSubtitle()))) {
                // SessionState slots are reused under other names: title holds the track ID,
                // subtitle holds the track path (compared above to detect a track change), artist
                // name holds the track title and cover URL holds the artist. refreshMiniPlayer and
                // the same-track branch below read them back with this mapping.
                SessionState.setTitle(info.getTrackId());
                SessionState.setSubtitle(trackPath);
                SessionState.setArtistName(info.getTitle());
                SessionState.setAlbumName(info.getAlbum());
                SessionState.setCoverUrl(info.getArtist());

                loadAlbumArt(info);
                // iconView2, iconView3, homeIcon and backIcon are dereferenced whenever titleView
                // and subtitleView are set, so all six must be set together.
                if ((titleView != null) && (subtitleView != null)) {
                    titleView.setText(MediaUtils.getTrackName(context, info.getTitle()));
                    subtitleView.setText(MediaUtils.getArtistName(context, info.getArtist()));

                    subtitleView.setVisibility(View.VISIBLE);

                    iconView2.setEnabled(true);
                    iconView3.setEnabled(true);
                    homeIcon.setEnabled(true);
                    backIcon.setEnabled(true);
                }
            } else {
                // Same track: the stored strings are shown again without reloading album art.
                if ((titleView != null) && (subtitleView != null)) {
                    titleView.setText(MediaUtils.getTrackName(context, SessionState.getArtistName()));
                    subtitleView.setText(MediaUtils.getArtistName(context, SessionState.getCoverUrl()));

                    subtitleView.setVisibility(View.VISIBLE);
                    iconView2.setEnabled(true);
                    iconView3.setEnabled(true);
                    homeIcon.setEnabled(true);
                    backIcon.setEnabled(true);

                }
                if (jacketImage != null) {
                    // The presence of a cover bitmap decides the branch, but the thumbnail is what
                    // is displayed.
                    if (SessionState.getCoverBitmap() != null) {
                        jacketImage.setImageBitmap(SessionState.getThumbnailBitmap());
                    } else {
                        jacketImage.setImageResource(R.drawable.noimg_music);
                    }
                }
            }
        }
    }

    protected void refreshMiniPlayer() {
       /*　プレイヤーフラグメント表示してる時だけ */
        if ((isPlayerFragmentActive()) && (bottomBar != null)) {
            Context context = getApplicationContext();
            /* 楽曲情報を更新 */
            if (!TextUtils.isEmpty(SessionState.getTitle())) {
                titleView.setText(MediaUtils.getTrackName(context, SessionState.getArtistName()));
                subtitleView.setText(MediaUtils.getArtistName(context, SessionState.getCoverUrl()));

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

                boolean playing = SessionState.isInitialized();
                setPlayingState(playing);
            } else {
                // An empty stored title shows the no-queue message and disables all controls.
                titleView.setText(context.getText(R.string.palyer_not_found_queue));
                subtitleView.setVisibility(View.GONE);

                iconView2.setEnabled(false);
                iconView3.setEnabled(false);
                homeIcon.setEnabled(false);
                backIcon.setEnabled(false);

                // This also stores false as the playing flag, so setRecordAnimating below receives
                // false in this branch.
                setPlayingState(false);
            }

            // Uses the stored flag just written by setPlayingState.
            setRecordAnimating(SessionState.isInitialized());
        }
    }

    /**
     * Set track count for current playable.
     *
     * @param count トラック数
     */
    protected void setTotalTrackCount(int count) {
        // The image-width slot of SessionState holds the total track count, not a width.
        SessionState.setImageWidth(count);
    }

    /**
     * Set current track index.
     *
     * @param index インデックス
     */
    protected void setCurrentTrackNumber(int index) {
        // The image-height slot of SessionState holds the current track index, not a height.
        SessionState.setImageHeight(index);
    }

    /**
     * Set player status.
     * プレイヤーの状態を更新する。
     *
     * @param info Player information.
     */
    protected void syncPlayerStateWithModes(MediaServiceEvent info) {
        setPlayingState(info.isPlaying());
        // Update track information
        updateTrackInfo(info);

        setTotalTrackCount(info.getAllNumber());

        setCurrentTrackNumber(info.getCurrentNumber());

        // Update repeat and shuffle mode
        SessionState.setColumnCount(info.getModeRepeat());
        // Repeat mode is stored in the column-count slot just above and shuffle mode in the
        // page-size slot.
        SessionState.setPageSize(info.getModeShuffle());

        // The bar is only ever shown here, never hidden; it needs an active player fragment, a
        // non-empty track ID and isUnlocked(). miniPlayerBar must be set whenever bottomBar is.
        if (isPlayerFragmentActive()) {
            if (!TextUtils.isEmpty(info.getTrackId())) {
                if ((bottomBar != null) && isUnlocked()) {
                    bottomBar.setVisibility(View.VISIBLE);
                    miniPlayerBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Same as syncPlayerStateWithModes, but repeat and shuffle modes are left unchanged.
     */
    protected void syncPlayerState(MediaServiceEvent info) {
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

    /**
     * Same as syncPlayerState; the bar is shown under the same three conditions.
     */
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

}
