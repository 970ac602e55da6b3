/*
 * Base layer for media players: it keeps the registered listeners, the data source, audio focus
 * and a once-per-source play count, while the concrete subclass does the actual playback through
 * createPlayer and the Player methods not defined here. The start, stop, resetPlayer and release
 * bodies here update the shared isPlaying and isThreadStop flags and request or abandon focus.
 * start launches an UpdateThread that polls the playback position every second and fires
 * onUpdatePlayCount once it reaches ten seconds; setDataSource clears that state so the next
 * source can be counted again. Focus changes arrive through AudioFocusWrapper at
 * audioFocusChanged, which either forwards them to a registered listener or pauses and resumes
 * playback itself.
 */
package jp.alvono.android.store.media.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;

import jp.alvono.android.store.media.PlayerFactory;
import jp.alvono.android.store.util.Logger;

abstract class PlayerImpl implements Player {
	/**
	 * These listener fields are protected and never read in this class; each setter replaces the
	 * previous listener, and passing null unregisters it.
	 */
	protected OnInfoListener mOnInfoListener;
	protected OnErrorListener mOnErrorListener;
	protected OnCompletionListener mOnCompletionListener;
	protected OnPreparedListener mOnPreparedListener;
	protected OnBufferingUpdateListener mOnBufferingUpdateListener;
	protected OnSeekCompleteListener mOnSeekCompleteListener;
	protected OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	/**
	 * Read and invoked from UpdateThread, so onUpdatePlayCount runs on that background thread, not
	 * on the thread that called start().
	 */
	private OnMediaUpdatePlayCountListener mMediaUpdatePlayCountListener;
	/**
	 * When non-null, this replaces the default pause/resume handling in audioFocusChanged
	 * entirely.
	 */
	private OnAudioFocusChangedListener mAudioFocusChangedListener;

	private static final String TAG = PlayerImpl.class.getSimpleName();
	/*
	 * 再生カウント表示に必要な時間 この時間を超えた場合に再生カウント表示をおこなう
	 */
	private static final int CONSIDERED_AS_PLAYING_TIME = 10 * 1000;

	/**
	 * Only stored and logged in this class.
	 */
	private PlaybackMode mMode = PlaybackMode.LOCAL_PLAYBACK;

	/**
	 * Only handed to the factory in the constructor; it is null when the object is built through
	 * the protected constructor.
	 */
	private List<String> mExceptionalDeviceList;

	protected final Context mContext;

	private PlayerFactory mDetector;

	/** AudioFocus制御。API <code>LEVEL</code>が8以上の場合に初期化 */
	private AudioFocusWrapper mAudioFocus;

	/**
	 * AudioManager
	 */
	private AudioManager mAudioManager;

	/**
	 * The String and Uri overloads of setDataSource each set only their own field, and the
	 * FileDescriptor overload sets neither.
	 */
	protected String mPath;
	protected Uri mUri;

	/** 再生カウントの更新が1度おこなわれたかを判定用 */
	private boolean mIsUpdatedPlayCount = false;

	/** 10秒経過チェック用スレッド */
	private UpdateThread mThread;

	/**
	 * Set by stop, resetPlayer and release, cleared only in updatePlayCount just before a new
	 * thread starts, and polled by UpdateThread on every loop pass.
	 */
	private boolean isThreadStop = false;

	/**
	 * Records that the default focus handling did the pausing, so a later focus gain resumes only
	 * playback it paused itself, never playback the user paused.
	 */
	private boolean pausedByAudioFocusLoss = false;

	/** 再生中判定フラグ */
	private boolean isPlaying = false;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param exceptionalDeviceList 未対応端末情報
	 */
	private PlayerImpl(Context context, List<String> exceptionalDeviceList) {

		/** コンテキストの取得 */
		mContext = context;

		/** 未対応端末リスト */
		mExceptionalDeviceList = exceptionalDeviceList;

		/** デバイス判定のインスタンス */
		mDetector = PlayerFactory.getInstance(mContext);

		/** 未対応端末情報を設定 */
		mDetector.setExceptionalDeviceList(mExceptionalDeviceList);

		/** AudioFocusの初期化 */
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Below API 8 the wrapper stays null, and every focus call in this class checks for null
		// first.
		if (isAudioFocusEnabled()) {
			mAudioFocus = new AudioFocusWrapper(mAudioManager);
		}
	}

	/**
	 * Passes a null device list on to the factory.
	 */
	protected PlayerImpl(Context context) {
		this(context, null);
	}

	/**
	 * 再生モードセット
	 */
	@Override
	public void setMode(PlaybackMode mode) {
		mMode = mode;

		Logger.logDebug(TAG, "PlaybackMode : " + mMode);
	}

	/**
	 * 内部プレイヤー生成
	 */
	protected abstract void createPlayer();

	@Override
	public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
		// A new source starts out not playing and uncounted, and the dropped thread reference
		// makes the next start() launch a fresh ten-second check.
		isPlaying = false;
		mPath = path;
		mIsUpdatedPlayCount = false;
		mThread = null;

		Logger.logDebug(TAG, "setDataSource : " + mPath);
	}

	@Override
	public void setDataSource(Uri uri) throws IOException, IllegalArgumentException, IllegalStateException {
		isPlaying = false;
		mUri = uri;
		mIsUpdatedPlayCount = false;
		mThread = null;

		Logger.logDebug(TAG, "setDataSource : " + mUri);
	}

	@Override
	public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
		isPlaying = false;
		mIsUpdatedPlayCount = false;
		mThread = null;

		Logger.logDebug(TAG, "setDataSource : " + fd);
	}

	@Override
	public void setNotificationIntentInfo(String artistName, String albumName, String trackName, int id) {

	}

	@Override
	public void clearNotificationIntentInfo() {
	}

	/**
	 * AudioFocusの設定
	 *
	 * @param flag trueで取得、falseで放棄
	 */
	@Override
	public void setAudioFocusEnable(boolean flag) {
		// API Levelが8に満たない場合はインスタンスを生成していないため、ここで生成せずに終わる
		if (isAudioFocusEnabled() && mAudioFocus == null) {
			mAudioFocus = new AudioFocusWrapper(mAudioManager);
		}

		// mAudioFocus can only still be null below API 8, so there the call does nothing.
		if (mAudioFocus != null) {
			if (flag) {
				if (isAudioFocusEnabled()) {
					mAudioFocus.requestAudioFocus();
				}
			} else {
				mAudioFocus.abandonAudioFocus();
			}
		}
	}

	@Override
	public boolean isAudioFocusEnabled() {
		// FROYO is API 8; this checks only the platform version, not whether focus is currently
		// held.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnAudioFocusChangedListener(final OnAudioFocusChangedListener listener) {
		mAudioFocusChangedListener = listener;
	}

	@Override
	public void setOnMediaUpdatePlayCountListener(final OnMediaUpdatePlayCountListener listener) {
		mMediaUpdatePlayCountListener = listener;
	}

	private class AudioFocusWrapper {
		private AudioManager mAudioManager;
		/**
		 * Typed as Object, so each call checks the type before casting; the constructor always
		 * assigns an OnAudioFocusChangeListener, so both checks pass once it is built.
		 */
		private Object mAudioFocusChangeListener = null;

		private AudioFocusWrapper(AudioManager mgr) {
			mAudioManager = mgr;

			mAudioFocusChangeListener = new OnAudioFocusChangeListener() {

				@Override
				public void onAudioFocusChange(int focusChange) {
					// Routes the system callback back into the enclosing player instance.
					audioFocusChanged(focusChange);
				}
			};
		}

		private void requestAudioFocus() {
			if (null != mAudioFocusChangeListener) {
				if (mAudioFocusChangeListener instanceof OnAudioFocusChangeListener) {
					mAudioManager.requestAudioFocus((OnAudioFocusChangeListener) mAudioFocusChangeListener,
							AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				}
			}
		}

		private void abandonAudioFocus() {
			if (null != mAudioFocusChangeListener) {
				if (mAudioFocusChangeListener instanceof OnAudioFocusChangeListener) {
					mAudioManager.abandonAudioFocus((OnAudioFocusChangeListener) mAudioFocusChangeListener);
				}
			}
		}
	}

	private void audioFocusChanged(int focusChange) {
		// With a listener registered, none of the default handling below runs and
		// pausedByAudioFocusLoss stays untouched.
		if (mAudioFocusChangedListener != null) {
			mAudioFocusChangedListener.onAudioFocusChanged(focusChange);
		} else {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS:
					if (isPlaying()) {
						pausedByAudioFocusLoss = true;
						pause();
					}
					break;
				// Ducking and transient loss get the same handling as permanent loss: playback
				// pauses instead of lowering its volume.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					if (isPlaying()) {
						pausedByAudioFocusLoss = true;
						pause();
					}
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					// Example: while playing, LOSS_TRANSIENT sets the flag and pauses; the next
					// GAIN calls start() and clears it. If the user had already paused,
					// isPlaying() was false, the flag stayed false and GAIN does nothing.
					if (pausedByAudioFocusLoss) {
						start();
					}
					pausedByAudioFocusLoss = false;
					break;
				default:
					// Any other code is only logged.
					Logger.logError(TAG, "not handling audiofocus change :" + focusChange);
					break;
			}
		}
	}

	@Override
	public void start() {
		// Set before the counting thread starts.
		isPlaying = true;

		/** 再生カウントの更新を行うスレッドを起動する */
		updatePlayCount();

		// Requests focus on every start, including a resume triggered by AUDIOFOCUS_GAIN.
		if (isAudioFocusEnabled() && mAudioFocus != null) {
			mAudioFocus.requestAudioFocus();
		}
	}

	@Override
	public void stop() {
		isPlaying = false;

		if (isAudioFocusEnabled() && mAudioFocus != null) {
		}

		// The counting thread notices this flag at its next loop check, which can be up to one
		// second later because of its wait.
		isThreadStop = true;
	}

	@Override
	public void resetPlayer() {
		isPlaying = false;

		if (isAudioFocusEnabled() && mAudioFocus != null) {
		}

		isThreadStop = true;
	}

	@Override
	public void release() {
		isPlaying = false;

		if (isAudioFocusEnabled() && mAudioFocus != null) {
			// Of the lifecycle methods here, only release abandons focus.
			mAudioFocus.abandonAudioFocus();
		}

		isThreadStop = true;
	}

	/**
	 * 10秒経過したかを判定するスレッドを起動して再生カウントを更新する
	 */
	private void updatePlayCount() {
		/**
		 * 再生カウントの更新が既に行われている場合は、 10秒経過したかを判定したくないのでreturn
		 */
		if (mIsUpdatedPlayCount) {
			// Once counted for this source, later starts do not count again until setDataSource
			// resets the flag.
			return;
		}

		/** 既にスレッドを起動している場合はreturn */
		if (mThread != null && mThread.isAlive()) {
			// A resume after a pause keeps using the thread that is still running.
			return;
		}

		// This flag must be cleared first; otherwise, after an earlier stop, the new thread would
		// exit on its first loop check.
		isThreadStop = false;
		mThread = new UpdateThread();
		mThread.start();
	}

	/**
	 * 再生カウント更新用<br>
	 * 再生時間が10秒経過したかをチェック
	 */
	private class UpdateThread extends Thread {
		@Override
		public void run() {
			try {
				/** 対象楽曲の再生時間が10秒以下の場合は処理を終える */
				if (getTotalDuration() <= CONSIDERED_AS_PLAYING_TIME) {
					return;
				}

				// A position of exactly 10,000 ms still enters the loop, while a position above it
				// ends the thread without a notification.
				while (!isThreadStop && getCurrentDuration() <= CONSIDERED_AS_PLAYING_TIME) {
					if (isThreadStop) {
						Log.e(TAG, "UpdateThread loop end");
						break;
					}

					// wait needs this thread object's own monitor, and nothing here calls notify,
					// so each pass effectively sleeps one second. Example: at 9,800 ms the check
					// after the wait sees 10,800 ms and the count fires.
					synchronized (this) {
						try {
							/** 再生時間のチェックは1秒ごと */
							wait(1000);

							/** 再生時間が10秒以上経過したかを判定する */
							if (getCurrentDuration() >= CONSIDERED_AS_PLAYING_TIME) {
								// Written on this thread and read by updatePlayCount on the
								// caller's thread.
								mIsUpdatedPlayCount = true;
								/** 再生回数の更新を通知する */
								if (mMediaUpdatePlayCountListener != null) {
									mMediaUpdatePlayCountListener.onUpdatePlayCount();
								}
								// Counted once: the thread ends, so a seek back to the start cannot count again.
								break;
							}
						} catch (InterruptedException e) {
							// An interrupt is only logged and the loop goes on polling.
							e.printStackTrace();
						} // end of catch
					} // end of synchronized
				} // end of while
			} catch (IllegalStateException e) {
				// If a duration getter throws IllegalStateException, the thread ends without
				// counting.
				return;
			}
		}
	}
}
