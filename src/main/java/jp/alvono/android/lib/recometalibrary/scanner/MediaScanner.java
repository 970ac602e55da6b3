/*
 * Scans media files and hands each accepted file to MediaFileScanner.scanMediaFile. The scan is
 * bracketed by MediaFileScanner.beginScanning and endScanning, and ends with a MediaStore playlist
 * import. startScan runs on the caller's thread. It collects targets in getScanDirectory, then
 * walks each one through doScan, getScanFileList and the recursive searchTargetDirectory, using
 * MusicFileFilter to choose children. Progress goes through a Handler on the main looper, so
 * onProgressUpdate runs on the main thread, while onScanStart and onScanFinish run on the scanning
 * thread. The volatile isCanceled flag is the only link to stopScan, which may be called from
 * another thread; startScan clears it when it finishes so the instance can be reused.
 */
package jp.alvono.android.lib.recometalibrary.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;

import jp.alvono.android.lib.recometalibrary.Build;
import jp.alvono.android.lib.recometalibrary.util.MyLog;

/**
 * MediaScanをおこなう.<br>
 * Mediaのインポートは{@link MediaFileScanner}を実行する.<br>
 * 
 */
public class MediaScanner {

    private static final String NO_MEDIA = ".nomedia";
    /**
     * Any name starting with this prefix is rejected by MusicFileFilter, whether it is a file or a
     * directory.
     */
    private static final String UNREAD_DIR_PREFIX = ".";
    private static final String TAG = "MediaScanner";
    /**
     * The limit is checked against the shared directoryDepth before it is incremented. Directories
     * are entered while the depth is 0 through 10, which allows 11 nested levels. A 12th level
     * sees 11 > 10 and is skipped.
     */
    private static final int MAX_DIRECTORY_DEPTH = 10;
    // 読み込み対象外の拡張子
    private static final String[] NOSUPPORT_EXTENSION = { ".isma", ".ismv", ".dm", ".dcf", ".fl" };

    /**
     * A null or empty value means a full scan. TextUtils.isEmpty(scanDirectory) is passed to
     * beginScanning and endScanning to tell them which kind of scan ran.
     */
    String scanDirectory = null;
    boolean isCorrectionUpdate = false;
    /**
     * This flag is volatile because stopScan is called from other threads while the scan loops
     * poll the flag.
     */
    private volatile boolean isCanceled = false;
    private PlaylistParser playlistParser;
    private Context context;
    MediaScannerEventListener listener;
    /**
     * Each message carries the maximum in arg1 and the current count in arg2.
     */
    private Handler updateHandler;
    /**
     * This field holds the current recursion depth in searchTargetDirectory. It goes back to 0
     * after every complete walk because each increment is paired with a decrement.
     */
    private int directoryDepth = 0;

    public MediaScanner(Context context) {
        this.context = context.getApplicationContext();
        playlistParser = new PlaylistParser(context);

        // プログレスイベントのためハンドラを設定する
        this.updateHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int max = 0;
                int c = 0;
                // A null message is reported as (0, 0).
                if (msg != null) {
                    max = msg.arg1;
                    c = msg.arg2;
                }

                if (listener != null) {
                    listener.onProgressUpdate(max, c);
                }
            }
        };
    }

    /**
     * スキャンを停止する.<br>
     *
     */
    public void stopScan() {
        // The flag is set first so the running loops stop, then progress messages still in the
        // queue are dropped so none arrive after the stop.
        cancel();
        stopUpdateProgress();
    }

    /**
     * 指定された場所のみスキャンを行う時に指定する.<br>
     * <p>
     * 指定がない場合は、スキャン対象のディレクトリ全てをスキャンする.</br>
     * 
     * @param scanDirectory スキャンするディレクトリパス.
     */
    public void setScanDirectory(String scanDirectory) {
        this.scanDirectory = scanDirectory;
    }

    /**
     * 補正更新を行うかどうかを設定する.<br>
     * 
     * @param isCorrectionUpdate 補正更新を行う場合はtrue
     */
    public void setCorrectionUpdate(boolean isCorrectionUpdate) {
        this.isCorrectionUpdate = isCorrectionUpdate;
    }

    /**
     * メディアスキャンを開始する.<br>
     *
     * <p>
     * {@link #setScanDirectory}を呼ばずにスキャンを行った場合はMediaStoreに登録されたファイルと
     * アプリ内のmediaディレクトリのファイルをスキャンする.<br>
     * </p>
     */
    public void startScan() {
        if (listener != null) {
            listener.onScanStart();
        }

        long startTime = System.currentTimeMillis();
        boolean ret = false;
        long elapsedTime;
        boolean canceled;
        try {
            File[] scanDir = getScanDirectory();
            if (Build.isLogOutput()) {
                MyLog.d(TAG, "Scan target Dir: ");
                if (scanDir != null) {
                    for (File path : scanDir) {
                        MyLog.d(TAG, " -- " + path);
                    }
                }
            }

            MyLog.i(TAG, "beginScanning");
            // The third argument is 1 here. If the scan is canceled, the same call is repeated
            // with 0 instead of calling endScanning.
            MediaFileScanner.beginScanning(this.context, TextUtils.isEmpty(scanDirectory), 1);

            // This sends the opening progress message with the target count as the maximum and 0
            // as the current value.
            startUpdateProgress(scanDir.length);

            if (scanDir != null) {
                for (int i = 0; i < scanDir.length; i++) {
                    // Progress is reported before each target, so the current value counts
                    // finished targets. For example, 3 targets send (3,0), (3,1), (3,2) and then
                    // (3,3) after the loop.
                    setProgress(scanDir.length, i);
                    File path = scanDir[i];
                    if (path.exists()) {
                        // ret is overwritten for each existing target, so the final status depends
                        // only on the last target that was scanned. If no target exists, ret stays
                        // false and the scan reports FAILED.
                        ret = doScan(path);

                        if (isCanceled) {
                            MyLog.i(TAG, "Scan Canceled.");
                            break;
                        }
                        if (ret) {
                            MyLog.i(TAG, "Scan Success!");
                        } else {
                            MyLog.w(TAG, "Scan Failed..");
                        }
                    }
                }

                setProgress(scanDir.length, scanDir.length);
            }

            MyLog.d(TAG, "Cleanup Databases..");

            // A canceled scan skips both endScanning and the playlist import.
            if (isCanceled) {
                MyLog.i(TAG, "canceled : invalid Flag restore ");
                MediaFileScanner.beginScanning(this.context, TextUtils.isEmpty(scanDirectory), 0);
            } else {
                MyLog.i(TAG, "endScanning : invalid Flag delete");
                MediaFileScanner.endScanning(this.context, TextUtils.isEmpty(scanDirectory));
                playlistParser.importMediaStorePlaylist();
            }
        } finally {
            elapsedTime = System.currentTimeMillis() - startTime;
            MyLog.i(TAG, "Finish MediaScan \n total:" + String.valueOf(elapsedTime) + "ms");

            // The flag is copied before it is reset, so the finish notification can still report a
            // cancel that was requested during the scan.
            canceled = isCanceled;
            isCanceled = false;
        }

        if (listener != null) {
            // Pending progress messages are removed here, including possibly the final (max, max)
            // one. onScanFinish is then called directly on this thread rather than through the
            // handler.
            stopUpdateProgress();
            int result = ret ? MediaScannerEventListener.SUCCESS : MediaScannerEventListener.FAILED;
            // A cancel overrides both success and failure.
            if (canceled) {
                result = MediaScannerEventListener.CANCELED;
            }
            listener.onScanFinish(result, elapsedTime);
        }
    }

    /**
     * リスナを設定する.<br>
     * 
     * @param listener スキャン状態リスナ
     */
    public void setMediaScannerEventListener(MediaScannerEventListener listener) {
        this.listener = listener;
    }

    /**
     * スキャン対象ディレクトリを取得する.<br>
     * 
     * @return スキャン対象ディレクトリ
     */
    private File[] getScanDirectory() {
        // In a full scan, the targets are mostly individual file paths, and getScanFileList sends
        // each through the non-directory branch.
        File[] path;
        if (TextUtils.isEmpty(scanDirectory)) {
            ArrayList<File> tempArray = new ArrayList<File>();

            List<Uri> audioURIList = Arrays.asList(new Uri[]{MediaStore.Audio.Media.EXTERNAL_CONTENT_URI});

            List<Uri> videoURIList = Arrays.asList(new Uri[]{MediaStore.Video.Media.EXTERNAL_CONTENT_URI});

            ArrayList<Uri> uriList = new ArrayList<Uri>();
            uriList.addAll(audioURIList);
            uriList.addAll(videoURIList);

            if (this.context != null) {
                // 外部ストレージから音楽ファイルを取得する.
                ContentResolver contentResolver = this.context.getContentResolver();

                for (Uri uri : uriList) {
                    // TODO audioURIList以外のところで音楽ファイルのタイプを取得する条件追加
                    String whereClausWithMusic = audioURIList.contains(uri) ? "is_music=1" : null;

                    Cursor cursor = null;
                    try {
                        // Only the DATA column is read, and rows with a null path are skipped.
                        cursor = contentResolver.query(uri, new String[]{MediaStore.MediaColumns.DATA},
                                whereClausWithMusic, null, null);

                        if (cursor != null && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                String filePath = cursor.getString(0);
                                if (filePath != null) {
                                    tempArray.add(new File(filePath));
                                }
                            }
                        }

                    } catch (SQLException e) {
                        MyLog.w(TAG, e);
                    } catch (Exception e) {
                        MyLog.w(TAG, e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                }

                // Context.getDir creates the directory if it is missing, so on a first run the
                // directory is empty and adds nothing.
                File tmpDir = this.context.getDir("media", Context.MODE_PRIVATE);

                if (tmpDir != null && tmpDir.exists()) {
                    File[] files = tmpDir.listFiles(getFileExtensionFilter());
                    if (files != null && files.length > 0) {
                        tempArray.addAll(Arrays.asList(files));
                    }
                }
            }

            path = tempArray.toArray(new File[tempArray.size()]);
        } else {
            // The explicit path may name a file or a directory; getScanFileList handles both.
            path = new File[1];
            path[0] = new File(scanDirectory);
        }

        return path;
    }

    private FilenameFilter getFileExtensionFilter() {
        return new FilenameFilter() {

            public boolean accept(File dir, String filename) {
                // The suffix match is case-sensitive, so a file named "a.M4A" is not included.
                return filename.endsWith(".m4a") || filename.endsWith(".mp4");
            }
        };
    }

    /**
     * A false result from one entry does not stop the loop; only a cancel does. The value returned
     * is the result for the last entry that was processed.
     */
    private final boolean doScan(File path) {
        File scanFile[] = getScanFileList(path);

        boolean ret = false;

        if (scanFile != null) {
            for (File file : scanFile) {
                if (isCanceled) {
                    break;
                }

                ret = searchTargetDirectory(file);
            }
        }

        return ret;
    }

    /**
     * For a directory, this returns its filtered children in listing order. For a file, it returns
     * a one-element array if the filter accepts the file, otherwise null, in which case doScan
     * returns false.
     */
    private File[] getScanFileList(File path) {
        File[] fileList = null;

        if (path.isDirectory()) {
            fileList = path.listFiles(new MusicFileFilter(context, playlistParser));
        } else {
            Context context = this.context;
            boolean acceptParam = new MusicFileFilter(context, playlistParser).accept(path.getParentFile(),
                    path.getName());
            if (acceptParam) {
                fileList = new File[1];
                fileList[0] = path;
            }
        }

        return fileList;
    }

    private void cancel() {
        isCanceled = true;
    }

    /**
     * ファイルパスが指定されたディレクトリのいずれかに含まれているか確認する.<br>
     *
     * @param path ファイルパス
     * @param dirs ディレクトリのリスト
     * @return いずれかのディレクトリに含まれている場合{@code true}
     */
    static boolean isPathInDir(String path, File[] dirs) {
        boolean containDir = false;

        if (dirs != null && path != null) {
            for (File dir : dirs) {
                String dirPath = dir.getAbsolutePath();
                if (path.equals(dirPath) || path.startsWith(
                        dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator)) {
                    containDir = true;
                    break;
                }
            }
        }

        return containDir;
    }

    /**
     * This returns false only when external storage is inactive or the depth limit is hit. Files,
     * canceled walks and completed directories all return true. In the parent's loop, a false
     * result from a child stops the remaining siblings, but the parent still returns true.
     */
    private boolean searchTargetDirectory(File entry) {
        boolean ret = false;
        if (!ScannerConstants.isExternalStrageActive()) {
            return ret;
        }

        if (entry.isDirectory()) {
            // Search depth 10 max
            if (directoryDepth > MAX_DIRECTORY_DEPTH) {
                MyLog.d(TAG, "directory reached to max depth :" + entry);
                return ret;
            } else {
                directoryDepth++;
            }
            File[] contents = entry.listFiles(new MusicFileFilter(this.context, playlistParser));
            if (contents != null) {
                // Sorting by File's natural path order makes the visit order deterministic, since
                // listFiles gives no order.
                Arrays.sort(contents);
                for (File child : contents) {
                    if (isCanceled) {
                        break;
                    }
                    if (!searchTargetDirectory(child)) {
                        break;
                    }
                }
            }
            // The depth counter is restored once this directory's children are done.
            directoryDepth--;
        } else {
            // Non-directory entries are passed on without further checks, because the caller's
            // MusicFileFilter has already accepted them.
            MediaFileScanner.scanMediaFile(this.context, entry);
        }

        ret = true;

        return ret;
    }

    /**
     * プログレス開始のメッセージを送信する.
     * 
     * @param max 最大値
     */
    private final void startUpdateProgress(int max) {
        // The what value is 0 and arg1 holds max. arg2 is 0, so the listener sees (max, 0).
        Message msg = Message.obtain(updateHandler, 0, max, 0);
        msg.sendToTarget();
    }

    /**
     * 未処理のプログレス更新メッセージを破棄する.
     */
    private final void stopUpdateProgress() {
        // メッセージキャンセル
        updateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * This uses the same what value as startUpdateProgress, so stopUpdateProgress's
     * removeCallbacksAndMessages(null) clears both kinds of message.
     */
    private final void setProgress(int max, int p) {
        // プログレス更新
        Message msg = Message.obtain(updateHandler, 0, max, p);
        msg.sendToTarget();
    }

    /**
     * ライブラリ更新の状態を通知するリスナー.<br>
     * <p>
     * <li>開始</li>
     * <li>終了</li>
     * <li>キャンセル</li>
     * <li>失敗</li>
     *
     */
    public interface MediaScannerEventListener extends EventListener {
        /**
         * These are the status codes passed to onScanFinish. CANCELED takes precedence over
         * SUCCESS and FAILED.
         */
        public static final int SUCCESS = 0;
        public static final int FAILED = -1;
        public static final int CANCELED = -2;

        /**
         * ライブラリ更新開始の通知
         */
        public void onScanStart();

        /**
         * ライブラリ更新終了の通知
         *
         * @param status 更新終了状態
         * @param elapsedTime 処理時間
         */
        public void onScanFinish(int status, long elapsedTime);

        /**
         * ライブラリ更新の進捗と最大値の通知
         *
         * @param max 最大値
         * @param current 進捗値
         */
        public void onProgressUpdate(int max, int current);
    }

    /**
     * 音楽ファイル判定用フィルタクラス.
     */
    private static class MusicFileFilter implements FilenameFilter {
        private Context context;
        private PlaylistParser playlistParser;

        public MusicFileFilter(Context c, PlaylistParser parser) {
            context = c;
            playlistParser = parser;
        }

        /**
         * A regular file passes if it is not hidden, not an m3u or m3u8 playlist, not empty, and
         * not in NOSUPPORT_EXTENSION. Anything else, including a missing path, passes only if it
         * is not hidden, is readable, and its parent path contains "sdcard/Android" at an index
         * above 0. With parent "/mnt/sdcard", the folder "Android" passes, but its subdirectories
         * are rejected because the parent "/mnt/sdcard/Android" gives index 5. Files directly
         * inside it still pass.
         */
        public boolean accept(File dir, String filename) {
            boolean ret = false;
            // Locale.ENGLISH keeps the lowercasing of suffixes independent of the device's default
            // locale.
            String filenameLowerCase = filename.toLowerCase(Locale.ENGLISH);
            File file = new File(dir, filename);
            if (file.isFile()) {

                // 非対象拡張子
                if (!filenameLowerCase.equals(NO_MEDIA) && !filenameLowerCase.startsWith(UNREAD_DIR_PREFIX)
                        && !filenameLowerCase.endsWith(".m3u")
                        && !filenameLowerCase.endsWith(".m3u8") && file.length() > 0 ) {
                    ret = true;

                    String[] noSupportExtensions = MediaScanner.NOSUPPORT_EXTENSION;
                    // This check runs only after the basic checks pass, and it can only turn an
                    // acceptance into a rejection.
                    for (String extension : noSupportExtensions) {
                        if (filenameLowerCase.endsWith(extension)) {
                            ret = false;
                            break;
                        }
                    }
                }
            } else {

                // 隠しファイル/ﾃﾞｨﾚｸﾄﾘ
                if (!filenameLowerCase.startsWith(UNREAD_DIR_PREFIX)) {

                    if (!file.canRead()) {
                        ret = false;
                    } else {
                        String path = dir.getPath();
                        if (path.indexOf("sdcard/Android") > 0) {
                            ret = false;
                        } else {
                            ret = true;
                        }
                    }
                }

            }

            return ret;
        }
    }
}
