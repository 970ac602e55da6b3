/*
 * Drives the full-screen music player screen: it shows the current track's title, album, artist,
 * artwork, position and track counts, and turns seek-bar drags and volume-popup input into media
 * service actions or stream volume changes. Media service events arrive through the on...
 * callbacks, which feed updateNowPlaying, updateTimeText and setSeekBarProgress, while
 * SessionState and the default SharedPreferences hold state that outlives the view. On API 14 and
 * up, creating the view hides most of it until a transition on the jacket image ends; the end of
 * that transition restores the saved play position. Alongside playback it runs a review prompt,
 * gated by launch counts, postponement dates and version changes kept in preferences. It also runs
 * a notice offering to register an often-played artist, shown at fixed play-count steps and at
 * most once a month per artist name.
 */
package jp.alvono.android.store.fragment;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.transition.animation.TransitionManager;

import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever;
import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetrieverFactory;
import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.MusicPlayerActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.ArtistMediaLoader;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.mediaservice.IMediaService;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.view.VerticalSeekBar;

/**
 * Player Fragment
 */
public class PlayerFragment extends BasePlayerFragment implements View.OnClickListener, View.OnTouchListener,
        RatingBar.OnRatingBarChangeListener, MediaService.PlayCountListener {

    /**
     * LOG TAG
     */
    private static final String TAG = PlayerFragment.class.getSimpleName();

    /** time format */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("mm:ss");
    /**
     * Chosen whenever the total time is at least 3600000 ms, which is one hour; TIME_FORMAT is
     * used below that. Both formats are static, so every instance of the fragment shares them.
     */
    private static final SimpleDateFormat HOUR_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    private ImageButton volumeButton;
    private SeekBar playTimeSeekBar;
    /**
     * Lives inside the volume popup, not the fragment layout, so it stays null until onClick first
     * builds the popup and becomes null again in onDestroyView; every use checks for null.
     */
    private VerticalSeekBar volumeSeekBar;

    /** volume popup */
    private PopupWindow volumePopup;
    /**
     * Part of the popup layout like volumeSeekBar, and null under the same conditions.
     */
    private TextView volumeText;

    /** notify layout */
    private RelativeLayout notifyLayout;
    /**
     * First review prompt. Its "next time" button swaps it for googleRatingNextLayout; its other
     * buttons either postpone the prompt or disable it for good.
     */
    private RelativeLayout googleRatingLayout;
    /**
     * Second review prompt, reached only from the first one's "next time" button.
     */
    private RelativeLayout googleRatingNextLayout;
    private TextView notifyMsg1Text;
    private TextView notifyMsg2Text;
    private Button notifyRegisterButton;
    /**
     * Holds the two notice messages. updateNotify switches it between one row and two stacked
     * lines, depending on how wide the first message measures.
     */
    private LinearLayout notifyMsgLayout;

    /** tablet layout */
    private RelativeLayout trackInfoTabletLayout;

    /** root view that this fragment is holding */
    private View rootView;

    /** timer task handler */
    private final Handler handler = new Handler();

    /** runs seek actions one at a time, in order */
    private final ExecutorService seekExecutor = Executors.newSingleThreadExecutor();

    /** SimpleDateFormat */
    private SimpleDateFormat timeFormatCurrent;

    /** track title */
    private String trackTitle;

    /** artist name */
    private String artistName;

    /** AudioManager */
    private AudioManager audioManager;

    /** flags */
    private boolean resumed;
    /**
     * Decides whether a volume click reopens an existing popup that is hidden. Set true when the
     * popup auto-hides or is closed by a tap outside both the popup and the volume frame. Set
     * false when that outside tap lands on the frame itself.
     */
    private boolean volumePopupPending;
    /**
     * False from onViewCreated until the jacket transition ends. While false, the delayed start
     * runnable may still show the bottom bar, and onResume does not re-show the player views.
     */
    private boolean transitionDone;
    /**
     * Set once updateNotify has displayed the artist notice. The transition end uses it to decide
     * between VISIBLE and GONE for notifyLayout, because that layout was forced INVISIBLE during
     * the animation.
     */
    private boolean notifyShown = false;

    private TextView titleText;
    private TextView albumText;
    private TextView artistText;
    private TextView numberCurrentText;
    private TextView numberAllText;
    private TextView playTimeText;
    private TextView totalTimeText;
    private ImageView jacketImage;
    /**
     * Hi-res badge. initViews hides it, and updateNowPlaying shows it again only when
     * AdvertisingHelper accepts the track's sample rate and bit depth.
     */
    private ImageView hiresImage;
    /**
     * Tapping it opens or toggles the volume popup, and the popup is positioned beneath it.
     * onTouch also uses its screen rectangle to tell a tap on the frame apart from any other tap
     * outside the popup.
     */
    private LinearLayout volumeFrame;


    /** seekbar position */
    private int seekPosition;
    /**
     * Counts consecutive position events that onEventReserved replaced with seekPosition. It
     * returns to 0 when an event lands within 2000 ms of the seek target or when 10 events in a
     * row have been replaced.
     */
    private int mSeekRetryCount = 0;

    /**
     * volume control
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Three conditions must all hold: the system is announcing that audio output is about
            // to become noisy, the "key_volume_control" preference is on (it defaults to true when
            // unset), and SessionState reports that playback is active.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)
                    && PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("key_volume_control", true)
                    && SessionState.isPlaying()) {
                final AudioManager manager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                // Mutes the music stream by setting it to 0 with no flags, so no system volume UI
                // appears. The stream volume is then read back, so the popup's seek bar and text
                // show whatever the system actually applied.
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                if (volumeSeekBar != null) {
                    volumeSeekBar.setProgress(manager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                if (volumeText != null) {
                    volumeText.setText(String.valueOf(manager.getStreamVolume(AudioManager.STREAM_MUSIC)));
                }
                updateVolumeIcon(0);
            }
        }
    };

    /**
     * seek
     */
    public static boolean seekInProgress = false;
    /**
     * Public and static, so its value is shared across instances and visible outside the class. It
     * is true only while the user is dragging the play-time seek bar.
     */
    public static boolean seekBarTouched = false;
    /**
     * A drag sends a stream of SEEK_TO_MOVE actions, one per progress step, and lifting the finger
     * sends a single SEEK_TO_PLAY at the last position. All of them run in order on seekExecutor.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBarTouched = false;
            // seekPosition holds the last value that onProgressChanged received from the user, so
            // the final seek goes to where the thumb was released.
            sendSeekEnd(seekPosition);

            // The highlighted and normal progress drawables are swapped only above API 10. On API
            // 10 and below the bar keeps one look throughout the drag.
            if (Build.VERSION_CODES.GINGERBREAD_MR1 < Build.VERSION.SDK_INT) {
                seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress_horizontal));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Calls from setSeekBarProgress arrive with fromUser false, so playback position
            // updates never send seeks back to the service.
            if (fromUser) {
                // While seekInProgress is true, onEventReserved holds the displayed position at
                // seekPosition. It is cleared in onPlayingChanged and at the end of the jacket
                // transition.
                seekInProgress = true;
                seekBarTouched = true;
                seekPosition = progress;
                sendSeekStart(seekPosition);

                // The time labels follow the thumb at once instead of waiting for the service to
                // report the new position.
                updateTimeText(seekPosition, seekBar.getMax());

                if (Build.VERSION_CODES.GINGERBREAD_MR1 < Build.VERSION.SDK_INT) {
                    seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress_horizontal_on));
                }
            }
        }
    };

    /**
     * volume
     */
    private VerticalSeekBar.OnVerticalSeekBarChangeListener volumeListener = new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            // Lifting the finger starts the 3 s auto-hide again. Touching the bar cancels it, so
            // the popup cannot close in the middle of a drag.
            scheduleHideVolume();
        }

        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            cancelHideVolume();
        }

        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the volume. updateVolumeUi and the key handler call
            // setProgress, which reports fromUser false, so they do not set the volume again.
            if (fromUser) {
                if (volumeText != null) {
                    volumeText.setText(String.valueOf(progress));
                }
                setVolume(progress);
                updateVolumeIcon(progress);
            }
        }
    };

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_player, null);

        // The view fields have to be bound before onViewCreated runs, because onViewCreated reads
        // jacketImage, notifyLayout and googleRatingLayout straight away.
        initViews(v);
        return v;
    }

    /**
     * onViewCreated
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so hidePlayerViews and onResume can look up the player groups after onViewCreated
        // has returned.
        rootView = view;

        // Update state if available
        updateNowPlaying(SessionState.getTrackId());
        // Fills the screen from SessionState first, so a track that is already playing is shown
        // before any service event arrives.
        updateProgressDisplay();

        // Attach listener
        MediaService.setListener(this);

        // Check google review
        checkReviewPromotion(getActivity());
        // Records a play timestamp for the review prompt. recordPlayTime does nothing once "never
        // show" is set.
        recordPlayTime(getActivity());

        transitionDone = false;

        // register volume control receiver
        final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered on the application context here and unregistered only in onDestroy. The
        // receiver can still mute the stream while the view is gone, and its UI updates check for
        // null views.
        appContext.registerReceiver(noisyReceiver, noisyFilter);

        // animation
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= android.os.Build.VERSION.SDK_INT) {
            final FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof MusicPlayerActivity) {
                final MusicPlayerActivity playerActivity = (MusicPlayerActivity) activity;

                // Hides these groups so only the jacket is visible while it animates;
                // onAnimationEnd makes them visible again.
                view.findViewById(R.id.player_group_track_info).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.player_group_time).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.player_text_total_time).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.line).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.frame_volume).setVisibility(View.INVISIBLE);

                if (notifyLayout != null) {
                    notifyLayout.setVisibility(View.INVISIBLE);
                }

                // The bottom bar is shown and then hidden again a few lines further down, around
                // the mini-player being hidden, before the transition starts.
                playerActivity.showBottomBar();
                playerActivity.setRecordAnimating(false);
                jacketImage.setVisibility(View.INVISIBLE);

                // hide player controller mini player
                playerActivity.findViewById(R.id.playercontroller_layout_include).setVisibility(View.INVISIBLE);
                playerActivity.findViewById(R.id.miniplayer_layout_include).setVisibility(View.INVISIBLE);

                // hide bottom bar
                playerActivity.hideBottomBar();

                // transition start
                playerActivity.setMiniPlayerController(TransitionManager.from(playerActivity.getIntent())
                        .target(jacketImage)
                        .listener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // start after recovering bottom bar and jacket
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (playerActivity != null) {
                                            if (!transitionDone) {
                                                playerActivity.showBottomBar();
                                            }
                                            if (jacketImage != null) {
                                                jacketImage.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }, 100L);
                            }

                            @Override
                            public void onAnimationRepeat(Animator arg0) {
                            }

                            @Override
                            public void onAnimationEnd(Animator arg0) {
                                // Allow information to be displayed on the player
                                if (rootView != null) {
                                    // Uses the captured view rather than rootView. The rootView
                                    // check only confirms that the view was not released in the
                                    // meantime.
                                    view.findViewById(R.id.player_group_track_info).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.player_group_time).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.player_text_total_time).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.line).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.frame_volume).setVisibility(View.VISIBLE);
                                }

                                // restore Time
                                int savedTime = PlayerFragment.this.getSavedCurrentTime();
                                if (savedTime > 0) {
                                    PlayerFragment.this.updatePosition(savedTime);
                                    SessionState.setCurrentTime(savedTime);
                                }

                                // recover player controller
                                if (playerActivity != null) {
                                    playerActivity.findViewById(R.id.playercontroller_layout_include).setVisibility(View.VISIBLE);
                                    playerActivity.dismissFakeDialog();
                                    // Hides the bottom bar last, after the player controller has
                                    // been restored and the activity's fake dialog dismissed.
                                    playerActivity.hideBottomBar();
                                }

                                if (notifyLayout != null) {
                                    notifyLayout.setVisibility(notifyShown ? View.VISIBLE : View.GONE);
                                }

                                // Marks the transition as finished and clears any stale seek hold.
                                // From now on onResume re-shows the views instead of waiting for
                                // the animation.
                                transitionDone = true;
                                seekInProgress = false;

                            }

                            @Override
                            public void onAnimationCancel(Animator arg0) {
                            }

                        })
                        .start(playerActivity.getSavedInstanceState()));
            }
        }

    }

    /**
     * Reverses what the end of the transition did. rootView must be set, so this must come after
     * onViewCreated, and the host activity must be a MusicPlayerActivity or the cast fails.
     */
    public void hidePlayerViews() {
        final MusicPlayerActivity activity = (MusicPlayerActivity) getActivity();
        rootView.findViewById(R.id.player_group_track_info).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.player_group_time).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.player_text_total_time).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.frame_volume).setVisibility(View.INVISIBLE);

        if (notifyLayout != null) {
            notifyLayout.setVisibility(View.INVISIBLE);
        }

        if (googleRatingLayout != null) {
            googleRatingLayout.setVisibility(View.INVISIBLE);
        }

        if (googleRatingNextLayout != null) {
            googleRatingNextLayout.setVisibility(View.INVISIBLE);
        }

        activity.findViewById(R.id.playercontroller_layout_include).setVisibility(View.INVISIBLE);
        activity.setRecordAnimating(false);

        // Shows the bottom bar again while the player content is hidden.
        activity.showBottomBar();
    }



    /**
     * onStart
     */
    @Override
    public void onStart() {
        super.onStart();
        // The volume can change while the fragment is stopped, for example through hardware keys
        // elsewhere, so the icon, popup and position are read again on every start.
        updateVolumeUi();
        updateProgressDisplay();
    }

    /**
     * onActivityCreated
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).showTimeoutDialog((WishItemActions) this);
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        // onStopped reads this flag so it finishes the activity only while the fragment is in the
        // foreground.
        resumed = true;

        // Only after the transition has finished. Before that, onAnimationEnd is responsible for
        // revealing these views, and revealing them here would show them mid-animation.
        if (transitionDone && rootView != null && jacketImage != null && getActivity() != null) {
            rootView.findViewById(R.id.player_group_track_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.player_group_time).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.player_text_total_time).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.line).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.frame_volume).setVisibility(View.VISIBLE);
            jacketImage.setVisibility(View.VISIBLE);

            ((MusicPlayerActivity) getActivity()).findViewById(R.id.playercontroller_layout_include).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroyView() {
        // Detaches the listeners before the references are dropped, so a late callback cannot
        // reach views that have been nulled.
        if (playTimeSeekBar != null) {
            playTimeSeekBar.setOnSeekBarChangeListener(null);
        }
        if (volumeSeekBar != null) {
            volumeSeekBar.setOnSeekBarChangeListener(null);
        }

        // The popup is a separate window, so it has to be dismissed explicitly before its
        // references are cleared.
        if (volumePopup != null) {
            volumePopup.dismiss();
        }

        volumePopup = null;
        volumeSeekBar = null;
        timeFormatCurrent = null;
        audioManager = null;

        titleText = null;
        albumText = null;
        artistText = null;
        numberCurrentText = null;
        numberAllText = null;
        volumeText = null;

        playTimeText = null;
        totalTimeText = null;
        jacketImage = null;
        volumeButton = null;

        playTimeSeekBar = null;
        volumeSeekBar = null;

        notifyLayout = null;
        googleRatingLayout = null;
        googleRatingNextLayout = null;

        notifyMsg1Text = null;
        notifyMsg2Text = null;
        notifyRegisterButton = null;

        // Removes every pending callback, the auto-hide runnable included, so nothing runs against
        // the nulled views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // unregister volume control receiver
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that exception is deliberately ignored.
            if (noisyReceiver != null && appContext != null) {
                appContext.unregisterReceiver(noisyReceiver);
            }
        } catch (IllegalArgumentException e) {
            // do nothing
        }

        // Seek actions already queued still run after shutdown, but the executor rejects any new
        // ones.
        seekExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Stops the auto-hide timer while paused. The popup stays in its current state until the
        // user acts again.
        cancelHideVolume();
    }

    /**
     * onClick
     */
    @Override
    public void onClick(View v) {
        // Routes every click in the layout: the two review prompts, the volume popup, the track
        // info area and the artist notice. Ids not listed here fall through to the default case,
        // which does nothing.
        switch (v.getId()) {
            // Google review
            case R.id.grnextTimeDialog:
                if (googleRatingLayout != null) {
                    googleRatingLayout.setVisibility(View.INVISIBLE);
                    AnalyticsTracker.getInstance().trackEvent("Review_Promotion", "item_click",
                            "click_review_next", 0);
                    if (googleRatingNextLayout != null) {
                        googleRatingNextLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.grbtn_close:
                if (googleRatingLayout != null) {
                    googleRatingLayout.setVisibility(View.INVISIBLE);
                    AnalyticsTracker.getInstance().trackEvent("Review_Promotion", "item_click",
                            "click_review_close", 0);
                    // Closing the first prompt postpones it. shouldShowReview then keeps it hidden
                    // until 31 calendar days after this timestamp.
                    saveDelayDate(appContext);
                }
                break;
            case R.id.gropenBrowser:
                if (googleRatingLayout != null) {
                    googleRatingLayout.setVisibility(View.INVISIBLE);
                    AnalyticsTracker.getInstance().trackEvent("Review_Promotion", "item_click",
                            "click_review_googleplay", 0);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appContext.getString(R.string.google_rating_dialog_link)));
                    startActivity(intent);
                    // Opening the store page turns the prompt off for good, unless checkVersion
                    // clears the flag after a version change.
                    disableReviewPrompt(appContext);
                }
                break;

            // Google Review Next time
            case R.id.grntbtn_close:
                if (googleRatingNextLayout != null) {
                    googleRatingNextLayout.setVisibility(View.INVISIBLE);
                    AnalyticsTracker.getInstance().trackEvent("Review_Promotion", "item_click",
                            "click_review_next_close", 0);
                    saveDelayDate(appContext);
                }
                break;
            case R.id.grntneverShowDialog:
                if (googleRatingNextLayout != null) {
                    googleRatingNextLayout.setVisibility(View.INVISIBLE);
                    AnalyticsTracker.getInstance().trackEvent("Review_Promotion", "item_click",
                            "click_review_next_hide", 0);
                    disableReviewPrompt(appContext);
                }
                break;
            case R.id.grnttoOpinionsBox:
                if (googleRatingNextLayout != null) {
                    googleRatingNextLayout.setVisibility(View.INVISIBLE);
                    AnalyticsTracker.getInstance().trackEvent("Review_Promotion", "item_click",
                            "click_review_next_opinionbox", 0);
                    // Release builds open the production feedback link, and every other build type
                    // opens the staging link.
                    String url = (BuildType.isRelease()) ? appContext.getString(R.string.google_rating_next_time_dialog_link_product) : appContext
                            .getString(R.string.google_rating_next_time_dialog_link_stagging);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    disableReviewPrompt(appContext);
                }
                break;
            case R.id.grntcancelDialog:
                if (googleRatingNextLayout != null) {
                    googleRatingNextLayout.setVisibility(View.INVISIBLE);
                    AnalyticsTracker.getInstance().trackEvent("Review_Promotion", "item_click",
                            "click_review_next_close", 0);
                    saveDelayDate(appContext);
                }
                break;

            // Volume
            case R.id.player_image_volume:
            case R.id.frame_volume:
                // The first click builds the popup. The popup object is then kept and only shown
                // or dismissed until onDestroyView releases it.
                if (volumePopup == null) {
                    LayoutInflater inflater = LayoutInflater.from(appContext);
                    View volumeLayout = inflater.inflate(R.layout.popup_player_volume, null);

                    volumeSeekBar = (VerticalSeekBar) volumeLayout.findViewById(R.id.volume_seek);
                    volumeSeekBar.setOnSeekBarChangeListener(volumeListener);
                    volumeText = (TextView) volumeLayout.findViewById(R.id.player_text_volume);

                    updateVolumeUi();

                    // Prefers the volume button and the volume frame as anchors, and falls back to
                    // the clicked view when they are null.
                    View anchor = (volumeButton != null) ? volumeButton : v;
                    View anchor2 = (volumeFrame != null) ? volumeFrame : v;

                    // Integer division runs first. An anchor 100 px wide gives 100 / 5 * 8 = 160
                    // px, and a 102 px anchor also gives 20 * 8 = 160. A jacket 900 px tall gives
                    // 900 / 3 * 2 = 600 px. The last argument false makes the popup non-focusable.
                    volumePopup = new PopupWindow(volumeLayout, anchor.getWidth() / 5 * 8, jacketImage.getHeight() / 3 * 2, false);
                    ColorDrawable dw = new ColorDrawable(0x00000000);
                    volumePopup.setBackgroundDrawable(dw);

                    // The animation style is skipped only when the API level is exactly 10.
                    if (Build.VERSION_CODES.GINGERBREAD_MR1 != Build.VERSION.SDK_INT) {
                        volumePopup.setAnimationStyle(R.style.KsdFilterPopupAnimation);
                    }

                    // With outside touches enabled and this fragment set as the touch interceptor,
                    // taps outside the popup reach onTouch as ACTION_OUTSIDE.
                    volumePopup.setOutsideTouchable(true);
                    volumePopup.setTouchInterceptor(this);

                    // Centres the popup under anchor2. A 160 px popup under a 100 px frame gets
                    // xOffset -(160 - 100) / 2 = -30.
                    int xOffset = -(volumePopup.getWidth() - anchor2.getWidth()) / 2;
                    volumePopup.showAsDropDown(anchor2, xOffset, 0);
                    volumePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            cancelHideVolume();
                        }
                    });

                    scheduleHideVolume();
                } else if (!volumePopup.isShowing() && isVolumePending()) {
                    View anchor = (volumeButton != null) ? volumeButton : v;
                    View anchor2 = (volumeFrame != null) ? volumeFrame : v;

                    updateVolumeUi();
                    int xOffset = -(volumePopup.getWidth() - anchor2.getWidth()) / 2;
                    volumePopup.showAsDropDown(anchor2, xOffset, 0);
                    // Stays true, so a later click after the next auto-hide can reopen the popup
                    // again.
                    setVolumePending(true);
                    scheduleHideVolume();
                } else {
                    // Reached when the popup is showing, or when it is hidden with the flag false.
                    // In the second case onTouch has just closed it through a tap on the frame, so
                    // this click only re-arms the flag and does not reopen it.
                    setVolumePending(true);
                    volumePopup.dismiss();
                }
                break;

            case R.id.player_group_track_info:
                // Closes the popup before the queue list opens, so it does not stay floating above
                // the list.
                dismissVolumePopup();
                showQueueList();
                break;

            // My Artist
            case R.id.ibtn_notify_register:
                // The tag is the artist key that updateNotify stored on the button. The notice is
                // only shown once that tag has been set.
                String artistId = (v.getTag() instanceof String) ? (String) v.getTag() : null;
                final int initialState = (LoginHelper.isLoggedIn(appContext) ? MyArtistRegisterDialogFragment.RegisterState.STATE_ARTIST_SEARCH.getCode()
                        : MyArtistRegisterDialogFragment.RegisterState.STATE_LOGIN.getCode());
                final int fromWhere = 18;
                showMyArtistRegisterDialog(initialState, fromWhere, artistId, artistName, TAG);
                break;
            case R.id.ibtn_close:
                if (notifyLayout != null) {
                    notifyLayout.setVisibility(View.GONE);
                }
                // Dismissing the notice records the time under the artist name, which suppresses
                // the notice for that artist for one month.
                markMyArtistShown(appContext, artistName);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean handleKeyDown(final int keyCode, final KeyEvent event) {
        // Only reacts while this fragment is visible and a track is playing. Every path returns
        // false.
        if (!isVisible() || !SessionState.isPlaying()) {
            return false;
        }

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // The UI shows the value one step away from the current stream volume, without
                // setting it. A key press at the limit (0, or the maximum) leaves the display and
                // the timer alone.
                if (audioManager != null) {
                    cancelHideVolume();

                    // Read before the key takes effect. At volume 7 of 15, VOLUME_UP shows 8, and
                    // VOLUME_DOWN shows 6.
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            if (volume < maxVolume) {
                                volume++;
                                if (volumeText != null) {
                                    volumeText.setText(String.valueOf(volume));
                                }
                                if (volumeSeekBar != null) {
                                    volumeSeekBar.setProgress(volume);
                                }
                                if (volumePopup != null) {
                                    volumePopup.update();
                                }
                                scheduleHideVolume();
                            }
                            break;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            if (volume > 0) {
                                volume--;
                                if (volumeText != null) {
                                    volumeText.setText(String.valueOf(volume));
                                }
                                if (volumeSeekBar != null) {
                                    volumeSeekBar.setProgress(volume);
                                }
                                if (volumePopup != null) {
                                    volumePopup.update();
                                }
                                scheduleHideVolume();
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The icon follows the seek bar's progress, so it only changes while the popup's
                // seek bar exists.
                if (volumeSeekBar != null) {
                    int volume = volumeSeekBar.getProgress();
                    updateVolumeIcon(volume);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * onRatingChanged
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Logged at error level, although nothing has gone wrong here.
        Logger.logError(TAG, "onRatingChanged : ");
        String trackId = SessionState.getTrackId();
        if (!TextUtils.isEmpty(trackId) && appContext != null) {
            // The track id must parse as an int. The float rating is truncated, so 3.5 is stored
            // as 3.
            MediaLibraryHelper.updateRating(appContext, Integer.parseInt(trackId), Float.valueOf(rating).intValue());
        }
    }

    /**
     * onFullUpdate
     */
    @Override
    protected void onFullUpdate(MediaServiceEvent event) {
        // Any exception thrown during the full refresh is swallowed, and the remaining steps are
        // skipped once one of them fails.
        try {
            boolean playing = event.isPlaying();
            setPlayingState(playing);
            updateNowPlaying(event.getTrackId());
            onStateUpdated(event.isSeekable());
            setTotalCount(event.getAllNumber());
            setCurrentIndex(event.getCurrentNumber());
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * onPartialUpdate
     */
    @Override
    protected void onPartialUpdate(MediaServiceEvent event) {
        // update google review
        recordPlayTime(appContext);
        // update now playing
        updateNowPlaying(event.getTrackId());
    }

    /**
     * onPlayingChanged
     */
    @Override
    protected void onPlayingChanged(MediaServiceEvent event) {
        // A change in playing state ends any seek hold, and the time format is then chosen again
        // from the session's total time.
        seekInProgress = false;
        // set the format for HH:MM:SS or MM:SS
        if (3600000L <= SessionState.getTotalTime()) {
            timeFormatCurrent = HOUR_TIME_FORMAT;
        } else {
            timeFormatCurrent = TIME_FORMAT;
        }

        setPlayingState(event.isPlaying());
        onStateUpdated(event.isSeekable());

        // delete flag
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The flag is cleared once the playing state changes. onPlayError therefore acts
        // only when no such change has happened since the flag was set.
        pref.edit().remove("audio_play_from_file").commit();
    }

    /**
     * onPlayStarted
     */
    @Override
    protected void onPlayStarted(MediaServiceEvent event) {
        setPlayingState(true);
        updateVolumeUi();
    }

    /**
     * onPaused
     */
    @Override
    protected void onPaused(MediaServiceEvent event) {
        // A pause event carrying a duration of 0 leaves the labels and the saved time unchanged.
        setPlayingState(false);
        // update info
        int duration = event.getTotalTime();
        if (duration > 0) {
            updateTimeText(event.getCurrentTime(), duration);
            // Saves the paused position, so a recreated player can restore it at the end of its
            // transition.
            saveCurrentTime(event.getCurrentTime());
        }
    }

    /**
     * onStopped
     */
    @Override
    protected void onStopped(MediaServiceEvent event) {
        // Resets the labels and the seek bar to 0:00 on a zero-length track, then closes the
        // screen if it is in the foreground.
        super.onStopped(event);
        setPlayingState(false);

        updateTimeText(0, 0);
        setSeekBarProgress(0, 0);
        if (resumed) {
            getActivity().finish();
        }
    }

    /**
     * onEventReserved
     */
    @Override
    protected void onEventReserved(final MediaServiceEvent event) {
        int progress = event.getCurrentTime();
        if (seekInProgress) {
            // while seeking, positions far from the seek position are ignored up to 10 times
            if (mSeekRetryCount < 10 && 2000 < Math.abs(progress - seekPosition)) {
                // With seekPosition 60000 and a reported 10000, the difference of 50000 exceeds
                // 2000, so 60000 is shown and the count goes up by one. On the 11th such event in
                // a row the count is already 10, so 10000 is accepted and becomes the new
                // seekPosition.
                progress = seekPosition;
                mSeekRetryCount++;
            } else {
                mSeekRetryCount = 0;
                seekPosition = progress;
            }
        }

        final int duration = event.getTotalTime();
        // Picks a time format only if none has been chosen yet. onPlayingChanged and
        // updateProgressDisplay choose it from SessionState instead.
        if (timeFormatCurrent == null) {
            if (3600000L <= duration) {
                timeFormatCurrent = HOUR_TIME_FORMAT;
            } else {
                timeFormatCurrent = TIME_FORMAT;
            }
        }
        updateTimeText(progress, duration);
        setSeekBarProgress(progress, duration);
        // Stores the reported position, not the held seek position, so the saved time follows the
        // service.
        saveCurrentTime(event.getCurrentTime());
    }

    /**
     * onPlayError
     */
    @Override
    protected void onPlayError() {
        // Resets the display to an idle state whatever caused the error.
        setPlayingState(false); // not playing
        if (playTimeSeekBar != null) {
            playTimeSeekBar.setProgress(0);
        }
        updateTimeText(0, 0);

        // play music file only
        Context context = appContext;
        if (context == null) {
            return;
        }

        // check flag
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is present only if onPlayingChanged has not removed it since it was set. It is
        // removed before acting, so each flag is handled at most once.
        String value = pref.getString("audio_play_from_file", null);
        if (value != null) {
            pref.edit().remove("audio_play_from_file").commit();

            // clear all data
            SessionState.reset();
            // Clears the session and the service's playlist before the toast, then leaves the
            // player through goBack.
            clearPlaylist();

            // toast
            showToast(context.getString(R.string.player_msg_unsupported));

            goBack();
        }
    }

    /**
     * initViews
     */
    private void initViews(View v) {
        // Binds every view field and wires the click, touch and seek listeners. Views that are not
        // in the layout would fail here with a NullPointerException, since nothing is
        // null-checked.
        titleText = (TextView) v.findViewById(R.id.player_text_title);
        titleText.setSelected(true);
        albumText = (TextView) v.findViewById(R.id.player_text_album);
        albumText.setSelected(true);
        artistText = (TextView) v.findViewById(R.id.player_text_artist);
        artistText.setSelected(true);
        numberCurrentText = (TextView) v.findViewById(R.id.player_text_number_current);
        hiresImage = (ImageView) v.findViewById(R.id.product_hires);
        // Hidden until updateNowPlaying checks the track's format.
        hiresImage.setVisibility(View.GONE);
        numberAllText = (TextView) v.findViewById(R.id.player_text_number_all);
        playTimeText = (TextView) v.findViewById(R.id.player_text_play_time);
        totalTimeText = (TextView) v.findViewById(R.id.player_text_total_time);
        jacketImage = (ImageView) v.findViewById(R.id.player_image_jacket);
        // Draws the jacket above its siblings. The jacket is the image that the transition in
        // onViewCreated animates.
        jacketImage.bringToFront();

        volumeFrame = (LinearLayout) v.findViewById(R.id.frame_volume);
        volumeFrame.setOnClickListener(this);
        // Swaps in the pressed icon on any touch action other than UP. The stream volume is read
        // on every event so the zero-volume icon is chosen correctly. Returning false lets the
        // frame's click still fire.
        volumeFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (volumeButton != null) {
                    audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        volumeButton.setImageResource(volume <= 0 ? R.drawable.icon_play_volume_zero : R.drawable.icon_play_volume);
                    } else {
                        volumeButton.setImageResource(volume <= 0 ? R.drawable.icon_play_volume_zero_on : R.drawable.icon_play_volume_on);
                    }
                }
                return false;
            }
        });

        volumeButton = (ImageButton) v.findViewById(R.id.player_image_volume);
        volumeButton.setOnClickListener(this);
        playTimeSeekBar = (SeekBar) v.findViewById(R.id.player_seek_play_time);

        notifyLayout = (RelativeLayout) v.findViewById(R.id.layout_notify);
        googleRatingLayout = (RelativeLayout) v.findViewById(R.id.layout_google_rating);
        // The listener makes each prompt layout clickable, so taps on its background go to
        // onClick's default case and do not reach the views underneath.
        googleRatingLayout.setOnClickListener(this);

        googleRatingNextLayout = (RelativeLayout) v.findViewById(R.id.layout_google_rating_next_time);
        googleRatingNextLayout.setOnClickListener(this);
        notifyMsg1Text = (TextView) v.findViewById(R.id.text_notify_msg_1);
        notifyMsg2Text = (TextView) v.findViewById(R.id.text_notify_msg_2);

        notifyMsgLayout = (LinearLayout) v.findViewById(R.id.layout_notify_msg);
        notifyRegisterButton = (Button) v.findViewById(R.id.ibtn_notify_register);
        notifyRegisterButton.setOnClickListener(this);
        v.findViewById(R.id.ibtn_close).setOnClickListener(this);

        // Google review
        v.findViewById(R.id.grbtn_close).setOnClickListener(this);
        v.findViewById(R.id.grnextTimeDialog).setOnClickListener(this);
        v.findViewById(R.id.gropenBrowser).setOnClickListener(this);

        // Google Review Next time
        v.findViewById(R.id.grntbtn_close).setOnClickListener(this);
        v.findViewById(R.id.grntneverShowDialog).setOnClickListener(this);
        v.findViewById(R.id.grnttoOpinionsBox).setOnClickListener(this);
        v.findViewById(R.id.grntcancelDialog).setOnClickListener(this);

        // tablet layout
        if (((BaseActivity) getActivity()).isTablet()) {
            // On tablets the volume frame stays invisible and the divider is removed. The track
            // info group gets extra right padding.
            volumeFrame.setVisibility(View.INVISIBLE);
            v.findViewById(R.id.line).setVisibility(View.GONE);
            trackInfoTabletLayout = (RelativeLayout) v.findViewById(R.id.player_group_track_info);
            trackInfoTabletLayout.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.player_tablet_info_right_padding), 0);
        }
        v.findViewById(R.id.player_group_track_info).setOnClickListener(this);
        // Attached last. onStateUpdated attaches the same listener again on each state update.
        playTimeSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * updateNowPlaying
     */
    private void updateNowPlaying(String trackId) {

        // An empty or null id leaves the whole display unchanged.
        if (TextUtils.isEmpty(trackId)) {
            return;
        }

        Context context = appContext;
        if (context == null) {
            return;
        }

        String rcArtistId = null;
        String albumArtistName = null;

        // The id must parse as a long. media can be null, and every branch below handles that
        // case.
        final MediaParcelable media = MediaFileRemover.getMedia(context, Long.valueOf(trackId).longValue());
        String trackName;
        String artistName;
        String albumName;
        String artistId;

        // update new
        if (!trackId.equals(SessionState.getTrackId())) {

            // Reached when the id differs from the one in SessionState, that is, on a track
            // change. Metadata is then read from the media record and the file instead of the
            // session cache.
            String filePath = media != null ? media.getFilePath() : null;

            // loading metadata from file
            trackName = media != null ? media.getTitle() : null;
            artistId = media != null ? media.getArtistId() : null;
            artistName = media != null ? media.getArtistName() : null;
            albumName = media != null ? media.getAlbumName() : null;
            String albumArt = media != null ? media.getAlbumArt() : null;
            rcArtistId = media != null ? media.getRcArtistId() : null;
            byte[] albumArtworkBinary = null;

            // Saving the id and path first matters: the artwork check below reads the path back
            // from SessionState.
            saveTrackId(trackId);
            saveTrackPath(filePath);
            // Despite its name, loadArtworkFromPath sets and stores the title text.
            loadArtworkFromPath(trackName);
            // file type 16 is a video
            if (media != null && !Long.valueOf(16L).equals(media.getFileType())) {
                setAlbum(albumName);
            } else {
                // Also reached when media is null, so an unknown record shows "-" as its album,
                // just as a video does.
                setAlbum("-");
            }
            setArtist(artistName);

            // read the artwork embedded in the file
            if (!TextUtils.isEmpty(SessionState.getTrackPath())) {
                MetadataRetriever metadata = null;
                try {
                    // The retriever is released in the finally block, even if setDataSource or
                    // getAlbumArt throws.
                    metadata = MetadataRetrieverFactory.getInstance(context).getRetriever(filePath, true);
                    metadata.setDataSource(filePath);
                    albumArtworkBinary = metadata.getAlbumArt();
                } finally {
                    if (metadata != null) {
                        metadata.release();
                    }
                }
            }

            // Embedded artwork takes priority. The album art path from the media record is used
            // only when the file has none.
            if (albumArtworkBinary != null) {
                setAlbumArtFromBytes(albumArtworkBinary);
            } else {
                setJacketFromPath(albumArt);
            }

            if (media != null && Long.valueOf(16L).equals(media.getFileType())) {
                titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.playlist_video_icon, 0);
            } else {
                titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            if (media != null && Long.valueOf(16L).equals(media.getFileType())) {
                titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.playlist_video_icon, 0);
            } else {
                titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            // Same track as before, so the cached session title, album, artist and cover bitmap
            // are reused instead of opening the file again.
            saveTrackId(trackId);
            trackName = SessionState.getTrackTitle();
            loadArtworkFromPath(trackName);
            if (media != null && Long.valueOf(16L).equals(media.getFileType())) {
                albumName = "-";
                setAlbum("-");
            } else {
                albumName = SessionState.getAlbumName();
                setAlbum(albumName);
            }
            artistName = SessionState.getArtistName();
            setArtist(artistName);

            // The drawable is cleared first, so the old bitmap is dropped before the session cover
            // or the placeholder replaces it.
            jacketImage.setImageDrawable(null);
            if (SessionState.getCoverBitmap() != null) {
                jacketImage.setImageBitmap(SessionState.getCoverBitmap());
            } else {
                jacketImage.setImageResource(R.drawable.noimage_music_l);
            }

            // The artist id comes from the session, but rcArtistId is still taken from the fresh
            // media record when there is one.
            artistId = SessionState.getArtistId();
            if (media != null) {
                rcArtistId = media.getRcArtistId();
            }
        }
        // Both branches then share the album artist, hi-res badge, counters, notice and activity
        // update below.
        if (media != null) {
            albumArtistName = media.getAlbumArtistName();
        }
        // hi-res mark
        if (media != null && AdvertisingHelper.isHiResSupported(media.getSampleRate(), media.getBitsPer())) {
            // Shown only when AdvertisingHelper accepts both the sample rate and the bit depth.
            // Otherwise the badge is hidden, including for a track with no media record.
            hiresImage.setVisibility(View.VISIBLE);
        } else {
            hiresImage.setVisibility(View.GONE);
        }
        // The counters come from SessionState, so they also show values set by onFullUpdate.
        setTotalCount(SessionState.getTotalCount());
        setCurrentIndex(SessionState.getCurrentIndex());

        // Passes the raw artist name from the media record or the session. The notice's first
        // message instead uses the artistName field, which setArtist sets to the display form.
        updateNotify(context, artistId, artistName, rcArtistId);

        // The activity receives the same title, artist, album and rating; rating is null when
        // there is no media record.
        if (getActivity() instanceof MusicPlayerActivity) {
            Integer rating = null;
            if (media != null) {
                rating = media.getRating();
            }
            ((MusicPlayerActivity) getActivity()).updatePlayerInfo(trackName, artistName, albumName, rating, rcArtistId, albumArtistName);
        }

    }

    /**
     * Review screen display.
     */
    private synchronized void checkReviewPromotion(Context context) {
        // trying to display the rating bar
        boolean shouldDisplay = shouldShowReview(context);
        // shouldShowReview can also clear a postponement that has expired, so calling it changes
        // preferences even when the prompt stays hidden.
        if (shouldDisplay) {
            if (googleRatingLayout != null) {
                googleRatingLayout.setVisibility(View.VISIBLE);
                AnalyticsTracker.getInstance().trackEvent("Review_Promotion", "view",
                        "view_review_promotion", 0);
            }
        } else {
            if (googleRatingLayout != null) {
                googleRatingLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Stores the time of the latest play under "key_pl_gprating_datetime_play_song_before". It is
     * skipped once the prompt has been disabled for good.
     */
    private static void recordPlayTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("key_pl_gprating_never_show", false)) {
            return;
        }

        long nowTimeMillis = Calendar.getInstance().getTimeInMillis();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("key_pl_gprating_datetime_play_song_before", nowTimeMillis);
        editor.commit();
    }

    /**
     * updateStartCount
     */
    public synchronized static void updateStartCount(Context context) {

        // Any version change is applied before the count is read, so the "never show" check sees
        // the flag after checkVersion may have cleared it.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        checkVersion(context, preferences);

        if (preferences.getBoolean("key_pl_gprating_never_show", false)) {
            return;
        }

        // The counter is the number of calendar days on which the app was counted as started.
        // shouldShowReview needs it to reach 30.
        int count = preferences.getInt("key_pl_gprating_count_start_app", 0);

        // the start count stops at 30
        if (count >= 30) {
            return;
        }

        // the app is only counted on the first start per day
        long preStartCountMillis = preferences.getLong("key_pl_gprating_datetime_count_start_app", -1L);
        // At most one increment per calendar day. If the last count was at 23:00 on day 100, a
        // start at 00:05 on day 101 already counts, and the count goes from 29 to 30.
        if (isOlderThanDays(preStartCountMillis, 1)) {
            long nowTimeMillis = Calendar.getInstance().getTimeInMillis();
            saveStartCount(context, nowTimeMillis, ++count);
        }
    }

    /**
     * checkVersion
     */
    private synchronized static void checkVersion(Context context, SharedPreferences preferences) {

        // A NameNotFoundException leaves every stored value untouched.
        try {
            String preVersionName = preferences.getString("key_pl_gprating_version_name", "");
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            SharedPreferences.Editor editor = preferences.edit();
            // The same version name changes nothing, although the name is written back below
            // anyway.
            if (versionName.equals(preVersionName)) {
                // do nothing
            } else {
                // A new version resets both timestamps to -1, but keeps the accumulated start
                // count.
                editor.putLong("key_pl_gprating_datetime_count_start_app", -1L);
                editor.putLong("key_pl_gprating_datetime_play_song_before", -1L);
                // Only when loadAlbumArt returns true does a new version clear "never show". For
                // example, versionName "2.1.0" after "1.3.0" has previous minor 3 > 1, so it
                // returns true and the prompt is re-enabled.
                if (loadAlbumArt(versionName, preVersionName)) {
                    editor.putBoolean("key_pl_gprating_never_show", false);
                }
            }
            // Stored on every call, including the first one, when the previous name defaults to
            // "".
            editor.putString("key_pl_gprating_version_name", versionName);
            editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
    }

    /**
     * Returns whether the previous version has a higher major or minor number.
     */
    private static boolean loadAlbumArt(final String versionName, final String prevVersionName) {
        boolean result = true;
        try {
            if (TextUtils.isEmpty(versionName) || TextUtils.isEmpty(prevVersionName)) {
                return false;
            }
            // separator.
            final String regex = Pattern.quote(".");
            // The dot is quoted because TextUtils.split treats its argument as a regular
            // expression.
            final String[] versionSpilt = TextUtils.split(versionName, regex);
            final String[] prevVersionSpilt = TextUtils.split(prevVersionName, regex);

            // Needs at least three parts in both names. "2.1" or "2" makes the method return
            // false.
            if (versionSpilt.length > 2 && prevVersionSpilt.length > 2) {
                final int v_b = Integer.parseInt(versionSpilt[1]);
                final int pv_b = Integer.parseInt(prevVersionSpilt[1]);
                final int v_a = Integer.parseInt(versionSpilt[0]);
                final int pv_a = Integer.parseInt(prevVersionSpilt[0]);

                // Returns false when neither the major nor the minor part went down compared with
                // the previous version. Non-numeric parts throw, which the catch turns into false.
                if (pv_b <= v_b && pv_a <= v_a) {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    /**
     * shouldShowReview
     */
    private synchronized static boolean shouldShowReview(Context context) {

        // if "never display" was chosen, it is not shown
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Permanent opt-out is checked first, so it overrides both the postponement and the count.
        if (pref.getBoolean("key_pl_gprating_never_show", false)) {
            return false;
        }

        // A postponement decides the result alone while it is set. Once 31 calendar days have
        // passed, it is reset to -1 and true is returned. Later calls then fall through to the
        // count check.
        long postpone = pref.getLong("key_pl_gprating_datetime_delay_before", -1L);
        if (postpone != -1L) {
            if (isOlderThanDays(postpone, 31)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("key_pl_gprating_datetime_delay_before", -1L);
                editor.commit();
                return true;
            } else {
                return false;
            }
        }

        int count = pref.getInt("key_pl_gprating_count_start_app", 0);
        long play = pref.getLong("key_pl_gprating_datetime_play_song_before", -1L);

        // The prompt is only offered once the app has been counted on 30 separate days.
        if (count < 30) {
            return false;
        }

        return true;
    }

    /**
     * saveStartCount
     */
    private static void saveStartCount(Context context, long timeInMillis, int count) {
        // Writes the timestamp and the count in one commit, so the pair cannot be saved half
        // updated.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putLong("key_pl_gprating_datetime_count_start_app", timeInMillis);
        editor.putInt("key_pl_gprating_count_start_app", count);
        editor.commit();
    }

    /**
     * Shows the my artist registration notice for often played artists.
     */
    private void updateNotify(Context context, String artistId, String artistName, String rcArtistId) {
        // Without the notice layout, nothing is checked or changed, including the button tag.
        if (notifyLayout == null) {
            return;
        }

        if (notifyRegisterButton != null) {
            // The tag is cleared first, so a click can never register an artist from an earlier
            // track.
            notifyRegisterButton.setTag(null);
        }

        if (TextUtils.isEmpty(artistId) || TextUtils.isEmpty(artistName)) {
            notifyLayout.setVisibility(View.GONE);
            return;
        }

        final ArtistMediaLoader artistMediaLoader = new ArtistMediaLoader(context);
        final MyArtistManager manager = new MyArtistManager(context);

        // check: show already or not
        final long shownTime = getMyArtistShownTime(context, artistName);
        // A name never marked has a stored time of -1, which isOlderThanMonth treats as old. A
        // name marked less than a month ago hides the notice at once.
        if (!isOlderThanMonth(shownTime)) {
            notifyLayout.setVisibility(View.GONE);
            return;
        }

        // play count and artist key
        final Pair playInfo = artistMediaLoader.getArtistPlayInfo(artistId);
        // The loader returns a Pair whose first value is the play count as an Integer and whose
        // second value is an artist key, used when rcArtistId is empty.
        final int count = (Integer) playInfo.first;
        String artistKey = TextUtils.isEmpty(rcArtistId) ? (String) playInfo.second : rcArtistId;

        // && binds tighter than ||. That gives thresholds 25, 50, 75 and 100, then 150, 200, 250
        // and so on. A count of 125 fails both parts, as does 175.
        if ((count >= 25 && count <= 100 && count % 25 == 0 || count >= 150 && count % 50 == 0)
                && !TextUtils.isEmpty(artistKey)) {
            boolean loggedin = LoginHelper.isLoggedIn(appContext);

            // hide if already registered
            if (loggedin && manager.existsArtist(artistKey)) {

                if (notifyLayout != null) {
                    notifyLayout.setVisibility(View.GONE);
                }
            } else {

                // check: exist in the server side
                if (loggedin) {
                    // The lookup goes by name. A match stores its my-artist id against the library
                    // artist id and hides the notice instead of offering registration.
                    MediaParcelable parcelable = manager.getArtistByName(artistName);
                    if (parcelable != null) {
                        if (!TextUtils.isEmpty(parcelable.getMyArtistId())) {
                            MediaLibraryHelper.updateRcArtistId(appContext, Long.valueOf(artistId), parcelable.getMyArtistId());
                        }

                        if (notifyLayout != null) {
                            notifyLayout.setVisibility(View.GONE);
                        }
                        return;
                    }
                }

                // Any missing message view stops the method before the notice is shown, so the
                // notice never appears half filled.
                if (notifyMsg1Text == null || notifyMsg2Text == null || notifyLayout == null || notifyRegisterButton == null) {
                    return;
                }

                // configured display
                if (notifyLayout != null) {
                    notifyLayout.setVisibility(View.VISIBLE);
                }
                notifyShown = true;
                notifyMsg1Text.setText(context.getString(R.string.player_notify_myartist_advance_msg_artist, this.artistName));
                String temp = null;
                // Counts of 10000 and more use the capped message with 10000 instead of the real
                // number.
                if (10000 <= count) {
                    temp = context.getString(R.string.player_notify_myartist_advance_msg_count_limit, Integer.valueOf(10000));
                } else {
                    temp = context.getString(R.string.player_notify_myartist_advance_msg_count, Integer.valueOf(count));
                }
                notifyMsg2Text.setText(temp);
                notifyRegisterButton.setTag(artistKey);
                // measure(0, 0) uses UNSPECIFIED specs, so the measured width is the full width of
                // the unwrapped first message.
                notifyMsg1Text.measure(0, 0);// measure display width

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // On a 1080 px wide screen the limit is 1080 * 3 / 5 = 648 px. A wider first
                // message stacks the two messages vertically, with a 20 px left margin on the
                // second.
                if (notifyMsg1Text.getMeasuredWidth() >= getScreenWidth() * 3 / 5) {
                    notifyMsgLayout.setOrientation(LinearLayout.VERTICAL);
                    notifyMsgLayout.setGravity(Gravity.LEFT);

                    // spans two lines
                    params.setMargins(20, 0, 0, 0);
                    notifyMsg2Text.setLayoutParams(params);
                } else {

                    // display in one line
                    notifyMsgLayout.setOrientation(LinearLayout.HORIZONTAL);
                    notifyMsgLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                    params.setMargins(0, 0, 0, 0);
                    notifyMsg2Text.setLayoutParams(params);
                }
            }
        } else {
            // Off-threshold counts remove a stored mark, so the next threshold for this artist
            // shows the notice without waiting for the month to pass.
            if (0 < shownTime) {
                clearMyArtistShown(context, artistName);
            }

            if (notifyLayout != null) {
                notifyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * onPlayCountUpdatedCallback
     */
    @Override
    public void onPlayCountUpdated() {
        // The UI work is posted with runOnUiThread. The notice is only re-evaluated when it is not
        // already visible, so an open notice is never replaced.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Context context = appContext;
                if (context != null && notifyLayout != null && notifyLayout.getVisibility() != View.VISIBLE) {
                    final MediaParcelable parcelable = MediaFileRemover.getMedia(context, Long.valueOf(SessionState.getTrackId()).longValue());
                    String rcArtistId = null;
                    if (parcelable != null) {
                        rcArtistId = parcelable.getRcArtistId();
                    }
                    String artistId = SessionState.getArtistId();
                    String name = SessionState.getArtistName();
                    updateNotify(context, artistId, name, rcArtistId);
                }
            }
        });
    }

    /**
     * updateProgressDisplay
     */
    private void updateProgressDisplay() {
        // Reads the position from SessionState and picks HH:mm:ss or mm:ss from the session total,
        // so the labels can be drawn before the first position event.
        int currentTime = SessionState.getCurrentTime();
        int totalTime = SessionState.getTotalTime();

        if (3600000L <= totalTime) {
            timeFormatCurrent = HOUR_TIME_FORMAT;
        } else {
            timeFormatCurrent = TIME_FORMAT;
        }

        updateTimeText(currentTime, totalTime);
        setSeekBarProgress(currentTime, totalTime);
    }

    /**
     * Same as updateProgressDisplay but for a given position. The end of the transition uses it to
     * show the restored time.
     */
    private void updatePosition(int position) {

        int totalTime = SessionState.getTotalTime();

        if (3600000L <= totalTime) {
            timeFormatCurrent = HOUR_TIME_FORMAT;
        } else {
            timeFormatCurrent = TIME_FORMAT;
        }

        updateTimeText(position, totalTime);
        setSeekBarProgress(position, totalTime);
    }

    /**
     * volume
     */
    private void updateVolumeUi() {
        // The AudioManager reference is kept for handleKeyDown, and this is one of the two places
        // that set it.
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        if (volumeSeekBar != null) {
            // The maximum is set before the progress, because a seek bar clamps progress to its
            // current maximum.
            volumeSeekBar.setMax(max);
            volumeSeekBar.setProgress(value);
        }

        if (volumeText != null) {
            volumeText.setText(String.valueOf(value));
        }

        updateVolumeIcon(value);

        if (volumePopup != null) {
            volumePopup.update();
        }

    }

    /**
     * updateVolumeIcon
     */
    protected void updateVolumeIcon(int value) {
        // The selector drawables provide the pressed states. Volume 0 or below uses the
        // zero-volume variant.
        if (volumeButton != null) {
            if (value <= 0) {
                volumeButton.setImageResource(R.drawable.icon_play_volume_zero_selector);
            } else {
                volumeButton.setImageResource(R.drawable.icon_play_volume_selector);
            }
        }
    }

    /**
     * sendSeekStart
     */
    private void sendSeekStart(final int progress) {
        // The remote service call is made off the UI thread. All seek actions run in order on
        // one shared thread.
        seekExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, so the activity's service interface is fetched at
                // run time. If the service is not bound, the seek is dropped.
                IMediaService service = ((BaseActivity) getActivity()).getMediaServiceInterface();
                if (service == null) {
                    return;
                }
                try {
                    MediaServiceAction action = new MediaServiceAction(MediaServiceAction.SEEK_TO_MOVE);
                    action.setSeekTime(progress);
                    service.sendAction(action);
                } catch (RemoteException e) {
                    Logger.logErrorException(TAG, e);
                }
            }
        });
    }

    /**
     * sendSeekEnd
     */
    private void sendSeekEnd(final int progress) {
        seekExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Mirrors sendSeekStart, but with SEEK_TO_PLAY. Since both go through the same
                // single thread, this always reaches the service after the move actions queued
                // before it.
                IMediaService service = ((BaseActivity) getActivity()).getMediaServiceInterface();
                if (service != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.SEEK_TO_PLAY);
                        action.setSeekTime(progress);
                        service.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        });
    }

    /**
     * clearPlaylist
     */
    private void clearPlaylist() {
        // Asks MediaService to clear its playlist through an intent with a custom action, instead
        // of through the bound interface.
        if (appContext != null) {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("jp.alvono.android.store.mediaservice.CLEAR_PLAYLIST");
            appContext.startService(intent);
        }
    }

    /**
     * loadArtworkFromPath
     */
    private void loadArtworkFromPath(String title) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        final SharedPreferences.Editor editor = pref.edit();

        // title
        titleText.setText(MediaUtils.getTrackName(appContext, title));
        // A missing title is shown through MediaUtils, but the session gets the unknown-track
        // string and the stored last title is removed.
        if (!TextUtils.isEmpty(title)) {
            trackTitle = title;
            editor.putString("last_track_title", trackTitle);
        } else {
            trackTitle = appContext.getString(R.string.unknown_track);
            editor.remove("last_track_title");
        }
        editor.commit();
        SessionState.setTrackTitle(trackTitle);
    }

    /**
     * setAlbum
     */
    private void setAlbum(String album) {
        // MediaUtils formats the label, while SessionState keeps the raw album, which may be "-".
        albumText.setText(MediaUtils.getAlbumName(appContext, album));
        SessionState.setAlbumName(album);
    }

    /**
     * setArtist
     */
    private void setArtist(String artist) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        final SharedPreferences.Editor editor = pref.edit();

        // The field, the preference and SessionState all receive the formatted name, or the
        // unknown-artist string when the name is empty.
        artistText.setText(MediaUtils.getArtistName(appContext, artist));
        if (!TextUtils.isEmpty(artist)) {
            artistName = MediaUtils.getArtistName(appContext, artist);
            editor.putString("last_track_artist", artistName);
        } else {
            artistName = appContext.getString(R.string.unknown_artist);
            editor.remove("last_track_artist");
        }
        editor.commit();
        SessionState.setArtistName(artistName);
    }

    /**
     * setAlbumArtFromBytes
     */
    private void setAlbumArtFromBytes(byte[] albumArtworkBinary) {
        // Decodes the same bytes twice: once at full size for the jacket and the session cover,
        // and once subsampled as RGB_565 for the session thumbnail.
        if (albumArtworkBinary != null) { // album art
            Bitmap albumArt = BitmapFactory.decodeByteArray(albumArtworkBinary, 0, albumArtworkBinary.length);
            jacketImage.setImageDrawable(null);
            jacketImage.setImageBitmap(albumArt);
            SessionState.setCoverBitmap(albumArt);

            // An inSampleSize above 1 asks the decoder for a smaller bitmap, and RGB_565 takes 2
            // bytes per pixel instead of 4.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 5;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            final Bitmap thumbArt = BitmapFactory.decodeByteArray(albumArtworkBinary, 0, albumArtworkBinary.length, options);
            SessionState.setThumbnailBitmap(thumbArt);
        } else { // no art
            jacketImage.setImageResource(R.drawable.noimage_music_l);
            SessionState.setCoverBitmap(null);
            SessionState.setThumbnailBitmap(null);
        }
    }

    /**
     * setJacketFromPath
     */
    private void setJacketFromPath(String albumArt) {
        Bitmap orgBitmap = null;
        Bitmap cropedBitmap = null;
        Bitmap thumbnailBitmap = null;
        if (!TextUtils.isEmpty(albumArt)) {
            // Strings starting with "content" are treated as content URIs and loaded through
            // AdvertisingHelper; anything else is decoded as a file path.
            if (albumArt.startsWith("content")) {
                orgBitmap = AdvertisingHelper.loadBitmap(appContext, Uri.parse(albumArt), 1, null);
                cropedBitmap = AdvertisingHelper.loadBitmap(appContext, Uri.parse(albumArt), 1, Bitmap.Config.RGB_565);
            } else {
                // Only the second decode uses these options. The full-size bitmap keeps the
                // default configuration.
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                orgBitmap = BitmapFactory.decodeFile(albumArt);
                cropedBitmap = BitmapFactory.decodeFile(albumArt, options);
            }
        }
        // The thumbnail is scaled from the RGB_565 copy to the thumbnail dimension resources.
        if (cropedBitmap != null) {
            final Resources resources = getResources();
            thumbnailBitmap = AdvertisingHelper.scaleBitmapToFit(cropedBitmap, resources.getDimensionPixelSize(R.dimen.thumbnail_width),
                    resources.getDimensionPixelSize(R.dimen.thumbnail_height));
        }
        // The jacket shows the loaded cover, or the placeholder if none was loaded.
        if (orgBitmap != null) {
            jacketImage.setImageBitmap(orgBitmap);
        } else {
            jacketImage.setImageResource(R.drawable.noimage_music_l);
        }
        // Always overwrites both session bitmaps, with null when nothing loaded, so an earlier
        // track's cover cannot linger.
        SessionState.setCoverBitmap(orgBitmap);
        SessionState.setThumbnailBitmap(thumbnailBitmap);
    }

    /**
     * setSeekBarProgress
     */
    private void setSeekBarProgress(int progress, int duration) {
        // Duration is applied as the maximum before the progress, so a position such as 200000 ms
        // is not clamped to the previous maximum.
        if (playTimeSeekBar != null) {
            playTimeSeekBar.setMax(duration);
            playTimeSeekBar.setProgress(progress);
        }
    }

    /**
     * saveTrackPath
     */
    private void saveTrackPath(String path) {
        // The path is stored under "last_track_path", read back from SessionState after it has
        // been set.
        SessionState.setTrackPath(path);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString("last_track_path", SessionState.getTrackPath());
        editor.commit();
    }

    /**
     * saveTrackId
     */
    private void saveTrackId(String trackId) {
        // Same pattern as saveTrackPath, but for "last_track_id".
        SessionState.setTrackId(trackId);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString("last_track_id", SessionState.getTrackId());
        editor.commit();
    }

    /**
     * updateTimeText
     */
    private void updateTimeText(int currentMS, int durationMS) {
        // Nothing is drawn until a format has been chosen. onDestroyView sets the format back to
        // null, so later calls stop here.
        if (totalTimeText == null || playTimeText == null || timeFormatCurrent == null) {
            return;
        }

        // truncate to whole seconds
        currentMS = new BigDecimal(String.valueOf(currentMS)).setScale(-3, BigDecimal.ROUND_DOWN).intValue();
        durationMS = new BigDecimal(String.valueOf(durationMS)).setScale(-3, BigDecimal.ROUND_DOWN).intValue();

        // Both values are now whole seconds. Adding 65432 ms, truncated to 65000, to today's
        // midnight formats as "01:05". A duration of 200999 becomes 200000, leaving 135000
        // remaining, shown as "-02:15". The calendar's leftover milliseconds stay below one
        // second, so they never change the seconds shown.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        final Date cal = calendar.getTime();
        final Date rcal = calendar.getTime();

        cal.setTime(cal.getTime() + currentMS);

        if (playTimeText != null && timeFormatCurrent != null) {
            playTimeText.setText(timeFormatCurrent.format(cal));
            durationMS = durationMS - currentMS;

            // A position past the end gives a negative remainder. The elapsed time is still
            // updated, but the remaining label keeps its old text.
            if (durationMS >= 0) {
                rcal.setTime(durationMS + rcal.getTime());

                if (totalTimeText != null && timeFormatCurrent != null) {
                    String time = "-" + timeFormatCurrent.format(rcal);
                    totalTimeText.setText(time);
                }
            }
        }
    }

    /**
     * setTotalCount
     */
    @Override
    protected void setTotalCount(int count) {
        // Keeps the inherited bookkeeping and additionally shows the total on screen.
        super.setTotalCount(count);
        if (numberAllText != null) {
            numberAllText.setText(String.valueOf(count));
        }
    }

    /**
     * setCurrentIndex
     */
    @Override
    protected void setCurrentIndex(int index) {
        // The index is shown exactly as received, with no offset added.
        super.setCurrentIndex(index);
        if (numberCurrentText != null) {
            numberCurrentText.setText(String.valueOf(index));
        }
    }

    /**
     * onStateUpdate
     */
    private void onStateUpdated(boolean seekable) {
        // Re-attaches the seek listener on each state update; the seekable flag is not read.
        if (playTimeSeekBar != null) {
            playTimeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        }
    }

    /**
     * @return the screen title
     */
    @Override
    public String getTitle() {
        // The fixed literal is returned only when appContext is null. Otherwise the title resource
        // is used.
        return appContext == null ? "\u30d7\u30ec\u30a4\u30e4\u30fc" : appContext.getString(R.string.fragment_player_title);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    /**
     * Each call posts one more copy of the runnable. cancelHideVolume removes all copies still
     * pending.
     */
    private void scheduleHideVolume() {
        handler.postDelayed(hideVolumeRunnable, 3000L);
    }

    private void cancelHideVolume() {
        handler.removeCallbacks(hideVolumeRunnable);
    }

    /**
     * Hides the popup after 3 s without input. If it was actually showing, the pending flag is set
     * so the next volume click reopens it.
     */
    private final Runnable hideVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            boolean dismissed = dismissVolumePopup();
            if (dismissed) {
                setVolumePending(true);
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean dismissed = false;

        // Only ACTION_OUTSIDE is handled. Touches inside the popup return false and reach the seek
        // bar as usual.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

            // getX and getY are relative to the popup, so negative or oversized values mean the
            // touch was outside it. getRawX and getRawY are screen coordinates, used to compare
            // against the frame.
            int offsetY = (int) event.getY();
            int offsetX = (int) event.getX();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            Rect rect = new Rect();
            if (volumeFrame != null && volumePopup != null) {
                int[] location = new int[2];
                volumeFrame.getLocationOnScreen(location);
                rect.left = location[0];
                rect.top = location[1];
                rect.right = rect.left + volumeFrame.getWidth();
                rect.bottom = rect.top + volumeFrame.getHeight();
                // A tap on the volume frame closes the popup with pending false. The frame's click
                // then toggles instead of reopening the popup.
                if (rect.contains(x, y)) {
                    dismissVolumePopup();
                    setVolumePending(false);
                } else if (offsetY < 0 || offsetY >= volumePopup.getHeight() || offsetX < 0 || offsetX > volumePopup.getWidth()) {
                    dismissVolumePopup();
                    setVolumePending(true);
                }
                // Whenever both the frame and the popup exist, the outside event is consumed, even
                // if neither branch dismissed anything.
                dismissed = true;
            }
        }
        return dismissed;
    }

    /**
     * Returns true only when a visible popup was dismissed. The auto-hide runnable uses that to
     * decide whether to set the pending flag.
     */
    private boolean dismissVolumePopup() {
        boolean dismissed = false;
        if (volumePopup != null && volumePopup.isShowing()) {
            volumePopup.dismiss();
            dismissed = true;
        }
        return dismissed;
    }

    private boolean isVolumePending() {
        return volumePopupPending;
    }

    private void setVolumePending(boolean value) {
        volumePopupPending = value;
    }

    /**
     * Non-positive values, including the -1 default, count as old. Otherwise the stored time plus
     * one calendar month must be at or before now, compared to the millisecond.
     */
    private static boolean isOlderThanMonth(long preMillis) {
        boolean flag = true;
        if (preMillis > 0L) {
            Calendar nowDate = Calendar.getInstance();
            final Calendar entryDate = Calendar.getInstance();
            entryDate.setTimeInMillis(preMillis);
            entryDate.add(Calendar.MONTH, 1);

            if (entryDate.before(nowDate) || entryDate.equals(nowDate)) {
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Adds the day count and then compares whole calendar days, ignoring the time of day.
     * Comparing the year first handles a sum that rolls into the next year.
     */
    private static boolean isOlderThanDays(long preMillis, int days) {
        boolean flag = true;
        if (preMillis > 0L) {
            Calendar nowDate = Calendar.getInstance();
            final Calendar entryDate = Calendar.getInstance();
            entryDate.setTimeInMillis(preMillis);
            entryDate.add(Calendar.DATE, days);

            int yy = nowDate.get(Calendar.YEAR);
            int mm = nowDate.get(Calendar.DAY_OF_YEAR);
            int yy2 = entryDate.get(Calendar.YEAR);
            int mm2 = entryDate.get(Calendar.DAY_OF_YEAR);
            if (yy > yy2 || yy == yy2 && mm >= mm2) {
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Marks are stored per artist name under "key_plmya_" plus the name. An empty name is ignored.
     */
    private void markMyArtistShown(final Context context, final String playerArtistKey) {
        if (TextUtils.isEmpty(playerArtistKey)) {
            return;
        }

        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("key_plmya_" + playerArtistKey, currentTimeMillis);
        editor.commit();
    }

    /**
     * Returns -1 when the name was never marked, which isOlderThanMonth treats as old.
     */
    private long getMyArtistShownTime(final Context context, final String playerArtistKey) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("key_plmya_" + playerArtistKey, -1L);
    }

    private void clearMyArtistShown(final Context context, final String playerArtistKey) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("key_plmya_" + playerArtistKey);
        editor.commit();
    }

    /**
     * onRegisterSucceeded
     */
    @Override
    public void onRegisterSucceeded(String artistId, String artistName) {
        // After a successful registration the notice is hidden and the mark is removed for the
        // name. The registered check in updateNotify then keeps the notice hidden.
        super.onRegisterSucceeded(artistId, artistName);
        if (notifyLayout != null) {
            notifyLayout.setVisibility(View.GONE);
        }
        if (appContext != null) {
            clearMyArtistShown(appContext, artistName);
        }
    }

    /**
     * onRegisterFailed
     */
    @Override
    public void onRegisterFailed(MyArtistManager.ResultCode code, String artistKey) {
    }

    /**
     * onArtistEvent
     */
    @Override
    public void onArtistEvent(String artistId, String artistKey) {
        // Hides the notice and removes the mark stored under the given artist key.
        if (notifyLayout != null) {
            notifyLayout.setVisibility(View.GONE);
        }
        if (appContext != null) {
            clearMyArtistShown(appContext, artistKey);
        }
    }

    /**
     * Written on every position event and on pause; the end of the transition reads it back.
     */
    public void saveCurrentTime(int time) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        final SharedPreferences.Editor editor = pref.edit();

        editor.putInt("key_player_current_time", time);
        editor.commit();
    }

    /**
     * Returns 0 when nothing is saved. The restore step treats 0 as nothing to restore.
     */
    public int getSavedCurrentTime() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        return pref.getInt("key_player_current_time", 0);
    }

    /**
     * Static, so it can be called without a fragment instance; it removes the saved position
     * entirely.
     */
    public static void clearSavedTime(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().remove("key_player_current_time").commit();
    }

    /**
     * Starts the 31-day postponement checked in shouldShowReview.
     */
    private static void saveDelayDate(Context context) {
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("key_pl_gprating_datetime_delay_before", timeInMillis);
        editor.commit();
    }

    /**
     * The flag holds until checkVersion clears it on a version change for which loadAlbumArt
     * returns true.
     */
    private static void disableReviewPrompt(Context context) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("key_pl_gprating_never_show", true);
        editor.commit();
    }

    /**
     * Uses the system display metrics, which give the full screen width, not the width of this
     * fragment's view.
     */
    private int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
