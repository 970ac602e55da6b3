/*
 * Plays a list of videos in a full-screen player with fading on-screen controls, a volume bar tied
 * to the music stream, and a lyrics panel filled by a Lyrimo search. Fragment arguments give the
 * track list, start index and play modes; setupPlayer hands them to the VideoView, whose events
 * reach onEvent, are posted to uiHandler, and drive the play/pause state, the time texts, the
 * track metadata and lyric searches. Title and artist pass through shared preferences:
 * handleVideoLoaded stores them and loadLyrics reads them back to build the search. Portrait shows
 * a header and a lyric list under a fixed-height player, while landscape lets the player fill the
 * screen with lyrics laid over it. The last track id, position and lyric switch are saved in
 * onDestroy and read back in onViewCreated so playback can resume.
 */
package jp.alvono.android.store.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.zennedor.lyrimokit.LyrimoClient;
import jp.co.zennedor.lyrimokit.LyrimoClientBuilder;
import jp.co.zennedor.lyrimokit.LyrimoClientListener;
import jp.co.zennedor.lyrimokit.LyrimoError;
import jp.co.zennedor.lyrimokit.LyrimoLyricsMode;
import jp.co.zennedor.lyrimokit.LyrimoLyricsParam;
import jp.co.zennedor.lyrimokit.LyrimoSong;
import jp.co.zennedor.lyrimokit.LyrimoView;
import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.VideoActivity;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.video.VideoEvent;
import jp.alvono.android.store.video.VideoView;

/**
 * The handler is an anonymous inner class that holds the fragment; its queue is emptied in onPause
 * with removeCallbacksAndMessages, so delayed hide and blink messages never outlive a pause.
 */
@SuppressLint("HandlerLeak")
public class VideoFragment extends BaseFragment implements View.OnClickListener,
        View.OnTouchListener, MediaController.MediaPlayerControl,
        VideoView.OnVideoPlayListener {
    /**
     * Log tag used for every Logger call in this class.
     */
    public static final String TAG = VideoFragment.class.getSimpleName();
    /**
     * Used for videos shorter than one hour; handleVideoLoaded and handleProgress choose it by
     * comparing the total time with Values.DATE_HOUR.
     */
    private static final SimpleDateFormat MINUTE_SECOND_FORMAT = new SimpleDateFormat(
            "mm:ss");
    /**
     * Used once the total time reaches Values.DATE_HOUR (3600000 ms), so a 65-minute video is
     * shown as 01:05:00 instead of wrapping the minutes.
     */
    private static final SimpleDateFormat HOUR_MINUTE_SECOND_FORMAT = new SimpleDateFormat(
            "HH:mm:ss");
    /**
     * True until the first onResume has shown the controls; setRetainInstance keeps this value
     * across configuration changes.
     */
    private boolean firstResume = true;
    /**
     * Set in onPause; any later onResume shows the controls again and restarts the buffering blink
     * that onPause cancelled.
     */
    private boolean resumedOnce = false;
    /**
     * True from showControls until the fade-out ends in hideControls; onClick, the seek listeners
     * and onTouch treat the controls as usable only while it is set.
     */
    private boolean controlsVisible;
    /**
     * True while the fade-out animation runs; showControls and hideControls both do nothing during
     * that window.
     */
    private boolean controlsHiding;
    /**
     * Set while the user drags the play-time bar so handleProgress does not move the thumb under
     * the finger.
     */
    private boolean userSeeking;
    /**
     * Chosen per video from its total time; updateTimeText prints nothing while it is still null.
     */
    private SimpleDateFormat timeFormat;
    private VideoView videoPlayer;
    private LyrimoView landscapeLyricView;
    private LyrimoView portraitLyricView;
    private View rootView;
    private LinearLayout topGroup;
    private RelativeLayout controlsGroup;
    private LinearLayout bottomGroup;
    private LinearLayout playerGroup;
    private RelativeLayout lyricGroup;
    private SeekBar playTimeSeekBar;
    private TextView playTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private TextView artistText;
    private SeekBar volumeSeekBar;
    private TextView volumeText;
    private ImageView volumeImage;
    private ImageView backPageImage;
    private ToggleButton lyricToggle;
    private ImageView repeatImage;
    private ImageView shuffleImage;
    private ToggleButton playPauseToggle;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private Button connectButton;
    private Button reconnectButton;
    /**
     * Obtained in bindViews and refreshed in syncVolumeFromSystem; every volume read and write
     * goes through STREAM_MUSIC.
     */
    private AudioManager audioManager;
    /**
     * Set on ACTION_DOWN of most touched views and cleared on ACTION_UP; hideControls refuses to
     * run while it is true, so the controls stay up during a drag.
     */
    private boolean touching;
    /**
     * Unlike controlsVisible, cleared at the start of the fade-out; showLandscapeLyrics reads it
     * to decide whether the writer group may be shown.
     */
    private boolean controlsShown = false;
    /**
     * When true, showControls shows the prev and next buttons as INVISIBLE; set on API levels
     * below 14 while not playing and cleared on play or on a prepared video.
     */
    private boolean hideSkipButtons;
    /**
     * Both modes are mirrored to VideoView through applyPlayMode and refreshed from
     * EVENT_CHANGED_MODE events.
     */
    private int repeatMode = RepeatMode.REPEAT_NO;
    private int shuffleMode = ShuffleMode.SHUFFLE_ALL_OFF;
    /**
     * Read from the "key_supported_lyric" preference; when false, loadLyrics shows only the
     * unsupported text.
     */
    private boolean lyricsSupported = true;
    /**
     * Set by the connect button; lets lyrics load even while the "key_eco_auto_lyrics" preference
     * is off.
     */
    private boolean lyricUserRequested = false;
    /**
     * Set by showLyricError and cleared only by a completed search; while set, showPortraitLyrics
     * keeps the header and list hidden.
     */
    private boolean lyricError = false;
    private String trackTitle;
    private String artistName;
    /**
     * Id and position restored from preferences; setupPlayer passes them to VideoView and
     * handleVideoLoaded seeks to the position once, only for the same track id.
     */
    private String lastTrackId;
    private int lastPlayTime;
    /**
     * Persisted copy of lyricsEnabled: loaded into lyricsEnabled in onViewCreated and copied back
     * before saving in onDestroy.
     */
    private boolean lyricSwitchOn;
    /**
     * Landscape lyric switch driven by lyricToggle; lyrics show when this is true, which is the
     * toggle's unchecked state.
     */
    private boolean lyricsEnabled = true;
    /**
     * Set in bindViews by matching Build.MODEL against one device model name; only
     * handleVideoLoaded uses it.
     */
    private boolean isF05EDevice;
    /**
     * Holds a Values.PENDING_SKIP_* code for the last skip direction; handleVideoLoaded replays
     * that skip on the matching device when the new video reports no frame size.
     */
    private int pendingSkip;
    // Lyric header styling
    private static final int HEADER_TEXT_COLOR = 0xFFFFFFFF;
    /**
     * These sizes go to TextView.setTextSize(float), which reads them as scaled pixels.
     */
    private static final float HEADER_TITLE_TEXT_SIZE = 15.0f;
    private static final float HEADER_ARTIST_TEXT_SIZE = 14.0f;
    private static final float HEADER_SUBTEXT_SIZE = 11.0f;

    // Lyric search
    private List<LyrimoSong> lyricLines;
    /**
     * A non-empty value is what showLandscapeLyrics and the lyric toggle take to mean lyrics are
     * available.
     */
    private String lyricsText;
    private String lyricistName;
    private String composerName;
    private LinearLayout lyricHeaderGroup;
    private TextView lyricTitleText;
    private TextView lyricArtistText;
    private TextView lyricistText;
    private TextView composerHeaderText;
    // Loading state
    private LinearLayout lyricLoadingGroup;
    private LinearLayout lyricErrorGroup;
    private TextView lyricErrorMessageText;
    // Writer group
    private LinearLayout writerGroup;
    private TextView writerText;
    private TextView composerText;
    // Lyrics not supported
    private TextView unsupportedText;
    private TextView errorTitleText;
    private TextView errorMessageText;
    /**
     * Portrait player height in pixels, computed in onCreate from screen density.
     */
    private float headerHeight;
    /**
     * Client of the latest lyric search; EVENT_PREPARED cancels it before a new video's lyrics are
     * requested.
     */
    private LyrimoClient lyricClient;
    private LyrimoClient secondLyricClient;
    /**
     * Application context kept from onAttach so receivers, preferences and strings do not depend
     * on the activity.
     */
    private Context appContext;
    /**
     * Receives the result of searchLyrics and switches the lyric area between results, a no-lyrics
     * message and a reconnect prompt.
     */
    private LyrimoClientListener lyricClientListener = new LyrimoClientListener() {
        @Override
        public void onCompleted(Object result) {
            // Loading, error and both lyric views are hidden first; the orientation branch below
            // shows the right lyric view again.
            hideLyricViews();
            lyricError = false;
            // A null result is handled like a missing lyric file through showLyricError(true).
            LyrimoSong song = (LyrimoSong) result;
            if (song != null) {
                // This local shadows the artistName field; only the header text uses it.
                String artistName = song.getArtist();
                lyricistName = song.getLyricist();
                composerName = song.getComposer();
                // Left empty here, so showLandscapeLyrics and the lyric toggle treat the result as
                // having no lyric text.
                lyricsText = "";
                lyricTitleText.setText(trackTitle);
                lyricArtistText.setText(artistName);
                // Each credit line is written twice, to the portrait header and to the landscape
                // writer group, prefixed by its string resource.
                if (!TextUtils.isEmpty(lyricistName)) {
                    lyricistText.setText(appContext
                            .getString(R.string.player_lyric_msg_lyricist)
                            + lyricistName);
                    writerText.setText(appContext
                            .getString(R.string.player_lyric_msg_lyricist)
                            + lyricistName);
                    lyricistText.setVisibility(View.VISIBLE);
                    writerText.setVisibility(View.VISIBLE);
                } else {
                    lyricistText.setVisibility(View.GONE);
                    writerText.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(composerName)) {
                    composerHeaderText.setText(appContext
                            .getString(R.string.player_lyric_msg_composer)
                            + composerName);
                    composerText.setText(appContext
                            .getString(R.string.player_lyric_msg_composer)
                            + composerName);
                    composerHeaderText.setVisibility(View.VISIBLE);
                    composerText.setVisibility(View.VISIBLE);
                } else {
                    composerHeaderText.setVisibility(View.GONE);
                    composerText.setVisibility(View.GONE);
                }
                // The writer group is hidden only when both the lyricist and the composer are
                // empty.
                if (TextUtils.isEmpty(lyricistName)
                        && TextUtils.isEmpty(composerName)) {
                    writerGroup.setVisibility(View.GONE);
                } else {
                    writerGroup.setVisibility(View.VISIBLE);
                }
                // The current configuration decides which lyric view comes back, since the hide at
                // the top cleared both.
                Configuration config = appContext.getResources()
                        .getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    showPortraitLyrics();
                } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    showLandscapeLyrics();
                }
                if (lyricLoadingGroup != null) {
                    lyricLoadingGroup.setVisibility(View.GONE);
                }
            } else {
                showLyricError(true);
            }
        }

        @Override
        public void onError(LyrimoError errorInfo) {
            // A status code equal to LyricFragment.notFoundStatus means there are no lyrics; any
            // other failure offers a reconnect.
            if (errorInfo.getResultStatusCode() == LyricFragment.notFoundStatus.intValue()) {
                showLyricError(true);
            } else {
                showReconnect();
            }
        }

        // Reached when EVENT_PREPARED cancels a search still running for the previous video; only
        // logged.
        @Override
        public void onCancelled() {
            Logger.logError(TAG, "Request video lyric is canceled");
        }
    };

    /**
     * Shows the network-style error (message text visible) with the reconnect button; the button
     * must be shown after showLyricError, which hides it.
     */
    private void showReconnect() {
        hideLyricViews();
        showLyricError(false);
        if (reconnectButton != null) {
            reconnectButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the thread that created it; message codes come from Values.Handler, and onEvent
     * posts all player events through it as well.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Values.Handler.TOAST:
                    // msg.obj must be a String; the application context is used for the toast.
                    Toast.makeText(getActivity().getApplicationContext(),
                            (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case Values.Handler.TOAST_LONG:
                    Toast.makeText(getActivity().getApplicationContext(),
                            (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
                // Toggles the play-time text and schedules itself again every 500 ms, so it blinks
                // until removeMessages or onPause stops it.
                case Values.Handler.BLINK_AT_BUFFERRING:
                    if (playTimeText != null) {
                        if (playTimeText.getVisibility() == View.VISIBLE) {
                            playTimeText.setVisibility(View.INVISIBLE);
                        } else {
                            playTimeText.setVisibility(View.VISIBLE);
                        }
                    }
                    uiHandler.sendEmptyMessageDelayed(
                            Values.Handler.BLINK_AT_BUFFERRING, 500L);
                    break;
                // Sent 5000 ms after each showControls, or at once by a tap on the player while
                // the controls are up.
                case Values.Handler.HIDE_CONTROLS:
                    hideControls();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before onCreate so every later callback can use the application context.
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as the modes, lyric state and firstResume when
        // the activity is recreated.
        setRetainInstance(true);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        // 160 dpi is the platform's baseline density, so ratio is the pixel count per
        // density-independent pixel; at 320 dpi the ratio is 2.0.
        float ratio = metrics.densityDpi / 160.0f;
        // Example: a phone at 320 dpi gets 200 * 2.0 = 400 px and a tablet 400 * 2.0 = 800 px;
        // intValue drops any fraction.
        headerHeight = Float.valueOf(
                (((BaseActivity) getActivity()).isTablet() ? 400.0f : 200.0f) * ratio)
                .intValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // bindViews runs here, so all views and the player exist before onViewCreated and onResume
        // use them.
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        rootView = view;
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered on the application context and paired with the unregister in onDestroy.
        appContext.registerReceiver(noisyReceiver,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        // Saved playback and lyric state is read back here; lyricsEnabled starts from the saved
        // switch, true if none is stored.
        lyricsSupported = prefs.getBoolean("key_supported_lyric", true);
        lastTrackId = prefs.getString("last_video_id", "");
        lastPlayTime = prefs.getInt("last_video_play_time", 0);
        lyricSwitchOn = prefs.getBoolean("last_video_lyric_switch", true);
        lyricsEnabled = lyricSwitchOn;
    }

    @Override
    public void onStart() {
        super.onStart();
        RecoApplication app = (RecoApplication) getActivity()
                .getApplicationContext();
        // The agreed flag is set on start and cleared on pause and destroy.
        app.setAgreed(true);
        // Sends the STOP action to MediaService each time the fragment starts.
        Intent intent = new Intent(appContext, MediaService.class);
        intent.setAction("jp.alvono.android.store.mediaservice.STOP");
        appContext.startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set on every resume and removed in onDestroy.
        videoPlayer.setOnVideoPlayListener(this);
        // Because resumedOnce is set by every onPause, this shows the controls on the first resume
        // and on every later one.
        if (firstResume || resumedOnce) {
            showControls();
            firstResume = false;
        }
        // onPause cleared all handler messages and paused the player, so the blink is restarted to
        // mark the paused state.
        if (resumedOnce) {
            uiHandler.removeMessages(Values.Handler.BLINK_AT_BUFFERRING);
            uiHandler.sendEmptyMessageDelayed(
                    Values.Handler.BLINK_AT_BUFFERRING, 500L);
        }
        // The layout is reapplied from the current orientation because it may have changed while
        // paused.
        Configuration config = appContext.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyPortraitLayout();
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyLandscapeLayout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending message and posted Runnable, including queued onEvent
        // work and the hide and blink timers.
        uiHandler.removeCallbacksAndMessages(null);
        if (videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
        resumedOnce = true;
        RecoApplication app = (RecoApplication) appContext
                .getApplicationContext();
        app.setAgreed(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RecoApplication app = (RecoApplication) appContext
                .getApplicationContext();
        if (app.isAgreed()) {
            app.setAgreed(false);
        }
        // The track id, position and lyric switch are read before the player is destroyed, then
        // committed so the next session can resume.
        lastTrackId = videoPlayer.getTrackId();
        lastPlayTime = videoPlayer.getCurrentTime();
        lyricSwitchOn = lyricsEnabled;
        SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(
                appContext).edit();
        prefsEdit.putString("last_video_id", lastTrackId);
        prefsEdit.putInt("last_video_play_time", lastPlayTime);
        prefsEdit.putBoolean("last_video_lyric_switch", lyricSwitchOn);
        prefsEdit.commit();
        // Pairs with the registration in onViewCreated.
        if (noisyReceiver != null) {
            appContext.unregisterReceiver(noisyReceiver);
        }
        if (portraitLyricView != null) {
            portraitLyricView.removeAllViews();
        }
        if (landscapeLyricView != null) {
            landscapeLyricView.removeAllViews();
        }
        // After destroy the field is null; the MediaPlayerControl methods below check for null so
        // lyric views that still call them get defaults.
        VideoView videoView = videoPlayer;
        if (videoView != null) {
            videoView.destroy();
            videoView.setOnVideoPlayListener(null);
        }
        videoPlayer = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyPortraitLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyLandscapeLayout();
        }
        // On API levels below 14, a rotation while not playing hides the player group and skip
        // buttons; handleVideoLoaded or the play button shows them again.
        if (!(videoPlayer.isPlaying()) && Build.VERSION.SDK_INT < 14) {
            playerGroup.setVisibility(View.INVISIBLE);
            hideSkipButtons = true;
            showControls();
        }
    }

    /**
     * The player gets a fixed height of headerHeight pixels, lyrics appear below it, and the back
     * image and lyric toggle are hidden since the action bar is shown.
     */
    private void applyPortraitLayout() {
        if (lyricGroup != null) {
            lyricGroup.setVisibility(View.VISIBLE);
        }
        backPageImage.setVisibility(View.GONE);
        lyricToggle.setVisibility(View.GONE);
        showPortraitLyrics();
        ((VideoActivity) getActivity()).showActionBar();
        playerGroup.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, Float.valueOf(headerHeight)
                        .intValue()));
    }

    /**
     * The player fills the screen and the portrait lyric area is hidden; lyricToggle becomes
     * INVISIBLE instead of GONE, so it keeps its place in the layout.
     */
    private void applyLandscapeLayout() {
        if (lyricGroup != null) {
            lyricGroup.setVisibility(View.GONE);
        }
        backPageImage.setVisibility(View.VISIBLE);
        lyricToggle.setVisibility(View.INVISIBLE);
        showLandscapeLyrics();
        FragmentActivity activity = getActivity();
        ((VideoActivity) activity).hideActionBar();
        ((VideoActivity) activity).popRedirectEntries();
        playerGroup.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The landscape view and writer group are always hidden; the header and list stay hidden when
     * auto lyrics are off without a user request, or after a lyric error.
     */
    private void showPortraitLyrics() {
        // The animation is cleared first, since a running fade could otherwise leave the view
        // drawn after it is set GONE.
        writerGroup.setAnimation(null);
        writerGroup.setVisibility(View.GONE);
        landscapeLyricView.setVisibility(View.GONE);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        if ((!prefs.getBoolean("key_eco_auto_lyrics", true) && !lyricUserRequested)
                || lyricError) {
            lyricHeaderGroup.setVisibility(View.GONE);
            portraitLyricView.setVisibility(View.GONE);
        } else {
            lyricHeaderGroup.setVisibility(View.VISIBLE);
            portraitLyricView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The portrait views are always hidden; the toggle is enabled only when lyric text exists, and
     * its checked state means lyrics are switched off.
     */
    private void showLandscapeLyrics() {
        lyricHeaderGroup.setVisibility(View.GONE);
        portraitLyricView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(lyricsText)) {
            lyricToggle.setEnabled(true);
            if (lyricsEnabled) {
                lyricToggle.setChecked(false);
                // The writer group is shown only while the controls are shown, because it fades
                // with them.
                if (controlsShown) {
                    writerGroup.setVisibility(View.VISIBLE);
                }
                landscapeLyricView.setVisibility(View.VISIBLE);
            } else {
                lyricToggle.setChecked(true);
                writerGroup.setAnimation(null);
                writerGroup.setVisibility(View.GONE);
                landscapeLyricView.setVisibility(View.GONE);
            }
        } else {
            lyricToggle.setEnabled(false);
            lyricToggle.setChecked(true);
            writerGroup.setAnimation(null);
            writerGroup.setVisibility(View.GONE);
            landscapeLyricView.setVisibility(View.GONE);
        }
    }

    /**
     * Finds every view, wires this fragment as click and touch listener, sets the volume bar from
     * the music stream, and ends by starting playback.
     */
    private void bindViews(View parent) {
        videoPlayer = (VideoView) parent.findViewById(R.id.video_player);
        videoPlayer.setEnabled(true);
        videoPlayer.setOnTouchListener(this);
        titleText = (TextView) parent.findViewById(R.id.video_text_title);
        artistText = (TextView) parent.findViewById(R.id.video_text_artist);
        volumeText = (TextView) parent.findViewById(R.id.video_text_volume);
        playTimeText = (TextView) parent
                .findViewById(R.id.video_text_play_time);
        totalTimeText = (TextView) parent
                .findViewById(R.id.video_text_total_time);
        errorTitleText = (TextView) parent
                .findViewById(R.id.video_lyric_error_title);
        errorMessageText = (TextView) parent
                .findViewById(R.id.video_lyric_error_message);
        playTimeSeekBar = (SeekBar) parent
                .findViewById(R.id.video_seek_play_time);
        playTimeSeekBar.setOnSeekBarChangeListener(playTimeSeekListener);
        playTimeSeekBar.setOnTouchListener(this);
        playTimeSeekBar.setProgress(0);
        audioManager = (AudioManager) appContext
                .getSystemService(Context.AUDIO_SERVICE);
        // The volume bar uses the stream's own steps: its maximum is the stream maximum and its
        // progress the current volume.
        int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar = (SeekBar) parent.findViewById(R.id.video_seek_volume);
        volumeSeekBar.setOnSeekBarChangeListener(volumeSeekListener);
        volumeSeekBar.setMax(audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(systemVolume);
        volumeSeekBar.setOnTouchListener(this);
        volumeText.setText(String.valueOf(systemVolume));
        volumeImage = (ImageView) parent.findViewById(R.id.video_image_volume);
        updateVolumeIcon(systemVolume);
        playPauseToggle = (ToggleButton) parent
                .findViewById(R.id.video_button_play_and_pause);
        prevButton = (ImageButton) parent.findViewById(R.id.video_button_prev);
        nextButton = (ImageButton) parent.findViewById(R.id.video_button_next);
        repeatImage = (ImageView) parent.findViewById(R.id.video_button_repeat);
        shuffleImage = (ImageView) parent
                .findViewById(R.id.video_button_shuffle);
        connectButton = (Button) parent
                .findViewById(R.id.video_lyric_button_connect);
        reconnectButton = (Button) parent
                .findViewById(R.id.video_lyric_button_reconnect);
        backPageImage = (ImageView) parent
                .findViewById(R.id.video_image_backpage);
        lyricToggle = (ToggleButton) parent
                .findViewById(R.id.video_button_lyric);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        // Lyrics count as on, and the toggle unchecked, only when auto lyrics are allowed (by
        // preference or user request) and no error occurred.
        if (prefs.getBoolean("key_eco_auto_lyrics", true)
                || lyricUserRequested) {
            if (lyricError) {
                lyricToggle.setChecked(true);
            } else {
                lyricToggle.setChecked(false);
            }
        } else {
            lyricToggle.setChecked(true);
        }
        playPauseToggle.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        repeatImage.setOnClickListener(this);
        shuffleImage.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        reconnectButton.setOnClickListener(this);
        backPageImage.setOnClickListener(this);
        lyricToggle.setOnClickListener(this);
        topGroup = (LinearLayout) parent.findViewById(R.id.video_group_top);
        topGroup.setOnTouchListener(this);
        topGroup.setOnClickListener(this);
        controlsGroup = (RelativeLayout) parent
                .findViewById(R.id.video_group_controls);
        controlsGroup.setOnTouchListener(this);
        controlsGroup.setOnClickListener(this);
        bottomGroup = (LinearLayout) parent
                .findViewById(R.id.video_group_bottom);
        bottomGroup.setOnTouchListener(this);
        bottomGroup.setOnClickListener(this);
        playerGroup = (LinearLayout) parent
                .findViewById(R.id.video_group_player);
        lyricGroup = (RelativeLayout) parent
                .findViewById(R.id.video_group_lyric);
        lyricLoadingGroup = (LinearLayout) parent
                .findViewById(R.id.video_lyric_group_loading);
        lyricErrorGroup = (LinearLayout) parent
                .findViewById(R.id.video_lyric_group_error);
        lyricErrorMessageText = (TextView) parent
                .findViewById(R.id.lyric_error_msg);
        writerGroup = (LinearLayout) parent
                .findViewById(R.id.video_group_writer);
        writerText = (TextView) parent.findViewById(R.id.video_text_writer);
        composerText = (TextView) parent
                .findViewById(R.id.video_text_composer);
        unsupportedText = (TextView) parent
                .findViewById(R.id.video_lyric_text_unsupported);
        bindLyricViews(parent);
        View root = parent.findViewById(R.id.video_group_root);
        root.setOnTouchListener(this);
        // Exact, case-sensitive comparison with the device model string.
        isF05EDevice = android.os.Build.MODEL.equals("F-05E");
        // Runs last because it uses videoPlayer and the mode icons bound above.
        setupPlayer();
    }

    /**
     * The landscape and portrait Lyrimo views read playback time from this fragment; the title,
     * artist, lyricist and composer header is built in code and attached only to the portrait
     * view.
     */
    private void bindLyricViews(View root) {
        landscapeLyricView = (LyrimoView) root
                .findViewById(R.id.video_lyrics_land);
        landscapeLyricView.setPlayback(this);
        portraitLyricView = (LyrimoView) root
                .findViewById(R.id.video_lyrics_port);
        portraitLyricView.setPlayback(this);
        lyricHeaderGroup = new LinearLayout(root.getContext());
        lyricHeaderGroup.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so this is 10 px whatever the density.
        int headerPad = Values.DEFAULT_GRID_SIZE;
        lyricHeaderGroup.setPadding(0, 0, 0, headerPad);
        lyricTitleText = new TextView(root.getContext());
        lyricTitleText.setTextColor(HEADER_TEXT_COLOR);
        lyricTitleText.setGravity(Gravity.LEFT);
        lyricTitleText.setTextSize(HEADER_TITLE_TEXT_SIZE);
        lyricTitleText.setSingleLine(true);
        lyricTitleText.setEllipsize(TextUtils.TruncateAt.END);
        lyricTitleText.setPadding(0, 0, 0, headerPad);
        lyricTitleText.setTypeface(Typeface.DEFAULT_BOLD);
        lyricHeaderGroup.addView(lyricTitleText);
        lyricArtistText = new TextView(root.getContext());
        lyricArtistText.setTextColor(HEADER_TEXT_COLOR);
        lyricArtistText.setGravity(Gravity.LEFT);
        lyricArtistText.setTextSize(HEADER_ARTIST_TEXT_SIZE);
        lyricArtistText.setSingleLine(true);
        lyricArtistText.setEllipsize(TextUtils.TruncateAt.END);
        lyricHeaderGroup.addView(lyricArtistText);
        lyricistText = new TextView(root.getContext());
        lyricistText.setTextColor(HEADER_TEXT_COLOR);
        lyricistText.setGravity(Gravity.LEFT);
        lyricistText.setTextSize(HEADER_SUBTEXT_SIZE);
        lyricistText.setSingleLine(true);
        lyricistText.setEllipsize(TextUtils.TruncateAt.END);
        lyricHeaderGroup.addView(lyricistText);
        composerHeaderText = new TextView(root.getContext());
        composerHeaderText.setTextColor(HEADER_TEXT_COLOR);
        composerHeaderText.setGravity(Gravity.LEFT);
        composerHeaderText.setTextSize(HEADER_SUBTEXT_SIZE);
        composerHeaderText.setSingleLine(true);
        composerHeaderText.setEllipsize(TextUtils.TruncateAt.END);
        lyricHeaderGroup.addView(composerHeaderText);
        adjustLyricHeight();
        portraitLyricView.addHeaderView(lyricHeaderGroup);
        configureLyricViews();
    }

    /**
     * On API level 10 and below the landscape lyric height is scaled by 64/56; for example 280 px
     * becomes 280 * 64 / 56 = 320 px.
     */
    private void adjustLyricHeight() {
        if (Build.VERSION.SDK_INT <= 10) {
            ViewGroup.LayoutParams params = landscapeLyricView
                    .getLayoutParams();
            // Multiplying first keeps precision; MATCH_PARENT (-1) and WRAP_CONTENT (-2) stay
            // unchanged, since -64 / 56 is -1 and -128 / 56 is -2 in integer division.
            params.height = (params.height * 64) / 56;
            landscapeLyricView.setLayoutParams(params);
        }
    }

    private void configureLyricViews() {
        portraitLyricView.setLyricsMode(LyrimoLyricsMode.TEXT);
        landscapeLyricView.setLyricsMode(LyrimoLyricsMode.TEXT);
        portraitLyricView.setGravity(Gravity.LEFT);
    }

    /**
     * Builds a search for the current title and artist, adds the total time when known, and starts
     * the request; the result arrives in lyricClientListener.
     */
    private void searchLyrics() {
        // Old clients are only dropped here, not cancelled; cancelling happens on EVENT_PREPARED.
        if (lyricClient != null) {
            lyricClient = null;
        }
        if (secondLyricClient != null) {
            secondLyricClient = null;
        }
        lyricLines = null;
        LyrimoLyricsParam lyrimoParam = new LyrimoLyricsParam(
                LyrimoLyricsParam.RequestType.SEARCH);
        lyrimoParam.setTitle(trackTitle);
        String artist = artistName;
        String time = null;
        // The title must match in full, while the artist is passed as given.
        lyrimoParam.setTitleFullMatch(true);
        lyrimoParam.setArtist(artist);
        int playtime = 0;
        if (videoPlayer != null) {
            playtime = videoPlayer.getTotalTime();
        }
        // The time is sent only when the player reports a non-zero total, as the millisecond count
        // in decimal text.
        if (playtime != 0) {
            time = String.valueOf(playtime);
            lyrimoParam.setTime(time);
        }
        // The client is built bound to the portrait lyric view.
        LyrimoClientBuilder clientBuilder = AdvertisingHelper.createLyrimoClient(
                appContext, portraitLyricView, lyrimoParam);
        clientBuilder.setLyrimoClientListener(lyricClientListener);
        lyricClient = clientBuilder.create();
        lyricClient.execute();
    }

    /**
     * These MediaPlayerControl methods serve the Lyrimo views, which got this fragment through
     * setPlayback; seeking and pausing are always allowed.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * No audio session or buffer level is reported; both return 0.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * The player is read into a local before the check, and INITIAL_PLAY_POSITION (0) is returned
     * once onDestroy has cleared it.
     */
    @Override
    public int getCurrentPosition() {
        VideoView vp = videoPlayer;
        return vp != null ? vp.getCurrentTime() : Values.INITIAL_PLAY_POSITION;
    }

    @Override
    public int getDuration() {
        VideoView vp = videoPlayer;
        return vp != null ? vp.getTotalTime() : Values.INITIAL_PLAY_POSITION;
    }

    @Override
    public boolean isPlaying() {
        VideoView vp = videoPlayer;
        return vp != null ? vp.isPlaying() : false;
    }

    @Override
    public void seekTo(int position) {
        if (videoPlayer != null) {
            videoPlayer.seekTo(position);
        }
    }

    @Override
    public void start() {
        if (videoPlayer != null) {
            videoPlayer.play();
        }
    }

    @Override
    public void pause() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    /**
     * Title and artist are read back from the preferences written by setTrackTitle and
     * setTrackArtist, so those must run first; the forceFetch argument is not read.
     */
    private void loadLyrics(boolean forceFetch) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        trackTitle = prefs.getString("last_track_title", "");
        artistName = prefs.getString("last_track_artist", "");
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Three outcomes: lyrics unsupported, power-saving prompt with the connect button when
        // auto lyrics are off and not requested, or a search.
        if (!lyricsSupported) {
            hideLyricViews();
            unsupportedText.setVisibility(View.VISIBLE);
        } else if (!prefs.getBoolean("key_eco_auto_lyrics", true)
                && !lyricUserRequested) {
            hideLyricViews();
            lyricErrorGroup.setVisibility(View.VISIBLE);
            lyricErrorMessageText.setVisibility(View.GONE);
            errorTitleText.setText(R.string.player_lyric_msg_power_saving_title);
            errorMessageText.setText(R.string.player_lyric_msg_power_saving);
            errorMessageText.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.VISIBLE);
        } else {
            hideLyricViews();
            // An empty title or artist reaches this branch as a reconnect prompt; setTrackTitle
            // removes the preference key for an empty title, so the read here gives "".
            if (!TextUtils.isEmpty(trackTitle)
                    && !TextUtils.isEmpty(artistName)) {
                if (lyricLoadingGroup != null) {
                    lyricLoadingGroup.setVisibility(View.VISIBLE);
                }
                searchLyrics();
            } else {
                showReconnect();
            }
        }
    }

    /**
     * Each view is null-checked, so it can run before binding or after the lyric views were torn
     * down.
     */
    private void hideLyricViews() {
        if (lyricLoadingGroup != null) {
            lyricLoadingGroup.setVisibility(View.GONE);
        }
        if (lyricErrorGroup != null) {
            lyricErrorGroup.setVisibility(View.GONE);
        }
        if (reconnectButton != null) {
            reconnectButton.setVisibility(View.GONE);
        }
        if (portraitLyricView != null) {
            portraitLyricView.setVisibility(View.GONE);
        }
        if (landscapeLyricView != null) {
            landscapeLyricView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the error group, with the detail message only when noLyricFile is false and a matching
     * title, and clears and hides all lyric content.
     */
    private void showLyricError(boolean noLyricFile) {
        // Kept until a search completes; showPortraitLyrics hides the header and list while it is
        // set.
        lyricError = true;
        if (lyricHeaderGroup != null) {
            lyricHeaderGroup.setVisibility(View.GONE);
            lyricTitleText.setText("");
            lyricArtistText.setText("");
            lyricistText.setText("");
            composerHeaderText.setText("");
        }
        if (lyricErrorGroup != null) {
            lyricErrorGroup.setVisibility(View.VISIBLE);
        }
        if (lyricErrorMessageText != null) {
            if (noLyricFile) {
                lyricErrorMessageText.setVisibility(View.GONE);
            } else {
                lyricErrorMessageText.setVisibility(View.VISIBLE);
            }
        }
        if (errorTitleText != null) {
            if (noLyricFile) {
                errorTitleText.setText(R.string.player_lyric_msg_error_title_1);
            } else {
                errorTitleText.setText(R.string.player_lyric_msg_error_title_2);
            }
            errorTitleText.setVisibility(View.VISIBLE);
        }
        if (errorMessageText != null) {
            errorMessageText.setVisibility(View.GONE);
        }
        if (connectButton != null) {
            connectButton.setVisibility(View.GONE);
        }
        if (reconnectButton != null) {
            reconnectButton.setVisibility(View.GONE);
        }
        if (portraitLyricView != null) {
            portraitLyricView.setVisibility(View.GONE);
        }
        if (writerGroup != null) {
            writerGroup.setAnimation(null);
            writerGroup.setVisibility(View.GONE);
        }
        if (landscapeLyricView != null) {
            landscapeLyricView.setVisibility(View.GONE);
        }
        if (lyricLoadingGroup != null) {
            lyricLoadingGroup.setVisibility(View.GONE);
        }
        // Clearing the text and disabling the toggle in its checked (off) state keeps the
        // landscape lyric switch from showing empty lyrics.
        lyricsText = "";
        lyricToggle.setEnabled(false);
        lyricToggle.setChecked(true);
    }

    /**
     * The label shows the name from MediaUtils.getVideoName, while trackTitle and the preference
     * hold the raw value used by the lyric search.
     */
    private void setTrackTitle(String value) {
        Logger.logDebug(TAG, "Title : " + value);
        SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(
                appContext).edit();
        titleText.setText(MediaUtils.getVideoName(appContext, value));
        // For an empty title, trackTitle gets the unknown-video string but the preference key is
        // removed, so loadLyrics reads "" and does not search.
        if (TextUtils.isEmpty(value)) {
            trackTitle = appContext.getString(R.string.unknown_video);
            prefsEdit.remove("last_track_title");
        } else {
            trackTitle = value;
            prefsEdit.putString("last_track_title", trackTitle);
        }
        prefsEdit.commit();
    }

    /**
     * Works like setTrackTitle for the artist: MediaUtils formats the label, the raw value is
     * stored, and an empty value removes the key.
     */
    private void setTrackArtist(String value) {
        Logger.logDebug(TAG, "ArtistName : " + value);
        SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(
                appContext).edit();
        artistText.setText(MediaUtils.getArtistName(appContext, value));
        if (TextUtils.isEmpty(value)) {
            artistName = appContext.getString(R.string.unknown_artist);
            prefsEdit.remove("last_track_artist");
        } else {
            artistName = value;
            prefsEdit.putString("last_track_artist", artistName);
        }
        prefsEdit.commit();
    }

    /**
     * Handles a prepared video: either repeats the last skip on the matching device, or shows the
     * new track's data, picks the time format, loads lyrics and applies a saved position.
     */
    private void handleVideoLoaded(VideoEvent event) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                appContext).edit();
        // The "video_play_from_file" flag is cleared on every prepared video; the EVENT_ERROR
        // branch of onEvent checks it.
        prefs.remove("video_play_from_file").commit();
        int width = event.getWidth();
        int height = event.getHeight();
        // On F-05E a video without a frame size after a skip gets the skip repeated
        if (isF05EDevice && pendingSkip > Values.PENDING_SKIP_NONE
                && (width <= 0 || height <= 0)) {
            // PREV repeats prevTrack and NEXT repeats nextTrack; the flag is then cleared so the
            // repeat happens once.
            if (pendingSkip == Values.PENDING_SKIP_PREV) {
                videoPlayer.prevTrack();
            } else {
                videoPlayer.nextTrack();
            }
            pendingSkip = Values.PENDING_SKIP_NONE;
        } else {
            // A saved position applies only to the same track id; for any other track it is reset
            // so playback starts at 0.
            if (!TextUtils.equals(event.getTrackId(), lastTrackId)) {
                lastPlayTime = 0;
            }
            // Title and artist are stored before loadLyrics, which reads them from preferences.
            setTrackTitle(event.getTitle());
            setTrackArtist(event.getArtist());
            // Bar units are milliseconds, so progress matches getCurrentTime and seekTo.
            playTimeSeekBar.setMax(event.getTotalTime());
            if (Values.DATE_HOUR <= event.getTotalTime()) {
                timeFormat = HOUR_MINUTE_SECOND_FORMAT;
            } else {
                timeFormat = MINUTE_SECOND_FORMAT;
            }
            updateModeIcons();
            loadLyrics(true);
            // The saved position is used once and then zeroed, so a later prepare of the same
            // track starts at 0.
            if (lastPlayTime > Values.INITIAL_PLAY_POSITION) {
                videoPlayer.seekTo(lastPlayTime);
                lastPlayTime = 0;
            }
            // Undoes the hiding done in onConfigurationChanged on API levels below 14.
            if (Build.VERSION.SDK_INT < 14) {
                hideSkipButtons = false;
                playerGroup.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clicks act fully only while the controls are visible; while hidden, the first tap mostly
     * brings them back. Every click ends in showControls, which restarts the hide timer.
     */
    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (controlsVisible) {
                switch (id) {
                    // A ToggleButton has already flipped its checked state before this listener
                    // runs, so checked here means the user just asked to pause.
                    case R.id.video_button_play_and_pause:
                        pendingSkip = Values.PENDING_SKIP_NONE;
                        if (playPauseToggle.isChecked()) {
                            videoPlayer.pause();
                        } else {
                            videoPlayer.play();
                            playerGroup.setVisibility(View.VISIBLE);
                            hideSkipButtons = false;
                        }
                        break;
                    case R.id.video_button_prev:
                        // pendingSkip records the direction so handleVideoLoaded can repeat it
                        // when needed.
                        pendingSkip = Values.PENDING_SKIP_PREV;
                        videoPlayer.prevTrack();
                        playerGroup.setVisibility(View.VISIBLE);
                        break;
                    case R.id.video_button_next:
                        pendingSkip = Values.PENDING_SKIP_NEXT;
                        videoPlayer.nextTrack();
                        playerGroup.setVisibility(View.VISIBLE);
                        break;
                    case R.id.video_image_backpage:
                        closeActivity();
                        break;
                    case R.id.video_button_lyric:
                        // Checked means lyrics off; turning them on shows the writer group and
                        // landscape lyrics only when lyric text exists.
                        if (lyricToggle.isChecked()) {
                            lyricsEnabled = false;
                            writerGroup.setAnimation(null);
                            writerGroup.setVisibility(View.GONE);
                            landscapeLyricView.setVisibility(View.GONE);
                        } else {
                            lyricsEnabled = true;
                            if (!TextUtils.isEmpty(lyricsText)) {
                                writerGroup.setVisibility(View.VISIBLE);
                                landscapeLyricView.setVisibility(View.VISIBLE);
                            } else {
                                writerGroup.setVisibility(View.GONE);
                                landscapeLyricView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case R.id.video_button_repeat:
                        toggleRepeat();
                        break;
                    case R.id.video_button_shuffle:
                        toggleShuffle();
                        break;
                }
            } else {
                switch (id) {
                    // The toggle flipped itself on click, so setting the opposite value undoes it
                    // and a tap on hidden controls leaves play state unchanged.
                    case R.id.video_button_play_and_pause:
                        pendingSkip = Values.PENDING_SKIP_NONE;
                        playPauseToggle.setChecked(playPauseToggle.isChecked() ? false
                                : true);
                        break;
                }
            }
            // Checked whether or not the controls are visible: connect marks the request as
            // user-made and then falls through to reconnect, and both reload lyrics.
            switch (id) {
                case R.id.video_lyric_button_connect:
                    lyricUserRequested = true;
                case R.id.video_lyric_button_reconnect:
                    loadLyrics(true);
                    break;
            }
            showControls();
        } catch (NullPointerException e) {
            Logger.logErrorException(TAG, e);
        }
    }

    /**
     * Arguments must be present and hold the track id array; the shuffle path plays the whole list
     * with shuffle on, the other applies saved modes and starts at the given index with the saved
     * track and position.
     */
    private void setupPlayer() {
        Bundle args = getArguments();
        int startIndex = args.getInt(Values.ARG_INDEX, 0);
        boolean shuffleStart = args.getBoolean(Values.ARG_SHUFFLE, false);
        String[] trackIds = args.getStringArray(Values.ARG_LIST);
        List<String> trackIdList = toList(trackIds);
        if (shuffleStart) {
            // On the shuffle path the modes are set in the fields only; applyPlayMode is not
            // called, so VideoView gets no applyModes and nothing is stored.
            repeatMode = args.getInt(Values.ARG_MODE_REPEAT, RepeatMode.REPEAT_NO);
            shuffleMode = ShuffleMode.SHUFFLE_ALL_ON;
            videoPlayer.playFromList(trackIdList);
        } else {
            repeatMode = args.getInt(Values.ARG_MODE_REPEAT, RepeatMode.REPEAT_NO);
            shuffleMode = args.getInt(Values.ARG_MODE_SHUFFLE,
                    ShuffleMode.SHUFFLE_ALL_OFF);
            applyPlayMode(repeatMode, shuffleMode);
            videoPlayer.playFromListAt(trackIdList, startIndex, lastTrackId, lastPlayTime);
        }
    }

    /**
     * Cycles NO → SINGLE → ALL → NO; an unknown value is left as it is before applyPlayMode.
     */
    private void toggleRepeat() {
        switch (repeatMode) {
            case RepeatMode.REPEAT_NO:
                repeatMode = RepeatMode.REPEAT_SINGLE;
                break;
            case RepeatMode.REPEAT_SINGLE:
                repeatMode = RepeatMode.REPEAT_ALL;
                break;
            case RepeatMode.REPEAT_ALL:
                repeatMode = RepeatMode.REPEAT_NO;
                break;
        }
        applyPlayMode(repeatMode, shuffleMode);
    }

    /**
     * Flips between OFF and ON; any other value stays unchanged.
     */
    private void toggleShuffle() {
        switch (shuffleMode) {
            case ShuffleMode.SHUFFLE_ALL_OFF:
                shuffleMode = ShuffleMode.SHUFFLE_ALL_ON;
                break;
            case ShuffleMode.SHUFFLE_ALL_ON:
                shuffleMode = ShuffleMode.SHUFFLE_ALL_OFF;
                break;
        }
        applyPlayMode(repeatMode, shuffleMode);
    }

    /**
     * Pushes the modes to the player, refreshes the icons and stores each mode with its own
     * commit.
     */
    private void applyPlayMode(int repeat, int shuffle) {
        videoPlayer.applyModes(repeat, shuffle);
        updateModeIcons();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        prefs.edit().putInt("last_video_mode_repeat", repeat).commit();
        prefs.edit().putInt("last_video_mode_shuffle", shuffle).commit();
    }

    /**
     * Any unknown mode value falls back to the "not" icon for repeat and for shuffle.
     */
    private void updateModeIcons() {
        switch (repeatMode) {
            case RepeatMode.REPEAT_NO:
                repeatImage
                        .setImageResource(R.drawable.ic_player_repeat_not_selector);
                break;
            case RepeatMode.REPEAT_SINGLE:
                repeatImage
                        .setImageResource(R.drawable.ic_player_repeat_single_selector);
                break;
            case RepeatMode.REPEAT_ALL:
                repeatImage
                        .setImageResource(R.drawable.ic_player_repeat_all_selector);
                break;
            default:
                repeatImage
                        .setImageResource(R.drawable.ic_player_repeat_not_selector);
                break;
        }
        switch (shuffleMode) {
            case ShuffleMode.SHUFFLE_ALL_OFF:
                shuffleImage
                        .setImageResource(R.drawable.ic_player_shuffle_not_selector);
                break;
            case ShuffleMode.SHUFFLE_ALL_ON:
                shuffleImage
                        .setImageResource(R.drawable.ic_player_shuffle_selector);
                break;
            default:
                shuffleImage
                        .setImageResource(R.drawable.ic_player_shuffle_not_selector);
                break;
        }
    }

    /**
     * Both times are in milliseconds; they are printed as clock times from local midnight, elapsed
     * on the left and remaining with a minus sign on the right.
     */
    private void updateTimeText(int currentPosition, int totalTime) {
        if (totalTimeText != null && playTimeText != null && timeFormat != null) {
            // Truncate both times to whole seconds
            int currentTime = new BigDecimal(String.valueOf(currentPosition))
                    .setScale(-3, BigDecimal.ROUND_DOWN).intValue();
            int totalTimeInt = new BigDecimal(String.valueOf(totalTime))
                    .setScale(-3, BigDecimal.ROUND_DOWN).intValue();
            // Hour, minute and second are zeroed, so adding a whole-second offset moves only those
            // fields and the format prints the offset.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            Date playTime = calendar.getTime();
            Date remainTime = calendar.getTime();
            // Example: 65000 ms in mm:ss gives "01:05"; with a total of 200999 ms truncated to
            // 200000 ms, 135000 ms remain and the right text reads "-02:15".
            playTime.setTime(playTime.getTime() + currentTime);
            playTimeText.setText(timeFormat.format(playTime));
            int remainMilliseconds = totalTimeInt - currentTime;
            // When the position is past the total, the remaining text is not updated.
            if (remainMilliseconds >= 0) {
                remainTime.setTime(remainMilliseconds + remainTime.getTime());
                totalTimeText.setText("-" + timeFormat.format(remainTime));
            }
        }
    }

    /**
     * Zero or below selects the muted icon; any positive step uses the normal one.
     */
    protected void updateVolumeIcon(int progress) {
        if (progress <= 0) {
            volumeImage.setImageResource(R.drawable.icon_play_volume_zero);
        } else {
            volumeImage.setImageResource(R.drawable.icon_play_volume);
        }
    }

    /**
     * Fades in the three control groups, and the writer group when landscape lyrics are on,
     * enables the seek bars and restarts the hide timer; does nothing while a fade-out runs.
     */
    private void showControls() {
        if (!controlsHiding) {
            controlsShown = true;
            // The running animation of bottomGroup is cancelled; one fade-in instance is then
            // shared by all groups.
            Animation anim = bottomGroup.getAnimation();
            if ((anim != null)) {
                anim.cancel();
            }
            anim = AnimationUtils.loadAnimation(appContext, R.anim.fade_in);
            topGroup.startAnimation(anim);
            controlsGroup.startAnimation(anim);
            bottomGroup.startAnimation(anim);
            if (lyricsEnabled && lyricToggle.isEnabled() && lyricToggle.isChecked() == false) {
                writerGroup.startAnimation(anim);
            }
            controlsVisible = true;
            volumeSeekBar.setEnabled(true);
            playTimeSeekBar.setEnabled(true);
            // hideSkipButtons chooses INVISIBLE over GONE so the layout keeps its spacing.
            if (hideSkipButtons == false) {
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
                prevButton.setVisibility(View.INVISIBLE);
            }
            // Removing the old message first means the 5000 ms delay always counts from the latest
            // call.
            uiHandler.removeMessages(Values.Handler.HIDE_CONTROLS);
            uiHandler.sendEmptyMessageDelayed(Values.Handler.HIDE_CONTROLS, Values.DELAY_HIDE_CONTROL);
        }
    }

    /**
     * Starts the fade-out unless one is already running or a touch is held; controls stay usable
     * until the animation ends.
     */
    private void hideControls() {
        if (!controlsHiding && !touching) {
            controlsHiding = true;
            controlsShown = false;
            Animation anim = controlsGroup.getAnimation();
            if ((anim != null)) {
                anim.cancel();
            }
            anim = AnimationUtils.loadAnimation(appContext, R.anim.fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                // State is set only when the fade ends, so controlsVisible stays true during the
                // fade and a tap then still counts as a visible click.
                @Override
                public void onAnimationEnd(Animation animation) {
                    controlsHiding = false;
                    controlsVisible = false;
                    volumeSeekBar.setEnabled(false);
                    playTimeSeekBar.setEnabled(false);
                    topGroup.setVisibility(View.INVISIBLE);
                    controlsGroup.setVisibility(View.INVISIBLE);
                    bottomGroup.setVisibility(View.INVISIBLE);
                }
            });
            topGroup.startAnimation(anim);
            controlsGroup.startAnimation(anim);
            bottomGroup.startAnimation(anim);
            if (lyricsEnabled && lyricToggle.isEnabled()
                    && !lyricToggle.isChecked()) {
                writerGroup.startAnimation(anim);
            }
        }
    }

    /**
     * A tap on the player or control group toggles the controls and consumes it; drags on the seek
     * bars keep the controls up; everything else goes to the window's decor view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        int action = event.getAction();
        int id = view.getId();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Set for every ACTION_DOWN and cleared again below for the player and controls group,
            // so only presses elsewhere block hideControls.
            touching = true;
            switch (id) {
            case R.id.video_player:
            case R.id.video_group_controls:
                touching = false;
                uiHandler.removeMessages(Values.Handler.HIDE_CONTROLS);
                if (controlsVisible) {
                    // With the controls up, a tap hides them at once instead of waiting for the
                    // timer.
                    uiHandler.sendEmptyMessage(Values.Handler.HIDE_CONTROLS);
                } else {
                    showControls();
                }
                return true;
            // Returning false lets the seek bar handle the press itself.
            case R.id.video_seek_play_time:
                showControls();
                return result;
            case R.id.video_seek_volume:
                showControls();
                return getActivity().getWindow().getDecorView().onTouchEvent(event);
            default:
                return getActivity().getWindow().getDecorView().onTouchEvent(event);
            }
        // Only ACTION_UP and unlisted actions reach the forward to the decor view at the end;
        // ACTION_DOWN and ACTION_MOVE always return inside their own cases.
        case MotionEvent.ACTION_UP:
            touching = false;
            break;
        // A drag on the play-time bar keeps calling showControls, which pushes the hide timer
        // back.
        case MotionEvent.ACTION_MOVE:
            switch (id) {
            case R.id.video_seek_play_time:
                showControls();
                return result;
            default:
                return getActivity().getWindow().getDecorView().onTouchEvent(event);
            }
        default:
            break;
        }
        result = getActivity().getWindow().getDecorView().onTouchEvent(event);
        return result;
    }

    /**
     * Swaps the progress drawable to a highlighted one while the user drags and back on release,
     * copying the old bounds because a new drawable has none.
     */
    private final SeekBar.OnSeekBarChangeListener playTimeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Rect bounds = seekBar.getProgressDrawable().getBounds();
            seekBar.setProgressDrawable(getResources().getDrawable(
                    R.drawable.seekbar_progress_horizontal));
            seekBar.getProgressDrawable().setBounds(bounds);
            // The seek is applied only if the controls were visible at release; otherwise the
            // thumb stays wherever it was dragged.
            if (controlsVisible) {
                userSeeking = false;
                videoPlayer.seekTo(seekBar.getProgress());
                showControls();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // userSeeking is only set when the drag starts with the controls visible, so
            // handleProgress keeps moving the thumb otherwise.
            if (controlsVisible) {
                userSeeking = true;
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (fromUser) {
                Rect bounds = seekBar.getProgressDrawable().getBounds();
                seekBar.setProgressDrawable(getResources().getDrawable(
                        R.drawable.seekbar_progress_horizontal_on));
                seekBar.getProgressDrawable().setBounds(bounds);
            }
        }

    };

    /**
     * Called for each position event; updates time texts and the bar, and marks a pending NEXT
     * skip when less than one second is left.
     */
    private void handleProgress(VideoEvent event) {
        int totalTime = event.getTotalTime();
        int currentTime = event.getCurrentTime();
        if (totalTime > 0) {
            // A fallback for position events arriving before handleVideoLoaded has chosen the
            // format.
            if (timeFormat == null) {
                if (Values.DATE_HOUR <= totalTime) {
                    timeFormat = HOUR_MINUTE_SECOND_FORMAT;
                } else {
                    timeFormat = MINUTE_SECOND_FORMAT;
                }
            }
            updateTimeText(currentTime, totalTime);
            if (userSeeking == false) {
                playTimeSeekBar.setProgress(currentTime);
            }
        }
        // This check also runs when totalTime is 0; with current at 0, 0 - 0 < 1000 sets the
        // pending skip too.
        if (totalTime - currentTime < 1000) {
            pendingSkip = Values.PENDING_SKIP_NEXT;
        }
    }

    /**
     * Volume changes are applied live while dragging; on release with hidden controls the bar
     * jumps back to the system volume.
     */
    private final SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // At release the controls may have faded during the drag; the bar is then reset from
            // AudioManager and nothing is written.
            if (!controlsVisible) {
                volumeSeekBar.setProgress(audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
            } else {
                // FLAG_REMOVE_SOUND_AND_VIBRATE asks for no feedback sound or vibration; the text
                // shows the volume read back from AudioManager.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        seekBar.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                volumeSeekBar.setProgress(seekBar.getProgress());
                volumeText.setText(String.valueOf(audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC)));
                updateVolumeIcon(seekBar.getProgress());
                showControls();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (fromUser) {
                // showControls runs first and sets controlsVisible unless a fade-out is running,
                // so a drag during the fade changes nothing.
                showControls();
                if (controlsVisible) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    volumeText.setText(String.valueOf(audioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC)));
                    updateVolumeIcon(seekBar.getProgress());
                }
            }
        }
    };

    /**
     * Reacts to ACTION_AUDIO_BECOMING_NOISY by pausing and, when the "key_volume_control"
     * preference and SessionState allow, muting the music stream and updating the volume views.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                }
                if (audioManager != null && volumeSeekBar != null
                        && volumeText != null) {
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(appContext);
                    if (prefs.getBoolean("key_volume_control", true)
                            && SessionState.isPlaying()) {
                        // Flag 0 sets the volume without showing system volume UI.
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC, 0, 0);
                        volumeSeekBar.setProgress(audioManager
                                .getStreamVolume(AudioManager.STREAM_MUSIC));
                        volumeText.setText(String.valueOf(audioManager
                                .getStreamVolume(AudioManager.STREAM_MUSIC)));
                        updateVolumeIcon(0);
                    }
                }
            }
        }
    };

    /**
     * Back closes the activity; volume keys only update the on-screen bar while playing, and false
     * is returned so the key still reaches the system, which changes the actual volume.
     */
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
        }
        if (videoPlayer.isPlaying()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    int currentVolume = audioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioManager
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // The view predicts the system's one-step change: from 7 with a maximum of 15
                    // it shows 8, and at the maximum it stays.
                    if (currentVolume < maxVolume) {
                        currentVolume += 1;
                        volumeSeekBar.setProgress(currentVolume);
                        volumeText.setText(String.valueOf(currentVolume));
                        updateVolumeIcon(currentVolume);
                    }
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    int currentVolume = audioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    // At 0 nothing changes, so the bar never goes negative.
                    if (currentVolume > 0) {
                        currentVolume -= 1;
                        volumeSeekBar.setProgress(currentVolume);
                        volumeText.setText(String.valueOf(currentVolume));
                        updateVolumeIcon(currentVolume);
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * May be called off the UI thread; the work is posted to uiHandler and skipped once the
     * activity is gone or finishing.
     */
    @Override
    public void onEvent(final VideoEvent event) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((getActivity() != null) && (!getActivity().isFinishing())) {
                    // Event 7 is the periodic position update and is not logged
                    if (event.getEvent() != VideoEvent.EVENT_CHANGED_SEEK_TIME) {
                        Logger.logDebug(TAG, "onVideoEvent()" + String.valueOf(event));
                    }

                    switch (event.getEvent()) {
                    // Handled the same way as EVENT_CHANGED_MODE: the modes are taken from the
                    // event and the icons refreshed.
                    case 1:
                        repeatMode = event.getModeRepeat();
                        shuffleMode = event.getModeShuffle();
                        updateModeIcons();
                        break;
                    case VideoEvent.EVENT_PLAY:
                        // The toggle's checked state is the paused state.
                        if (event.isPlaying()) {
                            playPauseToggle.setChecked(false);
                        } else {
                            playPauseToggle.setChecked(true);
                        }
                        break;
                    case VideoEvent.EVENT_PREPARED:
                        // A search for the previous video is cancelled so its result cannot fill
                        // the lyric area for the new one.
                        if (lyricClient != null) {
                            lyricClient.cancel();
                        }
                        handleVideoLoaded(event);
                        break;
                    case VideoEvent.EVENT_PLAYED:
                        // Playback stopped buffering: the blink ends with the time text left
                        // visible, and the volume views are resynced from the system.
                        uiHandler.removeMessages(Values.Handler.BLINK_AT_BUFFERRING);
                        playTimeText.setVisibility(View.VISIBLE);
                        playPauseToggle.setChecked(false);
                        syncVolumeFromSystem();
                        break;
                    case VideoEvent.EVENT_PAUSED:
                        // Removing first avoids two blink chains; the message then starts one at
                        // once.
                        uiHandler.removeMessages(Values.Handler.BLINK_AT_BUFFERRING);
                        uiHandler.sendEmptyMessage(Values.Handler.BLINK_AT_BUFFERRING);
                        playPauseToggle.setChecked(true);
                        break;
                    case VideoEvent.EVENT_STOPPED:
                        // A stop finishes the activity through clearBackStack.
                        playPauseToggle.setChecked(true);
                        clearBackStack();
                        break;
                    case VideoEvent.EVENT_CHANGED_SEEK_TIME:
                        // Position events stop the blink only while playing, so a paused video
                        // keeps blinking.
                        if (videoPlayer.isPlaying()) {
                            uiHandler.removeMessages(Values.Handler.BLINK_AT_BUFFERRING);
                        }
                        handleProgress(event);
                        break;
                    case VideoEvent.EVENT_CHANGED_MODE:
                        repeatMode = event.getModeRepeat();
                        shuffleMode = event.getModeShuffle();
                        updateModeIcons();
                        break;
                    case VideoEvent.EVENT_RESTART:
                        // The toast goes through the handler queue; the activity is finished right
                        // after.
                        Message.obtain(uiHandler, Values.Handler.TOAST,
                                appContext.getString(R.string.video_restart))
                                .sendToTarget();
                        clearBackStack();
                        break;
                    case VideoEvent.EVENT_ERROR: {
                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(appContext);
                        // The "video_play_from_file" key is removed on each prepared video, so its
                        // presence means this error came before a file was prepared; the session
                        // is reset and a short unsupported message is shown.
                        if (prefs.getString("video_play_from_file", null) != null) {
                            prefs.edit().remove("video_play_from_file").commit();
                            SessionState.reset();
                            Message.obtain(uiHandler, Values.Handler.TOAST,
                                    appContext.getString(R.string.player_msg_unsupported))
                                    .sendToTarget();
                        } else {
                            Message.obtain(uiHandler, Values.Handler.TOAST_LONG,
                                    appContext.getString(R.string.video_error))
                                    .sendToTarget();
                        }
                        clearBackStack();
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        });
    }

    /**
     * Play mode constants.
     */
    private static final class RepeatMode {
        /**
         * Repeat codes 0 to 2, cycled by toggleRepeat and passed to VideoView.applyModes.
         */
        private static final int REPEAT_NO = 0;
        private static final int REPEAT_SINGLE = 1;
        private static final int REPEAT_ALL = 2;
    }

    /**
     * Shuffle codes 10 and 11, a range that does not overlap the repeat codes.
     */
    private static final class ShuffleMode {
        private static final int SHUFFLE_ALL_OFF = 10;
        private static final int SHUFFLE_ALL_ON = 11;
    }

    /**
     * Handler messages, argument keys and other values.
     */
    private static final class Values {
        /**
         * The what codes handled by uiHandler.
         */
        static final class Handler {
            private static final int TOAST = 1;
            private static final int TOAST_LONG = 2;
            private static final int BLINK_AT_BUFFERRING = 3;
            private static final int HIDE_CONTROLS = 4;
        }

        /**
         * Argument keys read by setupPlayer.
         */
        private static final String ARG_INDEX = "index";
        private static final String ARG_SHUFFLE = "shuffle";
        private static final String ARG_LIST = "track_id_list";
        private static final String ARG_MODE_SHUFFLE = "mode_shuffle";
        private static final String ARG_MODE_REPEAT = "mode_repeat";
        private static final int INITIAL_PLAY_POSITION = 0;
        /**
         * PREV and NEXT are above NONE, which handleVideoLoaded checks with a greater-than test.
         */
        private static final int PENDING_SKIP_NONE = 0;
        private static final int PENDING_SKIP_PREV = 1;
        private static final int PENDING_SKIP_NEXT = 2;
        /**
         * Milliseconds from showControls to the automatic hide.
         */
        private static final long DELAY_HIDE_CONTROL = 5000L;
        private static final int DEFAULT_GRID_SIZE = 10;
        /**
         * One hour in milliseconds, the threshold for the hours format.
         */
        private static final long DATE_HOUR = 3600000L;
    }

    /**
     * Copies the array in order into a new ArrayList; a null array throws on its length.
     */
    private static List<String> toList(String[] trackIds) {
        ArrayList<String> out = new ArrayList<String>(trackIds.length);
        for (String trackId : trackIds) {
            out.add(trackId);
        }
        return out;
    }

    /**
     * The service is fetched again and the current volume written back with flag 0, so the stream
     * and the volume views agree after playback starts.
     */
    private void syncVolumeFromSystem() {
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        volumeSeekBar.setProgress(currentVolume);
        volumeText.setText(String.valueOf(currentVolume));
        updateVolumeIcon(currentVolume);
    }

    /**
     * Finishes the hosting VideoActivity.
     */
    @Override
    public void clearBackStack() {
        ((VideoActivity) getActivity()).finish();
    }

    /**
     * The title comes from a string resource, while hasTitle below returns false.
     */
    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_player_title);
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

    /**
     * Portrait is requested before finishing the activity.
     */
    private void closeActivity() {
        Activity activity = getActivity();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (activity != null) {
            activity.finish();
        }
    }
}
