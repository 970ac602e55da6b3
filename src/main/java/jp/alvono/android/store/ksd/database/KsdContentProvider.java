/*
 * Serves the right table to ContentResolver callers: each method matches the URI against the table
 * path or the table path plus a numeric id, runs the matching SQLiteDatabase call, and reports
 * changes to observers. Item URIs become an _id condition ANDed with any caller selection. Writes
 * notify only when rows changed, and query registers its cursor on the requested URI so those
 * notifications reach it. The helper is built in onCreate and kept in a static field that every
 * other method reads.
 */
package jp.alvono.android.store.ksd.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * KSDの情報のDB操作を提供するプロバイダクラスです.
 */
public class KsdContentProvider extends ContentProvider {

    /**
     * KSDのデータベースへのアクセスに使用するヘルパーオブジェクト.
     */
    private static KsdDatabaseHelper dbHelper;
    /**
     * データベースへアクセスするためのURIからコードを作成するためのUriMatcher オブジェクト.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * URIの設定を行います.
     */
    static {
        uriMatcher.addURI(KsdContract.CONTRACT_URI.getAuthority(),
                KsdContract.RightTable.RIGHT_CONTRACT_PATH, KsdContract.RightTable.ROUTE_DIR);
        // The # wildcard matches only digits, so right/12 gives ROUTE_ITEM, while right/abc
        // matches nothing and every method throws for it.
        uriMatcher.addURI(KsdContract.CONTRACT_URI.getAuthority(),
                KsdContract.RightTable.RIGHT_ITEM_CONTRACT_PATH,
                KsdContract.RightTable.ROUTE_ITEM);
    }

    @Override
    public boolean onCreate() {
        // Static, so provider instances in one process share the last helper made here; the other
        // methods rely on onCreate having run.
        dbHelper = new KsdDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        final String contentType;
        switch (uriMatcher.match(uri)) {
            case KsdContract.RightTable.ROUTE_DIR:
                contentType = KsdContract.RightTable.RIGHT_TYPE_DIR;
                break;
            case KsdContract.RightTable.ROUTE_ITEM:
                contentType = KsdContract.RightTable.RIGHT_TYPE_ITEM;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (null == initialValues) {
            throw new IllegalArgumentException("initialValues is null.");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // DB処理
        Uri ret = null;
        long id;
        // Only the table URI accepts inserts; an item URI such as right/5 reaches the default
        // branch and throws.
        switch (uriMatcher.match(uri)) {
            case KsdContract.RightTable.ROUTE_DIR:
                // product_id is the null-column hack: with empty values, SQLite is given an
                // explicit NULL for it so a row can still be written.
                id = db.insert(KsdContract.RightTable.RIGHT_TABLE_NAME,
                        KsdContract.RightTable.RIGHT_PRODUCT_ID, initialValues);
                // insert returns -1 on failure, leaving ret null with no notification; otherwise
                // the id is appended, e.g. right with id 7 gives right/7.
                if (0 < id) {
                    ret = ContentUris
                            .withAppendedId(uri, id);
                    getContext().getContentResolver().notifyChange(ret, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ret;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] initialValues) {
        if (null == initialValues) {
            throw new IllegalArgumentException("initialValues is null.");
        }
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // DB処理
        long id;

        // One transaction covers the whole batch, so it is committed once rather than once per
        // row.
        db.beginTransaction();
        try {
            switch (uriMatcher.match(uri)) {
                case KsdContract.RightTable.ROUTE_DIR:
                    for (ContentValues values : initialValues) {
                        id = db.insert(KsdContract.RightTable.RIGHT_TABLE_NAME,
                                KsdContract.RightTable.RIGHT_PRODUCT_ID, values);
                        // A row whose insert returns -1 is not counted, but the loop goes on and
                        // the other rows are still committed.
                        if (0 < id) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                    break;
                default:
                    // Throwing here skips setTransactionSuccessful, so the finally block's
                    // endTransaction rolls the transaction back.
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } finally {
            db.endTransaction();
        }

        // A single notification on the URI passed in covers the batch; none is sent when nothing
        // was inserted.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // DB処理
        int ret;
        switch (uriMatcher.match(uri)) {
            case KsdContract.RightTable.ROUTE_DIR:
                ret = db.update(KsdContract.RightTable.RIGHT_TABLE_NAME, values, selection,
                        selectionArgs);
                break;
            case KsdContract.RightTable.ROUTE_ITEM:
                ret = db.update(
                        KsdContract.RightTable.RIGHT_TABLE_NAME,
                        values,
                        KsdContract.RightTable.RIGHT_ID + "=" + uri.getLastPathSegment() +
                                (TextUtils.isEmpty(selection) ? "" : " AND ("
                                        + selection + ')'), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers hear of the change only when at least one row was updated, on the URI as
        // called.
        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // DB処理
        int ret;
        switch (uriMatcher.match(uri)) {
            case KsdContract.RightTable.ROUTE_DIR:
                // With a null selection this deletes every row of the table.
                ret = db.delete(KsdContract.RightTable.RIGHT_TABLE_NAME, selection, selectionArgs);
                break;
            case KsdContract.RightTable.ROUTE_ITEM:
                ret = db.delete(
                        KsdContract.RightTable.RIGHT_TABLE_NAME,
                        KsdContract.RightTable.RIGHT_ID + "=" + uri.getLastPathSegment() +
                                (TextUtils.isEmpty(selection) ? "" : " AND ("
                                        + selection + ')'), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // DB処理
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case KsdContract.RightTable.ROUTE_DIR:
                cursor = db.query(KsdContract.RightTable.RIGHT_TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case KsdContract.RightTable.ROUTE_ITEM:
                cursor = db.query(KsdContract.RightTable.RIGHT_TABLE_NAME, projection,
                        KsdContract.RightTable.RIGHT_ID + "=" + uri.getLastPathSegment()
                                + (TextUtils.isEmpty(selection) ? "" : " AND ("
                                        + selection + ')'), selectionArgs, null, null,
                        sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (cursor != null) {
            // A later notifyChange on this URI from the write methods marks the cursor's data as
            // changed for whoever observes it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }
}
