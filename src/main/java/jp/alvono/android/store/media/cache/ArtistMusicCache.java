/*
 * Reads the artists_musics rows through the inherited content resolver and turns each row into a
 * Music2, grouped in a LinkedHashMap by artist ID. The same table is emptied directly through a
 * writable database from the news database helper. reset pairs that wipe with removing the music
 * update-time preference. Query and delete failures are logged and swallowed, so callers receive
 * an empty or partial map, a zero count or an unchanged table.
 */
package jp.alvono.android.store.media.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.provider.news.NewsContract.ArtistsMusicsTable;
import jp.alvono.android.store.provider.news.StoreNewsProvider;
import jp.alvono.android.store.report.UserReportManager;
import jp.alvono.android.store.util.Logger;

public class ArtistMusicCache extends BaseMediaLoader {
	/** TAG */
	private static final String TAG = ArtistMusicCache.class.getSimpleName();

	/** DB操作クラス */
	private StoreNewsProvider.NewsDatabaseHelper dbHelper;

	/**
	 * Used for the error report in deleteAllRows and for clearing the preference in reset.
	 */
	private Context appContext;

	public ArtistMusicCache(Context context) {
		super(context);
		dbHelper = new StoreNewsProvider.NewsDatabaseHelper(context);
		this.appContext = context;
	}

	/**
	 * 参加アーティスト別アルバムの曲を返す
	 */
	public LinkedHashMap<String, ArrayList<Music2>> getAllMusicsByArtist() {
		// Artist IDs keep the order in which their first row arrives, and each list keeps cursor
		// order, e.g. rows (a1,m1), (a2,m2), (a1,m3) give {a1=[m1,m3], a2=[m2]}.
		LinkedHashMap<String, ArrayList<Music2>> map = new LinkedHashMap<String, ArrayList<Music2>>();
		try {
			// The whole table is read with no filter or sort, in the provider's default order.
			Cursor cursor = contentResolver.query(ArtistsMusicsTable.uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						MusicRow musicRow = new MusicRow(cursor);
						// 登録済みのキーと比較する
						if (map.containsKey(musicRow.artistId)) {
							map.get(musicRow.artistId).add(toMusic(musicRow));
						} else {
							ArrayList<Music2> list = new ArrayList<Music2>();
							list.add(toMusic(musicRow));
							map.put(musicRow.artistId, list);
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			// An exception stops the loop, and whatever was grouped so far is returned.
			Logger.logWarningException(TAG, e);
		}
		return map;
	}

	/**
	 * Counts all cached rows. Returns 0 on a null cursor or any exception, and closes the cursor
	 * after the count is taken.
	 */
	public int getCachedCount() {
		Cursor c = null;
		try {
			c = contentResolver.query(ArtistsMusicsTable.uri, null, null, null, null);
			return c != null ? c.getCount() : 0;
		} catch (Exception e) {
			Logger.logWarningException(TAG, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return 0;
	}

	/**
	 * A snapshot of one cursor row. The column names differ from the album table: the artist name
	 * comes from artist and the comment from comment.
	 */
	private class MusicRow {

		String artistId;
		String musicId;
		String titleJa;
		String titleKana;
		String titleEn;
		String artistName;
		String photoUrl;
		String comment;

		/**
		 * Reads from the cursor's current position, so the caller must have moved it onto a row
		 * first.
		 */
		MusicRow(Cursor cursor) {
			artistId = getColumnString(cursor, "artist_id");
			musicId = getColumnString(cursor, "music_id");
			titleJa = getColumnString(cursor, "music_title_ja");
			titleKana = getColumnString(cursor, "music_title_kana");
			titleEn = getColumnString(cursor, "music_title_en");
			artistName = getColumnString(cursor, "artist");
			photoUrl = getColumnString(cursor, "music_photo");
			comment = getColumnString(cursor, "comment");
		}
	}

	/**
	 * DBの全参加アーティスト-楽曲リストを削除する
	 */
	public void deleteAll() {
		SQLiteDatabase db = null;
		try {
			// Only an SQLiteException from opening is caught here. deleteAllRows reports and logs
			// its own failures.
			db = dbHelper.getWritableDatabase();
			deleteAllRows(db);
		} catch (SQLiteException e) {
			Logger.logWarningException(TAG, e);
		} finally {
			if (db != null) {
				// Closed in finally, so a failed delete still releases the database.
				db.close();
			}
		}
	}

	/**
	 * DBの全参加アーティスト-楽曲リストを削除する
	 *
	 * @param db
	 *
	 */
	private void deleteAllRows(SQLiteDatabase db) {
		final StringBuilder query = new StringBuilder();
		query.append("delete from ").append("artists_musics");
		SQLiteStatement statement = null;
		try {
			statement = db.compileStatement(query.toString());
			statement.executeInsert();
		} catch (Exception e) {
			// The report tag combines the class name, the operation label and the exception's
			// simple name, e.g. ArtistMusicCache_deleteAllStoreArtistMusicsDb_SQLiteException.
			StringBuilder buf = new StringBuilder(TAG);
			buf.append("_deleteAllStoreArtistMusicsDb_").append(e.getClass().getSimpleName());
			UserReportManager userReportManager = new UserReportManager(appContext);
			userReportManager.writeReport(e, buf.toString());
			Logger.logWarningException(TAG, e);
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * 行データからMusic2を生成する
	 *
	 * @param musicRow
	 *
	 */
	private Music2 toMusic(MusicRow musicRow) {
		// Builds a Music2 whose artist name lives inside the nested Artist2 rather than on the
		// item. It differs from the album conversion in that the comment becomes a list.
		String artistId = musicRow.artistId;
		String titleJa = musicRow.titleJa;
		String titleKana = musicRow.titleKana;
		String titleEn = musicRow.titleEn;
		String photoUrl = musicRow.photoUrl;
		String musicId = musicRow.musicId;
		String artistName = musicRow.artistName;
		String comment = musicRow.comment;

		Music2 item = new Music2();

		final Artist2 artistItem = new Artist2();
		// The artist object is attached to the item before its name map is filled in further down.
		// Both refer to the same instance, so the name still ends up on item.artist.
		artistItem.id = artistId;
		item.artist = artistItem;
		item.id = musicId;

		final HashMap<String, String> title = new HashMap<String, String>();
		title.put("ja", titleJa);
		title.put("kana", titleKana);
		title.put("en", titleEn);
		item.title = title;

		final HashMap<String, String> artistName_map = new HashMap<String, String>();
		// Only the ja key is filled, with whatever the single artist column holds.
		artistName_map.put("ja", artistName);
		artistItem.name = artistName_map;

		final HashMap<String, String> _link = new HashMap<String, String>();
		_link.put("photo", photoUrl);
		item.link = _link;

		final ArrayList<String> arr = new ArrayList<String>();
		// The single comment column becomes a one-element list, even when its value is null.
		arr.add(comment);
		item.comment = arr;

		// Writes the item into a pooled Parcel and recycles it unread. An exception from
		// writeToParcel propagates and, in getAllMusicsByArtist, ends the scan.
		Parcel p = Parcel.obtain();
		item.writeToParcel(p, 0);
		p.setDataPosition(0);
		p.recycle();
		return item;
	}

	/**
	 * 次回更新時間を削除する
	 *
	 * @param context
	 *            コンテキスト
	 */
	public static void clearUpdateTime(Context context) {
		// Removes only the music timestamp key. commit is synchronous and its boolean result is
		// not checked.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("key_store_music_update_time");
		editor.commit();
	}

	/**
	 * アーティスト楽曲をリセットする
	 *
	 */
	public void reset() {
		// The timestamp is cleared first. A delete failure is only logged, so rows may survive
		// while the timestamp is gone.
		ArtistMusicCache.clearUpdateTime(appContext);
		deleteAll();
	}
}
