/*
 * Plays a list of video URLs in a SurfaceView through a Player built by PlayerFactory, and reports
 * each step to one VideoEventListener as a VideoEvent. A load runs playTrack, then setDataSource,
 * then prepare. onPrepared then starts playback at once, or surfaceChanged starts it once the
 * surface has been resized to the video. The private State value and the autoStart flag are shared
 * by every path. The dispatch methods set the state as they notify, so the order of setStatus and
 * dispatch calls matters. Completion moves to the next queued URL, and media keys and audio-focus
 * changes toggle play and pause.
 */
package jp.alvono.android.store.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.List;

import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.media.PlayerFactory;
import jp.alvono.android.store.media.player.Player;
import jp.alvono.android.store.mediaservice.playlist.QueueFactory;
import jp.alvono.android.store.mediaservice.playlist.QueueNavigator;

public class TrialVideoView extends SurfaceView implements
		Player.OnAudioFocusChangedListener,
		Player.OnBufferingUpdateListener,
		Player.OnCompletionListener,
		Player.OnErrorListener,
		Player.OnPreparedListener,
		Player.OnSeekCompleteListener,
		Player.OnVideoSizeChangedListener {

	private static final String TAG = TrialVideoView.class.getSimpleName();

	/**
	 * Message code for the position loop in handler, which re-posts itself every 50 ms while the
	 * player is playing.
	 */
	private static final int DISPLAY_CURRENT_POSITION = 1;// 再生位置取得
	private static final int TOAST = 0;
	/**
	 * Minimum gap in milliseconds between two accepted media-key presses.
	 */
	private static final int BLANK_TIME = 500;
	/**
	 * Time of the last accepted media-key press, or -1 before the first one; it is static, so all
	 * views share it.
	 */
	private static long sDownEventTime = -1;

	private VideoEventListener videoEventListener;
	private WindowManager windowManager;
	private boolean expandEnabled;
	private boolean expandable;
	private boolean expanded;
	/**
	 * Size reported by the player; onMeasure keeps the aspect from these, and surfaceChanged
	 * compares them with the surface size.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * Last size given by surfaceChanged; onPrepared starts playback at once only when it already
	 * equals the video size.
	 */
	private int surfaceWidth;
	private int surfaceHeight;
	private int baseWidth;
	private int baseHeight;
	/**
	 * Fill size from computeExpandSize, where the video covers the display. width and height below
	 * hold the fit size, where it lies inside the display. Both pairs are reported in prepared and
	 * size events.
	 */
	private int expandWidth;
	private int expandHeight;
	private int width;
	private int height;

	/**
	 * Lifecycle of the current player. PLAY is set by dispatchPlayEvent when a load begins.
	 */
	private enum State {
		IDLE,
		PLAY,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		PAUSED,
		STOPPED,
		PLAYBACK_COMPLETED
	}

	private Context context;
	private State state = State.IDLE; // プレイヤーのステータス
	private int currentTime;
	private int totalTime;

	private Player player;
	private PlayerFactory playerFactory;

	private SurfaceHolder surfaceHolder = null;

	private boolean autoStart; // 再生準備完了後自動start

	private boolean pausedByFocus; // onAudioFocusChanged経由でポーズしたか

	private String trackUrl;
	private String title;
	private String artist;
	private String album;

	private List<String> trackUrls;
	private QueueNavigator<String> playlist;
	private QueueFactory<String> playlistManager;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so toasts,
	 * the position loop and the posted runnables all run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TOAST:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case DISPLAY_CURRENT_POSITION:
				if (isPlaying()) {
					// The first message comes from dispatchStartedEvent and carries currentTime in
					// obj. Re-posted messages have a null obj, so the position is read from the
					// player.
					int p = msg.obj != null ?
							(Integer) msg.obj :
							player.getCurrentDuration();
					setCurrentTime(p);
					handler.sendEmptyMessageDelayed(DISPLAY_CURRENT_POSITION, 50);
				}
				break;
			default:
				break;
			}
		}
	};

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder,
				int format, final int w, final int h) { // サーフェス再設定
			Logger.logDebug(TAG, "surfaceChanged()");
			surfaceWidth = w;
			surfaceHeight = h;
			// Pairs with the setFixedSize call posted in onPrepared. When the resized surface
			// reaches the video size and the player is PREPARED, playback starts, or pause runs if
			// autoStart is off.
			if (player != null
					&& state == State.PREPARED
					&& videoWidth == w
					&& videoHeight == h) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (autoStart) {
							startPlayback();
						} else {
							pause();
						}
					}
				});
			}
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {  // サーフェス作成
			Logger.logDebug(TAG, "surfaceCreated()");
			// Only the first holder is kept; surfaceDestroyed clears it so the next surface can be
			// taken.
			if (surfaceHolder == null) {
				surfaceHolder = holder;
			}
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {  // サーフェス破棄
			Logger.logDebug(TAG, "surfaceDestroyed()");
			// After the player is released, setDataSource only logs until a new surface arrives.
			surfaceHolder = null;
			releasePlayer();
		}
	};

	public TrialVideoView(Context context) {
		super(context);
		init(context);
	}

	public TrialVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TrialVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		Logger.logDebug(TAG, "init()");
		this.context = context;
		playerFactory = PlayerFactory.getInstance(this.context);
		playlistManager = new QueueFactory<String>();
		windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		videoWidth = 0;
		videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        // The view is made focusable and asks for focus so that onKeyDown receives headset and
        // media keys.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
	}

	public void setOnVideoPlayListener(VideoEventListener videoEventListener) {
		this.videoEventListener = videoEventListener;
		// Sends the current snapshot at once, so a listener set after loading still learns the
		// track, the times and the queue position.
		dispatchInitEvent();
	}

	@Override
	protected void onWindowVisibilityChanged(int visible) {
		super.onWindowVisibilityChanged(0); // VISIBLEで固定
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!expandEnabled) {
			// getDefaultSize gives the spec size for AT_MOST and EXACTLY, and the video size for
			// UNSPECIFIED.
			int width = getDefaultSize(videoWidth, widthMeasureSpec);
			int height = getDefaultSize(videoHeight, heightMeasureSpec);
			if (videoWidth > 0 && videoHeight > 0) {
				// Letterboxes to the video aspect by cross-multiplying. For 640x360 video in
				// 1080x1920, 640*1920 is greater than 360*1080, so height becomes 360*1080/640 =
				// 607 and the result is 1080x607.
				if (videoWidth * height > videoHeight * width) {
					height = videoHeight * width / videoWidth;
				} else if (videoWidth * height < videoHeight * width) {
					width = videoWidth * height / videoHeight;
				}
			}
			setMeasuredDimension(width, height);
		} else {
			// Both branches write fields that computeExpandSize also fills and that later events
			// report.
			if (expanded) {
				expandWidth = baseWidth;
				expandHeight = baseHeight;
				setMeasuredDimension(expandWidth, expandHeight);
			} else {
				width = baseWidth;
				height = baseHeight;
				setMeasuredDimension(width, height);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Media keys are handled only once a player is prepared; in other states they go to the
		// default handling.
		if (state == State.STARTED
				|| state == State.PAUSED
				|| state == State.PREPARED
				|| state == State.PLAYBACK_COMPLETED) {
			SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(getContext());
			// The preference is read on every press, and it counts as on when missing.
			boolean headSet = pre.getBoolean("key_head_set", true);
			long nowTime = System.currentTimeMillis();
			Logger.logDebug(TAG, "nowtime :" + nowTime);
			// acceptKeyEvent runs only for media keys while the headset flag is on.
			if (headSet && isMediaKey(keyCode) && acceptKeyEvent(nowTime)) {
				switch (keyCode) {
				// Play, pause, play/pause and headset hook all toggle through playOrPause instead
				// of forcing one state.
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					playOrPause();
					return true;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					stop();
					return true;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					playNext();
					return true;
				}
			}
		}

		// Presses refused by the debounce, and keys not handled above, reach here.
		return super.onKeyDown(keyCode, event);
	}

	private static boolean isMediaKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			return true;
		}
		return false;
	}

	/**
	 * Debounce shared by every instance because the timestamp is static. The first press is always
	 * accepted. Later, a press is accepted only when 500 ms have passed since the last accepted
	 * press. Example: accept at 1000; a press at 1300 is rejected; a press at 1800 is accepted.
	 */
	private boolean acceptKeyEvent(long nowTime) {
		boolean ret = false;
		if (sDownEventTime == -1) {
			Logger.logDebug(TAG, "mDownEventTime == -1");
			sDownEventTime = nowTime;
			ret = true;
		} else {
			Logger.logDebug(TAG, "mDownEventTime + BLANK_TIME :" + (sDownEventTime + BLANK_TIME));
			if (nowTime < sDownEventTime + BLANK_TIME) {
				ret = false;
			} else {
				ret = true;
				sDownEventTime = nowTime;
			}
		}

		return ret;
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
		}
	}

	public void destroy() {
		Logger.logDebug(TAG, "destroy()");
		// Passing null drops every pending message and runnable, including the position loop and
		// the startPlaylist polling.
		handler.removeCallbacksAndMessages(null);
		resetPlayer();
		releasePlayer();
	}

	/**
	 * Synchronized so that state is read and written under one lock.
	 */
	private synchronized void setStatus(State s) {
		state = s;
	}

	private synchronized State getStatus() {
		return state;
	}

	private void setAutoStart(boolean autoStart) {
		Logger.logDebug(TAG, "setAutoStart()" + autoStart);
		this.autoStart = autoStart;
	}

	private void setPlaylist(QueueNavigator<String> mPlaylist) {
		this.playlist = mPlaylist;
	}

	private void setFileInfo(String trackUrl) {
		this.trackUrl = trackUrl;
	}

	public boolean isPlaying() {
		// A missing player, or any exception from it, counts as not playing.
		boolean ret = false;
		try {
			if (player != null) {
				ret = player.isPlaying();
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	private void playOrPause() {
		Logger.logDebug(TAG, "playOrPause()");
		if (isPlaying()) {
			pause();
		} else {
			play();
		}
	}

	/**
	 * Clears both times, which sends two time events, before loading. The play event reports
	 * autoStart as its playing flag.
	 */
	private void playTrack(String trackUrl) {
		Logger.logDebug(TAG, "play() trackUrl:" + trackUrl);
		setFileInfo(trackUrl);
		setTrackUrl(trackUrl);
		setCurrentTime(0);
		setTotalTime(0);
		setDataSource(trackUrl);
		dispatchPlayEvent();
	}

	private void setDataSource(final String url) {
		// Needs a surface. Without one, only a warning is logged: the state stays as it was and no
		// event is sent.
		if (surfaceHolder == null) {
			Logger.logWarning(TAG, "setDataSource()" + "mSurfaceHolder : " + surfaceHolder);
		} else {
			// The old player is reset and released before a new one replaces it.
			resetPlayer();
			releasePlayer();
			try {
				player = playerFactory.createPlayer(url);
			} catch (Exception e) {
				player = null;
				Logger.logWarningException(TAG, e);
			}
			// The factory picks a player for the URL. A null result, or an exception from it, ends
			// in an error event and no load.
			if (player == null) { // プレイヤー生成不可
				Logger.logWarning(TAG, "Player not found:" + url);
				dispatchErrorEvent();
			} else {
				player.setAudioFocusEnable(true);
				player.setOnAudioFocusChangedListener(this);
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.setOnSeekCompleteListener(this);
				player.setScreenOnWhilePlaying(true);
				player.setOnVideoSizeChangedListener(this);

				try {
					Logger.logDebug(TAG, player.getClass().getSimpleName() + ".setDataSource():" + url);
					player.setDisplay(surfaceHolder);
					// INITIALIZED is set before setDataSource so that the guard in prepare passes.
					// If setDataSource throws, the method returns with that state and an error
					// event.
					setStatus(State.INITIALIZED);
					player.setDataSource(Uri.parse(url));
				} catch (Exception e) {
					Logger.logWarningException(TAG, e);
					dispatchErrorEvent();
					return;
				}
				prepare();
			}
		}
	}

	private void prepare() {
		// Runs only right after a source is set. PREPARING is recorded before the call, and
		// completion arrives through onPrepared.
		if (getStatus() == State.INITIALIZED) {
			Logger.logDebug(TAG, "prepare()");
			try {
				setStatus(State.PREPARING);
				player.prepare();
			} catch (Exception e) {
				Logger.logWarningException(TAG, e);
				dispatchErrorEvent();
			}
		}
	}

	public void play() {
		Logger.logDebug(TAG, "play()");
		// autoStart is set first, so a player that is still preparing starts in onPrepared.
		setAutoStart(true);
		switch (getStatus()) {
		case PREPARED:
			startPlayback();
			break;
		case PAUSED:
			startPlayback();
			break;
		// A started track is reloaded from the start, as are IDLE, STOPPED, error and other
		// states.
		case STARTED:
			playTrack(trackUrl);
			break;
		default:
			playTrack(trackUrl);
			break;
		}
	}

	public void startPlaylist(final List<String> urls, final int index) {
		// Polls every 100 ms on the UI thread until a surface exists, then loads the track.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (surfaceHolder != null) {
					setTrackUrls(urls);
					playIndex(index);
				} else {
					handler.postDelayed(this, 100);
				}
			}
		}, 100);
	}

	public void pause() {
		Logger.logDebug(TAG, "pause()");
		setAutoStart(false);
		// pausedByFocus lets a focus loss pause the player. autoStart is cleared so that a prepare
		// still in progress does not start on its own.
		if (getStatus() == State.STARTED || pausedByFocus) {
			try {
				if (player != null) {
					setCurrentTime(player.getCurrentDuration());
					player.pause();
				}
			} catch (Exception e) {
				Logger.logWarningException(TAG, e);
			}
		}
		// Sent even when nothing was playing; it sets PAUSED and stops the position loop.
		dispatchPausedEvent();
	}

	public void stop() {
		Logger.logDebug(TAG, "stop()");
		setAutoStart(false);
		// Only these states call player.stop. The stopped event and STOPPED state follow in every
		// case.
		switch (getStatus()) {
		case PREPARED:
		case PAUSED:
		case STARTED:
		case STOPPED:
		case PLAYBACK_COMPLETED:
			try {
				setCurrentTime(0);
				player.stop();
			} catch (Exception e) {
				Logger.logWarningException(TAG, e);
			}
			break;
		}
		dispatchStoppedEvent();
	}

	private void resetPlayer() {
		try {
			if (player != null) {
				Logger.logDebug(TAG, "reset()");
				player.resetPlayer();
			}
		} catch (Exception e) {
		}
	}

	private void releasePlayer() {
		try {
			if (player != null) {
				Logger.logDebug(TAG, "release()");
				player.release();
			}
		} catch (Exception e) {
		}
	}

	private void startPlayback() {
		Logger.logDebug(TAG, "start()");
		// States before PREPARED do nothing here. Playback then waits for onPrepared.
		switch (getStatus()) {
		case PREPARED:
		case PAUSED:
		case STARTED:
		case PLAYBACK_COMPLETED:
			try {
				player.start();
			} catch (NullPointerException e) {
				Logger.logWarningException(TAG, e);
				return;
			} catch (IllegalStateException e) {
				Logger.logWarningException(TAG, e);
				playTrack(trackUrl);
				return;
			} catch (Exception e) {
				Logger.logWarningException(TAG, e);
				return;
			}
			dispatchStartedEvent();
			break;
		}
	}

	public void playNext() {
		Logger.logDebug(TAG, "nextPlay()");
		if (playlist != null && playlist.hasNext()) {
			// Keeps playback going into the next track when the user skips during playback. From
			// onCompletion the player is no longer playing, so autoStart keeps the value it had.
			if (isPlaying()) {
				setAutoStart(true);
			}
			// The queue is checked again after the 50 ms delay, since it may have been replaced or
			// emptied in the meantime.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if ((playlist != null) && playlist.hasNext()) {
						playTrack(playlist.next());
					}
				}
			}, 50);

		} else {
			stop();
		}
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	private void playIndex(int position) {
		// Builds a fresh navigator over trackUrls starting at position, and replaces any earlier
		// queue.
		QueueNavigator<String> playlist = playlistManager.createNavigator(position, trackUrls, false, false);
		setPlaylist(playlist);
		setAutoStart(true);
		// TextUtils.equals accepts nulls. When the chosen URL is already loaded it is resumed
		// rather than reloaded, and left alone if it is already playing.
		if (TextUtils.equals(playlist.current(), trackUrl)) {
			if (!isPlaying()) {
				play();
			}
		} else {
			playTrack(playlist.current());
		}
	}

	private void setTrackUrl(String trackUrl) {
		this.trackUrl = trackUrl;
	}

	/**
	 * Each time update is also sent to the listener as a time event.
	 */
	private void setCurrentTime(int msec) {
		currentTime = msec;
		dispatchTimeEvent();
	}

	public String getTrackUrl() {
		return trackUrl;
	}

	public int getCurrentTime() {
		return currentTime;
	}

	public int getTotalTime() {
		return totalTime;
	}

	private void setTotalTime(int msec) {
		totalTime = msec;
		dispatchTimeEvent();
	}

	private void setTrackUrls(List<String> list) {
		this.trackUrls = list;
	}

	@Override
	public boolean onError(Player mp, int what, int extra) {
		Logger.logError(TAG, "onError(" + what + ", " + extra + ")");
		// Only logs the kind given by what. Every error ends in STOPPED.
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Logger.logDebug(TAG, "MEDIA_ERROR_UNKNOWN");
			break;

		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Logger.logDebug(TAG, "MEDIA_ERROR_SERVER_DIED");
			break;

		default:
			break;
		}

		// dispatchErrorEvent does not change the state, so STOPPED is set here first.
		setStatus(State.STOPPED);
		dispatchErrorEvent();
		return true;
	}

	@Override
	public void onPrepared(Player mp) {
		Logger.logDebug(TAG, String.format("onPrepared()videoW:%s, videoH:%s",
				mp.getVideoWidth(), mp.getVideoHeight()));
		// computeExpandSize fills the fit and fill sizes, so the prepared event carries them. They
		// are zeroed only after that event has been sent.
		expandable = updateExpandState(mp);
		setTotalTime(mp.getTotalDuration());
		dispatchPreparedEvent();
		requestFocus();
		expandWidth = 0;
		expandHeight = 0;
		width = 0;
		height = 0;
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
		if (videoWidth != 0 && videoHeight != 0) {
			// サーフェスのサイズを動画の解像度に固定
			handler.post(new Runnable() {
				@Override
				public void run() {
					getHolder().setFixedSize(videoWidth, videoHeight);
				}
			});
			// If the surface is not yet the video size, surfaceChanged starts playback once the
			// posted resize takes effect.
			if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
				if (autoStart) {
					startPlayback();
				}
			}
		} else if (autoStart) {
			startPlayback();
		}
	}

	@Override
	public void onCompletion(Player mp) {
		// The completed state and event come before playNext, which either loads the next URL or
		// stops.
		setStatus(State.PLAYBACK_COMPLETED);
		dispatchCompletionEvent(mp);
		playNext();
	}

	@Override
	public void onSeekComplete(Player mp) {
	}

	private int getAllNumber() {
		int all = 0;
		if (playlist != null) {
			// Queue length, or 0 when no queue exists.
			all = playlist.copyItems().size();
		}
		return all;
	}

	private int getCurrentNumber() {
		int number = 0;
		if (playlist != null) {
			// Position is 0-based in the navigator and is reported 1-based, with 0 meaning no
			// queue.
			number = playlist.getPosition() + 1;
		}
		return number;
	}

	private void dispatchInitEvent() {
		VideoEvent event = new VideoEvent(1);
		event.setPlaying(isPlaying());
		event.setTrackUrl(trackUrl);
		event.setTitle(title);
		event.setArtist(artist);
		event.setAlbum(album);
		event.setCurrentTime(currentTime);
		event.setTotalTime(totalTime);
		event.setAllNumber(getAllNumber());
		event.setCurrentNumber(getCurrentNumber());
		notifyListener(event);
	}

	private void dispatchPlayEvent() {
		// Marks a load in progress. The event reports autoStart as its playing flag.
		setStatus(State.PLAY);
		VideoEvent event = new VideoEvent(VideoEvent.EVENT_PLAY);
		event.setCurrentTime(currentTime);
		event.setTotalTime(totalTime);
		event.setPlaying(autoStart);
		event.setTrackUrl(trackUrl);
		event.setTitle(title);
		event.setArtist(artist);
		event.setAlbum(album);
		event.setAllNumber(getAllNumber());
		event.setCurrentNumber(getCurrentNumber());
		notifyListener(event);
	}

	private void dispatchPreparedEvent() {
		setStatus(State.PREPARED);
		VideoEvent event = new VideoEvent(VideoEvent.EVENT_PREPARED);
		event.setPlaying(autoStart);
		event.setTrackUrl(trackUrl);
		event.setTitle(title);
		event.setArtist(artist);
		event.setAlbum(album);
		event.setCurrentTime(currentTime);
		event.setTotalTime(totalTime);
		event.setAllNumber(getAllNumber());
		event.setCurrentNumber(getCurrentNumber());
		event.setExpandable(expandable);
		event.setExpandWidth(expandWidth);
		event.setExpandHeight(expandHeight);
		event.setWidth(width);
		event.setHeight(height);
		notifyListener(event);
	}

	private void dispatchStartedEvent() {
		setStatus(State.STARTED);
		VideoEvent event = new VideoEvent(VideoEvent.EVENT_PLAYED);
		event.setTrackUrl(trackUrl);
		event.setTitle(title);
		event.setArtist(artist);
		event.setAlbum(album);
		event.setPlaying(true);
		event.setCurrentTime(currentTime);
		event.setTotalTime(totalTime);
		event.setAllNumber(getAllNumber());
		event.setCurrentNumber(getCurrentNumber());
		notifyListener(event);
		// Starts the position loop from the stored time. dispatchPausedEvent removes it.
		handler.sendMessage(Message.obtain(handler, DISPLAY_CURRENT_POSITION, currentTime));

	}

	private void dispatchPausedEvent() {
		setStatus(State.PAUSED);
		handler.removeMessages(DISPLAY_CURRENT_POSITION);
		VideoEvent event = new VideoEvent(VideoEvent.EVENT_PAUSED);
		event.setTrackUrl(trackUrl);
		event.setTitle(title);
		event.setArtist(artist);
		event.setAlbum(album);
		event.setPlaying(false);
		event.setCurrentTime(currentTime);
		event.setTotalTime(totalTime);
		event.setAllNumber(getAllNumber());
		event.setCurrentNumber(getCurrentNumber());
		notifyListener(event);
	}

	private void dispatchStoppedEvent() {
		setStatus(State.STOPPED);
		VideoEvent event = new VideoEvent(VideoEvent.EVENT_STOPPED);
		event.setCurrentTime(0);
		event.setTotalTime(totalTime);
		event.setTrackUrl(trackUrl);
		event.setTitle(title);
		event.setArtist(artist);
		event.setAlbum(album);
		event.setAllNumber(getAllNumber());
		event.setCurrentNumber(getCurrentNumber());
		event.setPlaying(false);
		notifyListener(event);
	}

	private void dispatchTimeEvent() {
		VideoEvent event = new VideoEvent(VideoEvent.EVENT_CHANGED_SEEK_TIME);
		// The times are set only once a total is known; otherwise the event carries none.
		if (totalTime > 0) {
			event.setCurrentTime(currentTime);
			event.setTotalTime(totalTime);
		}
		notifyListener(event);
	}

	private void dispatchSizeEvent() {
		VideoEvent event = new VideoEvent(VideoEvent.EVENT_CHANGED_VIDEO_SIZE);
		event.setExpandable(expandable);
		event.setExpandWidth(expandWidth);
		event.setExpandHeight(expandHeight);
		event.setWidth(width);
		event.setHeight(height);
		notifyListener(event);
	}

	private void dispatchCompletionEvent(Player mp) {
		VideoEvent event = new VideoEvent(VideoEvent.EVENT_PLAY_COMPLETED);
		if (totalTime >= 0) {
			event.setTrackUrl(trackUrl);
			event.setCurrentTime(currentTime);
			// The total is read from the player itself, not from the cached totalTime.
			event.setTotalTime(mp.getTotalDuration());
			event.setTitle(title);
			event.setArtist(artist);
			event.setAlbum(album);
			event.setAllNumber(getAllNumber());
			event.setCurrentNumber(getCurrentNumber());
			event.setPlaying(mp.isPlaying());
		}
		notifyListener(event);
	}

	private void dispatchBufferingEvent(Player mp, int percent) {
		VideoEvent event = new VideoEvent(VideoEvent.EVENT_BUFFERING_UPDATE);
		event.setTrackUrl(trackUrl);
		event.setTotalTime(mp.getTotalDuration());
		event.setBufferPercent(percent);
		notifyListener(event);
	}

	private void dispatchErrorEvent() {
		VideoEvent event = new VideoEvent(VideoEvent.EVENT_ERROR);
		// The event carries a zero current time; state changes are left to the caller.
		event.setCurrentTime(0);
		notifyListener(event);
	}

	private void notifyListener(VideoEvent event) {
		// Events sent with no listener are dropped. Delivery happens on whichever thread called
		// the dispatch.
		if (videoEventListener != null) {
			videoEventListener.onVideoEvent(event);
		}
	}

	@Override
	public void onAudioFocusChanged(int focusChange) {
		Logger.logDebug(TAG, "onAudioFocusChanged()" + focusChange);
		switch (focusChange) {
		// All three loss kinds pause playback fully, with no ducking. Only a view in STARTED marks
		// the pause as caused by focus.
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (getStatus() == State.STARTED) {
				pausedByFocus = true;
				pause();
			}
			break;

		case AudioManager.AUDIOFOCUS_GAIN:
			// Resumes only a pause caused by focus loss, and clears the flag so a later gain does
			// nothing.
			if (pausedByFocus) {
				pausedByFocus = false;
				setAutoStart(true);
				startPlayback();
			}
			break;
		default:
			Logger.logError(TAG, "not handling audiofocus change :" + focusChange);
		}
	}

	@Override
	public void onVideoSizeChanged(Player mp, int width, int height) {
		if (mp != null) {
			try {
				Logger.logDebug(TAG, String.format("onVideoSizeChanged()videoW:%s, videoH:%s",
						mp.getVideoWidth(), mp.getVideoHeight()));
				Logger.logDebug(TAG, String.format("onVideoSizeChanged()W:%s, H:%s", width, height));
				// The size is read from the player; the callback arguments are only logged.
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();
				if (videoWidth > 0 && videoHeight > 0) {
					// サーフェスのサイズを動画の解像度に固定
					handler.post(new Runnable() {
						@Override
						public void run() {
							getHolder().setFixedSize(videoWidth, videoHeight);
						}
					});
				}
				expandable = updateExpandState(mp);
				dispatchSizeEvent();
			} catch (IllegalStateException e) {

			}
		}
	}

	/**
	 * True when the fill size is larger than the fit size in some dimension and the fit size is
	 * smaller than the display in some dimension. For 640x360 video on 1080x1920, fill is
	 * 3413x1920 and fit is 1080x607, so the result is true.
	 */
	private boolean updateExpandState(Player mp) {
		computeExpandSize(mp);
		Display disp = windowManager.getDefaultDisplay();
		return (expandWidth > width || expandHeight > height)
				&& (width < disp.getWidth() || height < disp.getHeight());
	}

	private void computeExpandSize(Player mp) {
		Display disp = windowManager.getDefaultDisplay();
		float dispWidth = disp.getWidth();
		float dispHeight = disp.getHeight();
		// When the video is at least the display size in both dimensions, the fields keep their
		// earlier values.
		if (mp.getVideoWidth() >= dispWidth && mp.getVideoHeight() >= dispHeight) {
			return;
		}
		float expandW = mp.getVideoWidth();
		float expandH = mp.getVideoHeight();
		if (expandW > 0 && expandH > 0) {
			// Fill scaling: a video wider than the display aspect is scaled so its height matches
			// the display. For 640x360 on 1080x1920 the ratio is 1920/360, which gives about
			// 3413x1920.
			if (expandW * dispHeight > dispWidth * expandH) {
				float ratio = dispHeight / expandH;
				expandW *= ratio;
				expandH *= ratio;
			} else if (expandW * dispHeight < dispWidth * expandH) {
				float ratio = dispWidth / expandW;
				expandW *= ratio;
				expandH *= ratio;
			}
		}
		float videoW = mp.getVideoWidth();
		float videoH = mp.getVideoHeight();

		if (videoW > 0 && videoH > 0) {
			// Fit scaling scales the other way. The same video uses the ratio 1080/640 and becomes
			// 1080x607. At equal aspect neither branch runs, so both sizes stay the native size.
			if (videoW * dispHeight > dispWidth * videoH) {
				float ratio = dispWidth / videoW;
				videoW *= ratio;
				videoH *= ratio;
			} else if (videoW * dispHeight < dispWidth * videoH) {
				float ratio = dispHeight / videoH;
				videoW *= ratio;
				videoH *= ratio;
			}
		}
		expandWidth = (int) expandW;
		expandHeight = (int) expandH;
		width = (int) videoW;
		height = (int) videoH;
		Logger.logDebug(TAG, String.format("getExpandSize()expandW:%s, expandH:%s",
								expandWidth, expandHeight));
		Logger.logDebug(TAG, String.format("getExpandSize()W:%s, H:%s", width, height));
	}

	public int getVideoWidth() {
		// Reads from the current player, so a player must exist.
		return player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player.getVideoHeight();
	}

	@Override
	public void onBufferingUpdate(Player mp, int percent) {
		dispatchBufferingEvent(mp, percent);
	}

	public interface VideoEventListener {
		void onVideoEvent(VideoEvent event);
	}
}
