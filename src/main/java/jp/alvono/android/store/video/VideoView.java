/*
 * Plays MediaStore videos one after another on a SurfaceView through a Player made by
 * PlayerFactory, and reports each step to a single OnVideoPlayListener as VideoEvent objects. A
 * list of ids enters through playFromList or playFromListAt, which wait on a worker thread for the
 * surface and build a QueueNavigator. From there playTrack looks up the id in MediaStore,
 * setDataSource creates and prepares a player, and the Player callbacks (prepared, completion,
 * audio focus, video size) carry the flow on. The private state in mState, together with
 * mAutoStart, decides what play, pause, stop, skipping and the key handler may do, and most state
 * changes happen inside the notify methods. A player is never created before a surface exists, and
 * playTrack and listener callbacks may run on worker threads as well as on the view's own thread.
 */
package jp.alvono.android.store.video;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.R;
import jp.alvono.android.store.media.PlayerFactory;
import jp.alvono.android.store.media.player.Player;
import jp.alvono.android.store.mediaservice.playlist.QueueFactory;
import jp.alvono.android.store.mediaservice.playlist.QueueNavigator;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

/**
 * This view registers itself for every Player callback, and mPlayer holds one player at a time:
 * setDataSource resets and releases the previous one before asking the factory for the next.
 */
@SuppressWarnings("deprecation")
public class VideoView extends SurfaceView implements Player.OnAudioFocusChangedListener, Player.OnCompletionListener, Player.OnErrorListener, Player.OnInfoListener, Player.OnMediaUpdatePlayCountListener,
        Player.OnPreparedListener, Player.OnSeekCompleteListener, Player.OnVideoSizeChangedListener {
    private static final String TAG = VideoView.class.getSimpleName();

    /**
     * ステータス
     */
    private static enum PlayerState {
        /**
         * Each value is set only by this class: setDataSource sets INITIALIZED, prepare sets
         * PREPARING, onCompletion sets PLAYBACK_COMPLETED, and notifyPlay, notifyPrepared,
         * notifyStarted, notifyPaused and notifyStopped set PLAY, PREPARED, STARTED, PAUSED and
         * STOPPED. The switches in play, stop and startPlayback decide from this value which
         * Player calls are made.
         */
        IDLE, PLAY, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED
    }

    /**
     * VideoView用イベントリスナー
     */
    public static interface OnVideoPlayListener {
        /**
         * Called synchronously on whatever thread raised the event, which can be a worker thread
         * started by playFromList, playFromListAt or nextTrack, not only the view's thread.
         */
        public void onEvent(VideoEvent e);
    }

    /** コンテキスト */
    private Context mContext;

    /** 音楽プレイヤーコントローラ */
    private PlayerFactory mPlayerFactory;

    /** 音楽プレイヤー */
    private Player mPlayer;

    /** プレイリスト管理 */
    private QueueFactory<String> mPlaylistFactory;

    /** プレイリスト */
    private QueueNavigator<String> mPlaylist;

    /** 現在の再生位置 */
    private int mCurrentTime;

    /** 曲の再生時間 */
    private int mTotalTime;

    /** プレイヤステータス */
    private PlayerState mState = PlayerState.IDLE;

    /** リピートモード */
    private int mRepeatMode = 0;

    /** シャッフルモード */
    private int mShuffleMode = 10;

    /** 自動再生フラグ */
    private boolean mAutoStart;

    /** シーク実行可能設定 */
    private boolean mSeekable = true;

    /** 連続スキップ実行防止フラグ */
    private boolean mCanSkip = true;

    /** audiofocus による停止 */
    private boolean mPausedByFocus;

    /** イベントコールバック */
    private OnVideoPlayListener mListener;

    /** 音楽ファイル情報 */
    private String mTrackId;

    /**
     * Path from the MediaStore DATA column of the current id; playTrack replaces a null path with
     * an empty string after a failed lookup.
     */
    private String mTrackPath;

    /**
     * Title, artist and album come from the same MediaStore row as mTrackPath and are copied into
     * most events.
     */
    private String mTitle;

    private String mArtist;

    private String mAlbum;

    /**
     * Id list that every playlist navigator is built from; set by the play-from-list threads and
     * rebuilt into a new navigator by reorderPlaylist.
     */
    private List<String> mTrackIds;

    /**
     * Source of the default Display size used by checkExpandable and computeExpandSize.
     */
    private WindowManager mWindowManager;

    /**
     * Video frame size from the player, 0 until onPrepared or onVideoSizeChanged; onMeasure keeps
     * the aspect ratio only while both values are positive.
     */
    private int mVideoWidth;

    private int mVideoHeight;

    /**
     * Latest surface size from surfaceChanged, compared with the video size to decide whether
     * playback may start right after preparation.
     */
    private int mSurfaceWidth;

    private int mSurfaceHeight;

    /**
     * Video size scaled to cover the whole display, so one side may extend past it; filled by
     * computeExpandSize.
     */
    private int mExpandWidth;

    private int mExpandHeight;

    /**
     * Video size scaled to fit inside the display; filled by computeExpandSize and zeroed again in
     * onPrepared after the PREPARED event.
     */
    private int mWidth;

    private int mHeight;

    /**
     * True when the cover size exceeds the fit size on some axis and the fit size is smaller than
     * the display on some axis.
     */
    private boolean mExpandable;

    /**
     * When true, onMeasure ignores the video size and measures to the stored screen size.
     */
    private boolean mExpandMode;

    /**
     * Only used in expand mode, to choose whether onMeasure records the screen size in the cover
     * fields or in the fit fields.
     */
    private boolean mExpandToScreen;

    /** LCD画面幅 */
    private int mScreenWidth;

    /** LCD画面高さ */
    private int mScreenHeight;

    /** 直前に受け付けたキー押下時刻（全インスタンス共通） */
    private static long mDownEventTime = -1L;

    /**
     * While set, the periodic position update stops rescheduling itself; seekTo clears it.
     */
    private boolean mIgnoreTimeUpdate;

    /**
     * Checked with mIgnoreTimeUpdate and mReversing before each periodic position update.
     */
    private boolean mScanning;

    /**
     * Set by rewind; while it stays true, onPrepared rewinds from the end of the newly loaded
     * track instead of starting it, and position updates stop.
     */
    private boolean mReversing;

    /**
     * Holder kept from surfaceCreated until surfaceDestroyed; setDataSource creates no player
     * while it is null, and the play-from-list threads poll it.
     */
    private SurfaceHolder mSurfaceHolder = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view. Work
     * that must not run on a worker thread, such as toasts and setFixedSize, goes through it.
     */
    private Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            /** エラーをトーストに表示 */
            case 0:
                // msg.obj is the not-found message string built by playTrack.
                Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;

            /** 再生中のみ実行 */
            case 1:
                // The loop continues only while the player is playing and no flag suppresses
                // updates, so pausing or the player stopping ends it. The first message carries
                // mCurrentTime from notifyStarted; later ones read the player's position.
                if (isPlaying() && !mIgnoreTimeUpdate && !mScanning && !mReversing) {
                    int pos;
                    if (msg.obj != null) {
                        pos = ((Integer) msg.obj);
                    } else {
                        pos = mPlayer.getCurrentDuration();
                    }
                    setCurrentTime(pos);
                    // Next update in 50 ms, about twenty per second, and each one raises a time
                    // event through setCurrentTime.
                    mMessageHandler.sendEmptyMessageDelayed(1, 50);
                }
                break;

            /** スキップ再許可 */
            case 2:
                // Sent 1000 ms after nextTrack or prevTrack, so a second skip within that second
                // is ignored.
                mCanSkip = true;
                break;
            default:
                break;
            }
        }
    };

    /**
     * コンストラクタ
     *
     * @param context
     *            コンテキスト
     */
    public VideoView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * コンストラクタ
     *
     * @param context
     *            コンテキスト
     * @param attr
     *            属性
     */
    public VideoView(Context context, AttributeSet attr) {
        super(context, attr);
        initialize(context);
    }

    /**
     * コンストラクタ
     *
     * @param context
     *            コンテキスト
     * @param attr
     *            属性
     * @param defStyle
     *            デフォルトスタイル
     */
    public VideoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initialize(context);
    }

    /**
     * 初期化処理
     *
     * @param context
     *            コンテキスト
     */
    private void initialize(Context context) {
        Logger.logDebug(TAG, "init()");

        mContext = context;
        mPlayerFactory = PlayerFactory.getInstance(mContext);
        mPlaylistFactory = new QueueFactory<String>();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mVideoWidth = 0;
        mVideoHeight = 0;

        // The callback supplies mSurfaceHolder, which setDataSource needs before it will create a
        // player.
        getHolder().addCallback(mSurfaceCallback);
        // Push-buffer type is the deprecated setting older platform versions need for media
        // surfaces; newer versions ignore it.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Being focusable lets this view receive the media keys handled in onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void setOnVideoPlayListener(OnVideoPlayListener listener) {
        mListener = listener;
        // Sends a full snapshot at once, so a newly set listener does not wait for the next change
        // to learn the current track and times.
        notifyInfo();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Below API 26 the parent class is always told the window is visible, so hiding the window
        // does not reach SurfaceView's own visibility handling; from 26 the real value passes
        // through.
        if (Build.VERSION.SDK_INT >= 26) {
            super.onWindowVisibilityChanged(visibility);
        } else {
            super.onWindowVisibilityChanged(View.VISIBLE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Any requested visibility is replaced by VISIBLE, so callers cannot hide this view
        // through setVisibility.
        super.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width;
        int height;
        if (!mExpandMode) {
            width = getDefaultSize(mVideoWidth, widthMeasureSpec);
            height = getDefaultSize(mVideoHeight, heightMeasureSpec);
            // Shrinks one axis to keep the video aspect ratio. Example: a 1280x720 video given
            // 1000x1000: 1280*1000 > 720*1000, so height = 720*1000/1280 = 562 and the view
            // measures 1000x562.
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                if (mVideoWidth * height > mVideoHeight * width) {
                    height = mVideoHeight * width / mVideoWidth;
                } else if (mVideoWidth * height < mVideoHeight * width) {
                    width = mVideoWidth * height / mVideoHeight;
                }
            }
            setMeasuredDimension(width, height);
            return;
        }
        // Both branches measure to the stored screen size; the flag only selects which pair of
        // fields records it.
        if (mExpandToScreen) {
            mExpandWidth = mScreenWidth;
            mExpandHeight = mScreenHeight;
            setMeasuredDimension(mExpandWidth, mExpandHeight);
        } else {
            mWidth = mScreenWidth;
            mHeight = mScreenHeight;
            setMeasuredDimension(mWidth, mHeight);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media keys are handled only once a track has been prepared, paused, started or finished;
        // in any other state the key goes to the parent class.
        if (mState == PlayerState.STARTED || mState == PlayerState.PAUSED || mState == PlayerState.PREPARED || mState == PlayerState.PLAYBACK_COMPLETED) {
            // The preference defaults to true, so headset buttons work unless the user has turned
            // them off.
            boolean isUseHeadSetButton = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("key_head_set", true);
            final long downtime = System.currentTimeMillis();
            Logger.logDebug(TAG, "nowtime :" + downtime);
            // shouldHandleKey is evaluated last, so only media keys with the preference on use up
            // the shared 500 ms window.
            final boolean handled = isUseHeadSetButton && isMediaKey(keyCode) && shouldHandleKey(downtime);
            if (handled) {

                // Each handled key returns true; a media key dropped by the time window falls
                // through to the parent class.
                switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    stop();
                    return true;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    playOrPause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    nextTrack();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    prevTrack();
                    return true;
                default:
                    break;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Must list the same codes as the switch in onKeyDown, or an accepted key would use up the
     * time window and then fall through to the parent class.
     */
    private static boolean isMediaKey(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MEDIA_STOP:
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            return true;
        default:
            return false;
        }
    }

    /**
     * Accepts a key only when it is not earlier than the stored time plus 500 ms. The stored time
     * is static, so every VideoView instance shares it. The stored time changes only when a key is
     * accepted. Example: a key accepted at 1000 stores 1000. A key at 1300 is dropped and leaves
     * 1000 stored. A key at 1600 is then accepted and stores 1600.
     */
    private boolean shouldHandleKey(long keyDownEventTime) {
        boolean ret = true;
        // The first key since the process started seeds the shared time and is accepted.
        if (mDownEventTime == -1) {
            Logger.logDebug(TAG, "mDownEventTime == -1");
            mDownEventTime = keyDownEventTime;
        } else {
            final long blankEnd = mDownEventTime + 500L;
            Logger.logDebug(TAG, "mDownEventTime + BLANK_TIME :" + blankEnd);
            if (keyDownEventTime < blankEnd) {
                ret = false;
            } else {
                mDownEventTime = keyDownEventTime;
            }
        }

        return ret;
    }

    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.logDebug(TAG, "surfaceChanged()");
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            // Starts or parks playback only when a prepared player's video size equals the new
            // surface size, which is the resize requested by setFixedSize in onPrepared;
            // onPrepared starts by itself only when the sizes already match.
            boolean isValidState = mPlayer != null && mState == PlayerState.PREPARED;
            boolean hasValidSize = mVideoWidth == width && mVideoHeight == height;
            if (isValidState && hasValidSize) {
                // Posted to the handler so the start or pause runs after this callback returns.
                mMessageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAutoStart) {
                            startPlayback();
                        } else {
                            // Without auto start the track is left at position 0 and pause reports
                            // PAUSED; doSeek does not start playback because mAutoStart is false.
                            doSeek(0);
                            pause();
                        }
                    }
                });
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            Logger.logDebug(TAG, "surfaceCreated()");
            // Keeps the first holder until surfaceDestroyed clears it.
            if (mSurfaceHolder == null) {
                mSurfaceHolder = holder;
            }
            // Reattaches an existing player to a recreated surface unless its audio session id
            // equals Player.DISABLED_AUDIO_SESSION_ID.
            if (mPlayer != null && mPlayer.getAudioSessionId() != Player.DISABLED_AUDIO_SESSION_ID) {
                mPlayer.setDisplay(mSurfaceHolder);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.logDebug(TAG, "surfaceDestroyed()");
            // With the holder cleared, setDataSource returns early until a new surface is created.
            mSurfaceHolder = null;
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Any exception thrown by the parent class while detaching is swallowed.
        try {
            super.onDetachedFromWindow();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * プレイヤーインスタンス等の破棄
     */
    public void destroy() {
        Logger.logDebug(TAG, "destroy()");
        // Reset runs before release, and both swallow player exceptions; mPlayer keeps its
        // reference until setDataSource replaces it.
        resetPlayer();
        releasePlayer();
    }

    /**
     * ステータスセット
     *
     * @param newState
     *            更新状態
     */
    private synchronized void setStatus(PlayerState newState) {
        // Synchronized because the state is written from the view's thread, player callbacks and
        // the worker threads that run playTrack.
        mState = newState;
    }

    /**
     * ステータス取得
     *
     * @return 現在の状態
     */
    private synchronized PlayerState getStatus() {
        return mState;
    }

    /**
     * 自動再生フラグセット
     *
     * @param start
     *            自動再生フラグ
     */
    private void setAutoStart(boolean start) {
        Logger.logDebug(TAG, "setAutoStart()" + start);
        mAutoStart = start;
    }

    /**
     * シーク実行フラグ設定
     *
     * @param seekable
     *            シーク実行フラグ
     */
    private void setSeekable(boolean seekable) {
        // Driven by onInfo; while false, doSeek does nothing, and play and prevTrack reload the
        // track instead of seeking.
        mSeekable = seekable;
    }

    /**
     * プレイリストセット
     *
     * @param list
     *            セットするプレイリスト
     */
    private void setPlaylist(QueueNavigator<String> list) {
        mPlaylist = list;
    }

    /**
     * シャッフルしないプレイリストセット
     *
     * @param list
     *            セットするプレイリスト
     */
    private void setPlaylistNotShuffle(QueueNavigator<String> list) {
        // Positions the new navigator on the current id, or at 0 if it is absent. Example: items
        // [a, b, c] with mTrackId b gives position 1.
        List<String> items = list.copyItems();
        int position = 0;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(mTrackId, items.get(i).toString())) {
                position = i;
                break;
            }
        }

        mPlaylist = list;
        mPlaylist.setPosition(position);
    }

    /**
     * ファイル情報セット
     *
     * @param id
     *            ID
     */
    private void setFileInfo(String id) {
        // queryTrackInfo returns an empty map when no row matches or the query fails, so all four
        // fields become null then.
        HashMap<String, String> fileInfo = queryTrackInfo(id);
        mTrackPath = fileInfo.get("_data");
        mTitle = fileInfo.get("title");
        mArtist = fileInfo.get("artist");
        mAlbum = fileInfo.get("album");
    }

    /**
     * リピートモード取得
     *
     * @return true:繰り返し再生,false:繰り返し再生無し
     */
    private boolean isRepeatAll() {
        return mRepeatMode == 2;
    }

    /**
     * シャフルモード取得
     *
     * @return true:シャフル再生,false:シャフル再生無し
     */
    private boolean isShuffle() {
        // Only the value 11 means shuffle; the initial 10 and every other value mean off.
        return mShuffleMode == 11;
    }

    /**
     * 再生状態取得
     *
     * @return true:再生中,false:再生中では無い
     */
    public boolean isPlaying() {
        // Any exception from the player counts as not playing, and so does a missing player.
        boolean result = false;
        try {
            if (mPlayer != null) {
                result = mPlayer.isPlaying();
            }
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    /**
     * 再生中か一時停止中の場合、一時停止または再生を行う
     */
    private void playOrPause() {
        Logger.logDebug(TAG, "playOrPause()");
        // Decided by the player's own isPlaying rather than mState, so a prepared but unstarted
        // track goes to play.
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * 再生処理実行
     *
     * @param id
     *            指定楽曲
     */
    private void playTrack(String id) {
        Logger.logDebug(TAG, "play() trackId:" + id);

        // A missing path or file ends here with a toast and an error event, and the previous
        // player and state are left as they were.
        setFileInfo(id);
        if (TextUtils.isEmpty(mTrackPath) || !new File(mTrackPath).exists()) {
            Logger.logWarning(TAG, "File not found:" + mTrackPath);
            String message;
            // A null path means the lookup found nothing and uses the message without the id; any
            // other missing path names the id.
            if (mTrackPath == null) {
                mTrackPath = "";
                message = mContext.getString(R.string.format_file_not_found_nodata);
            } else {
                message = mContext.getString(R.string.format_file_not_found, id);
            }
            // Sent through the handler because this can run on a worker thread, and the toast must
            // be shown on the handler's thread.
            Message.obtain(mMessageHandler, 0, message).sendToTarget();
            notifyError();
            return;
        }

        // If there is no surface, setDataSource returns early and the steps after it still run.
        setTrackId(id);
        setCurrentTime(0);
        setTotalTime(0);
        setDataSource(mTrackPath);
        // Skipping is allowed again as soon as a track loads, ahead of the 1000 ms handler
        // message.
        mCanSkip = true;
        notifyPlay();
    }

    /**
     * プレイヤーにセットするファイルデータ設定
     *
     * @param path
     *            セットするファイルのデータ
     */
    private void setDataSource(String path) {

        // A player needs a display, so none is created without a surface.
        if (mSurfaceHolder == null) {
            Logger.logWarning(TAG, "setDataSource()mSurfaceHolder : " + mSurfaceHolder);
            return;
        }
        // The old player is reset and released before the new one is created, so only one player
        // exists at a time.
        resetPlayer();
        releasePlayer();
        mPlayer = null;
        try {
            // A factory that throws is treated like one that returns null.
            mPlayer = mPlayerFactory.createPlayer(path);
        } catch (Exception e) {
            // do nothing
        }

        if (mPlayer == null) {
            Logger.logWarning(TAG, "Player not found:" + path);
            notifyError();
            return;
        }

        // These callbacks drive the rest of the state machine: onPrepared starts playback,
        // onCompletion advances, and focus and size changes pause or resize.
        mPlayer.setAudioFocusEnable(true);
        mPlayer.setOnAudioFocusChangedListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setScreenOnWhilePlaying(true);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnMediaUpdatePlayCountListener(this);
        try {
            Logger.logDebug(TAG, mPlayer.getClass().getSimpleName() + ".setDataSource():" + path);
            mPlayer.setDisplay(mSurfaceHolder);
            // INITIALIZED is set before the data source so that prepare, which acts only in that
            // state, proceeds. A failure here returns before prepare.
            setStatus(PlayerState.INITIALIZED);

            // Paths that AdvertisingHelper.isMediaFile accepts are opened here and handed over as
            // a file descriptor; all others are handed over as a path.
            if (AdvertisingHelper.isMediaFile(mContext, path)) {
                Logger.logDebug(TAG, "internal file");
                setDataSourceFd(path);
            } else {
                mPlayer.setDataSource(path);
            }
        } catch (Exception e) {
            Logger.logWarningException(TAG, e);
            notifyError();
            return;
        }

        prepare();
    }

    /**
     * The stream is closed in finally whether or not setDataSource throws; a failed close is only
     * logged, while other exceptions go up to setDataSource's handler.
     */
    private void setDataSourceFd(String filepath) throws IllegalArgumentException, IllegalStateException, IOException {
        Logger.logDebug(TAG, "setDataSourceFd");
        FileInputStream mFIS = null;
        FileDescriptor mFD = null;

        try {
            mFIS = new FileInputStream(filepath);
            mFD = mFIS.getFD();
            
            mPlayer.setDataSource(mFD);
        } finally {
            if (mFIS != null) {
                try {
                    mFIS.close();
                } catch (IOException e) {
                    Logger.logWarningException(TAG, e);
                }
            }
        }
    }

    /**
     * 再生準備
     */
    private void prepare() {
        // Acts only in INITIALIZED, so a repeated call, or a call after the data source failed,
        // does nothing. PREPARING is set before the call, and PREPARED comes later from
        // notifyPrepared inside onPrepared.
        if (getStatus() == PlayerState.INITIALIZED) {
            Logger.logDebug(TAG, "prepare()");
            try {
                setStatus(PlayerState.PREPARING);
                mPlayer.prepare();
            } catch (Exception e) {
                Logger.logWarningException(TAG, e);
                notifyError();
            }
        }
    }

    /**
     * 再生する
     */
    public void play() {
        Logger.logDebug(TAG, "play()");
        // Auto start is set first, so a later onPrepared or surfaceChanged starts playback even
        // when this call cannot start it itself.
        setAutoStart(true);
        switch (getStatus()) {
        case PREPARED: {
            // With a saved position in PREPARED, doSeek resumes there and then starts playback,
            // because auto start is now on.
            if (mSeekable && mCurrentTime > 0) {
                doSeek(mCurrentTime);
            } else {
                startPlayback();
            }
            break;
        }

        case PAUSED: {
            startPlayback();
            break;
        }

        case STARTED: {
            if (mSeekable) {
                // In STARTED, the player is re-seeked to its own position, which calls
                // startPlayback again; without seek support the track is reloaded.
                doSeek(mPlayer.getCurrentDuration());
            } else {
                playTrack(mTrackId);
            }
            break;
        }

        case IDLE:
        case PLAY:
        case INITIALIZED:
        case PREPARING:
        case STOPPED:
        case PLAYBACK_COMPLETED:
        default:
            // Every other state reloads mTrackId from scratch through playTrack.
            playTrack(mTrackId);
            break;
        }
    }

    /**
     * トラックを指定し再生する
     *
     * @param trackIds
     *            プレイリスト
     * @param position
     *            トラック位置
     * @param trackId
     *            MediaStore上のID
     * @param extra
     *            追加情報（未使用）
     */
    public void playFromListAt(final List<String> trackIds, final int position, final String trackId, final int extra) {
        // Polls every 100 ms, up to 10 tries (about one second), for a surface; if none appears it
        // calls notifyUnavailable instead of playing. Playback then starts on this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                do {
                    // Wait for Surface to be created.
                    try { Thread.sleep(100); } catch (InterruptedException e) { }
                    if (mSurfaceHolder != null) {
                        setTrackIds(trackIds);
                        playTrackAt(position, trackId, extra);
                        return;
                    }
                    count += 1;
                } while (count != 10);
                notifyUnavailable();
            }
        }).start();
    }

    /**
     * プレイリストを元に再生する
     *
     * @param trackIds
     *            プレイリスト
     */
    public void playFromList(final List<String> trackIds) {
        // Unlike playFromListAt, this waits with no limit until a surface exists, then plays the
        // list shuffled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    // Wait for Surface to be created.
                    try { Thread.sleep(100); } catch (InterruptedException e) { }
                } while (mSurfaceHolder == null);
                setTrackIds(trackIds);
                playShuffled();
            }
        }).start();
    }

    /**
     * シーク処理
     *
     * @param msec
     *            ミリ秒
     */
    public void seekTo(int msec) {
        // Clears mIgnoreTimeUpdate first; the seek itself does nothing when there is no player or
        // seeking is disabled.
        mIgnoreTimeUpdate = false;
        doSeek(msec);
    }

    /**
     * リピート・シャッフルモード設定
     *
     * @param repeat
     *            繰り返し設定
     * @param shuffle
     *            シャッフル設定
     */
    public void applyModes(int repeat, int shuffle) {
        // A mode event is raised only if a value changed, but the playlist is rebuilt either way.
        setModes(repeat, shuffle);
        reorderPlaylist();
    }

    /**
     * 一時停止処理
     */
    public void pause() {
        Logger.logDebug(TAG, "pause()");
        // Clearing auto start first keeps a pending onPrepared from starting the track. The player
        // is paused only when STARTED or when focus loss asked for it, but PAUSED is reported in
        // every state, and the saved position lets a later play in PREPARED seek back.
        setAutoStart(false);

        if (getStatus() == PlayerState.STARTED || mPausedByFocus) {
            try {
                setCurrentTime(mPlayer.getCurrentDuration());
                mPlayer.pause();
            } catch (Exception e) {
                Logger.logWarningException(TAG, e);
            }
        }
        notifyPaused();
    }

    /**
     * 再生中止処理
     */
    public void stop() {
        Logger.logDebug(TAG, "stop()");
        setAutoStart(false);

        // The player's stop is called only in states reached after preparation; earlier states
        // only report STOPPED. Afterwards play reloads the track, because STOPPED falls to
        // playTrack.
        switch (getStatus()) {
        case PREPARED:
        case PAUSED:
        case STARTED:
        case STOPPED:
        case PLAYBACK_COMPLETED: {
            try {
                setCurrentTime(0);
                mPlayer.stop();
            } catch (Exception e) {
                Logger.logWarningException(TAG, e);
            }
            break;
        }
        case IDLE:
        case PLAY:
        case INITIALIZED:
        case PREPARING:
        default: {
            break;
        }
        }
        notifyStopped();
    }

    /**
     * プレイヤーのステータスリセット
     */
    private void resetPlayer() {
        // Exceptions are swallowed so teardown in destroy and setDataSource carries on.
        try {
            if (mPlayer != null) {
                Logger.logDebug(TAG, "reset()");
                mPlayer.resetPlayer();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * プレイヤー解放処理
     */
    private void releasePlayer() {
        // Exceptions are swallowed here as in resetPlayer.
        try {
            if (mPlayer != null) {
                Logger.logDebug(TAG, "release()");
                mPlayer.release();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * 再生開始処理
     */
    private void startPlayback() {
        // Starts only from PREPARED, PAUSED, STARTED or PLAYBACK_COMPLETED. An
        // IllegalStateException reloads the whole track through playTrack; any other exception
        // returns without reporting STARTED.
        Logger.logDebug(TAG, "start()");
        switch (getStatus()) {
        case PREPARED:
        case PAUSED:
        case STARTED:
        case PLAYBACK_COMPLETED: {
            try {
                mPlayer.start();
            } catch (NullPointerException e) {
                Logger.logWarningException(TAG, e);
                return;
            } catch (IllegalStateException e) {
                Logger.logWarningException(TAG, e);
                playTrack(mTrackId);
                return;
            } catch (Exception e) {
                Logger.logWarningException(TAG, e);
                return;
            }
            break;
        }

        case IDLE:
        case PLAY:
        case INITIALIZED:
        case PREPARING:
        case STOPPED:
        default:
            return;
        }
        // notifyStarted sets STARTED and begins the 50 ms position updates.
        notifyStarted();
    }

    /**
     * 次のトラック再生処理
     */
    public void nextTrack() {
        Logger.logDebug(TAG, "nextPlay()");
        // mCanSkip limits skips to one per second: it is cleared here and restored by handler
        // message 2 after 1000 ms, or earlier by playTrack when the next track loads.
        if (mCanSkip) {
            mCanSkip = false;
            if (mPlaylist != null && mPlaylist.hasNext()) {
                // Auto start is forced on only if currently playing; otherwise mAutoStart keeps
                // its value, so a paused view stays paused on the next track and a track that
                // finished with auto start on moves on playing.
                if (isPlaying()) {
                    setAutoStart(true);
                }
                // The load runs 300 ms later on a new thread, and hasNext is checked again there
                // because the playlist may have been replaced in between.
                mMessageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (mPlaylist != null && mPlaylist.hasNext()) {
                                    String next = mPlaylist.next();
                                    playTrack(next);
                                }
                            }
                        }).start();
                    }
                }, 300);
            } else {
                // With no next item, playback stops instead.
                stop();
            }
            mMessageHandler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    /**
     * 前のトラック再生処理
     */
    public void prevTrack() {
        Logger.logDebug(TAG, "prevPlay()");
        if (mCanSkip) {
            mCanSkip = false;
            int currentTime = 0;
            // The position is read only in STARTED or PAUSED; every other state counts as 0.
            if (getStatus() == PlayerState.STARTED || getStatus() == PlayerState.PAUSED) {
                currentTime = mPlayer.getCurrentDuration();
            }
            // Past 10 s, previous restarts the current track; otherwise it moves back. Example: at
            // 12000 ms it seeks to 0, at 8000 ms it plays the previous id.
            if (currentTime > 10 * 1000) {
                if (mSeekable) {
                    doSeek(0);
                } else {
                    playTrack(mTrackId);
                }
            } else if (mPlaylist != null && mPlaylist.hasPrevious()) {
                if (isPlaying()) {
                    setAutoStart(true);
                }
                // Unlike nextTrack, the previous track loads at once on the calling thread.
                playTrack(mPlaylist.previous());
            } else {
                stop();
            }
            mMessageHandler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    /**
     * トラックを指定し再生する
     *
     * @param position
     *            トラック位置
     * @param trackId
     *            MediaStore上のID
     * @param extra
     *            追加情報（未使用）
     */
    private void playTrackAt(int position, String trackId, int extra) {
        QueueNavigator<String> playlist;
        // Builds a navigator at position with the current repeat and shuffle modes. If its current
        // id equals trackId, mTrackId is set and play chooses by state whether to resume or
        // reload; otherwise the navigator's current id is loaded.
        playlist = mPlaylistFactory.createNavigator(position, mTrackIds, isRepeatAll(), isShuffle());
        setPlaylist(playlist);
        setAutoStart(true);

        /* 指定トラックが渡された場合そのトラックをそのまま再生する */
        if (playlist.current().equals(trackId)) {
            mTrackId = trackId;
            if (!isPlaying()) {
                play();
            }
        } else {
            playTrack(playlist.current());
        }
    }

    /**
     * シャッフルのトラック再生設定
     */
    private void playShuffled() {
        // Forces shuffle value 11, raising a mode event if it changed, keeps the repeat mode, and
        // starts at the random navigator's current item.
        setModes(mRepeatMode, 11);
        List<String> trackIds = mTrackIds;
        QueueNavigator<String> playlist;
        playlist = mPlaylistFactory.createRandomNavigator(trackIds, isRepeatAll());
        setPlaylist(playlist);
        setAutoStart(true);
        playTrack(playlist.current());
    }

    /**
     * リピートモードの変更
     *
     * @param repeatMode
     *            リピートモード
     * @param shuffleMode
     *            シャフルモード
     */
    private void setModes(int repeatMode, int shuffleMode) {
        // Listeners hear about a mode change only when at least one value differs.
        if (mRepeatMode != repeatMode || mShuffleMode != shuffleMode) {
            mRepeatMode = repeatMode;
            mShuffleMode = shuffleMode;
            notifyModeChanged();
        }
    }

    private void setTrackId(String id) {
        mTrackId = id;
    }

    /**
     * Every change raises a time event, including each 50 ms update.
     */
    private void setCurrentTime(int time) {
        mCurrentTime = time;
        notifyTimeChanged();
    }

    public String getTrackId() {
        return mTrackId;
    }

    public int getCurrentTime() {
        return mCurrentTime;
    }

    public int getTotalTime() {
        return mTotalTime;
    }

    private void setTotalTime(int time) {
        mTotalTime = time;
        notifyTimeChanged();
    }

    private void setTrackIds(List<String> trackIds) {
        mTrackIds = trackIds;
    }

    private void reorderPlaylist() {
        if (mTrackIds != null) {
            int index = 0;
            int size = mTrackIds.size();
            for (int i = 0; i < size; i++) {
                // Looks for the current track id. When no entry matches,
                // the index falls back to 0.
                if (TextUtils.equals(mTrackId, mTrackIds.get(i))) {
                    index = i;
                    break;
                }
            }

            // Both branches build the navigator at index; without shuffle, setPlaylistNotShuffle
            // positions it on the current id once more.
            if (!isShuffle()) {
                setPlaylistNotShuffle(mPlaylistFactory.createNavigator(index, mTrackIds, isRepeatAll(), isShuffle()));
            } else {
                setPlaylist(mPlaylistFactory.createNavigator(index, mTrackIds, isRepeatAll(), isShuffle()));
            }
        }
    }

    private void doSeek(int msec) {
        // The target time is recorded before the player seeks, so listeners see it at once. With
        // auto start on, playback starts right after the seek call without waiting for
        // onSeekComplete, which does nothing; player exceptions are only logged.
        if (mPlayer != null && mSeekable) {
            try {
                Logger.logDebug(TAG, "seekTo()" + msec + "/" + mPlayer.getTotalDuration());
                setCurrentTime(msec);
                mPlayer.seekTo(msec);
                if (mAutoStart) {
                    startPlayback();
                }
            } catch (NullPointerException e) {
                Logger.logWarningException(TAG, e);
            } catch (IllegalStateException e) {
                Logger.logWarningException(TAG, e);
            } catch (Exception e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    private void setReverse(boolean reverse) {
        mReversing = reverse;
    }

    /**
     * Jumps to 5000 ms before the given time; at 0 or below, and when the repeat mode is not 1, it
     * moves to the previous track. Example: 12000 seeks to 7000; 3000 calls prevTrack, and the
     * next onPrepared calls rewind again with the new total time while mReversing stays set.
     */
    private void rewind(int duration) {
        if (getStatus() == PlayerState.PAUSED || getStatus() == PlayerState.STARTED || getStatus() == PlayerState.PREPARED) {
            Logger.logDebug(TAG, "reverse()" + getStatus());
            setReverse(true);
            int time = duration - 5000;
            if (time > 0) {
                doSeek(time);
            } else if (mRepeatMode != 1) {
                prevTrack();
            }
        }
    }

    @Override
    public boolean onInfo(Player player, int what, int extra) {
        // Any info code other than Player.MEDIA_INFO_SEEK_DISABLED turns seeking back on.
        if (what == Player.MEDIA_INFO_SEEK_DISABLED) {
            Logger.logDebug(TAG, "seekable=fasle");
            setSeekable(false);
        } else {
            Logger.logDebug(TAG, "seekable=true");
            setSeekable(true);
        }
        return false;
    }

    private int getAllNumber() {
        // Counts through a copy of the items; 0 without a playlist.
        return mPlaylist != null ? mPlaylist.copyItems().size() : 0;
    }

    /**
     * One-based: navigator position 0 reports 1; 0 without a playlist.
     */
    private int getCurrentNumber() {
        return mPlaylist != null ? mPlaylist.getPosition() + 1 : 0;
    }

    @Override
    public boolean onError(Player player, int what, int extra) {
        Logger.logError(TAG, "onError(" + what + ", " + extra + ")");
        // Only an error event is raised; the state and the player are left as they are.
        notifyError();
        return true;
    }

    @Override
    public void onPrepared(Player player) {
        Logger.logDebug(TAG, String.format("onPrepared()videoW:%s, videoH:%s", player.getVideoWidth(), player.getVideoHeight()));
        // checkExpandable fills the fit and cover sizes that the PREPARED event carries; they are
        // zeroed right after it is sent.
        mExpandable = checkExpandable(player);
        setTotalTime(player.getTotalDuration());
        notifyPrepared();
        // While rewinding, the new track is not started; rewind seeks to near its end instead.
        if (mReversing) {
            rewind(mTotalTime);
            return;
        }
        requestFocus();
        mWidth = mExpandWidth = 0;
        mHeight = mExpandHeight = 0;

        mVideoWidth = player.getVideoWidth();
        mVideoHeight = player.getVideoHeight();

        // With a known video size, the surface is fixed to it, and playback starts here only if
        // the surface already has that size; otherwise surfaceChanged starts it after the resize.
        // Media with size 0 starts at once when auto start is on.
        if (mVideoWidth != 0 && mVideoHeight != 0) {

            // setFixedSize is posted because onPrepared may run on a thread other than the view's.
            mMessageHandler.post(new Runnable() {
                @Override
                public void run() {
                    getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                }
            });
            if (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight) {
                if (mAutoStart) {
                    startPlayback();
                }
            }
        } else if (mAutoStart) {
            startPlayback();
        }
    }

    @Override
    public void onCompletion(Player mp) {
        setStatus(PlayerState.PLAYBACK_COMPLETED);
        // Mode 1 replays the same track from 0, and doSeek starts it if auto start is on; any
        // other mode advances, which stops at the end of the list.
        if (mRepeatMode == 1) {
            doSeek(0);
        } else {
            nextTrack();
        }
    }

    @Override
    public void onSeekComplete(Player mp) {
    }

    private void notifyInfo() {

        // Full snapshot for a new listener; the track path is added only when it is not empty.
        VideoEvent event = new VideoEvent(1);
        event.setModeRepeat(mRepeatMode);
        event.setModeShuffle(mShuffleMode);
        event.setSeekable(mSeekable);
        event.setPlaying(isPlaying());
        event.setTrackId(mTrackId);
        event.setTitle(mTitle);
        event.setArtist(mArtist);
        event.setAlbum(mAlbum);
        event.setCurrentTime(mCurrentTime);
        event.setTotalTime(mTotalTime);
        event.setAllNumber(getAllNumber());
        event.setCurrentNumber(getCurrentNumber());
        if (!TextUtils.isEmpty(mTrackPath)) {
            event.setTrackPath(mTrackPath);
        }
        dispatchEvent(event);
    }

    private void notifyPlay() {
        // Sets PLAY; the playing flag reports auto start, not the player.
        setStatus(PlayerState.PLAY);
        VideoEvent event = new VideoEvent(VideoEvent.EVENT_PLAY);
        event.setCurrentTime(mCurrentTime);
        event.setTotalTime(mTotalTime);
        event.setPlaying(mAutoStart);
        event.setTrackId(mTrackId);
        event.setTrackPath(mTrackPath);
        event.setTitle(mTitle);
        event.setArtist(mArtist);
        event.setAlbum(mAlbum);
        event.setAllNumber(getAllNumber());
        event.setCurrentNumber(getCurrentNumber());
        dispatchEvent(event);
    }

    private void notifyPrepared() {
        setStatus(PlayerState.PREPARED);
        VideoEvent event = new VideoEvent(VideoEvent.EVENT_PREPARED);
        event.setPlaying(mAutoStart);
        event.setTrackId(mTrackId);
        event.setTrackPath(mTrackPath);
        event.setTitle(mTitle);
        event.setArtist(mArtist);
        event.setAlbum(mAlbum);
        event.setCurrentTime(mCurrentTime);
        event.setTotalTime(mTotalTime);
        event.setAllNumber(getAllNumber());
        event.setCurrentNumber(getCurrentNumber());
        event.setSeekable(mSeekable);
        event.setExpandable(mExpandable);
        event.setExpandWidth(mExpandWidth);
        event.setExpandHeight(mExpandHeight);
        event.setWidth(mWidth);
        event.setHeight(mHeight);
        dispatchEvent(event);
    }

    private void notifyStarted() {
        setStatus(PlayerState.STARTED);
        VideoEvent event = new VideoEvent(VideoEvent.EVENT_PLAYED);
        event.setTrackId(mTrackId);
        event.setTrackPath(mTrackPath);
        event.setTitle(mTitle);
        event.setArtist(mArtist);
        event.setAlbum(mAlbum);
        event.setPlaying(true);
        event.setCurrentTime(mCurrentTime);
        event.setTotalTime(mTotalTime);
        event.setAllNumber(getAllNumber());
        event.setCurrentNumber(getCurrentNumber());
        dispatchEvent(event);
        // Starts the position update loop with the saved position as its first value.
        mMessageHandler.sendMessage(Message.obtain(mMessageHandler, 1, mCurrentTime));
    }

    private void notifyPaused() {
        setStatus(PlayerState.PAUSED);
        // Pending update messages are removed so the position stops changing while paused.
        mMessageHandler.removeMessages(1);
        VideoEvent event = new VideoEvent(VideoEvent.EVENT_PAUSED);
        event.setTrackId(mTrackId);
        event.setTrackPath(mTrackPath);
        event.setTitle(mTitle);
        event.setArtist(mArtist);
        event.setAlbum(mAlbum);
        event.setPlaying(false);
        event.setCurrentTime(mCurrentTime);
        event.setTotalTime(mTotalTime);
        event.setAllNumber(getAllNumber());
        event.setCurrentNumber(getCurrentNumber());
        dispatchEvent(event);
    }

    private void notifyStopped() {
        setStatus(PlayerState.STOPPED);
        VideoEvent event = new VideoEvent(VideoEvent.EVENT_STOPPED);
        // Always reports time 0, even in states where stop left mCurrentTime unchanged.
        event.setCurrentTime(0);
        event.setTotalTime(mTotalTime);
        event.setTrackId(mTrackId);
        event.setTrackPath(mTrackPath);
        event.setTitle(mTitle);
        event.setArtist(mArtist);
        event.setAlbum(mAlbum);
        event.setAllNumber(getAllNumber());
        event.setCurrentNumber(getCurrentNumber());
        event.setPlaying(false);
        dispatchEvent(event);
    }

    private void notifyModeChanged() {
        VideoEvent event = new VideoEvent(VideoEvent.EVENT_CHANGED_MODE);
        event.setModeRepeat(mRepeatMode);
        event.setModeShuffle(mShuffleMode);
        dispatchEvent(event);
    }

    private void notifyTimeChanged() {
        VideoEvent event = new VideoEvent(VideoEvent.EVENT_CHANGED_SEEK_TIME);
        // Times are attached only once the total time is known, so before onPrepared the event
        // carries none.
        if (mTotalTime > 0) {
            event.setCurrentTime(mCurrentTime);
            event.setTotalTime(mTotalTime);
        }
        dispatchEvent(event);
    }

    private void notifySizeChanged() {
        VideoEvent event = new VideoEvent(VideoEvent.EVENT_CHANGED_VIDEO_SIZE);
        event.setExpandable(mExpandable);
        event.setExpandWidth(mExpandWidth);
        event.setExpandHeight(mExpandHeight);
        event.setWidth(mWidth);
        event.setHeight(mHeight);
        dispatchEvent(event);
    }

    private void notifyUnavailable() {
        dispatchEvent(new VideoEvent(98));
    }

    /**
     * エラー発生時のイベント通知
     */
    private void notifyError() {
        // Only time 0 is attached; the state is not changed.
        VideoEvent event = new VideoEvent(VideoEvent.EVENT_ERROR);
        event.setCurrentTime(0);
        dispatchEvent(event);
    }

    private void dispatchEvent(VideoEvent event) {
        // Events are dropped while no listener is set, and delivery happens on the caller's
        // thread.
        if (mListener != null) {
            mListener.onEvent(event);
        }
    }

    @Override
    public void onAudioFocusChanged(int focusChange) {
        Logger.logDebug(TAG, "onAudioFocusChanged()" + focusChange);
        switch (focusChange) {
        // Gain resumes only playback that a focus loss paused; a user pause leaves mPausedByFocus
        // false, so the view stays paused.
        case AudioManager.AUDIOFOCUS_GAIN:
            if (mPausedByFocus) {
                mPausedByFocus = false;
                setAutoStart(true);
                startPlayback();
            }
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        // Every kind of loss pauses, including the duckable one; mPausedByFocus is set first so
        // the next gain resumes.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            if (getStatus() == PlayerState.STARTED) {
                mPausedByFocus = true;
                pause();
            }
            break;
        default:
            Logger.logError(TAG, "not handling audiofocus change :" + focusChange);
            break;
        }
    }

    @Override
    public void onVideoSizeChanged(Player player, int width, int height) {
        Logger.logDebug(TAG, String.format("onVideoSizeChanged()videoW:%s, videoH:%s", player.getVideoWidth(), player.getVideoHeight()));
        Logger.logDebug(TAG, String.format("onVideoSizeChanged()W:%s, H:%s", width, height));
        // Reads the player's getters rather than the arguments; a size of 0 leaves the surface
        // size alone but still recomputes the expand sizes and sends an event.
        mVideoWidth = player.getVideoWidth();
        mVideoHeight = player.getVideoHeight();
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            mMessageHandler.post(new Runnable() {
                @Override
                public void run() {
                    getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                }
            });
        }

        mExpandable = checkExpandable(player);
        notifySizeChanged();
    }

    private boolean checkExpandable(Player player) {
        computeExpandSize(player);

        Display defaultDisplay = mWindowManager.getDefaultDisplay();
        int w = defaultDisplay.getWidth();
        int h = defaultDisplay.getHeight();
        // Example on a 1920x1080 display: a 640x640 video fits at 1080x1080 and covers at
        // 1920x1920, so the result is true. A 1280x720 video keeps 1280x720 for both because the
        // aspect ratios match exactly, so the result is false.
        return (mExpandWidth > mWidth || mExpandHeight > mHeight) && (mWidth < (w) || mHeight < (h));
    }

    private void computeExpandSize(Player player) {
        Display defaultDisplay = mWindowManager.getDefaultDisplay();
        float w = defaultDisplay.getWidth();
        float h = defaultDisplay.getHeight();
        // Computes only when the video is smaller than the display on some axis; otherwise the
        // previous fit and cover values are kept.
        if (player.getVideoWidth() < w || player.getVideoHeight() < h) {
            float expandW = player.getVideoWidth();
            float expandH = player.getVideoHeight();
            if (expandW > 0 && expandH > 0) {
                // Cover: scales by the axis that leaves the other extending past the display;
                // float results are truncated to int below.
                if (expandW * h > w * expandH) {
                    float scale = h / expandH;
                    expandW *= scale;
                    expandH *= scale;
                } else if (expandW * h < w * expandH) {
                    float scale = w / expandW;
                    expandW *= scale;
                    expandH *= scale;
                }
            }

            float videoW = player.getVideoWidth();
            float videoH = player.getVideoHeight();
            if (videoW > 0 && videoH > 0) {
                // Fit: scales by the axis that reaches the display edge first, so the whole frame
                // stays visible.
                if (videoW * h > w * videoH) {
                    float scale = w / videoW;
                    videoW *= scale;
                    videoH *= scale;
                } else if (videoW * h < w * videoH) {
                    float scale = h / videoH;
                    videoW *= scale;
                    videoH *= scale;
                }
            }
            mExpandWidth = (int) expandW;
            mExpandHeight = (int) expandH;
            mWidth = (int) videoW;
            mHeight = (int) videoH;
            Logger.logDebug(TAG, String.format("getExpandSize()expandW:%s, expandH:%s", mExpandWidth, mExpandHeight));
            Logger.logDebug(TAG, String.format("getExpandSize()W:%s, H:%s", mWidth, mHeight));
        }
    }

    /**
     * Reads the player directly, so a player must already exist.
     */
    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    /**
     * トラックの情報を取得する
     *
     * @param id MediaStore上のID
     * @return トラックの情報
     */
    @SuppressWarnings("null")
    private HashMap<String, String> queryTrackInfo(String id) {
        Cursor cursor = null;
        HashMap<String, String> trackInfo = new HashMap<String, String>();
        String[] selectArgs = { String.valueOf(id) };
        try {
            // Selects by _ID with the id as a bound argument and reads only the first row; query
            // errors yield an empty map, and the cursor is closed in every case.
            cursor = MediaLibraryHelper.getVideoCursor(mContext, null, MediaStore.Video.VideoColumns._ID + "=?", selectArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                trackInfo.put("_data", cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                trackInfo.put("title", cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE)));
                trackInfo.put("artist", cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ARTIST)));
                trackInfo.put("album", cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ALBUM)));
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return trackInfo;
    }

    @Override
    public void onUpdatePlayCount() {
        // Updates the play count only when the current id parses as a long; other ids are ignored.
        if (!TextUtils.isEmpty(mTrackId)) {
            try {
                MediaLibraryHelper.updatePlayCountAndLastPlayedDate(mContext, Long.valueOf(mTrackId));
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
    }

}
