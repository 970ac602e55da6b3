package jp.alvono.android.store.mediaservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Media service event.
 */
public class MediaServiceEvent implements Parcelable {

    /**
     * The constant EVENT_BOUND_SERVICE.
     */
    public static final int EVENT_BOUND_SERVICE = 1;
    /**
     * The constant EVENT_PLAY.
     */
    public static final int EVENT_PLAY = 2;
    /**
     * The constant EVENT_PREPARED.
     */
    public static final int EVENT_PREPARED = 3;
    /**
     * The constant EVENT_PLAYED.
     */
    public static final int EVENT_PLAYED = 4;
    /**
     * The constant EVENT_PAUSED.
     */
    public static final int EVENT_PAUSED = 5;
    /**
     * The constant EVENT_STOPPED.
     */
    public static final int EVENT_STOPPED = 6;
    /**
     * The constant EVENT_CHANGED_SEEK_TIME.
     */
    public static final int EVENT_CHANGED_SEEK_TIME = 7;
    /**
     * The constant EVENT_CHANGED_MODE_REPEAT.
     */
    public static final int EVENT_CHANGED_MODE_REPEAT = 8;
    /**
     * The constant EVENT_CHANGED_MODE_SHUFFLE.
     */
    public static final int EVENT_CHANGED_MODE_SHUFFLE = 9;

    /**
     * The constant EVENT_ACQUIRE_LICENSE.
     */
    public static final int EVENT_ACQUIRE_LICENSE = 10;
    /**
     * The constant EVENT_ACQUIRE_LICENSE_SUCCESS.
     */
    public static final int EVENT_ACQUIRE_LICENSE_SUCCESS = 11;
    /**
     * The constant EVENT_ACQUIRE_LICENSE_FAILED.
     */
    public static final int EVENT_ACQUIRE_LICENSE_FAILED = 12;

    /**
     * The constant EVENT_WIDGET_INIT.
     */
    public static final int EVENT_WIDGET_INIT = 13;
    /**
     * The constant EVENT_GET_PLAYLIST.
     */
    public static final int EVENT_GET_PLAYLIST = 14;

    /**
     * The constant EVENT_PLAY_COMPLETED.
     */
    public static final int EVENT_PLAY_COMPLETED = 15;
    /**
     * The constant EVENT_BUFFERING_UPDATE.
     */
    public static final int EVENT_BUFFERING_UPDATE = 16;

    /**
     * The constant EVENT_ERROR.
     */
    public static final int EVENT_ERROR = 99;

    /**
     * Every event starts with an empty queue list, so readers that skip setQueueList get an empty
     * list instead of null.
     */
    private List<String> mQueueList = new ArrayList<String>();
    private int mEvent;
    private String mAlbum;
    private String mAlbumId;
    private int mAllNumber;
    private String mArtist;
    private int mBufferPercent;
    private int mCurrentNumber;
    private int mCurrentTime;
    private int mModeRepeat;
    private int mModeShuffle;
    private boolean mPlaying;
    private int mQueueIndex;
    private boolean mSeekable;
    private String mTitle;
    private int mTotalTime;
    private String mTrackId;
    private String mTrackPath;
    private String mTrackUrl;

    /**
     * Used only by CREATOR, which then fills every field from the parcel. Code elsewhere in the
     * package goes through the constructor that takes an event code.
     */
    private MediaServiceEvent() {
    }

    /**
     * Instantiates a new Media service event.
     *
     * @param event the event
     */
    MediaServiceEvent(int event) {
        // Only mEvent is set here; strings stay null, numbers 0 and booleans false until the
        // setters run.
        this();
        mEvent = event;
    }

    /**
     * Gets event.
     *
     * @return the event
     */
    public int getEvent() {
        return mEvent;
    }

    /**
     * Gets track id.
     *
     * @return the track id
     */
    public String getTrackId() {
        return mTrackId;
    }

    /**
     * Sets track id.
     *
     * @param trackId the track id
     */
    void setTrackId(String trackId) {
        this.mTrackId = trackId;
    }

    /**
     * Gets track path.
     *
     * @return the track path
     */
    public String getTrackPath() {
        return mTrackPath;
    }

    /**
     * Sets track path.
     *
     * @param trackPath the track path
     */
    void setTrackPath(String trackPath) {
        this.mTrackPath = trackPath;
    }

    /**
     * Gets track url.
     *
     * @return the track url
     */
    public String getTrackUrl() {
        return mTrackUrl;
    }

    /**
     * Sets track url.
     *
     * @param trackUrl the track url
     */
    void setTrackUrl(String trackUrl) {
        this.mTrackUrl = trackUrl;
    }

    /**
     * Gets title.
     *
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets title.
     *
     * @param title the title
     */
    void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Gets album id.
     *
     * @return the album id
     */
    public String getAlbumId() {
        return mAlbumId;
    }

    /**
     * Sets album id.
     *
     * @param albumId the album id
     */
    void setAlbumId(String albumId) {
        this.mAlbumId = albumId;
    }

    /**
     * Gets album.
     *
     * @return the album
     */
    public String getAlbum() {
        return mAlbum;
    }

    /**
     * Sets album.
     *
     * @param album the album
     */
    void setAlbum(String album) {
        this.mAlbum = album;
    }

    /**
     * Gets artist.
     *
     * @return the artist
     */
    public String getArtist() {
        return mArtist;
    }

    /**
     * Sets artist.
     *
     * @param artist the artist
     */
    void setArtist(String artist) {
        this.mArtist = artist;
    }

    /**
     * Is playing boolean.
     *
     * @return the boolean
     */
    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Sets playing.
     *
     * @param isPlaying the is playing
     */
    void setPlaying(boolean isPlaying) {
        this.mPlaying = isPlaying;
    }

    /**
     * Is seekable boolean.
     *
     * @return the boolean
     */
    public boolean isSeekable() {
        return mSeekable;
    }

    /**
     * Sets seekable.
     *
     * @param isSeekable the is seekable
     */
    void setSeekable(boolean isSeekable) {
        this.mSeekable = isSeekable;
    }

    /**
     * Gets total time.
     *
     * @return the total time
     */
    public int getTotalTime() {
        return mTotalTime;
    }

    /**
     * Sets total time.
     *
     * @param totalTime the total time
     */
    void setTotalTime(int totalTime) {
        this.mTotalTime = totalTime;
    }

    /**
     * Gets current time.
     *
     * @return the current time
     */
    public int getCurrentTime() {
        return mCurrentTime;
    }

    /**
     * Sets current time.
     *
     * @param currentTime the current time
     */
    void setCurrentTime(int currentTime) {
        this.mCurrentTime = currentTime;
    }

    /**
     * Gets mode repeat.
     *
     * @return the mode repeat
     */
    public int getModeRepeat() {
        return mModeRepeat;
    }

    /**
     * Sets mode repeat.
     *
     * @param modeRepeat the mode repeat
     */
    void setModeRepeat(int modeRepeat) {
        this.mModeRepeat = modeRepeat;
    }

    /**
     * Gets mode shuffle.
     *
     * @return the mode shuffle
     */
    public int getModeShuffle() {
        return mModeShuffle;
    }

    /**
     * Sets mode shuffle.
     *
     * @param modeShuffle the mode shuffle
     */
    void setModeShuffle(int modeShuffle) {
        this.mModeShuffle = modeShuffle;
    }

    /**
     * Gets current number.
     *
     * @return the current number
     */
    public int getCurrentNumber() {
        return mCurrentNumber;
    }

    /**
     * Sets current number.
     *
     * @param currentNumber the current number
     */
    void setCurrentNumber(int currentNumber) {
        this.mCurrentNumber = currentNumber;
    }

    /**
     * Gets all number.
     *
     * @return the all number
     */
    public int getAllNumber() {
        return this.mAllNumber;
    }

    /**
     * Sets all number.
     *
     * @param allNumber the all number
     */
    void setAllNumber(int allNumber) {
        this.mAllNumber = allNumber;
    }

    /**
     * Gets queue index.
     *
     * @return the queue index
     */
    public int getQueueIndex() {
        return mQueueIndex;
    }

    /**
     * Sets queue index.
     *
     * @param queueIndex the queue index
     */
    void setQueueIndex(int queueIndex) {
        this.mQueueIndex = queueIndex;
    }

    /**
     * Gets queue list.
     *
     * @return the queue list
     */
    public List<String> getQueueList() {
        // Returns the held list itself, so a caller's changes to it show up in this event and in
        // its next parcel write.
        return mQueueList;
    }

    /**
     * Sets queue list.
     *
     * @param queueList the queue list
     */
    void setQueueList(List<String> queueList) {
        // Stores the caller's list by reference. Passing null makes getQueueList return null, and
        // writeList then writes a null list.
        this.mQueueList = queueList;
    }

    /**
     * Gets buffer percent.
     *
     * @return the buffer percent
     */
    public int getBufferPercent() {
        return mBufferPercent;
    }

    /**
     * Sets buffer percent.
     *
     * @param bufferPercent the buffer percent
     */
    void setBufferPercent(int bufferPercent) {
        this.mBufferPercent = bufferPercent;
    }

    /**
     * Maps an event code to its constant name, for toString only. A code with no case here, such
     * as 13 or 15, prints as an empty string.
     */
    private String valueOf(int event) {
        String ret = "";
        switch (event) {
            case EVENT_BOUND_SERVICE:
                ret = "EVENT_BOUND_SERVICE";
                break;
            case EVENT_PLAY:
                ret = "EVENT_PLAY";
                break;
            case EVENT_PREPARED:
                ret = "EVENT_PREPARED";
                break;
            case EVENT_PLAYED:
                ret = "EVENT_PLAYED";
                break;
            case EVENT_PAUSED:
                ret = "EVENT_PAUSED";
                break;
            case EVENT_STOPPED:
                ret = "EVENT_STOPPED";
                break;
            case EVENT_CHANGED_SEEK_TIME:
                ret = "EVENT_CHANGED_SEEK_TIME";
                break;
            case EVENT_CHANGED_MODE_REPEAT:
                ret = "EVENT_CHANGED_MODE_REPEAT";
                break;
            case EVENT_CHANGED_MODE_SHUFFLE:
                ret = "EVENT_CHANGED_MODE_SHUFFLE";
                break;
            case EVENT_ACQUIRE_LICENSE:
                ret = "EVENT_ACQUIRE_LICENSE";
                break;
            case EVENT_ACQUIRE_LICENSE_SUCCESS:
                ret = "EVENT_ACQUIRE_LICENSE_SUCCESS";
                break;
            case EVENT_ACQUIRE_LICENSE_FAILED:
                ret = "EVENT_ACQUIRE_LICENSE_FAILED";
                break;
            case EVENT_GET_PLAYLIST:
                ret = "EVENT_GET_PLAYLIST";
                break;

            case EVENT_BUFFERING_UPDATE:
                ret = "EVENT_BUFFERING_UPDATE";
                break;

            case EVENT_ERROR:
                ret = "EVENT_ERROR";
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public String toString() {
        // The queue list, queue index and buffer percent are not printed.
        return String
                .format("event:%s, trackId:%s, trackPath:%s, trackUrl:%s, title:%s, albumId:%s, album:%s, artist:%s, isPlaying:%s, repeat:%s, shuffle:%s, seekable:%s, totalTime:%s, currentTime:%s, allNumber:%s, currentNumber:%s"
                        , valueOf(getEvent()), getTrackId(), getTrackPath(), getTrackUrl(), getTitle(), getAlbumId(), getAlbum(), getArtist()
                        , isPlaying(), getModeRepeat(), getModeShuffle(), isSeekable(), getTotalTime(), getCurrentTime(), getAllNumber(), getCurrentNumber());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the parcel format. readEventFromParcel must read the same
        // types in the same order, or every later field is shifted.
        dest.writeInt(mEvent);
        dest.writeString(mTrackId);
        dest.writeString(mTrackPath);
        dest.writeString(mTrackUrl);
        dest.writeString(mTitle);
        dest.writeString(mAlbumId);
        dest.writeString(mAlbum);
        dest.writeString(mArtist);
        dest.writeInt(mTotalTime);
        dest.writeInt(mCurrentTime);
        // The boolean is written as 1 or 0 because the read side checks for == 1.
        dest.writeInt(mPlaying ? 1 : 0);
        dest.writeInt(mSeekable ? 1 : 0);
        dest.writeInt(mModeRepeat);
        dest.writeInt(mModeShuffle);
        dest.writeInt(mCurrentNumber);
        dest.writeInt(mAllNumber);
        dest.writeInt(mQueueIndex);
        // writeList is paired with readList. Values are read back with the String class loader.
        dest.writeList(mQueueList);
        dest.writeInt(mBufferPercent);
    }

    /**
     * The constant CREATOR.
     */
    public static Parcelable.Creator<MediaServiceEvent> CREATOR = new Parcelable.Creator<MediaServiceEvent>() {
        @Override
        public MediaServiceEvent createFromParcel(Parcel source) {
            return readEventFromParcel(source);
        }

        @Override
        public MediaServiceEvent[] newArray(int size) {
            return newEventArray(size);
        }

        /**
         * Read event from parcel.
         *
         * @param in the parcel
         * @return the media service event
         */
        public MediaServiceEvent readEventFromParcel(Parcel in) {
            // The reads mirror writeToParcel one for one: int, seven strings, seven ints, list,
            // int.
            MediaServiceEvent event = new MediaServiceEvent();
            event.mEvent = in.readInt();
            event.mTrackId = in.readString();
            event.mTrackPath = in.readString();
            event.mTrackUrl = in.readString();
            event.mTitle = in.readString();
            event.mAlbumId = in.readString();
            event.mAlbum = in.readString();
            event.mArtist = in.readString();
            event.mTotalTime = in.readInt();
            event.mCurrentTime = in.readInt();
            event.mPlaying = in.readInt() == 1;
            event.mSeekable = in.readInt() == 1;
            event.mModeRepeat = in.readInt();
            event.mModeShuffle = in.readInt();
            event.mCurrentNumber = in.readInt();
            event.mAllNumber = in.readInt();
            event.mQueueIndex = in.readInt();

            // readList adds to the list it is given. The field initializer already provides an
            // empty list, so this guard only matters if that initializer changes.
            if (event.mQueueList == null) {
                event.mQueueList = new ArrayList<String>();
            }
            // Items are appended, so the event ends up with exactly the parcelled entries.
            in.readList(event.mQueueList, String.class.getClassLoader());
            event.mBufferPercent = in.readInt();

            return event;
        }

        /**
         * New media service event array.
         *
         * @param size the size
         * @return the media service event array
         */
        public MediaServiceEvent[] newEventArray(int size) {
            return new MediaServiceEvent[size];
        }
    };
}
