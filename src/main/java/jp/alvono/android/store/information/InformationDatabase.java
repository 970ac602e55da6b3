/*
 * Defines the notice table's content URI, column names, MIME types and URI match codes, plus the
 * SQLiteOpenHelper that creates and migrates that table. The provider uses the helper for storage,
 * while the loader builds its selections and ContentValues from the column constants.
 */
package jp.alvono.android.store.information;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import jp.alvono.android.store.util.Logger;

public class InformationDatabase {

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ Information.AUTHORITY + '/' + Information.TABLE_NAME);

	public static class Information implements BaseColumns {
		public static final String AUTHORITY = "jp.alvono.android.store.information";

		public static final String TABLE_NAME = "information";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.recoplus.information";

		public static final String ITEM_CONTENT_TYPE = "vnd.android.cursor.item/vnd.recoplus.information";

		public static final String INFORMATION_ID = "information_id";

		public static final String OPERATE = "operate";

		public static final String TYPE = "type";

		public static final String TITLE = "title";

		public static final String BODY_KIND = "body_kind";

		public static final String BODY = "body";

		public static final String SECRET = "secret";

		public static final String SEND_DATE = "send_date";

		public static final String END_DATE = "end_date";

		public static final String MARKED_AS_READ = "marked_as_read";

		public static final String HOME_HOME = "home";

		/**
		 * The provider maps the _count column to this expression, so a query that requests _count
		 * returns one row holding the number of matching rows.
		 */
		public static final String COUNT = "count(*) AS _count";

		/**
		 * Match codes the provider's UriMatcher returns for the collection URI and for a
		 * single-row URI.
		 */
		public static final int INFORMATIONS = 1;

		public static final int INFORMATION_ITEM = 2;
	}

	static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "information.db";

		private static final int DATABASE_VERSION = 3;


		public DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// _id is the local row key, while information_id is the server's identifier and has no
			// uniqueness constraint, so several rows may share one.
			final String createTableSql = "create table "
					+ Information.TABLE_NAME + " ("
					+ Information._ID + " integer primary key, "
					+ Information.INFORMATION_ID + " text, "
					+ Information.OPERATE + " integer, "
					+ Information.TYPE + " integer, "
					+ Information.TITLE + " text, "
					+ Information.BODY_KIND + " text, "
					+ Information.BODY + " text, "
					+ Information.SECRET + " text, "
					+ Information.SEND_DATE + " integer, "
					+ Information.END_DATE + " integer, "
					+ Information.MARKED_AS_READ + " integer, "
					+ Information.HOME_HOME + " integer"
					+ ')';

			Logger.logDebug("InformationDatabase", "create information database.");

			db.execSQL(createTableSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.logInfo("InformationDatabase", "upgrade information database " + oldVersion + " to " + newVersion + ".");
			// Only the step from version 2 to 3 is migrated in place, by adding the home column,
			// which stays NULL in existing rows. Any other pair of versions drops the table and
			// recreates it, which discards all stored notices and their read state.
			if (newVersion == 3 && oldVersion == 2) {
				final String alterTableSql = "ALTER TABLE " + Information.TABLE_NAME + " ADD COLUMN " + Information.HOME_HOME + " integer;";
				db.execSQL(alterTableSql);
			} else {
				final String dropTableSql = "drop table if exists "
						+ Information.TABLE_NAME + ';';

				db.execSQL(dropTableSql);

				onCreate(db);
			}
		}
	}
}
