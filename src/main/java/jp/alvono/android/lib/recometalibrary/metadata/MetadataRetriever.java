/*
 * Declares what the library's retrievers can report for one media file, plus fully qualified class
 * names for two implementations. An implementation is given a path with setDataSource, read
 * through the getters, and freed with release.
 */
package jp.alvono.android.lib.recometalibrary.metadata;

/**
 * movie metadata retriever interface.
 *
 * 動画メタ取得
 */
public interface MetadataRetriever {

	/**
	 * Built from this interface's own package, so the name follows the package if it is renamed,
	 * for example giving "jp.alvono.android.lib.recometalibrary.metadata.MediaStoreRetriever".
	 */
	public static final String CLASS_NAME_STORE = MetadataRetriever.class.getPackage().getName()
			+ ".MediaStoreRetriever";

	public static final String CLASS_NAME_ALVONO = MetadataRetriever.class.getPackage()
			.getName() + ".AlvoNoMediaMetadataRetrieverWrapper";

	void setDataSource(String path);

	void release();

	String getAudioCodec();

	String getTitle();

	String getTitleKana();

	String getAlbum();

	String getAlbumKana();

	String getAlbumArtist();

	String getAlbumArtistKana();

	String getArtist();

	String getArtistKana();

	byte[] getAlbumArt();

	/**
	 * Disc and track are plain ints; implementations in this package report 0 when the value is
	 * missing.
	 */
	int getDiskNumber();

	int getTrackNumber();

	int getDuration();

	String getGenre();

	/**
	 * ビットレート情報を取得する
	 *
	 * @return
	 */
	int getBitrate();

	/**
	 * CPアイテムナンバーを取得する
	 *
	 * @return
	 */
	String getCpItemNumber();

	/**
	 * 音声サンプルレートを取得する
	 *
	 * @return
	 */
	String getSampleRate();

	/**
	 * 標本化ビット数を取得する
	 *
	 * @return
	 */
	String getBitsDepth();

	/**
	 * Total track number.
	 *
	 * トラック枚数を取得する.<br>
	 */
	int getTotalTrackNumber();

	/**
	 * Acquire Mimetype(media type).
	 *
	 * メディアタイプを取得する.
	 */
	String getMimeType();

	/**
	 *
	 * キャプチャーフレームを取得する.
	 */
	byte[] getCaptureFrame();

	/**
	 * 購入情報を取得する
	 *
	 * @return
	 */
	String getCpPurchaseInfo();
}
