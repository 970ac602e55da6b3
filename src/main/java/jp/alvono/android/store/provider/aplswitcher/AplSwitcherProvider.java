/*
 * Keeps rows of branch, commit id and commit log in one SQLite table, gitinfo, and serves them
 * through one content URI. onCreate opens a writable database that every other method then uses,
 * so it must run first. insert tries a plain insert. When SQLite rejects that insert with a
 * constraint error, it falls back to this provider's own update, keyed by the id column. query,
 * update and delete act on the whole table, filtered only by the caller's selection, and each
 * writing path notifies observers afterwards.
 */
package jp.alvono.android.store.provider.aplswitcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

import jp.alvono.android.store.util.Logger;

/**
 * git情報を保持するContentProviderです。
 */
public class AplSwitcherProvider extends ContentProvider {

    private static final String TAG = AplSwitcherProvider.class.getSimpleName();

    /**
     * insert appends the row id to this base for its notification and return value; for example,
     * id 5 gives .../gitinfo/5.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://jp.alvono.android.store.aplswitcher/gitinfo");

    /**
     * git情報の_id
     */
    private static final String _ID = "id";

    /**
     * The table path and any one-segment path below it both map to code 1. A URI like gitinfo/abc
     * passes the match check, but it does not narrow query, update or delete to one row.
     */
    static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("jp.alvono.android.store.aplswitcher", "gitinfo",
                1);
        uriMatcher.addURI("jp.alvono.android.store.aplswitcher",
                "gitinfo/*", 1);
    }

    /**
     * Opened once in onCreate and shared by every CRUD method; it stays null until onCreate has
     * run.
     */
    private SQLiteDatabase database;
    private static HashMap<String, String> projectionMap;

    /**
     * 初期化項目作成
     * @return
     *         <ul>
     *         <li>true：OK</li>
     *         <li>false：NG</li>
     *         </ul>
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        AplSwitcherDbHelper dbHelper = new AplSwitcherDbHelper(context);

        // The first open creates the file and runs AplSwitcherDbHelper.onCreate to build the
        // table.
        database = dbHelper.getWritableDatabase();
        return database == null ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        String orderBy = "";

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("gitinfo");

        switch (uriMatcher.match(uri)) {
            case 1:
                queryBuilder.setProjectionMap(projectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A null order and an empty order both fall back to sorting by id; for example, sortOrder
        // "" becomes ORDER BY id.
        if (sortOrder == null || sortOrder.isEmpty()) {

            orderBy = _ID;
        } else {

            orderBy = sortOrder;
        }

        Cursor cursor = queryBuilder.query(database, projection, selection,
                selectionArgs, null, null, orderBy);

        // Ties the cursor to the request URI, so notifyChange calls from the writing methods reach
        // its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {

        // Every matched URI, including gitinfo/x, reports the directory type.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.alvono.store.gitinfo";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * データを追加します。
     * @param uri
     *            　データ追加を行う際に使う URI
     * @param values
     *            　追加したデータの値
     * @return　id 追加を行ったデータの Uri（通知用に使う）
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // values must hold a numeric id. It is the conflict key here, and it is read back below to
        // build the returned URI.
        insertOrUpdateById(database, uri, "gitinfo", values, _ID);

        Uri _uri = ContentUris.withAppendedId(CONTENT_URI,
                values.getAsLong(_ID));

        getContext().getContentResolver().notifyChange(_uri, null);

        return _uri;
    }

    /**
     * データを削除します。
     * @param uri
     *            　データ削除を行う際に使う URI
     * @param selection
     *            　URI に加えられる where 句
     * @param selectionArgs
     *            　制限句を特定するイメージです
     * @return count
     */

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                count = database.delete("gitinfo", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * テーブルを更新します。
     * @param uri
     *            　データ更新を行う際に使う URI
     * @param values
     *            　更新するデータの値
     * @param selection
     *            　URI に加えられる where 句
     * @param selectionArgs
     *            制限句を特定するイメージです
     * @return　count
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        // As with delete, a null selection applies to every row.
        switch (uriMatcher.match(uri)) {
            case 1:
                count = database.update("gitinfo", values, selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * git情報のテーブルを管理するDBヘルパー
     */
    private static class AplSwitcherDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "aplswitcher.db";
        private static final int DATABASE_VERSION = 1;
        /**
         * id INTEGER PRIMARY KEY aliases the rowid, so inserting an existing id raises the
         * constraint error that insertOrUpdateById relies on. The NOT NULL text columns raise the
         * same error when a value is missing.
         */
        private static final String CREATE_TABLE = " CREATE TABLE gitinfo"
                + " (id INTEGER PRIMARY KEY, branch TEXT NOT NULL, commit_id TEXT NOT NULL, commit_log TEXT NOT NULL)";

        private static final String DROP_TABLE =
                "DROP TABLE IF EXISTS gitinfo";

        AplSwitcherDbHelper(Context context) {
            // Raising DATABASE_VERSION triggers onUpgrade, which drops the table and its rows.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            Logger.logDebug(TAG, "Create DB = " + CREATE_TABLE);

            // Errors here are only logged and are not rethrown.
            try {
                database.execSQL(CREATE_TABLE);
            } catch (Exception e) {
                Logger.logErrorException(TAG , e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion,
                              int newVersion) {
            // There is no migration: rows are discarded and the table is rebuilt with the current
            // schema.
            database.execSQL(DROP_TABLE);
            onCreate(database);
        }
    }

    /**
     * 既存のアイテムがある場合は更新処理 そうでない場合は、新規追加を行う。
     * @param database
     * @param uri
     * @param tableName
     * @param values
     * @param keyColumn
     * @throws SQLException
     */
    private void insertOrUpdateById(SQLiteDatabase database,
                                    Uri uri, String tableName, ContentValues values, String keyColumn)
            throws SQLException {
        Logger.logDebug(TAG, "insertOrUpdateById");
        try {

            // 新規の場合追加を行う
            database.insertOrThrow(tableName, null, values);
        } catch (SQLiteConstraintException e) {
            // 新規でない場合は内容を更新する
            Logger.logDebug(TAG, "update because existed");

            // Goes through this provider's update, which also checks the URI and notifies
            // observers. For example, id 5 gives the selection id=? with the argument "5".
            int updateCount = update(uri, values, keyColumn + "=?",
                    new String[] { values.getAsString(keyColumn) });

            // No row has that id, for example a new id that failed only a NOT NULL check, so the
            // original constraint error is rethrown.
            if (updateCount == 0) {

                throw e;
            }
        }

    }

}
