package jp.alvono.android.store.provider.news;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

import jp.alvono.android.store.util.Logger;

/**
 * Provider for artist news, albums and musics stored in store_news.db under the authority
 * jp.alvono.android.store.news.
 */
public class StoreNewsProvider extends ContentProvider {
	private static final UriMatcher uriMatcher;
	private static HashMap<String, String> newsProjectionMap;
	private static HashMap<String, String> albumsProjectionMap;
	private static HashMap<String, String> musicsProjectionMap;
	private NewsDatabaseHelper databaseHelper;
	
	private static HashMap<Integer, String> tableNames;
	private static HashMap<Integer, String> idColumns;
	
	static{
		// Even codes address a whole table. Odd codes address one row, with its numeric id as the
		// second path segment. tableNames and idColumns are keyed by these codes.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("jp.alvono.android.store.news", "artistsnews", 
				0);
		uriMatcher.addURI("jp.alvono.android.store.news", "artistsnews/#", 
				1);
		uriMatcher.addURI("jp.alvono.android.store.news", "artistsalbums",
				2);
		uriMatcher.addURI("jp.alvono.android.store.news", "artistsalbums/#",
				3);
		uriMatcher.addURI("jp.alvono.android.store.news", "artistsmusics",
				4);
		uriMatcher.addURI("jp.alvono.android.store.news", "artistsmusics/#",
				5);
	}
	
	static {
		newsProjectionMap = new HashMap<String, String>();
		newsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		newsProjectionMap.put("artist_id", "artist_id");
		newsProjectionMap.put("artist_name", "artist_name");
		newsProjectionMap.put("news_id", "news_id");
		newsProjectionMap.put("news_title", "news_title");
		newsProjectionMap.put("news_photo", "news_photo");
		newsProjectionMap.put("news_description", "news_description");
		newsProjectionMap.put("news_datetime", "news_datetime");
		albumsProjectionMap = new HashMap<String, String>();
		albumsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		albumsProjectionMap.put("artist_id", "artist_id");
		albumsProjectionMap.put("album_id", "album_id");
		albumsProjectionMap.put("album_title_ja", "album_title_ja");
		albumsProjectionMap.put("album_title_kana", "album_title_kana");
		albumsProjectionMap.put("album_title_en", "album_title_en");
		albumsProjectionMap.put("album_artist", "album_artist");
		albumsProjectionMap.put("album_comment", "album_comment");
		albumsProjectionMap.put("album_photo", "album_photo");
		albumsProjectionMap.put("album_price_include", "album_price_include");
		albumsProjectionMap.put("album_track_count", "album_track_count");
		musicsProjectionMap = new HashMap<String, String>();
		musicsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		musicsProjectionMap.put("artist_id", "artist_id");
		musicsProjectionMap.put("music_id", "music_id");
		musicsProjectionMap.put("music_title_ja", "music_title_ja");
		musicsProjectionMap.put("music_title_kana", "music_title_kana");
		musicsProjectionMap.put("music_title_en", "music_title_en");
		musicsProjectionMap.put("artist", "artist");
		musicsProjectionMap.put("music_photo", "music_photo");
		musicsProjectionMap.put("comment", "comment");
		tableNames = new HashMap<Integer, String>();
		tableNames.put(0, "artists_news");
		tableNames.put(1, "artists_news");
		tableNames.put(2, "artists_albums");
		tableNames.put(3, "artists_albums");
		tableNames.put(4, "artists_musics");
		tableNames.put(5, "artists_musics");
		//Id columns
		idColumns = new HashMap<Integer, String>();
		// Only row codes 1, 3 and 5 have an id column. A table code yields null, which is how
		// query and appendSelection tell row URIs from table URIs.
		idColumns.put(1, BaseColumns._ID);
		idColumns.put(3, BaseColumns._ID);
		idColumns.put(5, BaseColumns._ID);
	}
	
	@Override
	public boolean onCreate() {
		databaseHelper = new NewsDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Returns rows of the artist news, albums or musics table depending on the URI used.
	 * 
	 * @param uri	The URI used in the query
	 * @param projection	A list of the field names to query
	 * @param where	The part of the SQL query statement that begins with WHERE
	 * @param whereArgs	?'d values in the where statement to be replaced when compiled into a prepared statement
	 * @param sortOrder	How to order the rows
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String where,
			String[] whereArgs, String sortOrder) {
		// Returns null instead of throwing when the URI is unknown or SQLite fails, so callers
		// must check for null. The IllegalArgumentException thrown below is caught here.
		Cursor cursor = null;
		
		try{
			SQLiteDatabase database = databaseHelper.getReadableDatabase();
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			
			int matchedUri = uriMatcher.match(uri);
			
			if(matchedUri == UriMatcher.NO_MATCH){
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			
			queryBuilder.setTables(tableNames.get(matchedUri));
			
			//If this is a row query, limit the result set to the passed in row
			String rowID = idColumns.get(matchedUri);
			if(rowID != null){
				// appendSelection adds the same id condition to the selection. Both are ANDed, so
				// the result equals a single check.
				queryBuilder.appendWhere(rowID + "=" + uri.getPathSegments().get(1));
			}
			
			switch(matchedUri){
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				break;
			default:
				throw new UnsupportedOperationException("Unknown URI " + uri);
			}
			
			// No group-by or having clause is used; only the caller's selection, arguments and
			// sort order pass through.
			cursor = queryBuilder.query(database, projection, appendSelection(uri, where), 
					whereArgs, null, null, sortOrder);
			if(cursor != null){
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			}
		} catch(SQLiteException e){
			Logger.logWarningException("StoreNewsProvider", e);
		} catch(IllegalArgumentException e){
			Logger.logWarningException("StoreNewsProvider", e);
		}
		
		return cursor;
	}

	/**
	 * Returns the where statement to be used in select, update, and delete operations,
	 * limited to the row ID when the URI points to a single row
	 * 
	 * @param uri	The URI to add to the where statement
	 * @param selection	The user-defined part of the SQL query statement
	 */
	private String appendSelection(Uri uri, String selection) {
		// For a row URI, the caller's selection is wrapped in parentheses after the id. For
		// example, artistsnews/7 with "news_id=?" gives "_id=7 AND (news_id=?)", so an OR in the
		// selection cannot widen the result beyond that row. Table URIs return the selection
		// unchanged, which may be null.
		int matchedUri = uriMatcher.match(uri);
		
		//Stock part of the where statement
		String rowID = idColumns.get(matchedUri);
		if(rowID != null){
			String rowNumber = uri.getPathSegments().get(1);
			
			//Append additional criteria from the query string if present
			selection = rowID + "=" + rowNumber + (!TextUtils.isEmpty(selection) ?
					" AND (" + selection + ")" : "");
		}
		
		return selection;
	}

	//Returns the MIME type of the data at the given URI
	@Override
	public String getType(Uri uri) {
		String type;
		
		// Table codes get dir types and row codes get item types. An unknown URI throws here,
		// unlike query, which returns null.
		switch(uriMatcher.match(uri)){
		case 0:
			type = "vnd.android.cursor.dir/vnd.alvono.android.store.news.artistsnews";
			break;
		case 1:
			type = "vnd.android.cursor.item/vnd.alvono.android.store.news.artistsnews";
			break;
		case 2:
			type = "vnd.android.cursor.dir/vnd.alvono.android.store.news.artistsalbums";
			break;
		case 3:
			type = "vnd.android.cursor.item/vnd.alvono.android.store.news.artistsalbums";
			break;
		case 4:
			type = "vnd.android.cursor.dir/vnd.alvono.android.store.news.artistsmusics";
			break;
		case 5:
			type = "vnd.android.cursor.item/vnd.alvono.android.store.news.artistsmusics";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		return type;
	}

	/**
	 * Inserts a row with the passed in values into the table matching the URI
	 * 
	 * @param uri	The URI into which information will be inserted
	 * @param values	A hashmap of the field names to be populated
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int matchedUri = uriMatcher.match(uri);
		
		if(matchedUri == UriMatcher.NO_MATCH){
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		//Insert new entry into the given table
		SQLiteDatabase sqlDatabase = databaseHelper.getWritableDatabase();
		// The table comes from the code even for a row URI. The id in that URI is ignored, and the
		// new id is appended after it.
		long rowID = sqlDatabase.insert(tableNames.get(matchedUri), "NULL", values);
		
		// SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so any id
		// of 0 or less is reported as SQLException.
		if(rowID > 0){
			Uri insertUri = ContentUris.withAppendedId(uri, rowID);
			getContext().getContentResolver().notifyChange(uri, null);
			return insertUri;
		}
		
		throw new SQLException("Failed to insert row into" + uri);
	}

	/**
	 * Deletes rows from a specified table
	 * 
	 * @param uri	The URI of the table to delete from
	 * @param where	The part of the SQL query statement that begins with WHERE
	 * @param whereArgs	The arguments to be provided to the where statement
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		//Get the table to be run through the query
		int matchedUri = uriMatcher.match(uri);
		
		//Abort if there is no URI in the database that matches
		if(matchedUri == UriMatcher.NO_MATCH){
			// An unknown URI deletes nothing and returns 0, whereas insert and update throw.
			return 0;
		}
		
		SQLiteDatabase sqlDatabase = null;
		int rowsDeleted = 0;
		
		try{
			sqlDatabase = databaseHelper.getWritableDatabase();
			rowsDeleted = sqlDatabase.delete(tableNames.get(matchedUri), appendSelection(uri, where), whereArgs);
		} catch(Exception e){
			// Any failure returns 0 and skips the change notification.
			return rowsDeleted;
		}
		
		//Notify ContentResolver of any changes
		getContext().getContentResolver().notifyChange(uri, null);
		
		return rowsDeleted;
	}

	/**
	 * Updates information in the data store for passed-in values
	 * 
	 * @param uri	The URI to update record into
	 * @param values	A hashmap of the field names to update
	 * @param where	The part of the SQL query statement that begins with WHERE
	 * @param whereArgs	The arguments to be provided to the where statement
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int matchedUri = uriMatcher.match(uri);
		
		if(matchedUri == UriMatcher.NO_MATCH){
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase sqlDatabase = null;
		// Holds the number of updated rows.
		int rowsDeleted = 0;
		
		try{
			//Update properties of selected tables
			sqlDatabase = databaseHelper.getWritableDatabase();
			rowsDeleted = sqlDatabase.update(tableNames.get(matchedUri), values, appendSelection(uri, where), whereArgs);
			
			//Notify ContentResolver of any changes
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (SQLException e){
			// Rethrown with the URI in the message; the caught exception is not attached as the
			// cause.
			throw new SQLException("Failed to update row into" + uri);
		}
		
		return rowsDeleted;
	}
	
	public static class NewsDatabaseHelper extends SQLiteOpenHelper{
		private final Context context;

		public NewsDatabaseHelper(Context context) {
			// Schema version 1. onUpgrade does nothing, so raising the version leaves existing
			// tables as they are.
			super(context, "store_news.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			createArtistsNewsTable(database);
			createArtistsAlbumsTable(database);
			createArtistsMusicsTable(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {}
		
		private void createArtistsNewsTable(SQLiteDatabase db){
			String sql = "CREATE TABLE artists_news (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"artist_id INTEGER, " +
					"artist_name TEXT, " + 
					"news_id INTEGER, " +
					"news_title TEXT, " + 
					"news_photo TEXT, " +
					"news_description TEXT, " + 
					"news_datetime  INTEGER DEFAULT 0 " + 
			");";
			db.execSQL(sql);
		}
		
		private void createArtistsAlbumsTable(SQLiteDatabase db){
			String sql = "CREATE TABLE artists_albums (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"artist_id INTEGER, " + 
					"album_id INTEGER, " + 
					"album_title_ja TEXT, " +
					"album_title_kana TEXT, " + 
					"album_title_en TEXT, " + 
					"album_artist TEXT, " +
					"album_photo TEXT, " +
					"album_comment TEXT, " + 
					"album_price_include TEXT, " +
					"album_track_count  INTEGER DEFAULT 0 " +
			");";
			db.execSQL(sql);
		}
		
		private void createArtistsMusicsTable(SQLiteDatabase db){
			String sql = "CREATE TABLE artists_musics (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"artist_id INTEGER, " + 
					"music_id INTEGER, " + 
					"music_title_ja TEXT, " + 
					"music_title_kana TEXT, " +
					"music_title_en TEXT, " +
					"artist TEXT, " +
					"music_photo TEXT, " + 
					"comment  TEXT " +
			");";
			db.execSQL(sql);
		}
	}
}
