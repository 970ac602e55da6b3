/*
 * Loads artist entries from the device media library through MediaLibraryHelper cursors, turning
 * rows into artist-type MediaParcelables and keeping only artists whose IDs are in
 * AdvertisingHelper.getArtistIds. getAllArtists filters in SQL and attaches section headers, while
 * lookupArtists filters in Java; both go through readArtist, which may consult MyArtistManager for
 * each row. getArtistPlayInfo and getAlvonoArtistId read single-row values by media-library artist
 * ID. registerArtists fills ArtistIdCache with normalized-key to name entries, which
 * AlbumMediaLoader.getAlbumsByArtistNames reads back.
 */
package jp.alvono.android.store.media.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Artists;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.lib.recometalibrary.util.MyLog;
import jp.alvono.android.store.media.ArtistIdCache;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaSectionUtils;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;

public class ArtistMediaLoader extends BaseMediaLoader {

    private static final String TAG = ArtistMediaLoader.class.getSimpleName();

    /**
     * Projection for lookup and registration. It has no alvono_artist_id column, so readArtist
     * gets "" for that value on these rows.
     */
    private static final String[] ARTIST_COLUMNS = new String[] {
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST
    };

    public ArtistMediaLoader(Context context) {
        super(context);
    }

    public List<MediaParcelable> getAllArtists() {
        List<MediaParcelable> artistItems = new ArrayList<MediaParcelable>();
        // Row position in the cursor, compared with the section start positions taken from the
        // extras.
        int i = 0;
        clearLists();

        Cursor c = null;
        try {
            Set<String> artistIds = AdvertisingHelper.getArtistIds(this.context);

            MyLog.d(TAG, "artistIds from tracks" + artistIds.toString());

            // Builds the quoted ID list for the IN clause, e.g. {"5", "9"} gives ('5', '9');
            // triger keeps the comma off the first element.
            boolean triger = true;
            StringBuilder inQueryBuilder = new StringBuilder();
            inQueryBuilder.append("(");
            for (String val : artistIds) {
                if (triger) {
                    inQueryBuilder.append("'").append(val).append("'");
                    triger = false;
                } else {
                    inQueryBuilder.append(", '").append(val).append("'");
                }
            }
            inQueryBuilder.append(")");

            MyLog.d(TAG, "inQuery = " + inQueryBuilder.toString());

            String selection = Artists._ID + " IN " + inQueryBuilder.toString();
            c = MediaLibraryHelper.getArtistCursorFiltered(this.context, null, selection, null);

            if (c != null) {
                Logger.logDebug(TAG, "artistIds count from db: " + c.getCount());

                Bundle extras = c.getExtras();
                ArrayList<Integer> sectionIndexCounts = MediaSectionUtils.getSectionIndexCounts(extras);
                ArrayList<String> sectionIndexTitles = MediaSectionUtils.getSectionIndexTitles(extras);

                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    // Passing true makes readArtist try a name lookup for the my-artist ID,
                    // creating a MyArtistManager for each row.
                    MediaParcelable item = readArtist(c, true);

                    // Same head-of-list consumption as in AlbumMediaLoader: with starts [0, 2] and
                    // titles ["A", "K"], row 0 gets "A" and row 2 gets "K".
                    if (!sectionIndexCounts.isEmpty() && sectionIndexCounts.get(0) == i) {
                        sectionIndexCounts.remove(0);
                        item.setIndexHeader(sectionIndexTitles.get(0));
                        sectionIndexTitles.remove(0);
                    }

                    if (item != null) {
                        artistItems.add(item);
                    }

                    i++;
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return artistItems;
    }

    /**
     * Results are ordered by artist_key. With ARTIST_COLUMNS the AlvoNo ID is "", so
     * readArtist's fallback never applies and the my-artist ID stays "".
     */
    public List<MediaParcelable> lookupArtists(String query) {
        clearLists();
        List<MediaParcelable> artistItems = new ArrayList<MediaParcelable>();

        Cursor c = null;
        try {
            Set<String> artistIds = AdvertisingHelper.getArtistIds(this.context);
            c = MediaLibraryHelper.lookupArtistsAsArtistCursor(this.context, ARTIST_COLUMNS, query, "artist_key ASC");
            if (c != null) {
                c.moveToPosition(-1);

                while (c.moveToNext()) {
                    MediaParcelable item = readArtist(c, false);
                    // The membership test uses the media-library _ID that readArtist stores as the
                    // artist ID, the same kind of ID getAllArtists puts in its IN clause.
                    if (item != null && artistIds.contains(item.getArtistId())) {
                        artistItems.add(item);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return artistItems;
    }

    /**
     * Returns (total play count, AlvoNo artist ID) for one media-library artist ID; with no
     * matching row it returns (0, null), and an empty count string keeps the count at 0.
     */
    public Pair<Integer, String> getArtistPlayInfo(String artistId) {
        String rcArtistId = null;
        int totalPlayCount = 0;
        Cursor c = null;
        try {
            final String where = Artists._ID + "=?";
            final String[] whereValues = new String[] {
                artistId
            };
            final String[] columns = new String[] {
                    "total_play_count", "alvono_artist_id"
            };
            c = MediaLibraryHelper.getArtistCursor(this.context, columns, where, whereValues);
            if (c != null) {
                if (c.moveToFirst()) {
                    rcArtistId = getColumnString(c, "alvono_artist_id");
                    final String countStr = getColumnString(c, "total_play_count");
                    if (!TextUtils.isEmpty(countStr)) {
                        // Integer.valueOf throws NumberFormatException for a count that is not a
                        // decimal integer; the finally block still closes the cursor.
                        totalPlayCount = Integer.valueOf(countStr);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return Pair.create(totalPlayCount, rcArtistId);
    }

    /**
     * Returns the AlvoNo artist ID for one media-library artist ID, or null when no row matches; a
     * cursor without that column yields "" through getColumnString.
     */
    public String getAlvonoArtistId(String artistId) {
        String rcArtistId = null;
        Cursor c = null;
        try {
            final String where = Artists._ID + "=?";
            final String[] whereValues = new String[] {
                artistId
            };
            final String[] columns = new String[] {
                "alvono_artist_id"
            };
            c = MediaLibraryHelper.getArtistCursor(this.context, columns, where, whereValues);
            if (c != null) {
                if (c.moveToFirst()) {
                    rcArtistId = getColumnString(c, "alvono_artist_id");
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return rcArtistId;
    }

    /**
     * The my-artist ID is resolved in order: first from the artist name (only when loadMyArtistId
     * is true), then from the AlvoNo ID if that artist exists, otherwise "".
     */
    private MediaParcelable readArtist(Cursor cursor, boolean loadMyArtistId) {
        String baseArtistId = getColumnString(cursor, Artists._ID);
        String artistName = getColumnString(cursor, Artists.ARTIST);
        String rcArtistId = getColumnString(cursor, "alvono_artist_id");

        // An empty string, not null, means unresolved, and the fallback below tests it with
        // TextUtils.isEmpty.
        String myArtistId = "";
        if (loadMyArtistId) {
            MyArtistManager manager = new MyArtistManager(this.context);

            // アーティスト名から解決可能な場合は、そちらを優先する
            MediaParcelable mediaParcelable = manager.getArtistByName(artistName);
            if (mediaParcelable != null) {
                myArtistId = mediaParcelable.getMyArtistId();
            }
        }

        // アーティストID解決が正しく行なえない場合の特例対応
        if (!TextUtils.isEmpty(rcArtistId) && TextUtils.isEmpty(myArtistId)) {
            // Reached only when the row has a AlvoNo ID and the name lookup gave nothing.
            MyArtistManager myArtistManager = new MyArtistManager(this.context);
            boolean existsArtist = myArtistManager.existsArtist(rcArtistId);
            if (existsArtist) {
                myArtistId = rcArtistId;
            }
        }

        MediaParcelable parcelable = new MediaParcelable();
        // Type 2 marks artist entries, while AlbumMediaLoader uses 0 for albums; the media-library
        // ID and the AlvoNo ID are both stored next to the resolved my-artist ID.
        parcelable.setMediaype(2);
        parcelable.setArtistId(baseArtistId);
        parcelable.setArtistName(artistName);
        parcelable.setMyArtistId(myArtistId);
        parcelable.setRcArtistId(rcArtistId);

        Parcel p = Parcel.obtain();
        parcelable.writeToParcel(p, 0);
        p.setDataPosition(0);
        p.recycle();

        return parcelable;
    }

    /**
     * Walks every artist in the media library and adds its name under its normalized key to
     * ArtistIdCache. An SQLiteException is logged as a warning and ends the walk, and entries
     * already added stay in place.
     */
    public void registerArtists() {
        Cursor c = null;
        try {
            c = MediaLibraryHelper.getAllArtistCursor(this.context, ARTIST_COLUMNS);

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToPosition(-1);
                    while (c.moveToNext()) {
                        String artistName = getColumnString(c, Artists.ARTIST);
                        // The false flag matches the normalizeKey call in
                        // AlbumMediaLoader.getAlbumsByArtistNames, so both sides build the same
                        // key for one name.
                        String artistKey = MediaUtils.normalizeKey(artistName, false);
                        ArtistIdCache.addValue(artistKey, artistName);
                    }
                }
            }
        } catch (SQLiteException e) {
            Logger.logWarningException(TAG, e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
    }

}
