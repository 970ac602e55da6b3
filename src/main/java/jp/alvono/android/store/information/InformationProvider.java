/*
 * Content provider that serves the notice table through a collection URI and a single-row URI,
 * backed by the helper in InformationDatabase. Each call matches the URI and runs its statement on
 * the helper's database. Successful inserts, and updates or deletes that change rows, notify
 * observers of the URI; query registers its cursor for those notifications. The projection map
 * limits which columns queries return and turns the _count column into a count(*) aggregate.
 */
package jp.alvono.android.store.information;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import jp.alvono.android.store.util.Logger;

public class InformationProvider extends ContentProvider {
	/**
	 * Matches <authority>/information to INFORMATIONS and <authority>/information/<number> to
	 * INFORMATION_ITEM; any other URI yields NO_MATCH.
	 */
	static final private UriMatcher URI_MATCHER;
	/**
	 * Maps requested column names to SQL: secret is not listed, and _count maps to count(*) AS
	 * _count.
	 */
	static private final HashMap<String, String> PROJECTION_MAP;

	private InformationDatabase.DatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		// The database opens lazily on the first getReadableDatabase or getWritableDatabase call,
		// and that is when the helper's onCreate or onUpgrade runs.
		dbHelper = new InformationDatabase.DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(InformationDatabase.Information.TABLE_NAME);
		qb.setProjectionMap(PROJECTION_MAP);

		//UriMatcherで処理を分ける。
		Cursor c = null;
		// SQLite errors and unknown URIs are logged and turned into a null cursor instead of an
		// exception; the loader's queries treat null as no rows.
		try {
			switch (URI_MATCHER.match(uri)) {
			case InformationDatabase.Information.INFORMATIONS:
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;

			case InformationDatabase.Information.INFORMATION_ITEM:
				// For an item URI, the row id parsed from the path is ANDed with the caller's
				// selection.
				qb.appendWhere("_id=" + ContentUris.parseId(uri));
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}

			if (c != null) {
				// Lets this cursor's observers learn of later notifyChange calls on the URI.
				c.setNotificationUri(getContext().getContentResolver(), uri);
			}
		} catch (SQLiteException e) {
			Logger.logWarningException("InformationProvider", e);
		} catch (IllegalArgumentException e) {
			Logger.logWarningException("InformationProvider", e);
		}

		return c;
	}

	@Override
	public String getType(Uri uri) {

		String type = null;
		// Unlike query, an unknown URI here propagates as IllegalArgumentException.
		switch (URI_MATCHER.match(uri)) {
		case InformationDatabase.Information.INFORMATIONS:
			type = InformationDatabase.Information.CONTENT_TYPE;
			break;
		case InformationDatabase.Information.INFORMATION_ITEM:
			type = InformationDatabase.Information.ITEM_CONTENT_TYPE;
			break;

		default:
			throw new IllegalArgumentException("Unkown URI: " + uri);
		}

		return type;
	}

	/**
	 * ContentProvider's default bulkInsert calls this method once per value, so each row is a
	 * separate insert with its own notification.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db;

		db = dbHelper.getWritableDatabase();

		if (values == null) {
			values = new ContentValues();
		}

		switch (URI_MATCHER.match(uri)) {
		case InformationDatabase.Information.INFORMATIONS:
			// ContentValuesを指定しないと空になってしまう。
			final long rowId = db.insert(InformationDatabase.Information.TABLE_NAME,
					InformationDatabase.Information._ID, values);
			// SQLite's insert returns -1 on failure; this becomes an SQLException rather than an
			// item URI with a bogus id.
			if (rowId == -1) {
				throw new SQLException("error inserting " + values);
			}
			final Uri resultUri = ContentUris.withAppendedId(
					InformationDatabase.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(resultUri, null);

			return resultUri;
		}

		// Only the collection URI accepts inserts; an item URI falls through to here.
		throw new IllegalArgumentException("Unknown URI: " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int retVal;

		switch (URI_MATCHER.match(uri)) {
			case InformationDatabase.Information.INFORMATIONS:
				// A null where deletes every row, which deleteAll relies on.
				retVal = db.delete(
						InformationDatabase.Information.TABLE_NAME, where, whereArgs);
				break;

			case InformationDatabase.Information.INFORMATION_ITEM:
				final long informationId = ContentUris.parseId(uri);
				// The caller's where is wrapped in parentheses so that an OR inside it cannot
				// widen the match beyond this _id; whereArgs bind only the caller's placeholders.
				String addWhere = InformationDatabase.Information._ID + '=' + informationId;
				if (!TextUtils.isEmpty(where)) {
					addWhere = addWhere + " AND (" + where + ')';
				}
				retVal = db.delete(
						InformationDatabase.Information.TABLE_NAME, addWhere, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unkown URI: " + uri);
		}

		// Observers are notified only when rows were actually removed.
		if (retVal > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return retVal;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db;
		int retVal;

		db = dbHelper.getWritableDatabase();

		if (values == null) {
			values = new ContentValues();
		}

		// SQLクエリを作成
		switch (URI_MATCHER.match(uri)) {
			case InformationDatabase.Information.INFORMATIONS:
				// Same shape as delete: the collection URI updates by where alone, and the item
				// URI also pins _id.
				retVal = db.update(
						InformationDatabase.Information.TABLE_NAME, values, where, whereArgs);
				break;

			case InformationDatabase.Information.INFORMATION_ITEM:
				final long informationId = ContentUris.parseId(uri);
				String addWhere = InformationDatabase.Information._ID + '=' + informationId;
				if (!TextUtils.isEmpty(where)) {
					addWhere = addWhere + " AND (" + where + ')';
				}
				retVal = db.update(InformationDatabase.Information.TABLE_NAME, values, addWhere,
						whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unkown URI: " + uri);
		}

		if (retVal > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return retVal;
	}

	static {
		// Both patterns use the same authority literal as
		// InformationDatabase.Information.AUTHORITY; if the two differ, every URI falls to
		// NO_MATCH.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("jp.alvono.android.store.information",
				InformationDatabase.Information.TABLE_NAME,
				InformationDatabase.Information.INFORMATIONS);
		URI_MATCHER.addURI("jp.alvono.android.store.information",
				InformationDatabase.Information.TABLE_NAME + "/#",
				InformationDatabase.Information.INFORMATION_ITEM);

		PROJECTION_MAP = new HashMap<String, String>();
		PROJECTION_MAP.put(InformationDatabase.Information._ID,
				InformationDatabase.Information._ID);
		PROJECTION_MAP.put(InformationDatabase.Information._COUNT,
				InformationDatabase.Information.COUNT);
		PROJECTION_MAP.put(InformationDatabase.Information.INFORMATION_ID,
				InformationDatabase.Information.INFORMATION_ID);
		PROJECTION_MAP.put(InformationDatabase.Information.OPERATE,
				InformationDatabase.Information.OPERATE);
		PROJECTION_MAP.put(InformationDatabase.Information.TYPE,
				InformationDatabase.Information.TYPE);
		PROJECTION_MAP.put(InformationDatabase.Information.TITLE,
				InformationDatabase.Information.TITLE);
		PROJECTION_MAP.put(InformationDatabase.Information.BODY_KIND,
				InformationDatabase.Information.BODY_KIND);
		PROJECTION_MAP.put(InformationDatabase.Information.BODY,
				InformationDatabase.Information.BODY);
		PROJECTION_MAP.put(InformationDatabase.Information.SEND_DATE,
				InformationDatabase.Information.SEND_DATE);
		PROJECTION_MAP.put(InformationDatabase.Information.END_DATE,
				InformationDatabase.Information.END_DATE);
		PROJECTION_MAP.put(InformationDatabase.Information.MARKED_AS_READ,
				InformationDatabase.Information.MARKED_AS_READ);
		PROJECTION_MAP.put(InformationDatabase.Information.HOME_HOME,
				InformationDatabase.Information.HOME_HOME);
	}
}
