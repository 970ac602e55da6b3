/*
 * Reads cached news rows from the artists_news table for one artist at a time through the
 * inherited content resolver, converting each row to a NewsData. The table is emptied directly
 * through a writable database from the news database helper. reset pairs that wipe with removing
 * the news update-time preference. Query failures return an empty or partial list, and delete
 * failures are logged and reported rather than thrown.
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
import java.util.List;

import jp.alvono.android.store.conn.appfront.v2.response.data.NewsData;
import jp.alvono.android.store.provider.news.NewsContract.ArtistsNewsTable;
import jp.alvono.android.store.provider.news.StoreNewsProvider;
import jp.alvono.android.store.report.UserReportManager;
import jp.alvono.android.store.util.Logger;

public class ArtistNewsCache extends BaseMediaLoader {
	/** TAG */
	private static final String TAG = ArtistNewsCache.class.getSimpleName();

	/** DB操作クラス */
	private StoreNewsProvider.NewsDatabaseHelper dbHelper;
	/**
	 * Needed by UserReportManager when a delete fails and by reset to clear the preference.
	 */
	private Context appContext;

	public ArtistNewsCache(Context context) {
		super(context);
		dbHelper = new StoreNewsProvider.NewsDatabaseHelper(context);
		appContext = context;
	}

	/**
	 * アーティスト別ニュースを返す
	 *
	 * @param artistId
	 *            アーティストID
	 */
	public List<NewsData> getNewsByArtist(String artistId) {
		List<NewsData> list = new ArrayList<NewsData>();
		// String.valueOf turns a null artistId into the text "null", so a null ID queries for that
		// literal value and does not match rows with a null artist_id.
		String selectionArgs[] = { String.valueOf(artistId) };
		try {
			// The ID is bound as a parameter rather than spliced into the selection. Rows come
			// back in the provider's default order.
			Cursor cursor = contentResolver.query(ArtistsNewsTable.uri, null, "artist_id= ?", selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						NewsRow newsRow = new NewsRow(cursor);
						list.add(toNews(newsRow));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			// On failure the list holds the rows converted before the exception.
			Logger.logWarningException(TAG, e);
		}
		return list;
	}

	/**
	 * Counts news rows for all artists, not just one. Returns 0 on a null cursor or an exception.
	 */
	public int getCachedCount() {
		Cursor c = null;
		try {
			c = contentResolver.query(ArtistsNewsTable.uri, null, null, null, null);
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
	 * DBの全参加アーティスト-ニュースリストを削除する
	 */
	public void deleteAll() {
		SQLiteDatabase db = null;
		try {
			// Opening errors arrive here as SQLiteException. Errors during the delete are handled
			// in deleteAllRows.
			db = dbHelper.getWritableDatabase();
			deleteAllRows(db);
		} catch (SQLiteException e) {
			Logger.logWarningException(TAG, e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Holds the columns of one news row, read by name from the cursor's current position.
	 */
	private class NewsRow {

		String artistId;
		String artistName;
		String newsId;
		String newsTitle;
		String imageUrl;
		String description;
		String publicDateTime;

		NewsRow(Cursor cursor) {
			artistId = getColumnString(cursor, "artist_id");
			artistName = getColumnString(cursor, "artist_name");
			newsId = getColumnString(cursor, "news_id");
			newsTitle = getColumnString(cursor, "news_title");
			imageUrl = getColumnString(cursor, "news_photo");
			description = getColumnString(cursor, "news_description");
			publicDateTime = getColumnString(cursor, "news_datetime");
		}
	}

	/**
	 * DBの全参加アーティスト-ニュースリストを削除する
	 *
	 * @param db
	 *
	 */
	private void deleteAllRows(SQLiteDatabase db) {
		final StringBuilder query = new StringBuilder();
		query.append("delete from ").append("artists_news");
		SQLiteStatement statement = null;
		try {
			statement = db.compileStatement(query.toString());
			statement.executeInsert();
		} catch (Exception e) {
			// The report tag takes the form ArtistNewsCache_deleteAllStoreArtistNewsDb_ followed
			// by the exception's simple name.
			StringBuilder buf = new StringBuilder(TAG);
			buf.append("_deleteAllStoreArtistNewsDb_").append(e.getClass().getSimpleName());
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
	 * 行データからNewsDataを生成する
	 *
	 * @param newsRow
	 *            ニュース情報
	 *
	 */
	private NewsData toNews(NewsRow newsRow) {
		// Copies every column straight onto the flat NewsData fields. Unlike the album and music
		// conversions, no nested maps are built.
		String artistId = newsRow.artistId;
		String artistName = newsRow.artistName;
		String imageUrl = newsRow.imageUrl;
		String newsId = newsRow.newsId;
		String newsTitle = newsRow.newsTitle;
		String description = newsRow.description;
		String publicDateTime = newsRow.publicDateTime;

		NewsData item = new NewsData();
		item.artistId = artistId;
		item.artistName = artistName;
		item.imageUrl = imageUrl;
		item.newsId = newsId;
		item.newsTitle = newsTitle;
		item.description = description;
		item.publicDateTime = publicDateTime;
		// The item is written into a pooled Parcel that is recycled unread. An exception there
		// propagates to the query method and ends its loop.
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
		// Removes only the news timestamp key. The commit is synchronous, and its result is
		// ignored.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("key_store_news_update_time");
		editor.commit();
	}

	/**
	 * アーティストニュースをリセットする
	 *
	 */
	public void reset() {
		// The timestamp is removed before the rows. A failed delete leaves rows in place with no
		// timestamp.
		ArtistNewsCache.clearUpdateTime(appContext);
		deleteAll();
	}

	/**
	 * Runs the same filtered query and conversion as getNewsByArtist and returns the same result.
	 * The only difference is that the selection arguments are built inside the try block.
	 */
	public List<NewsData> fetchNewsByArtist(String artistId) {
		List<NewsData> list = new ArrayList<NewsData>();
		try {
			String[] selectionArgs = { String.valueOf(artistId) };
			Cursor cursor = contentResolver.query(ArtistsNewsTable.uri, null, "artist_id= ?", selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						NewsRow newsRow = new NewsRow(cursor);
						list.add(toNews(newsRow));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logger.logWarningException(TAG, e);
		}
		return list;
	}
}
