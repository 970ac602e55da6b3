/*
 * Declares the playback contract for this package: transport controls, data source setup, video
 * surface and size queries, audio and wake settings, notification info, and a set of callback
 * interfaces. Each callback interface has a setter of its own. DefaultPlayer supplies these
 * methods over android.media.MediaPlayer and passes itself as the Player argument of each
 * callback. CLASS_NAME_DEFAULT holds DefaultPlayer's full name, here
 * "jp.alvono.android.store.media.player.DefaultPlayer".
 */
package jp.alvono.android.store.media.player;

import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;

public interface Player {

    /** メディアチェック状態を示す定数（不明な場合など） */
    static final int MEDIA_INFO_UNKNOWN = 1;

    /** メディアチェック状態を示す定数（シークが無効） */
    static final int MEDIA_INFO_SEEK_DISABLED = 6;

    /** デフォルト設定の再生エンジンのクラス名 */
    static final String CLASS_NAME_DEFAULT = Player.class.getPackage().getName() + ".DefaultPlayer";

    /**
     * AUDIO IDが無効な場合に返却されます。<BR>
     */
    public static final int DISABLED_AUDIO_SESSION_ID = -1;

    /** 再生モード定義 */
    public static enum PlaybackMode {
        /** 端末内再生 */
        LOCAL_PLAYBACK
    }

    /**
     * PlaybackMode declares only LOCAL_PLAYBACK, so that is the one non-null mode setMode can
     * receive.
     */
    public void setMode(PlaybackMode mode);

    public void start();

    public void pause();

    public void stop();

    public void seekTo(int msec);

    /**
     * In DefaultPlayer this starts asynchronous preparation, so returning does not mean ready;
     * wait for OnPreparedListener before start.
     */
    public void prepare() throws IllegalStateException;

    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException;

    public void setDataSource(Uri uri) throws IOException, IllegalArgumentException, IllegalStateException;

    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException;

    public void setLooping(boolean looping);

    public boolean isPlaying();

    public boolean isLooping();
    public boolean isAudioFocusEnabled();

    /**
     * In DefaultPlayer this is the current playback position in milliseconds, despite the name.
     */
    public int getCurrentDuration();

    /**
     * DefaultPlayer returns 0 when the engine cannot report a duration.
     */
    public int getTotalDuration();

    public void resetPlayer();

    public void release();

    public void setDisplay(SurfaceHolder sh);

    public int getVideoWidth();

    public int getVideoHeight();

    public void setScreenOnWhilePlaying(boolean screenOn);

    public void setWakeMode(int mode);
    /**
     * DefaultPlayer returns DISABLED_AUDIO_SESSION_ID when no session id can be obtained.
     */
    public int getAudioSessionId();

    public void setNotificationIntentInfo(String activity, String s, String s2, int i);
    public void clearNotificationIntentInfo();

    /* 音量設定処理  */
    public void setVolume(float leftVolume, float rightVolume);

    /**
     * 動画のサイズが変更時コールバックListener
     *
     */
    public interface OnVideoSizeChangedListener {

        public void onVideoSizeChanged(Player mSimpleMediaPlayer, int width, int height);

    }

    /**
     * 再生完了時にコールする。
     *
     */
    public interface OnCompletionListener {

        public void onCompletion(Player simpleMediaPlayer);
    }

    /**
     * 情報発生時にコールする。
     *
     */
    public interface OnInfoListener {

        /**
         * 情報発生。
         *
         * @param simpleMediaPlayer player
         * @param severity 情報の種別
         * @param errorCode 追加情報
         *
         */
        public boolean onInfo(Player simpleMediaPlayer, int severity, int errorCode);
    }

    /**
     * 準備処理の完了時にコールされる。
     *
     */
    public interface OnPreparedListener {

        /**
         * 処理完了
         *
         */
        public void onPrepared(Player simpleMediaPlayer);
    }

    /**
     * エラー発生時にコールされる。
     *
     */
    public interface OnErrorListener {

        /**
         * エラー発生。
         *
         */
        public boolean onError(Player simpleMediaPlayer, int severity, int errorCode);
    }

    /**
     * バッファリング状態更新時にコールされる。
     *
     */
    public interface OnBufferingUpdateListener {

        /**
         * バッファリング状態が更新された。。
         *
         */
        public void onBufferingUpdate(Player simpleMediaPlayer, int percent);
    }

    /**
     * シークの完了時にコールされる。
     *
     */
    public interface OnSeekCompleteListener {

        /**
         * 処理完了
         *
         */
        public void onSeekComplete(Player simpleMediaPlayer);
    }

    /**
     * 再生回数加算用listener
     *
     */
    public interface OnMediaUpdatePlayCountListener {

        /**
         * 更新
         *
         */
        public void onUpdatePlayCount();
    }

    /**
     * AUDIO FOCUS変更用listener
     *
     */
    public interface OnAudioFocusChangedListener {

        /**
         * AUDIO FOCUS 変更
         *
         */
        public void onAudioFocusChanged(int result);
    }

    /**
     * DefaultPlayer checks each listener for null before every callback, so one left unset only
     * skips its event; the values returned by OnInfoListener and OnErrorListener are ignored
     * there.
     */
    public void setOnInfoListener(OnInfoListener l);

    public void setOnCompletionListener(OnCompletionListener l);

    public void setOnPreparedListener(OnPreparedListener l);

    public void setOnErrorListener(OnErrorListener l);

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l);

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l);

    public void setOnSeekCompleteListener(OnSeekCompleteListener l);

    public void setOnMediaUpdatePlayCountListener(OnMediaUpdatePlayCountListener l);

    public void setOnAudioFocusChangedListener(OnAudioFocusChangedListener l);

    public void setAudioFocusEnable(boolean valid);
}
