/*
 * Holds one trial-listening entry: its ids, display text, image link, trial URL and a hi-res
 * single flag, which it carries across a Parcel. writeToParcel and the private Parcel constructor
 * must keep the same field order, nine strings followed by one byte, because a Parcel is read back
 * by position. isEnabled is not written, so a copy rebuilt from a Parcel always starts enabled.
 * Android rebuilds instances and arrays through CREATOR.
 */
package jp.alvono.android.store.media;

import android.os.Parcel;
import android.os.Parcelable;

public class TrialParcelable implements Parcelable {
    private String mMusicId;
    private String mTrackId;
    private String mAlbumId;
    private String mTitle;
    private String mArtist;
    private String mAlbum;
    private String mTieup;
    private String mPhotoLink;
    private String mTrialUrl;
    private boolean mIsHiresSingle;
    /**
     * Defaults to true and is not included in the Parcel.
     */
    private boolean isEnabled = true;

    /**
     * createFromParcel delegates to the private constructor, which reads fields in write order.
     */
    public static final Creator<TrialParcelable> CREATOR = new Creator<TrialParcelable>() {
        @Override
        public TrialParcelable createFromParcel(Parcel in) {
            return new TrialParcelable(in);
        }

        @Override
        public TrialParcelable[] newArray(int size) {
            return new TrialParcelable[size];
        }

    };

    /**
     * Leaves every string null and the hi-res flag false, while isEnabled keeps its true default.
     */
    public TrialParcelable() {

    }

    /**
     * Any change to this read order must match writeToParcel exactly, or later fields are read
     * into the wrong members.
     */
    private TrialParcelable(Parcel in) {
        mMusicId = in.readString();
        mTrackId = in.readString();
        mAlbumId = in.readString();
        mTitle = in.readString();
        mArtist = in.readString();
        mAlbum = in.readString();
        mTieup = in.readString();
        mPhotoLink = in.readString();
        mTrialUrl = in.readString();
        // Any non-zero byte reads as true, matching the 1 or 0 written by writeToParcel.
        mIsHiresSingle = in.readByte() == 0 ? false : true;
    }

    @Override
    public int describeContents() {
        // 0 declares that the Parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMusicId);
        dest.writeString(mTrackId);
        dest.writeString(mAlbumId);
        dest.writeString(mTitle);
        dest.writeString(mArtist);
        dest.writeString(mAlbum);
        dest.writeString(mTieup);
        dest.writeString(mPhotoLink);
        dest.writeString(mTrialUrl);
        // The boolean is sent as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (mIsHiresSingle ? 1 : 0));
    }

    public String getMusicId() {
        return mMusicId;
    }

    public void setMusicId(String mMusicId) {
        this.mMusicId = mMusicId;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public void setTrackId(String mTrackId) {
        this.mTrackId = mTrackId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String mAlbumId) {
        this.mAlbumId = mAlbumId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String mArtist) {
        this.mArtist = mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String mAlbum) {
        this.mAlbum = mAlbum;
    }

    public String getTieup() {
        return mTieup;
    }

    public void setTieup(String mTieup) {
        this.mTieup = mTieup;
    }

    public String getPhotoLink() {
        return mPhotoLink;
    }

    public void setPhotoLink(String mPhotoLink) {
        this.mPhotoLink = mPhotoLink;
    }

    public String getTrialUrl() {
        return mTrialUrl;
    }

    public void setTrialUrl(String mTrialUrl) {
        this.mTrialUrl = mTrialUrl;
    }

    public boolean isHiresSingle() {
        return mIsHiresSingle;
    }

    public void setHiresSingle(boolean isHiressingle) {
        this.mIsHiresSingle = isHiressingle;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

}
