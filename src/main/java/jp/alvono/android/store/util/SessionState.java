package jp.alvono.android.store.util;

import android.graphics.Bitmap;

/**
 * セッション状態保持クラス
 * 
 */
public class SessionState {

	// ============================================================
	// MEMBER VARIABLES
	// ============================================================
	/** 再生中フラグ */
	private static boolean playing = false;

	/** トラックID */
	private static String trackId;
	/** トラックのファイルパス */
	private static String trackPath;
	/** 曲名 */
	private static String trackTitle;
	/** アルバム名 */
	private static String albumName;
	/** アーティストID */
	private static String artistId;
	/** アーティスト名 */
	private static String artistName;
	/** コンテンツ画像 */
	private static Bitmap coverBitmap;
	/** サムネイル画像 */
	private static Bitmap thumbnailBitmap;
	/** トラック数 */
	private static int totalCount;
	/** カレントインデックス */
	private static int currentIndex;
	/** リピートモード */
	private static int repeatMode;

	/** シャッフルモード（最小10） */
	private static int shuffleMode;
	/** currentTime */
	private static int currentTime;
	/** totalTime */
	private static int totalTime;
	/** queueIndex */
	private static int queueIndex;
	/**
	 * SessionStateクラス初期化.
	 */
	public static void reset() {
		// All fields are static and shared across the process. artistId is not cleared here, so it
		// survives a reset.
		playing = false;
		trackId = null;
		trackPath = null;
		trackTitle = null;
		albumName = null;
		artistName = null;
		coverBitmap = null;
		thumbnailBitmap = null;
		// After reset, every numeric field is -1, so callers must treat negative values as unset.
		totalCount = -1;
		currentIndex = -1;
		repeatMode = -1;
		shuffleMode = -1;
		currentTime = -1;
		totalTime = -1;
		queueIndex = -1;
	}

	/**
	 * @return playing
	 */
	public static boolean isPlaying() {
		return playing;
	}

	/**
	 * @param playing
	 *            セットする playing
	 */
	public static void setPlaying(boolean playing) {
		SessionState.playing = playing;
	}

	/**
	 * @return trackId
	 */
	public static String getTrackId() {
		return trackId;
	}

	/**
	 * @param trackId
	 *            セットする trackId
	 */
	public static void setTrackId(String trackId) {
		SessionState.trackId = trackId;
	}

	/**
	 * @return trackPath
	 */
	public static String getTrackPath() {
		return trackPath;
	}

	/**
	 * @param trackPath
	 *            セットする trackPath
	 */
	public static void setTrackPath(String trackPath) {
		SessionState.trackPath = trackPath;
	}

	/**
	 * @return trackTitle
	 */
	public static String getTrackTitle() {
		return trackTitle;
	}

	/**
	 * @param trackTitle
	 *            セットする trackTitle
	 */
	public static void setTrackTitle(String trackTitle) {
		SessionState.trackTitle = trackTitle;
	}

	/**
	 * @return albumName
	 */
	public static String getAlbumName() {
		return albumName;
	}

	/**
	 * @param albumName
	 *            セットする albumName
	 */
	public static void setAlbumName(String albumName) {
		SessionState.albumName = albumName;
	}

	/**
	 * @return artistId
	 */
	public static String getArtistId() {
		return artistId;
	}

	/**
	 * @param artistId
	 *            セットする artistId
	 */
	public static void setArtistId(String artistId) {
		SessionState.artistId = artistId;
	}

	/**
	 * @return artistName
	 */
	public static String getArtistName() {
		return artistName;
	}

	/**
	 * @param artistName
	 *            セットする artistName
	 */
	public static void setArtistName(String artistName) {
		SessionState.artistName = artistName;
	}

	/**
	 * @return coverBitmap
	 */
	public static Bitmap getCoverBitmap() {
		return coverBitmap;
	}

	/**
	 * @param coverBitmap
	 *            セットする coverBitmap
	 */
	public static void setCoverBitmap(Bitmap coverBitmap) {
		// A bitmap stored here stays referenced until it is replaced or reset clears it.
		SessionState.coverBitmap = coverBitmap;
	}

	/**
	 * @return thumbnailBitmap
	 */
	public static Bitmap getThumbnailBitmap() {
		return thumbnailBitmap;
	}

	/**
	 * @param thumbnailBitmap
	 *            セットする thumbnailBitmap
	 */
	public static void setThumbnailBitmap(Bitmap thumbnailBitmap) {
		SessionState.thumbnailBitmap = thumbnailBitmap;
	}

	/**
	 * @return totalCount
	 */
	public static int getTotalCount() {
		return totalCount;
	}

	/**
	 * @param totalCount
	 *            セットする totalCount
	 */
	public static void setTotalCount(int totalCount) {
		SessionState.totalCount = totalCount;
	}

	/**
	 * @return currentIndex
	 */
	public static int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * @param currentIndex
	 *            セットする currentIndex
	 */
	public static void setCurrentIndex(int currentIndex) {
		SessionState.currentIndex = currentIndex;
	}

	/**
	 * @return repeatMode
	 */
	public static int getRepeatMode() {
		return repeatMode;
	}

	/**
	 * @param repeatMode
	 *            セットする repeatMode
	 */
	public static void setRepeatMode(int repeatMode) {
		SessionState.repeatMode = repeatMode;
	}

	public static int getShuffleMode() {
		// The clamp is written back to the field. After reset (-1) or setShuffleMode(5), this returns
		// 10 and keeps it.
		if (shuffleMode < 10) {
			shuffleMode = 10;
		}
		return shuffleMode;
	}

	public static void setShuffleMode(int shuffleMode) {
		SessionState.shuffleMode = shuffleMode;
	}

	public static int getCurrentTime() {
		return currentTime;
	}

	public static void setCurrentTime(int currentTime) {
		SessionState.currentTime = currentTime;
	}

	public static int getTotalTime() {
		return totalTime;
	}

	public static void setTotalTime(int totalTime) {
		SessionState.totalTime = totalTime;
	}

	public static int getQueueIndex() {
		return queueIndex;
	}

	public static void setQueueIndex(int queueIndex) {
		SessionState.queueIndex = queueIndex;
	}
}
