/*
 * Holds the Context and ContentResolver shared by the media loaders and gives them two helpers:
 * clearLists, which subclass query methods call first, and getColumnString, which reads a cursor
 * column by name and yields "" when that column is not in the cursor.
 */
package jp.alvono.android.store.media.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.media.MediaParcelable;

public class BaseMediaLoader {

    private static final String TAG = BaseMediaLoader.class.getSimpleName();

    protected Context context;

    protected ContentResolver contentResolver;

    /**
     * Per-type lists emptied by clearLists; the subclasses here return their own local lists,
     * which hide artistItems and albumItems by name.
     */
    protected List<MediaParcelable> trackItems = new ArrayList<MediaParcelable>();

    protected List<MediaParcelable> artistItems = new ArrayList<MediaParcelable>();

    protected List<MediaParcelable> albumItems = new ArrayList<MediaParcelable>();

    protected List<MediaParcelable> genreItems = new ArrayList<MediaParcelable>();

    protected List<MediaParcelable> playlistItems = new ArrayList<MediaParcelable>();

    public BaseMediaLoader(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    protected void clearLists() {
        trackItems.clear();
        artistItems.clear();
        albumItems.clear();
        genreItems.clear();
        playlistItems.clear();
    }

    protected String getColumnString(final Cursor cursor, String columnName) {
        String value = null;
        int columnIndex = cursor.getColumnIndex(columnName);
        // A missing column gives "", so callers reading from narrow projections get empty values
        // instead of an exception; a present column returns whatever Cursor.getString returns.
        if (columnIndex != -1) {
            value = cursor.getString(columnIndex);
        } else {
            value = "";
        }
        return value;
    }

}
