/*
 * Copies playlists listed at PlaylistImportKey.IMPORT_URI into the library through
 * MediaLibraryHelper, skipping any copied earlier. importMediaStorePlaylist drives the work: for
 * each source row it builds an import key from the row's id and date_added and checks for an
 * existing type-1 playlist with that key. If there is none, it resolves the members to library
 * track ids and inserts the playlist. Members are matched by file path: each MediaStore audio id
 * is turned into its _data path, and that path is looked up among library tracks. Each cursor
 * opened here is closed in a finally block.
 */
package jp.alvono.android.lib.recometalibrary.scanner;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.lib.recometalibrary.provider.PlaylistImportKey;
import jp.alvono.android.lib.recometalibrary.util.MyLog;

/**
 * MediaStoreのプレイリストを取り込むパーサー.
 */
class PlaylistParser {

	private static final String TAG = "PlaylistParser";

	private Context mContext;

	/**
	 * Matches tracks whose _data ends with the bound pattern and whose invalid_flag is 0.
	 */
	private static final String SELECTION = "_data LIKE ? AND invalid_flag=0";

	private static final String[] TRACK_PROJECTION = { "_id" };

	/**
	 * Shared by every instance; getTrackId overwrites its single slot before each query.
	 */
	private static String[] SELECTION_ARGS = new String[1];

	private static String[] PLAYLIST_PROJECTION = { "_id", "title" };

	public PlaylistParser(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Returns the _id of the first matching track, or -1 when the cursor is null or empty. The
	 * leading % makes this a suffix match: "/sdcard/a.mp3" becomes "%/sdcard/a.mp3" and matches
	 * any _data ending with that path.
	 */
	private long getTrackId(String fileName) {
		long id = -1;
		SELECTION_ARGS[0] = "%" + fileName;
		Cursor c = MediaLibraryHelper.getTrackCursor(mContext,
		        TRACK_PROJECTION, SELECTION, SELECTION_ARGS, null);
		if (null != c) {
			if (c.moveToFirst()) {
				id = c.getLong(0);
			}
			c.close();
		}

		return id;
	}

	private void insertPlaylist(String name, String importKey,
	        ArrayList<Long> list) {

		// Unboxes the ids in list order because insertPlaylist takes a long array; an empty list
		// gives an empty array, and the playlist is still inserted.
		int n = list.size();
		long[] ids = new long[n];
		for (int i = 0; i < n; ++i) {
			ids[i] = list.get(i);
		}

		// 種別 1 = ユーザー作成プレイリスト
		Uri uri = MediaLibraryHelper.insertPlaylist(mContext, name, ids, 1);
		MyLog.i(TAG, "Insert Playlist " + name + " uri=" + uri);

		if (null != uri) {
			ContentResolver resolver = mContext.getContentResolver();
			ContentValues values = new ContentValues(4);

			// One timestamp is used for both dates, so create_date and import_date are equal on a
			// fresh import.
			long time = System.currentTimeMillis();

			values.put("create_date", Long.valueOf(time));
			values.put("import_date", Long.valueOf(time));
			values.put("import_key", importKey);

			int ret = resolver.update(uri, values, null, null);

			MyLog.d(TAG, "Update playlistFile info. ret =" + ret);
		}
	}

	/**
	 * Looks for type-1 playlists that carry this import key; the caller treats any returned row as
	 * already imported.
	 */
	private Cursor getPlaylistCursor(String importKey) {
		String selection = "import_key like ? AND type=1";
		String[] args = { importKey };

		Cursor cursor = MediaLibraryHelper.getPlaylistCursor(mContext,
		        PLAYLIST_PROJECTION, selection, args, null);

		return cursor;
	}

	public void importMediaStorePlaylist() {
		MyLog.d(TAG, "Import MediaStore Playlist.");
		Cursor cursor = null;
		try {

			cursor = mContext.getContentResolver().query(
			        PlaylistImportKey.IMPORT_URI, null, null, null, null);
			if (null == cursor || 0 == cursor.getCount()) {
				return;
			}
			MyLog.d(TAG, "playlist num :" + cursor.getCount());
			// The first exception ends the whole loop, so rows after a failing one are not
			// imported in that run.
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String playlistName = cursor.getString(
				        cursor.getColumnIndex("name"));
				long date = cursor.getLong(cursor
				        .getColumnIndex("date_added"));

				String importKey = PlaylistImportKey.createImportKey(id, date);
				Cursor tmpCursor = getPlaylistCursor(importKey);
				try {
					if (null != tmpCursor && 0 < tmpCursor.getCount()) {
						// 既に同じplaylistは登録されている
						MyLog.d(TAG, "Playlist already imported");
						continue;
					}
				} finally {
					if (null != tmpCursor) {
						tmpCursor.close();
					}
				}

				ArrayList<Long> list = membersOfMediaStorePlaylistAsMediaContentId(id);

				insertPlaylist(playlistName, importKey, list);
			}
		}
		catch (Exception e) {
			MyLog.w(TAG, e);
		}
		finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private ArrayList<Long> membersOfMediaStorePlaylistAsMediaContentId(
	        long id) {

		ArrayList<Long> outputList = new ArrayList<Long>();

		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
		        id);
		ContentResolver resolver = mContext.getContentResolver();
		Cursor playlistCursor = resolver.query(uri, null, null, null, null);

		try {
			if (null == playlistCursor || 0 == playlistCursor.getCount()) {
				return outputList;
			}

			MyLog.d(TAG, "entry num :" + playlistCursor.getCount());

			Cursor cursor = null;
			while (playlistCursor.moveToNext()) {
				try {
					long tmpId = playlistCursor.getLong(playlistCursor
					        .getColumnIndex("audio_id"));
					Uri audioUri = ContentUris
					        .withAppendedId(
					                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					                tmpId);
					cursor = resolver.query(audioUri,
					        new String[] { "_data" }, null, null,
					        null);
					if (null == cursor || 0 == cursor.getCount()) {
						continue;
					}
					cursor.moveToFirst();

					String str = cursor.getString(cursor
					        .getColumnIndex("_data"));
					long t = getTrackId(str);
					if (t != -1) {
						outputList.add(Long.valueOf(t));
					}

				}
				finally {
					if (null != cursor) {
						cursor.close();
					}
				}
			}
		}
		finally {
			if (null != playlistCursor) {
				playlistCursor.close();
			}
		}
		return outputList;
	}

}
