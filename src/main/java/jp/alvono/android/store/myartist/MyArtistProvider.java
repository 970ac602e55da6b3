/*
 * Exposes the myartist table through a content provider. URI code 1 addresses the whole table, and
 * code 2 addresses a single row named by a numeric last path segment. Each operation opens the
 * database through the helper created in onCreate and narrows row URIs to that _id. Writes notify
 * observers through the content resolver, and query results are registered for the request URI so
 * that those notifications reach open cursors.
 */
package jp.alvono.android.store.myartist;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * コンテントプロバイダー
 */
public class MyArtistProvider extends ContentProvider {

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher( UriMatcher.NO_MATCH);
		// The # wildcard matches only digits, so code 2 guarantees a numeric id segment.
		uriMatcher.addURI( "jp.alvono.android.store.myartist", "myartist", 1);
		uriMatcher.addURI( "jp.alvono.android.store.myartist", "myartist/#", 2);
	}

	private static final HashMap<String, String> projectionMap;
	static {
		projectionMap = new HashMap<String, String>();
		projectionMap.put( "_id", "_id");
		// A request for _count is rewritten to count(*) AS _count, which returns the row count
		// under the requested column name.
		projectionMap.put( "_count", "count(*) AS _count");
		projectionMap.put( "artist_id", "artist_id");
		projectionMap.put( "name", "name");
		projectionMap.put( "name_kana", "name_kana");
		projectionMap.put( "name_en", "name_en");
		projectionMap.put( "label", "label");
		projectionMap.put( "label_code", "label_code");
		projectionMap.put( "copyright", "copyright");
		projectionMap.put( "label_artist_no", "label_artist_no");
		projectionMap.put( "exceptional_artist_flag", "exceptional_artist_flag");
		projectionMap.put( "profile", "profile");
		projectionMap.put( "link_detail", "link_detail");
		projectionMap.put( "link_tracks", "link_tracks");
		projectionMap.put( "link_albums", "link_albums");
		projectionMap.put( "link_photo", "link_photo");
		projectionMap.put( "name_search", "name_search");
	}

	private MyArtistContract.DatabaseHelper dbHelper;


	@Override
	public boolean onCreate() {
		dbHelper = new MyArtistContract.DatabaseHelper( getContext());
		return true;
	}

	@Override
	public Cursor query( Uri uri, String[] projections, String selection, String[] selectionArgs, String sort) {

		SQLiteDatabase database = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		queryBuilder.setTables( "myartist");
		// With a projection map set, SQLiteQueryBuilder rewrites the requested column names
		// through it and rejects names that are not in the map.
		queryBuilder.setProjectionMap( projectionMap);

		Cursor cursor;
		switch ( uriMatcher.match( uri)) {
		case 1:
			cursor = queryBuilder.query( database, projections, selection, selectionArgs, null, null, sort);
			break;
		case 2:
			queryBuilder.appendWhere( "_id=" + uri.getPathSegments().get( 1));
			cursor = queryBuilder.query( database, projections, selection, selectionArgs, null, null, sort);
			break;
		default:
			throw new IllegalArgumentException( "Unknown URI: " + uri);
		}

		if ( cursor != null) {
			// Observers of this URI are notified through the cursor when a later write calls
			// notifyChange for it.
			cursor.setNotificationUri( getContext().getContentResolver(), uri);
		}

		return cursor;
	}

	@Override
	public String getType( Uri uri) {
		String contentType;
		switch( uriMatcher.match( uri)) {
		case 1:
			contentType = "vnd.android.cursor.dir/vnd.recoplus.myartist";
			break;
		case 2:
			contentType = "vnd.android.cursor.item/vnd.recoplus.myartist";
			break;
		default:
			throw new IllegalArgumentException( "Unknown URI: " + uri);
		}
		return contentType;
	}

	@Override
	public Uri insert( Uri uri, ContentValues cv) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// A null ContentValues becomes an empty set, so insert always receives a non-null
		// argument.
		if ( cv == null) {
			cv = new ContentValues();
		}

		switch ( uriMatcher.match( uri)) {
		case 1:
			// Only the table URI accepts inserts; the new row's id is appended to CONTENT_URI, and
			// that URI is both returned and used for the change notification.
			long _id = database.insert( "myartist", "NULL", cv);
			Uri insertUri = ContentUris.withAppendedId( MyArtistContract.CONTENT_URI, _id);
			getContext().getContentResolver().notifyChange( insertUri, null);
			return insertUri;
		default:
			throw new IllegalArgumentException( "Unknown URI: " + uri);
		}
	}

	@Override
	public int delete( Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		int count;
		switch ( uriMatcher.match( uri)) {
		case 1:
			count = database.delete( "myartist", where, whereArgs);
			if ( count > 0) {
				getContext().getContentResolver().notifyChange( uri, null);
			}
			break;
		case 2:
			String id = uri.getLastPathSegment();
			where = BaseColumns._ID + "=" + id + (!TextUtils.isEmpty( where) ? " AND (" + where + ")" : "");
			count = database.delete( "myartist", where, whereArgs);
			if ( count > 0) {
				getContext().getContentResolver().notifyChange( uri, null);
			}
			break;
		default:
			throw new IllegalArgumentException( "Unknowon URI: " + uri);
		}

		return count;
	}

	@Override
	public int update( Uri uri, ContentValues cv, String selection, String[] selectionArgs) {

		SQLiteDatabase database = dbHelper.getWritableDatabase();
		if ( cv == null) {
			cv = new ContentValues();
		}

		int count;
		switch ( uriMatcher.match( uri)) {
		case 1:
			count = database.update( "myartist", cv, selection, selectionArgs);
			break;
		case 2:
			String id = uri.getLastPathSegment();
			selection = BaseColumns._ID + "=" + id + ( !TextUtils.isEmpty( selection) ? " AND (" + selection + ")" : "");
			count = database.update( "myartist", cv, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException( "Unknown URI: " + uri);
		}

		// Both URI forms notify only when at least one row changed.
		if ( count > 0) {
			getContext().getContentResolver().notifyChange( uri, null);
		}

		return count;
	}
}
