/*
 * Carries one playback event and a snapshot of player state in a Parcelable, so it can be passed
 * through a Parcel. An event code from the constants below says what happened. The other fields
 * describe the track, playback modes, timing, list position, video size and buffering at that
 * moment. Code in the same package builds an instance from an event code and fills it through
 * setters. writeToParcel and CREATOR flatten and rebuild every field in one fixed order, and
 * toString gives a readable line for logging.
 */
package jp.alvono.android.store.video;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoEvent implements Parcelable {
    /**
     * Event codes stored in mEvent. Codes 1 through 14 are consecutive, while restart and error
     * sit apart at 98 and 99. valueOf must list any new code, or toString prints no name for it.
     */
    public static final int EVENT_BOUND_SERVICE = 1;

    public static final int EVENT_PLAY = 2;

    public static final int EVENT_PREPARED = 3;

    public static final int EVENT_PLAYED = 4;

    public static final int EVENT_PAUSED = 5;

    public static final int EVENT_STOPPED = 6;

    public static final int EVENT_CHANGED_SEEK_TIME = 7;

    public static final int EVENT_CHANGED_MODE = 8;

    public static final int EVENT_ACQUIRE_LICENSE = 9;

    public static final int EVENT_ACQUIRE_LICENSE_SUCCESS = 10;

    public static final int EVENT_ACQUIRE_LICENSE_FAILED = 11;

    public static final int EVENT_CHANGED_VIDEO_SIZE = 12;

    public static final int EVENT_PLAY_COMPLETED = 13;

    public static final int EVENT_BUFFERING_UPDATE = 14;

    public static final int EVENT_RESTART = 98;

    public static final int EVENT_ERROR = 99;

    private int mEvent;

    private String mTrackId;

    private String mTrackPath;

    private String mTrackUrl;

    private String mTitle;

    private String mArtist;

    private String mAlbum;

    /**
     * Repeat and shuffle modes are plain ints with no range checked here; this class only stores
     * and carries them.
     */
    private int mModeRepeat;

    private int mModeShuffle;

    private boolean mPlaying;

    private boolean mSeekable;

    /**
     * The expandable flag and its expand size travel alongside the current video size in mWidth
     * and mHeight; none of them are checked against each other here.
     */
    private boolean mExpandable;

    private int mExpandWidth;

    private int mExpandHeight;

    private int mWidth;

    private int mHeight;

    /**
     * Total and current time are ints in whatever unit the sender uses; nothing here converts or
     * clamps them.
     */
    private int mTotalTime;

    private int mCurrentTime;

    /**
     * Position in a list and the list size. Their setters, like setBufferPercent, are
     * package-private, so only code in this package fills them.
     */
    private int mCurrentNumber;

    private int mAllNumber;

    /**
     * Buffering progress as set by the sender; no 0 to 100 range is enforced here.
     */
    private int mBufferPercent;

    /**
     * The no-arg constructor stays private for CREATOR, which then assigns every field straight
     * from the parcel.
     */
    private VideoEvent() {
    }

    /**
     * Package-private, so events are created only inside this package. Every other field keeps its
     * Java default (null strings, 0, false) until a setter runs.
     */
    VideoEvent(final int event) {
        this();
        mEvent = event;
    }

    public int getEvent() {
        return mEvent;
    }

    public void setEvent(final int event) {
        mEvent = event;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public void setTrackId(final String trackId) {
        mTrackId = trackId;
    }

    public String getTrackPath() {
        return mTrackPath;
    }

    public void setTrackPath(final String trackPath) {
        mTrackPath = trackPath;
    }

    public String getTrackUrl() {
        return mTrackUrl;
    }

    public void setTrackUrl(final String trackUrl) {
        mTrackUrl = trackUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(final String artist) {
        mArtist = artist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(final String albumName) {
        mAlbum = albumName;
    }

    public int getModeRepeat() {
        return mModeRepeat;
    }

    public void setModeRepeat(final int modeRepeat) {
        mModeRepeat = modeRepeat;
    }

    public int getModeShuffle() {
        return mModeShuffle;
    }

    public void setModeShuffle(final int modeShuffle) {
        mModeShuffle = modeShuffle;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setPlaying(final boolean playing) {
        mPlaying = playing;
    }

    public boolean isSeekable() {
        return mSeekable;
    }

    public void setSeekable(final boolean seekable) {
        mSeekable = seekable;
    }

    public int getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(final int totalTime) {
        mTotalTime = totalTime;
    }

    public int getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(final int currentTime) {
        mCurrentTime = currentTime;
    }

    public boolean isExpandable() {
        return mExpandable;
    }

    public void setExpandable(final boolean expandable) {
        mExpandable = expandable;
    }

    public int getCurrentNumber() {
        return mCurrentNumber;
    }

    void setCurrentNumber(final int currentNumber) {
        mCurrentNumber = currentNumber;
    }

    public int getAllNumber() {
        return mAllNumber;
    }

    void setAllNumber(final int allNumber) {
        mAllNumber = allNumber;
    }

    public int getExpandWidth() {
        return mExpandWidth;
    }

    public void setExpandWidth(final int expandWidth) {
        mExpandWidth = expandWidth;
    }

    public int getExpandHeight() {
        return mExpandHeight;
    }

    public void setExpandHeight(final int expandHeight) {
        mExpandHeight = expandHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(final int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(final int height) {
        mHeight = height;
    }

    public int getBufferPercent() {
        return mBufferPercent;
    }

    void setBufferPercent(final int bufferPercent) {
        mBufferPercent = bufferPercent;
    }

    /**
     * Turns an event code into its constant name for toString. A code not listed here, such as 15,
     * falls to default and gives an empty name.
     */
    private String valueOf(final int event) {
        String eventName = "";
        switch (event) {
            case EVENT_BOUND_SERVICE:
                eventName = "EVENT_BOUND_SERVICE";
                break;

            case EVENT_PLAY:
                eventName = "EVENT_PLAY";
                break;

            case EVENT_PREPARED:
                eventName = "EVENT_PREPARED";
                break;

            case EVENT_PLAYED:
                eventName = "EVENT_PLAYED";
                break;

            case EVENT_PAUSED:
                eventName = "EVENT_PAUSED";
                break;

            case EVENT_STOPPED:
                eventName = "EVENT_STOPPED";
                break;

            case EVENT_CHANGED_SEEK_TIME:
                eventName = "EVENT_CHANGED_SEEK_TIME";
                break;

            case EVENT_CHANGED_MODE:
                eventName = "EVENT_CHANGED_MODE";
                break;

            case EVENT_ACQUIRE_LICENSE:
                eventName = "EVENT_ACQUIRE_LICENSE";
                break;

            case EVENT_ACQUIRE_LICENSE_SUCCESS:
                eventName = "EVENT_ACQUIRE_LICENSE_SUCCESS";
                break;

            case EVENT_ACQUIRE_LICENSE_FAILED:
                eventName = "EVENT_ACQUIRE_LICENSE_FAILED";
                break;

            case EVENT_CHANGED_VIDEO_SIZE:
                eventName = "EVENT_CHANGED_VIDEO_SIZE";
                break;

            case EVENT_PLAY_COMPLETED:
                eventName = "EVENT_PLAY_COMPLETED";
                break;

            case EVENT_BUFFERING_UPDATE:
                eventName = "EVENT_BUFFERING_UPDATE";
                break;

            case EVENT_RESTART:
                eventName = "EVENT_RESTART";
                break;

            case EVENT_ERROR:
                eventName = "EVENT_ERROR";
                break;
            default:
                break;
        }
        return eventName;
    }

    @Override
    public String toString() {
        // The mode slot prints only the repeat mode. Shuffle mode, current number and all number
        // are left out of the output, while every other field is included.
        return String.format("event:%s, trackId:%s, trackPath:%s, trackUrl:%s, title:%s, artist:%s, album:%s, "
                + "mode:%s, isPlaying:%s, seekable:%s, totalTime:%s, currentTime:%s, expandable:%s, expandWidth:%s, "
                + "expandHeight:%s, width:%s, height:%s, bufferPercent:%s", valueOf(getEvent()),
                getTrackId(), getTrackPath(), getTrackUrl(), getTitle(), getArtist(), getAlbum(), getModeRepeat(),
                isPlaying(), isSeekable(), getTotalTime(), getCurrentTime(), String.valueOf(isExpandable()),
                mExpandWidth, mExpandHeight, mWidth, mHeight, mBufferPercent);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only ints and strings, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here is the wire format, and createFromParcel reads the same sequence.
        // Adding, removing or reordering a field must change both methods in step, or every later
        // field is read into the wrong slot.
        out.writeInt(mEvent);
        out.writeString(mTrackId);
        out.writeString(mTrackPath);
        out.writeString(mTrackUrl);
        out.writeString(mTitle);
        out.writeString(mArtist);
        out.writeString(mAlbum);
        out.writeInt(mModeRepeat);
        out.writeInt(mModeShuffle);
        out.writeInt(mTotalTime);
        out.writeInt(mCurrentTime);
        out.writeInt(mCurrentNumber);
        out.writeInt(mAllNumber);
        // Booleans are written as ints, 1 for true and 0 for false.
        out.writeInt(mPlaying ? 1 : 0);
        out.writeInt(mSeekable ? 1 : 0);
        out.writeInt(mExpandable ? 1 : 0);
        out.writeInt(mExpandWidth);
        out.writeInt(mExpandHeight);
        out.writeInt(mWidth);
        out.writeInt(mHeight);
        out.writeInt(mBufferPercent);
    }

    /**
     * Rebuilds an event from a parcel written by writeToParcel, reading fields in exactly the same
     * order.
     */
    public static Parcelable.Creator<VideoEvent> CREATOR = new Parcelable.Creator<VideoEvent>() {
        @Override
        public VideoEvent createFromParcel(Parcel in) {
            VideoEvent videoEvent = new VideoEvent();
            videoEvent.mEvent = in.readInt();
            videoEvent.mTrackId = in.readString();
            videoEvent.mTrackPath = in.readString();
            videoEvent.mTrackUrl = in.readString();
            videoEvent.mTitle = in.readString();
            videoEvent.mArtist = in.readString();
            videoEvent.mAlbum = in.readString();
            videoEvent.mModeRepeat = in.readInt();
            videoEvent.mModeShuffle = in.readInt();
            videoEvent.mTotalTime = in.readInt();
            videoEvent.mCurrentTime = in.readInt();
            videoEvent.mCurrentNumber = in.readInt();
            videoEvent.mAllNumber = in.readInt();
            // Only 1 reads back as true; any other int, such as 0 or 2, becomes false.
            videoEvent.mPlaying = in.readInt() == 1;
            videoEvent.mSeekable = in.readInt() == 1;
            videoEvent.mExpandable = in.readInt() == 1;
            videoEvent.mExpandWidth = in.readInt();
            videoEvent.mExpandHeight = in.readInt();
            videoEvent.mWidth = in.readInt();
            videoEvent.mHeight = in.readInt();
            videoEvent.mBufferPercent = in.readInt();
            return videoEvent;
        }

        @Override
        public VideoEvent[] newArray(int size) {
            // Array slots start as null for the parcel code to fill.
            return new VideoEvent[size];
        }
    };
}
