/*
 * Shows a media player over the lock screen: the track title, album art, a clock and date, play,
 * pause, previous and next buttons, and a drag handle that closes the screen when slid to the
 * right end. onCreate binds MediaService and builds the views. Once the binder connects, a
 * callback is registered, and the service's events drive updateDisplay on the UI thread. Button
 * taps send MediaServiceAction commands from short-lived background threads through the same
 * binder. onTouch moves the handle within the slider layout, snaps it back with an animation, or
 * vibrates and finishes after a delay. onDestroy undoes the window flags, the callback and the
 * binding.
 */
package jp.alvono.android.store;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever;
import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetrieverFactory;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.mediaservice.IMediaService;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.mediaservice.MediaServiceCallback;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.remote.LockScreenPreferences;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.view.CustomDigitalClock;

public class LockScreenPlayerActivity extends Activity implements OnClickListener, OnTouchListener {

    private static final String TAG = LockScreenPlayerActivity.class.getSimpleName();

    /**
     * Binder proxy for the media service; it is null until onServiceConnected and again after a
     * disconnect, so every use checks for null first.
     */
    private IMediaService service;
    /**
     * Slider layout bounds, read again on every touch event and used in the layout's parent
     * coordinates.
     */
    private int rightEdge = 0;
    private int leftEdge = 0;
    private int topEdge = 0;
    /**
     * Resting left edge of the handle, recorded on a touch while it is still zero and used as the
     * snap-back target.
     */
    private int handleHomeX = 0;
    /**
     * Set when the finger leaves the vertical focus range and the handle has already been sent
     * home, so later moves out of range do nothing until ACTION_UP or another action clears it.
     */
    private boolean restartFlag = false;
    /**
     * Last horizontal touch position seen, so moves that don't change x are skipped.
     */
    private int lastX = 0;

    /**
     * Twice the slider margin dimension, subtracted from the layout width to give the right-end
     * unlock threshold.
     */
    private int sliderMargin = 0;

    private ImageView jacketView;
    private TextView titleView;
    private ToggleButton playPauseButton;
    private RelativeLayout sliderLayout;
    private ImageView sliderHandle;
    private CustomDigitalClock timeClock;
    private CustomDigitalClock dayOfWeekClock;
    /**
     * Guards against registering the same callback twice if the connection is made again.
     */
    private boolean isCallbackRegistered = false;

    /**
     * Runs the delayed finish after an unlock; its queue is emptied in onDestroy.
     */
    private final Handler handler = new Handler();

    /**
     * Registers the event callback as soon as the binder arrives, and drops it when the service
     * process goes away.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = IMediaService.Stub.asInterface(binder);
            registerServiceCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            unregisterServiceCallback();
            service = null;
        }
    };

    /**
     * Runs on a binder thread, which is why updateDisplay hands its work to the UI thread.
     */
    private MediaServiceCallback.Stub serviceCallback = new MediaServiceCallback.Stub() {
        @Override
        public void onEvent(MediaServiceEvent event) throws RemoteException {
            // Only these event codes refresh the display; any other code is ignored.
            switch (event.getEvent()) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 99:
                    // Skips the refresh once the activity is closing, so views cleared in
                    // onDestroy are not touched.
                    if (!isFinishing()) {
                        updateDisplay(event);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_lock_screen);

        // BIND_AUTO_CREATE starts the service if needed; the binding is released in onDestroy.
        bindService(new Intent(this, MediaService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);

        // Lets the window show over the keyguard and keeps the screen on while it is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logDebug(TAG, "onStart()");
    }

    private void initView() {
        Logger.logDebug(TAG, "initView");
        // The dimension is doubled before use, so a 16 px margin yields a 32 px gap at the right
        // end.
        sliderMargin = getResources().getDimensionPixelSize(R.dimen.lock_screen_slider_margin);
        sliderMargin = sliderMargin * 2;
        findViewById(R.id.lock_screen_veil).setVisibility(View.GONE);
        jacketView = (ImageView) findViewById(R.id.lock_player_image_jacket);

        // The saved wallpaper is taken as a file path; if the file has gone, the stale preference
        // is cleared instead of showing a blank image.
        Uri uri = getWallpaperUri();
        ImageView wallpaperView = (ImageView) findViewById(R.id.lock_player_img_wallpaper);

        if (uri != null) {
            File file = new File(uri.getPath());

            if (file.exists()) {
                // On SDK 26 and lower the image is rotated by the angle the helper reads for that
                // file before it is shown.
                if (Build.VERSION.SDK_INT <= 26) {
                    wallpaperView.setRotation(AdvertisingHelper.getImageRotation(uri.getPath()));
                }
                wallpaperView.setImageURI(uri);
            } else {
                LockScreenPreferences.clearWallpaperUri(getApplicationContext());
            }
        }

        titleView = (TextView) findViewById(R.id.lock_player_title);
        playPauseButton = (ToggleButton) findViewById(R.id.player_button_play_and_pause);
        playPauseButton.setOnClickListener(this);
        findViewById(R.id.player_image_prev).setOnClickListener(this);
        findViewById(R.id.player_image_next).setOnClickListener(this);
        sliderLayout = (RelativeLayout) findViewById(R.id.slider_layout);

        sliderHandle = (ImageView) findViewById(R.id.lock_screen_slider_allow);
        sliderHandle.setOnTouchListener(this);
        timeClock = (CustomDigitalClock) findViewById(R.id.lock_screen_text_time);
        dayOfWeekClock = (CustomDigitalClock) findViewById(R.id.lock_screen_text_dayofweek);
        String colorType = LockScreenPreferences.getClockColorType(
                getApplicationContext());
        // Pink is the default, so a null or unrecognised colour type keeps pink.
        int color = getResources().getColor(R.color.clock_color_pink);
        if (TextUtils.equals(colorType, getString(R.string.color_pink))) {
            color = getResources().getColor(R.color.clock_color_pink);
        } else if (TextUtils.equals(colorType, getString(R.string.color_white))) {
            color = getResources().getColor(R.color.clock_color_white);
        } else if (TextUtils.equals(colorType, getString(R.string.color_gray))) {
            color = getResources().getColor(R.color.clock_color_gray);
        } else if (TextUtils.equals(colorType, getString(R.string.color_black))) {
            color = getResources().getColor(R.color.clock_color_black);
        }
        timeClock.setTextColor(color);
        dayOfWeekClock.setTextColor(color);
        timeClock.setFormat("HH:mm");
        dayOfWeekClock.setFormat("yyyy/MM/dd");
    }

    /**
     * Returns null when no wallpaper has been saved; otherwise the stored string is parsed as
     * given.
     */
    private Uri getWallpaperUri() {
        String savedUri = LockScreenPreferences.getWallpaperUri(getApplicationContext());
        Uri uri = null;

        if (savedUri != null) {
            uri = Uri.parse(savedUri);
        }

        return uri;
    }

    /**
     * Fills options with what BitmapFactory reads from the content stream, such as outWidth and
     * outHeight when inJustDecodeBounds is set. An open or read failure is logged and leaves
     * options unchanged, and the stream is always closed.
     */
    private void decodeUriBounds(final Uri uri, final BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.w(TAG, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Each button maps to one background command; ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.player_image_prev:
                skipPrevious();
                break;

            case R.id.player_button_play_and_pause:
                // The toggle's state has already flipped when onClick runs. Checked means the
                // button now asks to pause.
                if (playPauseButton.isChecked()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
                break;

            case R.id.player_image_next:
                skipNext();
                break;

            default:
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With nothing playing there is nothing to control, so the screen closes on
        // every resume.
        if (!SessionState.isPlaying()) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.logDebug(TAG, "onDestroy");
        super.onDestroy();
        setClocksSyncInvalidate(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterServiceCallback();
        unbindService(serviceConnection);
        timeClock = null;
        dayOfWeekClock = null;
        jacketView = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing before the binder exists or when already registered; a failed remote call
     * leaves the flag false, so the next connect tries again.
     */
    private void registerServiceCallback() {
        if (service == null || isCallbackRegistered) {
            return;
        }

        try {
            service.registerCallback(serviceCallback);
            isCallbackRegistered = true;
        } catch (RemoteException e) {
            Logger.logErrorException(TAG, e);
        }
    }

    /**
     * The flag is cleared even if the remote call fails, so a later connection can register again.
     */
    private void unregisterServiceCallback() {
        if (service == null) {
            return;
        }

        try {
            service.unregisterCallback(serviceCallback);
        } catch (RemoteException e) {
            Logger.logErrorException(TAG, e);
        }
        isCallbackRegistered = false;
    }

    /**
     * Back and Search are consumed, so neither can dismiss the lock screen; other keys return
     * false without calling super.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return false;
    }

    /**
     * Closes the lock screen when the user leaves it, for example with the Home key.
     */
    @Override
    protected void onUserLeaveHint() {
        finish();
    }

    /**
     * Refreshes the title, album art and play/pause state from one service event. Art comes from
     * the art embedded in the track file first, then from the album art path stored for the track
     * id, and last from the built-in placeholder image.
     */
    private void updateDisplay(final MediaServiceEvent event) {
        Logger.logDebug(TAG, "setDisplayInfo()");

        // Event callbacks arrive off the UI thread, and views may only be touched on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap thumbnail = null;

                String title = event.getTitle();
                String artist = event.getArtist();

                // The helper turns raw tag values into display names before they are joined as
                // "title - artist".
                title = MediaUtils.getTrackName(getApplicationContext(), title);
                artist = MediaUtils.getArtistName(getApplicationContext(), artist);

                titleView.setText(title + " - " + artist);
                // Clears the previous jacket first, so an old track's art never stays beside a new
                // title.
                jacketView.setImageDrawable(null);

                String trackPath = event.getTrackPath();

                if (!TextUtils.isEmpty(trackPath)) {
                    /*
                     * Get the album art from the file using the metadata retriever.
                     */
                    MetadataRetriever mmr = null;
                    try {
                        // The retriever is released in the finally block even if reading fails, so
                        // it cannot be left open.
                        mmr = MetadataRetrieverFactory.getInstance(getApplicationContext()).getRetriever(trackPath, true);
                        mmr.setDataSource(trackPath);
                        byte[] thumbailData = mmr.getAlbumArt();
                        String albumArt = MediaFileRemover.getMediaInfo(
                                getApplicationContext(), trackPath).getAlbumArt();

                        // When the file has no embedded art, thumbnail stays null and the track-id
                        // lookup below takes over.
                        if (thumbailData != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // First pass reads only the dimensions, from the embedded art bytes;
                            // no pixels are allocated.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(thumbailData, 0, thumbailData.length,
                                    options);
                            Log.d(TAG, "#2374-thumbnail#null--Height: "
                                    + options.outHeight + " Width: " + options.outWidth);
                            // Only art taller than 600 px is downsampled; at exactly 600 it
                            // decodes at full size.
                            if (options.outHeight > 600) {
                                options.inSampleSize = 5;
                            }
                            options.inJustDecodeBounds = false;
                            // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory for
                            // the jacket.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            thumbnail = BitmapFactory.decodeByteArray(thumbailData, 0,
                                    thumbailData.length, options);
                        }
                    } finally {
                        if (mmr != null) {
                            mmr.release();
                        }
                    }

                }

                if (thumbnail == null) {
                    String trackId = event.getTrackId();
                    // The id is parsed with Long.parseLong, so it must hold a decimal number.
                    if (!TextUtils.isEmpty(trackId)) {
                        // Obtain the album cover disc.
                        String artMediaKey = MediaFileRemover.getMediaInfoById(
                                getApplicationContext(),
                                Long.parseLong(trackId)).getAlbumArt();
                        if (!TextUtils.isEmpty(artMediaKey)) {
                            // A stored value beginning with "content" is read through the content
                            // resolver; anything else is treated as a file path.
                            if (artMediaKey.startsWith("content")) {
                                // Load the thumbnail picture.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                decodeUriBounds(Uri.parse(artMediaKey), options);
                                int sampleSize = 1;
                                // Here the cutoff is 600 px or more, so art exactly 600 px tall is
                                // sampled by 5 on this path but not on the others.
                                if (options.outHeight >= 600) {
                                    sampleSize = 5;
                                }
                                thumbnail = AdvertisingHelper.loadBitmap(getApplicationContext(),
                                        Uri.parse(artMediaKey), sampleSize, Bitmap.Config.RGB_565);
                            } else {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(artMediaKey, options);
                                Log.d(TAG, "#2374--thumbnail=null-Height: "
                                        + options.outHeight + " Width: " + options.outWidth);
                                if (options.outHeight > 600) {
                                    options.inSampleSize = 5;
                                }
                                options.inJustDecodeBounds = false;
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                thumbnail = BitmapFactory.decodeFile(artMediaKey, options);
                            }
                        }

                        // A failed decode on the track-id path falls back to the placeholder
                        // image.
                        if (thumbnail == null) {
                            thumbnail = BitmapFactory.decodeResource(
                                    getApplicationContext().getResources(),
                                    R.drawable.noimg_song);
                        }
                    }
                }

                // Also covers events with neither a track path nor a track id, where no lookup
                // happened.
                if (thumbnail != null) {
                    jacketView.setImageBitmap(thumbnail);
                } else {
                    jacketView.setImageResource(R.drawable.noimg_song);
                }
                /*
                 * Control the play/pause button
                 */
                try {
                    Logger.logDebug(TAG, "PlayerInfo.isPlaying() : "
                            + SessionState.isPlaying());
                    // Copies the field once, because the connection callbacks can set it to null
                    // at any time.
                    final IMediaService currentService = service;
                    if (currentService == null) {
                        // Without a binder the shared session state decides the button; checked,
                        // meaning paused, when nothing plays.
                        playPauseButton.setChecked(!SessionState.isPlaying());
                        return;
                    }
                    Logger.logDebug(TAG, "mService.isPlaying() : " + currentService.isActive());
                    // Unchecked while the service is active, so the next tap flips the toggle to
                    // checked and sends pause.
                    playPauseButton.setChecked(!currentService.isActive());
                } catch (RemoteException e) {
                    // A failed remote call falls back to the session state, as when no binder is
                    // held.
                    playPauseButton.setChecked(!SessionState.isPlaying());
                }

            }
        });
    }

    /**
     * Sends play from a new thread so the binder call never blocks the UI thread; with no binder
     * the tap is dropped.
     */
    private void startPlayback() {
        (new Thread() {
            public void run() {
                if (service != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.PLAY);
                        service.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends action code 2, from the pause branch of the toggle.
     */
    private void pausePlayback() {
        (new Thread() {
            public void run() {
                if (service != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.PAUSE);
                        service.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends the previous-track command the same way, on its own thread.
     */
    private void skipPrevious() {
        (new Thread() {
            public void run() {
                if (service != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.PREV_PLAY);
                        service.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends the next-track command the same way, on its own thread.
     */
    private void skipNext() {
        (new Thread() {
            public void run() {
                if (service != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.NEXT_PLAY);
                        service.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        }).start();
    }

    /**
     * Drags the handle along the slider. The handle is centred on the finger and clamped at the
     * home position and at the right-end threshold. On release, or once the handle reaches the
     * threshold, the screen vibrates and finishes after 100 ms. Otherwise the handle returns home
     * with an animation. Dragging more than 100 px above the slider's top sends the handle home
     * mid-gesture. Every event is consumed.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent evt) {
        /*
         * Show the handle as pressed.
         */
        sliderHandle.setPressed(true);
        /*
         * SeekBar range acquisition
         */
        rightEdge = sliderLayout.getRight();
        // Bounds are read on every event because layout may have changed since the last touch.
        leftEdge = sliderLayout.getLeft();
        topEdge = sliderLayout.getTop();
        /*
         * SeekBar button range and center points of the starting point of acquisition
         */
        if (handleHomeX == 0) {
            // Taken only while the value is zero, so later drags reuse the first resting position.
            handleHomeX = sliderHandle.getLeft();
        }

        // Touch x relative to the slider's left edge. With the layout at left 40 and a finger at
        // raw x 300, maxX is 260.
        int maxX = (int) evt.getRawX() - leftEdge;
        int maxY = (int) evt.getRawY();
        int handleWidth = sliderHandle.getWidth();

        // Centres the handle on the finger: with width 80 and maxX 260, the handle spans 220 to
        // 300.
        int handleLeft = maxX - handleWidth / 2;
        int handleRight = handleLeft + handleWidth;

        // Actions not listed, such as a cancel, fall to default and clear the restart flag.
        switch (evt.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The clocks stop redrawing in sync from the moment the handle is pressed until it
                // is released.
                setClocksSyncInvalidate(false);
                lastX = maxX;

                break;

            case MotionEvent.ACTION_UP:
                // The unlock test uses layout width minus the margin; with width 640 and
                // sliderMargin 32 the threshold is 608.
                sliderHandle.setPressed(false);
                /*
                 * Perform the unlock process to slide to the right end about
                 */
                if ((rightEdge - leftEdge - sliderMargin) <= sliderHandle.getRight()) {
                    /*
                     * Switching to the Unblock Screen Buttons prevented from being pushed
                     */
                    sliderHandle.setOnTouchListener(null);
                    /*
                     * Vibration
                     */
                    vibrateOnUnlock();
                    /*
                     * Locking at the end of a delay process release
                     */
                    handler.postDelayed(finishRunnable, 100);
                } else {
                    /*
                     * Processing scroll the seek bar button to the left end that you want to hold
                     * the original position
                     */
                    sliderHandle.layout(handleHomeX, sliderHandle.getTop(), handleHomeX + handleWidth, sliderHandle.getBottom());

                    // If a move has already sent the handle home and started its animation, no
                    // second animation runs on release.
                    if (!restartFlag) {
                        if (handleHomeX <= handleLeft) {
                            /*
                             * animation
                             */
                            sliderHandle.startAnimation(createSlideAnimation(handleLeft, handleHomeX));
                        }

                    }
                    // Cleared on every release that doesn't unlock, so the next drag starts fresh.
                    restartFlag = false;
                }
                // Runs on both branches of the release: the clocks resume sync after every lift.
                setClocksSyncInvalidate(true);
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves that change only y are skipped, so vertical jitter costs no layout pass.
                if (lastX == maxX) {
                    return true;
                }
                lastX = maxX;
                /*
                 * Process before slider starts sliding
                 */
                if (maxX <= (handleHomeX + handleWidth / 2)) {

                    // A finger left of the handle's resting centre keeps it pinned home: with home
                    // 20 and width 80, any maxX up to 60 does.
                    sliderHandle.layout(handleHomeX, sliderHandle.getTop(), handleHomeX + handleWidth, sliderHandle.getBottom());

                    return true;
                }
                // Sync stays off only once the handle has actually left home.
                setClocksSyncInvalidate(false);

                /*
                 * Nothing more to do once the handle has reached the right end
                 */
                if ((rightEdge - leftEdge - sliderMargin) <= sliderHandle.getRight()) {
                    return true;
                }
                // Turned off directly, without the closing check that setClocksSyncInvalidate
                // makes.
                timeClock.setSyncInvalidate(false);
                dayOfWeekClock.setSyncInvalidate(false);
                /*
                 * Perform processing in the lock on/off the screen release outside of the screen
                 * in the focus range.
                 */
                if (maxY < (topEdge - 100)) {
                    /*
                     * After to be out of focus range was moved it lock to As long as the process is
                     * not released and not activated until the focus
                     */
                    /*
                     * Process is deactivated if the seek bar is already moving in normal mode
                     */
                    if (restartFlag) {
                        Logger.logDebug(TAG, "mIsReStartFlag = " + restartFlag);
                        return true;
                    }
                    /*
                     * Processing scroll the seek bar button to the left end that you want to hold
                     * the original position
                     */
                    sliderHandle.layout(handleHomeX, sliderHandle.getTop(), handleHomeX + handleWidth, sliderHandle.getBottom());
                    // The animation runs only when the finger had the handle right of home, so
                    // there is a distance to slide back.
                    if (handleHomeX <= handleLeft) {
                        restartFlag =

                        true;
                        /*
                         * animation
                         */
                        sliderHandle.startAnimation(createSlideAnimation(handleLeft, handleHomeX));
                    }
                } else {
                    // Keeps the handle's vertical bounds so only its horizontal position changes.
                    int top = sliderHandle.getTop();
                    int bottom = sliderHandle.getBottom();
                    // Positions left of home are ignored, so the handle never moves past its
                    // resting spot.
                    if (handleHomeX <= handleLeft) {
                        // The finger has pushed past the threshold, so the handle is clamped: with
                        // a threshold of 608 and width 80 it sits at 528 to 608 before the unlock
                        // runs.
                        if ((rightEdge - leftEdge - sliderMargin) <= handleRight) {
                            sliderHandle.layout(rightEdge - leftEdge - sliderMargin - handleWidth,
                                    top, rightEdge - leftEdge - sliderMargin,
                                    bottom);
                            /*
                             * Switching to the Unblock Screen Buttons prevented from being pushed
                             */
                            sliderHandle.setOnTouchListener(null);
                            /*
                             * Vibration
                             */
                            vibrateOnUnlock();
                            /*
                             * Locking at the end of a delay process release
                             */
                            handler.postDelayed(finishRunnable, 100);
                        } else {
                            /*
                             * Re-layout the sliders within the screen
                             */
                            sliderHandle.layout(handleLeft, top, handleLeft + handleWidth, bottom);

                            // Checked again after the move, since the new layout can itself reach
                            // the threshold.
                            if ((rightEdge - leftEdge - sliderMargin) <= sliderHandle.getRight()) {
                                /*
                                 * Switching to the Unblock Screen Buttons prevented from being
                                 * pushed
                                 */
                                sliderHandle.setOnTouchListener(null);
                                /*
                                 * Vibration
                                 */
                                vibrateOnUnlock();
                                /*
                                 * Locking at the end of a delay process release
                                 */
                                handler.postDelayed(finishRunnable, 100);
                            }

                        }
                    }
                }
                // Move events always return here, so the default branch below never handles them.
                return true;
            // Clears the restart flag and resumes clock sync for any other action, such as a
            // cancel.
            default:
                restartFlag = false;
                setClocksSyncInvalidate(true);
        }

        return true;
    }

    /**
     * Skipped once the activity is closing or the clocks have been cleared in onDestroy.
     */
    private void setClocksSyncInvalidate(final boolean invalidate) {
        if (!isFinishing() && timeClock != null && dayOfWeekClock != null) {
            timeClock.setSyncInvalidate(invalidate);
            dayOfWeekClock.setSyncInvalidate(invalidate);
        }
    }

    /**
     * Posted 100 ms after an unlock, so the vibration starts before the window closes.
     */
    private final Runnable finishRunnable = new Runnable() {
        public void run() {
            LockScreenPlayerActivity.this.finish();
        }
    };

    /**
     * A 125 ms pulse; skipped when the system gives no vibrator service.
     */
    private void vibrateOnUnlock() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(125);
        }
    }

    /**
     * Animates the handle over 500 ms between the two x values. When it ends, the animation is
     * detached and the slider redrawn, but only if both views are still visible and the activity
     * isn't closing.
     */
    private Animation createSlideAnimation(final int fromX, final int toX) {
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(final Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(final Animation arg0) {
            }

            @Override
            public void onAnimationEnd(final Animation arg0) {

                if ((sliderHandle != null) && (sliderHandle.getVisibility() == View.VISIBLE)) {
                    sliderHandle.setAnimation(null);

                    if ((sliderLayout != null) && (sliderLayout.getVisibility() == View.VISIBLE) && !isFinishing()) {
                        /*
                         * Reflecting the animation
                         */
                        sliderLayout.invalidate();
                    }
                }

            }
        });
        animation.setDuration(500);
        return animation;
    }
}
