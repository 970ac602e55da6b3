/*
 * Runs the full-screen music player. The static starters build an intent that carries a track id
 * list plus either a start index or a shuffle flag. onCreate passes that request to MediaService,
 * but only when no PlayerPager fragment was restored. The PlayerPager fragment holds the player
 * pages: the activity forwards track details to it and asks it to show page 2 for the
 * "select_player_sleep" extra. Repeat and shuffle state lives in repeatMode and shuffleMode, is
 * copied to SessionState, drawn on the repeat button and sent to the media service on a worker
 * thread. When the activity was opened from the mini player, back and finish() run the
 * MiniPlayerController exit instead of closing at once.
 */
package jp.alvono.android.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.WazaBe.HoloEverywhere.Dialog;
import com.transition.animation.MiniPlayerTransition;
import com.transition.animation.MiniPlayerController;
import com.actionbarsherlock.view.Menu;

import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.dialog.alarm.AlarmListDialogFragment;
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.fragment.BaseListFragment;
import jp.alvono.android.store.fragment.LyricFragment;
import jp.alvono.android.store.fragment.PlayerFragment;
import jp.alvono.android.store.fragment.PlayerPager;
import jp.alvono.android.store.fragment.PlayerSnsAccountFragment;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.mediaservice.IMediaService;

public class MusicPlayerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MusicPlayerActivity.class.getSimpleName();
    /**
     * Set from outside through setMiniPlayerController. On the mini-player path, onBackPressed and
     * finish() run the exit transition only while this is non-null.
     */
    private MiniPlayerController miniPlayerController;
    /**
     * Typed as the base Fragment, so every use checks instanceof PlayerPager before casting. It is
     * either found by PlayerPager.TAG or created in onCreate or selectPlayerPage.
     */
    private Fragment playerPagerFragment;

    /**
     * Created lazily by setRecordAnimating and reused after that. It is hidden by
     * dismissFakeDialog and cancelled in onDestroy if still showing.
     */
    private Dialog fakeDialog;
    public boolean lyricsRequested = false;

    private LinearLayout controllerGroup = null;
    private ImageView playButton = null;
    private ImageView pauseButton = null;
    private ImageView prevButton = null;
    private ImageView nextButton = null;
    private ImageView repeatButton = null;
    private ImageView recommendButton = null;
    /**
     * While false, onClick ignores every controller button, play and pause included. playPrevious
     * and playNext clear it, and the handler sets it back after 1000 ms.
     */
    private boolean clickEnabled = true;
    /**
     * Values the code handles are 0, 1 and 2 for repeatMode and 10 and 11 for shuffleMode. The
     * defaults (0, 10) select the repeat_not icon in applyRepeatShuffle.
     */
    private int repeatMode = 0;
    private int shuffleMode = 10;

    /**
     * The only message code the handler acts on. Any other msg.what is ignored.
     */
    private static final int MESSAGE_CLEAR_ENABLED_FLAG = 2;
    private String[] recommendFilterMusic;
    private String[] recommendFilterArtist;
    /**
     * The Bundle given to onCreate, exposed through getSavedInstanceState. It is null on a fresh
     * start.
     */
    private Bundle savedInstanceState;

    /**
     * Sends an analytics event only when screenName is non-empty. It then opens the player with
     * the track list and start index. When the caller is a BaseActivity with a bottomBar, the
     * launch goes through MiniPlayerTransition from its jacketImage; otherwise
     * startActivityForResult is used with request code 0.
     */
    public static final void startWithIndex(final Activity activity, final String[] trackIdList, final int index, final String screenName) {
        if (!TextUtils.isEmpty(screenName)) {
            AnalyticsTracker.getInstance().trackEvent("active",
                    TAG,
                    screenName,
                    0);
        }
        BaseActivity base = null;
        if (activity instanceof BaseActivity) {
            base = (BaseActivity) activity;
        }
        final Intent intent = new Intent(activity.getApplicationContext(), MusicPlayerActivity.class);
        intent.putExtra("track_id_list", trackIdList);
        intent.putExtra("index", index);
        // On API 14 and above "open_from_mini_button" is set even when the launch falls back to
        // startActivityForResult. In that case back and finish() can still take the mini-player
        // exit path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            intent.putExtra("open_from_mini_button", true);
            if (base != null && base.bottomBar != null) {
                MiniPlayerTransition.with(base).from(base.jacketImage).start(intent);
            } else {
                activity.startActivityForResult(intent, 0);
            }
        } else {
            activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * Same launch flow as startWithIndex, but puts "shuffle" instead of "index". The analytics
     * label is srcView + " - Shuffle", so "Home" becomes "Home - Shuffle".
     */
    public static final void startShuffle(final Activity activity, final String[] trackIdList, final String srcView) {
        if (!TextUtils.isEmpty(srcView)) {
            AnalyticsTracker.getInstance().trackEvent("active",
                    TAG,
                    srcView + " - Shuffle",
                    0);
        }

        final Intent intent = new Intent(activity.getApplicationContext(), MusicPlayerActivity.class);
        intent.putExtra("track_id_list", trackIdList);
        intent.putExtra("shuffle", true);

        BaseActivity base = null;
        if (activity instanceof BaseActivity) {
            base = (BaseActivity) activity;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            intent.putExtra("open_from_mini_button", true);
            if (base != null && base.bottomBar != null) {
                MiniPlayerTransition.with(base).from(base.jacketImage).start(intent);
            } else {
                activity.startActivityForResult(intent, 0);
            }
        } else {
            activity.startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // applyOrientation also calls setContentView, so the layout exists before the pager
        // fragment is shown below.
        setTheme(R.style.Theme_RecoCommon_Player);
        applyOrientation();

        recommendFilterMusic = getResources().getStringArray(R.array.recommend_filter_music);
        recommendFilterArtist = getResources().getStringArray(R.array.recommend_filter_artist);

        final Intent intent = getIntent();
        playerPagerFragment = getSupportFragmentManager().findFragmentByTag(PlayerPager.TAG);
        // On recreation, such as after rotation, the fragment manager restores the pager, so this
        // block is skipped. No second play request reaches the service in that case.
        if (playerPagerFragment == null) {
            // "select_player_sleep" opens the pager on page 2. Any other value, or no extra, uses
            // newInstance(true).
            if (TextUtils.equals(intent.getStringExtra("extras_select_view"), "select_player_sleep")) {
                playerPagerFragment = PlayerPager.newInstance(2);
            } else {
                playerPagerFragment = PlayerPager.newInstance(true);
            }
            showFragment(playerPagerFragment);

            // "index" is checked before "shuffle", so an intent carrying both plays the list in
            // order. For example, index 3 sends PLAY_PLAYLIST with index 3 and the same
            // track_id_list. A missing value in getIntExtra falls back to 0.
            if (intent.hasExtra("index")) {
                final Intent intentService = new Intent(getApplicationContext(), MediaService.class);
                intentService.setAction("jp.alvono.android.store.mediaservice.PLAY_PLAYLIST");
                intentService.putExtra("index", intent.getIntExtra("index", 0));
                intentService.putExtra("track_id_list", intent.getStringArrayExtra("track_id_list"));
                startService(intentService);
                enableMediaStateEvents();
            } else if (intent.hasExtra("shuffle")) {
                final Intent intentService = new Intent(getApplicationContext(), MediaService.class);
                intentService.setAction("jp.alvono.android.store.mediaservice.PLAY_SHUFFLE");
                intentService.putExtra("track_id_list", intent.getStringArrayExtra("track_id_list"));
                startService(intentService);
                enableMediaStateEvents();
            }
        }
        // Stored after the branch, so it is also kept when the pager was restored and no service
        // request was sent.
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. initControllerViews retries the view lookup until the controller
        // group is found, and refreshes the repeat icon.
        initControllerViews();
        boolean isShowTutorial;
        SharedPreferences account = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to false, so the tutorial opens on every start until something stores true
        // under "key_player_tutorial". No code here writes that key.
        isShowTutorial = account.getBoolean("key_player_tutorial", false);
        if (!isShowTutorial) {
            startActivity(new Intent(this, PlayerTutorialActivity.class));
        }
    }

    @Override
    protected void onResume() {
        // One-shot flag: it is reset with commit() before the dialog is built, so the alarm dialog
        // appears once each time the flag is set to true.
        final boolean isPalyerAlarm = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("extras_select_alarm_detail", false);
        if (isPalyerAlarm) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("extras_select_alarm_detail", false).commit();
            // SessionState.getTrackId() must hold a decimal number. Long.valueOf throws
            // NumberFormatException for null or non-numeric text.
            MediaParcelable parcelable = MediaFileRemover.findMedia(this, Long.valueOf(SessionState.getTrackId()).longValue());
            showAlarmDialog(parcelable);
        }
        super.onResume();
    }

    /**
     * Wraps the track in AlarmListDialogFragment and shows it through the inherited showDialog.
     */
    public void showAlarmDialog(MediaParcelable parcelable) {
        showDialog(AlarmListDialogFragment.newInstance(parcelable));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (218 != requestCode) {
            return;
        }
        final Context context = getApplicationContext();
        if (PermissionController.isAnyItemDenied(context, PermissionNames.PLAYER_PERMISSIONS)) {
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (218 != requestCode) {
            return;
        }
        final Context context = getApplicationContext();
        if (PermissionController.isAnyItemDenied(context, PermissionNames.PLAYER_PERMISSIONS)) {
            return;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Lets a new launch intent change the visible page of the running activity instead of
        // creating another player.
        selectPlayerPage(intent);
    }

    private void selectPlayerPage(final Intent intent) {
        if (intent != null) {
            // Stays -1 unless the intent asks for "select_player_sleep". With -1 the method does
            // nothing, whether or not a pager exists.
            int posFragment = -1;

            boolean isPlayerOptions = TextUtils.equals(intent.getStringExtra("extras_select_view"), "select_player_sleep");
            if (isPlayerOptions) {
                posFragment = 2;
            }

            // With no pager, one is created directly on the requested page. An existing pager is
            // asked to move there through scrollToOptionsLater(0, posFragment), for example (0,
            // 2).
            if (playerPagerFragment == null) {
                if (posFragment != -1) {
                    playerPagerFragment = PlayerPager.newInstance(posFragment);
                    showFragment(playerPagerFragment);
                }
            } else if (playerPagerFragment instanceof PlayerPager) {
                if (posFragment != -1) {
                    ((PlayerPager) playerPagerFragment).scrollToOptionsLater(0, posFragment);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is intercepted only when the activity was opened with "open_from_mini_button" and
        // the pager's getCurrentPage() returns 1. On that path a null miniPlayerController
        // means the back press has no effect.
        if (getIntent().getBooleanExtra("open_from_mini_button", false) && (playerPagerFragment instanceof PlayerPager) && ((PlayerPager) playerPagerFragment).getCurrentPage() == 1) {
            // Below API 14 this path does nothing. Player views are hidden only when the player
            // page is shown and its fragment exists, and that happens before the exit starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && miniPlayerController != null) {
                if (playerPagerFragment instanceof PlayerPager) {
                    PlayerPager pager = (PlayerPager) playerPagerFragment;
                    if (pager.isPlayerPageShown()) {
                        if (pager.getPlayerFragment() != null) {
                            pager.getPlayerFragment().hidePlayerViews();
                        }
                    }
                }
                miniPlayerController.exit(this);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Uses the same condition as onBackPressed. If the controller is null on this path, the
        // call returns without finishing.
        if (getIntent().getBooleanExtra("open_from_mini_button", false) && (playerPagerFragment instanceof PlayerPager) && ((PlayerPager) playerPagerFragment).getCurrentPage() == 1) {
            if (miniPlayerController != null) {
                if (playerPagerFragment instanceof PlayerPager) {
                    PlayerPager pager = (PlayerPager) playerPagerFragment;
                    if (pager.isPlayerPageShown()) {
                        if (pager.getPlayerFragment() != null) {
                            pager.getPlayerFragment().hidePlayerViews();
                        }
                    }
                }
                miniPlayerController.exit(this);
                // Clearing the extra after exit means a later finish() call fails the condition
                // and reaches super.finish(), which closes the activity.
                getIntent().putExtra("open_from_mini_button", false);
            }
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Hides the search item and shows the music item. Both ids must exist in the menu, because
        // findItem's result is used without a null check.
        if (menu != null) {
            menu.findItem(R.id.action_menu_search).setVisible(false);
            menu.findItem(R.id.action_menu_music).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(final View v) {
        // Debounce gate shared with playPrevious and playNext. It blocks all buttons for the
        // second after a skip.
        if (!clickEnabled) {
            return;
        }
        switch (v.getId()) {
            case R.id.playercontroller_button_play:
                playTrack();
                break;
            case R.id.playercontroller_button_pause:
                pauseTrack();
                break;
            case R.id.playercontroller_button_prev:
                PlayerFragment.seekInProgress = false;
                playPrevious();
                break;
            case R.id.playercontroller_button_next:
                PlayerFragment.seekInProgress = false;
                playNext();
                break;
            case R.id.playercontroller_button_repeat:
                cycleRepeatShuffle();
                break;
            case R.id.playercontroller_button_recommend: {
                // Logs an analytics event, then opens LibraryActivity with action
                // "action_start_library_page" on page 0.
                AnalyticsTracker.getInstance().trackEvent("active", LibraryActivity.class.getSimpleName().toString(), TAG, 0);
                final Intent intent = new Intent(this, LibraryActivity.class);
                intent.setAction("action_start_library_page");
                intent.putExtra("key_value_select_page", 0);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the key to a PlayerFragment: to currentFragment itself when it is one, or to
        // playerFragment while the lyric or SNS account page is current. The key is always passed
        // on to super as well, and its result is returned.
        if (currentFragment instanceof BaseFragment) {
            if (currentFragment instanceof PlayerFragment) {
                ((PlayerFragment) currentFragment).handleKeyDown(keyCode, event);
            } else if (currentFragment instanceof LyricFragment && playerFragment != null) {
                ((PlayerFragment) playerFragment).handleKeyDown(keyCode, event);
            }
        } else if (currentFragment instanceof BaseListFragment) {
            if (currentFragment instanceof PlayerSnsAccountFragment) {
                ((PlayerFragment) playerFragment).handleKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void handleIdleEvent(final MediaServiceEvent event) {
        // Takes the repeat and shuffle modes reported by the service, so the icon and SessionState
        // follow changes made outside this screen.
        applyRepeatShuffle(event.getModeRepeat(), event.getModeShuffle());
    }

    /**
     * Picks the icon from both modes: (0, 10) gives repeat_not, (0, any other) gives shuffle, (1,
     * any) gives repeat_single, (2, 10) gives repeat_all, and (2, 11) gives shuffle_repeat_all.
     * Any other pair with repeat 2 leaves the icon unchanged.
     */
    private void applyRepeatShuffle(final int repeat, final int shuffle) {
        repeatMode = repeat;
        shuffleMode = shuffle;

        if (repeatButton != null) {
            if (repeatMode == 0) {
                if (shuffleMode == 10) {
                    repeatButton.setImageResource(R.drawable.ic_player_repeat_not_selector);
                } else {
                    repeatButton.setImageResource(R.drawable.ic_player_shuffle_selector);
                }
            } else if (repeatMode == 1) {
                repeatButton.setImageResource(R.drawable.ic_player_repeat_single_selector);
            } else {
                if (shuffleMode == 10) {
                    repeatButton.setImageResource(R.drawable.ic_player_repeat_all_selector);
                } else if (shuffleMode == 11) {
                    repeatButton.setImageResource(R.drawable.ic_player_shuffle_repeat_all_selector);
                }
            }
        }

        // SessionState is updated even when the button is not bound yet, so initControllerViews
        // can restore the icon from it later.
        SessionState.setRepeatMode(repeatMode);
        SessionState.setShuffleMode(shuffleMode);
    }

    /**
     * Passes track details to the pager's options page. Does nothing when no PlayerPager is
     * attached.
     */
    public void updatePlayerInfo(String strId,
                                 String strArtist, String strAlbum, Integer year, String imageUrl, String genre) {
        if (playerPagerFragment instanceof PlayerPager) {
            ((PlayerPager) playerPagerFragment).forwardToOptions(strId, strArtist, strAlbum, year, imageUrl, genre);
        }
    }

    /**
     * Passes artist and album text to the pager's fragments. Does nothing without a PlayerPager.
     */
    public void updateTrackText(String artistName, String albumTitle) {
        if (playerPagerFragment instanceof PlayerPager) {
            ((PlayerPager) playerPagerFragment).forwardToFragments(artistName, albumTitle);
        }
    }

    // Looks up the controller buttons once and binds their click listeners.
    private void initControllerViews() {
        // A null controllerGroup means the lookup has not succeeded yet. The other buttons are
        // assumed present whenever the group is found.
        if (controllerGroup == null) {
            controllerGroup = (LinearLayout) findViewById(R.id.playercontroller_group_main);
            playButton = (ImageView) findViewById(R.id.playercontroller_button_play);
            pauseButton = (ImageView) findViewById(R.id.playercontroller_button_pause);
            prevButton = (ImageView) findViewById(R.id.playercontroller_button_prev);
            nextButton = (ImageView) findViewById(R.id.playercontroller_button_next);
            repeatButton = (ImageView) findViewById(R.id.playercontroller_button_repeat);
            recommendButton = (ImageView) findViewById(R.id.playercontroller_button_recommend);
        }
        if (controllerGroup != null) {
            // Listeners are rebound on every onStart. applyRepeatShuffle then redraws the repeat
            // icon from SessionState.
            playButton.setOnClickListener(this);
            pauseButton.setOnClickListener(this);
            prevButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);
            repeatButton.setOnClickListener(this);
            recommendButton.setOnClickListener(this);
            applyRepeatShuffle(SessionState.getRepeatMode(), SessionState.getShuffleMode());
        }
    }

    @Override
    protected void applyOrientation() {
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_musicplayer);
    }

    /**
     * Only true has any effect; the dialog is hidden through dismissFakeDialog. The dialog has no
     * title and a black background, fills the width, wraps its content height and sits at top-left
     * without dimming what is behind it.
     */
    public void setRecordAnimating(final boolean isAnimating) {
        if (isAnimating) {
            if (fakeDialog == null) {
                fakeDialog = new Dialog(this);
                fakeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                fakeDialog.setContentView(R.layout.fake_layout);
                fakeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                fakeDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                fakeDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                WindowManager.LayoutParams wmlp = fakeDialog.getWindow().getAttributes();
                wmlp.gravity = Gravity.TOP | Gravity.LEFT;
                wmlp.x = 0;
                wmlp.y = 0;
                fakeDialog.setCancelable(true);
            }
            if (!fakeDialog.isShowing() && this != null) {
                fakeDialog.dismiss();
                fakeDialog.show();
            }
        }
    }

    public void dismissFakeDialog() {
        if (fakeDialog != null && fakeDialog.isShowing()) {
            fakeDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel() is used instead of dismiss() for a dialog still visible when the activity is
        // destroyed.
        if (fakeDialog != null && fakeDialog.isShowing()) {
            fakeDialog.cancel();
        }
    }

    @Override
    protected void setPlayingState(boolean isPlaying) {
        super.setPlayingState(isPlaying);
        if (isPlaying) {
            if (playButton != null) {
                playButton.setVisibility(View.INVISIBLE);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void playTrack() {
        super.playTrack();
    }

    @Override
    public void pauseTrack() {
        super.pauseTrack();
    }

    @Override
    protected void playPrevious() {
        if (clickEnabled) {
            clickEnabled = false;
            super.playPrevious();
            handler.sendEmptyMessageDelayed(MESSAGE_CLEAR_ENABLED_FLAG, 1000L);
        }
    }

    @Override
    protected void playNext() {
        if (clickEnabled) {
            clickEnabled = false;
            super.playNext();
            handler.sendEmptyMessageDelayed(MESSAGE_CLEAR_ENABLED_FLAG, 1000L);
        }
    }

    @Override
    public void setPlayerVolume(int nVolume) {
        super.setPlayerVolume(nVolume);
    }

    // Cycles to the next repeat/shuffle mode and sends it to the media service.
    private void cycleRepeatShuffle() {
        if (repeatMode == 0) {
            if (shuffleMode == 10) {
                repeatMode = 1;
                shuffleMode = 10;
            } else {
                repeatMode = 2;
                shuffleMode = 11;
            }
        } else if (repeatMode == 1) {
            repeatMode = 2;
            shuffleMode = 10;
        } else {
            if (shuffleMode == 10) {
                repeatMode = 0;
                shuffleMode = 11;
            } else if (shuffleMode == 11) {
                repeatMode = 0;
                shuffleMode = 10;
            }
        }
        // The service call runs off the UI thread. If getMediaServiceInterface returns null
        // nothing is sent, and a RemoteException is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IMediaService mediaService = getMediaServiceInterface();
                if (mediaService != null) {
                    try {
                        final MediaServiceAction action = new MediaServiceAction(MediaServiceAction.OPTIONS_MODE_SHUFFLE_REPEAT);
                        // Sends the current queue position from SessionState with the new modes.
                        action.setIndex(SessionState.getQueueIndex());
                        action.setModeRepeat(repeatMode);
                        action.setModeShuffle(shuffleMode);

                        mediaService.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        }).start();
    }

    public void setMiniPlayerController(MiniPlayerController miniPlayerController) {
        this.miniPlayerController = miniPlayerController;
    }

    @Override
    public boolean isUnlocked() {
        return false;
    }

    @Override
    protected boolean isPlayerFragmentActive() {
        return true;
    }

    public Bundle getSavedInstanceState() {
        return savedInstanceState;
    }

    @Override
    public void hideBottomBar() {
        if (null != bottomBar) {
            bottomBar.setVisibility(View.GONE);
            miniPlayerBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showBottomBar() {
        // Besides the two bars, the included mini player layout is also made visible, and it must
        // be present in the layout.
        if (null != bottomBar) {
            bottomBar.setVisibility(View.VISIBLE);
            miniPlayerBar.setVisibility(View.VISIBLE);

            final View viewMiniPlayerInclude = findViewById(R.id.miniplayer_layout_include);
            viewMiniPlayerInclude.setVisibility(View.VISIBLE);
        }
    }

    // Re-enables the controller buttons after the delay following a track skip.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Created with the no-argument Handler constructor while the activity is built on the
            // main thread, so this runs there. clickEnabled is therefore only reset on that
            // thread.
            switch (msg.what) {
                case MESSAGE_CLEAR_ENABLED_FLAG:
                    clickEnabled = true;
                    break;
                default:
                    break;
            }
        }
    };
}
