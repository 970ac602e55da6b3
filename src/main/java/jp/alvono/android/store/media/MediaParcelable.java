/*
 * Carries one media entry (track, album, artist, playlist or store-news data) between Android
 * components as a Parcelable. writeToParcel writes every field in a fixed sequence, and CREATOR
 * rebuilds the object through the private Parcel constructor, which reads them back in the same
 * sequence, so the two methods must always change together. Rating, disc number, track number,
 * file size and file type are held as raw strings and parsed only when their getters are called;
 * missing or unparsable text comes back as null. The three store counts feed getNewArtistStatus
 * and getTotalNewCount.
 */
package jp.alvono.android.store.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.NewsData;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;

public class MediaParcelable implements Parcelable {

	private static final String TAG = MediaParcelable.class.getSimpleName();

	/**
	 * Parcel.readParcelable and readTypedList use this static field to rebuild instances;
	 * createFromParcel hands off to the private constructor so the read order is defined in one
	 * place only.
	 */
	public static final Parcelable.Creator<MediaParcelable> CREATOR = new Parcelable.Creator<MediaParcelable>() {

		@Override
		public MediaParcelable createFromParcel(Parcel source) {
			return newParcelable(source);
		}

		@Override
		public MediaParcelable[] newArray(int size) {
			return newParcelableArray(size);
		}

		private MediaParcelable newParcelable(Parcel source) {
			return new MediaParcelable(source);
		}

		private MediaParcelable[] newParcelableArray(int size) {
			return new MediaParcelable[size];
		}

	};

	private String mTitle;
	private String mTrackId; // 楽曲ID
	private String mArtistId; // アーティストID
	private String mArtistName; // アーティスト名
	private String mAlbumId; // アルバムID
	private String mAlbumName; // アルバム名
	private String mAlbumArtistName; // アルバムアーティスト名
	private String mAlbumArt;
	/**
	 * Kept as text; getRating parses it, so "4" yields 4 while null, "" or "x" yield null.
	 */
	private String mRating;
	private String mDiscNo; // ディスク番号
	private String mTrackNo; // トラック番号
	private String mImageUrl; // ストアイメージURL
	private String mFilePath; // ファイルパス
	/**
	 * Parsed by getFileSize as a Long, so sizes beyond the int range such as "3000000000" still
	 * convert.
	 */
	private String mFileSize; // ファイルサイズ
	private String mFileType; // ファイルタイプ
	private String mPlaylistId; // プレイリストID
	private String mPlaylistType; // プレイリストタイプ
	private String mPlaylistTrackId; // プレイリスト楽曲ID
	private String mPlaylistImportKey; // プレイリストインポートキー
	private String mPlayOrder; // 再生順
	private String mPlaylistCreateDate; // プレイリスト作成日時
	/**
	 * Crosses the parcel as an int, 1 for true and 0 for false.
	 */
	private boolean mNonSupport; // 非対応端末フラグ
	private String mMyArtistId; // マイアーティストID
	private String mIndexHeader; // 目次用ヘッダ
	private String mRcTrackId; // ストア楽曲ID
	private String mRcArtistId; // ストアアーティストID
	private String profile;
	private String mPlaylistTitle;

	private String mRcMusicId;
	private String mRcAlbumId;
	private String sampleRate;
	private String bitsPer;
	private boolean isHires;

	/**
	 * Parcelled as given; getNewArtistStatus derives its status from the store counts and does not
	 * read this field.
	 */
	private int mNewsType;

	/**
	 * First value in the parcel on both the write and the read side.
	 */
	private int mMediaType;

	/**
	 * Return values of getNewArtistStatus; NEWS_TYPE_NONE means none of the three store counts is
	 * positive.
	 */
	public static final int NEWS_TYPE_NONE = -1;
	public static final int NEWS_TYPE_ALBUM = 1;
	public static final int NEWS_TYPE_MUSIC = 2;
	public static final int NEWS_TYPE_NEWS = 3;

	/**
	 * Nested Parcelables that may be null; writeParcelable records a null and readParcelable
	 * returns null for it.
	 */
	private Track2 mTrack2;
	private Album2 mAlbum2;

	private int storeMusicsCount;
	private int storeAlbumsCount;
	private int storeNewsCount;
	private String storeNewsImg;
	private String storeNewsTitle;
	private String storeNewsPublicDate;
	private boolean isRecommendArtist;

	/**
	 * Public and also exposed through setters, so they can be null in memory; after a parcel round
	 * trip each one is a non-null list.
	 */
	public List<Music2> musics;
	public List<Album2> albums;
	public List<NewsData> newsDatas;

	public MediaParcelable() {
		isRecommendArtist = false;
	}

	/**
	 * Reads must follow writeToParcel exactly, because a Parcel holds values without names and one
	 * missing or extra read shifts every later field.
	 */
	private MediaParcelable(Parcel source) {
		isRecommendArtist = false;

		mMediaType = source.readInt();
		mTitle = source.readString();
		mTrackId = source.readString();
		mArtistId = source.readString();
		mArtistName = source.readString();
		mAlbumId = source.readString();
		mAlbumName = source.readString();
		mAlbumArtistName = source.readString();
		mAlbumArt = source.readString();
		mRating = source.readString();
		mDiscNo = source.readString();
		mTrackNo = source.readString();
		mImageUrl = source.readString();
		mFilePath = source.readString();
		mFileSize = source.readString();
		mFileType = source.readString();
		mPlaylistId = source.readString();
		mPlaylistType = source.readString();
		mPlaylistTrackId = source.readString();
		mPlaylistImportKey = source.readString();
		mPlayOrder = source.readString();
		mPlaylistCreateDate = source.readString();
		// Any stored int other than 1 reads back as false.
		mNonSupport = source.readInt() == 1 ? true : false;
		mMyArtistId = source.readString();
		mIndexHeader = source.readString();
		mRcTrackId = source.readString();
		mRcArtistId = source.readString();
		mPlaylistTitle = source.readString();
		mNewsType = source.readInt();

		// The class loader lets readParcelable find the CREATOR of the nested type; without it the
		// nested object cannot be rebuilt.
		mTrack2 = source.readParcelable(Track2.class.getClassLoader());
		mAlbum2 = source.readParcelable(Album2.class.getClassLoader());

		storeMusicsCount = source.readInt();
		storeAlbumsCount = source.readInt();
		storeNewsCount = source.readInt();
		storeNewsImg = source.readString();
		storeNewsTitle = source.readString();
		storeNewsPublicDate = source.readString();
		profile = source.readString();

		isRecommendArtist = source.readInt() == 1 ? true : false;

		// Each list is created before readTypedList fills it, so all three are non-null after
		// unparcelling, even when they were written empty.
		musics = new ArrayList<Music2>();
		source.readTypedList(musics, Music2.CREATOR);
		albums = new ArrayList<Album2>();
		source.readTypedList(albums, Album2.CREATOR);
		newsDatas = new ArrayList<NewsData>();
		source.readTypedList(newsDatas, NewsData.CREATOR);

        // These five come after the lists because writeToParcel appends them last; any new field
        // must be added at the same position in both methods.
        mRcMusicId = source.readString();
        mRcAlbumId = source.readString();
        sampleRate = source.readString();
        bitsPer = source.readString();
        isHires = source.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeInt(mMediaType);
		dest.writeString(mTitle);
		dest.writeString(mTrackId);
		dest.writeString(mArtistId);
		dest.writeString(mArtistName);
		dest.writeString(mAlbumId);
		dest.writeString(mAlbumName);
		dest.writeString(mAlbumArtistName);
		dest.writeString(mAlbumArt);
		dest.writeString(mRating);
		dest.writeString(mDiscNo);
		dest.writeString(mTrackNo);
		dest.writeString(mImageUrl);
		dest.writeString(mFilePath);
		dest.writeString(mFileSize);
		dest.writeString(mFileType);
		dest.writeString(mPlaylistId);
		dest.writeString(mPlaylistType);
		dest.writeString(mPlaylistTrackId);
		dest.writeString(mPlaylistImportKey);
		dest.writeString(mPlayOrder);
		dest.writeString(mPlaylistCreateDate);
		dest.writeInt(mNonSupport ? 1 : 0);
		dest.writeString(mMyArtistId);
		dest.writeString(mIndexHeader);
		dest.writeString(mRcTrackId);
		dest.writeString(mRcArtistId);
		dest.writeString(mPlaylistTitle);
		dest.writeInt(mNewsType);

		// The flag passed in is handed on unchanged to the nested objects.
		dest.writeParcelable(mTrack2, flag);
		dest.writeParcelable(mAlbum2, flag);

		dest.writeInt(storeMusicsCount);
		dest.writeInt(storeAlbumsCount);
		dest.writeInt(storeNewsCount);
		dest.writeString(storeNewsImg);
		dest.writeString(storeNewsTitle);
		dest.writeString(storeNewsPublicDate);
		dest.writeString(profile);

		dest.writeInt(isRecommendArtist ? 1 : 0);

		// A null list is replaced with an empty one before writing, so readTypedList on the other
		// side always finds a list; this changes this object too, and getMusics returns an empty
		// list afterwards instead of null.
		if (musics == null) {
			musics = new ArrayList<Music2>();
		}
		dest.writeTypedList(musics);
		if (albums == null) {
			albums = new ArrayList<Album2>();
		}
		dest.writeTypedList(albums);
		if (newsDatas == null) {
			newsDatas = new ArrayList<NewsData>();
		}
		dest.writeTypedList(newsDatas);
        // Written after the three lists to match the read order in the Parcel constructor.
        dest.writeString(mRcMusicId);
        dest.writeString(mRcAlbumId);
        dest.writeString(sampleRate);
        dest.writeString(bitsPer);
        dest.writeInt(isHires ? 1 : 0);
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	/**
	 * Returns null for null or empty text and for anything Integer.valueOf rejects: "12" gives 12,
	 * while "12a" or "3000000000", which overflows int, give null instead of throwing.
	 */
	private Integer stringToInteger(String value) {
		Integer tmp = null;
		if (!TextUtils.isEmpty(value)) {
			try {
				tmp = Integer.valueOf(value);
			} catch (NumberFormatException e) {
			}
		}
		return tmp;
	}

	/**
	 * Same rules as stringToInteger but over the long range: "3000000000" gives that value, while
	 * "" or "abc" give null.
	 */
	private Long stringToLong(String value) {
		Long tmp = null;
		if (!TextUtils.isEmpty(value)) {
			try {
				tmp = Long.valueOf(value);
			} catch (NumberFormatException e) {
			}
		}
		return tmp;
	}

	public int getMediaType() {
		return mMediaType;
	}

	public void setMediaype(int mediaType) {
		mMediaType = mediaType;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTrackId() {
		return mTrackId;
	}

	public void setTrackId(String trackId) {
		this.mTrackId = trackId;
	}

	public String getArtistId() {
		return mArtistId;
	}

	public void setArtistId(String artistId) {
		this.mArtistId = artistId;
	}

	public String getArtistName() {
		return mArtistName;
	}

	public void setArtistName(String artistName) {
		this.mArtistName = artistName;
	}

	public String getAlbumId() {
		return mAlbumId;
	}

	public void setAlbumId(String albumId) {
		this.mAlbumId = albumId;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	public void setAlbumName(String albumName) {
		this.mAlbumName = albumName;
	}

	public String getAlbumArtistName() {
		return mAlbumArtistName;
	}

	public void setAlbumArtistName(String albumArtistName) {
		this.mAlbumArtistName = albumArtistName;
	}

	/**
	 * Null when no rating was set or the stored text is not a whole number.
	 */
	public Integer getRating() {
		return stringToInteger(mRating);
	}

	public void setRating(String rating) {
		this.mRating = rating;
	}

	/**
	 * Parsed on each call from the stored text, so a later setDiscNo takes effect at once.
	 */
	public Integer getDiscNo() {
		return stringToInteger(mDiscNo);
	}

	public void setDiscNo(String discNo) {
		this.mDiscNo = discNo;
	}

	public Integer getTrackNo() {
		return stringToInteger(mTrackNo);
	}

	public void setTrackNo(String trackNo) {
		this.mTrackNo = trackNo;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		this.mFilePath = filePath;
	}

	public Long getFileSize() {
		return stringToLong(mFileSize);
	}

	public void setFileSize(String fileSize) {
		this.mFileSize = fileSize;
	}

	/**
	 * The stored type text is parsed as a Long, and non-numeric text yields null.
	 */
	public Long getFileType() {
		return stringToLong(mFileType);
	}

	public void setFileType(String fileType) {
		this.mFileType = fileType;
	}

	public String getPlaylistId() {
		return mPlaylistId;
	}

	public void setPlaylistId(String playlistId) {
		this.mPlaylistId = playlistId;
	}

	public String getPlaylistType() {
		return mPlaylistType;
	}

	public void setPlaylistType(String playlistType) {
		this.mPlaylistType = playlistType;
	}

	public String getPlaylistTrackId() {
		return mPlaylistTrackId;
	}

	public void setPlaylistTrackId(String playlistTrackId) {
		this.mPlaylistTrackId = playlistTrackId;
	}

	public String getPlaylistImportKey() {
		return mPlaylistImportKey;
	}

	public void setPlaylistImportKey(String playlistImportKey) {
		this.mPlaylistImportKey = playlistImportKey;
	}

	public String getPlayOrder() {
		return mPlayOrder;
	}

	public void setPlayOrder(String playOrder) {
		this.mPlayOrder = playOrder;
	}

	public String getPlaylistCreateDate() {
		return mPlaylistCreateDate;
	}

	public void setPlaylistCreateDate(String playlistCreateDate) {
		this.mPlaylistCreateDate = playlistCreateDate;
	}

	public boolean getNonSupport() {
		return mNonSupport;
	}

	public void setNonSupport(boolean nonSupport) {
		this.mNonSupport = nonSupport;
	}

	public String getMyArtistId() {
		return mMyArtistId;
	}

	public void setMyArtistId(String myArtistId) {
		this.mMyArtistId = myArtistId;
	}

	public String getIndexHeader() {
		return mIndexHeader;
	}

	public void setIndexHeader(String indexHeader) {
		this.mIndexHeader = indexHeader;
	}

	public String getAlbumArt() {
		return mAlbumArt;
	}

	public void setAlbumArt(String albumArt) {
		this.mAlbumArt = albumArt;
	}

	public String getRcTrackId() {
		return mRcTrackId;
	}

	public void setRcTrackId(String rcTrackId) {
		this.mRcTrackId = rcTrackId;
	}

	public String getRcArtistId() {
		return mRcArtistId;
	}

	public void setRcArtistId(String rcArtistId) {
		this.mRcArtistId = rcArtistId;
	}

	public String getPlaylistTitle() {
		return mPlaylistTitle;
	}

	public void setPlaylistTitle(String mPlaylistTitle) {
		this.mPlaylistTitle = mPlaylistTitle;
	}

	public int getNewsType() {
		return mNewsType;
	}

	public void setNewsType(int mNewsType) {
		this.mNewsType = mNewsType;
	}

	public Track2 getTrack2() {
		return mTrack2;
	}

	public void setTrack2(Track2 track2) {
		this.mTrack2 = track2;
	}

	public Album2 getAlbum2() {
		return mAlbum2;
	}

	public void setAlbum2(Album2 album2) {
		this.mAlbum2 = album2;
	}

	public int getStoreMusicsCount() {
		return storeMusicsCount;
	}

	public void setStoreMusicsCount(int storeMusicsCount) {
		this.storeMusicsCount = storeMusicsCount;
	}

	public int getStoreAlbumsCount() {
		return storeAlbumsCount;
	}

	public void setStoreAlbumsCount(int storeAlbumsCount) {
		this.storeAlbumsCount = storeAlbumsCount;
	}

	public int getStoreNewsCount() {
		return storeNewsCount;
	}

	public void setStoreNewsCount(int storeNewsCount) {
		this.storeNewsCount = storeNewsCount;
	}

	public String getStoreNewsImg() {
		return storeNewsImg;
	}

	public void setStoreNewsImg(String storeNewsImg) {
		this.storeNewsImg = storeNewsImg;
	}

	public String getStoreNewsTitle() {
		return storeNewsTitle;
	}

	public void setStoreNewsTitle(String storeNewsTitle) {
		this.storeNewsTitle = storeNewsTitle;
	}

	public String getStoreNewsPublicDate() {
		return storeNewsPublicDate;
	}

	public void setStoreNewsPublicDate(String storeNewsPublicDate) {
		this.storeNewsPublicDate = storeNewsPublicDate;
	}

	/**
	 * The first positive count wins, in the order albums, musics, news: with albums 0, musics 2
	 * and news 5 the result is NEWS_TYPE_MUSIC (2). Zero or negative counts are skipped, and if
	 * all three are skipped the result is NEWS_TYPE_NONE (-1).
	 */
	public int getNewArtistStatus() {
		int newArtistStatus = NEWS_TYPE_NONE;

		if (storeAlbumsCount > 0) {
			newArtistStatus = NEWS_TYPE_ALBUM;
		} else if (storeMusicsCount > 0) {
			newArtistStatus = NEWS_TYPE_MUSIC;
		} else if (storeNewsCount > 0) {
			newArtistStatus = NEWS_TYPE_NEWS;
		}

		return newArtistStatus;
	}

	/**
	 * Plain int sum of the three store counts, e.g. 1 + 2 + 3 gives 6, with no clamping of
	 * negative values.
	 */
	public int getTotalNewCount() {
		return storeAlbumsCount + storeMusicsCount + storeNewsCount;
	}

	public boolean isRecommendArtist() {
		return isRecommendArtist;
	}

	public void setRecommendArtist(boolean isRecommendArtist) {
		this.isRecommendArtist = isRecommendArtist;
	}

	/**
	 * Returns the held list itself, so changes made by the caller change this object.
	 */
	public List<Music2> getMusics() {
		return musics;
	}

	public void setMusics(List<Music2> musics) {
		this.musics = musics;
	}

	public List<Album2> getAlbums() {
		return albums;
	}

	public void setAlbums(List<Album2> albums) {
		this.albums = albums;
	}

	public List<NewsData> getNewsDatas() {
		return newsDatas;
	}

	public void setNewsDatas(List<NewsData> newsDatas) {
		this.newsDatas = newsDatas;
	}

    public String getRcAlbumId() {
        return mRcAlbumId;
    }

    public void setRcAlbumId(String rcAlbumId) {
        this.mRcAlbumId = rcAlbumId;
    }

    public String getRcMusicId() {
        return mRcMusicId;
    }

    public void setRcMusicId(String rcMusicId) {
        this.mRcMusicId = rcMusicId;
    }

    public String getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(String sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getBitsPer() {
        return bitsPer;
    }

    public void setBitsPer(String bitsPer) {
        this.bitsPer = bitsPer;
    }

    /**
     * Parcelled as an int; only the value 1 reads back as true.
     */
    public boolean isHires() {
        return isHires;
    }

    public void setHires(boolean isHires) {
        this.isHires = isHires;
    }
}
