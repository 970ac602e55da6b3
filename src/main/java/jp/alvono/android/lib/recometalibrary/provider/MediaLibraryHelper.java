/*
 * Wraps the app's media library content provider in static read and write calls. Read methods
 * build a URI from one of the MediaLibrary content URIs, add a selection, arguments and sort
 * order, and return the resolver's Cursor. That Cursor may be null when an input guard fails or
 * when the query throws IllegalArgumentException in the methods that catch it, and the caller must
 * close any non-null one. Write methods insert, update or delete rows for playlists, playlist
 * members, tracks, videos and artists, and turn the affected-row count into a boolean or int. Some
 * writes read first: adding playlist members reads the current maximum order, and deleting a
 * playlist reads its import key before removing the row.
 */
package jp.alvono.android.lib.recometalibrary.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.alvono.android.lib.recometalibrary.report.UserReport;
import jp.alvono.android.lib.recometalibrary.util.MyLog;

/**
 * Only static members; the private constructor below keeps it from being instantiated.
 */
public class MediaLibraryHelper {
    private static final String TAG = "MediaLibraryHelper";

    /**
     * Column list for track queries, such as the projection argument of getTrackCursor or
     * getAllTrackCursor.
     */
    public static final String[] PROJECTION_AUDIO = new String[] {
            "_id",
            "title",
            "_data",
            "mime_type",
            "duration",
            "durationtime",
            "artist",
            "album",
            "album_key",
            "artist_key",
            "title_key",
            "track_num",
            "year",
            "_display_name",
            "bitrate",
            "play_count"
    };

    /**
     * Column list for album queries made through getAlbumCursor and its wrappers.
     */
    public static final String[] PROJECTION_ALBUM = new String[] {
            "_id",
            "album_key",
            "album_art",
            "album_artist",
            "number_of_songs",
            "album_year",
            "album",
            "artist"
    };

    /**
     * Smaller album column list with just the id, key and art columns, for lookups that need only
     * the artwork.
     */
    public static final String[] PROJECTION_ALBUM_ART = new String[] {
            "_id",
            "album_key",
            "album_art"
    };

    /**
     * Column list for artist queries, including the alvono_artist_id column that updateRcArtistId
     * writes.
     */
    public static final String[] PROJRCTION_ARTIST = new String[] {
        "_id",
        "artist_key",
        "artist",
        "alvono_artist_id",
        "number_of_albums",
        "number_of_tracks"
    };

    /**
     * Column list for playlist queries, holding just the id and title.
     */
    public static final String[] PROJECTION_PLAYLIST = new String[] {
            "_id",
            "title"
    };

    /**
     * Column list for playlist member queries; media_content_id links each member row to its media
     * row, and play_order sets its position.
     */
    public static final String[] PROJECTION_PLAYLISTMEMBER = new String[] {
        "_id",
        "media_content_id",
        "title",
        "play_order",
        "playlist_title",
        "play_count",
        "album",
        "artist",
        "file_type",
        "thumbnail"
    };

    /**
     * Tracks sort by disc, then by track number within a disc, then by title key to break ties
     * between equal track numbers.
     */
    private static final String SORT_ORDER_TRACKS = "disc_num ASC, track_num ASC, title_key ASC";

    private MediaLibraryHelper() {
    }

    /**
     * A null selection, arguments and sort order return every row under the track URI, in the
     * provider's own order.
     */
    public static Cursor getAllTrackCursor(Context context, String[] projection) {
        return getTrackCursor(context, projection, null, null, null);
    }

    /**
     * Shared query path for the media content, track and video URIs. It adds
     * media_section_index_extras=true to the URI before querying. An IllegalArgumentException is
     * reported and logged, and the method then returns null instead of throwing, so every caller
     * must handle a null Cursor.
     */
    private static Cursor getMediaContentCursor(Context context, Uri contentUri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            Uri.Builder uriBuilder = contentUri.buildUpon();
            // The flag is a query parameter on the URI rather than part of the selection, so it is
            // sent on every query through this method whatever the caller passes.
            uriBuilder.appendQueryParameter("media_section_index_extras", "true");
            cursor = contentResolver.query(uriBuilder.build(), projection, selection, selectionArgs, sortOrder);
        } catch (IllegalArgumentException e) {
            UserReport.logging(context, e, TAG, "getMediaContentCursor");
            MyLog.w(TAG, e);
        }
        return cursor;
    }

    public static Cursor getMediaContentCursor(Context context, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        return getMediaContentCursor(context, MediaLibrary.MediaContent.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * Narrows the caller's query to three fixed file_type values. With selection "artist=?" the
     * clause becomes "(file_type in (4,1,16)) AND (artist=?)".
     */
    public static Cursor getFullTrackMediaContentCursor(Context context, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append("file_type in (");
        builder.append("4,");
        builder.append("1,");
        builder.append("16)");
        builder.append(")");
        // The caller's selection is wrapped in parentheses, so an OR inside it cannot escape the
        // file_type filter. selectionArgs pass through unchanged because the fixed list has no
        // placeholders.
        if (selection != null)
            builder.append(" AND (" + selection + ")");
        return getMediaContentCursor(context, MediaLibrary.MediaContent.CONTENT_URI, projection, builder.toString(),
                selectionArgs, sortOrder);
    }

    /**
     * Same as getFullTrackMediaContentCursor, but the IN list holds five file_type values instead
     * of three.
     */
    public static Cursor getFullTrackMediaContentCursor2(Context context, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append("file_type in (");
        builder.append("4,");
        builder.append("2,");
        builder.append("8,");
        builder.append("1,");
        builder.append("16)");
        builder.append(")");
        if (selection != null)
            builder.append(" AND (" + selection + ")");
        return getMediaContentCursor(context, MediaLibrary.MediaContent.CONTENT_URI, projection, builder.toString(),
                selectionArgs, sortOrder);
    }

    public static Cursor getTrackCursor(Context context, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return getMediaContentCursor(context, MediaLibrary.Audio.Track.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * Returns tracks whose invalid_flag is 0 and whose file_type equals FLAG_FILETYPE_NORMAL, with
     * only the sort order left to the caller.
     */
    public static Cursor getTrackCursor(Context context, String[] projection,
                                        String sortOrder) {
        String whereArgs[] = new String[] { String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_NORMAL)};
        return getMediaContentCursor(context, MediaLibrary.Audio.Track.CONTENT_URI, projection, "invalid_flag=0 AND file_type=?", whereArgs,
                sortOrder);
    }

    public static Cursor getVideoCursor(Context context, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return getMediaContentCursor(context, MediaLibrary.Video.Media.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * Every album, ordered by album_key.
     */
    public static Cursor getAllAlbumCursor(Context context, String[] projection) {
        return getAlbumCursor(context, projection, null, null, "album_key ASC");
    }

    /**
     * Like getAllAlbumCursor, but with a caller selection; the sort stays fixed on album_key.
     */
    public static Cursor getAlbumCursorFiltered(Context context, String[] projection,
            String selection, String[] selectionArgs) {
        return getAlbumCursor(context, projection, selection, selectionArgs, "album_key ASC");
    }

    public static Cursor getArtistAlbumCursor(Context context, String[] projection,
            String artistKey) {
        // getArtistId returns -1 when no artist matches the key; in that case no album query runs
        // and null comes back.
        long artistId = MediaLibrary.Audio.Artist.getArtistId(context, artistKey);
        return artistId == -1 ? null : getArtistAlbumCursor(context, projection, artistId);
    }

    /**
     * Queries the album sub-URI of one artist with no selection or sort, so the provider decides
     * the row order. IllegalArgumentException is reported and yields null.
     */
    public static Cursor getArtistAlbumCursor(Context context, String[] projection,
            long artistId) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(MediaLibrary.Audio.Artist.Album.getContentUri(artistId),
                    projection, null, null, null);
        } catch (IllegalArgumentException e) {
            UserReport.logging(context, e, TAG, "getArtistAlbumCursor");
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Tracks of one album by one album artist with one file type, sorted by disc and track. Any
     * empty argument returns null before a query runs. This query does not catch
     * IllegalArgumentException.
     */
    public static Cursor getArtistAlbumTrackCursor(Context context, String[] projection,
            String albumKey, String albumArtist, String fileType) {
        if (TextUtils.isEmpty(albumKey) || TextUtils.isEmpty(albumArtist)
                || TextUtils.isEmpty(fileType))
            return null;
        return context.getContentResolver().query(MediaLibrary.Audio.Track.CONTENT_URI,
                projection,
                "album_key=? AND album_artist=? AND file_type=?", new String[] { albumKey, albumArtist, fileType },
                SORT_ORDER_TRACKS);
    }

    /**
     * Tracks of one album id with one file type, in disc and track order. An empty fileType
     * returns null.
     */
    public static Cursor getAlbumTrackCursor(Context context, String[] projection,
            long albumId, String fileType) {
        if (TextUtils.isEmpty(fileType))
            return null;
        return context.getContentResolver().query(MediaLibrary.Audio.Track.CONTENT_URI,
                projection,
                "album_id=? AND file_type=?", new String[] { String.valueOf(albumId), fileType },
                SORT_ORDER_TRACKS);
    }

    /**
     * Valid tracks (invalid_flag=0) of one artist with one file type, sorted by title key and then
     * album key. An empty fileType returns null.
     */
    public static Cursor getArtistTrackCursor(Context context, String[] projection,
            long artistId, String fileType) {
        if (TextUtils.isEmpty(fileType))
            return null;
        return context.getContentResolver().query(MediaLibrary.Audio.Track.CONTENT_URI,
                projection,
                "invalid_flag=0 AND artist_id=? AND file_type=?", new String[] { String.valueOf(artistId), fileType },
                "title_key ASC, album_key ASC");
    }

    /**
     * Album query with the same section-index flag on the URI and the same report-and-return-null
     * handling as getMediaContentCursor.
     */
    public static Cursor getAlbumCursor(Context context, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            Uri.Builder uriBuilder = MediaLibrary.Audio.Album.CONTENT_URI.buildUpon();
            uriBuilder.appendQueryParameter("media_section_index_extras", "true");
            cursor = contentResolver.query(uriBuilder.build(), projection, selection,
                    selectionArgs, sortOrder);
        } catch (IllegalArgumentException e) {
            UserReport.logging(context, e, TAG, "getAlbumCursor");
            MyLog.w(TAG, e);
        }
        return cursor;
    }

    /**
     * Every artist row, in the provider's default order, since getArtistCursor passes no sort
     * order.
     */
    public static Cursor getAllArtistCursor(Context context, String[] projection) {
        return getArtistCursor(context, projection, null, null);
    }

    public static Cursor getArtistCursorFiltered(Context context, String[] projection,
            String selection, String[] selectionArgs) {
        return getArtistCursor(context,projection, selection, selectionArgs);
    }

    /**
     * Artist query with the section-index flag on the URI. It never sends a sort order, so callers
     * who need ordering must sort elsewhere or use lookupArtistsAsArtistCursor.
     */
    public static Cursor getArtistCursor(Context context, String[] projection, String selection,
            String[] selectionArgs) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            Uri.Builder uriBuilder = MediaLibrary.Audio.Artist.CONTENT_URI.buildUpon();
            uriBuilder.appendQueryParameter("media_section_index_extras", "true");
            cursor = contentResolver.query(uriBuilder.build(), projection, selection,
                    selectionArgs, null);
        } catch (IllegalArgumentException e) {
            UserReport.logging(context, e, TAG, "getArtistCursor");
            MyLog.w(TAG, e);
        }
        return cursor;
    }

    /**
     * アーティストを検索し、アーティストカラムのみの結果を返す。
     *
     * @param context Context
     * @param projection クエリのProjection
     * @param query 検索文字列
     * @return アーティストを表すCursor
     */
    public static Cursor lookupArtistsAsArtistCursor(Context context, String[] projection, String query) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            Uri.Builder uriBuilder = MediaLibrary.Audio.Artist.CONTENT_FILTER_URI.buildUpon();
            // The search text goes in as a path segment of the filter URI, not as a selection
            // argument. Uri.Builder.appendPath encodes it, so characters such as '/' or spaces
            // stay inside that one segment.
            uriBuilder.appendPath(query);
            cursor = contentResolver.query(uriBuilder.build(), projection, null, null, null);
        } catch (IllegalArgumentException e) {
            UserReport.logging(context, e, TAG, "getArtistCursor");
            MyLog.w(TAG, e);
        }
        return cursor;
    }

    /**
     * アーティストを検索し、アーティストカラムのみの結果を返す。
     *
     * @param context Context
     * @param projection クエリのProjection
     * @param query 検索文字列
     * @param sortOrder ソート順
     * @return アーティストを表すCursor
     */
    public static Cursor lookupArtistsAsArtistCursor(Context context, String[] projection, String query, String sortOrder) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            Uri.Builder uriBuilder = MediaLibrary.Audio.Artist.CONTENT_FILTER_URI.buildUpon();
            // Same filter URI as the overload above, but with a caller sort order passed to the
            // query.
            uriBuilder.appendPath(query);
            cursor = contentResolver.query(uriBuilder.build(), projection, null, null, sortOrder);
        } catch (IllegalArgumentException e) {
            UserReport.logging(context, e, TAG, "getArtistCursor");
            MyLog.w(TAG, e);
        }
        return cursor;
    }

    /**
     * Selects playlists of the given type whose is_visible column is 0. This is the set wipeData
     * deletes when it passes type 0.
     */
    public static Cursor getAllPlaylistCursor(Context context, String[] projection, int type) {
        return getPlaylistCursor(context, projection, "type=? and is_visible=?", new String[] {
                String.valueOf(type), String.valueOf(0)
        }, null);
    }

    /**
     * Counterpart of getAllPlaylistCursor that selects is_visible=1, the value
     * insertInVisibletPlaylist writes.
     */
    public static Cursor getInvisiblePlaylistCursor(Context context, String[] projection, int type) {
        return getPlaylistCursor(context, projection, "type=? and is_visible=?", new String[] {
                String.valueOf(type), String.valueOf(1)
        }, null);
    }

    public static Cursor getPlaylistCursor(Context context, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaLibrary.Playlists.CONTENT_URI, projection, selection,
                    selectionArgs, sortOrder);
        } catch (IllegalArgumentException e) {
            UserReport.logging(context, e, TAG, "getPlaylistCursor");
            MyLog.w(TAG, e);
        }
        return cursor;
    }

    /**
     * Members of one playlist in play_order order, so row position matches the order used by
     * movePlaylistMember.
     */
    public static Cursor getPlaylistTrackCursor(Context context, String[] projection,
            long playlistId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaLibrary.Playlists.Members.getContentUri(playlistId),
                    projection, null, null, "play_order ASC");
        } catch (IllegalArgumentException e) {
            UserReport.logging(context, e, TAG, "getPlaylistTrackCursor");
            MyLog.w(TAG, e);
        }
        return cursor;
    }

    public static Cursor getGenreCursor(Context context, String[] projection) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaLibrary.Genres.CONTENT_URI,
                    projection, null, null, null);
        } catch (IllegalArgumentException e) {
            UserReport.logging(context, e, TAG, "getGenreCursor");
            MyLog.w(TAG, e);
        }
        return cursor;
    }

    /**
     * An empty or null genre returns null without a query. Otherwise it returns tracks whose genre
     * column equals the text exactly.
     */
    public static Cursor getGenreTracks(Context context, String[] projection, String genre) {
        ContentResolver contentResolver = context.getContentResolver();
        if (!TextUtils.isEmpty(genre)) {
            try {
                return contentResolver.query(MediaLibrary.Audio.Track.CONTENT_URI,
                        projection, "genre=?", new String[] {genre}, null);
            } catch (IllegalArgumentException e) {
                UserReport.logging(context, e, TAG, "getGenreTracks");
                MyLog.w(TAG, e);
            }
        }
        return null;
    }

    /**
     * Finds downloaded items by matching (cp_item_number, cp_purchase_info) pairs, taken from the
     * map's keys and values, against the video or track URI chosen by isVideo. An
     * IllegalArgumentException is logged and gives null.
     */
    private static Cursor getDownloadedContents(boolean isVideo, Context context, String[] projection, Map<String, String> items) {
        ContentResolver cr = context.getContentResolver();
        if (items != null && !items.isEmpty()) {
            List<String> values = new ArrayList<String>();
            StringBuilder builder = new StringBuilder();
            // Each map entry adds one "(cp_item_number=? AND cp_purchase_info=?)" group, joined by
            // OR, with the key and then the value as its two arguments. Two entries give four
            // arguments, in the map's iteration order. A null or empty map returns null.
            Iterator<Map.Entry<String, String>> iterator = items.entrySet().iterator();
            builder.append("(");
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (isVideo) {
                    builder.append("(").append("cp_item_number").append("=? AND ")
                            .append("cp_purchase_info").append("=?)");
                } else {
                    builder.append("(").append("cp_item_number").append("=? AND ")
                            .append("cp_purchase_info").append("=?)");
                }
                if (iterator.hasNext())
                    builder.append(" OR ");
                values.add(entry.getKey());
                values.add(entry.getValue());
            }
            // The outer parentheses keep the whole OR chain as one group inside the final clause.
            builder.append(")");
            // The argument array is built in the same loop order as the placeholders, so each key
            // stays paired with its own value.
            String[] selectionArgs = values.toArray(new String[values.size()]);
            try {
                return isVideo ? cr.query(MediaLibrary.Video.Media.CONTENT_URI,
                        projection, builder.toString(), selectionArgs, null) : cr.query(
                        MediaLibrary.Audio.Track.CONTENT_URI, projection, builder.toString(),
                        selectionArgs, null);
            } catch (IllegalArgumentException e) {
                MyLog.w(TAG, e);
            }
        }
        return null;
    }

    public static Cursor getDownloadedTracks(Context context, String[] projection, Map<String, String> items) {
        return getDownloadedContents(false, context, projection, items);
    }

    public static Cursor getDownloadedVideos(Context context, String[] projection, Map<String, String> items) {
        return getDownloadedContents(true, context, projection, items);
    }

    /**
     * 端末内のストレージにプレイリストを新しく登録する。
     *
     * @param context コンテクスト
     * @param title プレイリスト名
     * @param track 登録するトラックIDの配列
     */
    public static Uri insertPlaylist(Context context, String title, long[] track) {
        // Creates the playlist with type 1.
        return insertPlaylist(context, title, track, 1);
    }

    /**
     * Same steps as insertPlaylist, but also writes is_visible=1, so the new playlist comes back
     * from getInvisiblePlaylistCursor rather than getAllPlaylistCursor.
     */
    public static Uri insertInVisibletPlaylist(Context context, String title, long[] track, int type) {
        Uri result = null;
        if (!TextUtils.isEmpty(title)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("type", type);
            values.put("create_date", System.currentTimeMillis());
            values.put("is_visible", 1);

            result = resolver.insert(MediaLibrary.Playlists.CONTENT_URI, values);
            if (result != null) {
                if (track != null && track.length > 0) {
                    // The new playlist id is read from the last path segment of the URI the insert
                    // returns, so this relies on that URI ending in the numeric id.
                    long id = Long.valueOf(result.getLastPathSegment());
                    insertPlaylistTrack(context, id, track);
                }
            }
        }
        return result;
    }

    /**
     * 端末内のストレージにプレイリストを新しく登録する。
     *
     * @param context コンテクスト
     * @param title プレイリスト名
     * @param track 登録するトラックIDの配列
     * @param type プレイリストタイプ
     */
    public static Uri insertPlaylist(Context context, String title, long[] track, int type) {
        // An empty title skips the insert and returns null. Otherwise the returned URI is the new
        // playlist row.
        Uri result = null;
        if (!TextUtils.isEmpty(title)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("type", type);
            values.put("create_date", System.currentTimeMillis());

            result = resolver.insert(MediaLibrary.Playlists.CONTENT_URI, values);
            if (result != null) {
                if (track != null && track.length > 0) {
                    // Tracks are appended only after the playlist row exists. The boolean from
                    // insertPlaylistTrack is not checked, so a non-null result does not mean every
                    // track was added.
                    long id = Long.valueOf(result.getLastPathSegment());
                    insertPlaylistTrack(context, id, track);
                }
            }
        }
        return result;
    }

    /**
     * プレイリストの名前を変更する。
     *
     * @param context コンテクスト
     * @param playlistId プレイリストID
     * @param title プレイリスト名
     */
    public static boolean updatePlaylistName(Context context, long playlistId, String title) {
        // Returns true only when exactly one row changed. An empty title or a playlistId of 0 or
        // less updates nothing and returns false.
        boolean rtn = false;
        int ret = 0;
        if (!TextUtils.isEmpty(title) && playlistId > 0) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", title);
            Uri uri = ContentUris.withAppendedId(MediaLibrary.Playlists.CONTENT_URI, playlistId);
            ret = resolver.update(uri,
                    values, null, null);
        }

        if (ret == 1) {
            rtn = true;
        }
        return rtn;
    }

    /**
     * プレイリストの末尾にメディアを登録する。
     *
     * @param context コンテクスト
     * @param playlistId プレイリストID
     * @param mediaIds　登録するメディアのID配列
     */
    public static boolean insertPlaylistTrack(Context context, long playlistId, long[] mediaIds) {
        // A null mediaIds returns false. An empty array inserts nothing and returns true.
        boolean result = false;
        if (mediaIds != null) {
            int max = 0;
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            // Reads the dir_max column from the first member row to learn the highest play_order
            // already used. If no member rows exist or the query returns null, max stays 0 and
            // numbering starts at 1.
            cursor = getPlaylistTrackCursor(context, new String[] { "dir_max" }, playlistId);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    max = cursor.getInt(0);
                }
                cursor.close();
            }

            final ContentValues values = new ContentValues();
            for (long mediaId : mediaIds) {
                values.clear();
                values.put("media_content_id", mediaId);
                values.put("playlist_id", playlistId);
                // Pre-increment gives each new member the next order. With max 3 and two ids, the
                // members get play_order 4 and 5.
                values.put("play_order", ++max);

                Uri uri = resolver.insert(MediaLibrary.Playlists.Members.getContentUri(playlistId), values);
                // Members inserted before the failing one stay in the playlist; only the return
                // value reports the failure.
                if (uri == null) {
                    // 登録に失敗したら処理を終了する
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * プレイリスト内のトラックの順序を入れ替える。
     *
     * @param playlistId プレイリストID
     * @param sourcePosition 元position
     * @param targetPosition 挿入先position
     */
    public static void movePlaylistMember(Context context, long playlistId, int sourcePosition,
            int targetPosition) {
        // The move is requested through query parameters on the members URI, with empty
        // ContentValues. The provider does the reordering, and the update's row count is ignored.
        ContentResolver contentResolver = context.getContentResolver();
        Uri.Builder uriBuilder = MediaLibrary.Playlists.Members.getContentUri(playlistId).buildUpon();
        uriBuilder.appendQueryParameter("moveMember", "true");
        uriBuilder.appendQueryParameter("from",
                String.valueOf(sourcePosition));
        uriBuilder.appendQueryParameter("to",
                String.valueOf(targetPosition));

        contentResolver.update(uriBuilder.build(), new ContentValues(), null, null);
    }

    /**
     * 作成したプレイリストを削除する。
     *
     * @param playlistId プレイリストID
     */
    public static boolean deletePlaylist(Context context, long playlistId) {
        boolean rtn = false;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(MediaLibrary.Playlists.CONTENT_URI, playlistId);
        int ret = 0;
        Cursor cursor = null;
        String importKey = null;
        try {
            // The import key is read before the delete because the playlist row, and so its key,
            // is gone afterwards.
            cursor = contentResolver.query(uri, new String[] { "import_key" }, null, null, null);

            // A missing playlist row returns false without calling delete.
            if (cursor == null) return rtn;
            if (cursor.getCount() == 0) return rtn;
            cursor.moveToFirst();
            importKey = cursor.getString(0);
        } finally {
            if (cursor != null) cursor.close();
        }

        ret = contentResolver.delete(uri, null, null);

        try {
            // Deletes the row that the import key points back to. When the key holds an added date
            // above 0, that date restricts the delete to matching date_added. Any exception here,
            // including one from a null key, is swallowed, and the return value depends only on
            // the playlist delete.
            Uri contentUri = PlaylistImportKey.createOriginalUriFromImportKey(importKey);
            long addedDate = PlaylistImportKey.getAddedDateFromImportKey(importKey);
            String where = null;
            if ( 0 < addedDate) {
                where = "date_added = " + String.valueOf(addedDate);
            }
            context.getContentResolver().delete(contentUri, where, null);
        } catch (Exception e) {
            // できれば削除、失敗しても無視
        }

        if (ret > 0) {
            rtn = true;
        }
        return rtn;
    }

    /**
     * プレイリストから指定のトラックを削除する。
     *
     * @param playlistId プレイリストID
     * @param memberIds 削除するトラックIDの配列
     * @return 処理結果
     */
    public static boolean deletePlaylistTrack(Context context, long playlistId, long[] memberIds) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaLibrary.Playlists.Members.getContentUri(playlistId);

        for (long memberId : memberIds) {
            contentResolver.delete(ContentUris.withAppendedId(uri, memberId), null, null);
        }
        return true;
    }

    /**
     * Deletes media rows by id under the given URI and returns the count of removed rows. A null
     * array returns 0 with no query.
     */
    private static int deleteMediaContents(Context context, Uri uri, long[] mediaContentIds, boolean deleteFileFlag) {
        int result = 0;
        if (mediaContentIds != null) {
            ContentResolver resolver = context.getContentResolver();

            int count = mediaContentIds.length;
            StringBuilder builder = new StringBuilder();
            // Joins the ids with commas, so {3, 7, 9} becomes "_id IN(3,7,9)". The ids are numbers
            // written straight into the clause rather than sent as arguments.
            for (int i = 0; i < count; i++) {
                builder.append(mediaContentIds[i]);
                if (i != (count - 1))
                    builder.append(",");
            }

            String whereClause = "_id IN(" + builder.toString() + ")";
            if (deleteFileFlag) {
                // 登録を消す前に実ファイルを削除する
                Cursor cursor = resolver.query(uri, null, whereClause, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex("_data"));
                        File file = new File(path);
                        file.delete();
                    }
                    cursor.close();
                }
            }

            result = resolver.delete(uri, whereClause, null);
        }
        return result;
    }

    /**
     * Deletes track rows and, when deleteFileFlag is true, their files on disk.
     */
    public static int deleteTracks(Context context, long[] mediaContentIds, boolean deleteFileFlag) {
        return deleteMediaContents(context, MediaLibrary.Audio.Track.CONTENT_URI, mediaContentIds, deleteFileFlag);
    }

    /**
     * Deletes only the track rows and leaves their files in place.
     */
    public static int deleteTracks(Context context, long[] mediaContentIds) {
        return deleteMediaContents(context, MediaLibrary.Audio.Track.CONTENT_URI, mediaContentIds, false);
    }

    /**
     * Deletes video rows and, when deleteFileFlag is true, their files on disk.
     */
    public static int deleteVideos(Context context, long[] videoIds, boolean deleteFileFlag) {
        return deleteMediaContents(context, MediaLibrary.Video.Media.CONTENT_URI, videoIds, deleteFileFlag);
    }

    public static int deleteVideos(Context context, long[] videoIds) {
        return deleteMediaContents(context, MediaLibrary.Video.Media.CONTENT_URI, videoIds, false);
    }

    /**
     * Clamps the rating to 0 through 5 before writing it to the favorite column, so 7 is stored as
     * 5 and -2 as 0. Returns true only when one track row changed.
     */
    public static boolean updateRating(Context context, long trackId, int rating) {
        int result = 0;
        ContentResolver resolver;
        if (trackId > 0) {
            resolver = context.getContentResolver();
            if (5 < rating) {
                rating = 5;
            } else if (rating < 0) {
                rating = 0;
            }
            ContentValues values = new ContentValues(1);
            values.put("favorite", rating);
            result = resolver.update(ContentUris.withAppendedId(MediaLibrary.Audio.Track.CONTENT_URI, trackId), values, null, null);
        }

        return (result == 1);
    }

    public static boolean updatePlayCountAndLastPlayedDate(Context context, long mediaId) {
        int result = 0;
        // A count of -1 marks that no play_count was read; a failed query or a missing row then
        // skips the update and returns false.
        int count = -1;
        Cursor cursor = null;
        if (mediaId > 0) {
            ContentResolver resolver = context.getContentResolver();
            try {
            cursor = resolver.query(ContentUris.withAppendedId(MediaLibrary.MediaContent.CONTENT_URI, mediaId), new String[] {
                    "play_count"
            }, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
            } catch (Exception e) {
            }finally{
                if(cursor != null){
                    cursor.close();
                }
            }

            if (count >= 0) {
                ContentValues values = new ContentValues(1);
                // Writes the incremented count together with the current time, so a stored
                // play_count of 4 becomes 5 with last_play_time set to now. This read-then-write
                // is not atomic with respect to other writers.
                values.put("play_count", ++count);
                values.put("last_play_time", System.currentTimeMillis());
                result = resolver.update(ContentUris.withAppendedId(MediaLibrary.MediaContent.CONTENT_URI, mediaId), values, null, null);
            }
        }

        return result == 1;
    }

    /**
     * Sets play_count back to 0 but leaves last_play_time unchanged. Returns true only when one
     * row changed.
     */
    public static boolean resetPlayCount(Context context, long mediaId) {
        int result = 0;
        if (mediaId > 0) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put("play_count", 0);
            result = resolver.update(ContentUris.withAppendedId(MediaLibrary.MediaContent.CONTENT_URI, mediaId), values, null, null);

        }
        final int RESULT_SUCCESS = 1;
        return (result == RESULT_SUCCESS);
    }

    /**
     * Returns the name from the first matching artist row, or null when nothing matches or the
     * query returned null.
     */
    public static String getArtistName(Context context, String artistKey) {
        String name = null;
        Cursor cursor = getArtistCursor(context, new String[] { "artist" }, "artist_key=?", new String[] { artistKey });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Returns the album name from the first row whose album_key matches, or null when there is
     * none.
     */
    public static String getAlbumName(Context context, String albumKey) {
        String name = null;
        Cursor cursor = getAlbumCursor(context, new String[] { "album" }, "album_key=?", new String[] { albumKey }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Writes the title_yomi column of one track. An id of 0 or less updates nothing and returns
     * false.
     */
    public static boolean updateTitleYomi(Context context, long trackId, String yyomi) {
        int result = 0;
        if (trackId > 0) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put("title_yomi", yyomi);
            result = resolver.update(ContentUris.withAppendedId(MediaLibrary.Audio.Track.CONTENT_URI, trackId), values, null, null);
        }
        final int RESULT_SUCCESS = 1;
        return (result == RESULT_SUCCESS);
    }

    /**
     * Updates the track row at trackId, not an album row, writing its album_yomi column.
     */
    public static boolean updateAlbumYomi(Context context, long trackId, String yyomi) {
        int result = 0;
        if (trackId > 0) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put("album_yomi", yyomi);
            result = resolver.update(ContentUris.withAppendedId(MediaLibrary.Audio.Track.CONTENT_URI, trackId), values, null, null);
        }
        final int RESULT_SUCCESS = 1;
        return (result == RESULT_SUCCESS);
    }

    /**
     * Updates the track row at trackId, writing its artist_yomi column.
     */
    public static boolean updateArtistYomi(Context context, long trackId, String yyomi) {
        int result = 0;
        if (trackId > 0) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put("artist_yomi", yyomi);
            result = resolver.update(ContentUris.withAppendedId(MediaLibrary.Audio.Track.CONTENT_URI, trackId), values, null, null);
        }
        final int RESULT_SUCCESS = 1;
        return (result == RESULT_SUCCESS);
    }

    /**
     * Writes the id into every media content row with this artist_id, so one call can change many
     * rows. Any count above 0 counts as success, and artistId 0 is accepted because the check is >
     * -1.
     */
    public static boolean updateRcArtistId(Context context, long artistId, String rcArtistId) {
        int result = 0;
        if (artistId > -1) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put("alvono_artist_id", rcArtistId);
            String whereArgs[] = new String[] { String.valueOf(artistId) };
            result = resolver.update(MediaLibrary.MediaContent.CONTENT_URI, values,
                    "artist_id = ?", whereArgs);
        }
        return result > 0;
    }

    /**
     * Unlike updateRcArtistId, this updates the single artist row at artistId under the artist URI
     * rather than the media rows.
     */
    public static boolean updateRcArtistArt(Context context, long artistId, String artUri) {
        int result = 0;
        if (artistId > -1) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put("artist_art", artUri);
            result = resolver.update(ContentUris.withAppendedId(MediaLibrary.Audio.Artist.CONTENT_URI, artistId), values, null, null);
        }
        return result > 0;
    }

    public static boolean isTrackExists(Context context, String artist, String album, String title) {
        boolean result = false;

        // The query runs when at least one of the three values is non-empty. It then requires all
        // three columns to match their arguments, and the result is true when at least one row
        // matches.
        if(!TextUtils.isEmpty(title) || !TextUtils.isEmpty(album) || !TextUtils.isEmpty(artist)){
            Cursor cursor = getTrackCursor(context,
                    new String[] { "_id", "_data" },
                    "artist=? AND album=? AND title=?",
                    new String[] { artist, album, title }, null);
            if(cursor != null){
                result = cursor.getCount() > 0 ? true : false;
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Deletes every playlist listed by getAllPlaylistCursor for type 0 (those with is_visible=0),
     * then every track row, one deleteTracks call per id and without removing files.
     */
    public static void wipeData(Context context) {
        // Playlists go first, each through deletePlaylist, so the row that each import key points
        // to is also removed while the key can still be read.
        Cursor cursor = MediaLibraryHelper.getAllPlaylistCursor(context, null, 0);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
                deletePlaylist(context, playlistId);
            }
            cursor.close();
        }

        // The track cursor is read while its rows are being deleted one by one. Each deleteTracks
        // call removes the database row only.
        cursor = MediaLibraryHelper.getAllTrackCursor(context, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long trackId = cursor.getLong(cursor.getColumnIndex("_id"));
                MediaLibraryHelper.deleteTracks(context, new long[] { trackId });
            }
            cursor.close();
        }
    }
}
