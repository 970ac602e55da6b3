/*
 * Packs a MediaStore playlist id and its date added into one "id_date" string and parses the two
 * parts back, for example 42 and 1500 become "42_1500". A key without "_" or with non-numeric
 * parts makes the parsers throw.
 */
package jp.alvono.android.lib.recometalibrary.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

public class PlaylistImportKey {
    public static final Uri IMPORT_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    public static String createImportKey(long originalId, long dateAdded) {
        return String.valueOf(originalId) + "_" + String.valueOf(dateAdded);
    }

    public static Uri createOriginalUriFromImportKey(String key) {
        String[] tokens = key.split("_");
        // Only the part before the first "_" is used as the id, which is appended to the external
        // playlists URI.
        long id = Long.valueOf(tokens[0]);
        return ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
    }

    public static long getAddedDateFromImportKey(String key) {
        String[] tokens = key.split("_");
        return Long.valueOf(tokens[1]);
    }
}
