/*
 * Loads album entries from the device media library through MediaLibraryHelper cursors and turns
 * each row into a MediaParcelable, keeping only albums whose IDs are in
 * AdvertisingHelper.getAlbumIds. getAllAlbums applies that ID set in the SQL selection and
 * attaches section index headers, while getArtistAlbums and searchAlbums apply it in Java as they
 * iterate. getAlbumsByArtistNames instead matches album_artist against values cached in
 * ArtistIdCache. Each query method builds a fresh local result list and closes its cursor in a
 * finally block.
 */
package jp.alvono.android.store.media.cache;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;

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
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.media.MediaParcelable;

public class AlbumMediaLoader extends BaseMediaLoader {

    private static final String TAG = AlbumMediaLoader.class.getSimpleName();

    /**
     * Projection for the name-based queries; it has no album_artist_id column, so readAlbum sets
     * the artist ID to "" for rows read through it.
     */
    private static final String[] ALBUM_COLUMNS = new String[] {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            "album_artist",
            "album_art"
    };

    public AlbumMediaLoader(Context context) {
        super(context);
    }

    public List<MediaParcelable> getAllAlbums() {
        List<MediaParcelable> albumItems = new ArrayList<MediaParcelable>();
        // Row position within the cursor, advanced for every row, used to match the section start
        // positions below.
        int i = 0;
        clearLists();

        Cursor c = null;
        try {
            Set<String> albumIds = AdvertisingHelper.getAlbumIds(this.context);

            MyLog.d(TAG, "albumIds from tracks" + albumIds.toString());

            boolean triger = true;
            // Joins the IDs into a quoted SQL list, e.g. {"12", "34"} becomes ('12', '34'); triger
            // marks the first element so only the later ones get a leading comma.
            StringBuilder inQueryBuilder = new StringBuilder();
            inQueryBuilder.append("(");
            for (String val : albumIds) {
                if (triger) {
                    inQueryBuilder.append("'").append(val).append("'");
                    triger = false;
                } else {
                    inQueryBuilder.append(", '").append(val).append("'");
                }
            }
            inQueryBuilder.append(")");

            MyLog.d(TAG, "inQuery = " + inQueryBuilder.toString());

            String selection = Albums._ID + " IN " + inQueryBuilder.toString();
            c = MediaLibraryHelper.getAlbumCursorFiltered(this.context, null, selection, null);

            if (c != null) {
                Logger.logDebug(TAG, "albumIds count from db: " + c.getCount());

                Bundle extras = c.getExtras();
                // Section data comes from the cursor's extras and the two lists are consumed in
                // step: each count value is compared with the row position, and the title at the
                // same index becomes that row's header.
                ArrayList<Integer> sectionIndexCounts = MediaSectionUtils.getSectionIndexCounts(extras);
                ArrayList<String> sectionIndexTitles = MediaSectionUtils.getSectionIndexTitles(extras);

                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    MediaParcelable item = readAlbum(c);

                    // Consumes the head of both lists when the current row position equals the
                    // next section start, e.g. starts [0, 3] with titles ["A", "B"] put "A" on row
                    // 0 and "B" on row 3, and rows in between get no header.
                    if (!sectionIndexCounts.isEmpty() && sectionIndexCounts.get(0) == i) {
                        sectionIndexCounts.remove(0);
                        item.setIndexHeader(sectionIndexTitles.get(0));
                        sectionIndexTitles.remove(0);
                    }

                    if (item != null) {
                        albumItems.add(item);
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

        return albumItems;
    }

    /**
     * Returns the albums of one artist from the media library, keeping only those whose ID is in
     * the advertising album set; unlike getAllAlbums it sets no section headers.
     */
    public List<MediaParcelable> getArtistAlbums(long artistId) {
        List<MediaParcelable> albumItems = new ArrayList<MediaParcelable>();
        clearLists();

        Cursor c = null;
        try {
            Set<String> albumIds = AdvertisingHelper.getAlbumIds(this.context);
            c = MediaLibraryHelper.getArtistAlbumCursor(this.context, null, artistId);
            if (c != null) {
                c.moveToPosition(-1);

                while (c.moveToNext()) {
                    MediaParcelable item = readAlbum(c);
                    if (item != null && albumIds.contains(item.getAlbumId()))
                        albumItems.add(item);
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return albumItems;
    }

    /**
     * Looks up every value cached for the artist's normalized key and returns all albums whose
     * album_artist equals one of them; a key with null or no values returns an empty list before
     * any query runs or lists are cleared.
     */
    public List<MediaParcelable> getAlbumsByArtistNames(String artistName) {
        List<MediaParcelable> items = new ArrayList<MediaParcelable>();
        // Normalized with the same call ArtistMediaLoader.registerArtists uses when it stores
        // artist names in ArtistIdCache, so a name registered there finds its entry here.
        String artistKey = MediaUtils.normalizeKey(artistName, false);
        final ArrayList<String> artistIds = ArtistIdCache.getValues(artistKey);

        if(artistIds == null || artistIds.size() == 0) {
            return items;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("album_artist");
        builder.append(" in (");
        // Builds one placeholder per value, e.g. three values give "album_artist in (?,?,?)", and
        // the values are bound as arguments in the same order.
        for (int i = 0; i < artistIds.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append("?");
        }
        builder.append(")");

        clearLists();
        String[] builderArgs = artistIds.toArray(new String[artistIds.size()]);

        Cursor c = null;
        try {
            c = MediaLibraryHelper.getAlbumCursor(this.context, ALBUM_COLUMNS, builder.toString(), builderArgs, null);
            if (c != null) {
                c.moveToPosition(-1);

                while (c.moveToNext()) {
                    MediaParcelable item = readAlbum(c);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return items;
    }

    public List<MediaParcelable> searchAlbums(String query) {
        Cursor c = null;

        clearLists();
        List<MediaParcelable> albumItems = new ArrayList<MediaParcelable>();

        // Matches the album title against the query as typed and against its katakana and hiragana
        // forms, e.g. "abc" becomes the pattern "%abc%"; results are then limited to the
        // advertising album set.
        String selection = Albums.ALBUM + " like ? or " + Albums.ALBUM + " like ? or " + Albums.ALBUM + " like ?";
        String[] selectionArgs = new String[] {
                "%" + query + "%",
                "%" + TextFormatter.toKatakana(query) + "%",
                "%" + TextFormatter.toHiragana(query) + "%",
        };

        try {
            Set<String> albumIds = AdvertisingHelper.getAlbumIds(this.context);
            c = MediaLibraryHelper.getAlbumCursor(this.context, ALBUM_COLUMNS, selection, selectionArgs, null);
            if (c != null) {
                c.moveToPosition(-1);

                while (c.moveToNext()) {
                    String[] columns = c.getColumnNames();
                    for (String name : columns) {
                        Logger.logError(TAG, "name : " + name);
                    }
                    MediaParcelable item = readAlbum(c);
                    if (item != null && albumIds.contains(item.getAlbumId())) {
                        albumItems.add(item);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return albumItems;
    }

    /**
     * Maps the current cursor row to an album-type MediaParcelable; any of the five columns absent
     * from the cursor's projection comes back as "" rather than failing, and a new object is
     * always returned.
     */
    private MediaParcelable readAlbum(Cursor c) {
        String baseAlbumId = getColumnString(c, Albums._ID);
        String albumName = getColumnString(c, Albums.ALBUM);
        String artistName = getColumnString(c, "album_artist");
        String albumArt = getColumnString(c, "album_art");
        String artistId = getColumnString(c, "album_artist_id");

        MediaParcelable item = new MediaParcelable();
        // Type 0 marks album entries; ArtistMediaLoader uses 2 for artists.
        item.setMediaype(0);
        item.setAlbumId(baseAlbumId);
        item.setAlbumName(albumName);
        item.setAlbumArtistName(artistName);
        item.setAlbumArt(albumArt);
        item.setArtistId(artistId);

        Parcel p = Parcel.obtain();
        item.writeToParcel(p, 0);
        p.setDataPosition(0);
        p.recycle();

        return item;
    }
}
