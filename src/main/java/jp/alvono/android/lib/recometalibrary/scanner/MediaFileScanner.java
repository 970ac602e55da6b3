/*
 * Scans one media file into the library provider. scanMediaFile gets a metadata retriever, reads
 * the file through it, and classifies it as AUDIO or VIDEO from the MIME type, falling back to the
 * file name suffix. The matching constant then builds content values, attaches an artwork or
 * thumbnail path, and inserts a row into the track or video URI. beginScanning can stamp
 * invalid_flag on every audio and video row before a scan. endScanning can delete rows whose flag
 * is 1, then removes files in the album thumbs directory that no video, artist or album row
 * references.
 */
package jp.alvono.android.lib.recometalibrary.scanner;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import jp.alvono.android.lib.recometalibrary.Environment;
import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever;
import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetrieverFactory;
import jp.alvono.android.lib.recometalibrary.metadata.AlvoNoMediaMetadataRetrieverWrapper;
import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.lib.recometalibrary.report.UserReport;
import jp.alvono.android.lib.recometalibrary.util.MyLog;

/**
 * スキャン対象タイプ
 */
enum MediaFileScanner {
	// 音楽
	AUDIO,
	// ビデオ
	VIDEO;

	private static final String TAG = "ScanType";

	/**
	 * スキャンタイプを取得する
	 *
	 * @param retriever メタ情報取得クラス
	 * @param sourceFile  読み込み元ファイル
	 * @return スキャンタイプ 非対応の場合はnull
	 */
	private static MediaFileScanner getInstance(final MetadataRetriever retriever, final File sourceFile) {
		// Stays null when the MIME type starts with neither "audio/" nor "video/" (for example
		// "image/jpeg"), or when the retriever throws. The exception is only logged, and the
		// caller treats null as an unsupported file.
		MediaFileScanner fileType = null;
		try {
			String mimeType = retriever.getMimeType();
			if (TextUtils.isEmpty(mimeType)) {
				// Used only when the retriever gives no MIME type. For example, "song.flac" maps
				// to "audio/flac", which gives AUDIO.
				mimeType = extentionToMimeType(sourceFile.getName());
			}
			if (!TextUtils.isEmpty(mimeType)) {
				if (mimeType.startsWith("audio/")) {
					fileType = AUDIO;
				} else if (mimeType.startsWith("video/")) {
					fileType = VIDEO;
				}
			}
		} catch (RuntimeException e) {
			MyLog.w(TAG, e);
		}
		return fileType;
	}

	/**
	 * ファイル拡張子からmimeTypeを取得する
	 *
	 * @param extention ファイル名
	 * @return mimeType
	 */
	static String extentionToMimeType(final String extention) {
		// Suffixes are compared case-sensitively, so "SONG.MP3" returns null, as does any suffix
		// not listed. ".fl" maps to "audio/m4a" as written.
		String mimeType = null;
		if (extention.endsWith(".3gp")) {
			mimeType = "video/3gpp";
		} else if (extention.endsWith(".fl")) {
			mimeType = "audio/m4a";
		} else if (extention.endsWith(".m4a")) {
			mimeType = "audio/m4a";
		} else if (extention.endsWith(".mp3")) {
			mimeType = "audio/mpeg";
		} else if (extention.endsWith(".mp4")) {
			mimeType = "video/mp4";
		} else if (extention.endsWith(".ogg")) {
			mimeType = "audio/ogg";
		} else if (extention.endsWith(".wav")) {
			mimeType = "audio/wav";
		} else if (extention.endsWith(".flac")) {
			mimeType = "audio/flac";
		}
		return mimeType;
	}

	/**
	 * バイトデーターで渡されたアートワークの画像データをファイル化してパスを返す
	 *
	 * @param context
	 * @param artworkImageBytes アートワーク画像のバイナリー
	 * @return アートワークのパス
	 */
	private static final String writeArtworkImageFile(final Context context, final byte[] artworkImageBytes) {
		// Returns null for null or empty bytes, when a file with the chosen name already exists,
		// or on any I/O failure.
		String artworkPath = null;
		if (artworkImageBytes != null && artworkImageBytes.length != 0) {
			FileOutputStream out = null;
			try {
				// A random UUID names each artwork file, so every call writes a separate file.
				// createNewFile returning false means that name is taken, and the method gives up
				// instead of overwriting.
				UUID randmomUUID = UUID.randomUUID();
				final File artworkFile = new File(Environment.getApplicationAlbumThumbsDir(context),
						randmomUUID.toString());
				final boolean isAlreadyCreated = !artworkFile.createNewFile();
				if (isAlreadyCreated) {
					return null;
				}
				out = new FileOutputStream(artworkFile);
				out.write(artworkImageBytes);
				out.flush();
				artworkPath = artworkFile.getAbsolutePath();
			} catch (final FileNotFoundException e) {
				MyLog.w(TAG, e);
			} catch (final IOException e) {
				MyLog.w(TAG, e);
			} finally {
				// A failure while closing is swallowed, so a path already set above is still
				// returned.
				try {
					if (out != null) {
						out.close();
					}
				} catch (final IOException e) {

				}
			}
		}
		return artworkPath;
	}

	/**
	 * AUDIO looks up or creates album art keyed by the row's album_artist and the album key
	 * derived from "album", and stores it under album_art. VIDEO stores a thumbnail path. A null
	 * values argument is replaced by an empty ContentValues, so the album lookup then receives
	 * nulls. The returned object is never null.
	 */
	protected ContentValues getThumbValues(Context context, ContentValues values, MetadataRetriever retriever, File srcFile) {

		if (values == null) {
			values = new ContentValues(1);
		}

		if (equals(AUDIO)) {
			String path = getAlbumArtPath(context, retriever, values.getAsString("album_artist"), MediaLibrary.keyForAlbum(values.getAsString("album")), srcFile);
			values.put("album_art", path);
		} else {
			String path = getVideoThumbPath(context, retriever);
			values.put("thumbnail", path);
		}

		return values;
	}


	private void insertMediaContent(final Context context, final MetadataRetriever metadataRetriever, final File sourceFile) {

		// A null builder means no row can be made for this file, so nothing is inserted.
		final ContentValuesBuilder builder = ContentValuesBuilder.createContentData(metadataRetriever, sourceFile);
		if (builder == null) {
			return;
		}

		ContentValues values = builder.create();
		// date_added is in milliseconds. invalid_flag 0 keeps the new row out of
		// deleteMediaContentsMarkedAsInvalid, which only removes rows with flag 1.
		values.put("date_added", System.currentTimeMillis());
		values.put("invalid_flag", 0);

		values = getThumbValues(context, values, metadataRetriever, sourceFile);

		if (values != null) {
			try {
				// An SQLException is reported, logged and rethrown to scanMediaFile, which catches
				// it.
				context.getContentResolver().insert(getContentUri(), values);
			} catch (final SQLException e) {
				UserReport.logging(context, e, TAG, "insertMediaContent");
				MyLog.w(TAG, e);
				throw e;
			}
		}
	}

	private Uri getContentUri() {
		// The same URI is used for insert, mark and delete, so each constant only touches its own
		// table.
		return this == AUDIO ? MediaLibrary.Audio.Track.CONTENT_URI
				: MediaLibrary.Video.Media.CONTENT_URI;
	}

	/**
	 * fSetInvalidがtrueの場合、全てのコンテンツに無効フラグを設定する。
	 *
	 * @param context
	 */

	public static void beginScanning(final Context context, final boolean fSetInvalid,
			final int invalidFlag) {
		// Rows are marked only when fSetInvalid is true. endScanning deletes only rows whose flag
		// equals 1, so a different invalidFlag value marks rows without making them deletable.
		if (fSetInvalid) {
			AUDIO.markMediaContentsAsInvalid(context, invalidFlag);
			VIDEO.markMediaContentsAsInvalid(context, invalidFlag);
		}
	}

	/**
	 * 参照されていないアートワーク・サムネイルファイルを削除する
	 *
	 * @param context
	 */
	public static void endScanning(final Context context, final boolean fDeleteInvalid) {
		// With fDeleteInvalid, rows still marked invalid (not found by this scan) are deleted
		// first; then orphaned artwork and thumbnail files are removed.
		if (fDeleteInvalid) {
			AUDIO.deleteMediaContentsMarkedAsInvalid(context);
			VIDEO.deleteMediaContentsMarkedAsInvalid(context);
		}
		deleteIsolatedArtworkImageAndThumbnailFiles(context);
	}

	/**
	 * 音楽ライブラリからは参照されていないタンブスもしくはアルバムアートのファイル群を削除する。
	 *
	 */
	private static void deleteIsolatedArtworkImageAndThumbnailFiles(final Context context) {
		final File thumbsDir = Environment.getApplicationAlbumThumbsDir(context);
		if (thumbsDir == null) {
			return;
		}

		// Every entry in the thumbs directory starts as a deletion candidate, and each path
		// referenced by a row is then struck off.
		final HashSet<File> isolatedFiles = new HashSet<File>(Arrays.asList(thumbsDir.listFiles()));

		// サムネイル、アルバムアートを参照するContentProviderのUri.
		final HashMap<Uri, String[]> infoMap = new HashMap<Uri, String[]>();
		// Each URI maps to the single column that holds an image path for it.
		infoMap.put(MediaLibrary.Video.Media.CONTENT_URI, new String[] {
			"thumbnail"
		});
		infoMap.put(MediaLibrary.Audio.Artist.CONTENT_URI, new String[] {
			"artist_art"
		});
		infoMap.put(MediaLibrary.Audio.Album.CONTENT_URI, new String[] {
			"album_art"
		});

		final Set<Uri> keys = infoMap.keySet();

		for (final Uri uri : keys) {
			final Cursor cursor = context.getContentResolver().query(uri, infoMap.get(uri), null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					final int columnCount = cursor.getColumnCount();
					for (int i = 0; i < columnCount; i++) {
						final String path = cursor.getString(i);
						if (path != null) {
							// Removal relies on File equality, which compares path strings, so a
							// stored path must be written the same way as the listed entry. A
							// content URI string stored as album art matches no file and removes
							// nothing.
							isolatedFiles.remove(new File(path));
						}
					}
				}
				cursor.close();
			}
		}

		// Whatever no row referenced is deleted, and the result of delete is ignored.
		for (final File isolatedFile : isolatedFiles) {
			isolatedFile.delete();
		}
	}

	/**
	 * コンテンツを無効状態にする。
	 *
	 * @param context
	 */
	private void markMediaContentsAsInvalid(final Context context, final int invalidFlag) {
		try {
			final ContentValues values = new ContentValues();
			values.put("invalid_flag", invalidFlag);
			// A null selection updates every row of this constant's URI.
			context.getContentResolver().update(getContentUri(), values, null, null);
		} catch (final SQLException e) {
			UserReport.logging(context, e, TAG, Thread.currentThread().getStackTrace()[0].getMethodName());
			MyLog.w(TAG, e);
			throw e;
		}
	}

	/**
	 * コンテンツレコードからinvalid_flag=1のコンテンツを削除する。
	 *
	 * @param context
	 */
	private int deleteMediaContentsMarkedAsInvalid(final Context context) {
		int result = 0;
		final ContentResolver cr = context.getContentResolver();

		Cursor cursor = null;
		try {
			// Both branches project only _id, which is all the per-row delete needs.
			cursor = cr.query(getContentUri(),
					this == AUDIO ? new String[] {
						"_id"
					} : new String[] {
						"_id"
					},
					"invalid_flag=1", null, null);
			if (cursor == null) {
				return result;
			}

			// Rows are deleted one at a time by appended id, and result adds up the counts. For
			// example, three rows each deleting 1 gives 3. An IllegalStateException stops the loop
			// and returns the partial count, while an SQLException is rethrown.
			while (cursor.moveToNext()) {
				final Uri uri = ContentUris.withAppendedId(getContentUri(), cursor.getLong(0));
				result += cr.delete(uri, null, null);
				MyLog.d(TAG, "media remove:" + result + " : uri= " + uri);
			}
		} catch (final SQLException e) {
			UserReport.logging(context, e, TAG, Thread.currentThread().getStackTrace()[0].getMethodName());
			MyLog.w(TAG, e);
			throw e;
		} catch (final IllegalStateException e) {
			MyLog.w(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Base for MediaStore album art URIs. Album id 12 gives ".../albumart/12".
	 */
	private static final Uri URI_MEDIASTORE_ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

	private String getAlbumArtPath(final Context context, final MetadataRetriever retriever,
			final String albumArtist, final String albumName, final File srcFile) {

		// Art already recorded for the album is reused if its file exists. Otherwise embedded art
		// is written to a new file, and failing that, a MediaStore album art URI string found by
		// source path is used. That URI is not a file, so the exists check fails on it and the art
		// is looked up again on the next track of the album.
		String albumArtPath = MediaLibrary.Audio.Album.getAlbumArtPath(context, albumArtist, albumName);

		if (TextUtils.isEmpty(albumArtPath) || !new File(albumArtPath).exists()) {
			final byte[] artwork = retriever.getAlbumArt();
			if (artwork != null && artwork.length > 0) {
				albumArtPath = writeArtworkImageFile(context, artwork);
			} else {
				albumArtPath = getMediaStoreAlbumIdUri(context, srcFile.getAbsolutePath());
			}

			MyLog.d(TAG, "Create Tumbs:" + albumArtPath);
		}
		return albumArtPath;
	}

	/**
	 * パスから、MediaStoreがもっているAlbumArtUriを取得 <br>
	 * パス、もしくはcontext、のいずれかがnullの場合、nullを返す
	 *
	 * @param context コンテキスト
	 * @param path ファイルパス
	 * @return MediaStoreのContentProviderが保持するAlbumArtUri
	 */
	private String getMediaStoreAlbumIdUri(final Context context, final String path) {
		String result = null;

		// Returns null without querying when context is null or the path is empty.
		if (context == null || TextUtils.isEmpty(path)) {
			return result;
		}

		String albumId = null;
		final String[] columns = new String[] {
			MediaStore.Audio.AudioColumns.ALBUM_ID
		};
		// Matches rows whose DATA column equals the absolute path, passed as a selection argument
		// rather than concatenated into the clause.
		final String wherecause = MediaStore.Audio.AudioColumns.DATA + "=?";
		final String[] selectionArgs = new String[] {
			path
		};

		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					columns, wherecause, selectionArgs,
					null);
			if (c != null && c.getCount() > 0) {
				// 複数マッチしても1番目だけ
				if (c.moveToFirst()) {
					// Only the first matching row's album id is used.
					albumId = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
				}
			}
		} catch (final Exception e) {
			// Any query failure is only logged. albumId stays null, so the method returns null.
			MyLog.w(TAG, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (!TextUtils.isEmpty(albumId)) {
			try {
				// A non-numeric album id raises NumberFormatException, and the method returns
				// null.
				final Long id = Long.valueOf(albumId);
				final Uri uri = ContentUris.withAppendedId(URI_MEDIASTORE_ALBUM_ART, id);
				if (uri != null) {
					result = uri.toString();
				}
			} catch (final NumberFormatException e) {
				MyLog.w(TAG, e);
				return result;
			}
		}

		return result;
	}

	private String getVideoThumbPath(final Context context, final MetadataRetriever metadataRetriever) {

		// Embedded art is preferred, with a captured frame as fallback. If both are empty,
		// writeArtworkImageFile returns null and the thumbnail is stored as null.
		byte[] artwork = metadataRetriever.getAlbumArt();
		if (artwork == null || artwork.length == 0) {
			artwork = metadataRetriever.getCaptureFrame();
		}

		return writeArtworkImageFile(context, artwork);
	}

	public static void scanMediaFile(final Context context, final File sourceFile) {
		// The first retriever is requested with true. A AlvoNo wrapper with no cp item number
		// is released and replaced by one requested with false, and the type is detected again.
		// The finally block releases whichever retriever is current; it is null if the second
		// request returned null, so nothing is released twice.
		MetadataRetriever metadataRetriever = MetadataRetrieverFactory.getInstance(context).getRetriever(sourceFile.getPath(), true);
		// With no retriever there is nothing to read or release.
		if (metadataRetriever == null) {
			return;
		}
		try {
			// ファイル情報をセット
			final String sourceFilePath = sourceFile.getAbsolutePath();
			MyLog.d(TAG, "setDataSource:" + sourceFilePath);
			// The data source must be set before getInstance, because the type is read from the
			// retriever.
			metadataRetriever.setDataSource(sourceFilePath);

			MediaFileScanner fileType = getInstance(metadataRetriever, sourceFile);
			if (fileType == null) {
				// Returning here still runs the finally block, so the retriever is released.
				return;
			}
			if(metadataRetriever instanceof AlvoNoMediaMetadataRetrieverWrapper) {
				String cpItemNumber = metadataRetriever.getCpItemNumber();
				if (TextUtils.isEmpty(cpItemNumber)) {
					MyLog.d(TAG, "getCpItemNumber : null");
					metadataRetriever.release();
					metadataRetriever = MetadataRetrieverFactory.getInstance(context).getRetriever(sourceFile.getPath(), false);
					if (metadataRetriever == null) {
						return;
					}
					metadataRetriever.setDataSource(sourceFilePath);
					fileType = getInstance(metadataRetriever, sourceFile);
					if( fileType == null ) {
						return;
					}
				}
			}
			// The row is built from whichever retriever is current, and the file type was detected
			// with that same retriever.
			fileType.insertMediaContent(context, metadataRetriever, sourceFile);
		} catch (final SQLException e) {
			// An SQLException rethrown by insertMediaContent ends here, so none escapes this
			// method. IllegalArgumentException is caught before the broader RuntimeException.
			UserReport.logging(context, e, TAG, Thread.currentThread().getStackTrace()[0].getMethodName());
			MyLog.w(TAG, e);
		} catch (final IllegalArgumentException e) {
			UserReport.logging(context, e, TAG, "scanMediaFile");
			MyLog.w(TAG, e);
		} catch (final RuntimeException e) {
			UserReport.logging(context, e, TAG, "scanMediaFile");
			MyLog.w(TAG, "Unread File!", e);
		} finally {
			if (metadataRetriever != null) {
				metadataRetriever.release();
			}
		}

	}

}
