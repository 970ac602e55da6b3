/*
 * Defines the content URI of the artist store and the SQLite helper that creates its single
 * myartist table in myartist.db at schema version 1.
 */
package jp.alvono.android.store.myartist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import jp.alvono.android.store.util.Logger;

public class MyArtistContract {

	public static final Uri CONTENT_URI =
			Uri.parse( "content://jp.alvono.android.store.myartist/myartist");

	public static class DatabaseHelper extends SQLiteOpenHelper {


		public DatabaseHelper( Context context) {
			super( context, "myartist.db", null, 1);
		}

		@Override
		public void onCreate( SQLiteDatabase db) {
			Logger.logDebug( "MyArtistDatabase", "create myartist database");

			// _id is an integer primary key, so it aliases the SQLite rowid that insert returns;
			// name is the only column that must be non-null.
			db.execSQL( "create table myartist ("
					+ BaseColumns._ID + " integer primary key, "
					+ "artist_id text, "
					+ "name text not null, "
					+ "name_kana text, "
					+ "name_en text, "
					+ "label text, "
					+ "label_code text, "
					+ "copyright text, "
					+ "label_artist_no text, "
					+ "exceptional_artist_flag text, "
					+ "profile text, "
					+ "link_detail text, "
					+ "link_tracks text, "
					+ "link_albums text, "
					+ "link_photo text, "
					+ "name_search text"
					+ ")"
					);
		}

		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards every stored row before the table is recreated.
			db.execSQL( "drop table if exists myartist;");
			onCreate( db);
		}

	}
}
