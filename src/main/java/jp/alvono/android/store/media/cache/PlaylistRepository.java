/*
 * Reads and changes playlists, playlist tracks, play statistics and ratings through
 * MediaLibraryHelper cursors and inserts, and turns each result row into a MediaParcelable.
 * Queries follow the same pattern: fetch a cursor, walk it with one of the cursorTo* converters,
 * and close the cursor in a finally block, so an empty or null cursor yields an empty list or
 * null. Write operations check their input first, then catch any exception, log it and file a
 * report through UserReportManager, returning false or null. The quick playlist is not stored in
 * the media library but as a comma-joined id string in the default SharedPreferences. Newly
 * created playlists are read back with getPlaylistById so callers get the stored row, not the
 * input values.
 */
package jp.alvono.android.store.media.cache;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.ksd.download.DownloadFileUtil;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.report.UserReportManager;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;

/**
 * プレイリストリポジトリに関するクラス
 */
public class PlaylistRepository extends BaseMediaLoader {
    /** LOG_TAG */
    private static final String LOG_TAG = PlaylistRepository.class.getSimpleName();

    /** プレイリストトラックの場合クエリ */
    private static final String[] PLAYLIST_TRACK_COLUMNS = {
        "_id", // 0
        "media_content_id", // 1
        "playlist_title", // 2
        "title", // 3
        "album", // 4
        "artist", // 5
        "playlist_id", // 6
        "play_order",// 7
        "file_type", // 8
        "_data", // 9
        "thumbnail", // 10
        "thumbnail" // 11
    };

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public PlaylistRepository(final Context context) {
        // The Context is handed to BaseMediaLoader; the inherited context and contentResolver
        // fields used below come from there.
        super(context);
    }

    /**
     * IDに基づいてプレイリストを取得する
     *
     * @param audioId プレイリストID
     * @return プレイリストメディアパーセル
     */
    public MediaParcelable getPlaylistById(final String audioId) {
        // Stays null when no row matches, so callers must null-check the result.
        MediaParcelable mediaElement = null;
        Cursor cursor = null;
        String[] args = {
            audioId
        };
        try {
            // The id is bound as a selection argument, so a non-numeric or unknown id just gives
            // no row rather than an error; only the first matching row is converted.
            cursor = MediaLibraryHelper.getPlaylistCursor(context, null,
                    "_id=?", args, null);
            if (cursor != null && cursor.moveToFirst()) {
                mediaElement = cursorToPlaylist(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaElement;
    }

    /**
     * すべてのプレイリストを取得する
     *
     * @return メディアパーセルリスト
     */
    public List<MediaParcelable> getAllPlaylists() {
        Cursor cursor = null;
        List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
        try {
            // The same is_visible filter with the value "0" is used by playlistTitleExists, so
            // both methods see the same set of playlists.
            String arg = "0";
            String[] args = {
                arg
            };
            // Newest first by _id; rows are added in cursor order.
            cursor = MediaLibraryHelper.getPlaylistCursor(context, null,
                    "is_visible=?", args,
                            "_id DESC");
            if (cursor != null) {
                // Resets the cursor before the moveToNext loop so the first row is not skipped
                // even if the cursor was already positioned.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable info = cursorToPlaylist(cursor);
                    if (info != null) {
                        mediaList.add(info);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaList;
    }

    /**
     * すべてのLibrary側のプレイリストを取得する
     *
     * @return メディアパーセルリスト
     */
    public List<MediaParcelable> getLibraryPlaylists() {
        Cursor cursor = null;
        // Unlike the other queries, the cursor is fetched outside the try, so it is only closed
        // when non-null; a null cursor returns an empty list.
        cursor = MediaLibraryHelper.getAllPlaylistCursor(context, null, 1);
        List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
        if (cursor != null) {
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable info = cursorToPlaylist(cursor);
                    if (info != null) {
                        mediaList.add(info);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return mediaList;
    }

    /**
     * プレイリストを新規作成する
     *
     * @param title プレイリスト名
     * @param contentType ファイル種別
     * @return プレイリストメディア
     */
    public MediaParcelable createPlaylist(final String title, final int contentType) {
        MediaParcelable playList = null;
        // A null or empty title returns null without touching the library.
        if (!TextUtils.isEmpty(title)) {
            try {
                Uri uri = MediaLibraryHelper.insertPlaylist(context, title, null, contentType);
                // parseId reads the trailing numeric segment of the returned content URI; for a
                // URI ending in "/17" this gives 17, which is then used to re-read the playlist
                // row.
                long rowId = ContentUris.parseId(uri);

                // The long row id is narrowed to int before the -1 check and the lookup, so only
                // ids in int range map back to the same row.
                Integer id = (int)rowId;
                if (uri != null && id != -1) {
                    playList = getPlaylistById(String.valueOf(id));
                }
            } catch (Exception e) {
                // The report code joins the class name, the operation and the exception type, e.g.
                // "PlaylistRepository_createPlaylist_IllegalArgumentException".
                String errCode = new StringBuilder(LOG_TAG).append("_createPlaylist_")
                        .append(e.getClass().getSimpleName()).toString();
                new UserReportManager(context).writeReport(e, errCode);
                Logger.logWarningException(LOG_TAG, e);
            }
        }
        return playList;
    }

    /**
     * 非表示プレイリストを新規作成する
     *
     * @param title プレイリスト名
     * @param trackIds 曲ID配列
     * @param contentType ファイル種別
     * @return プレイリストメディア
     */
    public MediaParcelable createVisiblePlaylist(final String title, final long[] trackIds,
            final int contentType) {
        MediaParcelable playList = null;
        if (!TextUtils.isEmpty(title)) {
            try {
                // Same flow as createPlaylist but through insertInVisibletPlaylist with the given
                // track ids; failures are only logged, not reported through UserReportManager.
                Uri uri = MediaLibraryHelper.insertInVisibletPlaylist(context, title, trackIds,
                        contentType);
                long rowId = ContentUris.parseId(uri);

                Integer id = (int)rowId;
                if (uri != null && id != -1) {
                    playList = getPlaylistById(String.valueOf(id));
                }
            } catch (Exception e) {
                Logger.logWarningException(LOG_TAG, e);
            }
        }
        return playList;
    }

    /**
     * プレイリストの名称を変更する
     *
     * @param audioId id
     * @param title プレイリスト名
     * @return true が成功する　false が失敗する
     */
    public boolean renamePlaylist(final String audioId, final String title) {
        boolean result = false;
        // Both id and title must be non-empty; otherwise false is returned without a call.
        if (!TextUtils.isEmpty(audioId) && !TextUtils.isEmpty(title)) {
            try { 
                // Long.valueOf throws NumberFormatException on a non-numeric id, which the catch
                // turns into a report and a false result.
                result = MediaLibraryHelper.updatePlaylistName(context, Long.valueOf(audioId),
                        title);
            } catch (Exception e) {
                String errCode = new StringBuilder(LOG_TAG).append("_updatePlaylistName_")
                        .append(e.getClass().getSimpleName()).toString();
                new UserReportManager(context).writeReport(e, errCode);
                Logger.logWarningException(LOG_TAG, e);
            }
        }
        return result;
    }

    /**
     * プレイリストを削除する
     *
     * @param audioId プレイリストID
     * @return true が成功する　false が失敗する
     */
    public boolean deletePlaylist(final String audioId) {
        boolean isDeleted = false;
        if (!TextUtils.isEmpty(audioId)) {
            try {
                // A non-numeric id fails in Long.valueOf and ends in the catch, so the method
                // returns false.
                isDeleted = MediaLibraryHelper.deletePlaylist(context, Long.valueOf(audioId));
            } catch (Exception e) {
                String errCode = new StringBuilder(LOG_TAG).append("_deletePlaylist_")
                        .append(e.getClass().getSimpleName()).toString();
                new UserReportManager(context).writeReport(e, errCode);
                Logger.logWarningException(LOG_TAG, e);
            }
        }
        return isDeleted;
    }

    /**
     * プレイリストの明細を取得する
     *
     * @param playlistId プレイリストID
     * @return プレイリストメディア
     */
    public List<MediaParcelable> getPlaylistTracks(final long playlistId) {
        Cursor cursor = null;
        List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
        try {
            // The fixed projection is passed so that each row carries the playlist title, play
            // order and file fields that cursorToPlaylistTrack reads.
            cursor = MediaLibraryHelper.getPlaylistTrackCursor(context, PLAYLIST_TRACK_COLUMNS,
                    playlistId);
            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable info = cursorToPlaylistTrack(cursor);
                    if (info != null) {
                        mediaList.add(info);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaList;
    }

    /**
     * プレイリストに曲を追加する
     *
     * @param playlistId プレイリストID
     * @param trackIds 曲ID配列
     * @return true が成功する　false が失敗する
     */
    public boolean addTracksToPlaylist(final long playlistId, final Long[] trackIds) {
        boolean result = false;
        // A null or empty id array returns false and inserts nothing.
        if (trackIds != null && trackIds.length != 0) {
            try {
                // MediaLibraryHelper takes a primitive long array, so the boxed ids are converted
                // first.
                long[] insertIds = MediaUtils.toPrimitiveLongArray(trackIds);
                result = MediaLibraryHelper.insertPlaylistTrack(context, playlistId, insertIds);
            } catch (Exception e) {
                String errCode = new StringBuilder(LOG_TAG).append("_addTrackPlaylist_")
                        .append(e.getClass().getSimpleName()).toString();
                new UserReportManager(context).writeReport(e, errCode);
                Logger.logWarningException(LOG_TAG, e);
            }
        }
        return result;
    }

    /**
     * 曲を含むプレイリストを新規作成する
     *
     * @param title プレイリスト名
     * @param trackIds 曲ID配列
     * @param categoryId ファイルの種類
     * @return プレイリストメディア
     */
    public MediaParcelable createPlaylistWithTracks(final String title, final Long[] trackIds,
            final int categoryId) {
        MediaParcelable playList = null;
        // Needs a non-empty title and at least one track; otherwise null is returned and no
        // playlist is created.
        if (!TextUtils.isEmpty(title) && trackIds != null && trackIds.length != 0) {
            try {
                long[] insertIds = MediaUtils.toPrimitiveLongArray(trackIds);
                // The tracks are passed with the insert, so the playlist and its members are
                // created in one call and categoryId goes in as the content type.
                Uri uri = MediaLibraryHelper.insertPlaylist(context, title, insertIds, categoryId);
                long rowId = ContentUris.parseId(uri);

                Integer id = (int) rowId;
                if (uri != null && id != -1) {
                    playList = getPlaylistById(String.valueOf(id));
                }
            } catch (Exception e) {
                // This path files its report under the same "_addTrackPlaylist_" code as
                // addTracksToPlaylist.
                String errCode = new StringBuilder(LOG_TAG).append("_addTrackPlaylist_")
                        .append(e.getClass().getSimpleName()).toString();
                new UserReportManager(context).writeReport(e, errCode);
                Logger.logWarningException(LOG_TAG, e);
            }
        }
        return playList;
    }

    /**
     * プレイリスト順変更する
     *
     * @param playlistId プレイリストID
     * @param from 変更する前の開始場所
     * @param to 変更の後終了場所
     * @return true が成功する　false が失敗する
     */
    public boolean movePlaylistTrack(final long playlistId, final Long from, final Long to) {
        boolean result = false;
        // Returns false only when either position is null; equal positions count as success with
        // no library call.
        if (from != null && to != null) {
            if (!from.equals(to)) {
                // Positions are narrowed to int, so e.g. from=2L, to=5L becomes
                // movePlaylistMember(..., 2, 5).
                int start = Long.valueOf(from).intValue();
                int end = Long.valueOf(to).intValue();
                MediaLibraryHelper.movePlaylistMember(context, playlistId, start, end);
            }
            result = true;
        }
        return result;
    }

    /**
     * プレイリストから曲を一括削除する
     *
     * @param playlistId プレイリストID
     * @param trackIds 曲ID配列
     * @return true：曲を削除成功　false：曲削除失敗
     */
    public boolean removeTracksFromPlaylist(final long playlistId, final Long[] trackIds) {
        boolean result = false;
        // A null or empty id array returns false without calling the library.
        if (trackIds != null && trackIds.length != 0) {
            try {
                long[] deleteIds = MediaUtils.toPrimitiveLongArray(trackIds);
                // The ids are converted to a primitive array because deletePlaylistTrack takes
                // long values.
                result = MediaLibraryHelper.deletePlaylistTrack(context, playlistId, deleteIds);
            } catch (Exception e) {
                String errCode = new StringBuilder(LOG_TAG).append("_deleteTrackPlaylist_")
                        .append(e.getClass().getSimpleName()).toString();
                new UserReportManager(context).writeReport(e, errCode);
                Logger.logWarningException(LOG_TAG, e);
            }
        }
        return result;
    }

    /**
     * カーソルからプレイリストを生成する
     *
     * @param cursor カーソル
     * @return メディア
     */
    private MediaParcelable cursorToPlaylist(final Cursor cursor) {
        // Reads the playlist row's own _id, type, title and creation date; every result is tagged
        // with media type 5.
        String audioId = getColumnString(cursor, "_id");
        String type = getColumnString(cursor, "type");
        String title = getColumnString(cursor, "title");
        String importKey = null;
        try {
            importKey = getColumnString(cursor, "import_key");
        } catch (Exception e) {
            // import_key カラムがない場合は無視する
        }
        String createDate = getColumnString(cursor, "create_date");

        MediaParcelable mediaElement = new MediaParcelable();
        mediaElement.setMediaype(5);
        mediaElement.setPlaylistId(audioId);
        mediaElement.setPlaylistType(type);
        mediaElement.setPlaylistImportKey(importKey);
        mediaElement.setTitle(title);
        mediaElement.setPlaylistCreateDate(createDate);

        Parcel p = Parcel.obtain();
        mediaElement.writeToParcel(p, 0);
        p.setDataPosition(0);
        p.recycle();

        return mediaElement;
    }

    /**
     * カーソルからプレイリスト曲を生成する
     *
     * @param cursor カーソル
     * @return メディア
     */
    private MediaParcelable cursorToPlaylistTrack(final Cursor cursor) {
        // For a playlist track row, media_content_id is the underlying track id and _id is the
        // row's id within the playlist, stored separately as the playlist track id.
        String audioId = getColumnString(cursor, "media_content_id");
        String title = getColumnString(cursor, "title");
        String album = getColumnString(cursor, "album");
        String artist = getColumnString(cursor, "artist");
        String filePath = getColumnString(cursor, "_data");
        String fileSize = getColumnString(cursor, "_size");
        String playlistId = getColumnString(cursor, "playlist_id");
        String playlistTrackId = getColumnString(cursor, "_id");
        String playOrder = getColumnString(cursor, "play_order");
        String fileType = getColumnString(cursor, "file_type");
        String thumbnail = getColumnString(cursor, "thumbnail");
        String playlistTitle = getColumnString(cursor, "playlist_title");

        MediaParcelable mediaElement = new MediaParcelable();
        mediaElement.setMediaype(5);
        mediaElement.setTrackId(audioId);
        mediaElement.setTitle(title);
        mediaElement.setAlbumName(album);
        mediaElement.setArtistName(artist);
        mediaElement.setFilePath(filePath);
        mediaElement.setFileSize(fileSize);
        mediaElement.setPlaylistId(playlistId);
        mediaElement.setPlaylistTrackId(playlistTrackId);
        mediaElement.setPlayOrder(playOrder);
        mediaElement.setFileType(fileType);
        mediaElement.setAlbumArt(thumbnail);
        mediaElement.setPlaylistTitle(playlistTitle);

        Parcel p = Parcel.obtain();
        mediaElement.writeToParcel(p, 0);
        p.setDataPosition(0);
        p.recycle();

        return mediaElement;
    }

    /**
     * カーソルから曲を生成する
     *
     * @param cursor カーソル
     * @return メディア
     */
    private MediaParcelable cursorToTrack(final Cursor cursor) {
        // Converts a row from the track or media content cursors; every column read here must
        // exist in the cursor those queries return.
        String audioId = getColumnString(cursor, "_id");
        String title = getColumnString(cursor, "title");
        String albumId = getColumnString(cursor, "album_id");
        String album = getColumnString(cursor, "album");
        String artist = getColumnString(cursor, "artist");
        String albumArtist = getColumnString(cursor, "album_artist");
        String filePath = getColumnString(cursor, "_data");
        String discNo = getColumnString(cursor, "disc_num");
        String trackNo = getColumnString(cursor, "track_num");
        String fileSize = getColumnString(cursor, "_size");
        String fileType = getColumnString(cursor, "file_type");
        String albumArt = getColumnString(cursor, "album_art");

        MediaParcelable mediaElement = new MediaParcelable();
        mediaElement.setMediaype(5);
        mediaElement.setTrackId(audioId);
        mediaElement.setTitle(title);
        mediaElement.setAlbumName(album);
        mediaElement.setArtistName(artist);
        mediaElement.setAlbumArtistName(albumArtist);
        mediaElement.setAlbumId(albumId);
        mediaElement.setFilePath(filePath);
        mediaElement.setDiscNo(discNo);
        mediaElement.setTrackNo(trackNo);
        mediaElement.setFileSize(fileSize);
        mediaElement.setFileType(fileType);
        mediaElement.setAlbumArt(albumArt);

        Parcel p = Parcel.obtain();
        mediaElement.writeToParcel(p, 0);
        p.setDataPosition(0);
        p.recycle();

        return mediaElement;
    }

    /**
     * カーソルから動画を生成する
     *
     * @param cursor カーソル
     * @return メディア
     */
    private MediaParcelable cursorToVideo(final Cursor cursor) {

        // Video rows use _id as the track id and the thumbnail column as album art.
        String path = getColumnString(cursor, "_data");
        String title = getColumnString(cursor, "title");
        String artist = getColumnString(cursor, "artist");
        String videoId = getColumnString(cursor, "_id");
        String fileSize = getColumnString(cursor, "_size");
        String thumbnail = getColumnString(cursor, "thumbnail");

        MediaParcelable mediaElement = new MediaParcelable();
        mediaElement.setMediaype(5);
        mediaElement.setTitle(title);
        mediaElement.setTrackId(videoId);
        mediaElement.setArtistName(artist);
        mediaElement.setFilePath(path);
        mediaElement.setFileSize(fileSize);
        mediaElement.setAlbumArt(thumbnail);

        Parcel p = Parcel.obtain();
        mediaElement.writeToParcel(p, 0);
        p.setDataPosition(0);
        p.recycle();

        return mediaElement;
    }

    /**
     * クイックプレイリストを取得する
     *
     * @return リストメディア
     */
    public List<MediaParcelable> getQuickPlaylistItems() {
        // Ids come from the library-side preference key, the same one saveQuickPlaylistTracks
        // writes.
        List<String> quickList = getLibraryQuickPlaylistIds();
        List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
        // The list index becomes the play order, so a missing track leaves a gap: for ids [5, 8,
        // 9] with 8 not found, the results get play orders "0" and "2".
        for (int index = 0; index < quickList.size(); index++) {
            String strId = quickList.get(index);
            // Long.valueOf is not guarded, so a non-numeric stored id throws out of this method.
            MediaParcelable mediaObj = MediaFileRemover.getTrackById(context,
                    Long.valueOf(strId));
            if (mediaObj != null) {
                mediaObj.setMediaype(5);
                mediaObj.setPlayOrder(String.valueOf(index));
                mediaObj.setNonSupport(isUnsupportedFile(mediaObj.getFilePath()));
                mediaList.add(mediaObj);
            }
        }
        return mediaList;
    }

    /**
     * クイックプレイリストに曲を追加する
     *
     * @param idList 曲IDリスト
     * @return true：追加成功　false：追加失敗
     */
    public boolean addQuickPlaylistTracks(final List<String> idList) {
        boolean result = false;
        // A null or empty list returns false and leaves the stored ids unchanged.
        if (idList != null && idList.size() != 0) {
            try {
                List<String> arrayIdList = new ArrayList<String>();
                // Existing ids come first and new ones are appended without removing duplicates:
                // stored "3,7" plus ["7","9"] is saved as "3,7,7,9".
                arrayIdList.addAll(getLibraryQuickPlaylistIds());
                arrayIdList.addAll(idList);
                saveQuickPlaylistTracks(arrayIdList);
                result = true;
            } catch (Exception e) {
                String errCode = new StringBuilder(LOG_TAG).append("_addTrackQuickPlaylist_")
                        .append(e.getClass().getSimpleName()).toString();
                new UserReportManager(context).writeReport(e, errCode);
                Logger.logWarningException(LOG_TAG, e);
            }
        }
        return result;
    }

    /**
     * クイックプレイリストの曲を保存する
     *
     * @param idList 曲IDリスト
     * @return true：保存成功　false：保存失敗
     */
    public boolean saveQuickPlaylistTracks(final List<String> idList) {
        boolean result = false;
        // Null input returns false; an empty list passes through and stores an empty string, which
        // clears the quick playlist.
        if (idList == null) {
            return result;
        }
        try {
            StringBuilder sbId = new StringBuilder();
            for (String idString : idList) {
                // An empty id anywhere aborts the whole save and returns false, so nothing is
                // written.
                if (TextUtils.isEmpty(idString)) {
                    return false;
                }
                // Separators are only placed between ids, giving e.g. "3,7,9" with no leading or
                // trailing comma.
                if (sbId.length() > 0) {
                    sbId.append(",");
                }
                sbId.append(idString);
            }
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            Editor editorPref = preferences.edit();
            editorPref.putString("quick_playlist_tracks_lib", sbId.toString());
            // commit writes synchronously, so a following read of the key sees the new value.
            editorPref.commit();
            result = true;
        } catch (Exception e) {
            String errCode = new StringBuilder(LOG_TAG).append("_registTrackQuickPlaylist_")
                    .append(e.getClass().getSimpleName()).toString();
            new UserReportManager(context).writeReport(e, errCode);
            Logger.logWarningException(LOG_TAG, e);
        }
        return result;
    }

    /**
     * クイックプレイリストの曲IDを取得する
     *
     * @return 曲idリスト
     */
    public List<String> getQuickPlaylistIds() {
        List<String> idList = new ArrayList<String>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the key "quick_playlist_tracks", which differs from the
        // "quick_playlist_tracks_lib" key written by saveQuickPlaylistTracks.
        String playlistId = preferences.getString("quick_playlist_tracks", "");
        // An absent or empty value yields an empty list rather than a list holding one empty
        // string.
        if (!TextUtils.isEmpty(playlistId)) {
            String[] arrayId = playlistId.split(",");
            for (String id : arrayId) {
                idList.add(id);
            }
        }
        return idList;
    }

    /**
     * ライブラリ側のクイックプレイリストの曲IDを取得する
     *
     * @return 曲idリスト
     */
    public List<String> getLibraryQuickPlaylistIds() {
        List<String> idList = new ArrayList<String>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This key is the one saveQuickPlaylistTracks writes and addQuickPlaylistTracks and
        // getQuickPlaylistItems read.
        String playlistId = preferences.getString(
                "quick_playlist_tracks_lib", "");
        if (!TextUtils.isEmpty(playlistId)) {
            // Splits on commas, e.g. "3,7,9" gives ["3","7","9"]; trailing empty pieces are
            // dropped by String.split.
            String[] arrayId = playlistId.split(",");
            for (String id : arrayId) {
                idList.add(id);
            }
        }
        return idList;
    }

    /**
     * 最近再生を取得する
     *
     * @return リストメディア
     */
    public List<MediaParcelable> getRecentlyPlayedTracks() {
        List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
        Cursor cursor = null;
        try {
            // The LIMIT is carried inside the sort order string, so at most 30 rows come back,
            // most recently played first.
            String sortOrder = "last_play_time DESC limit 30";
            String arg = "0";
            String[] args = {
                arg
            };
            // With the argument "0" the filter reads 0 < play_count, so only tracks played at
            // least once are included.
            cursor = MediaLibraryHelper.getTrackCursor(context, null, "? < play_count",
                    args, sortOrder);
            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable info = cursorToTrack(cursor);
                    if (info != null) {
                        mediaList.add(info);
                    }
                }
            }
        } catch (SQLiteException e) {
            // A database error returns whatever rows were collected so far; the finally block
            // still closes the cursor.
            return mediaList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaList;
    }

    /**
     * 再生回数順に並べ変え
     *
     * @return メディア
     */
    public List<MediaParcelable> getMostPlayedTracks() {
        Cursor cursor = null;
        List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
        try {
            // At most 30 tracks, highest play count first; the same 0 < play_count filter drops
            // unplayed tracks.
            String sortOrder = "play_count DESC limit 30";
            String arg = "0";
            String[] args = {
                arg
            };
            cursor = MediaLibraryHelper.getTrackCursor(context, null, "? < play_count",
                    args, sortOrder);
            // moveToFirst guards the do-while so an empty cursor adds nothing.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MediaParcelable info = cursorToTrack(cursor);
                    if (info != null) {
                        mediaList.add(info);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaList;
    }

    /**
     * 再生回数順に並べ変え（file_type が 1 の曲のみ）
     *
     * @param fileType 再生回数の下限（この値より多く再生された曲を対象とする）
     * @return メディア
     */
    public List<MediaParcelable> getMostPlayedTracksByType(final int fileType) {
        Cursor cursor = null;
        List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
        try {
            String sortOrder = "play_count DESC limit 30";
            // The parameter is bound to the first placeholder, so it is the play-count lower
            // bound, and file_type is fixed to 1: fileType=3 selects tracks with play_count above
            // 3 and file_type 1.
            String[] args = {
                    String.valueOf(fileType), String.valueOf(1)
            };
            cursor = MediaLibraryHelper.getTrackCursor(context, null,
                    "? < play_count AND file_type=?",
                    args, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MediaParcelable info = cursorToTrack(cursor);
                    if (info != null) {
                        mediaList.add(info);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaList;
    }

    /**
     * 最新曲集
     *
     * @return メディア曲
     */
    public List<MediaParcelable> getLatestCpTracks() {
        List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
        Cursor cursor = null;
        try {
            // Newest modified first, capped at 30 rows by the LIMIT in the sort string.
            String sortOrder = "date_modified DESC limit 30";

            // Only tracks whose cp_item_number is neither null nor empty are returned.
            cursor = MediaLibraryHelper.getTrackCursor(context,
                    null, "cp_item_number!='' and cp_item_number is not null",
                    null, sortOrder);
            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable info = cursorToTrack(cursor);
                    if (info != null) {
                        mediaList.add(info);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaList;
    }

    /**
     * 最新動画集を取得する
     *
     * @return 動画リスト
     */
    public List<MediaParcelable> getLatestCpVideos() {
        List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
        Cursor cursor = null;
        try {
            String sortOrder = "date_modified DESC limit 30";

            // Same filter and cap as getLatestCpTracks, but over the video cursor and converted
            // with cursorToVideo.
            cursor = MediaLibraryHelper.getVideoCursor(context, null,
                    "cp_item_number!='' and cp_item_number is not null", null, sortOrder);
            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable info = cursorToVideo(cursor);
                    if (info != null) {
                        mediaList.add(info);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaList;
    }

    /**
     * Value値によりお気に入りの取得
     *
     * @param value 値
     * @return メディアリスト
     */
    public List<MediaParcelable> getFavoriteTracks(final int value) {
        Cursor cursor = null;
        List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
        String[] args = {
                String.valueOf(value)
        };
        try {
            // Returns every media content row whose favorite column equals value, e.g. value 4
            // gives all tracks rated 4.
            cursor = MediaLibraryHelper.getMediaContentCursor(context, null,
                    "favorite=?",
                    args, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MediaParcelable info = cursorToTrack(cursor);
                    if (info != null) {
                        mediaList.add(info);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaList;
    }

    /**
     * 該当する曲がある評価（5～1）の一覧を取得する
     *
     * @return 評価リスト
     */
    public List<MediaParcelable> getRatedCategories() {
        Cursor cursor = null;
        List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
        String[] columns = {
            "_count"
        };
        // Walks ratings from 5 down to 1, so the result is ordered highest rating first and holds
        // at most five entries.
        for (int index = 5;
                index >= 1; index--) {
            try {
                String[] args = {
                    String.valueOf(index)
                };
                // Only the _count column is requested, giving the number of rows that have this
                // rating.
                cursor = MediaLibraryHelper.getMediaContentCursor(context, columns,
                        "favorite=?", args, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int count = cursor.getInt(cursor.getColumnIndex("_count"));
                    // Ratings with no tracks are left out, so the list can be empty.
                    if (count > 0) {
                        MediaParcelable info = new MediaParcelable();
                        // The entry carries no track data; its media type alone encodes the rating
                        // as -100 minus the rating, e.g. rating 3 gives -103.
                        switch (index) {
                            case 1:
                                info.setMediaype(-101);
                                break;

                            case 2:
                                info.setMediaype(-102);
                                break;

                            case 3:
                                info.setMediaype(-103);
                                break;

                            case 4:
                                info.setMediaype(-104);
                                break;

                            case 5:
                                info.setMediaype(-105);
                                break;

                            default:
                                break;
                        }
                        mediaList.add(info);
                    }
                }
            } finally {
                // The cursor variable is reused across iterations, so it is closed inside the loop
                // before the next query replaces it.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return mediaList;
    }

    /**
     * サポート外ファイルかどうかを判定する
     *
     * @param mediaPath メディアpath
     * @return 常に false
     */
    private boolean isUnsupportedFile(final String mediaPath) {
        return false;
    }

    /**
     * 同名の表示プレイリストが存在するかどうかを判断する
     *
     * @param playlistName プレイリスト名
     * @return true：同名あり　false：なし
     */
    public boolean playlistTitleExists(final String playlistName) {
        // Starts as true and is cleared only when the query finds no row, so a null cursor also
        // gives false.
        boolean isExisted = true;
        Cursor cursor = null;
        int count = 0;
        try {
            String strFromat = "0";
            String where = "title=? AND is_visible=?";
            // Matches the exact title among playlists whose is_visible value is "0", the same set
            // getAllPlaylists lists.
            String[] param = {playlistName, strFromat};

            cursor = MediaLibraryHelper.getPlaylistCursor(context, null, where, param, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (count <= 0) {
            isExisted = false;
        }
        return isExisted;
    }

    /**
     * プレイリストに対応するM3Uファイルのパスを取得する
     *
     * @param playlistId プレイリストID
     * @param contentType コンテンツタイプ
     * @return M3Uファイルのパス、該当しない場合は null
     */
    public String findPlaylistFile(final String playlistId, final String contentType) {
        String playlistFilePath = null;
        Cursor cursor = null;
        try {
            // An empty id or a content type of "2" returns null without any lookup.
            if (TextUtils.isEmpty(playlistId) || TextUtils.equals(contentType,
                    String.valueOf(2))) {
                return playlistFilePath;
            }

            String musicRootDir = DownloadFileUtil.getExternalDownloadRoot(context);
            // Without an external download root there is no folder to compare against, so null is
            // returned.
            if (musicRootDir == null) {
                return playlistFilePath;
            }
            String playlistDir = DownloadFileUtil.appendMainDirectory(context, musicRootDir);

            // Only the part before the first underscore is used as the numeric id, e.g. "42_x"
            // gives 42.
            long id = Long.valueOf(playlistId.split("_")[0]);
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
            // The path is taken from the platform MediaStore playlist entry, not from
            // MediaLibraryHelper.
            cursor = contentResolver.query(uri, null, null, null, null);
            // Only the first row is checked, and its DATA column holds the playlist file path.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String data = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Playlists.DATA));

                File file = new File(data);
                if (file.exists() && file.isFile()) {
                    // オリジナルフォルダー内か確認する
                    if (playlistDir.equals(file.getParent() + "/")) {
                        // M3Uファイルのみ対象
                        if (file.getAbsolutePath().endsWith(
                                ".m3u")) {
                            playlistFilePath = file.getAbsolutePath();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 確認に失敗した場合は null を返す
        } finally {
            // The cursor is closed on every path, including the early returns and a swallowed
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return playlistFilePath;
    }
}
