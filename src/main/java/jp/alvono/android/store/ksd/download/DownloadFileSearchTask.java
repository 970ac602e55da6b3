/*
 * Finds which catalog rows still need downloading, working off the main thread, and collects those
 * rows into new cursors for a listener. The constructor snapshots the caller's cursors on the main
 * thread. run() then reads the media library once and walks the keyed track cursors before the
 * main cursor. Each row is either skipped (download in progress or waiting, or an FP site) or
 * matched to a local file, and the result is written back to DownloadStateCache as DOWNLOADED or
 * NOT_DOWNLOAD. Afterwards the album cursors get disc start positions and go to the listener,
 * unless the task was cancelled.
 */
package jp.alvono.android.store.ksd.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.fragment.adapter.KsdAccessor;
import jp.alvono.android.store.fragment.adapter.KsdCursorAdapter;
import jp.alvono.android.store.util.Logger;

/**
 * ダウンロード済みファイルのパスを検索するTask<br>
 *
 * {@link #run()}メソッドをオーバーライドしておりダウンロード状態のチェック処理は非同期で実行される
 */
public class DownloadFileSearchTask extends Thread {

    private static final String TAG = "FileSearchTask";

    /**
     * Columns read from the media library: the file path, and the item number that is compared
     * with product ids.
     */
    private static final String[] PROJECTION = {
        "_data", "cp_item_number"
    };

    /** ダウンロード状態監視用インターフェース。 チェックが終了した際に呼ばれる */
    public interface SearchListener {

        /**
         * ダウンロード済みファイルの検索が終了した際に呼ばれる。
         * 
         * @param matrixCursor 未ダウンロード楽曲のカーソル。 null の場合がある
         * @param albumCursors 未ダウンロードアルバムと、そのトラック情報のカーソルのマップ。 null の場合がある
         */
        public void onSearchFinished(Cursor matrixCursor, HashMap<String, Cursor> albumCursors);

    }

    private Context context;
    private DownloadStateCache downloadManager;
    /**
     * Private snapshot of the caller's main cursor, taken in the constructor and closed in run()'s
     * finally block.
     */
    private Cursor sourceCursor;
    /**
     * Snapshots of the caller's keyed cursors under the same keys, or null when none were given;
     * each one is closed right after it has been scanned.
     */
    private HashMap<String, Cursor> keyedCursors;
    /**
     * Volatile so that cancel() from another thread is seen by run(); it is checked between keyed
     * cursors, before the main loop and before the listener call, but not inside the per-row
     * loops.
     */
    private volatile boolean cancelled;
    private SearchListener listener;

    /**
     * Created lazily by addToResult with the columns of the first row added; stays null when no
     * row qualifies.
     */
    private MatrixCursor resultCursor;
    /**
     * Not-downloaded tracks grouped by map key, created lazily; after run() the values are
     * CursorWrappers carrying disc positions rather than the plain MatrixCursors.
     */
    private HashMap<String, Cursor> albumCursors;

    /** ダウンロードメディア情報 */
    private Cursor mediaCursor;

    /**
     * コンストラクタ
     * <p />
     * このコンストラクタはメインスレッドから呼び出される必要がある。
     * 
     * @param context
     * @param targetCursor
     * @param keyedCursors
     */
    public DownloadFileSearchTask(Context context, Cursor targetCursor,
            Map<String, Cursor> keyedCursors) {

        // メインスレッド以外からの呼び出しは禁止
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("this constructor must call on main thread.");
        }

        this.context = context;
        final Cursor source = targetCursor;
        // Snapshots are taken here so that run() reads private MatrixCursors and never touches the
        // caller's cursors; the source cursors are left positioned after their last row and are
        // not closed.
        this.sourceCursor = copyCursor(source);
        if (keyedCursors != null) {
            HashMap<String, Cursor> family = new HashMap<String, Cursor>();
            for (Map.Entry<String, Cursor> raw : keyedCursors.entrySet()) {
                family.put(raw.getKey(), copyCursor(raw.getValue()));
            }
            this.keyedCursors = family;
        }
        // This cache is both read for in-progress states and written with the outcome of every
        // check.
        this.downloadManager = DownloadStateCache.getInstance();
    }

    /**
     * 結果を受け取るリスナーを登録。登録しない場合はリスナーは呼び出されない
     * 
     * @param listener
     */
    public void setListener(SearchListener listener) {
        // The listener is read only in run()'s finally block, so it has to be set before the
        // thread starts for the result to be delivered.
        this.listener = listener;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        long start = System.currentTimeMillis();
        // Queried once, then rescanned from its first row for every row that needs matching, so
        // the cost grows with rows times media entries.
        this.mediaCursor = queryMediaCursor();
        try {
            // Keyed track cursors are handled first because the album rows of the main cursor
            // below test albumCursors, which only this loop fills.
            if (keyedCursors != null) {
                for (Map.Entry<String, Cursor> entry : keyedCursors.entrySet()) {

                    if (cancelled) {
                        return;
                    }

                    String key = entry.getKey();
                    Cursor cursor = entry.getValue();

                    if (cursor == null) {
                        continue;
                    }

                    try {
                        int productIndex = cursor
                                .getColumnIndex("product_id");
                        int detailProductIndex = cursor
                                .getColumnIndex("detail_product_id");
                        int rightsIndex = cursor
                                .getColumnIndex("rights_status");

                        if (cursor.moveToFirst()) {
                            // A continue inside this do-while jumps to the moveToNext() condition,
                            // so skipped rows still advance the cursor.
                            do {

                                final String firstKey = cursor.getString(productIndex);
                                final String secondKey = cursor.getString(detailProductIndex);

                                // Reads and writes of the cache all use the same firstNonEmpty key
                                // built from the product and detail ids, so this lookup sees
                                // entries stored by markDownloaded and markNotDownloaded.
                                DownloadStateCache.DownloadStatus info = downloadManager
                                        .getEntry(DownloadStateCache.firstNonEmpty(firstKey,
                                                secondKey)).status;

                                // キャッシュの状態がダウンロード中またはダウンロード待機の場合は
                                // ストレージの確認を行わない
                                boolean isProgress = info == DownloadStateCache.DownloadStatus.DOWNLOADING
                                        || info == DownloadStateCache.DownloadStatus.WAIT_DOWNLOAD;

                                if (isProgress) {
                                    continue;
                                }

                                // Boolean.valueOf(String) is true only for "true" in any letter
                                // case; null or any other text means no rights, and such rows
                                // never reach the results.
                                final Boolean hasRights = Boolean.valueOf(cursor
                                        .getString(rightsIndex));

                                // With no media entries no file can match, so every row with
                                // rights is reported as not downloaded without scanning.
                                if (mediaCursor == null || mediaCursor.getCount() <= 0) {
                                    // The map key is passed last so that a track with a detail id
                                    // is grouped under the key of the cursor it came from.
                                    markNotDownloaded(cursor, hasRights, firstKey, secondKey, key);
                                    continue;
                                }

                                matchLocalFile(cursor, hasRights, firstKey, secondKey, key);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }

            if (cancelled) {
                return;
            }

            // A null or empty main cursor ends the scan here, but the finally block still reports
            // the track results gathered above.
            if (sourceCursor == null) {
                return;
            }

            int productType = sourceCursor.getColumnIndex("type");
            int productIndex = sourceCursor.getColumnIndex("product_id");
            int rightsIndex = sourceCursor.getColumnIndex("rights_status");
            int siteIndex = sourceCursor.getColumnIndex("site");
            int rightsNumIndex = sourceCursor.getColumnIndex("rights_num");

            if (!sourceCursor.moveToFirst()) {
                return;
            }

            if (cancelled) {
                return;
            }

            do {

                String key = sourceCursor.getString(productIndex);
                String site = sourceCursor.getString(siteIndex);
                String type = sourceCursor.getString(productType);

                // Album rows are never matched against files; one is added to resultCursor only
                // when its track cursor, found by KsdAccessor.joinKey of product id and
                // rights_num, received at least one not-downloaded track.
                if ("ALBUM".equals(type)
                        || "HIRES_ALBUM".equals(type)) {

                    if (KsdCursorAdapter.isFpProductType(site)) {
                        continue;
                    }

                    String rightsNum = sourceCursor.getString(rightsNumIndex);

                    if (albumCursors != null) {
                        Cursor cursor = albumCursors.get(KsdAccessor.joinKey(key, rightsNum));
                        if (cursor != null && cursor.getCount() > 0) {
                            // A null detail id routes the album row into resultCursor rather than
                            // albumCursors.
                            addToResult(sourceCursor, key, null, null);
                        }
                    }
                    continue;
                }

                // Main-cursor rows have no detail id, so the cache key is built from product_id
                // alone.
                DownloadStateCache.DownloadStatus info = downloadManager.getEntry(
                        DownloadStateCache.firstNonEmpty(key, null)).status;

                // キャッシュの状態がダウンロード中またはダウンロード待機の場合は
                // ストレージの確認を行わない
                boolean progress = info == DownloadStateCache.DownloadStatus.DOWNLOADING
                        || info == DownloadStateCache.DownloadStatus.WAIT_DOWNLOAD;

                // FP 商品の場合はダウンロード済みチェックは行わない
                if (progress || KsdCursorAdapter.isFpProductType(site)) {
                    continue;
                }

                final Boolean hasRights = Boolean.valueOf(sourceCursor.getString(rightsIndex));

                if (mediaCursor == null || mediaCursor.getCount() <= 0) {
                    markNotDownloaded(sourceCursor, hasRights, key, null, null);
                    continue;
                }

                // With null detail id and map key, matching uses product_id only, and an unmatched
                // row with rights goes to resultCursor.
                matchLocalFile(sourceCursor, hasRights, key, null, null);
            } while (sourceCursor.moveToNext());

        } finally {
            // Runs on every exit from the try, including the early returns, so the media and main
            // snapshots are closed in each case.
            if (mediaCursor != null) {
                mediaCursor.close();
            }
            if (sourceCursor != null) {
                sourceCursor.close();
            }

            // The listener runs on the thread executing run(), not on the main thread.
            if (!cancelled) {
                addDiscNumberPositions();
                if (listener != null) {
                    listener.onSearchFinished(resultCursor, albumCursors);
                }
                Logger.logDebug(TAG, "download check time: "
                        + (System.currentTimeMillis() - start) + "ms");
            }
        }
    }

    private Cursor queryMediaCursor() {
        // Leaves out media rows whose cp_item_number is null or empty, so every scanned row has an
        // id to compare.
        String selection = "cp_item_number != ? AND cp_item_number is not null";

        String[] selectionArgs = new String[] {
            "",
        };

        Cursor cursor = MediaLibraryHelper.getMediaContentCursor(context, PROJECTION, selection,
                selectionArgs, null);

        return cursor;
    }

    /**
     * Compares each media cp_item_number with detailKey, or with key when detailKey is empty. For
     * example, key "P1" with a null detailKey matches a media row whose item number is "P1". The
     * first match decides: an existing file is cached as DOWNLOADED. A match with an empty path, a
     * missing file or no match at all falls through to markNotDownloaded. firstKey is only passed
     * through for album grouping.
     */
    private void matchLocalFile(Cursor cursor, boolean hasRights, String key, String detailKey,
            String firstKey) {
        // ダウンロード済みファイルの存在チェック
        int cpItemNumberIndex = mediaCursor
                .getColumnIndex("cp_item_number");
        int fileNameIndex = mediaCursor.getColumnIndex("_data");
        boolean hasFile = false;
        if (mediaCursor.moveToFirst()) {
            do {
                String productId = mediaCursor.getString(cpItemNumberIndex);

                if (TextUtils.isEmpty(productId)) {
                    continue;
                }

                boolean isMatched = TextUtils.equals(productId,
                        TextUtils.isEmpty(detailKey) ? key : detailKey);

                if (isMatched) {
                    String path = mediaCursor.getString(fileNameIndex);
                    if (TextUtils.isEmpty(path)) {
                        // An empty path on the matching row ends the search without looking at
                        // later rows that have the same item number.
                        break;
                    }
                    File file = new File(path);
                    if (file.exists()) {
                        markDownloaded(key, detailKey, file);
                        hasFile = true;
                    }
                    // Only the first matching media row is examined; if its file is gone, later
                    // rows with the same id are not tried.
                    break;
                }
            } while (mediaCursor.moveToNext());
        }

        if (!hasFile) {
            markNotDownloaded(cursor, hasRights, key, detailKey, firstKey);
        }
    }

    /**
     * Rows without rights are dropped: they are neither cached nor added. Rows with rights are
     * cached as NOT_DOWNLOAD under the lookup key and then copied into the results.
     */
    private void markNotDownloaded(Cursor cursor, boolean hasRights, String key, String detailKey,
            String firstKey) {
        // 権利状態が true の場合のみ未ダウンロードとして結果へ追加する
        if (hasRights) {
            downloadManager.putEntry(DownloadStateCache.firstNonEmpty(key, detailKey),
                    DownloadStateCache.Entry
                            .create(DownloadStateCache.DownloadStatus.NOT_DOWNLOAD, null));
            addToResult(cursor, key, detailKey, firstKey);
        }
    }

    /**
     * Rows with a non-empty secondKey go to the albumCursors cursor for firstKey; all others,
     * including album rows and tracks without a detail id, go to resultCursor. Each target takes
     * its columns from the first row added, and later rows are appended in their own cursor's
     * column order, so they are expected to share that column list.
     */
    private void addToResult(Cursor cursor, String key, String secondKey, String firstKey) {

        String[] columns = cursor.getColumnNames();

        if (!TextUtils.isEmpty(secondKey)) {

            if (albumCursors == null) {
                albumCursors = new HashMap<String, Cursor>();
            }

            MatrixCursor matrixCursor;
            if (!albumCursors.containsKey(firstKey)) {
                matrixCursor = new MatrixCursor(columns);
                albumCursors.put(firstKey, matrixCursor);
            } else {
                // The cast holds because albumCursors values are only ever created here as
                // MatrixCursor; wrapping happens later in addDiscNumberPositions.
                matrixCursor = (MatrixCursor) albumCursors.get(firstKey);
            }

            MatrixCursor.RowBuilder builder = matrixCursor.newRow();
            for (int i = 0, size = columns.length; i < size; ++i) {
                copyColumn(builder, columns[i], cursor);
            }
        } else {

            if (resultCursor == null) {
                resultCursor = new MatrixCursor(columns);
            }

            MatrixCursor.RowBuilder builder = resultCursor.newRow();

            for (String name : columns) {
                copyColumn(builder, name, cursor);
            }
        }
    }

    /**
     * Values are appended in call order, so callers go through the columns in the target's order.
     * _id and display_type are copied as int, and every other column as the string getString
     * returns, or null.
     */
    private void copyColumn(MatrixCursor.RowBuilder builder, String columnName, Cursor cursor) {
        if ("_id".equals(columnName)
                || "display_type".equals(columnName)) {
            int value = cursor.getInt(cursor.getColumnIndex(columnName));
            builder.add(value);
        } else {
            builder.add(cursor.getString(cursor.getColumnIndex(columnName)));
        }
    }

    /**
     * キャッシュにダウンロード済みの状態を設定する
     * 
     * @param productId 商品ID
     * @param detailProductId 詳細商品ID。 null を許容する
     * @param file
     */
    private void markDownloaded(String productId, String detailProductId, File file) {
        downloadManager.putEntry(
                DownloadStateCache.firstNonEmpty(productId, detailProductId),
                DownloadStateCache.Entry.create(DownloadStateCache.DownloadStatus.DOWNLOADED, file));
    }

    /**
     * Null in gives null out. Otherwise every row is copied into a new MatrixCursor with the same
     * columns, and the source is left after its last row and still open.
     */
    private Cursor copyCursor(Cursor srcCursor) {

        MatrixCursor resultCursor;

        if (srcCursor == null) {
            resultCursor = null;
        } else {
            String[] columns = srcCursor.getColumnNames();
            resultCursor = new MatrixCursor(columns);
            if (srcCursor.moveToFirst()) {
                do {
                    MatrixCursor.RowBuilder builder = resultCursor.newRow();
                    for (String name : columns) {
                        copyColumn(builder, name, srcCursor);
                    }
                } while (srcCursor.moveToNext());
            }
        }
        return resultCursor;
    }

    /**
     * アルバムの各ディスク開始位置のマップを追加します。Bundle の設定をする為オリジナルの Cursor はラップされます。
     */
    @SuppressLint("UseSparseArrays")
    private void addDiscNumberPositions() {

        if (albumCursors == null) {
            return;
        }

        for (Map.Entry<String, Cursor> entry : albumCursors.entrySet()) {

            Cursor cursor = entry.getValue();

            if (cursor == null) {
                continue;
            }

            try {
                int typeIndex = cursor.getColumnIndex("type");
                int discPosIndex = cursor
                        .getColumnIndex("album_disc_no");

                // A HashMap is used because the map is stored with putSerializable.
                HashMap<Integer, Integer> discNumberMap = new HashMap<Integer, Integer>();
                String type;
                String discNumber;

                if (cursor.moveToFirst()) {
                    do {

                        type = cursor.getString(typeIndex);
                        if ("ALBUM".equals(type)
                                || "HIRES_ALBUM".equals(type)) {
                            continue;
                        }

                        discNumber = cursor.getString(discPosIndex);
                        // isDigitsOnly alone accepts an empty string, hence the separate emptiness
                        // test.
                        if (TextUtils.isEmpty(discNumber) || !TextUtils.isDigitsOnly(discNumber)) {
                            continue;
                        }

                        int discPos;
                        try {
                            // Digit strings too long for an int, such as eleven digits, still
                            // throw here and are skipped.
                            discPos = Integer.valueOf(discNumber);
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        if (discPos <= 0) { // 0 以下は想定しない
                            continue;
                        }

                        // Later rows of the same disc do not overwrite the first position
                        // recorded.
                        if (!discNumberMap.containsKey(discPos)) {
                            discNumberMap.put(discPos, cursor.getPosition());
                        }
                    } while (cursor.moveToNext());
                }
                // Rewinds to before the first row so the listener can iterate with moveToNext()
                // from the start.
                cursor.moveToPosition(-1);

                final Bundle bundle = new Bundle();
                bundle.putSerializable("disc_number_positions", discNumberMap);

                CursorWrapper wrapper = new CursorWrapper(cursor) {
                    @Override
                    public Bundle getExtras() {
                        return bundle;
                    }
                };

                // Replacing a value while iterating entrySet does not change the HashMap's
                // structure, so the iteration goes on.
                entry.setValue(wrapper);

            } catch (IllegalStateException e) {
                // カーソルがすでに閉じられている場合に発生
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /**
     * 処理をキャンセル
     */
    public void cancel() {
        // Only sets the flag; run() stops at its next check and then skips the disc positions, the
        // listener and the log. A scan already inside a cursor's rows finishes that cursor first.
        cancelled = true;
    }

    /**
     * 処理をキャンセルしたかどうか
     * 
     * @return cancel()が呼ばれていたらtrue
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
