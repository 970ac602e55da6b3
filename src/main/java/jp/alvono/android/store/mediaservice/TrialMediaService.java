/*
 * Plays preview audio for a list of track URLs in a bound and started Android service. Requests
 * arrive as intents in onStartCommand or as MediaServiceAction objects over the binder, and both
 * go through execute. execute drives one Player through a PlayerState sequence: setDataSource,
 * prepare, onPrepared, start, then pause, stop or completion. Each transition broadcasts a
 * MediaServiceEvent to every callback registered through the binder, and a handler loop sends
 * position updates while audio plays. A QueueNavigator built from the track list tracks the
 * position for index and next-track requests.
 */
package jp.alvono.android.store.mediaservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.fragment.PlayerFragment;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.media.PlayerFactory;
import jp.alvono.android.store.media.player.Player;
import jp.alvono.android.store.mediaservice.playlist.QueueFactory;
import jp.alvono.android.store.mediaservice.playlist.QueueNavigator;

@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class TrialMediaService extends ForegroundCompatService
		implements Player.OnAudioFocusChangedListener,
		Player.OnBufferingUpdateListener,
		Player.OnCompletionListener,
		Player.OnErrorListener,
		Player.OnPreparedListener,
		Player.OnSeekCompleteListener {

	private static final String TAG = TrialMediaService.class.getSimpleName();

	private Context appContext;

	private Player player;
	// When true, onPrepared starts playback as soon as loading finishes; play, playIndex and
	// playNext set it, while pause and stop clear it so a load that finishes afterwards does not
	// start.
	private boolean autoStart;
	private PlayerFactory playerFactory;
	private QueueFactory<String> playlistManager;
	private QueueNavigator<String> playlist;

	// List from the last PLAY_PLAYLIST or PLAY_PLAYLIST_PREPARE; playIndex builds its navigator
	// from it, and playTrack refuses to load while it is null or empty.
	private List<String> trackUrls;
	private String currentTrackUrl;

	private RemoteCallbackList<MediaServiceCallback> callbacks = new RemoteCallbackList<MediaServiceCallback>();

	// Position and length of the current track in milliseconds as reported by the player;
	// setCurrentTime and setTotalTime broadcast a progress event on every change.
	private int currentTime;
	private int totalTime;

	// Set only when audio focus is lost while STARTED, so that the matching focus gain resumes
	// playback; while set it also lets pause act in a state other than STARTED.
	private boolean resumeAfterFocusLoss;

	private PlayerState state = PlayerState.IDLE;

	// Bound to the thread that created the service. Message 1 is a self-repeating progress tick:
	// each run publishes the position and schedules the next tick 50 ms later. The loop ends on
	// the first tick that finds nothing playing, or when notifyPaused removes the pending message.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: // toast
					Toast.makeText(appContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case 1: // playing time update
					if (isPlaying()) {
						// Only the first tick, posted by notifyStarted, carries a time in obj;
						// later ticks read the position from the player.
						int milliseconds = (msg.obj != null) ? (Integer) msg.obj
								: player.getCurrentDuration();
						setCurrentTime(milliseconds);
						handler.sendEmptyMessageDelayed(1, 50);
					}
					break;
			}
		}
	};

	// Binder entry points; calls from other processes arrive on binder threads, not on the main
	// thread.
	private IMediaService.Stub binder = new IMediaService.Stub() {
		@Override
		public void registerCallback(MediaServiceCallback cb) throws RemoteException {
			if (callbacks != null) {
				callbacks.register(cb);
			}
			// Sends a status event right after registering, so a new client learns the current
			// track without waiting for the next change; nothing is sent while no track URL is
			// set.
			notifyStatus();
		}

		@Override
		public void unregisterCallback(MediaServiceCallback cb) throws RemoteException {
			if (callbacks != null) {
				callbacks.unregister(cb);
			}
		}

		@Override
		public void sendAction(MediaServiceAction action) throws RemoteException {
			execute(action);
		}

		@Override
		public boolean isActive() throws RemoteException {
			return isPlaying();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		callbacks = new RemoteCallbackList<MediaServiceCallback>();
		playerFactory = PlayerFactory.getInstance(appContext);
		playlistManager = new QueueFactory<String>();
	}

	// ======================================================
	// Service#
	// ======================================================
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent, startId);
		// With START_NOT_STICKY, a process killed by the system is not recreated until a new start
		// request arrives, so playback state is lost.
		return START_NOT_STICKY;
	}

	// Maps each known action string to a MediaServiceAction and runs it; null or unknown actions
	// do nothing, and any Exception is logged instead of leaving onStartCommand.
	private void handleIntent(Intent intent, int startId) {
		try {
			if (intent != null) {
				String action = intent.getAction();
				if (TextUtils.equals("jp.alvono.android.store.mediaservice.trial.TRIAL_PLAY_PAUSE", action)) {
					execute(new MediaServiceAction(MediaServiceAction.PLAY_PAUSE));
				} else if (TextUtils.equals("jp.alvono.android.store.mediaservice.trial.TRIAL_STOP", action)) {
					execute(new MediaServiceAction(MediaServiceAction.STOP));
				} else if (TextUtils.equals("jp.alvono.android.store.mediaservice.trial.TRIAL_PLAY", action)) {
					execute(new MediaServiceAction(MediaServiceAction.PLAY));
				} else if (TextUtils.equals("jp.alvono.android.store.mediaservice.trial.TRIAL_PLAY_INDEX", action)) {
					// A missing index extra selects the first track, index 0.
					int index = intent.getIntExtra("index", 0);
					MediaServiceAction action2 = new MediaServiceAction(MediaServiceAction.PLAY_INDEX);
					action2.setIndex(index);
					execute(action2);
				} else if (TextUtils.equals("jp.alvono.android.store.mediaservice.trial.TRIAL_PAUSE", action)) {
					execute(new MediaServiceAction(MediaServiceAction.PAUSE));
				} else if (TextUtils.equals("jp.alvono.android.store.mediaservice.trial.NEXT_PLAY", action)) {
					execute(new MediaServiceAction(MediaServiceAction.NEXT_PLAY));
				} else if (TextUtils.equals("jp.alvono.android.store.mediaservice.trial.TRIAL_PLAY_PLAYLIST", action)) {
					try {
						int index = intent.getIntExtra("index", 0);
						String[] trackUrlArray = intent.getStringArrayExtra("track_url_list");
						// A missing flag means play. With false, the list is stored and the player
						// reset through PLAY_PLAYLIST_PREPARE, and nothing starts.
						boolean is_play = intent.getBooleanExtra("track_url_is_play", true);

						// A missing track_url_list extra leaves the service unchanged.
						if (trackUrlArray != null) {
							if (is_play) {
								List<String> trackList = toTrackUrlList(trackUrlArray);
								MediaServiceAction action2 = new MediaServiceAction(MediaServiceAction.PLAY_PLAYLIST);
								action2.setIndex(index);
								action2.setTrackUrls(trackList);
								execute(action2);
							} else {
								List<String> trackList = toTrackUrlList(trackUrlArray);
								MediaServiceAction action2 = new MediaServiceAction(MediaServiceAction.PLAY_PLAYLIST_PREPARE);
								action2.setIndex(index);
								action2.setTrackUrls(trackList);
								execute(action2);
							}
						}
					} catch (NullPointerException e) {
						/**/
					}
				}
			}
		} catch (Exception e) {
			Logger.logErrorException(TAG, e);
		}
	}

	// Copies the array in order into a new list sized to it; null entries are kept as they are.
	private List<String> toTrackUrlList(String[] trackUrlArray) {
		List<String> trackList = new ArrayList<String>(trackUrlArray.length);
		for (String trackUrl : trackUrlArray) {
			trackList.add(trackUrl);
		}
		return trackList;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logDebug(TAG, "onDestroy()");
		// Callbacks are killed first, so the STOPPED event from the stop call below reaches no
		// client. Clearing the handler ends the progress loop and drops any pending delayed
		// next-track load before the player is released.
		callbacks.kill();
		handler.removeCallbacksAndMessages(null);
		stop();
		releasePlayer();
		player = null;
		playerFactory = null;
		appContext = null;
	}

	/**
	 * プレイヤーの状態をセットします。
	 */
	private synchronized void setState(PlayerState newState) {
		// State is written from binder threads through execute and from the main-thread handler,
		// so every access goes through these synchronized accessors.
		state = newState;
	}

	/**
	 * プレイヤーの状態を取得します。
	 */
	private synchronized PlayerState getState() {
		return state;
	}

	// ======================================================
	// logic
	// ======================================================
	private void setAutoStart(boolean auto) {
		Logger.logDebug(TAG, "setAutoStart()" + auto);
		autoStart = auto;
	}

	private void execute(MediaServiceAction action) {
		Logger.logDebug(TAG, "execute()" + action.toString());
		// Action codes not listed here are ignored.
		switch (action.getAction()) {
			case MediaServiceAction.PLAY_INDEX: // play index
				playIndex(action.getIndex());
				break;
			case MediaServiceAction.PLAY_PLAYLIST: // set track list and play
				// The reset returns the state to IDLE before the list is swapped. An empty or null
				// list stops the service; otherwise, for example, index 2 of five URLs builds a
				// navigator at 2 and loads the third URL.
				if (player != null) {
					resetPlayer();
				}
				setTrackUrls(action.getTrackUrls());
				if ((action.getTrackUrls() != null) && (action.getTrackUrls().size() > 0)) {
					playIndex(action.getIndex());
				} else {
					stop();
				}
				break;
			case MediaServiceAction.PLAY_PAUSE: // play or pause
				playOrPause();
				break;
			case MediaServiceAction.PAUSE: // pause
				pause();
				break;
			case MediaServiceAction.STOP: // stop
				stop();
				break;
			// Stores the list without loading a track; because the reset leaves the state IDLE, a
			// later PLAY or PLAY_INDEX loads a track instead of resuming.
			case MediaServiceAction.PLAY_PLAYLIST_PREPARE: // set track list without playing
				if (player != null) {
					resetPlayer();
				}
				setTrackUrls(action.getTrackUrls());
				break;
			case MediaServiceAction.PLAY: // play
				play();
				break;
			case MediaServiceAction.NEXT_PLAY: // next
				playNext();
				break;
			case MediaServiceAction.CHANGE_VOLUME: // volume
				setVolume(action.getVolume());
				break;
		}
	}

	// ======================================================
	// トラックの一覧
	// ======================================================
	private void setPlaylist(QueueNavigator<String> navigator) {
		playlist = navigator;
	}

	public QueueNavigator<String> getPlaylist() {
		return playlist;
	}

	// ======================================================
	// 制御
	// ======================================================
	private boolean isPlaying() {
		// Any exception from the player counts as not playing, so the progress loop and isActive
		// get false instead of an exception.
		boolean playing = false;
		try {
			if (player != null) {
				playing = player.isPlaying();
			}
		} catch (Exception e) {
			Logger.logErrorException(TAG, e);
		}
		return playing;
	}

	private void playOrPause() {
		Logger.logDebug(TAG, "playOrPause()");
		if (isPlaying()) {
			pause();
		} else {
			play();
		}
	}

	// Records the URL first, even an empty one, so later events name it. A load is tried only
	// while a non-empty track list is set, and current and total time are zeroed, broadcasting two
	// progress events, before the new source loads.
	private void playTrack(String trackUrl) {
		Logger.logDebug(TAG, "play() trackUrl:" + trackUrl);
		if ((trackUrls != null) && (trackUrls.size() > 0)) {
			setTrackUrl(trackUrl);
			if (TextUtils.isEmpty(trackUrl)) {
				notifyError();
			} else {
				setCurrentTime(0);
				setTotalTime(0);
				setDataSource(currentTrackUrl);
				// This runs after setDataSource has already moved the state to PREPARING.
				// notifyPlay then overwrites it with PLAY. A failed load leaves the state IDLE.
				if (getState() != PlayerState.IDLE) {
					notifyPlay();
				}
			}
		} else {
			notifyError();
		}
	}

	/**
	 * プレイヤーにトラックの URIをセットします。
	 *
	 * @param trackUrl
	 *            TrackUrl
	 */
	private void setDataSource(String trackUrl) {
		Logger.logDebug(TAG, "setDataSource() : TrackUrl: " + trackUrl);
		// The reset puts the previous track's player back to IDLE. The factory creates a player
		// only while none exists, so later tracks reuse the same instance.
		resetPlayer();
		try {
			if ((player == null) && (playerFactory != null)) {
				player = playerFactory.createPlayer(trackUrl);
			}
		} catch (Exception e) {
			/**/
		}
		if ((player != null) && (!TextUtils.isEmpty(trackUrl))) {
			if (player != null) {
				player.setAudioFocusEnable(true);
				// Listeners are registered again on every load, pointing all player callbacks at
				// this service.
				player.setOnAudioFocusChangedListener(this);
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.setOnSeekCompleteListener(this);
				player.setNotificationIntentInfo("jp.alvono.android.store.mediaservice.trial.TRIAL_PLAY", getPackageName(),
						PlayerFragment.class.getName(), 536870912);
			}
			try {
				Logger.logDebug(TAG, player.getClass().getSimpleName() + ".setDataSource():" + trackUrl);
				// INITIALIZED is set before setDataSource so that prepare, which acts only in that
				// state, goes ahead; any failure drops back to IDLE and broadcasts an error.
				setState(PlayerState.INITIALIZED);
				player.setDataSource(Uri.parse(trackUrl));
				prepare();
			} catch (Exception e) {
				Logger.logErrorException(TAG, e);
				setState(PlayerState.IDLE);
				notifyError();
			}
		} else {
			Logger.logDebug(TAG, "Player not found:" + trackUrl);
			setState(PlayerState.IDLE);
			notifyError();
		}
	}

	/**
	 * 再生の準備をします。
	 */
	private void prepare() {
		// In any other state this call does nothing.
		if (getState() == PlayerState.INITIALIZED) {
			Logger.logDebug(TAG, "prepare()");
			try {
				setState(PlayerState.PREPARING);
				player.prepare();
			} catch (Exception e) {
				Logger.logErrorException(TAG, e);
				setState(PlayerState.IDLE);
				notifyError();
			}
		}
	}

	// autoStart is set first so that a load triggered here plays once onPrepared arrives. Only
	// PREPARED and PAUSED reuse the loaded track; every other state, STARTED included, reloads
	// currentTrackUrl from the start, so PLAY while playing restarts the track.
	private void play() {
		Logger.logDebug(TAG, "play()");
		setAutoStart(true);
		switch (getState()) {
			case PREPARED:
				start();
				break;
			case PAUSED:
				start();
				break;
			case STARTED:
				playTrack(currentTrackUrl);
				break;
			default:
				playTrack(currentTrackUrl);
				break;
		}
	}

	private void pause() {
		Logger.logDebug(TAG, "pause()");
		setAutoStart(false);
		// The position is captured before pausing so the PAUSED event carries where playback
		// stopped, for example 42000 ms into the track.
		if (getState() == PlayerState.STARTED || resumeAfterFocusLoss) {
			try {
				setCurrentTime(player.getCurrentDuration());
				player.pause();
				notifyPaused();
			} catch (Exception e) {
				Logger.logWarningException(TAG, e);
			}
		}

		if (!((RecoApplication) getApplicationContext()).isAgreed()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void stop() {
		Logger.logDebug(TAG, "stop()");
		setAutoStart(false);
		// Only loaded states touch the player. In IDLE, PLAY, INITIALIZED or PREPARING it is left
		// alone, but notifyStopped still runs and sets STOPPED, so the next play reloads the
		// track.
		switch (getState()) {
			case PREPARED:
				try {
					totalTime = 0;
					setCurrentTime(0);
					if (player != null) {
						player.stop();
						prepare();
					}
				} catch (Exception e) {
					Logger.logWarningException(TAG, e);
				}
				break;
			case PAUSED:
			case STARTED:
			case STOPPED:
			case PLAYBACK_COMPLETED:
				try {
					totalTime = 0;
					setCurrentTime(0);
					if (player != null) {
						player.stop();
						prepare();
					}
				} catch (Exception e) {
					Logger.logWarningException(TAG, e);
				}
				break;
		}
		notifyStopped();
	}

	/**
	 * 前へ、次へでのPLAYER停止
	 */
	private void stopForNextTrack() {
		// Used when playNext finds no further track. pause acts only in STARTED or after a focus
		// loss, so after a natural completion the player is untouched. Since the state was
		// PLAYBACK_COMPLETED, notifyStopped then sends no STOPPED event, and clients see only a
		// progress event at time 0 after the completion event.
		Logger.logDebug(TAG, "stopPrevNext()");
		setAutoStart(false);
		switch (getState()) {
			case PREPARED:
			case PAUSED:
			case STARTED:
			case STOPPED:
			case PLAYBACK_COMPLETED:
				this.pause();
				break;
		}
		setCurrentTime(0);
		notifyStopped();
	}

	private void resetPlayer() {
		try {
			if (player != null) {
				Logger.logDebug(TAG, "reset()");
				player.resetPlayer();
				// The state becomes IDLE only if the reset did not throw.
				setState(PlayerState.IDLE);
			}
		} catch (Exception e) {
			Logger.logWarningException(TAG, e);
		}
	}

	private void releasePlayer() {
		try {
			if (player != null) {
				Logger.logDebug(TAG, "release()");
				player.release();
			}
		} catch (Exception e) {
			Logger.logWarningException(TAG, e);
		}
	}

	/**
	 * プレイヤーを開始します。
	 */
	private void start() {
		Logger.logDebug(TAG, "start()");
		// Starting is allowed from PREPARED, PAUSED, STARTED and PLAYBACK_COMPLETED; any exception
		// leads to stop instead of a STARTED broadcast.
		switch (getState()) {
			case PREPARED:
			case PAUSED:
			case STARTED:
			case PLAYBACK_COMPLETED:
				try {
					if (player != null) {
						player.start();
					}
				} catch (NullPointerException e) {
					Logger.logErrorException(TAG, e);
					stop();
					return;
				} catch (IllegalStateException e) {
					Logger.logErrorException(TAG, e);
					stop();
					return;
				} catch (Exception e) {
					Logger.logErrorException(TAG, e);
					stop();
					return;
				}

				notifyStarted();
				break;
			case PLAY:
				// PLAY is the state playTrack leaves while loading. Here onPrepared is replayed by
				// hand: it sets PREPARED and, with autoStart true, calls start again, which then
				// takes the PREPARED branch.
				if (player != null) {
					onPrepared(player);
				}
				break;
		}
	}

	// ======================================================
	// キューの制御
	// ======================================================
	private void playNext() {
		Logger.logDebug(TAG, "nextPlay()");
		if ((playlist != null) && (playlist.hasNext())) {
			setAutoStart(true);
			// The next track loads after a 1000 ms delay, on the handler thread.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checked again when the runnable fires, since the playlist may have been
					// replaced or used up during the delay.
					if ((playlist != null) && (playlist.hasNext())) {
						playTrack(playlist.next());
					}
				}
			}, 1000);
		} else {
			stopForNextTrack();
		}
	}

	private void playIndex(int trackIndex) {
		if (playlistManager != null) {
			// Every call builds a new navigator from trackUrls, positioned at trackIndex.
			QueueNavigator<String> navigator = playlistManager.createNavigator(trackIndex, trackUrls, false, false);
			setPlaylist(navigator);
			setAutoStart(true);
			String trackUrl = navigator.current();
			// A requested track that is already loaded is not reloaded. If it is not playing it is
			// played; if it is playing, only a status event goes out. For example, PLAY_INDEX 1
			// while track 1 plays just rebroadcasts status.
			if ((!TextUtils.isEmpty(trackUrl)) && (!TextUtils.isEmpty(currentTrackUrl))
					&& (TextUtils.equals(trackUrl, currentTrackUrl))) {
				// アクティブが無い場合は
				if (!isPlaying()) {
					play();
				} else {
					notifyStatus();
				}
			} else {
				// プレイリストとアクティブが異なる場合はプレイリストを再生
				playTrack(navigator.current());
			}
		}
	}

	// ======================================================
	// セッター類
	// ======================================================

	private void setTrackUrl(String trackUrl) {
		currentTrackUrl = trackUrl;
	}

	// Each call broadcasts a progress event, so both the 50 ms tick and every reset to 0 reach
	// clients.
	private void setCurrentTime(int time) {
		currentTime = time;
		notifyProgress();
	}

	private void setTotalTime(int time) {
		totalTime = time;
		notifyProgress();
	}

	private void setTrackUrls(List<String> trackUrls) {
		this.trackUrls = trackUrls;
	}

	private void setVolume(int volume) {
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// The value goes straight to the music stream with flags 0, so the system volume UI is not
		// shown.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	@Override
	public boolean onError(Player player, int what, int extra) {
		Logger.logError(TAG, "onError(" + what + ", " + extra + ")");
		// State becomes STOPPED and the reset then leaves it IDLE, so later play() calls reload the
		// track.
		setState(PlayerState.STOPPED);
		resetPlayer();
		notifyError();
		return true;
	}

	@Override
	public void onPrepared(Player player) {
		Logger.logDebug(TAG, "onPrepared()");
		// totalTime is read from the prepared player before PREPARED is broadcast, so that event
		// carries the track length.
		setTotalTime(player.getTotalDuration());
		notifyPrepared();
		if (autoStart) {
			start();
		}
	}

	@Override
	public void onSeekComplete(Player player) {
	}

	@Override
	public void onCompletion(Player player) {
		// PLAYBACK_COMPLETED lets start replay the track and makes a following notifyStopped skip
		// its STOPPED event.
		setState(PlayerState.PLAYBACK_COMPLETED);
		notifyCompletion();
	}

	// PLAY is a step of this service between loading and PREPARED: playTrack sets it after
	// starting a load, and start handles it by replaying onPrepared.
	private enum PlayerState {
		IDLE,
		PLAY,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		PAUSED,
		STOPPED,
		PLAYBACK_COMPLETED;
	}

	private void notifyError() {
		notifyPlaybackError();
	}

	private int getPlaylistSize() {
		int playlistSize = 0;
		QueueNavigator<String> plyalist = getPlaylist();
		if (plyalist != null) {
			playlistSize = plyalist.copyItems().size();
		}
		return playlistSize;
	}

	// One-based for display: navigator position 0 gives 1, and with no playlist the result is 0.
	private int getCurrentNumber() {
		int current = 0;
		QueueNavigator<String> plyalist = getPlaylist();
		if (plyalist != null) {
			current = plyalist.getPosition() + 1;
		}
		return current;
	}

	// ======================================================
	// 通知
	// ======================================================
	private void notifyStatus() {
		if ((currentTrackUrl != null) && (currentTrackUrl.length() > 0)) {
			// Status events report time 0, not the stored position.
			MediaServiceEvent event = new MediaServiceEvent(1);
			event.setCurrentTime(0);
			event.setTotalTime(totalTime);
			event.setPlaying(isPlaying());
			event.setTrackUrl(currentTrackUrl);
			event.setAllNumber(getPlaylistSize());
			event.setCurrentNumber(getCurrentNumber());
			broadcastEvent(event);
		}
	}

	private void notifyPlay() {
		setState(PlayerState.PLAY);
		MediaServiceEvent event = new MediaServiceEvent(MediaServiceEvent.EVENT_PLAY);
		event.setCurrentTime(0);
		event.setTotalTime(totalTime);
		// Playing mirrors autoStart, that is, whether playback begins once the load finishes.
		event.setPlaying(autoStart);
		event.setTrackUrl(currentTrackUrl);
		event.setAllNumber(getPlaylistSize());
		event.setCurrentNumber(getCurrentNumber());
		event.setQueueIndex(playlist.getPosition());
		broadcastEvent(event);
	}

	private void notifyPrepared() {
		setState(PlayerState.PREPARED);
		MediaServiceEvent event = new MediaServiceEvent(MediaServiceEvent.EVENT_PREPARED);
		event.setCurrentTime(0);
		event.setTotalTime(totalTime);
		event.setPlaying(autoStart);
		event.setTrackUrl(currentTrackUrl);
		event.setAllNumber(getPlaylistSize());
		event.setCurrentNumber(getCurrentNumber());
		event.setQueueIndex(playlist.getPosition());
		broadcastEvent(event);
	}

	private void notifyStarted() {
		setState(PlayerState.STARTED);
		MediaServiceEvent event = new MediaServiceEvent(MediaServiceEvent.EVENT_PLAYED);
		event.setCurrentTime(0);
		event.setTotalTime(totalTime);
		event.setPlaying(true);
		event.setTrackUrl(currentTrackUrl);
		event.setAllNumber(getPlaylistSize());
		event.setCurrentNumber(getCurrentNumber());
		event.setQueueIndex(playlist.getPosition());
		broadcastEvent(event);
		// Starts the progress loop and passes the last known position, so the first tick reports
		// it without asking the player.
		handler.sendMessage(Message.obtain(handler, 1,
				currentTime));
	}

	private void notifyPaused() {
		setState(PlayerState.PAUSED);
		// Removing pending tick messages ends the progress loop.
		handler.removeMessages(1);
		MediaServiceEvent event = new MediaServiceEvent(MediaServiceEvent.EVENT_PAUSED);
		event.setCurrentTime(currentTime);
		event.setTotalTime(totalTime);
		event.setPlaying(false);
		event.setTrackUrl(currentTrackUrl);
		event.setAllNumber(getPlaylistSize());
		event.setCurrentNumber(getCurrentNumber());
		event.setQueueIndex(playlist.getPosition());
		broadcastEvent(event);
	}

	private void notifyStopped() {
		// The previous state is read before it is overwritten: after PLAYBACK_COMPLETED no STOPPED
		// event is sent, since clients already got the completion event. With no playlist the
		// queue index falls back to 0.
		PlayerState lastState = getState();
		setState(PlayerState.STOPPED);
		if (lastState != PlayerState.PLAYBACK_COMPLETED) {
			MediaServiceEvent event = new MediaServiceEvent(MediaServiceEvent.EVENT_STOPPED);
			event.setCurrentTime(0);
			event.setTotalTime(totalTime);
			event.setPlaying(false);
			event.setTrackUrl(currentTrackUrl);
			event.setAllNumber(getPlaylistSize());
			event.setCurrentNumber(getCurrentNumber());
			if (playlist != null) {
				event.setQueueIndex(playlist.getPosition());
			} else {
				event.setQueueIndex(0);
			}
			broadcastEvent(event);
		}
	}

	private void notifyProgress() {
		MediaServiceEvent event = new MediaServiceEvent(MediaServiceEvent.EVENT_CHANGED_SEEK_TIME);
		// With a negative totalTime the event goes out carrying only its type.
		if (totalTime >= 0) {
			event.setTrackUrl(currentTrackUrl);
			event.setCurrentTime(currentTime);
			event.setTotalTime(totalTime);
			event.setPlaying(autoStart);
		}
		broadcastEvent(event);
	}

	/**
	 * 一トラック終了時に出す、終了通知です
	 */
	private void notifyCompletion() {
		MediaServiceEvent event = new MediaServiceEvent(MediaServiceEvent.EVENT_PLAY_COMPLETED);
		if (totalTime >= 0) {
			event.setTrackUrl(currentTrackUrl);
			event.setCurrentTime(currentTime);
			event.setTotalTime(totalTime);
		}
		broadcastEvent(event);
	}

	private void notifyPlaybackError() {
		MediaServiceEvent event = new MediaServiceEvent(MediaServiceEvent.EVENT_ERROR);
		event.setCurrentTime(0);
		if (playlist != null)
			event.setQueueIndex(playlist.getPosition());
		broadcastEvent(event);
	}

	private void notifyBuffering(Player player, int percent) {
		MediaServiceEvent event = new MediaServiceEvent(MediaServiceEvent.EVENT_BUFFERING_UPDATE);
		// Buffering updates also refresh totalTime from the player, so later events carry the
		// newer length.
		totalTime = player.getTotalDuration();
		event.setTotalTime(player.getTotalDuration());
		event.setBufferPercent(percent);
		broadcastEvent(event);
	}

	private void broadcastEvent(MediaServiceEvent serviceEvent) {
		try {
			// beginBroadcast returns the number of callbacks at this moment and is paired with
			// finishBroadcast. A RemoteException from one client, such as one whose process has
			// died, is logged and the loop continues with the others.
			final int beginBroadcast = callbacks.beginBroadcast();
			for (int index = 0; index < beginBroadcast; index++) {
				try {
					callbacks.getBroadcastItem(index).onEvent(serviceEvent);
				} catch (RemoteException e) {
					Logger.logDebugException(TAG, e);
				}
			}
			callbacks.finishBroadcast();
		} catch (Exception e) {
			Logger.logErrorException(TAG, e);
		}
	}

	// ======================================================
	// AudioFocus
	// ======================================================
	@Override
	public void onAudioFocusChanged(int focusChange) {
		Logger.logDebug(TAG, "onAudioFocusChanged()" + focusChange);
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// Restarts from PAUSED only if the flag shows that a focus loss caused the pause;
				// a pause the user asked for stays paused.
				if (resumeAfterFocusLoss) {
					resumeAfterFocusLoss = false;
					this.setAutoStart(true);
					start();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Every kind of loss, transient or not, is handled the same way: playback pauses
				// only if STARTED, and the flag is set for the next AUDIOFOCUS_GAIN. For example,
				// an interruption at 30000 ms sends a PAUSED event with 30000, and the gain calls
				// start on the paused player.
				if (getState() == PlayerState.STARTED) {
					resumeAfterFocusLoss = true;
					pause();
				}
				break;
			default:
				Logger.logError(TAG, "not handling audiofocus change :" + focusChange);
				break;
		}
	}

	@Override
	public void onBufferingUpdate(Player player, int percent) {
		notifyBuffering(player, percent);
	}
}
