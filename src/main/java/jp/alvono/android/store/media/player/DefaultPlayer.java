/*
 * Drives playback through one android.media.MediaPlayer built in the constructor, forwarding each
 * control and query call to it. Source setup, start, stop, reset and release also call the
 * superclass, some before and some after the engine call. Seven adapter listeners take the
 * engine's callbacks and pass them on to the listener fields held by the superclass, handing over
 * this wrapper instead of the MediaPlayer. The engine's order applies: set a data source, call
 * prepare, wait for onPrepared, then start. reset returns to the idle state, and after release the
 * engine cannot be used again.
 */
package jp.alvono.android.store.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;

import jp.alvono.android.store.util.Logger;

public class DefaultPlayer extends PlayerImpl {

    private static final String TAG = DefaultPlayer.class.getSimpleName();

    /**
     * The wrapped engine, assigned in createPlayer and used by every method without a null check.
     */
    private MediaPlayer mPlayer;

    /**
     * @param context
     *            Context
     */
    public DefaultPlayer(Context context) {
        super(context);
        // Field initializers run before this line, so the adapter listeners below already exist
        // when createPlayer registers them.
        createPlayer();
    }

    @Override
    public void start() {
        // If the engine throws, for example when start comes before preparation has finished,
        // super.start is never reached.
        mPlayer.start();
        super.start();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void stop() {
        // The superclass is told first, then the engine stops; a stopped MediaPlayer needs prepare
        // again before it can start.
        super.stop();
        mPlayer.stop();
    }

    @Override
    public void seekTo(int msec) {
        mPlayer.seekTo(msec);
    }

    @Override
    public void setDataSource(String path) throws IllegalArgumentException, IllegalStateException, IOException {
        super.setDataSource(path);
        // Passes the inherited mPath field rather than the argument, so the engine gets whatever
        // value that field holds after the superclass call.
        mPlayer.setDataSource(mPath);
    }

    @Override
    public void setDataSource(Uri uri) throws IllegalArgumentException, IllegalStateException, IOException {
        super.setDataSource(uri);
        // mContext is used by MediaPlayer to resolve the URI.
        mPlayer.setDataSource(mContext, uri);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        super.setDataSource(fd);
        mPlayer.setDataSource(fd);
    }

    @Override
    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    @Override
    public boolean isPlaying() {
        boolean value = false;
        try {
            // An IllegalStateException from the engine's current state is swallowed and reported
            // as not playing.
            value = mPlayer.isPlaying();
        } catch (IllegalStateException e) {
        }
        return value;
    }

    @Override
    public boolean isLooping() {
        return mPlayer.isLooping();
    }

    @Override
    public int getCurrentDuration() {
        // Returns the playback position in milliseconds, not a duration, and unlike
        // getTotalDuration lets an IllegalStateException through.
        return mPlayer.getCurrentPosition();
    }

    @Override
    public int getTotalDuration() {
        int result = 0;
        try {
            // Falls back to 0 when the engine throws IllegalStateException because its state
            // allows no duration query.
            result = mPlayer.getDuration();
        } catch (IllegalStateException e) {
        }
        return result;
    }

    @Override
    public void resetPlayer() {
        super.resetPlayer();
        // reset puts the engine back to idle so a new data source can be set and prepared.
        mPlayer.reset();
    }

    @Override
    public void release() {
        super.release();
        // After release every engine call here may throw IllegalStateException, since nothing
        // recreates mPlayer.
        mPlayer.release();
    }

    @Override
    public void prepare() {
        // Preparation is asynchronous: this returns at once and readiness arrives through
        // myOnPreparedListener, so start belongs after onPrepared.
        mPlayer.prepareAsync();
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        mPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setWakeMode(int mode) {
        mPlayer.setWakeMode(mContext, mode);
    }

    @Override
    public int getAudioSessionId() {
        // Keeps DISABLED_AUDIO_SESSION_ID (-1) on SDK levels below 9 or when the reflective call
        // fails.
        int audioSessionId = DISABLED_AUDIO_SESSION_ID;
        if (Build.VERSION.SDK_INT >= 9) {
            try {
                // Looks the method up by reflection instead of calling it directly; any exception,
                // including a missing method or a failed cast, is logged and the default kept.
                audioSessionId = (Integer) mPlayer.getClass().getMethod("getAudioSessionId").invoke(mPlayer);
            } catch (Exception e) {
                Logger.logError(TAG, "getAudioSessionId method is not found.");
            }
        } else {
            Logger.logError(TAG, "This device not supported AUDIO ID.");
        }
        return audioSessionId;
    }

    @Override
    protected void createPlayer() {
        // Registers every adapter on the new engine; without them no engine event reaches the
        // outer listeners.
        mPlayer = new MediaPlayer();
        mPlayer.setOnInfoListener(myOnInfoListener);
        mPlayer.setOnCompletionListener(myOnCompletionListener);
        mPlayer.setOnPreparedListener(myOnPreparedListener);
        mPlayer.setOnErrorListener(myOnErrorListener);
        mPlayer.setOnBufferingUpdateListener(myOnBufferingUpdateListener);
        mPlayer.setOnVideoSizeChangedListener(myOnVideoSizeChangedListener);
        mPlayer.setOnSeekCompleteListener(myOnSeekCompleteListener);
    }

    /**
     * @see android.media.MediaPlayer.OnInfoListener#onInfo(android.media.MediaPlayer,
     *      int, int)
     */
    private MediaPlayer.OnInfoListener myOnInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int arg1, int arg2) {
            Logger.logDebug(TAG, "onInfo/ what : " + arg1 + ", extra : " + arg2);
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(DefaultPlayer.this, arg1, arg2);
            }
            // arg1 and arg2 are the engine's what and extra codes, passed on unchanged; the outer
            // listener's return value is ignored and false is always returned.
            return false;
        }
    };

    /**
     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
     */
    private MediaPlayer.OnCompletionListener myOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer arg0) {
            Logger.logDebug(TAG, "onCompletion");
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(DefaultPlayer.this);
            }
        }
    };

    /**
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
     */
    private MediaPlayer.OnPreparedListener myOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer arg0) {
            Logger.logDebug(TAG, "onPrepared");
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(DefaultPlayer.this);
            }
            Logger.logDebug(TAG, "start media player");
        }
    };

    /**
     * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer,
     *      int, int)
     */
    private MediaPlayer.OnErrorListener myOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
            Logger.logDebug(TAG, "onError(" + arg1 + "," + arg2 + ")");
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(DefaultPlayer.this, arg1, arg2);
            }
            // Returning true tells MediaPlayer the error is handled, so it does not follow up with
            // onCompletion; the outer listener's result is ignored.
            return true;
        }
    };

    /**
     * @see android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate(android.media.MediaPlayer,
     *      int)
     */
    private MediaPlayer.OnBufferingUpdateListener myOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer arg0, int percent) {
            if (mOnBufferingUpdateListener != null) {
                // Logs only when a listener is set, unlike the info, completion, prepared and
                // error adapters, which log every time.
                Logger.logDebug(TAG, "onBufferingUpdate percent : " + percent);
                mOnBufferingUpdateListener.onBufferingUpdate(DefaultPlayer.this, percent);
            }
        }
    };

    /**
     * @see android.media.MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged(android.media.MediaPlayer,
     *      int, int)
     */
    private MediaPlayer.OnVideoSizeChangedListener myOnVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer arg0, int width, int height) {
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(DefaultPlayer.this, width, height);

            }
        }
    };

    /**
     * @see android.media.MediaPlayer.OnSeekCompleteListener#onSeekComplete(android.media.MediaPlayer)
     */
    private MediaPlayer.OnSeekCompleteListener myOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer arg0) {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(DefaultPlayer.this);
            }
        }
    };

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Any exception from the engine is logged as a warning and dropped, so a volume change in
        // a bad state never reaches the caller.
        try {
            mPlayer.setVolume(leftVolume, rightVolume);
        } catch (Exception e){
            Logger.logWarningException(TAG, e);
        }
    }
}
