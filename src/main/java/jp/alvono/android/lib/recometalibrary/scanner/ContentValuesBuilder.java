/*
 * Builds one ContentValues row for a media file from a retriever whose data source is already set.
 * createContentData rejects missing files and MIME types that are not audio or video, then fills
 * the file columns and tag columns with fallbacks. create hands out copies of the result.
 */
package jp.alvono.android.lib.recometalibrary.scanner;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.File;

import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever;
import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;

/**
 * メタ情報取得クラスとファイルから、ライブラリに登録するコンテンツの値を作る.<br>
 * タグの無い項目は、タイトルはファイル名(拡張子なし)、アーティスト・アルバムは不明、
 * アルバムアーティストはアーティストで補う.
 */
class ContentValuesBuilder {

	private final ContentValues values = new ContentValues();

	private ContentValuesBuilder() {
	}

	/**
	 * @param retriever データソース設定済みのメタ情報取得クラス
	 * @param sourceFile 読み込み元ファイル
	 * @return ビルダー. ファイルが無い、または音楽・動画でない場合はnull
	 */
	static ContentValuesBuilder createContentData(final MetadataRetriever retriever, final File sourceFile) {
		if (!sourceFile.isFile()) {
			return null;
		}
		String mimeType = retriever.getMimeType();
		// The retriever's MIME type wins. Only an empty one falls back to the extension lookup,
		// and a null result from that lookup also rejects the file.
		if (TextUtils.isEmpty(mimeType)) {
			mimeType = MediaFileScanner.extentionToMimeType(sourceFile.getName());
		}
		if (mimeType == null || !(mimeType.startsWith("audio/") || mimeType.startsWith("video/"))) {
			return null;
		}

		final ContentValuesBuilder builder = new ContentValuesBuilder();
		final ContentValues v = builder.values;
		final String fileName = sourceFile.getName();
		v.put("_data", sourceFile.getAbsolutePath());
		v.put("_size", sourceFile.length());
		v.put("date_modified", sourceFile.lastModified());
		v.put("_display_name", fileName);
		v.put("mime_type", mimeType);
		// Any video/ type gets the video flag; every audio type gets the normal flag.
		v.put("file_type", mimeType.startsWith("video/") ? MediaLibrary.FileType.FLAG_FILETYPE_VIDEO
				: MediaLibrary.FileType.FLAG_FILETYPE_NORMAL);

		String title = retriever.getTitle();
		if (TextUtils.isEmpty(title)) {
			final int dot = fileName.lastIndexOf('.');
			// dot > 0 keeps a name that starts with a dot whole: ".mp3" stays ".mp3", while
			// "song.live.mp3" becomes "song.live".
			title = dot > 0 ? fileName.substring(0, dot) : fileName;
		}
		v.put("title", title);
		putIfNotEmpty("title_yomi", retriever.getTitleKana(), v);

		String artist = retriever.getArtist();
		// The kana is read before an empty artist is replaced, so an unknown artist still keeps
		// any kana that the tag had.
		String artistKana = retriever.getArtistKana();
		if (TextUtils.isEmpty(artist)) {
			artist = MediaLibrary.UNKNOWN_ARTIST;
		}
		v.put("artist", artist);
		putIfNotEmpty("artist_yomi", artistKana, v);

		String albumArtist = retriever.getAlbumArtist();
		String albumArtistKana = retriever.getAlbumArtistKana();
		if (TextUtils.isEmpty(albumArtist)) {
			// The fallback uses the final artist value, which may be UNKNOWN_ARTIST, and takes the
			// artist kana with it so the name and its reading stay paired.
			albumArtist = artist;
			albumArtistKana = artistKana;
		}
		v.put("album_artist", albumArtist);
		putIfNotEmpty("album_artist_yomi", albumArtistKana, v);

		String album = retriever.getAlbum();
		if (TextUtils.isEmpty(album)) {
			album = MediaLibrary.UNKNOWN_ALBUM;
		}
		v.put("album", album);
		putIfNotEmpty("album_yomi", retriever.getAlbumKana(), v);

		// The numbers are stored unconditionally, while the strings below are left out of the row
		// when they are empty.
		v.put("track_num", retriever.getTrackNumber());
		v.put("disc_num", retriever.getDiskNumber());
		v.put("duration", retriever.getDuration());
		putIfNotEmpty("genre", retriever.getGenre(), v);
		putIfNotEmpty("cp_item_number", retriever.getCpItemNumber(), v);
		putIfNotEmpty("cp_purchase_info", retriever.getCpPurchaseInfo(), v);
		putIfNotEmpty("sample_rate", retriever.getSampleRate(), v);
		putIfNotEmpty("bits_per", retriever.getBitsDepth(), v);
		return builder;
	}

	private static void putIfNotEmpty(String key, String value, ContentValues v) {
		if (!TextUtils.isEmpty(value)) {
			v.put(key, value);
		}
	}

	/**
	 * @return 登録用の値(呼び出し側で追加・変更してよい新しいインスタンス)
	 */
	ContentValues create() {
		return new ContentValues(values);
	}
}
