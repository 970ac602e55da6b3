/*
 * Holds the tag keys and codec names that AlvoNoMediaMetadataRetrieverWrapper passes to or
 * compares with FFmpegMediaMetadataRetriever.
 */
package jp.alvono.android.lib.recometalibrary.metadata;

/**
 *
 * Constants definition.
 *
 * 定数定義.
 *
 */
public interface RetrieverConst {

	// Metadata key.
	// メタデータキー.
	static final public String METADATA_KEY_TITLE_FLAC = "TITLE"; // タイトル
	static final public String METADATA_KEY_ALBUM_FLAC = "ALBUM"; // アルバム名
	static final public String METADATA_KEY_ARTIST_FLAC = "ARTIST"; // アーティスト

	/**
	 * FLAC sort keys are uppercase, matching the uppercase FLAC name keys above.
	 */
	static final public String METADATA_KEY_TITLE_KANA_FLAC = "TITLESORT"; // タイトル(かな)
	static final public String METADATA_KEY_ALBUM_KANA_FLAC = "ALBUMSORT"; // アルバム名(かな)
	static final public String METADATA_KEY_ARTIST_KANA_FLAC = "ARTISTSORT"; // アーティスト(かな)
	static final public String METADATA_KEY_ALBUMARTIST_KANA_FLAC = "ALBUMARTISTSORT"; // アルバムアーティスト名(かな)

	/**
	 * AAC reading keys are lowercase FFmpeg-style names with a sort_ prefix.
	 */
	static final public String METADATA_KEY_TITLE_KANA_AAC = "sort_name"; // タイトル(かな)
	static final public String METADATA_KEY_ALBUM_KANA_AAC = "sort_album"; // アルバム名(かな)
	static final public String METADATA_KEY_ARTIST_KANA_AAC = "sort_artist"; // アーティスト(かな)
	static final public String METADATA_KEY_ALBUMARTIST_KANA_AAC = "sort_album_artist"; // アルバムアーティスト名(かな)

	// Audio codec.
	// 音声コーデック.
	static final public String AUDIO_CODEC_FLAC = "flac";
	/**
	 * The wrapper compares these with equals against FFmpeg's codec string, so the case must match
	 * exactly: "AAC" would not match.
	 */
	static final public String AUDIO_CODEC_AAC = "aac";

}
