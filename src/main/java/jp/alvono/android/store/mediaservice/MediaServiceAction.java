/*
 * Carries one command to the media service as a Parcelable: an action code plus the parameters
 * that command uses, namely seek time, list index, track id and URL lists, repeat and shuffle
 * modes, volume and a single track id. Callers build it from an action code and then use setters,
 * and the code cannot change after construction. writeToParcel and the CREATOR's readFromParcel
 * move the fields in one fixed order, so the two must stay aligned. toString turns the code into a
 * name through valueOf for logging.
 */
package jp.alvono.android.store.mediaservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MediaServiceAction implements android.os.Parcelable {
    /**
     * リスト再生のシャッフル・リピートモード
     */
    public static final int OPTIONS_MODE_SHUFFLE_REPEAT = 11;
    /**
     * リスト再生のシャッフルモード
     */
    @Deprecated
    public static final int OPTIONS_MODE_SHUFFLE = 12;
    /**
     * 早送り開始
     */
    public static final int FOWARD_START = 13;
    /**
     * 早送り終了
     */
    public static final int FORWARD_END = 14;
    /**
     * 巻戻し開始
     */
    public static final int REVERSE_START = 15;
    /**
     * 巻戻し終了
     */
    public static final int REVERSE_END = 16;
    /**
     * 音量変更
     */
    public static final int CHANGE_VOLUME = 17;
    /**
     * オーディオフォーカス獲得
     */
    public static final int AUDIO_FOCUS_GAIN = 18;
    /**
     * オーディオフォーカス放棄
     */
    public static final int AUDIO_FOCUS_ABANDON = 19;
    /**
     * サービス終了
     */
    public static final int SHUTDOWN = 20;
    /**
     * 再生リストを取得
     */
    public static final int GET_PLAYLIST = 21;
    /**
     * 再生リストを入替
     */
    public static final int SWAP_PLAY = 22;
    /**
     * 再生位置を指定
     */
    public static final int PLAY_INDEX = 23;
    /**
     * フェードアウトで再生終了
     */
    public static final int PLAY_FADE_OUT_STOP = 24;
    /**
     * フェードアウトで再生終了キャンセル
     */
    public static final int PLAY_FADE_OUT_STOP_CANCEL = 25;
    /**
     * 再生リストを再生準備する
     */
    public static final int PLAY_PLAYLIST_PREPARE = 26;
    /**
     * 指定した再生リストを再生する。
     */
    public static final int PLAY_APPOINT_PLAYLIST = 27;

    /**
     * Has no setter; only the public constructor or the CREATOR assigns it.
     */
    private int mAction;
    /**
     * Codes 1 to 10 share one number space with the public codes 11 to 27; PLAY_PLAYLIST and
     * PLAY_SHUFFLE are package-private. valueOf's switch would not compile if two of the codes it
     * lists were equal.
     */
    static final int PLAY_PLAYLIST = 1;
    public static final int PAUSE = 2;
    public static final int PLAY = 3;
    public static final int PLAY_PAUSE = 4;
    public static final int STOP = 5;
    public static final int NEXT_PLAY = 6;
    public static final int PREV_PLAY = 7;
    static final int PLAY_SHUFFLE = 8;
    public static final int SEEK_TO_MOVE = 9;
    public static final int SEEK_TO_PLAY = 10;

    /**
     * Created empty so that readFromParcel can fill them, because readList appends into an
     * existing list.
     */
    private List<String> mTrackIds = new ArrayList<String>();
    private List<String> mTrackUrls = new ArrayList<String>();
    private int mIndex;
    private int mSeekTime;
    private int mModeRepeat;
    private int mModeShuffle;
    private int mVolume;
    private String mTrackId;

    /**
     * Used only by the CREATOR, and it leaves mAction at 0, a value that valueOf has no case for.
     */
    private MediaServiceAction() {
    }

    /**
     * The other fields stay at 0, null or empty lists until their setters are called.
     */
    public MediaServiceAction(int action) {
        this();
        mAction = action;
    }

    public int getSeekTime() {
        return mSeekTime;
    }

    public void setSeekTime(int seekTime) {
        mSeekTime = seekTime;
    }

    public List<String> getTrackIds() {
        return mTrackIds;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list show up here
     * and in the parcel.
     */
    public void setTrackIds(List<String> trackIds) {
        mTrackIds = trackIds;
    }

    public List<String> getTrackUrls() {
        return mTrackUrls;
    }

    public void setTrackUrls(List<String> trackUrls) {
        mTrackUrls = trackUrls;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getAction() {
        return mAction;
    }

    public int getModeRepeat() {
        return mModeRepeat;
    }

    public void setModeRepeat(int modeRepeat) {
        mModeRepeat = modeRepeat;
    }

    public int getModeShuffle() {
        return mModeShuffle;
    }

    public void setModeShuffle(int modeShuffle) {
        mModeShuffle = modeShuffle;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public void setTrackId(String trackId) {
        mTrackId = trackId;
    }

    /**
     * Labels differ from some constant names: PLAY_PLAYLIST prints as "PLAY_LIST" and PLAY_SHUFFLE
     * as "PLAY_SHUFFLE_LIST". A code with no case, such as 0, yields an empty label.
     */
    private String valueOf(int value) {
        String result = "";
        switch (value) {
            case PLAY_PLAYLIST:
                result = "PLAY_LIST";
                break;

            case PAUSE:
                result = "PAUSE";
                break;

            case PLAY:
                result = "PLAY";
                break;

            case PLAY_PAUSE:
                result = "PLAY_PAUSE";
                break;

            case STOP:
                result = "STOP";
                break;

            case NEXT_PLAY:
                result = "NEXT_PLAY";
                break;

            case PREV_PLAY:
                result = "PREV_PLAY";
                break;

            case PLAY_SHUFFLE:
                result = "PLAY_SHUFFLE_LIST";
                break;

            case SEEK_TO_MOVE:
                result = "SEEK_TO_MOVE";
                break;

            case SEEK_TO_PLAY:
                result = "SEEK_TO_PLAY";
                break;

            case OPTIONS_MODE_SHUFFLE_REPEAT:
                result = "OPTIONS_MODE_SHUFFLE_REPEAT";
                break;

            case OPTIONS_MODE_SHUFFLE:
                result = "OPTIONS_MODE_SHUFFLE";
                break;

            case FOWARD_START:
                result = "FOWARD_START";
                break;

            case FORWARD_END:
                result = "FORWARD_END";
                break;

            case REVERSE_START:
                result = "REVERSE_START";
                break;

            case REVERSE_END:
                result = "REVERSE_END";
                break;

            case CHANGE_VOLUME:
                result = "CHANGE_VOLUME";
                break;

            case AUDIO_FOCUS_GAIN:
                result = "AUDIO_FOCUS_GAIN";
                break;

            case AUDIO_FOCUS_ABANDON:
                result = "AUDIO_FOCUS_ABANDON";
                break;

            case SHUTDOWN:
                result = "SHUTDOWN";
                break;

            case GET_PLAYLIST:
                result = "GET_PLAYLIST";
                break;

            case SWAP_PLAY:
                result = "SWAP_PLAY";
                break;

            case PLAY_INDEX:
                result = "PLAY_INDEX";
                break;

            case PLAY_FADE_OUT_STOP:
                result = "PLAY_FADE_OUT_STOP";
                break;

            case PLAY_FADE_OUT_STOP_CANCEL:
                result = "PLAY_FADE_OUT_STOP_CANCEL";
                break;

            default:
            }
        return result;
    }

    @Override
    public String toString() {
        // Example: new MediaServiceAction(PAUSE) prints "action:PAUSE, seekTime:0, repeat:0,
        // shuffle:0, index:0, trackIds:[], trackUrls:[], volume:0, trackId:null".
        return String.format(
                "action:%s, seekTime:%s, repeat:%s, shuffle:%s, index:%s, trackIds:%s, " +
                        "trackUrls:%s, volume:%s, trackId:%s",
                valueOf(getAction()), getSeekTime(), getModeRepeat(), getModeShuffle(),
                getIndex(), getTrackIds(), getTrackUrls(), getVolume(), getTrackId());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order (action, seek time, index, ids, URLs, repeat, shuffle, volume, track
        // id) must match the read order in readFromParcel exactly.
        dest.writeInt(mAction);
        dest.writeInt(mSeekTime);
        dest.writeInt(mIndex);
        // writeList tags each element with its type, which readList uses to rebuild it.
        dest.writeList(mTrackIds);
        dest.writeList(mTrackUrls);
        dest.writeInt(mModeRepeat);
        dest.writeInt(mModeShuffle);
        dest.writeInt(mVolume);
        dest.writeString(mTrackId);
    }

    /**
     * Android locates the unparceling factory through this field's name, CREATOR.
     */
    static Parcelable.Creator<MediaServiceAction> CREATOR = new Parcelable.Creator() {
        @Override
        public MediaServiceAction createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public MediaServiceAction[] newArray(int size) {
            return new MediaServiceAction[size];
        }

        // As a member of the anonymous class, this can be reached only through createFromParcel.
        public MediaServiceAction readFromParcel(Parcel in) {
            // Can reach the private constructor and fields because the anonymous class is nested
            // inside MediaServiceAction.
            MediaServiceAction action = new MediaServiceAction();
            action.mAction = in.readInt();
            action.mSeekTime = in.readInt();
            action.mIndex = in.readInt();
            // Appends into the empty lists created at field declaration.
            in.readList(action.mTrackIds, Long.class.getClassLoader());
            in.readList(action.mTrackUrls, String.class.getClassLoader());
            action.mModeRepeat = in.readInt();
            action.mModeShuffle = in.readInt();
            action.mVolume = in.readInt();
            // Read last, matching the final writeString.
            action.mTrackId = in.readString();
            return action;
        }

    };
}
