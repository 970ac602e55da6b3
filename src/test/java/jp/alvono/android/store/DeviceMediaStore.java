/*
 * Serves a fake media-store content provider for tests, holding one audio row and recording the
 * last update written to it. Tests set path before the code under test queries, because every row
 * reads its data column from it, and read updated after that code writes back.
 */
package jp.alvono.android.store;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** For the tests: the device's media store, which knows one audio file flagged as a ringtone (a library song). */
public class DeviceMediaStore extends ContentProvider {
    /**
     * The file path returned in the _data column. It is static, so it carries over from one test
     * to the next until a test sets it again.
     */
    public static String path;
    public static ContentValues updated;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection != null ? projection : new String[] {"_id", "_data", "title", "title_key"};
        MatrixCursor c = new MatrixCursor(columns);
        if (uri.getPath().startsWith("/external/audio/media")) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Every requested column other than _id and _data gets the same title text, so a
                // projection of title and title_key returns identical values.
                row[i] = "_id".equals(columns[i]) ? "42" : "_data".equals(columns[i]) ? path : "Morning";
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/x-wav";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Keeps only the latest values, whatever the URI or selection, and always reports one row
        // changed.
        updated = values;
        return 1;
    }
}
