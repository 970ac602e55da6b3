/*
 * Reads video rows from the media store and turns each one into a MediaParcelable. Four lookups
 * are offered: by exact file path, by content URI, all rows with invalid_flag=0, and keyword
 * search. Each lookup opens its own cursor and closes it in a finally block, and all but the URI
 * lookup convert rows through readVideo. The listing and the search call clearLists before
 * querying, and the listing also puts a heading from the cursor extras on each row that starts a
 * section.
 */
package jp.alvono.android.store.media.cache;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.MediaSectionUtils;
import jp.alvono.android.store.util.TextFormatter;

/**
 * 動画データを取得する。
 */
public class VideoLibrary extends BaseMediaLoader {

    private static final String TAG = VideoLibrary.class.getSimpleName();

    /**
     * コンストラクタ
     * @param context
     */
    public VideoLibrary(Context context) {
        super(context);
    }

    /* 取得するデータの一覧 */
    private static final String[] PROJECTION = new String[] {
            "_id", "title",
            "artist",
            "artist_id", "_data",
            "_size", "thumbnail"
    };

    /**
     * 対象ファイルの絶対パスから動画データを取得します。
     * @param path 対象ファイルの絶対パス
     * @return 動画データ
     */
    public MediaParcelable getVideoByPath(String path) {
        // Stays null when the helper returns no cursor or no row has a _data value equal to path.
        MediaParcelable returnData = null;

        Cursor cursor = null;
        try {
            cursor = MediaLibraryHelper.getVideoCursor(context, PROJECTION, "_data=?", new String[] {path}, null);

            if(cursor != null) {

                // With several rows for the same path, only the first one is read.
                if(cursor.moveToFirst()) {
                    returnData = readVideo(cursor);
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return returnData;
    }

    /**
     * 動画のURIからファイルパスを取得します。
     * @param uri 動画のURI
     */
    public String getFilePathFromUri(Uri uri) {
        // Null when the query gives no cursor or no rows; otherwise the _data value of the first
        // row.
        String returnValue = null;
        Cursor mCursor = null;
        try {
            // Queries the given URI directly through contentResolver rather than through
            // MediaLibraryHelper, so the provider behind the URI answers, with no invalid_flag
            // filter.
            mCursor = contentResolver.query(uri, new String[] { "_id", "_data" },
                    null, null, null);
            if(mCursor != null) {
                if(mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                    returnValue = getColumnString(mCursor, "_data");
                }
            }
        } finally {
            if(mCursor != null) {
                mCursor.close();
            }
        }
        return returnValue;
    }

    /**
     * 有効な動画データを全て取得します。
     * @return 動画データ一覧
     */
    public List<MediaParcelable> getAllVideos() {
        Cursor cursor = null;
        List<MediaParcelable> result = new ArrayList<MediaParcelable>();
        // clearLists runs on every call before the query, even when the cursor later comes back
        // null.
        clearLists();
        try {
            cursor = MediaLibraryHelper.getVideoCursor(context, PROJECTION,
                    "invalid_flag=0", null, null);

            if(cursor != null) {
                // セクションの先頭位置のデータに見出しを設定する。
                Bundle extras = cursor.getExtras();
                // Each value in sectionCounts is used as the cursor row position where a section
                // starts, and sectionTitles holds the matching heading; both lists are consumed
                // from the front as rows pass.
                ArrayList<Integer> sectionCounts = MediaSectionUtils.getSectionIndexCounts(extras);
                ArrayList<String> sectionTitles = MediaSectionUtils.getSectionIndexTitles(extras);
                int index = 0;
                // Rewinds so the first moveToNext lands on row 0 and index matches the cursor
                // position.
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()) {
                    MediaParcelable data = readVideo(cursor);
                    // Only the head of sectionCounts is compared, so values must ascend: with
                    // counts [0, 3] and titles [A, B], row 0 gets A and row 3 gets B, while a head
                    // value below the current index never matches and holds back every later
                    // heading.
                    if(!sectionCounts.isEmpty()) {
                        if(sectionCounts.get(0) == index) {
                            sectionCounts.remove(0);
                            data.setIndexHeader(sectionTitles.get(0));
                            sectionTitles.remove(0);
                        }
                    }
                    if(data != null) {
                        result.add(data);
                    }
                    // index advances for every row, so it tracks cursor positions, not the size of
                    // result.
                    index++;
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * 指定したキーワードを含む動画データを取得します。
     * @return 動画データ一覧
     */
    public List<MediaParcelable> searchVideos(String key) {

        Cursor cursor = null;
        clearLists();

        List<MediaParcelable> result = new ArrayList<MediaParcelable>();

        // Builds three LIKE patterns from the raw key and its two TextFormatter forms, each
        // wrapped in %, so key "abc" gives "%abc%" first; a % or _ inside the key acts as a LIKE
        // wildcard.
        String[] keywords = new String[] {
                "%" + key + "%", "%"  + TextFormatter.toSearchForm(key) + "%", "%" + TextFormatter.toAltSearchForm(key) + "%"
        };

        try {
            // A title matching any one pattern is enough, rows with invalid_flag other than 0 are
            // left out, and, unlike getAllVideos, no section headings are set.
            cursor = MediaLibraryHelper.getVideoCursor(context, PROJECTION,
                    "invalid_flag=0 and (title like ? or title like ? or title like ?)", keywords, null);

            if(cursor != null) {
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()) {
                    MediaParcelable data = readVideo(cursor);
                    if(data != null) {
                        result.add(data);
                    }
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * カーソルから動画データを読み込みます。
     * @param cursor 動画データを示すカーソル
     * @return 動画データ
     */
    private MediaParcelable readVideo(Cursor cursor) {
        /* テーブルから動画情報を取得 */
        String path = getColumnString(cursor, "_data");
        String title = getColumnString(cursor, "title");
        String artist = getColumnString(cursor, "artist");
        String artist_id = getColumnString(cursor, "artist_id");
        String id = getColumnString(cursor, "_id");
        String size = getColumnString(cursor, "_size");
        String thumbnail = getColumnString(cursor, "thumbnail");

        // Copies all seven projected columns, each read as a string, into a new MediaParcelable.
        MediaParcelable content = new MediaParcelable();
        content.setMediaype(3);
        content.setTitle(title);
        content.setTrackId(id);
        content.setArtistName(artist);
        content.setArtistId(artist_id);
        content.setFilePath(path);
        content.setFileSize(size);
        content.setAlbumArt(thumbnail);

        Parcel p = Parcel.obtain();
        content.writeToParcel(p, 0);
        p.setDataPosition(0);
        p.recycle();

        return content;
    }
}
