/*
 * Runs music playback in the background: start intents from the app, the notification and
 * home-screen widgets, plus calls through the bound IMediaService interface, are turned mostly
 * into MediaServiceAction objects and dispatched by execute. Loading a track runs play, then
 * setDataSource, then prepare; the player's onPrepared callback then leads to start, while
 * onCompletion and onError move to the next track through the QueueNavigator. Progress is tracked
 * in the private PlaybackState field. Each change of it is broadcast as a MediaServiceEvent to
 * registered callbacks after populateEvent has filled in track metadata and cached it in the
 * static SessionState. The notification and widgets are redrawn from that same cache. The queue,
 * modes and position are saved to PlaybackPreferences, and static equalizer and bass boost effects
 * are rebuilt against the player's audio session when playback starts fresh.
 */
package jp.alvono.android.store.mediaservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever;
import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetrieverFactory;
import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.equalizer.EqualizerPresets;
import jp.alvono.android.store.fragment.PlayerFragment;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.mediaservice.audioeffect.AudioEffectFactory;
import jp.alvono.android.store.mediaservice.audioeffect.BassBoostEffect;
import jp.alvono.android.store.mediaservice.audioeffect.EqualizerEffect;
import jp.alvono.android.store.mediaservice.playlist.QueueFactory;
import jp.alvono.android.store.mediaservice.playlist.QueueNavigator;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.PlayerFactory;
import jp.alvono.android.store.media.player.Player;
import jp.alvono.android.store.provider.cms.CmsQuery;
import jp.alvono.android.store.receiver.AlarmReceiver;
import jp.alvono.android.store.receiver.DeviceEventReceiver;
import jp.alvono.android.store.remote.RemoteControlManager;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.widget.PlayerWidgetProvider;
import jp.alvono.android.store.widget.StoreWidget4x3Provider;
import jp.alvono.android.store.widget.service.StoreWidgetViewService;

/**
 * The service registers itself as every listener on each new player it creates, so prepare, error,
 * info, completion, audio focus and play count callbacks all come back to this one object.
 */
@SuppressLint({"HandlerLeak", "InlinedApi"})
public class MediaService extends ForegroundCompatService implements
		Player.OnPreparedListener, Player.OnErrorListener, Player.OnSeekCompleteListener,
		Player.OnInfoListener, Player.OnCompletionListener, Player.OnAudioFocusChangedListener,
		Player.OnMediaUpdatePlayCountListener
{
	private static final String TAG = MediaService.class.getSimpleName();
	// The state is written by notifyPlay (PLAY), setDataSource (INITIALIZED), prepare (PREPARING),
	// notifyPrepared (PREPARED), notifyStarted (STARTED), notifyPaused and swapPlay (PAUSED),
	// notifyStopped (STOPPED) and onCompletion (PLAYBACK_COMPLETED); IDLE is only the initial
	// value, since no shown code sets it.
	private enum PlaybackState
	{
		IDLE, PLAY, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED
	}

	private Context context;
	private Player player;
	private Timer sleepTimer;

	// Last known playback position in milliseconds, written through setCurrentTime by pause,
	// seekTo, the handler's position tick and the stop paths; start reads it when restorePending
	// is set, and savePreference persists it.
	private int position;
	private int totalTime;
	private boolean autoStart;
	// Numeric modes shared with the UI: isRepeatAll tests repeatMode 2, isShuffleOn tests
	// shuffleMode 11, and repeatMode 1 makes onCompletion reload the same path, makes skipError
	// stop skipping and stops forward and reverse from changing track.
	private int repeatMode = 0;
	private int shuffleMode = 10;
	private boolean seekable = true;
	// Copied from PlayerFragment.seekBarTouched on each seek action; while it is true, seekTo
	// leaves position alone and the handler's position tick stops rescheduling, so the seek bar is
	// not moved under the user's finger.
	private boolean seekPending;
	// Set while a fast-forward is held and cleared by FORWARD_END; like reverseFlag and
	// seekPending it stops the position tick, so broadcasts don't fight the jumps.
	private boolean forwardFlag;
	// Besides stopping the position tick, this flag makes onPrepared continue rewinding into the
	// newly loaded previous track instead of auto-starting it.
	private boolean reverseFlag;
	// Counts consecutive load failures handled by skipError; start resets it to 0 once a track
	// actually plays, and skipError gives up at MAX_SKIP_ERROR_COUNT.
	private int skipErrorCount;
	// When false, the next skipError reports the failure instead of advancing and turns skipping
	// back on; pause, stop, stopForNext and shutdown clear it, and play, startPlayback and
	// nextPlay set it.
	private boolean skipErrorEnabled = true;
	// The track id list in the order the caller supplied; the play order, shuffled or not, lives
	// in queueNavigator, which is rebuilt from this list whenever the modes or the list change.
	private List<String> trackIds;
	private String trackId;
	private QueueNavigator<String> queueNavigator;
	private QueueFactory<String> playQueue;
	private PlayerFactory playerFactory;
	private String trackPath;
	private RemoteControlManager playbackRecorder;
	// Holds the MediaServiceCallback clients registered through the binder; broadcastEvent walks
	// it for every event, and onCreate replaces this instance with a fresh one.
	private RemoteCallbackList<MediaServiceCallback> callbacks = new RemoteCallbackList<MediaServiceCallback>();

	private PlaybackState state = PlaybackState.IDLE;

	private DeviceEventReceiver deviceReceiver;
	private MediaStateControlEventReceiver stateReceiver;

	private RemoteViews notificationRemoteViews = null;
	private NotificationCompat.Builder notificationBuilder;
	private Notification notification;

	// Set only when audio focus is lost while STARTED; it lets pause run even if the state has
	// changed, and on AUDIOFOCUS_GAIN it causes playback to restart and is cleared.
	private boolean resumeOnFocus;
	private boolean fromWidget = false;
	// The effects are static, so they survive across service instances; the static initializer
	// creates them with session -1 when the class loads, and initAudioEffects replaces both
	// together.
	private static BassBoostEffect bassBoost;
	private static EqualizerEffect equalizer;
	private static int audioSessionId = Player.DISABLED_AUDIO_SESSION_ID;

	private byte[] albumArtBytes = null;
	// Set by seekTo just before it calls start; start reads it to skip fetching the audio session
	// and re-applying the equalizer, because a seek-driven start resumes a track whose effects are
	// already in place.
	private boolean startPending = false;
	// Player volume for both channels while the sleep-timer fade runs; the fade task lowers it
	// from 1.0 and resets it to VOLUME_FADE_MAX when finished or cancelled.
	private float volume = 1.0F;
	// Set by PLAY_FADE_OUT_STOP_CANCEL while a fade timer exists; the next fade tick sees it,
	// cancels the timer and restores full volume.
	private boolean fading = false;
	// Static so the value survives service restarts in the same process; handleIntent checks it to
	// decide between refreshing the real notification and posting a temporary foreground one.
	private static boolean notificationShown = false;

	private AppFrontApiHelper frontConnector;

	// Partial wake lock held while the eco clock preference is on.
	private PowerManager.WakeLock ecoWakeLock;

	// 前の曲へのスキップ要求中かどうか
	private boolean prevRequested = false;

	// Time of the last accepted next or previous request, in System.currentTimeMillis() units;
	// both actions share it, so they are throttled together.
	private long lastActionTime = 0;
	// Set by stop and shutdown so the next start seeks to the stored position before playing, and
	// so seekTo only updates the stored position instead of seeking the player; play clears it
	// when a different track is loaded.
	private boolean restorePending = false;

	// Single static slot, so a later setListener call replaces the earlier listener; it is
	// notified from a worker thread after the play count is written.
	private static PlayCountListener listener;

	// Called from the background thread in onUpdatePlayCount, not on the main thread, after the
	// library's play count and last played date were updated.
	public interface PlayCountListener
	{
		void onPlayCountUpdated();
	}

	private AnalyticsTracker statsTracker;

	private static final int AUDIO_EFFECT_DEFAULT = 0;
	// Used for three delays: the minimum gap between accepted next or previous requests, the pause
	// before the position tick resumes after a fast-forward or rewind ends, and the wait before
	// swapPlay loads its track.
	private static final long TRACK_UPDATE_DELAY_MILLIS = 1000L;
	// With VOLUME_FADE_TIME of 30 ms per step, a fade from 1.0 down to 0 takes about 1000 steps,
	// roughly 30 seconds.
	private static final float VOLUME_FADE_VALUE = 0.001F;
	private static final int VOLUME_FADE_START = 0;
	private static final int VOLUME_FADE_MAX = 1;
	private static final long VOLUME_FADE_TIME = 30L;
	private static final int AUDIO_BOOST_MAX = 1000;
	private static final int AUDIO_BOOST_MIN = 0;
	private static final int MAX_SKIP_ERROR_COUNT = 5;
	// In milliseconds: prevPlay restarts the current track when more than 10000 ms have played,
	// and otherwise goes to the previous track.
	private static final int MAX_PREVIOUS_TIME = 10000;
	private static final long NEXT_OR_PREV_SKIP_DELAY = 50L;
	// Each forward or reverse step moves the position by 5000 ms.
	private static final int FORWARD_AND_REVERSE_JUMP_TIME = 5000;
	// These notification ids are also turned into channel ids with String.valueOf, so each kind of
	// notification gets its own channel on Android O and later.
	private static final int STREAM_NOTIFICATION_STATUS = 40000;
	private static final long NOTIFICATION_ACTION_DELAY = 300L;
	// Used only below the API level thresholds checked in populateEvent and buildNotification; a
	// sample size of 2 halves each dimension, so 600x600 album art decodes to 300x300.
	private static final int THUMBNAIL_SAMPLE_SIZE = 2;
	private static final int NOTIFICATION_STATUS = 20000;
	private static final int NOTIFICATION_SLEEP_TIMER = 30000;
	private static final int NOTIFY_BUTTON_PREV = R.id.notify_button_prev;
	private static final int NOTIFY_BUTTON_PLAY_PAUSE = R.id.notify_button_play_pause;
	private static final int NOTIFY_BUTTON_NEXT = R.id.notify_button_next;
	private static final String FORMAT_ZERO = "";

	// ***************************************************************************
	// ライフサイクル.
	// ***************************************************************************
	@Override
	public void onCreate()
	{
		// The order below matters: the queue factory must exist before restorePreference builds a
		// navigator from the saved list, and the receivers, front connector and play recorder are
		// set up after the saved state is in place.
		super.onCreate();
		// コンテキスト.
		context = getApplicationContext();

		// Activityと通信するコールバック.
		callbacks = new RemoteCallbackList<MediaServiceCallback>();

		// プレイヤーファクトリー.
		playerFactory = PlayerFactory.getInstance(context);

		// プレイリストを作成.
		playQueue = new QueueFactory<String>();

		// スキップエラー.
		setSkipErrorEnabled(true);

		// Audio Session ID.
		setAudioSessionId(Player.DISABLED_AUDIO_SESSION_ID);

		// 再生履歴の取り戻す処理.
		restorePreference();

		// オーディオ出力変更のイベント.
		registerReceivers();

		// The connector is released in onDestroy through disconnect.
		frontConnector = new AppFrontApiHelper(this);

		// RemoteControlManager is a process-wide singleton; it is created only if no earlier
		// service instance in this process made it.
		if (!RemoteControlManager.isInstanceCreated())
		{
			RemoteControlManager.createInstance(context);
		}
		playbackRecorder = RemoteControlManager.getInstance();

		statsTracker = AnalyticsTracker.getInstance();

		// エコクロック制御が有効ならウェイクロックを取得する.
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// With the eco clock preference on, a partial wake lock is acquired here. setDataSource
		// acquires or releases that same lock on every track according to the same preference.
		if (sharedPreferences.getBoolean("key_eco_clock_control", false))
		{
			final PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			ecoWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			final PowerManager.WakeLock wakeLock = ecoWakeLock;
			// The isHeld check keeps one service instance from acquiring the same lock twice;
			// onDestroy releases it only if it is still held.
			if (wakeLock != null && !wakeLock.isHeld())
			{
				wakeLock.acquire();
			}
		}
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Every bound client gets the same Stub, so all of them share one callback list and one
		// execute path.
		return binder;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		handleIntent(intent, startId);
		// With START_NOT_STICKY the system does not restart the service with a null intent after
		// killing it; handleIntent also ignores a null intent.
		return Service.START_NOT_STICKY;
	}

	/**
	 * インテントのアクションで必要な処理を行う.
	 *
	 * @param intent
	 *            インテント
	 */
	private void handleIntent(final Intent intent, final int startId)
	{
		// Each action string is compared in turn and at most one branch runs; any exception thrown
		// while handling is logged and not propagated to the system.
		try
		{
			if (null == intent)
			{
				return;
			}
			boolean isErrorCaseOreo = false;
			// On Android O and later a service started from the background must go to the
			// foreground promptly. If the player notification is already shown it is refreshed,
			// which puts the service in the foreground again, and the flag is cleared; otherwise a
			// temporary notification is posted here and removed at the end of this method.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				isErrorCaseOreo = intent.getBooleanExtra("key_service_start_background", false);
				if (isErrorCaseOreo)
				{
					if (notificationShown)
					{
						updateNotification();
						isErrorCaseOreo = false;
					}
					else
					{
						startForegroundNotification();
					}
				}
			}
			// アクション.
			final String action = intent.getAction();
			// 再生
			if (TextUtils.equals("jp.alvono.android.store.mediaservice.PLAY_PAUSE", action))
			{
				// Clearing fromWidget keeps playOrPause from recording a widget analytics event
				// for a press that came from the notification or the app.
				fromWidget = false;
				execute(new MediaServiceAction(MediaServiceAction.PLAY_PAUSE));

				// ストップ
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.STOP", action))
			{
				// With the stop_fade_out extra the stop is a sleep-timer style fade that pauses at
				// the end rather than an immediate stop.
				if (!intent.getBooleanExtra("stop_fade_out", false))
				{
					execute(new MediaServiceAction(MediaServiceAction.STOP));
				}
				else
				{
					// フェード処理.
					execute(new MediaServiceAction(MediaServiceAction.PLAY_FADE_OUT_STOP));
				}

			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.PLAY", action)
					|| TextUtils.equals("jp.alvono.android.store.mediaservice.NOTIFICATION_PLAY", action))
			{
				execute(new MediaServiceAction(MediaServiceAction.PLAY));
				// ポーズ.
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.PAUSE", action))
			{
				execute(new MediaServiceAction(MediaServiceAction.PAUSE));
				// 次の曲へ.
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.NEXT_PLAY", action))
			{
				execute(new MediaServiceAction(MediaServiceAction.NEXT_PLAY));
				// 前の曲へ.
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.PREV_PLAY", action))
			{
				execute(new MediaServiceAction(MediaServiceAction.PREV_PLAY));
				// 再生リストから再生.
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.PLAY_PLAYLIST", action))
			{
				try
				{
					// The index defaults to 0 and state_mode to -1 when the extras are absent; a
					// missing track list makes the action a no-op.
					final int index = intent.getIntExtra("index", 0);
					final String[] trackIdArray = intent.getStringArrayExtra("track_id_list");
					final int stateMode = intent.getIntExtra("state_mode", -1);
					if (null != trackIdArray)
					{
						final List<String> playlist = toTrackIdList(trackIdArray);
						MediaServiceAction playAction = new MediaServiceAction(MediaServiceAction.PLAY_PLAYLIST);
						playAction.setIndex(index);
						playAction.setTrackIds(playlist);
						// With state_mode 11 the action becomes PLAY_APPOINT_PLAYLIST, which
						// stores shuffle mode 11 but builds the queue unshuffled from the given
						// order, starting at index.
						if (stateMode == 11)
						{
							playAction = new MediaServiceAction(MediaServiceAction.PLAY_APPOINT_PLAYLIST);
							playAction.setIndex(index);
							playAction.setTrackIds(playlist);
							playAction.setModeShuffle(11);
						}
						execute(playAction);
					}
				}
				catch (final NullPointerException e)
				{
					// NOP
				}
				// シャッフル再生.
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.PLAY_SHUFFLE", action))
			{
				final String[] trackIdArray = intent.getStringArrayExtra("track_id_list");
				if (null != trackIdArray)
				{
					final List<String> playlist = toTrackIdList(trackIdArray);
					final MediaServiceAction shuffleAction = new MediaServiceAction(MediaServiceAction.PLAY_SHUFFLE);
					shuffleAction.setTrackIds(playlist);
					execute(shuffleAction);
				}
				// 音楽リストをクリア.
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.CLEAR_PLAYLIST", action))
			{
				// Only the list, the current id and the saved state are cleared; the queue
				// navigator and player are left as they are.
				setTrackIds((List<String>) null);
				setTrackId(null);
				PlaybackPreferences.clearState(context);
				// イコライザー設定の変更.
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.AUDIO_EFFECT", action))
			{
				applyEqualizer(false);
				// イコライザー(バンドレベル)の変更.
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_BAND_LEVEL", action))
			{
				// band_index defaults to -1 and band_level to 0 when absent; setBandLevel
				// multiplies the level by 200 before passing it to the equalizer.
				final short bandIndex = intent.getShortExtra("band_index", (short) -1);
				final short bandLevel = intent.getShortExtra("band_level", (short) 0);
				setBandLevel(bandIndex, bandLevel);
				// イコライザー(EQ ON/OFF)の変更.
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_EQUALIZER_ENABLE", action))
			{
				final boolean equalizerEnabled = intent.getBooleanExtra("equalizer_enable", false);
				setEqualizerEnabled(equalizerEnabled);
				// イコライザー(BASS BOOST ON/OFF)の変更.
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_BASS_BOOST_ENABLE", action))
			{
				final boolean bassBoostEnabled = intent.getBooleanExtra("bass_boost_enable", false);
				applyBassBoost(bassBoostEnabled);
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.START_SERVICE_FROM_BLUETOOTH", action))
			{
				// 再生
				if (getState() == PlaybackState.PREPARED)
				{
					start();
				}
				else
				{
					setAutoStart(true);
				}
				// サービス終了.
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.SHUTDOWN", action)
					|| TextUtils.equals("jp.alvono.android.store.mediaservice.NOTIFICATION_STOP", action))
			{
				shutdown();
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.WIDGET_INIT", action))
			{
				// In the IDLE state nothing has been played yet, so this event is never broadcast:
				// populateEvent is called only to fill SessionState with the restored track's
				// metadata and art so the widgets have something to show.
				if (getState() == PlaybackState.IDLE)
				{
					final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_WIDGET_INIT);
					e.setCurrentTime(0);
					e.setTotalTime(totalTime);
					e.setPlaying(isPlaying());
					e.setTrackId(trackId);
					e.setTrackPath(trackPath);
					e.setModeRepeat(repeatMode);
					e.setModeShuffle(shuffleMode);
					e.setSeekable(seekable);
					e.setAllNumber(getQueueSize());
					e.setCurrentNumber(getQueueIndex());
					populateEvent(e);
				}
				// Passing true also refreshes the store widget's ranking title and list data.
				updateAppWidgets(true);
				// ウィジェット操作
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.WIDGET_PLAY_PAUSE", action))
			{
				fromWidget = true;
				execute(new MediaServiceAction(MediaServiceAction.PLAY_PAUSE));
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.WIDGET_NEXT_PLAY", action))
			{
				// Widget next and previous presses are recorded as analytics events before being
				// run like any other skip.
				if (statsTracker != null)
				{
					statsTracker.trackEvent("widget", "media_ctl", "next", 0);
				}
				execute(new MediaServiceAction(MediaServiceAction.NEXT_PLAY));
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.WIDGET_PREV_PLAY", action))
			{
				if (statsTracker != null)
				{
					statsTracker.trackEvent("widget", "media_ctl", "prev", 0);
				}
				execute(new MediaServiceAction(MediaServiceAction.PREV_PLAY));
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.GET_PLAYLIST", action))
			{
				execute(new MediaServiceAction(MediaServiceAction.GET_PLAYLIST));
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.SWAP_PLAY", action))
			{
				execute(new MediaServiceAction(MediaServiceAction.SWAP_PLAY));
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.NOTIFICATION_HIDE", action))
			{
				hideNotification();
			}
			else if (TextUtils.equals("jp.alvono.android.store.mediaservice.NOTIFICATION_SHOW", action))
			{
				updateNotification();
			}
			// Removes the temporary foreground notification posted at the top of this method when
			// no player notification was showing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isErrorCaseOreo)
			{
				stopForegroundNotification();
			}
		}
		catch (final Exception e)
		{
			Logger.logErrorException(TAG, e);
		}
	}

	/**
	 * タスク削除された場合に再生を停止する。
	 */
	@Override
	public void onTaskRemoved(final Intent intent)
	{
		// Swiping the app away from recents stops playback and the service.
		Logger.logDebug(TAG, "swipe to remove - task removed");
		this.stop();
		this.stopSelf();
	}

	// Copies the array into a new ArrayList sized to it, keeping order and any duplicate ids.
	private List<String> toTrackIdList(final String[] trackIdArray)
	{
		final List<String> playlist = new ArrayList<String>(trackIdArray.length);
		for (final String tmp : trackIdArray)
		{
			playlist.add(tmp);
		}
		return playlist;
	}

	@Override
	public void onDestroy()
	{
		// Pending handler messages are removed before the player is released, so no delayed
		// next-track load or position tick reaches the player afterwards.
		super.onDestroy();
		Logger.logDebug(TAG, "onDestroy()");

		// Releases the eco clock wake lock taken in onCreate or setDataSource, if still held.
		final PowerManager.WakeLock lock = ecoWakeLock;
		if (lock != null && lock.isHeld())
		{
			lock.release();
		}

		// 通知を終了する.
		hideNotification();

		// ウィジェットを更新する.
		updateAppWidgets(false);

		// コールバックを廃棄.
		callbacks.kill();

		// ハンドラーのキューを削除.
		handler.removeCallbacksAndMessages(null);

		// プレイヤーを廃棄.
		releasePlayer();
		if (player != null)
		{
			player.clearNotificationIntentInfo();
		}

		// Cancelling the timer stops any fade task so it cannot touch the player after release.
		if (null != sleepTimer)
		{
			sleepTimer.cancel();
			sleepTimer.purge();
		}
		sleepTimer = null;

		// 再生履歴などの保存
		savePreference();

		// イコライザー開放.
		releaseAudioEffects();

		unregisterReceivers();

		// Session management.
		SessionState.setPlaying(false);

		// Front service connection
		frontConnector.disconnect();

		// 通知バーインスタンスを解放.
		if (null != notificationRemoteViews)
		{
			notificationRemoteViews = null;
		}
		if (null != notification)
		{
			notification = null;
		}
		if (null != notificationBuilder)
		{
			notificationBuilder = null;
		}
		if (null != notificationManager)
		{
			notificationManager = null;
		}
	}

	// ***************************************************************************
	// 状態遷移
	// ***************************************************************************
	private synchronized void setState(final PlaybackState state)
	{
		// Synchronized because the state is read and written from the main thread, binder threads,
		// the fade Timer thread and the worker thread started by swapPlay.
		this.state = state;
	}

	private synchronized PlaybackState getState()
	{
		return state;
	}

	// ***************************************************************************
	// 状態復刻
	// ***************************************************************************
	private void setAutoStart(final boolean autoStart)
	{
		Logger.logDebug(TAG, "setAutoStart()" + autoStart);
		this.autoStart = autoStart;
	}

	private void setSeekable(final boolean seekable)
	{
		this.seekable = seekable;
	}

	// Nothing is saved while the list is null or empty, so earlier saved state stays in place.
	private void savePreference()
	{
		Logger.logDebug(TAG, "savePreference()");

		if (null != trackIds && trackIds.size() > 0)
		{
			PlaybackPreferences.saveState(context, position, totalTime, repeatMode, shuffleMode, trackId,
					queueNavigator.getPosition(), trackIds, queueNavigator.copyItems());
		}
	}

	private void restorePreference()
	{
		// With shuffle on and a saved track id, the queue is rebuilt so that track is current;
		// otherwise the navigator is created at the saved index. For example, with saved ids [a,
		// b, c], shuffle off and index 1, the queue starts at b and trackId becomes b.
		Logger.logDebug(TAG, "restorePreference()");

		int playIndex = 0;
		String lastTrackId = FORMAT_ZERO;
		List<String> trackIds = null;

		if (true == PlaybackPreferences.isPreferenceSaved(context))
		{
			setRepeatMode(PlaybackPreferences.getRepeatMode(context));
			setShuffleMode(PlaybackPreferences.getShuffleMode(context));

			playIndex = PlaybackPreferences.getPlayIndex(context);
			lastTrackId = PlaybackPreferences.getTrackId(context);
			trackIds = PlaybackPreferences.getTrackIds(context);
			totalTime = PlaybackPreferences.getTotalTime(context);
		}
		if (null != trackIds && trackIds.size() > 0)
		{
			setTrackIds(trackIds);
			if ((isShuffleOn()) && (!TextUtils.isEmpty(lastTrackId)))
			{
				setTrackId(lastTrackId);
				resetQueueToCurrent();
			}
			else
			{
				final QueueNavigator<String> qNavigator = playQueue.createNavigator(playIndex, trackIds, isRepeatAll(),
						isShuffleOn());
				setQueueNavigator(qNavigator);
				setTrackId(qNavigator.current());
			}
		}
	}

	// ***************************************************************************
	// コントローラ
	// ***************************************************************************
	private void execute(final MediaServiceAction a)
	{
		// Both binder calls and start intents end up here; any NullPointerException during an
		// action is swallowed so a bad action cannot crash the service.
		Logger.logDebug(TAG, "execute()" + a.toString());
		prevRequested = false;

		try
		{
			final long currentTime = System.currentTimeMillis();
			switch (a.getAction())
			{
			case MediaServiceAction.PLAY_PLAYLIST:
				setTrackIds(a.getTrackIds());
				playAt(a.getIndex(), true);
				break;
			case MediaServiceAction.PAUSE:
				pause();
				break;
			case MediaServiceAction.PLAY:
				startPlayback();
				break;
			case MediaServiceAction.PLAY_PAUSE:
				playOrPause();
				break;
			case MediaServiceAction.STOP:
				stop();
				break;
			case MediaServiceAction.NEXT_PLAY:
				// Example: an accepted next at t=5000 sets lastActionTime to 5000; a previous at
				// 5600 is 600 ms later and is dropped, while one at 6100 is accepted.
				if (currentTime - lastActionTime >= TRACK_UPDATE_DELAY_MILLIS)
				{
					lastActionTime = System.currentTimeMillis();
					nextPlay();
				}
				break;
			case MediaServiceAction.PREV_PLAY:
				if (currentTime - lastActionTime >= TRACK_UPDATE_DELAY_MILLIS)
				{
					lastActionTime = System.currentTimeMillis();
					prevRequested = true;
					prevPlay();
				}
				break;
			case MediaServiceAction.PLAY_SHUFFLE:
				setTrackIds(a.getTrackIds());
				playShuffle();
				break;
			case MediaServiceAction.SEEK_TO_MOVE:
			case MediaServiceAction.SEEK_TO_PLAY:
				// Both seek actions behave the same here; seekBarTouched decides whether the
				// stored position follows the seek.
				seekPending = PlayerFragment.seekBarTouched;
				seekTo(a.getSeekTime());
				break;
			case MediaServiceAction.OPTIONS_MODE_SHUFFLE_REPEAT:
				// The queue is rebuilt after the modes change, so the new shuffle and repeat
				// settings apply from the current track onward.
				setModes(a.getModeShuffle(), a.getModeRepeat());
				resetQueueToCurrent();
				break;
			case MediaServiceAction.FOWARD_START:
				forward();
				break;
			case MediaServiceAction.FORWARD_END:
				setForwardFlag(false);
				// The message carries no position object, so when it arrives the tick reads the
				// player's own position.
				handler.sendMessageDelayed(Message.obtain(handler, MediaService.MSG_UPDATE_TRACK_POSITION), TRACK_UPDATE_DELAY_MILLIS);
				break;
			case MediaServiceAction.REVERSE_START:
				// Rewind starts from the stored position, not the player's live position.
				reverse(position);
				break;
			case MediaServiceAction.REVERSE_END:
				setReverseFlag(false);
				handler.sendMessageDelayed(Message.obtain(handler, MediaService.MSG_UPDATE_TRACK_POSITION), TRACK_UPDATE_DELAY_MILLIS);
				break;
			case MediaServiceAction.CHANGE_VOLUME:
				setSystemVolume(a.getVolume());
				break;
			case MediaServiceAction.GET_PLAYLIST:
				notifyQueue();
				break;
			case MediaServiceAction.SWAP_PLAY:
				swapPlay(a.getTrackId(), a.getIndex());
				break;
			case MediaServiceAction.PLAY_FADE_OUT_STOP:
				// Clearing fading first keeps a cancel flag left from an earlier fade from
				// stopping the new one on its first tick.
				fading = false;
				startVolumeFade();
				break;
			case MediaServiceAction.PLAY_FADE_OUT_STOP_CANCEL:
				// Only marks the fade as cancelled; the running task notices on its next tick and
				// restores the volume.
				if (null != sleepTimer)
				{
					fading = true;
				}
				break;
			case MediaServiceAction.PLAY_APPOINT_PLAYLIST:
				// The queue is built with useShuffle false, so tracks play in the given order even
				// though shuffle mode is stored as on.
				setShuffleMode(11);
				setTrackIds(a.getTrackIds());
				playAt(a.getIndex(), false);
				break;
			default:
				break;
			}
		}
		catch (final NullPointerException npe)
		{
			// NOP
		}
	}

	// Any running fade is cancelled first so only one Timer lowers the volume. The timer is a
	// daemon and its task runs on the Timer's thread, which is why pause and the notification
	// calls below run off the main thread.
	private void startVolumeFade()
	{
		if (null != sleepTimer)
		{
			sleepTimer.cancel();
			sleepTimer.purge();
		}
		sleepTimer = new Timer(true);
		sleepTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				volume -= VOLUME_FADE_VALUE;
				// The fade ends once volume is no longer above 0; starting from 1.0 with steps of
				// 0.001 that is after about 1000 ticks.
				if (!(VOLUME_FADE_START < volume))
				{
					if (null != sleepTimer)
					{
						sleepTimer.cancel();
						sleepTimer.purge();
					}
					sleepTimer = null;
					volume = VOLUME_FADE_MAX;
					// Volume is reset to full before pausing, and the setVolume call below applies
					// it, so the next play is at full volume.
					pause();
					AlarmReceiver.clearSleepTimer(getApplicationContext());
					showSleepTimerNotification();
					fading = false;
				}
				else
				{
					// The cancel path restores full volume without pausing; the setVolume call
					// below applies it.
					if (fading)
					{
						if (null != sleepTimer)
						{
							sleepTimer.cancel();
							sleepTimer.purge();
						}
						sleepTimer = null;
						volume = VOLUME_FADE_MAX;
						fading = false;
					}
				}
				// Runs on every tick, including the final one, so the player always receives the
				// value just computed.
				if (null != player)
				{
					player.setVolume(volume, volume);
				}
			}
		}, 0, VOLUME_FADE_TIME);
	}

	// ***************************************************************************
	// Queue (Navigator)
	// ***************************************************************************
	private void setQueueNavigator(final QueueNavigator<String> qNavigator)
	{
		queueNavigator = qNavigator;
	}

	public QueueNavigator<String> getQueueNavigator()
	{
		return queueNavigator;
	}

	private boolean isRepeatAll()
	{
		// Only repeat mode 2 makes the navigator wrap around; mode 1 is handled by onCompletion
		// and skipError instead.
		return this.repeatMode == 2;
	}

	private boolean isShuffleOn()
	{
		return this.shuffleMode == 11;
	}

	// ***************************************************************************
	// Player
	// ***************************************************************************
	/**
	 * 再生中がどうかを判定する.
	 *
	 * @return true:再生中, false:再生中でない
	 */
	private boolean isPlaying()
	{
		// Any exception from the player counts as not playing, so callers such as the widget and
		// notification code can use this in any state.
		boolean result = false;
		try
		{
			if (null != player)
			{
				result = player.isPlaying();
			}
		}
		catch (final Exception e)
		{
			Logger.logErrorException(TAG, e);
		}
		return result;
	}

	/**
	 * 再生<->ポーズ切り替え.
	 */
	private void playOrPause()
	{
		// The decision uses the player's live state, not PlaybackState, so a track that is
		// prepared but not running counts as paused.
		Logger.logDebug(TAG, "playOrPause()");
		if (isPlaying())
		{
			if (fromWidget)
			{
				statsTracker.trackEvent("widget", "media_ctl", "pause", 0);
			}
			pause();
		}
		else
		{
			if (fromWidget)
			{
				statsTracker.trackEvent("widget", "media_ctl", "play", 0);
			}
			startPlayback();
		}
	}

	/**
	 * 再生する.
	 *
	 * @param id
	 *            トラックID
	 */
	private void play(final String id)
	{
		// Turns a track id into a loaded player. The id is checked against the media library and,
		// unless the call came from a widget, the file must exist on disk. Failures show a toast
		// through the handler and hand off to skipError; success records the id, saves state,
		// announces PLAY and starts loading.
		Logger.logDebug(TAG, "play() trackId:" + id);
		setSkipErrorEnabled(true);
		// An empty id returns silently; a widget press with no queue also returns without a toast.
		if ((fromWidget && (null == trackIds || trackIds.size() <= 0 || TextUtils.isEmpty(id)))
				|| TextUtils.isEmpty(id))
		{
			return;
		}
		// ミュージック検索
		String errorMsg = null;
		MediaParcelable parcelable = null;
		try
		{
			// A non-numeric id throws NumberFormatException here and is reported as missing data.
			parcelable = MediaFileRemover.getParcelable(context, Long.valueOf(id));
			if (!fromWidget)
			{
				if (null == trackIds || trackIds.size() <= 0)
				{
					Logger.logWarning(TAG, "track list is not set.");
					errorMsg = getString(R.string.format_file_not_found_queue);
				}
				else if (null == parcelable)
				{
					Logger.logWarning(TAG, "music not found:" + id);
					errorMsg = getString(R.string.format_file_not_found_nodata);
				}
				else if (TextUtils.isEmpty(parcelable.getFilePath()) || !new File(parcelable.getFilePath()).exists())
				{
					Logger.logWarning(TAG, "music file not found:" + parcelable.getFilePath());
					errorMsg = getString(R.string.format_file_not_found_nodata);
				}
			}
		}
		catch (final NumberFormatException e)
		{
			errorMsg = getString(R.string.format_file_not_found_nodata);
		}
		catch (final NullPointerException e)
		{
			errorMsg = getString(R.string.format_file_not_found_nodata);
		}
		if (!TextUtils.isEmpty(errorMsg))
		{
			Message.obtain(handler, MSG_TOAST, errorMsg).sendToTarget();
			skipError();
			return;
		}

		// Reached when the widget path skipped the checks above but the id had no library entry.
		if (null == parcelable)
		{
			final String message = getString(R.string.format_file_not_found_nodata);
			Message.obtain(handler, MSG_TOAST, message).sendToTarget();
			skipError();
			return;
		}

		// After a stop, restorePending keeps the stored position so the same track resumes where
		// it was; when another track is loaded, the flag is dropped and times reset to 0.
		if (!restorePending)
		{
			setCurrentTime(0);
			setTotalTime(0);
		}
		else
		{
			if (trackId != id)
			{
				restorePending = false;
				setCurrentTime(0);
				setTotalTime(0);
			}
		}

		// The order matters: the path and id are set before savePreference and notifyPlay read
		// them, and notifyPlay sets the PLAY state and shows the notification before setDataSource
		// starts loading.
		trackPath = parcelable.getFilePath();
		setTrackId(id);
		savePreference();
		notifyPlay();
		setDataSource(trackPath);
		setEqualizerEnabled(true);
	}

	/**
	 * 内蔵ファイルをプレイヤーに設定する.
	 *
	 * @param path
	 *            ファイルパス
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	private void setDataSourceFd(final String path) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// The stream is closed in finally whether or not setDataSource succeeds; exceptions reach
		// the caller, whose catch hands off to skipError.
		Logger.logDebug(TAG, "internal file. setDataSourceFd");
		FileInputStream is = null;
		try
		{
			is = new FileInputStream(path);
			final FileDescriptor fd = is.getFD();
			player.setDataSource(fd);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (final IOException e)
				{
					Logger.logWarningException(TAG, e);
				}
			}
		}
	}

	/**
	 * プレイヤーにデータソースをセットする.
	 *
	 * @param path
	 *            ファイルパス
	 */
	private void setDataSource(final String path)
	{
		// Every track gets a fresh player: resetPlayer releases and nulls the old one, so the
		// factory picks a player type for this path. Listeners and the notification intent are
		// bound again, the eco wake lock is synced with the preference, and prepare runs last.
		Logger.logDebug(TAG, "setDataSource() : TrackPath: " + path);

		resetPlayer();
		// Effects are released together with the old player's audio session; start rebuilds them
		// on the new session when a fresh start fetches it.
		releaseAudioEffects();
		// パスにあわせて、プレイヤーを作成.
		try
		{
			if (player == null)
			{
				player = playerFactory.createPlayer(path);
			}
		}
		catch (final Exception e)
		{
			// NOP
		}
		// No player for this path counts as a load failure, so the queue moves on through
		// skipError.
		if (player == null)
		{
			Logger.logDebug(TAG, "Player not found:" + path);
			skipError();
			return;
		}

		// イベントリスナーセット.
		player.setAudioFocusEnable(true);
		player.setOnAudioFocusChangedListener(this);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnInfoListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		player.setNotificationIntentInfo("jp.alvono.android.store.mediaservice.PLAY", getPackageName(),
				PlayerFragment.class.getName(), Intent.FLAG_ACTIVITY_SINGLE_TOP);
		player.setWakeMode(PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnMediaUpdatePlayCountListener(this);

		// 音声データを設定し、プレイヤーを準備状態にする.
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		try
		{
			// エコクロック状態の取得
			if (sp.getBoolean("key_eco_clock_control", false))
			{
				// Whenever the eco clock preference is on, each track load creates the lock if
				// needed and acquires it if not held; turning the preference off releases it on
				// the next track.
				if (null == ecoWakeLock)
				{
					final PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
					ecoWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				}
				if (!ecoWakeLock.isHeld())
				{
					ecoWakeLock.acquire();
				}
			}
			else
			{
				if (null != ecoWakeLock && ecoWakeLock.isHeld())
				{
					ecoWakeLock.release();
				}
			}

			Logger.logDebug(TAG, player.getClass().getSimpleName() + ".setDataSource():" + path);
			// INITIALIZED is set before the data source so that prepare, which only acts in that
			// state, proceeds afterwards.
			setState(PlaybackState.INITIALIZED);
			// Paths matched by AdvertisingHelper.isMediaFile are passed as a file descriptor; all
			// others are passed as a path string.
			if (AdvertisingHelper.isMediaFile(context, path))
			{
				// ファイルディスクリプタ経由で設定する場合
				setDataSourceFd(path);
			}
			else
			{
				// パスを直接設定する場合
				player.setDataSource(path);
			}
		}
		catch (final Exception e)
		{
			Logger.logErrorException(TAG, e);
			skipError();
			return;
		}

		if (null != playbackRecorder && !TextUtils.isEmpty(path))
		{
			final int registerMode;
			// The recorder is told 3 when the track will start on its own and 2 otherwise.
			if (autoStart)
			{
				registerMode = 3;
			}
			else
			{
				registerMode = 2;
			}
			// Registration runs on its own thread so loading does not wait for it; the field is
			// rechecked inside because it may have changed by then.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					if (null != playbackRecorder)
					{
						playbackRecorder.register(path, registerMode);
					}
				}
			}).start();
		}

		prepare();
	}

	/**
	 * 準備状態に変更.
	 */
	private void prepare()
	{
		// Only a player that has just received its data source is prepared; any other state makes
		// this a no-op. When preparing finishes, onPrepared moves the state to PREPARED.
		if (getState() == PlaybackState.INITIALIZED)
		{
			Logger.logDebug(TAG, "prepare()");
			try
			{
				setState(PlaybackState.PREPARING);
				player.prepare();
			}
			catch (final Exception e)
			{
				Logger.logWarningException(TAG, e);
				skipError();
			}
		}
	}

	/**
	 * 再生を開始する.<br>
	 * 状態に応じて、再開、再起動、再生を行う.
	 */
	private void startPlayback()
	{
		// Picks the cheapest way to get sound going: start a prepared or paused player, seek and
		// restart a running one, or reload the track from scratch in any other state. autoStart is
		// set first so that a reload or seek also ends in start.
		Logger.logDebug(TAG, "play()");
		setSkipErrorEnabled(true);
		setAutoStart(true);
		switch (getState())
		{
		case PREPARED:
			// Example: prepared after a restore with position 42000 and a seekable source leads to
			// seekTo(42000), which starts playback because autoStart is set.
			if (seekable && position > 0)
			{
				seekTo(position);
			}
			else
			{
				start();
			}
			break;
		case PAUSED:
			start();
			break;
		case STARTED:
			// A running track restarts from the stored position; a non-seekable one is reloaded.
			if (seekable)
			{
				seekTo(position);
			}
			else
			{
				play(trackId);
			}
			break;
		case IDLE:
		case PLAY:
		case INITIALIZED:
		case PREPARING:
		case STOPPED:
		case PLAYBACK_COMPLETED:
		default:
			PlayerFragment.seekInProgress = false;
			play(trackId);
			break;
		}
	}

	/**
	 * 一時停止.
	 */
	private void pause()
	{
		// Skipping is turned off first so a failure while pausing does not jump to another track.
		// The player is paused only in STARTED or after a focus loss, and its position is saved
		// first so startPlayback can resume from it.
		Logger.logDebug(TAG, "pause()");
		setSkipErrorEnabled(false);
		setAutoStart(false);
		if (getState() == PlaybackState.STARTED || resumeOnFocus)
		{
			try
			{
				setCurrentTime(player.getCurrentDuration());
				player.pause();
				notifyPaused();
			}
			catch (final Exception e)
			{
				Logger.logWarningException(TAG, e);
			}
		}
		// When RecoApplication.isAgreed() is false, the notification and widgets are refreshed
		// here after a 100 ms sleep on the calling thread.
		if(!((RecoApplication) getApplicationContext()).isAgreed()){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			updateNotification();
			updateAppWidgets(false);
		}

		if (null != playbackRecorder)
		{
			playbackRecorder.setPaused();
		}
	}

	/**
	 * 停止.
	 */
	private void stop()
	{
		// Stops playback and drops the foreground notification. restorePending is set so the next
		// start seeks to the stored position; in the states that stop the player, that position is
		// reset to 0 first, so playback then begins from the top.
		Logger.logDebug(TAG, "stop()");
		hideNotification();
		setSkipErrorEnabled(false);
		setAutoStart(false);
		restorePending = true;
		switch (getState())
		{
		case PREPARED:
		case PAUSED:
		case STARTED:
		case STOPPED:
		case PLAYBACK_COMPLETED:
			try
			{
				setCurrentTime(0);
				if (null != player)
				{
					player.stop();
				}
			}
			catch (final Exception e)
			{
				Logger.logWarningException(TAG, e);
			}
			break;
		case IDLE:
		case PLAY:
		case INITIALIZED:
		case PREPARING:
		default:
			break;
		}
		hideNotificationAndRelease();
		// This check runs before notifyStopped sets STOPPED, so the recorder is told only when the
		// state was already STOPPED.
		if (getState() == PlaybackState.STOPPED && null != playbackRecorder)
		{
			playbackRecorder.setStopped();
		}
		notifyStopped();
	}

	/**
	 * Prev/Nextから止める.
	 */
	private void stopForNext()
	{
		// Used at either end of the queue: the loaded player is paused rather than stopped, the
		// position goes to 0 and the state becomes STOPPED, so the next play request reloads the
		// track from the start.
		Logger.logDebug(TAG, "stopPrevNext()");
		setSkipErrorEnabled(false);
		setAutoStart(false);
		switch (getState())
		{
		case PREPARED:
		case PAUSED:
		case STARTED:
		case STOPPED:
		case PLAYBACK_COMPLETED:
			pause();
			break;
		case IDLE:
		case PLAY:
		case INITIALIZED:
		case PREPARING:
			break;
		}
		if (getState() == PlaybackState.STOPPED && null != playbackRecorder)
		{
			playbackRecorder.setStopped();
		}
		setCurrentTime(0);
		notifyStopped();
	}

	/**
	 * サービスを終了.
	 */
	private void shutdown()
	{
		// Unlike stop, this stops the player whatever its state, writes 0 to the saved player time
		// and always tells the recorder.
		Logger.logDebug(TAG, "shutdown()");
		setSkipErrorEnabled(false);
		setAutoStart(false);
		setCurrentTime(0);
		savePlayerTime(0);
		restorePending = true;
		if (player != null)
		{
			player.stop();
		}
		hideNotificationAndRelease();
		if (null != playbackRecorder)
		{
			playbackRecorder.setStopped();
		}
		notifyStopped();
	}

	/**
	 * プレイヤーをリセットし、初期状態に戻す.
	 */
	private void resetPlayer()
	{
		// Resets and releases the player and then drops it, so setDataSource must create a new
		// one; if an exception is thrown first, it is logged and the field is left as it was.
		try
		{
			if (player != null)
			{
				Logger.logDebug(TAG, "reset()");
				player.resetPlayer();
				player.clearNotificationIntentInfo();
				player.release();
				player = null;
			}
		}
		catch (final Exception e)
		{
			Logger.logWarningException(TAG, e);
		}
	}

	/**
	 * プレイヤーを破棄する.
	 */
	private void releasePlayer()
	{
		// Releases without clearing the field, so the player object is still referenced after this
		// call.
		try
		{
			if (null != player)
			{
				Logger.logDebug(TAG, "release()");
				player.release();
			}
		}
		catch (final Exception e)
		{
			Logger.logWarningException(TAG, e);
		}
	}

	/**
	 * プレイヤーを開始する.
	 */
	private void start()
	{
		// Starts the player from any state in which it is loaded. A fresh start, one not resuming
		// from PAUSED and not driven by a seek, fetches the new audio session and rebuilds the
		// equalizer on it. Any exception stops playback entirely.
		Logger.logDebug(TAG, "start()");
		switch (getState())
		{
		case PREPARED:
		case PAUSED:
		case STARTED:
		case PLAYBACK_COMPLETED:
			try
			{
				// A track that reaches start has loaded, so the consecutive failure count goes
				// back to 0.
				setSkipErrorCount(0);
				if (!startPending && PlaybackState.PAUSED != getState())
				{
					if (supportsForeground())
					{
						// If the player throws, -1 is used as the session id.
						int i = -1;
						try
						{
							i = player.getAudioSessionId();
						}
						catch (final Exception e)
						{
							// NOP
						}
						setAudioSessionId(i);
						applyEqualizer(true);
					}
				}

				// Restore Seek
				if (restorePending)
				{
					// The seek is done here rather than in seekTo, which skips the player seek
					// while restorePending is set.
					player.seekTo(position);
					restorePending = false;
				}
				player.start();
				prevRequested = false;
				if (null != playbackRecorder)
				{
					playbackRecorder.setPlaying();
				}
			}
			catch (final NullPointerException e)
			{
				Logger.logErrorException(TAG, e);
				startPending = false;
				stop();
				break;
			}
			catch (final IllegalStateException e)
			{
				Logger.logErrorException(TAG, e);
				startPending = false;
				stop();
				break;
			}
			catch (final Exception e)
			{
				Logger.logErrorException(TAG, e);
				startPending = false;
				stop();
				break;
			}
			// On success the state becomes STARTED, the position tick begins, and the notification
			// and widgets show the pause icon.
			startPending = false;
			notifyStarted();
			updateNotification();
			updateAppWidgets(false);
			break;
		case PLAY:
			// In the PLAY state preparation has not been reported yet, so onPrepared is called
			// directly; it starts playback again if autoStart is set.
			onPrepared(player);
			break;
		case IDLE:
		case INITIALIZED:
		case PREPARING:
		case STOPPED:
		default:
			break;
		}
	}

	/**
	 * 次の曲へ.
	 */
	private void nextPlay()
	{
		// Pending position ticks are removed so the old track's position is not broadcast during
		// the switch. If a next track exists it loads 50 ms later on the handler; otherwise
		// playback stops at the end of the queue.
		Logger.logDebug(TAG, "nextPlay()");
		handler.removeMessages(MSG_UPDATE_TRACK_POSITION);

		PlayerFragment.seekInProgress = false;
		restorePending = false;

		if (queueNavigator != null && queueNavigator.hasNext())
		{
			// While playing, the new track will start on its own; while paused, autoStart stays
			// false, so the next track is only prepared.
			if (isPlaying())
			{
				setSkipErrorEnabled(true);
				setAutoStart(true);
			}

			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The next track loads on the handler thread 50 ms later. hasNext is checked
					// again there because the queue may have been replaced meanwhile.
					if (queueNavigator != null && queueNavigator.hasNext())
					{
						play(queueNavigator.next());
					}
				}
			}, NEXT_OR_PREV_SKIP_DELAY);
		}
		else
		{
			stopForNext();
		}
	}

	/**
	 * 前の曲へ.
	 */
	private void prevPlay()
	{
		// Example: 12000 ms into a track restarts it from 0; at 8000 ms the previous track loads.
		// The position is read from the player only in states where it is loaded, otherwise 0 is
		// used and the previous track is chosen.
		Logger.logDebug(TAG, "prevPlay()");
		handler.removeMessages(MSG_UPDATE_TRACK_POSITION);
		int current = 0;
		if (getState() == PlaybackState.PREPARED || getState() == PlaybackState.STARTED
				|| getState() == PlaybackState.PAUSED)
		{
			current = player.getCurrentDuration();
		}
		restorePending = false;
		if (current > MAX_PREVIOUS_TIME)
		{
			// 10秒以上進んでいたら1曲戻らない
			if (seekable)
			{
				seekTo(0);
			}
			else
			{
				play(trackId);
			}
		}
		else if (queueNavigator != null && queueNavigator.hasPrevious())
		{
			if (isPlaying())
			{
				// Skipping is turned off here, so if the previous track fails to load the error is
				// reported instead of jumping further back.
				setSkipErrorEnabled(false);
				setAutoStart(true);
			}
			play(queueNavigator.previous());
		}
		else
		{
			stopForNext();
		}
		prevRequested = false;
	}

	/**
	 * 指定したインデックスの曲を再生する.
	 *
	 * @param index
	 *            再生する曲のインデックス
	 * @param useShuffle
	 *            true:現在のシャッフルモードでキューを作成する false:シャッフルせずにキューを作成する
	 */
	private void playAt(final int index, final boolean useShuffle)
	{
		// Builds a new queue starting at index. If the track there is already current, it is not
		// reloaded: it starts if stopped, or the clients are just told about it if already
		// playing.
		final boolean repeat = isRepeatAll();
		final boolean shuffle = useShuffle ? isShuffleOn() : false;
		final QueueNavigator<String> qNavigator = playQueue.createNavigator(index, trackIds, repeat, shuffle);
		setQueueNavigator(qNavigator);
		setAutoStart(true);
		// 先頭の楽曲を再生
		if (qNavigator.current().equals(trackId))
		{
			if (!isPlaying())
			{
				startPlayback();
			}
			else
			{
				notifyTrackChanged();
			}
		}
		else
		{
			play(qNavigator.current());
		}
	}

	/**
	 * シャッフル再生.
	 */
	private void playShuffle()
	{
		// Forces shuffle on, which persists and broadcasts the mode, and starts from a random
		// navigator over the new list.
		setShuffleMode(11);
		final boolean repeat = isRepeatAll();
		final QueueNavigator<String> qNavigator = playQueue.createRandomNavigator(trackIds, repeat);
		setQueueNavigator(qNavigator);
		setAutoStart(true);
		play(qNavigator.current());
	}

	// Nothing is persisted or broadcast when the mode is unchanged.
	private void setRepeatMode(final int repeatMode)
	{
		if (this.repeatMode != repeatMode)
		{
			this.repeatMode = repeatMode;
			notifyRepeatMode();
		}
	}

	private void setShuffleMode(final int shuffleMode)
	{
		if (this.shuffleMode != shuffleMode)
		{
			this.shuffleMode = shuffleMode;
			notifyShuffleMode();
		}
	}

	// Sets both modes and sends one event for the pair, but only when at least one differs from
	// the current value.
	private void setModes(final int shuffleMode, final int repeatMode)
	{
		if (this.shuffleMode != shuffleMode || this.repeatMode != repeatMode)
		{
			this.shuffleMode = shuffleMode;
			this.repeatMode = repeatMode;
			notifyModes();
		}
	}

	private void setTrackId(final String trackId)
	{
		this.trackId = trackId;
	}

	// Every call broadcasts a seek-time event, so during playback the 300 ms position tick sends
	// about three of these a second.
	private void setCurrentTime(final int position)
	{
		this.position = position;
		notifyPosition();
	}

	private void setTotalTime(final int totalTime)
	{
		this.totalTime = totalTime;
		notifyPosition();
	}

	private void setTrackIds(final List<String> trackIds)
	{
		this.trackIds = trackIds;
	}

	/**
	 * 現在のトラックIDの位置からキューを作り直す.
	 */
	private void resetQueueToCurrent()
	{
		// Rebuilds the queue with the current modes, positioned at the first occurrence of trackId
		// in the list. Example: ids [a, b, c] with trackId c gives index 2; an unknown or empty
		// trackId falls back to 0.
		try
		{
			if (null != trackIds && trackIds.size() > 0)
			{
				final int size = trackIds.size();
				int index = 0;
				if (!TextUtils.isEmpty(trackId))
				{
					for (int n = 0; n < size; n++)
					{
						if (trackIds.get(n).equals(trackId))
						{
							index = n;
							break;
						}
					}
				}
				setQueueNavigator(playQueue.createNavigator(index, trackIds, isRepeatAll(), isShuffleOn()));
			}
		}
		catch (final NullPointerException e)
		{
			Logger.logErrorException(TAG, e);
		}
	}

	/**
	 * 再生する.
	 *
	 * @param trackId
	 *            トラックID
	 * @param index
	 *            インデックス.範囲外ならトラックIDからキュー上の位置を探す
	 */
	private void swapPlay(final String trackId, final int index)
	{
		// Jumps to a track already in the queue: the current one is paused, the navigator is
		// moved, and the track loads a second later on a new thread. The given index is trusted
		// only if it is in range and holds trackId; an out-of-range index is replaced by a search.
		// An in-range index holding a different id leaves the position unchanged.
		Logger.logDebug(TAG, "swapPlay()");
		setCurrentTime(0);
		this.restorePending = false;
		if (null == trackIds || trackIds.size() <= 0 || queueNavigator == null)
		{
			return;
		}
		try
		{
			player.pause();
			this.setState(PlaybackState.PAUSED);
			this.setCurrentTime(0);
		}
		catch (final Exception e)
		{
			Logger.logWarningException(TAG, e);
		}
		setSkipErrorEnabled(true);
		setAutoStart(true);
		final List<String> items = queueNavigator.copyItems();
		final int size = items.size();
		final int i = index;
		if (i < size && i > -1)
		{
			if (TextUtils.equals(trackId, items.get(i)))
			{
				queueNavigator.setPosition(index);
			}
		}
		else
		{
			for (int n = 0; n < size; n++)
			{
				if (TextUtils.equals(trackId, items.get(n)))
				{
					queueNavigator.setPosition(n);
					break;
				}
			}
		}
		this.handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The id passed in is played even when the navigator position was not
						// moved to it.
						MediaService.this.play(trackId);
					}
				}).start();
			}
		}, TRACK_UPDATE_DELAY_MILLIS);
	}

	/**
	 * 指定した時間にシークする.
	 *
	 * @param time
	 *            シーク時間
	 */
	private void seekTo(final int time)
	{
		// Moves to time in milliseconds and, when autoStart is set, resumes playback. Any
		// exception stops playback.
		if (player == null)
		{
			return;
		}
		if (!seekable)
		{
			return;
		}
		try
		{
			Logger.logDebug(TAG, "seekTo()" + time + "/" + player.getTotalDuration());
			if (!seekPending)
			{
				setCurrentTime(time);
			}
			// While restorePending is set, only the stored position changes; start performs the
			// seek when it clears the flag.
			if (!restorePending)
			{
				player.seekTo(time);
			}
			if (autoStart)
			{
				startPending = true;
				start();
			}
		}
		catch (final NullPointerException e)
		{
			Logger.logErrorException(TAG, e);
			stop();
		}
		catch (final IllegalStateException e)
		{
			Logger.logErrorException(TAG, e);
			stop();
		}
		catch (final Exception e)
		{
			Logger.logErrorException(TAG, e);
			stop();
		}
	}

	/**
	 * 進むフラグ.
	 *
	 * @param forwardFlag
	 *            true:進む中
	 */
	private void setForwardFlag(final boolean forwardFlag)
	{
		this.forwardFlag = forwardFlag;
	}

	/**
	 * 戻るフラグ
	 *
	 * @param reverseFlag
	 *            true:戻る中
	 */
	private void setReverseFlag(final boolean reverseFlag)
	{
		this.reverseFlag = reverseFlag;
	}

	/**
	 * フォワード処理.
	 */
	private void forward()
	{
		// Example: at 12000 ms of a 200000 ms track the target 17000 is within the track and is
		// sought; at 197000 ms the target 202000 is past the end, so the next track loads unless
		// repeatMode is 1.
		if ((getState() == PlaybackState.PAUSED || getState() == PlaybackState.STARTED || getState() == PlaybackState.PREPARED))
		{
			Logger.logDebug(TAG, "forward()" + getState());
			setForwardFlag(true);
			final int targetTime = position + FORWARD_AND_REVERSE_JUMP_TIME;
			if (targetTime < totalTime)
			{
				seekTo(targetTime);
				return;
			}
			if (repeatMode != 1)
			{
				nextPlay();
			}
		}
	}

	/**
	 * リバース処理.
	 */
	private void reverse(final int time)
	{
		// Example: from 3000 ms the target -2000 is not positive, so the previous track loads;
		// since reverseFlag stays set, its onPrepared calls reverse(totalTime), which on a 180000
		// ms track seeks to 175000 ms.
		if ((getState() == PlaybackState.PAUSED || getState() == PlaybackState.STARTED || getState() == PlaybackState.PREPARED))
		{
			Logger.logDebug(TAG, "reverse()" + getState());
			setReverseFlag(true);
			final int targetTime = time - FORWARD_AND_REVERSE_JUMP_TIME;
			if (targetTime > 0)
			{
				seekTo(targetTime);
				return;
			}
			if (repeatMode != 1)
			{
				prevPlay();
			}
		}
	}

	/**
	 * システム音量の変更.
	 *
	 * @param currentVolume
	 *            ボリューム値.
	 */
	private void setSystemVolume(final int currentVolume)
	{
		// Sets the system music stream volume; flag 0 shows no volume UI.
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
	}

	// ***************************************************************************
	// Listeners
	// ***************************************************************************
	@Override
	public boolean onInfo(final Player player, final int what, final int extra)
	{
		// Any other info code marks the stream seekable again, so a later info event can undo an
		// earlier MEDIA_INFO_SEEK_DISABLED.
		if (what == Player.MEDIA_INFO_SEEK_DISABLED)
		{
			setSeekable(false);
		}
		else
		{
			setSeekable(true);
		}
		return false;
	}

	@Override
	public boolean onError(final Player player, final int what, final int extra)
	{
		// Every player error is handed to skipError and reported back to the player as handled.
		Logger.logError(TAG, "onError(" + what + ", " + extra + ")");
		skipError();
		return true;
	}

	@Override
	public void onPrepared(final Player player)
	{
		// The total duration is known only once prepared, so it is read here before notifyPrepared
		// broadcasts it.
		Logger.logDebug(TAG, "onPrepared()");
		if (null != player)
		{
			setTotalTime(player.getTotalDuration());
		}
		notifyPrepared();
		// 逆シークの場合トータルが必要になるのでここ
		if (reverseFlag)
		{
			reverse(totalTime);
		}
		else if (autoStart)
		{
			start();
		}
	}

	@Override
	public void onCompletion(final Player player)
	{
		// With repeatMode 1 the same file is reloaded from 0 and starts when prepared; otherwise
		// the queue moves on, and nextPlay stops at the end of a non-repeating queue.
		setState(PlaybackState.PLAYBACK_COMPLETED);
		if (repeatMode == 1)
		{
			setCurrentTime(0);
			player.stop();
			setAutoStart(true);
			setDataSource(trackPath);
		}
		else
		{
			nextPlay();
		}
	}

	@Override
	public void onSeekComplete(final Player player)
	{
		// NOP
	}

	@Override
	public void onAudioFocusChanged(final int state)
	{
		// All three loss kinds pause playback, but only from STARTED; that is what sets
		// resumeOnFocus, so regaining focus restarts only playback this service itself paused.
		Logger.logDebug(TAG, "onAudioFocusChanged()" + state);

		switch (state)
		{
		case AudioManager.AUDIOFOCUS_GAIN:
			if (resumeOnFocus)
			{
				resumeOnFocus = false;
				setAutoStart(true);
				start();
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (getState() == PlaybackState.STARTED)
			{
				player.clearNotificationIntentInfo();
				resumeOnFocus = true;
				pause();
			}
			break;
		default:
			Logger.logError(TAG, "not handling audiofocus change :" + state);
			break;
		}
	}

	private void setSkipErrorEnabled(final boolean skipError)
	{
		skipErrorEnabled = skipError;
	}

	// Handles a track that failed to load. Example: five failures in a row make the count reach 5,
	// so the error is reported, the count goes back to 0 and a media rescan is requested.
	// Otherwise the next track in the current direction is loaded, which can call back here if it
	// fails too.
	private void skipError()
	{
		setSkipErrorCount(skipErrorCount + 1);
		Logger.logDebug(TAG, "skipError()" + skipErrorCount);
		// エラーが続いた場合はスキップを止める
		if (MAX_SKIP_ERROR_COUNT <= skipErrorCount)
		{
			Logger.logDebug(TAG, "No skip:Max error count");
			notifyError();
			setSkipErrorCount(0);
			notifyMaxErrors();
			return;
		}
		// When skipping is disabled, the error is reported once and skipping is turned back on for
		// later failures.
		if (!skipErrorEnabled || trackIds == null || trackIds.size() <= 0)
		{
			Logger.logDebug(TAG, "No skip : mSkipError=" + skipErrorEnabled + ", mTrackIds=" + trackIds);
			setSkipErrorEnabled(true);
			notifyError();
			return;
		}
		if (repeatMode == 1 || trackIds.size() == 1)
		{
			// リピートだったり１曲しかなければループできない
			notifyErrorTrack(trackIds.get(0));
			return;
		}
		if (!prevRequested && queueNavigator != null && queueNavigator.hasNext())
		{
			Logger.logDebug(TAG, "Skip!");
			final String id = queueNavigator.next();
			play(id);
		}
		else if (prevRequested && queueNavigator != null && queueNavigator.hasPrevious())
		{
			Logger.logDebug(TAG, "prev Skip!");
			final String id = queueNavigator.previous();
			play(id);
		}
		else
		{
			notifyError();
		}
	}

	private void setSkipErrorCount(final int count)
	{
		skipErrorCount = count;
	}

	/**
	 * @return キューサイズ
	 *
	 */
	private int getQueueSize()
	{
		// Returns 0 when no queue exists, otherwise the navigator's item count.
		int queueSize = 0;
		final QueueNavigator<String> q = getQueueNavigator();
		if (q != null)
		{
			queueSize = q.copyItems().size();
		}
		return queueSize;
	}

	/**
	 * @return キューインデックス
	 *
	 */
	private int getQueueIndex()
	{
		// Returns a 1-based number for display: navigator position 0 gives 1, and no queue gives
		// 0.
		int currentNumber = 0;
		final QueueNavigator<String> q = getQueueNavigator();
		if (q != null)
		{
			currentNumber = q.getPosition() + 1;
		}
		return currentNumber;
	}

	// Sends event 1 with the full track state; called when a client registers and when playAt
	// selects the track already playing. Bad ids found while filling the event go to skipError.
	private void notifyTrackChanged()
	{
		try
		{
			if (trackId != null && trackId.length() > 0)
			{
				final MediaServiceEvent e = new MediaServiceEvent(1);
				e.setCurrentTime(0);
				e.setTotalTime(totalTime);
				e.setPlaying(isPlaying());
				e.setTrackId(trackId);
				e.setModeRepeat(repeatMode);
				e.setModeShuffle(shuffleMode);
				e.setSeekable(seekable);
				e.setAllNumber(getQueueSize());
				e.setCurrentNumber(getQueueIndex());
				populateEvent(e);
				broadcastEvent(e);
				updateAppWidgets(false);
			}
		}
		catch (final NumberFormatException e)
		{
			skipError();
		}
		catch (final NullPointerException e)
		{
			skipError();
		}
	}

	// Sets PLAY and shows the notification before broadcasting. The playing flag reflects
	// autoStart, since the track is not playing yet.
	private void notifyPlay()
	{
		try
		{
			setState(PlaybackState.PLAY);
			final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_PLAY);
			e.setCurrentTime(0);
			e.setTotalTime(totalTime);
			e.setPlaying(autoStart);
			e.setTrackId(trackId);
			e.setModeRepeat(repeatMode);
			e.setModeShuffle(shuffleMode);
			e.setAllNumber(getQueueSize());
			e.setCurrentNumber(getQueueIndex());
			e.setQueueIndex(queueNavigator.getPosition());
			populateEvent(e);
			showNotification();
			broadcastEvent(e);
		}
		catch (final NumberFormatException nfe)
		{
			skipError();
		}
		catch (final NullPointerException npe)
		{
			skipError();
		}
	}

	// Widgets are refreshed here only when the track won't start by itself; start refreshes them
	// in the other case.
	private void notifyPrepared()
	{
		try
		{
			setState(PlaybackState.PREPARED);
			final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_PREPARED);
			e.setCurrentTime(0);
			e.setTotalTime(totalTime);
			e.setPlaying(autoStart);
			e.setTrackId(trackId);
			e.setModeRepeat(repeatMode);
			e.setModeShuffle(shuffleMode);
			e.setAllNumber(getQueueSize());
			e.setCurrentNumber(getQueueIndex());
			e.setSeekable(seekable);
			populateEvent(e);
			broadcastEvent(e);
			if (!autoStart)
			{
				updateAppWidgets(false);
			}
		}
		catch (final NumberFormatException e)
		{
			skipError();
		}
		catch (final NullPointerException e)
		{
			skipError();
		}
	}

	// The first tick carries the stored position, so the first broadcast uses it; later ticks,
	// sent without an object, read the player every 300 ms.
	private void notifyStarted()
	{
		try
		{
			setState(PlaybackState.STARTED);
			final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_PLAYED);
			e.setCurrentTime(0);
			e.setTotalTime(totalTime);
			e.setPlaying(true);
			e.setTrackId(trackId);
			e.setModeRepeat(repeatMode);
			e.setModeShuffle(shuffleMode);
			e.setAllNumber(getQueueSize());
			e.setCurrentNumber(getQueueIndex());
			populateEvent(e);
			broadcastEvent(e);
			handler.removeMessages(MSG_UPDATE_TRACK_POSITION);
			handler.sendMessage(Message.obtain(handler, MSG_UPDATE_TRACK_POSITION, position));
		}
		catch (final NumberFormatException nfe)
		{
			skipError();
		}
		catch (final NullPointerException npe)
		{
			skipError();
		}
	}

	// Position ticks are removed first so no stale position follows the paused event.
	private void notifyPaused()
	{
		try
		{
			setState(PlaybackState.PAUSED);
			handler.removeMessages(MSG_UPDATE_TRACK_POSITION);
			final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_PAUSED);
			e.setCurrentTime(position);
			e.setTotalTime(totalTime);
			e.setPlaying(false);
			e.setTrackId(trackId);
			e.setModeRepeat(repeatMode);
			e.setModeShuffle(shuffleMode);
			e.setAllNumber(getQueueSize());
			e.setQueueIndex(queueNavigator.getPosition());
			e.setCurrentNumber(getQueueIndex());
			populateEvent(e);
			broadcastEvent(e);
		}
		catch (final NumberFormatException nfe)
		{
			skipError();
		}
		catch (final NullPointerException npe)
		{
			skipError();
		}
	}

	// No metadata is looked up for this event; SessionState's times are reset directly so the
	// widgets show 0.
	private void notifyStopped()
	{
		setState(PlaybackState.STOPPED);
		final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_STOPPED);
		e.setCurrentTime(0);
		e.setTotalTime(totalTime);
		e.setPlaying(false);
		e.setTrackId(trackId);
		e.setModeRepeat(repeatMode);
		e.setModeShuffle(shuffleMode);
		e.setAllNumber(getQueueSize());
		e.setCurrentNumber(getQueueIndex());
		SessionState.setCurrentTime(0);
		SessionState.setTotalTime(totalTime);
		broadcastEvent(e);
	}

	// Each mode change is persisted before it is broadcast, so a restart restores the new mode.
	private void notifyRepeatMode()
	{
		PlaybackPreferences.setRepeatMode(context, repeatMode);
		final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_CHANGED_MODE_REPEAT);
		e.setModeRepeat(repeatMode);
		e.setModeShuffle(shuffleMode);
		broadcastEvent(e);
	}

	private void notifyShuffleMode()
	{
		PlaybackPreferences.setShuffleMode(context, shuffleMode);
		final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_CHANGED_MODE_SHUFFLE);
		e.setModeRepeat(repeatMode);
		e.setModeShuffle(shuffleMode);
		broadcastEvent(e);
	}

	// Both modes are persisted; the pair is broadcast with the shuffle-change event code.
	private void notifyModes()
	{
		PlaybackPreferences.setRepeatMode(context, repeatMode);
		PlaybackPreferences.setShuffleMode(context, shuffleMode);
		final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_CHANGED_MODE_SHUFFLE);
		e.setModeRepeat(repeatMode);
		e.setModeShuffle(shuffleMode);
		broadcastEvent(e);
	}

	// Track and time fields are filled only while totalTime is not negative; otherwise a bare
	// seek-time event is sent.
	private void notifyPosition()
	{
		final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_CHANGED_SEEK_TIME);
		if (totalTime >= 0)
		{
			e.setTrackId(trackId);
			e.setCurrentTime(position);
			e.setTotalTime(totalTime);
		}
		broadcastEvent(e);
	}

	// Without a queue, clients get index -1 and an empty list.
	private void notifyQueue()
	{
		final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_GET_PLAYLIST);
		if (queueNavigator != null)
		{
			e.setQueueIndex(queueNavigator.getPosition());
			e.setQueueList(queueNavigator.copyItems());
			boolean isPlaying = false;
			try
			{
				if (player != null)
				{
					isPlaying = player.isPlaying();
				}
			}
			catch (final Exception exception)
			{
				isPlaying = false;
			}
			e.setPlaying(isPlaying);
		}
		else
		{
			e.setQueueIndex(-1);
			e.setQueueList(new ArrayList<String>());
		}
		broadcastEvent(e);
	}

	// Also resets the failure count and removes the notification, so after a reported error
	// playback must be started again by the user.
	private void notifyError()
	{
		setSkipErrorCount(0);
		final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_ERROR);
		e.setTrackId(trackId);
		e.setCurrentTime(0);
		populateEvent(e);
		broadcastEvent(e);
		hideNotification();
	}

	private void notifyErrorTrack(final String id)
	{
		setSkipErrorCount(0);
		final MediaServiceEvent e = new MediaServiceEvent(MediaServiceEvent.EVENT_ERROR);
		e.setTrackId(id);
		e.setCurrentTime(0);
		populateEvent(e);
		broadcastEvent(e);
		hideNotification();
	}

	// beginBroadcast and finishBroadcast bracket one pass over the callbacks. A RemoteException
	// from one client, such as a dead process, is logged and the rest still receive the event; any
	// other exception ends the broadcast and is logged.
	private void broadcastEvent(final MediaServiceEvent e)
	{
		try
		{
			final int N = callbacks.beginBroadcast();
			for (int i = 0; i < N; i++)
			{
				try
				{
					callbacks.getBroadcastItem(i).onEvent(e);
				}
				catch (final RemoteException ev)
				{
					Logger.logDebugException(TAG, ev);
				}
			}
			callbacks.finishBroadcast();
		}
		catch (final Exception e1)
		{
			Logger.logErrorException(TAG, e1);
		}
	}

	// After repeated load failures the media library is rescanned, since the stored ids may be out
	// of date.
	private void notifyMaxErrors()
	{
		MediaUtils.rescanMedia(context, false, false);
	}

	/**
	 * Updates the Notification.
	 */
	private void updateNotification()
	{
		// Redraws only the play or pause icon and the tap intent on the notification built earlier
		// by buildNotification; nothing is drawn while no notification manager exists or the state
		// is STOPPED. Any exception is swallowed.
		try
		{
			// 通知表示中のフラグをセット
			notificationShown = true;

			Logger.logDebug(TAG, "updateNotification : isPlaying = " + isPlaying());

			if (null != notificationManager && PlaybackState.STOPPED != getState())
			{
				// 通知を表示.
				final int iconPlayPause;
				if (isPlaying())
				{
					iconPlayPause = R.drawable.ic_player_pause_selector;
				}
				else
				{
					iconPlayPause = R.drawable.ic_player_play_selector;
				}
				final Intent notificationIntent = new Intent(this, MenuActivity.class);
				notificationIntent.putExtra("extras_select_view", "select_player");
				final PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// Before O the existing Notification object is changed in place and posted again;
				// from O on a new one is built from the stored builder.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				{
					if (null != notification)
					{
						notification.contentView.setImageViewResource(NOTIFY_BUTTON_PLAY_PAUSE, iconPlayPause);
						if (null == notification.contentIntent)
						{
							notification.contentIntent = notifyIntent;
						}
						startForegroundCompat(NOTIFICATION_STATUS, notification);
					}
				}
				else
				{
					notificationRemoteViews.setImageViewResource(NOTIFY_BUTTON_PLAY_PAUSE, iconPlayPause);
					if (null != notificationBuilder)
					{
						notificationBuilder.setContent(notificationRemoteViews);
						notificationBuilder.setContentIntent(notifyIntent);
						startForegroundCompat(NOTIFICATION_STATUS, notificationBuilder.build());
					}
				}
			}
		}
		catch (final Exception e)
		{
			// NOP
		}
	}

	// ***************************************************************************
	// Populate: Event
	// ***************************************************************************
	private void populateEvent(final MediaServiceEvent e) throws NumberFormatException, NullPointerException
	{
		// Fills the event's title, album, artist and path from the track id, using SessionState as
		// a one-track cache. On a cache miss it loads the library entry and album art, decodes a
		// cover and a thumbnail, and writes everything into SessionState for the notification and
		// widgets.
		final String id = e.getTrackId();
		if (TextUtils.isEmpty(id))
		{
			return;
		}
		String title;
		String artist;
		String albumArt;
		String data;
		String albumName;
		String artistId;
		MediaParcelable parcelable;
		// SessionState serves as a one-track cache keyed by getTrackId(); its currentIndex is
		// 1-based, its queueIndex the 0-based queue position.
		// buildNotification and the widget code read the same fields back.
		if (TextUtils.equals(id, SessionState.getTrackId()))
		{
			// On a cache hit no MediaStore or tag lookup runs. Only the queue position, the
			// playing flag and, for event 1, the current time are refreshed before the cached text is
			// copied into the event.
			SessionState.setQueueIndex(queueNavigator.getPosition());
			// Error events leave the playing flag as it was, since they carry no playing value of
			// their own.
			if (MediaServiceEvent.EVENT_ERROR != e.getEvent())
			{
				SessionState.setPlaying(e.isPlaying());
			}
			if (1 == e.getEvent())
			{
				SessionState.setCurrentTime(0);
			}
			e.setTrackId(SessionState.getTrackId());
			e.setTrackPath(SessionState.getTrackPath());
			e.setTitle(SessionState.getTrackTitle());
			e.setAlbum(SessionState.getAlbumName());
			e.setArtist(SessionState.getArtistName());
		}
		else
		{
			try
			{
				// A non-numeric id or a missing library entry leaves the event and the cache
				// unchanged.
				final Long lid = Long.valueOf(id);
				parcelable = MediaFileRemover.getParcelable(context, lid);
				if (null == parcelable)
				{
					return;
				}
			}
			catch (final NumberFormatException nfe)
			{
				return;
			}
			data = parcelable.getFilePath();
			title = parcelable.getTitle();
			artistId = parcelable.getArtistId();
			artist = parcelable.getArtistName();
			albumName = parcelable.getAlbumName();
			albumArt = parcelable.getAlbumArt();

			Bitmap fullSized = null;
			Bitmap scaleSource = null;
			Bitmap thumbnailSized = null;

			byte[] audioArt = null;
			if (!TextUtils.isEmpty(data))
			{
				MetadataRetriever mediaMetadata = null;
				try
				{
					mediaMetadata = MetadataRetrieverFactory.getInstance(context).getRetriever(data, true);
					mediaMetadata.setDataSource(data);
					audioArt = mediaMetadata.getAlbumArt();
				}
				catch (final IllegalStateException e1)
				{
					// NOP
				}
				catch (final ExceptionInInitializerError eiie)
				{
					// NOP
				}
				finally
				{
					if (mediaMetadata != null)
					{
						mediaMetadata.release();
					}
				}
			}

			try
			{
				final boolean scaled;
				// From API 16 art is decoded at full size; below that every decode uses sample
				// size 2.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					scaled = true;
				}
				else
				{
					scaled = false;
				}
				// Embedded art from the file's tags is preferred; the library's album art, as a
				// content URI or a file path, is used only when none is embedded.
				if (null != audioArt && audioArt.length > 0)
				{
					final BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					if (!scaled)
					{
						opt.inSampleSize = THUMBNAIL_SAMPLE_SIZE;
					}
					// The art is decoded twice from the same bytes: one bitmap is kept as the
					// cover, the other is the source for the thumbnail.
					fullSized = BitmapFactory.decodeByteArray(audioArt, 0, audioArt.length, opt);
					scaleSource = BitmapFactory.decodeByteArray(audioArt, 0, audioArt.length, opt);
					albumArtBytes = audioArt;
				}
				else if (!TextUtils.isEmpty(albumArt))
				{
					final byte[] albumArtPathBytes = albumArt.getBytes();
					if (albumArt.startsWith("content"))
					{
						final int sampleSize;
						if (!scaled)
						{
							sampleSize = THUMBNAIL_SAMPLE_SIZE;
						}
						else
						{
							sampleSize = 1;
						}
						try
						{
							if (context != null)
							{
								fullSized = AdvertisingHelper.loadBitmap(context, Uri.parse(albumArt), sampleSize, Bitmap.Config.RGB_565);
								scaleSource = AdvertisingHelper.loadBitmap(context, Uri.parse(albumArt), sampleSize, Bitmap.Config.RGB_565);
							}
						}
						catch (NullPointerException npe)
						{
							Logger.logErrorException(TAG, npe);
						}
					}
					else
					{
						final BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						if (!scaled)
						{
							opt.inSampleSize = THUMBNAIL_SAMPLE_SIZE;
						}
						fullSized = BitmapFactory.decodeFile(albumArt, opt);
						scaleSource = BitmapFactory.decodeFile(albumArt, opt);
					}
					albumArtBytes = albumArtPathBytes;
				}
				// The thumbnail is fitted to the thumbnail_width and thumbnail_height dimensions;
				// without any art it stays null and the widgets show a placeholder.
				if (scaleSource != null)
				{
					final Resources r = getResources();
					thumbnailSized = AdvertisingHelper.scaleBitmapToFit(scaleSource,
							r.getDimensionPixelSize(R.dimen.thumbnail_width), r.getDimensionPixelSize(R.dimen.thumbnail_height));
				}
				else
				{
					thumbnailSized = null;
				}
			}
			catch (final IllegalStateException ise)
			{
				fullSized = null;
			}

			e.setTrackId(id);
			e.setTrackPath(data);
			e.setTitle(title);
			e.setAlbum(albumName);
			e.setArtist(artist);

			SessionState.setTrackId(id);
			SessionState.setTrackTitle(title);
			SessionState.setAlbumName(albumName);
			SessionState.setArtistId(artistId);
			SessionState.setArtistName(artist);
			SessionState.setCoverBitmap(fullSized);
			SessionState.setThumbnailBitmap(thumbnailSized);
			SessionState.setTrackPath(data);
			SessionState.setTotalCount(e.getAllNumber());
			SessionState.setCurrentIndex(e.getCurrentNumber());
			SessionState.setRepeatMode(e.getModeRepeat());
			SessionState.setShuffleMode(e.getModeShuffle());
			SessionState.setPlaying(e.isPlaying());
			SessionState.setTotalTime(e.getTotalTime());
			SessionState.setCurrentTime(e.getCurrentTime());
			SessionState.setQueueIndex(queueNavigator.getPosition());
		}
	}

	// ***************************************************************************
	// ウィジェット
	// ***************************************************************************

	/**
	 * ウィジェットを更新する.
	 *
	 * @param isError
	 *            true:ランキングタイトルとリストも更新する
	 */
	private void updateAppWidgets(final boolean isError)
	{
		// Widget updates run on a new thread for each call, so this returns at once.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// コンテキストがnullの場合、後続処理は行わない.
				if (null == context)
				{
					return;
				}

				final AppWidgetManager manager = AppWidgetManager.getInstance(context);
				updatePlayerWidget(manager);

				// The store widget is refreshed only when the is_honycomb resource boolean is
				// true.
				if (getResources().getBoolean(R.bool.is_honycomb))
				{
					updateStoreWidget(manager, isError);
				}
			}
		}).start();
	}

	/**
	 * プレイヤーウィジェットを更新する.
	 *
	 * @param manager
	 */
	private void updatePlayerWidget(final AppWidgetManager manager)
	{
		// A fresh RemoteViews is built for each widget id, because every click PendingIntent uses
		// that id as its request code.
		final ComponentName widget = new ComponentName(context, PlayerWidgetProvider.class);
		final int[] ids = manager.getAppWidgetIds(widget);
		if (null != ids && ids.length > 0)
		{
			for (final int id : ids)
			{
				final RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_player);
				final RemoteViews updated = buildPlayerWidgetViews(id, views);
				// 更新
				manager.updateAppWidget(id, updated);
			}
		}
	}

	/**
	 * ストアウィジェットを更新する.
	 *
	 * @param manager
	 * @param isError
	 *            true:ランキングタイトルとリストも更新する
	 */
	private void updateStoreWidget(final AppWidgetManager manager, final boolean isError)
	{
		// ストアウィジェット（４x３）を更新する.
		final ComponentName widget = new ComponentName(context, StoreWidget4x3Provider.class);
		// With isError set, the start date of the first daily ranking row, ordered by rank
		// ascending, is formatted as M/d, inserted into the data-period text and saved as the
		// ranking title; without a date FORMAT_ZERO is used instead.
		final int[] appWidgetIds = manager.getAppWidgetIds(widget);
		if (null != appWidgetIds && appWidgetIds.length > 0)
		{
			if (isError)
			{
				final String[] projection = new String[]
				{ "_from" };
				final String order = String.format("%s ASC limit %s", "rank", 1);
				Cursor cursor = null;
				String format = null;
				try
				{
					cursor = CmsQuery.queryRanking(context, projection, "DAILY", "ALL", "ALVONO", order);
					if (null != cursor && cursor.moveToFirst())
					{
						final String pattern = "M/d";
						format = AdvertisingHelper.formatDate(pattern, cursor.getString(cursor.getColumnIndex("_from")));
						if (!TextUtils.isEmpty(format))
						{
							format = String.format(context.getString(R.string.data_collection_period), format);
						}
					}
				}
				catch (final Exception e)
				{
					Logger.logWarningException(TAG, e);
				}
				finally
				{
					if (null != cursor)
					{
						cursor.close();
					}
				}
				String from = format;
				if (TextUtils.isEmpty(from))
				{
					// 準備中
					from = FORMAT_ZERO;
				}
				final String title = String.format(context.getString(R.string.widget_store_ranking_title, from));
				StoreWidget4x3Provider.saveRankingTitle(context, title);
			}
			for (final int appWidgetId : appWidgetIds)
			{
				final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_store_4x3);

				// ウィジェット:再生系
				final RemoteViews updated = buildPlayerWidgetViews(appWidgetId, views);

				// ウィジェット:リスト系
				final Intent intent = new Intent(context, StoreWidgetViewService.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				final RemoteViews views4List = StoreWidget4x3Provider.setRemoteAdapter(updated, intent, appWidgetId);

				// 検索のクリック処理.
				final Uri searchUri = buildUriWithType(context, context.getString(R.string.scheme_megaplus),
						context.getString(R.string.host_megaplus_store), "pickup_search", "5006040004");
				final Intent searchIntent = new Intent(Intent.ACTION_VIEW, searchUri);
				searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Using the widget id as request code keeps each widget's PendingIntent separate;
				// with equal intents and equal codes, FLAG_UPDATE_CURRENT would make them share
				// one.
				final PendingIntent searchPendingIntent = PendingIntent.getActivity(context, appWidgetId, searchIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views4List.setOnClickPendingIntent(R.id.ibtn_search, searchPendingIntent);

				// ランキングのクリック処理.
				final Intent rankingIntent = new Intent(context, StoreWidget4x3Provider.class);
				rankingIntent.setAction("jp.alvono.android.store.widget.ACTION_ITEM_UPDATE");
				// The ranking tap is one broadcast PendingIntent with request code 0, shared by
				// every store widget.
				final PendingIntent rankingPendingIntent = PendingIntent.getBroadcast(context, 0, rankingIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// ランキングフレームにClickListener
				views4List.setOnClickPendingIntent(R.id.layout_ranking_frame, rankingPendingIntent);
				// 集計期間にClickListener
				views4List.setOnClickPendingIntent(R.id.text_label, rankingPendingIntent);

				// エラーボタンのクリック処理.
				final Uri conf = StoreWidget4x3Provider.buildRankingUri(context);
				final Intent errorIntent = new Intent(Intent.ACTION_VIEW, conf);
				errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				final PendingIntent getErrorPendingIntent = PendingIntent.getActivity(context, appWidgetId, errorIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views4List.setOnClickPendingIntent(R.id.error_button, getErrorPendingIntent);

				views4List.setEmptyView(R.id.list_view, R.id.empty_view);

				// The saved ranking title is read back here, so the title written above shows in
				// this same update.
				StoreWidget4x3Provider.setItemClickTemplate(context, views4List);

				// ウィジェットを更新
				views4List.setTextViewText(R.id.text_label, StoreWidget4x3Provider.loadRankingTitle(context));
				manager.updateAppWidget(appWidgetId, views4List);
			}
		}

		// リストのデータ更新を通知
		if (isError)
		{
			// Tells the list's adapter service to reload its rows after the ranking title has
			// changed.
			manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_view);
		}
	}

	/**
	 * プレイヤー系のウィジェットを作成する.
	 *
	 * @param appWidgetId
	 * @param views
	 * @return
	 */
	private RemoteViews buildPlayerWidgetViews(final int appWidgetId, final RemoteViews views)
	{
		// PlayPreviousクリック処理.
		Intent execute = new Intent("jp.alvono.android.store.mediaservice.WIDGET_PREV_PLAY").setPackage(getPackageName());
		// From Android O the media buttons use foreground-service PendingIntents, so the system
		// allows the service to start from a widget tap.
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			pendingIntent = PendingIntent.getForegroundService(context, appWidgetId, execute, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			pendingIntent = PendingIntent.getService(context, appWidgetId, execute, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		views.setOnClickPendingIntent(R.id.widget_player_button_prev, pendingIntent);

		// PlayPlayのクリック処理.
		execute = new Intent("jp.alvono.android.store.mediaservice.WIDGET_PLAY_PAUSE").setPackage(getPackageName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			pendingIntent = PendingIntent.getForegroundService(context, appWidgetId, execute, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			pendingIntent = PendingIntent.getService(context, appWidgetId, execute, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		views.setOnClickPendingIntent(R.id.widget_player_button_play_pause, pendingIntent);
		views.setImageViewResource(R.id.widget_player_button_play_pause,
				isPlaying() ? R.drawable.ic_widget_pause_selector : R.drawable.ic_widget_play_selector);

		// PlayNextのクリック処理.
		execute = new Intent("jp.alvono.android.store.mediaservice.WIDGET_NEXT_PLAY").setPackage(getPackageName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			pendingIntent = PendingIntent.getForegroundService(context, appWidgetId, execute, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			pendingIntent = PendingIntent.getService(context, appWidgetId, execute, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		views.setOnClickPendingIntent(R.id.widget_player_button_next, pendingIntent);

		// ストアのクリック処理.
		final Uri storeUri = buildUri(context, context.getString(R.string.scheme_megaplus),
				context.getString(R.string.host_megaplus_store), "5006040002");
		execute = new Intent(Intent.ACTION_VIEW, storeUri);
		execute.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(context, appWidgetId, execute, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_player_button_store, pendingIntent);

		// お知らせのクリック処理.
		final Uri infoUri = buildUri(context, context.getString(R.string.scheme_megaplus),
				context.getString(R.string.host_recoplus_information), "5006040003");
		execute = new Intent(Intent.ACTION_VIEW, infoUri);
		execute.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(context, appWidgetId, execute, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_info, pendingIntent);

		final InformationLoader infoLoader = new InformationLoader(context);
		int infoCount = infoLoader.getNotMarkedCount();
		// The badge shows at most two digits: 100 or more unread items appear as 99, and 0 hides
		// the badge and switches to the no-information icon.
		if (100 <= infoCount)
		{
			infoCount = 99;
		}
		if (infoCount == 0)
		{
			views.setViewVisibility(R.id.widget_info_count, View.INVISIBLE);
			views.setImageViewResource(R.id.widget_player_button_info, R.drawable.grobal_no_info_wid_selector);
		}
		else
		{
			views.setImageViewResource(R.id.widget_player_button_info, R.drawable.grobal_info_wid_selector);
			views.setViewVisibility(R.id.widget_info_count, View.VISIBLE);
			views.setTextViewText(R.id.widget_info_count, String.valueOf(infoCount));
		}

		// タイトルのクリック処理.
		final Uri titleUri = buildUri(context, context.getString(R.string.scheme_megaplus),
				context.getString(R.string.host_megaplus_widget), "5006040001");
		final Intent titleIntent = new Intent(Intent.ACTION_VIEW, titleUri);
		titleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final PendingIntent titlePendingIntent = PendingIntent.getActivity(context, appWidgetId, titleIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_player_text_title, titlePendingIntent);
		views.setOnClickPendingIntent(R.id.widget_player_text_artist, titlePendingIntent);
		views.setOnClickPendingIntent(R.id.widget_player_image_jacket, titlePendingIntent);

		// ウィジェットを更新
		if (null != trackIds && trackIds.size() > 0 && !TextUtils.isEmpty(trackId))
		{
			views.setTextViewText(R.id.widget_player_text_title, MediaUtils.getTrackName(context, SessionState.getTrackTitle()));
			views.setTextViewText(R.id.widget_player_text_artist, MediaUtils.getArtistName(context, SessionState.getArtistName()));
			final Bitmap bitmap = SessionState.getThumbnailBitmap();
			if (null != bitmap)
			{
				views.setImageViewBitmap(R.id.widget_player_image_jacket, bitmap);
			}
			else
			{
				views.setImageViewResource(R.id.widget_player_image_jacket, R.drawable.co_noimageplayermini);
			}
		}
		else
		{
			views.setTextViewText(R.id.widget_player_text_title, context.getText(R.string.widget_palyer_not_found_queue1));
			views.setTextViewText(R.id.widget_player_text_artist, context.getText(R.string.widget_palyer_not_found_queue2));
		}
		return views;
	}

	/**
	 * Uriを構築する.
	 *
	 * @param context
	 * @param scheme
	 * @param authority
	 * @param value
	 * @return
	 */
	private Uri buildUri(final Context context, final String scheme, final String authority, final String value)
	{
		// The scheme and host come from resources; the query parameter name comes from the
		// param_affiliate string and its value is passed by the caller.
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme(scheme);
		builder.authority(authority);
		builder.appendQueryParameter(context.getString(R.string.param_affiliate), value);
		return builder.build();
	}

	/**
	 * Uriを構築する.
	 *
	 * @param context
	 * @param scheme
	 * @param authority
	 * @param type
	 * @param value
	 * @return
	 */
	private Uri buildUriWithType(final Context context, final String scheme, final String authority, final String type,
			final String value)
	{
		// Like buildUri but with a second query parameter, named by param_type, added before the
		// affiliate value.
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme(scheme);
		builder.authority(authority);
		builder.appendQueryParameter(context.getString(R.string.param_type), type);
		builder.appendQueryParameter(context.getString(R.string.param_affiliate), value);
		return builder.build();
	}

	// ***************************************************************************
	// 再生回数
	// ***************************************************************************

	public static void setListener(final PlayCountListener listener)
	{
		MediaService.listener = listener;
	}

	@Override
	public void onUpdatePlayCount()
	{
		// The library update runs on a new thread, which checks trackId again because the track
		// may have changed before it runs.
		try
		{
			if (!TextUtils.isEmpty(trackId))
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if (null != context && !TextUtils.isEmpty(trackId))
						{
							MediaLibraryHelper.updatePlayCountAndLastPlayedDate(context, Long.valueOf(trackId));
							if (null != listener)
							{
								listener.onPlayCountUpdated();
							}
						}
					}
				}).start();
			}
		}
		catch (final NumberFormatException e)
		{
			skipError();
		}
		catch (final NullPointerException e)
		{
			skipError();
		}
	}

	// ***************************************************************************
	// Bind Service interface:
	// ***************************************************************************
	private IMediaService.Stub binder = new IMediaService.Stub()
	{
		// A newly registered client is sent the current track at once, so it can draw its UI
		// without waiting for the next change.
		@Override
		public void registerCallback(final MediaServiceCallback cb) throws RemoteException
		{
			callbacks.register(cb);
			notifyTrackChanged();
		}

		@Override
		public void unregisterCallback(final MediaServiceCallback cb) throws RemoteException
		{
			callbacks.unregister(cb);
		}

		@Override
		public void sendAction(final MediaServiceAction action) throws RemoteException
		{
			// Binder calls arrive on binder threads, so execute can run at the same time as
			// handler and timer work on other threads.
			execute(action);
		}

		@Override
		public boolean isActive() throws RemoteException
		{
			return isPlaying();
		}
	};

	// ***************************************************************************
	// Notification
	// ***************************************************************************
	/**
	 * 通知を表示する.
	 */
	private void showNotification()
	{
		// buildNotification must run first because it creates the Notification or builder that is
		// posted here; if anything fails the notification is removed instead.
		Logger.logDebug(TAG, "showNotification()");
		try
		{
			notificationShown = true;
			buildNotification();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				startForegroundCompat(NOTIFICATION_STATUS, notification);
			}
			else
			{
				startForegroundCompat(NOTIFICATION_STATUS, notificationBuilder.build());
			}
		}
		catch (final Exception e)
		{
			hideNotification();
		}
	}

	/**
	 * 通知を非表示にする.
	 */
	private void hideNotification()
	{
		// Clears the shared flag even if stopping the foreground throws, so handleIntent will post
		// a temporary notification next time.
		Logger.logWarning(TAG, "hideNotification()");
		try
		{
			notificationShown = false;
			stopForegroundCompat(NOTIFICATION_STATUS);
		}
		catch (final Exception e)
		{
			// NOP
		}
	}

	/**
	 * ウィジェットを更新し、通知を非表示にする.
	 */
	private void hideNotificationAndRelease()
	{
		// Also refreshes the widgets so they show the stopped state.
		Logger.logWarning(TAG, "hideNotification()");
		try
		{
			notificationShown = false;
			updateAppWidgets(false);
			stopForegroundCompat(NOTIFICATION_STATUS);
		}
		catch (final Exception e)
		{
			// NOP
		}
	}

	/**
	 * 通知を表示する（スリープタイマー終了時）.
	 */
	private void showSleepTimerNotification()
	{
		// Posted on its own high-importance channel with NOTIFICATION_SLEEP_TIMER as id, separate
		// from the player notification, and cancelled automatically when tapped.
		final Context context = getApplicationContext();

		Intent notifyIntent = new Intent(this, MenuActivity.class);
		notifyIntent.putExtra("extras_select_view", "select_player_sleep");
		PendingIntent intent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String sleepTimerId = String.valueOf(NOTIFICATION_SLEEP_TIMER);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String name = context.getString(R.string.sleep_timer_title);
			AdvertisingHelper.createNotificationChannel(manager, NotificationManager.IMPORTANCE_HIGH, name, sleepTimerId);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, sleepTimerId);
		builder.setTicker(context.getString(R.string.sleep_timer_notification_text_end));

		// On API levels above KITKAT the notification also gets high priority and a full-screen
		// intent to the player screen.
		if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT)
		{
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setFullScreenIntent(intent, false);
		}

		builder.setContentTitle(context.getString(R.string.sleep_timer_title));
		builder.setContentText(context.getString(R.string.sleep_timer_notification_text_end));
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.ic_notify_timer);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			builder.setColor(ContextCompat.getColor(context, R.color.bg_icon_notification));
		}
		builder.setContentIntent(intent);

		Notification notification = builder.build();
		manager.notify(NOTIFICATION_SLEEP_TIMER, notification);
	}

	/**
	 * 通知のビルド
	 */
	private void buildNotification() throws NumberFormatException, NullPointerException
	{
		// Reuses SessionState when it already holds the current track; otherwise it loads the
		// title, artist and art the same way populateEvent does but decodes once, and here the
		// sample size 2 applies below API 14 instead of 16.
		String title = null;
		String artist = null;
		Bitmap thumbnailSized = null;

		// セッションに保持されているTrackIdが同じであればMediaStoreから探索を走らせない
		if (!TextUtils.equals(trackId, SessionState.getTrackId()))
		{
			if (!TextUtils.isEmpty(trackId))
			{
				final MediaParcelable p = MediaFileRemover.getParcelable(context, Long.valueOf(trackId));
				title = p.getTitle();
				artist = p.getArtistName();
				final String filePath = p.getFilePath();
				final String albumArt = p.getAlbumArt();
				byte[] audioArt = null;
				if (!TextUtils.isEmpty(filePath))
				{
					MetadataRetriever mediaMetadata = null;
					try
					{
						mediaMetadata = MetadataRetrieverFactory.getInstance(context).getRetriever(filePath, true);
						mediaMetadata.setDataSource(filePath);
						audioArt = mediaMetadata.getAlbumArt();
					}
					finally
					{
						if (mediaMetadata != null)
						{
							mediaMetadata.release();
						}
					}
				}

				final boolean scaled;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					scaled = true;
				}
				else
				{
					scaled = false;
				}
				Bitmap decoded = null;
				if (null != audioArt)
				{
					final BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					if (!scaled)
					{
						opt.inSampleSize = THUMBNAIL_SAMPLE_SIZE;
					}
					decoded = BitmapFactory.decodeByteArray(audioArt, 0, audioArt.length, opt);
				}
				else if (!TextUtils.isEmpty(albumArt))
				{
					if (albumArt.startsWith("content"))
					{
						final int sampleSize;
						if (!scaled)
						{
							sampleSize = THUMBNAIL_SAMPLE_SIZE;
						}
						else
						{
							sampleSize = 1;
						}
						decoded = AdvertisingHelper.loadBitmap(context, Uri.parse(albumArt), sampleSize, Bitmap.Config.RGB_565);
					}
					else
					{
						final BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						if (!scaled)
						{
							opt.inSampleSize = THUMBNAIL_SAMPLE_SIZE;
						}
						decoded = BitmapFactory.decodeFile(albumArt, opt);
					}
				}
				if (null != decoded)
				{
					Resources r = getResources();
					thumbnailSized = AdvertisingHelper.scaleBitmapToFit(decoded, r.getDimensionPixelSize(R.dimen.thumbnail_width),
							r.getDimensionPixelSize(R.dimen.thumbnail_height));
				}
			}
		}
		else
		{
			title = SessionState.getTrackTitle();
			artist = SessionState.getArtistName();
			thumbnailSized = SessionState.getThumbnailBitmap();
		}

		// The layout is picked by API level: the ics layout from API 14, the froyo layout below
		// API 9, and the plain layout in between; only the ics layout gets buttons.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			notificationRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_player_ics);
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			notificationRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_player_froyo);
		}
		else
		{
			notificationRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_player);
		}
		final StringBuilder b = new StringBuilder();
		b.append(MediaUtils.getTrackName(context, title));
		b.append("/");
		b.append(MediaUtils.getArtistName(context, artist));
		notificationRemoteViews.setTextViewText(R.id.notify_text_title, b.toString());
		if (null != thumbnailSized)
		{
			notificationRemoteViews.setImageViewBitmap(R.id.notify_image_jacket, thumbnailSized);
		}
		else
		{
			notificationRemoteViews.setImageViewResource(R.id.notify_image_jacket, R.drawable.co_noimageplayermini);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			notificationRemoteViews.setViewVisibility(R.id.notify_group_button, View.VISIBLE);
			// Previousクリック処理.
			Intent intent = new Intent("jp.alvono.android.store.mediaservice.PREV_PLAY").setPackage(getPackageName());
			// The buttons' view ids serve as request codes, so each button keeps its own
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getService(this, NOTIFY_BUTTON_PREV, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notificationRemoteViews.setOnClickPendingIntent(NOTIFY_BUTTON_PREV, pendingIntent);

			// Play/Pauseのクリック処理.
			intent = new Intent("jp.alvono.android.store.mediaservice.PLAY_PAUSE").setPackage(getPackageName());
			pendingIntent = PendingIntent.getService(this, NOTIFY_BUTTON_PLAY_PAUSE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationRemoteViews.setOnClickPendingIntent(NOTIFY_BUTTON_PLAY_PAUSE, pendingIntent);
			final int iconPlayPause;
			if (isPlaying())
			{
				iconPlayPause = R.drawable.ic_player_pause_selector;
			}
			else
			{
				iconPlayPause = R.drawable.ic_player_play_selector;
			}
			notificationRemoteViews.setImageViewResource(NOTIFY_BUTTON_PLAY_PAUSE, iconPlayPause);

			// Nextのクリック処理.
			intent = new Intent("jp.alvono.android.store.mediaservice.NEXT_PLAY").setPackage(getPackageName());
			pendingIntent = PendingIntent.getService(this, NOTIFY_BUTTON_NEXT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationRemoteViews.setOnClickPendingIntent(NOTIFY_BUTTON_NEXT, pendingIntent);

			// Stopのクリック処理.
			intent = new Intent("jp.alvono.android.store.mediaservice.NOTIFICATION_STOP").setPackage(getPackageName());
			pendingIntent = PendingIntent.getService(this, NOTIFY_BUTTON_NEXT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationRemoteViews.setOnClickPendingIntent(R.id.notify_button_close, pendingIntent);
		}
		final Intent notificationIntent = new Intent(this, MenuActivity.class);
		notificationIntent.putExtra("extras_select_view", "select_player");
		String channelId = String.valueOf(NOTIFICATION_STATUS);

		// From KITKAT on, FLAG_CANCEL_CURRENT replaces any earlier PendingIntent instead of
		// updating it.
		final PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String name = getResources().getString(R.string.app_name);
			// The player notification uses a low-importance channel whose id is
			// NOTIFICATION_STATUS as a string, so it makes no sound.
			AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW, name, channelId);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			// Before O one Notification object is kept and reused; updateNotification later
			// changes it in place.
			if (notification == null)
			{
				notification = new Notification();
			}
			notification.contentView = notificationRemoteViews;
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			notification.icon = R.drawable.ic_notify_play;
			notification.contentIntent = notifyIntent;
		}
		else
		{
			if (notificationBuilder == null)
			{
				notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
			}
			notificationBuilder.setSmallIcon(R.drawable.ic_notify_play);
			notificationBuilder.setContent(notificationRemoteViews);
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setOngoing(true);// スワイプ消去禁止
			notificationBuilder.setColor(ContextCompat.getColor(context, R.color.bg_color_black));
			notificationBuilder.setContentIntent(notifyIntent);
		}
	}

	// ***************************************************************************
	// Audio Effects
	// ***************************************************************************
	static
	{
		// Runs once when the class loads, creating both effects with session -1 before any player
		// exists.
		initAudioEffects(AUDIO_EFFECT_DEFAULT, -1);
	}

	/**
	 * エフェクトのオーディオセッションID.
	 */
	private void setAudioSessionId(final int id)
	{
		// The id is stored in a static field, so it is shared with the static effect helpers and
		// any other instance.
		Logger.logDebug(TAG, "setAudioEffect()audioSessionId:" + id);
		audioSessionId = id;
	}

	/**
	 * イコライザの設定.<br>
	 * 保持している音質設定をイコライザに設定する.
	 *
	 * @param restoreValue
	 *            true:エフェクトを作り直してから設定する, false:設定のみ
	 */
	private void applyEqualizer(final boolean restoreValue)
	{
		// Returns early only when there is no session and foreground is not supported. Otherwise,
		// if the preferences report equalizer support that is not limited to earphones, the chosen
		// preset is applied: 0 turns both effects off, 2 to 7 are fixed presets, 8 reads the
		// custom bands and switches, and any other value is flat.
		if (!hasAudioSession() && !supportsForeground())
		{
			return;
		}

		// ---- Load Shared Preferences ----
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean supportedEqualizer = sp.getBoolean("key_supported_equalizer", false);
		final boolean isEarphoneOnly = sp.getBoolean("key_supported_earphone_only_equalizer", false);
		if (supportedEqualizer && !isEarphoneOnly)
		{
			final int radioPresetNo = sp.getInt("key_preset_no", 0);
			int[] newBandLevel;
			boolean newEqualizerEnabled;
			boolean newBassBoostEnabled;
			switch (radioPresetNo)
			{
			case 0:
				setEqualizerEnabled(false);
				setBassBoostEnabled(false);
				if (restoreValue)
				{
					// Preset 0 still rebuilds the effects when asked, so they are tied to the new
					// session even while disabled.
					initAudioEffects(AUDIO_EFFECT_DEFAULT, audioSessionId);
				}
				return;
			case 2:
				newEqualizerEnabled = true;
				newBassBoostEnabled = false;
				newBandLevel = EqualizerPresets.PRESET_ROCK;
				break;
			case 3:
				newEqualizerEnabled = true;
				newBassBoostEnabled = false;
				newBandLevel = EqualizerPresets.PRESET_BASS_BOOST;
				break;
			case 4:
				newEqualizerEnabled = true;
				newBassBoostEnabled = false;
				newBandLevel = EqualizerPresets.PRESET_POP;
				break;
			case 5:
				newEqualizerEnabled = true;
				newBassBoostEnabled = false;
				newBandLevel = EqualizerPresets.PRESET_JAZZ;
				break;
			case 6:
				newEqualizerEnabled = true;
				newBassBoostEnabled = false;
				newBandLevel = EqualizerPresets.PRESET_CLASSICAL;
				break;
			case 7:
				newEqualizerEnabled = true;
				newBassBoostEnabled = false;
				newBandLevel = EqualizerPresets.PRESET_VOCAL;
				break;
			case 8:
				newBandLevel = new int[]
				{ sp.getInt("key_custom_band1", 0), sp.getInt("key_custom_band2", 0), sp.getInt("key_custom_band3", 0),
						sp.getInt("key_custom_band4", 0), sp.getInt("key_custom_band5", 0) };
				// Custom switches are stored as ints; only the value 1 turns an effect on.
				newEqualizerEnabled = sp.getInt("key_eq_sw", 0) == 1;
				newBassBoostEnabled = sp.getInt("key_bass_sw", 0) == 1;
				break;
			default:
				newEqualizerEnabled = true;
				newBassBoostEnabled = false;
				newBandLevel = EqualizerPresets.PRESET_FLAT;
				break;
			}
			if (restoreValue)
			{
				initAudioEffects(AUDIO_EFFECT_DEFAULT, audioSessionId);
			}
			setEqualizerEnabled(newEqualizerEnabled);
			setBassBoostEnabled(newBassBoostEnabled);
			if (newEqualizerEnabled)
			{
				// Levels go to bands in array order, so the first custom value goes to band 0 and
				// the fifth to band 4.
				short i = 0;
				for (final int value : newBandLevel)
				{
					setBandLevel(i, (short) value);
					i++;
				}
			}
			// The bass boost strength is set only for the custom preset; the fixed presets leave
			// it disabled.
			if (newBassBoostEnabled && radioPresetNo == 8)
			{
				applyBassBoost(newBassBoostEnabled);
			}
		}
	}

	private boolean hasAudioSession()
	{
		return audioSessionId != Player.DISABLED_AUDIO_SESSION_ID;
	}

	/**
	 * イコライザとバスブーストを作り直す.
	 *
	 * @param priority
	 *            オーディオイフェクトの優先度.
	 * @param sessionId
	 *            audio session ID.
	 */
	private static void initAudioEffects(final int priority, final int sessionId)
	{
		// The old effects are released before new ones are created on the given session.
		releaseAudioEffects();
		equalizer = AudioEffectFactory.createEqualizer(priority, sessionId);
		bassBoost = AudioEffectFactory.createBassBoost(priority, sessionId);
	}

	/**
	 * オーディオエフェクトの開放.
	 */
	private static void releaseAudioEffects()
	{
		if (null != equalizer)
		{
			equalizer.release();
		}
		if (null != bassBoost)
		{
			bassBoost.release();
		}
	}

	private void setBandLevel(final short index, final short level)
	{
		if (null != equalizer)
		{
			// Example: level 3 becomes 600 and level -6 becomes -1200; the product is cast to
			// short.
			final short magnifiedLevel = (short) (level * 200);
			equalizer.setBandLevel(index, magnifiedLevel);
		}
	}

	private void setEqualizerEnabled(final boolean enabled)
	{
		if (null != equalizer)
		{
			equalizer.setEnabled(enabled);
		}
	}

	private void setBassBoostEnabled(final boolean enabled)
	{
		if (null != bassBoost)
		{
			bassBoost.setEnabled(enabled);
		}
	}

	/**
	 * イコライザのバスブースト設定を適用する.
	 *
	 * @param enabled
	 *            true:開始,false停止
	 */
	private void applyBassBoost(final boolean enabled)
	{
		// The strength is set only if the effect reports enabled after setEnabled, so 1000 is
		// applied when turning on, while turning off normally leaves the strength unset.
		setBassBoostEnabled(enabled);
		if (isBassBoostEnabled())
		{
			if (enabled)
			{
				setBassStrength((short) AUDIO_BOOST_MAX);
			}
			else
			{
				setBassStrength((short) AUDIO_BOOST_MIN);
			}
		}
	}

	/**
	 * 先頭バンドのレベルを取得.
	 *
	 * @return 先頭バンドのレベル
	 */
	public static short getFirstBandLevel()
	{
		// Reads band 0 of the static equalizer.
		return equalizer.getBandLevels()[0];
	}

	public static boolean isBassBoostEnabled()
	{
		return bassBoost.isEnabled();
	}

	/**
	 * バスブーストの強さを設定する.
	 *
	 * @param value
	 *            バスブーストの設定値
	 */
	private static void setBassStrength(final short value)
	{
		Logger.logDebug(TAG, "setStrength():" + value);
		bassBoost.setStrength(value);
	}

	// ***************************************************************************
	// Foreground service compatibility
	// ***************************************************************************

	/**
	 * Oreo以降で常駐サービス開始.
	 */
	private void startForegroundNotification()
	{
		// Posts a minimal notification on its own low-importance channel so a service started from
		// the background meets the O foreground rule; handleIntent removes it when done.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String channelId = String.valueOf(STREAM_NOTIFICATION_STATUS);
			AdvertisingHelper.createNotificationChannel(manager, NotificationManager.IMPORTANCE_LOW,
					context.getString(R.string.notification_start_media_service), channelId);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
			builder.setContentTitle(context.getString(R.string.notification_start_media_service));
			builder.setSmallIcon(R.drawable.alert_reload_anim);
			Notification streamNotification = builder.build();
			this.startForeground(STREAM_NOTIFICATION_STATUS, streamNotification);
		}
	}

	/**
	 * Oreo以降で常駐サービス終了.
	 */
	private void stopForegroundNotification()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			stopForeground(true);
		}
	}

	// ***************************************************************************
	// 再生位置の保存
	// ***************************************************************************

	private void savePlayerTime(int currentTime)
	{
		// commit writes synchronously, so the value is stored before shutdown continues.
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("key_player_current_time", currentTime);
		editor.commit();
	}

	// ***************************************************************************
	// Handler
	// ***************************************************************************
	private Handler handler = new Handler()
	{
		// Handles messages on the thread that created the service. MSG_TOAST shows its text;
		// MSG_UPDATE_TRACK_POSITION re-posts itself every 300 ms while playing and stops when
		// playback stops or a seek, fast-forward or rewind is in progress.
		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
			case MSG_TOAST:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case MSG_UPDATE_TRACK_POSITION:
				if (isPlaying() && !seekPending && !forwardFlag && !reverseFlag)
				{
					int position;
					// Only the first tick after notifyStarted carries a position object; every
					// later tick reads the player.
					if (msg.obj != null)
					{
						position = (Integer) msg.obj;
					}
					else
					{
						position = player.getCurrentDuration();
					}
					setCurrentTime(position);
					handler.sendEmptyMessageDelayed(MSG_UPDATE_TRACK_POSITION, NOTIFICATION_ACTION_DELAY);
				}
				break;
			}
		}
	};

	// Message codes for the handler above.
	private static final int MSG_TOAST = 0;
	private static final int MSG_UPDATE_TRACK_POSITION = 1;

	// Both receivers listen for ACTION_AUDIO_BECOMING_NOISY, which the system sends when audio
	// output is about to switch to the device speaker, such as when headphones are unplugged.
	private void registerReceivers()
	{
		try
		{
			deviceReceiver = new DeviceEventReceiver();
			stateReceiver = new MediaStateControlEventReceiver();

			IntentFilter filter = new IntentFilter();
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			registerReceiver(deviceReceiver, filter);
			registerReceiver(stateReceiver, filter);
		}
		catch (Exception e)
		{
			Logger.logErrorException(TAG, e);
		}
	}

	// Each receiver is unregistered only if it was created; any exception, such as one never
	// registered, is logged.
	private void unregisterReceivers()
	{
		try
		{
			if (deviceReceiver != null)
			{
				unregisterReceiver(deviceReceiver);
			}
			if (stateReceiver != null)
			{
				unregisterReceiver(stateReceiver);
			}
		}
		catch (Exception e)
		{
			Logger.logErrorException(TAG, e);
		}
	}

}
