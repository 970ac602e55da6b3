/*
 * Reads local audio tracks from the media library and turns each row into a MediaParcelable,
 * either through MediaLibraryHelper cursors or by querying MediaStore directly. Every
 * track-building lookup, whether by path, id, album, artist, keyword or play count, passes its
 * rows through cursorToTrack, so that method decides which fields a track carries. Batch id
 * lookups split their input into blocks of 50 and put the results back in the caller's order.
 * resolveFilePath turns document, content and file URIs into filesystem paths with help from
 * queryDataColumn. Each query closes its cursor in a finally block, and several listing methods
 * call the base loader's clearLists before they query.
 */
package jp.alvono.android.store.media.cache;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.media.ArtistIdCache;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaSectionUtils;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.TextFormatter;

/**
 * ローカルトラック情報提供クラス
 */
public class LocalTrackStore extends BaseMediaLoader {
    /**
     * Projection for the single-track, keyword and artist-name queries. cursorToTrack also reads
     * names that are absent here, such as thumbnail, favorite and cp_item_number, so what those
     * fields get depends on how getColumnString handles a column that is not in the cursor.
     */
    private static final String[] trackColumns = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA,
            "track_num",
            MediaStore.Audio.Media.SIZE,
            "album_art",
            "file_type",
            "sample_rate",
            "bits_per"
    };

    private static final String logTag = LocalTrackStore.class.getSimpleName();

    public LocalTrackStore(Context context) {
        super(context);
    }

    /**
     * ローカルストアからパス一致するトラック情報を取得
     *
     * @param path   ローカルトラックパス
     * @return MediaParcelable
     */
    public MediaParcelable getTrackByPath(String path, boolean orders) {
        // Looks up the first row whose DATA column equals the path exactly and returns it, or null
        // when there is no match; the orders argument is not read.
        Cursor cursor = null;
        MediaParcelable track_record = null;

        String[] where_values = {
                path
        };

        try {
            cursor = MediaLibraryHelper.getTrackCursor(context,
                    trackColumns,
                    MediaStore.Audio.Media.DATA + "=?",
                    where_values, null);

            // Only the first matching row is used, so if several rows share the same path the
            // others are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                track_record = cursorToTrack(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return track_record;
    }

    /**
     * Runs one query per path and returns the ids of the paths that were found. Paths with no row
     * or an empty id are skipped, so the result can be shorter than the input and its positions
     * need not line up with it; a null or empty list gives an empty result.
     */
    public ArrayList<String> getTrackIdsByPaths(ArrayList<String> paths) {
        Cursor cursor = null;
        ArrayList<String> trackIds = new ArrayList<String>();
        if (paths != null && paths.size() > 0) {
            for (String path : paths) {
                String[] where_values = {
                        path
                };
                // Only _ID is projected, because the id is the single value this lookup needs.
                String[] selectColumns = new String[]{
                        MediaStore.Audio.Media._ID,
                };
                try {
                    cursor = MediaLibraryHelper.getTrackCursor(context,
                            selectColumns,
                            MediaStore.Audio.Media.DATA + "=?",
                            where_values, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String trackId = getColumnString(cursor, MediaStore.Audio.Media._ID);
                        if (!(TextUtils.isEmpty(trackId))) {
                            trackIds.add(trackId);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return trackIds;
    }


    /**
     * Maps track ids to file paths in a single query and returns them in the order of the input
     * list. Ids with no row or an empty path are dropped, and an id listed twice gives its path
     * twice; for example, tracks [5, 9, 5] where 9 has no row give [path5, path5].
     */
    public ArrayList<String> getPathsByTrackIds(List<String> tracks) {
        Cursor cursor = null;
        Map<String, String> argsPathIdMap = new HashMap<>();
        ArrayList<String> paths = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.IS_MUSIC).append("!=? and ");
        where.append(MediaStore.Audio.Media._ID).append(" in(");
        // Builds one placeholder per id with commas between them; for three ids the clause becomes
        // "is_music!=? and _id in(?,?,?)".
        for (int i = 0; i < tracks.size(); i++) {
            where.append("?");
            if (tracks.size() - 1 != i) {
                where.append(",");
            }
        }
        where.append(")");
        ArrayList<String> whereArgs = new ArrayList<>();
        // The first argument binds the is_music placeholder, so only rows whose is_music is not 0
        // are returned; the ids follow in their original order to fill the in() list.
        whereArgs.add("0");
        for (String track : tracks) {
            whereArgs.add(track);
        }
        String[] whereValues = (String[]) whereArgs.toArray(new String[whereArgs.size()]);
        String[] selectColumns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
        };

        try {
            // Queries MediaStore directly through the base loader's contentResolver, not through
            // MediaLibraryHelper, so this lookup reads the platform audio table.
            cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectColumns, where.toString(), whereValues, null);
            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    final String trackId = getColumnString(cursor, MediaStore.Audio.Media._ID);
                    final String trackPath = getColumnString(cursor, MediaStore.Audio.Media.DATA);
                    if (!(TextUtils.isEmpty(trackPath))) {
                        // The map is keyed by id so that the loop below can emit paths in the
                        // caller's order instead of the cursor's order.
                        argsPathIdMap.put(trackId, trackPath);
                    }
                }

                if (!(argsPathIdMap.isEmpty())) {
                    // Walking the input list, not the map, is what keeps the caller's order and
                    // repeats duplicates.
                    for (String trackId : tracks) {
                        if (argsPathIdMap.containsKey(trackId)) {
                            paths.add(argsPathIdMap.get(trackId));
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return paths;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String resolveFilePath(Context context, Uri uri) {
        String filePath;
        String[] split;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // An external-storage document id has the form "volume:relative"; for example,
                // "primary:Music/a.mp3" becomes the external storage directory followed by
                // "/Music/a.mp3", while any other volume gives null.
                split = docId.split(":");

                if ("primary".equalsIgnoreCase(split[0])) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    filePath = null;
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // A downloads id that starts with "raw:" already holds the path, so the
                // four-character prefix is cut off; for example, "raw:/sdcard/Download/a.mp3"
                // gives "/sdcard/Download/a.mp3".
                if (id != null && id.startsWith("raw:")) {
                    filePath = id.substring(4);
                } else {
                    try {
                        // Any other downloads id is taken as a numeric row id and appended to the
                        // public downloads URI. A non-numeric id makes Long.valueOf throw, and the
                        // catch turns that into a logged warning and a null path.
                        Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                        filePath = queryDataColumn(context, contentUri, null, null);
                    } catch (Exception e) {
                        Logger.logWarningException(logTag, e);
                        filePath = null;
                    }
                }
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A media document id has the form "type:rowId"; for example, "audio:42" selects
                // the audio table and queries _id = 42.
                split = docId.split(":");
                final String type = split[0];

                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // The _ID constant is the shared column name "_id", so the same selection works
                // for the image, video and audio tables; a type outside those three leaves
                // contentUri null.
                final String selection = MediaStore.Audio.Media._ID + "=?";
                final String[] selectionArgs = new String[]{
                        split[1]
                };

                filePath = queryDataColumn(context, contentUri, selection, selectionArgs);
            } else {
                filePath = null;
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            filePath = queryDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
        } else {
            filePath = null;
        }
        return filePath;
    }

    /**
     * Returns the DATA column of the first row the URI yields, or null if there are no rows. A
     * query failure, or a cursor without that column (getColumnIndexOrThrow throws), is logged and
     * also gives null.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Audio.Media.DATA;
        final String[] projection = {
                column
        };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception ex) {
            Logger.logWarningException(logTag, ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    private boolean isExternalStorageDocument(Uri uri) {
        // The three authority checks decide which document branch resolveFilePath takes; a
        // document from any other provider falls through to a null path.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }


    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }


    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * ローカルストアからID一致するトラック情報を取得
     *
     * @param trackId トラック ID
     * @return MediaParcelable
     */
    public MediaParcelable getTrackById(long trackId) {
        // Same lookup as getTrackByPath, but it matches the _ID column against the number
        // converted to text.
        Cursor cursor = null;
        MediaParcelable track_record = null;

        String[] where_values = {
                String.valueOf(trackId)
        };

        try {
            cursor = MediaLibraryHelper.getTrackCursor(context,
                    trackColumns,
                    MediaStore.Audio.Media._ID + "=?",
                    where_values, null);

            if (cursor != null && cursor.moveToFirst()) {
                track_record = cursorToTrack(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return track_record;
    }


    /**
     * Reads through the media content cursor with a wider projection than trackColumns, including
     * alvono_artist_id.
     */
    public MediaParcelable getMediaContentById(long trackId) {
        // Reads a single media-content row by id with a wider projection than trackColumns, so the
        // result also carries rating, album artist, thumbnail and the cp_item_number and
        // alvono_artist_id values.
        Cursor cursor = null;
        MediaParcelable mp = null;

        String[] selectColumns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ARTIST,
                "album_artist",
                "favorite",
                MediaStore.Audio.Media.DATA,
                "file_type",
                "album_art",
                "thumbnail",
                "cp_item_number",
                "alvono_artist_id",
                "sample_rate",
                "bits_per"
        };

        // The sort string ends in "limit 1"; wherever the helper places it after ORDER BY, the
        // query is also capped at one row, for example "_id ASC limit 1".
        final String mediaContentSortOrder = String.format("%s ASC limit %s", MediaStore.Audio.Media._ID, 1);

        String[] where_values = {
                String.valueOf(trackId)
        };

        try {
            cursor = MediaLibraryHelper.getMediaContentCursor(context, selectColumns, MediaStore.Audio.Media._ID + "=?",
                    where_values, mediaContentSortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                mp = cursorToTrack(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mp;
    }

    /**
     * Fetches tracks for a list of ids and returns a list the same size as the input, where
     * position t holds the track whose id equals the t-th input id, or null if there is none. For
     * example, ids ["7","3","7"] give [track7, track3, track7]. A null or empty input returns
     * null.
     */
    public ArrayList<MediaParcelable> getTracksByIds(List<String> listOfTrackIds) {
        Cursor cursor = null;
        if (listOfTrackIds != null) {
            MediaParcelable[] result = new MediaParcelable[listOfTrackIds.size()];
            // Ids are queried in blocks of this size, and the same number is used as the row limit
            // of each query, so one block's results are never cut short by the limit.
            final int MAX_TRACKS = 50;
            String[] selectColumns = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.ARTIST,
                    "album_artist",
                    "favorite",
                    MediaStore.Audio.Media.DATA,
                    "file_type",
                    "album_art",
                    "thumbnail",
                    "cp_item_number",
                    "sample_rate",
                    "bits_per"
            };
            final String mediaContentSortOrder = String.format("%s ASC limit %s", MediaStore.Audio.Media._ID, MAX_TRACKS);
            if (listOfTrackIds != null && listOfTrackIds.size() > 0) {
                // Splits the ids into consecutive sublists of at most MAX_TRACKS; for example, 120
                // ids run as queries of 50, 50 and 20.
                final List<List<String>> partitionResult = AdvertisingHelper.partition(listOfTrackIds, MAX_TRACKS);
                for (List<String> partition : partitionResult) {
                    StringBuilder where = new StringBuilder();
                    where.append(MediaStore.Audio.Media._ID).append(" in(");
                    List<String> args = new ArrayList<>();

                    for (String temp : partition) {
                        // Empty ids get no placeholder, so the commas and the argument array stay
                        // in step; for example, ["4","","8"] gives "_id in(?,? )" with arguments
                        // ["4","8"].
                        if (!TextUtils.isEmpty(temp)) {
                            if (!args.isEmpty()) {
                                where.append(",");
                            }
                            where.append("?");
                            args.add(temp);
                        }
                    }
                    where.append(" )");
                    String[] whereValues = (String[]) args.toArray(new String[args.size()]);
                    try {
                        cursor = MediaLibraryHelper.getMediaContentCursor(context, selectColumns, where.toString(),
                                whereValues, mediaContentSortOrder);

                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                MediaParcelable mp = cursorToTrack(cursor);
                                if (mp != null) {
                                    final String mediaContentId = mp.getTrackId();
                                    List<Integer> indexes = new ArrayList<>();
                                    // Scans the whole input, not just this block, so every
                                    // position holding this id, including repeats in other blocks,
                                    // points to the same object.
                                    for (int t = 0; t < listOfTrackIds.size(); t++) {
                                        if (mediaContentId.equals(listOfTrackIds.get(t)))
                                            indexes.add(t);
                                    }

                                    if (indexes.size() > 0) {
                                        for (Integer temp : indexes) {
                                            result[temp] = mp;
                                        }
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            // This is false only for an empty input; otherwise unmatched positions remain null in
            // the returned list.
            if (result.length > 0) {
                return new ArrayList<>(Arrays.asList(result));
            }
        }
        return null;
    }

    /**
     * Looks up a media-content row by exact path and returns it, or null when there is no match.
     * The null projection asks for every column, and an empty or null path returns null without a
     * query.
     */
    public MediaParcelable getMediaByPath(String path) {
        Cursor cursor = null;
        MediaParcelable media_parcelable = null;

        if (!TextUtils.isEmpty(path)) {
            String where = MediaStore.Audio.Media.DATA + "=?";
            String[] where_values = {
                    path
            };
            try {
                cursor = MediaLibraryHelper.getMediaContentCursor(context, null, where, where_values, null);

                if (cursor != null && cursor.moveToFirst()) {
                    media_parcelable = cursorToTrack(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return media_parcelable;
    }

    /**
     * ローカルストアから全トラック情報を取得
     *
     * @return list<MediaParcelable>
     */
    public List<MediaParcelable> getAllTracks() {
        // Lists every track from the helper's default cursor and tags some rows with section
        // headers taken from the cursor's extras.
        Cursor cursor = null;
        clearLists();

        List<MediaParcelable> mp_list = new ArrayList<MediaParcelable>();
        try {
            cursor = MediaLibraryHelper.getTrackCursor(context, null, null);

            if (cursor != null) {
                Bundle bdl = cursor.getExtras();
                // The two lists run in parallel: each entry of indexs is a row position, and the
                // title at the same position in indexTitles is the header for that row.
                ArrayList<Integer> indexs = MediaSectionUtils.getSectionIndexCounts(bdl);
                ArrayList<String> indexTitles = MediaSectionUtils.getSectionIndexTitles(bdl);

                int i = 0;
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable mp = cursorToTrack(cursor);

                    // When the row counter reaches the head of indexs, that row gets the head
                    // title and both heads are removed; for example, indexs [0,3] with titles
                    // ["A","B"] put "A" on row 0 and "B" on row 3. This only works because the
                    // positions are in ascending order.
                    if (!indexs.isEmpty() && indexs.get(0) == i) {
                        indexs.remove(0);

                        mp.setIndexHeader(indexTitles.get(0));
                        indexTitles.remove(0);
                    }

                    if (mp != null) {
                        mp_list.add(mp);
                    }
                    // The counter moves on for every row, so positions count cursor rows and not
                    // list entries.
                    i++;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mp_list;
    }

    public List<MediaParcelable> getAllFullTracks() {
        List<MediaParcelable> mp_list = new ArrayList<MediaParcelable>();
        // Lists every row whose invalid_flag is 0 from the full media-content cursor. The cursor
        // is obtained before the try block, and its close is guarded by the null check.
        Cursor cursor = MediaLibraryHelper.getFullTrackMediaContentCursor2(context, null, "invalid_flag= 0", null, null);

        if (cursor != null) {
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable mp = cursorToTrack(cursor);

                    if (mp != null) {
                        mp_list.add(mp);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return mp_list;
    }

    /**
     * ローカルストアからキーワードマッチするトラック情報のリストを取得
     *
     * @param keyword　タイトル
     * @return list<MediaParcelable>
     */
    public List<MediaParcelable> searchTracks(String keyword) {
        // Finds normal-type, valid tracks whose title contains the keyword. The title is matched
        // three ways: as typed, converted to hiragana, and converted to katakana, so one search
        // covers both kana spellings.
        Cursor cursor = null;
        clearLists();

        List<MediaParcelable> mp_list = new ArrayList<MediaParcelable>();
        String where = "invalid_flag=0 and file_type=? and (title like ? or title like ? or title like ?)";
        // The argument order must follow the placeholders in the where string: the file type
        // first, then the three LIKE patterns.
        String[] where_values = {
                String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_NORMAL),
                "%" + keyword + "%",
                "%" + TextFormatter.getHiragana(keyword) + "%",
                "%" + TextFormatter.getKatakana(keyword) + "%"
        };

        try {
            cursor = MediaLibraryHelper.getTrackCursor(context,
                    trackColumns, where, where_values, null);

            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable mp = cursorToTrack(cursor);

                    if (mp != null) {
                        mp_list.add(mp);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mp_list;
    }

    /**
     * ローカルストアからアルバムID一致するトラック情報のリストを取得
     *
     * @param album_id    アルバムID
     * @return list<MediaParcelable>
     */
    public List<MediaParcelable> getTracksByAlbumId(String album_id) {
        // Lists valid tracks of one album in disc, track and title order. String.valueOf turns a
        // null id into the text "null", which then matches no album.
        Cursor cursor = null;
        String[] where_values = {
                String.valueOf(album_id)
        };
        List<MediaParcelable> mp_list = new ArrayList<MediaParcelable>();

        try {
            cursor = MediaLibraryHelper.getTrackCursor(context, null, "invalid_flag=0 and album_id=?", where_values,
                    "disc_num, track_num, title_key ASC");

            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable mp = cursorToTrack(cursor);
                    if (mp != null) {
                        mp_list.add(mp);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mp_list;
    }

    /**
     * Same as getTracksByAlbumId, but it also requires an exact match on the artist column.
     */
    public List<MediaParcelable> getTracksByAlbumAndArtist(String albumId, String artist) {
        Cursor cursor = null;
        String[] whereValues = {
                String.valueOf(albumId),
                String.valueOf(artist)
        };
        List<MediaParcelable> mediaParcelableList = new ArrayList<>();
        try {
            cursor = MediaLibraryHelper.getTrackCursor(context,
                    null,
                    "invalid_flag=0 AND album_id=? AND artist =? ",
                    whereValues,
                    "disc_num, track_num, title_key ASC");

            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable mediaParcelable = cursorToTrack(cursor);
                    if (mediaParcelable != null) {
                        mediaParcelableList.add(mediaParcelable);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaParcelableList;
    }

    /**
     * RC + Local のリストを取得
     */
    public List<MediaParcelable> getRcTracksByAlbumId(String album_id) {
        // Lists tracks of one album that have a cp_item_number, which may be local or RC tracks.
        // Unlike getTracksByAlbumId, this query has no invalid_flag condition.
        Cursor cursor = null;
        // The empty string binds the "cp_item_number != ?" placeholder, which together with the
        // not-null test leaves only rows with a non-empty item number.
        String[] where_values = {
                String.valueOf(album_id),
                ""
        };
        List<MediaParcelable> mp_list = new ArrayList<MediaParcelable>();

        try {
            cursor = MediaLibraryHelper.getTrackCursor(context, null,
                    "album_id=? AND cp_item_number != ? AND cp_item_number is not null", where_values,
                    "disc_num, track_num, title_key ASC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MediaParcelable mp = cursorToTrack(cursor);
                    if (mp != null) {
                        // The rcTrackId check repeats the SQL filter on the parsed object, so a
                        // row that passes the query but gives an empty rcTrackId is still dropped.
                        String rcId = mp.getRcTrackId();
                        if (!TextUtils.isEmpty(rcId)) {
                            mp_list.add(mp);
                        }
                    }
                }
                while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mp_list;
    }

    /**
     * Same as getRcTracksByAlbumId, but it also requires an exact artist match; the third argument
     * is the empty string for the cp_item_number placeholder.
     */
    public List<MediaParcelable> getRcTracksByAlbumAndArtist(String albumId, String artist) {
        Cursor cursor = null;
        String[] whereValues = {
                String.valueOf(albumId),
                String.valueOf(artist),
                ""
        };
        List<MediaParcelable> rcList = new ArrayList<>();
        try {
            cursor = MediaLibraryHelper.getTrackCursor(context,
                    null,
                    "album_id=? AND artist =?  AND cp_item_number != ? AND cp_item_number is not null",
                    whereValues,
                    "disc_num, track_num, title_key ASC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MediaParcelable mediaParcelable = cursorToTrack(cursor);
                    if (mediaParcelable != null) {
                        String rcId = mediaParcelable.getRcTrackId();
                        if (!TextUtils.isEmpty(rcId)) {
                            rcList.add(mediaParcelable);
                        }
                    }
                }
                while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rcList;
    }

    /**
     * ローカルストアから指定アーティストIDの楽曲一覧を取得
     *
     * @param artistId アーティストID
     */
    public List<MediaParcelable> getTracksByArtistId(String artistId) {
        // Lists normal-type tracks of one artist through the helper's artist cursor. A null or
        // non-numeric artistId makes Long.valueOf throw, and that exception reaches the caller.
        Cursor cursor = null;
        List<MediaParcelable> mp_list = new ArrayList<MediaParcelable>();
        clearLists();

        try {
            cursor = MediaLibraryHelper.getArtistTrackCursor(context, null, Long.valueOf(artistId),
                    String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_NORMAL));

            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable mp = cursorToTrack(cursor);
                    if (mp != null) {
                        mp_list.add(mp);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mp_list;
    }

    /**
     * Lists valid, normal-type tracks of one artist sorted by play_count: ascending when orders is
     * true, descending when it is false.
     */
    public List<MediaParcelable> getTracksByArtistPlayCount(String artistId, boolean orders) {
        Cursor cursor = null;
        List<MediaParcelable> mp_list = new ArrayList<MediaParcelable>();
        clearLists();

        try {
            String play_count_sort_order = (orders) ? String.format("%s ASC", "play_count") :
                    String.format("%s DESC", "play_count");
            String where = "invalid_flag=0 AND file_type=? AND artist_id=?";
            String[] where_values = {
                    String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_NORMAL), artistId
            };

            cursor = MediaLibraryHelper.getTrackCursor(context, null, where, where_values, play_count_sort_order);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MediaParcelable mp = cursorToTrack(cursor);

                    if (mp != null) {
                        mp_list.add(mp);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mp_list;
    }

    /**
     * Looks up every artist name stored in ArtistIdCache under the normalized key and lists tracks
     * whose artist column matches any of them. When the cache has no entry, an empty list is
     * returned without a query and without calling clearLists.
     */
    public List<MediaParcelable> getTracksByArtistNames(String artist) {
        Cursor cursor = null;
        ArrayList<String> argumentList;
        StringBuilder where = new StringBuilder();
        List<MediaParcelable> mp_list = new ArrayList<MediaParcelable>();
        argumentList = ArtistIdCache.getValues(MediaUtils.normalizeKey(artist, false));
        if (argumentList != null && argumentList.size() != 0) {
            where.append("(").append(MediaStore.Audio.Media.ARTIST).append(" in (");
            for (int i = 0; i < argumentList.size(); i++) {
                if (i != 0) {
                    where.append(",");
                }
                where.append("?");
            }
            where.append("))");
            clearLists();
            try {
                cursor = MediaLibraryHelper.getTrackCursor(context, trackColumns,
                        where.toString(), (String[]) argumentList.toArray(new String[argumentList.size()]),
                        null);
                if (cursor != null) {
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        MediaParcelable mp = cursorToTrack(cursor);
                        if (mp != null) {
                            mp_list.add(mp);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return mp_list;
    }

    /**
     * Top5アーティスト取得
     */
    public List<MediaParcelable> getTopArtists() {
        // Returns up to five distinct artists, each as a MediaParcelable holding only an artist id
        // and name. Played tracks are ranked first, and the full artist list is used as a
        // fallback.
        Cursor cursor = null;
        List<MediaParcelable> mp_list = new ArrayList<MediaParcelable>();
        ArrayList<String> names = new ArrayList<String>(5);
        String[] required_columns = new String[]{
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ARTIST
        };
        try {
            final String play_count_sort_order = String.format("%s DESC", "play_count");
            final String[] where_values = new String[]{String.valueOf(0)};
            cursor = MediaLibraryHelper.getTrackCursor(context, required_columns,
                    "? < play_count", where_values, play_count_sort_order);
            if (cursor != null && cursor.getCount() > 0) {
                String artistId;
                String artistName;
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    artistId = getColumnString(cursor, MediaStore.Audio.Media.ARTIST_ID);
                    artistName = getColumnString(cursor, MediaStore.Audio.Media.ARTIST);

                    // Artists are deduplicated by name, not by id, and rows with an empty id are
                    // skipped; the loop stops once five names are collected.
                    if (!TextUtils.isEmpty(artistId) && names.indexOf(artistName) == -1) {
                        names.add(artistName);

                        MediaParcelable mp = new MediaParcelable();
                        mp.setArtistId(artistId);
                        mp.setArtistName(artistName);

                        mp_list.add(mp);

                        if (names.size() == 5) {
                            break;
                        }
                    }
                }
            }

            // The first cursor is closed and set to null here so that the finally block does not
            // close it again and can close the fallback cursor instead.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            // The fallback runs only when no played track produced an artist, and it then takes
            // the first five distinct names in the artist cursor's order.
            if (mp_list.size() <= 0) {
                cursor = MediaLibraryHelper.getAllArtistCursor(context, null);
                if (cursor != null && cursor.getCount() > 0) {
                    String artistId;
                    String artistName;
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        artistId = getColumnString(cursor, MediaStore.Audio.Artists._ID);
                        artistName = getColumnString(cursor, MediaStore.Audio.Artists.ARTIST);

                        if (!TextUtils.isEmpty(artistId) && names.indexOf(artistName) == -1) {
                            names.add(artistName);

                            MediaParcelable mp = new MediaParcelable();
                            mp.setArtistId(artistId);
                            mp.setArtistName(artistName);

                            mp_list.add(mp);

                            if (names.size() == 5) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (SQLiteException e) {
            Logger.logWarningException(logTag, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mp_list;
    }

    /**
     * Reports whether a normal-type track with this cp_item_number exists, by reading the _count
     * column of the first row; no row, or a count of 0, gives false.
     */
    public boolean hasRcTrack(String rc_id) {
        int count = 0;
        Cursor cursor = null;
        final String[] column = {"_count"};
        final String where = "file_type = ? AND cp_item_number = ?";
        final String[] where_values = {String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_NORMAL), rc_id};

        try {
            cursor = MediaLibraryHelper.getTrackCursor(context, column, where, where_values, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(cursor.getColumnIndex("_count"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (count > 0) ? true : false;
    }

    /**
     * Lists normal-type tracks whose id is not among the given items. For two items the clause is
     * "_id NOT IN(?,?) AND file_type=?" with values [id1, id2, normal type]. A null or empty
     * input, or no matching rows, returns null instead of an empty list.
     */
    public List<MediaParcelable> getTracksExcluding(List<MediaParcelable> media_contents) {
        Cursor cursor = null;
        List<MediaParcelable> lists = null;
        if (media_contents != null && !media_contents.isEmpty()) {
            StringBuilder where = new StringBuilder(MediaStore.Audio.Media._ID);
            where.append(" NOT IN(");

            int size = media_contents.size();
            // One extra slot is reserved so the file type argument fits after the ids, matching
            // the order of the placeholders.
            final String[] where_values = new String[size + 1];
            for (int i = 0; i < size; i++) {
                where.append("?");
                // The closing parenthesis is written after the last placeholder, inside the loop,
                // so " AND file_type=?" is appended only after the in list is closed.
                if (i != size - 1) {
                    where.append(",");
                } else {
                    where.append(")");
                }
                where_values[i] = media_contents.get(i).getTrackId();
            }

            where.append(" AND ").append("file_type").append("=?");
            where_values[size] = String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_NORMAL);
            try {
                cursor = MediaLibraryHelper.getTrackCursor(context, trackColumns,
                        where.toString(), where_values, null);

                if (cursor != null && cursor.getCount() > 0) {
                    lists = new ArrayList<>();
                    cursor.moveToFirst();
                    do {
                        MediaParcelable tp = cursorToTrack(cursor);
                        lists.add(tp);
                    }
                    while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return lists;
    }

    /**
     * Builds a MediaParcelable from the current cursor row and always returns a new object. Every
     * field is read by column name, so the same method serves the narrow and the wide projections
     * used above.
     */
    private MediaParcelable cursorToTrack(Cursor cursor) {
        String trackId = getColumnString(cursor, MediaStore.Audio.Media._ID);
        String title = getColumnString(cursor, MediaStore.Audio.Media.TITLE);
        String albumId = getColumnString(cursor, MediaStore.Audio.Media.ALBUM_ID);
        String albumName = getColumnString(cursor, MediaStore.Audio.Media.ALBUM);
        String artistId = getColumnString(cursor, MediaStore.Audio.Media.ARTIST_ID);
        String artistName = getColumnString(cursor, MediaStore.Audio.Media.ARTIST);
        String albumArtistName = getColumnString(cursor, "album_artist");
        String rating = getColumnString(cursor, "favorite");
        String filePath = getColumnString(cursor, MediaStore.Audio.Media.DATA);
        String discNo = getColumnString(cursor, "disc_num");
        String trackNo = getColumnString(cursor, "track_num");
        String size = getColumnString(cursor, MediaStore.Audio.Media.SIZE);
        final String fileType = getColumnString(cursor, "file_type");
        final String rcTrackId = getColumnString(cursor, "cp_item_number");
        final String rcArtistId = getColumnString(cursor, "alvono_artist_id");
        final String sampleRate = getColumnString(cursor, "sample_rate");
        final String bitsPer = getColumnString(cursor, "bits_per");

        String albumArt = "";
        // The album art source depends on the file type: type 16 takes the thumbnail column and
        // every other type takes album_art, while an empty file type leaves the art as an empty
        // string. A non-numeric file type makes parseInt throw.
        if (!TextUtils.isEmpty(fileType)) {
            int fileTypeInteger = Integer.parseInt(fileType);
            if (16 == fileTypeInteger) {
                albumArt = getColumnString(cursor, "thumbnail");
            } else {
                albumArt = getColumnString(cursor, "album_art");
            }
        }

        MediaParcelable mp = new MediaParcelable();
        // Each track built here gets media type 1, whichever query produced the row.
        mp.setMediaype(1);
        mp.setTrackId(trackId);
        mp.setTitle(title);
        mp.setAlbumName(albumName);
        mp.setArtistId(artistId);
        mp.setArtistName(artistName);
        mp.setAlbumArtistName(albumArtistName);
        mp.setAlbumId(albumId);
        mp.setRating(rating);
        mp.setFilePath(filePath);
        mp.setDiscNo(discNo);
        mp.setTrackNo(trackNo);
        mp.setFileSize(size);
        mp.setAlbumArt(albumArt);
        mp.setFileType(fileType);
        mp.setRcTrackId(rcTrackId);
        mp.setRcArtistId(rcArtistId);
        mp.setSampleRate(sampleRate);
        mp.setBitsPer(bitsPer);

        // A Parcel taken from the pool with obtain must be given back with recycle, so these two
        // calls stay paired around the write.
        Parcel parcel = Parcel.obtain();
        mp.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        parcel.recycle();

        return mp;
    }
}
