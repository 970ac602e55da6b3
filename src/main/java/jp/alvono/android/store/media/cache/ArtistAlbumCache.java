/*
 * Reads the artists_albums rows through the inherited content resolver and turns each row into an
 * Album2, grouped in a LinkedHashMap by artist ID. The same table is emptied directly through a
 * writable database from the news database helper, not through the resolver. reset pairs that wipe
 * with removing the album update-time preference. Most query and delete failures are logged and
 * swallowed, so callers get an empty or partial map, a zero count or an unchanged table rather
 * than an exception.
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

import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.provider.news.NewsContract.ArtistsAlbumsTable;
import jp.alvono.android.store.provider.news.StoreNewsProvider;
import jp.alvono.android.store.report.UserReportManager;
import jp.alvono.android.store.util.Logger;

public class ArtistAlbumCache extends BaseMediaLoader {
	/** TAG */
	private static final String TAG = ArtistAlbumCache.class.getSimpleName();

	/** DB操作クラス */
	private StoreNewsProvider.NewsDatabaseHelper dbHelper;
	/**
	 * Kept for the error report in deleteAllRows and for clearing the preference in reset.
	 */
	private Context appContext;

	public ArtistAlbumCache(Context context) {
		super(context);
		dbHelper = new StoreNewsProvider.NewsDatabaseHelper(context);
		this.appContext = context;
	}

	/**
	 * Counts every cached row by querying the whole table with no projection or selection. Returns
	 * 0 when the resolver gives a null cursor or the query throws.
	 */
	public int getCachedCount() {
		Cursor c = null;
		try {
			c = contentResolver.query(ArtistsAlbumsTable.uri, null, null, null, null);
			// The count is evaluated before the finally block closes the cursor, so the returned
			// value is not affected by the close.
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
	 * 参加アーティスト別のアルバム情報を返す
	 */
	public LinkedHashMap<String, ArrayList<Album2>> getAlbumsByArtist() {
		// Insertion order is kept, so artists appear in the order their first row comes back from
		// the provider, and each list keeps the cursor order of its rows.
		LinkedHashMap<String, ArrayList<Album2>> map = new LinkedHashMap<String, ArrayList<Album2>>();
		try {
			// No projection, selection or sort order is passed, so every row is read in the
			// provider's default order.
			Cursor cursor = contentResolver.query(ArtistsAlbumsTable.uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// The row is copied out before grouping, e.g. rows (a1,x), (a2,y), (a1,z)
						// give {a1=[x,z], a2=[y]}.
						AlbumRow albumRow = new AlbumRow(cursor);

						// 既存の全キーと比較する
						if (map.containsKey(albumRow.artistId)) {
							map.get(albumRow.artistId).add(toAlbum(albumRow));
						} else {
							ArrayList<Album2> list = new ArrayList<Album2>();
							list.add(toAlbum(albumRow));
							map.put(albumRow.artistId, list);
						}

					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			// Any exception ends the scan, and the map built up to that row is still returned.
			Logger.logWarningException(TAG, e);
		}
		return map;
	}

	/**
	 * A plain snapshot of one cursor row, read by column name through the inherited
	 * getColumnString.
	 */
	private class AlbumRow {

		String artistId;
		String albumId;
		String titleJa;
		String titleKana;
		String titleEn;
		String artistName;
		String photoUrl;
		String comment;
		String priceInclude;
		String trackCount;

		/**
		 * Must be called while the cursor sits on a row, because every field is read from the
		 * current position.
		 */
		AlbumRow(Cursor cursor) {
			artistId = getColumnString(cursor, "artist_id");
			albumId = getColumnString(cursor, "album_id");
			titleJa = getColumnString(cursor, "album_title_ja");
			titleKana = getColumnString(cursor, "album_title_kana");
			titleEn = getColumnString(cursor, "album_title_en");
			artistName = getColumnString(cursor, "album_artist");
			photoUrl = getColumnString(cursor, "album_photo");
			comment = getColumnString(cursor, "album_comment");
			priceInclude = getColumnString(cursor, "album_price_include");
			trackCount = getColumnString(cursor, "album_track_count");
		}
	}

	/**
	 * DBの全参加アーティスト-アルバムリストを削除する
	 */
	public void deleteAll() {
		SQLiteDatabase db = null;
		try {
			// A failure to open the database is caught below as SQLiteException. Errors during the
			// delete itself are handled inside deleteAllRows.
			db = dbHelper.getWritableDatabase();
			deleteAllRows(db);
		} catch (SQLiteException e) {
			Logger.logWarningException(TAG, e);
		} finally {
			if (db != null) {
				// The database is closed even when opening succeeded but the delete failed.
				db.close();
			}
		}
	}

	/**
	 * DBの全参加アーティスト-アルバムリストを削除する
	 *
	 * @param db
	 *
	 */
	private void deleteAllRows(SQLiteDatabase db) {
		final StringBuilder query = new StringBuilder();
		query.append("delete from ").append("artists_albums");
		SQLiteStatement statement = null;
		try {
			statement = db.compileStatement(query.toString());
			statement.executeInsert();
		} catch (Exception e) {
			// The report tag joins the class name, an operation label and the exception's simple
			// name, e.g. ArtistAlbumCache_deleteAllStoreArtistAlbumsDb_SQLiteException.
			StringBuilder buf = new StringBuilder(TAG);
			buf.append("_deleteAllStoreArtistAlbumsDb_").append(e.getClass().getSimpleName());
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
	 * 行データからAlbum2を生成する
	 *
	 * @param row
	 *
	 */
	private Album2 toAlbum(AlbumRow row) {
		// Copies the row into an Album2 whose nested maps use fixed keys that readers of Album2
		// look up: title under ja, kana and en, the photo URL under photo, and the tax-inclusive
		// price under include.
		String artistId = row.artistId;
		String titleJa = row.titleJa;
		String titleKana = row.titleKana;
		String titleEn = row.titleEn;
		String photoUrl = row.photoUrl;
		String albumId = row.albumId;
		String artistName = row.artistName;
		String comment = row.comment;
		String priceInclude = row.priceInclude;
		String trackCount = row.trackCount;

		Album2 item = new Album2();

		// The nested artist carries only its ID. The display name goes into item.artistName
		// instead.
		final Artist2 artistItem = new Artist2();
		artistItem.id = artistId;

		item.artist = artistItem;
		item.id = albumId;

		final HashMap<String, String> title = new HashMap<String, String>();
		title.put("ja", titleJa);
		title.put("kana", titleKana);
		title.put("en", titleEn);
		item.title = title;

		item.artistName = artistName;

		final HashMap<String, String> _link = new HashMap<String, String>();
		_link.put("photo", photoUrl);
		item.link = _link;

		item.comment = comment;

		final HashMap<String, String> price = new HashMap<String, String>();
		price.put("include", priceInclude);
		item.price = price;

		item.trackCount = trackCount;

		// The finished item is written into a pooled Parcel, which is then recycled without being
		// read. If writeToParcel throws, the exception reaches the caller, and in
		// getAlbumsByArtist it ends the scan.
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
		// Static, so the timestamp can be cleared without building a cache instance. commit writes
		// synchronously, and its result is ignored.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("key_store_album_update_time");
		editor.commit();
	}

	/**
	 * アーティストアルバムをリセットする
	 *
	 */
	public void reset() {
		// The update time is removed before the table is emptied. A failed delete is only logged,
		// so the preference can be gone while rows remain.
		ArtistAlbumCache.clearUpdateTime(appContext);
		deleteAll();
	}
}
