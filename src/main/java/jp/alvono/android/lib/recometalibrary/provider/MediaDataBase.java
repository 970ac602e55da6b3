/*
 * Wraps one SQLite media library database of artists, albums, tracks, playlists and an artist name
 * lookup behind insert, update, replace, delete and query calls, and keeps a file copy of the
 * database beside it. Every public write goes through executeSQL. On an SQLException it restores
 * the database from that copy and rethrows. After each write, whether it succeeded or not, it
 * refreshes the copy unless a transaction is still open. The nested helper creates the tables,
 * views and delete triggers, and on a version change runs upgrade steps that add columns or
 * rebuild tables in place. Callers that batch writes should pair beginTransaction,
 * setTransactionSuccessful and endTransaction, so the copy is taken once at the end.
 */
package jp.alvono.android.lib.recometalibrary.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.alvono.android.lib.recometalibrary.util.MyLog;

/**
 * メディアデータベース
 */
class MediaDataBase {

    // log tag
    private static final String TAG = "MediaDataBase";

    // 各テーブル
    public static final String TABLE_ARTISTS = "artists";
    public static final String TABLE_ALBUMS = "albums";
    public static final String TABLE_MEDIA_CONTENTS = "media_contents";
    public static final String TABLE_PLAYLIST = "playlist";
    public static final String TABLE_PLAYLIST_TRACK = "playlist_track";
    /**
     * Rows here are removed by the artists_deleted trigger whenever their artist is deleted.
     */
    public static final String TABLE_ARTIST_LOOKUP = "artist_lookup";

    // temp tables
    public static final String TEMP_TABLE_ALBUMS = "temp_albums";
    /**
     * These two tables exist only while upgrade3 runs; it creates and drops both.
     */
    public static final String TEMP_TABLE_MEDIA_CONTENTS = "temp_media_contents";

    // 各View
    public static final String VIEW_ARTIST = "artist_info";
    public static final String VIEW_ALBUM = "album_info";
    public static final String VIEW_TRACK = "track_info";
    public static final String VIEW_VIDEO = "video_info";
    public static final String VIEW_MEDIA_CONTENT = "media_content_info";
    public static final String VIEW_GENRE = "genre_info";
    // playlist tracks features
    public static final String VIEW_PLAYLISTTRACK = "playlisttrack_info";

    // データベースヘルパーインスタンス
    private DatabaseHelper dbHelper;

    // database version
    private static final int DB_VERSION_2_0_0 = 1;

    private static final int DB_VERSION_2_1_0 = 2;

    private static final int DB_VERSION_2_2_0 = 3;

    /**
     * The highest of these is the helper's DATABASE_VERSION. SQLiteOpenHelper compares that value
     * with the version stored in the file to decide whether onCreate or onUpgrade runs.
     */
    private static final int DB_VERSION_2_3_0 = 4;

    /**
     * Lets executeSQL wrap any write and hand its typed result back. run may throw SQLException,
     * which executeSQL handles.
     */
    private interface ResultReturnedRunnable<V> {
        V run();
    }

    /**
     * Column names of artist_lookup. The three together form its primary key, so a second row with
     * the same artist, name and type is rejected by insert and overwritten by replace.
     */
    public interface ArtistLookupColumns {
        // artist id
        String ARTIST_ID = "artist_id";
        String NORMALIZED_NAME = "normalized_name";
        // type
        String TYPE = "type";
    }

    /**
     * Values for artist_lookup.type. That column is declared text, so SQLite stores these integers
     * with text affinity.
     */
    public interface ArtistLookupType {
        // 名前
        int NAME = 0;
        // 名前(バリアント)
        int NAME_VARIANT = 1;
        // 読み仮名(バリアント)
        int NAME_YOMIGANA_VARIANT = 1;
        // 読み仮名
        int NAME_YOMIGANA = 2;
    }

    /**
     * Runs on construction. The backup path lookups below call getWritableDatabase, so the
     * database is opened here, and onCreate or onUpgrade run during construction.
     */
    public MediaDataBase(Context context) {
        // データベースヘルパーを生成する
        dbHelper = new DatabaseHelper(context);
        try {
            File db = getDatabaseBackupFile();
            File temporaryDb = getDatabaseTemporaryBackupFile();
            // If backupDatabase stopped after deleting the old -backup but before renaming the
            // fresh -backup2, only -backup2 remains. Renaming it puts the newest copy back under
            // the name restoreDatabase reads.
            if (!db.exists() && temporaryDb.exists()) {
                // バックアップ用データベースが存在しない場合は、一時バックアップデータベースの方が新しい可能性がある
                temporaryDb.renameTo(db);
            }
        } catch (SQLiteException e) {
            // An open failure is only logged. A later call that needs the database will try to
            // open it again.
            MyLog.w(TAG, e);
        }
    }

    /**
     * データベースをクローズする
     */
    public void close() {
        // A later call that needs the database reopens it through the helper.
        dbHelper.close();
    }

    /**
     * データベースをロックする
     */
    public void beginTransaction() {
        // Transactions may nest. The helper returns the same open database on each call, so begin
        // and end must pair on the same thread.
        dbHelper.getWritableDatabase().beginTransaction();
    }

    /**
     * トランザクション成功を設定する
     */
    public void setTransactionSuccessful() {
        dbHelper.getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * データベースをロック状態を解除する
     */
    public void endTransaction() {
        dbHelper.getWritableDatabase().endTransaction();
        // The backup runs after endTransaction, so the copy holds the committed or rolled-back
        // state. Inside a nested transaction backupDatabase sees inTransaction and skips, and the
        // outermost end takes the copy.
        backupDatabase();
    }

    /**
     * Runs one write. On SQLException it logs, replaces the database with the last backup and
     * rethrows to the caller. The finally block calls backupDatabase in both outcomes. After a
     * restore this reopens the database and copies the restored file to the backup again. While a
     * transaction is open it copies nothing.
     */
    private <V> V executeSQL(final ResultReturnedRunnable<V> r) {
        V result = null;
        try {
            result = r.run();
        } catch (SQLException e) {
            MyLog.w(TAG, e);
            restoreDatabase();
            throw e;
        } finally {
            backupDatabase();
        }
        return result;
    }

    /**
     * Executes single SQL statement which does not return values.
     *
     * @param sql
     *            sql to execute
     */
    public void executeSQL(final String sql) {
        executeSQL(new ResultReturnedRunnable<Long>() {
            @Override
            public Long run() {
                // execSQL returns nothing, so 0 is returned only to satisfy the runnable's type.
                dbHelper.getWritableDatabase().execSQL(sql);
                return 0L;
            }
        });
    }

    /**
     * クエリ実行
     *
     * @param qb
     *            クエリオブジェクト
     * @param projectionIn
     *            カラム
     * @param selection
     *            where句
     * @param selectionArgs
     *            where句の引数
     * @param groupBy
     *            グループ化カラム
     * @param having
     *            having句
     * @param orderBy
     *            ソート指示カラム
     * @return Cursor インスタンス
     */
    public Cursor query(SQLiteQueryBuilder qb, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy) {
        Cursor cursor = null;
        try {
            // Reads use getReadableDatabase and bypass executeSQL, so a failing query is logged
            // and rethrown without restoring or backing up the file. The caller owns the returned
            // Cursor and must close it.
            cursor = qb.query(dbHelper.getReadableDatabase(), projectionIn, selection, selectionArgs,
                    groupBy, having, orderBy);
        } catch (SQLException e) {
            MyLog.w(TAG, e);
            throw e;
        }
        return cursor;
    }

    /**
     * クエリを生成し実行を行う
     *
     * @param table
     *            テーブル名
     * @param projection
     *            カラムリスト
     * @param whereClause
     *            where句
     * @param whereArgs
     *            where句の引数
     * @param groupBy
     *            グループ化カラム
     * @param sortOrder
     *            ソート順
     * @return Cursor インスタンス
     * @throws SQLException
     *             SQL例外
     */
    public Cursor query(String table, String[] projection, String whereClause, String[] whereArgs,
            String groupBy, String sortOrder) throws SQLException {
        // Builds a builder over the single named table or view. The having clause is always null
        // on this path.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);

        // SQLを実行する
        Cursor cursor = null;
        try {
            cursor = qb.query(dbHelper.getReadableDatabase(), projection, whereClause, whereArgs,
                    groupBy, null, sortOrder);
        } catch (SQLException e) {
            MyLog.w(TAG, e);
            throw e;
        }
        return cursor;
    }

    /**
     * 挿入を行う
     *
     * @param table
     *            テーブル名
     * @param values
     *            挿入値
     * @return long 挿入した行のID
     */
    public long insert(final String table, final ContentValues values) {
        return executeSQL(new ResultReturnedRunnable<Long>() {
            @Override
            public Long run() {

                // SQLiteDatabase.insert returns the new row id, or -1 when it cannot insert the
                // row. The string NULL goes in as its nullColumnHack, which is used only when
                // values is empty. Errors that insert catches itself do not reach the restore
                // path.
                return dbHelper.getWritableDatabase().insert(table, "NULL", values);
            }
        }).longValue();
    }

    /**
     * データ更新
     *
     * @param table
     *            テーブル名
     * @param values
     *            更新値
     * @param whereClause
     *            条件
     * @param whereArgs
     *            条件の引数
     * @return int 更新カウント
     */
    public int update(final String table, final ContentValues values, final String whereClause,
            final String[] whereArgs) {
        return executeSQL(new ResultReturnedRunnable<Integer>() {
            @Override
            public Integer run() {

                // Returns the number of rows changed. A null whereClause updates every row of the
                // table.
                return dbHelper.getWritableDatabase().update(table, values, whereClause, whereArgs);
            }
        }).intValue();
    }

    /**
     * レコードのリプレイス
     *
     * @param table
     *            テーブル名
     * @param values
     *            更新値
     * @return long id
     */
    public long replace(final String table, final ContentValues values) {
        return executeSQL(new ResultReturnedRunnable<Long>() {
            @Override
            public Long run() {

                // replace deletes any existing row that conflicts on the primary key or a unique
                // column, then inserts the new one and returns its row id. In media_contents, for
                // example, a row with an existing hash is swapped out this way.
                return dbHelper.getWritableDatabase().replace(table, "NULL", values);
            }
        }).longValue();
    }

    /**
     * 削除実行
     *
     * @param table
     *            テーブル名
     * @param whereClause
     *            条件
     * @param whereArgs
     *            条件の引数
     * @return int カウント
     */
    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        return executeSQL(new ResultReturnedRunnable<Integer>() {
            @Override
            public Integer run() {

                // Returns the number of rows removed, and a null whereClause removes all of them.
                // Rows deleted here also fire the triggers from createTriggers; deleting a
                // playlist, for example, removes its playlist_track rows.
                return dbHelper.getWritableDatabase().delete(table, whereClause, whereArgs);
            }
        }).intValue();
    }

    /**
     * Copies src over dst with one transferTo call; FileOutputStream creates or truncates dst.
     * Returns true only when no IOException occurred. The channels are closed inside the try so a
     * successful copy is complete before true is returned. Closing them again in finally has no
     * effect on closed channels and covers the failure paths.
     */
    private boolean copyFile(File src, File dst) {
        boolean ret = false;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inChannel.close();
            outChannel.close();
            ret = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Each of these three path helpers asks for the writable database only to read its path, so
     * any call may open or create the database.
     */
    private File getDatabaseFile() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        File file = new File(db.getPath());
        return file;
    }

    private File getDatabaseBackupFile() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The -backup file is the last complete copy, the one restoreDatabase copies from.
        File file = new File(db.getPath() + "-backup");
        return file;
    }

    private File getDatabaseTemporaryBackupFile() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // backupDatabase writes -backup2 first and renames it to -backup only once the copy
        // succeeds. A failed copy therefore never replaces the previous good backup.
        File file = new File(db.getPath() + "-backup2");
        return file;
    }

    /**
     * Synchronized together with backupDatabase, so a restore and a backup on one instance never
     * interleave.
     */
    private synchronized void restoreDatabase() {
        File dbFile = null;
        boolean isSuccess = false;
        try {
            dbFile = getDatabaseFile();
            File bckFile = getDatabaseBackupFile();
            // The helper is closed before any file is touched, so no open connection keeps using
            // the file being replaced. deleteDatabase also removes the journal, shm, wal and
            // master journal files, so stale logs are not applied to the copied file.
            dbHelper.close();
            deleteDatabase(dbFile);
            // バックアップデータベースから復旧
            if (bckFile != null) {
                isSuccess = copyFile(bckFile, dbFile);
            }
            // If the copy failed, the database file is deleted. The next open then starts from
            // onCreate with empty tables instead of a partly written file.
            if (isSuccess) {
                return;
            } else if (dbFile != null) {
                // バックアップデータベースからの復旧が失敗したので削除
                dbFile.delete();
            }
        } catch (SQLiteException e) {
            MyLog.w(TAG, e);
            if (dbFile != null) {
                // なにかが明らかにおかしいのでデータベースを削除
                dbFile.delete();
            }
        } catch (Throwable e) {
            // Any other error also removes the database file, then propagates to the caller
            // unchanged.
            if (dbFile != null) {
                dbFile.delete();
            }
            throw e;
        }
    }

    private synchronized void backupDatabase() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // While a transaction is open the file may hold uncommitted changes, so nothing is
            // copied.
            if (db.inTransaction()) {
                return;
            }

            // A stale temporary copy is removed first. Only after a successful copy is the old
            // backup deleted and the new copy renamed into its place.
            File backupFile = getDatabaseTemporaryBackupFile();
            backupFile.delete();
            File dbFile = getDatabaseFile();
            if (copyFile(dbFile, backupFile)) {
                File prevBackup = getDatabaseBackupFile();
                prevBackup.delete();
                backupFile.renameTo(prevBackup);
            }
        } catch (SQLiteException e) {
            // An open failure only skips this backup; the previous -backup file stays as it was.
            MyLog.w(TAG, e);
        }
    }

    /**
     * Each delete result is ORed in, so the method returns true if at least one file was removed.
     * For obbligato.db it removes obbligato.db, its -journal, -shm and -wal files, and every file
     * in the same directory whose name starts with obbligato.db-mj.
     */
    private static boolean deleteDatabase(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }

        boolean deleted = false;

        deleted |= file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();
        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();

        File dir = file.getParentFile();
        if (dir != null) {
            final String prefix = file.getName() + "-mj";
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            });
            for (File masterJournal : files) {
                deleted |= masterJournal.delete();
            }
        }
        return deleted;
    }

    /**
     * SQLiteOpenHelper runs onCreate for a new file, or onUpgrade when the stored version is below
     * DATABASE_VERSION. Both run inside one transaction that SQLiteOpenHelper opens, so a step
     * that throws leaves the file at its old version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        // Database Global Settings
        private static final String DATABASE_NAME = "obbligato.db";
        private static final int DATABASE_VERSION = DB_VERSION_2_3_0;

        private Context mContext;

        /**
         * Returns the same file name whatever context is passed.
         */
        private static String getDatabaseName(Context context) {
            return DATABASE_NAME;
        }

        DatabaseHelper(Context context) {
            super(context, getDatabaseName(context), null, DATABASE_VERSION);
            mContext = context;
        }

        // audio
        private static String DATABASE_CREATE_ARTIST = "create table artists (_id integer primary key, artist text,artist_key text,artist_yomi text,artist_section_index text,artist_art text);";

        private static String DATABASE_CREATE_ARTIST_LOOKUP = "create table artist_lookup (artist_id integer, normalized_name text, type text, PRIMARY KEY ( artist_id,normalized_name,type));";

        private static String DATABASE_CREATE_ALBUM = "create table albums (_id integer primary key, album text,album_key text,album_yomi text,album_section_index text,album_artist_id integer,album_art text,bits_per text DEFAULT NULL);";

        /**
         * Columns with a DEFAULT take that value when an insert omits them; a new track, for
         * example, starts with play_count 0, favorite 0 and bookmark 0.
         */
        private static String DATABASE_CREATE_TRACK = "create table media_contents (_id integer primary key, hash text unique,_size integer,_data text not null,date_added integer,date_modified integer,_display_name text,title text not null,title_key text not null,title_yomi text,title_section_index text,artist_id integer,album_id integer,track_num integer,disc_num integer,genre text,duration integer,mime_type text,favorite integer DEFAULT 0,bookmark integer DEFAULT 0,file_type integer,play_count integer DEFAULT 0,last_play_time integer DEFAULT 0,invalid_flag integer,thumbnail text,category text,cp_item_number text,cp_purchase_info text,alvono_artist_id text,sample_rate text,bits_per text);";

        // playlist
        private static String DATABASE_CREATE_PLAYLIST = "create table playlist (_id integer primary key, _count integer,type integer,title text,number_of_contents integer DEFAULT 0,import_date integer DEFAULT 0,import_key text,create_date integer DEFAULT 0,is_visible integer DEFAULT 0);";

        private static String DATABASE_CREATE_PLAYLIST_TRACK = "create table playlist_track (_id integer primary key, _count integer,playlist_id integer,media_content_id integer,play_order integer);";

        // audio
        private static String VIEW_CREATE_ARTIST_INFO = "CREATE VIEW IF NOT EXISTS artist_info AS SELECT artist_id AS _id, artist, artist_key, artist_yomi, artist_section_index, artist_art, alvono_artist_id, COUNT(DISTINCT album) AS number_of_albums, COUNT(*) AS number_of_tracks, TOTAL(play_count) AS total_play_count, MAX(last_play_time) AS last_play_time FROM track_info WHERE file_type IN(1) GROUP BY artist_key;";

        /**
         * Gives one row per album_key, bits_per, album_artist and file_type among track_info rows
         * of file_type 1. An album whose tracks carry two bits_per values therefore appears as two
         * rows. Ungrouped columns such as artist come from one row of each group.
         */
        private static String VIEW_CREATE_ALBUM_INFO = "CREATE VIEW IF NOT EXISTS album_info AS SELECT album_id AS _id, album, album_key, album_yomi, album_section_index, album_artist_id, album_artist, artist, artist_key, artist_yomi, file_type,bits_per, count(*) AS number_of_songs, total(play_count) AS total_play_count, max(last_play_time) AS last_play_time, album_art FROM track_info WHERE file_type IN(1) GROUP BY album_key,bits_per, album_artist, file_type;";

        // album と artist の JOIN 済テーブルを media_contents に結合する
        private static String ARTIST_AND_ALBUM_JOINED_MEDIA_CONTENT_QUERY = "SELECT * FROM media_contents LEFT OUTER JOIN  (SELECT albums._id AS album_id1,                  album,                            album_key,                        album_yomi,                       album_section_index,                  album_art,                  album_artist_id,                  artist AS album_artist    FROM albums    LEFT OUTER JOIN artists ON albums.album_artist_id = artists._id) AS albums ON media_contents.album_id=albums.album_id1 LEFT OUTER JOIN   (SELECT _id AS artist_id1,                   artist,                   artist_key,                   artist_yomi,                   artist_section_index,                   artist_art    FROM artists) AS artists ON media_contents.artist_id=artists.artist_id1 ";

        /**
         * The joined query renames albums._id to album_id1, artists._id to artist_id1 and the
         * album's artist name to album_artist. The view's _id and artist columns therefore remain
         * the track's own. Left outer joins keep tracks whose album or artist row is missing, with
         * those columns null.
         */
        private static String VIEW_CREATE_MEDIA_CONTENT_INFO = "CREATE VIEW IF NOT EXISTS " + VIEW_MEDIA_CONTENT + " AS "
                + ARTIST_AND_ALBUM_JOINED_MEDIA_CONTENT_QUERY + ";";

        /**
         * Keeps only rows of file_type 1, 2, 4 and 8. artist_info, album_info, genre_info and
         * INSERT_INTO_TEMP_ALBUM all read this view, so they see only these rows.
         */
        private static String VIEW_CREATE_TRACK_INFO = "CREATE VIEW IF NOT EXISTS " + VIEW_TRACK + " AS "
                + ARTIST_AND_ALBUM_JOINED_MEDIA_CONTENT_QUERY
                + "WHERE file_type IN(1,2,4,8);";

        /**
         * Holds only rows of file_type 16, which track_info leaves out.
         */
        private static String VIEW_CREATE_VIDEO_INFO = "CREATE VIEW IF NOT EXISTS " + VIEW_VIDEO + " AS "
                + ARTIST_AND_ALBUM_JOINED_MEDIA_CONTENT_QUERY
                + "WHERE file_type IN(16);";

        // playlist tracks features
        private static String VIEW_CREATE_PLAYLISTTRACK_INFO = "CREATE VIEW IF NOT EXISTS playlisttrack_info as SELECT playlist_track._id AS _id, playlist_id, media_content_id, play_order, media_content_info.title AS title, playlist.title AS playlist_title, album,artist,type, _data,mime_type, duration, play_count, last_play_time, file_type, thumbnail,invalid_flag, alvono_artist_id FROM playlist_track LEFT OUTER JOIN media_content_info ON playlist_track.media_content_id=media_content_info._id LEFT OUTER JOIN playlist ON playlist_track.playlist_id=playlist._id ";

        // ジャンルごとにトラックをグループ化するビュー
        // _id はグループ内のいずれかの行の値となる
        private static String VIEW_CREATE_GENRE_INFO = "CREATE VIEW IF NOT EXISTS genre_info AS SELECT _id, genre AS genre_name, COUNT(*) AS number_of_tracks FROM track_info GROUP BY genre;";
        // temp table
        private static String DATABASE_CREATE_TEMP_ALBUM = "create table temp_albums (_id integer primary key, album text,album_key text,album_yomi text,album_section_index text,album_artist_id integer,album_art text,bits_per text DEFAULT NULL);";
        /**
         * Each album_id group writes one row; columns other than album_id come from one of the
         * grouped track rows.
         */
        private static String INSERT_INTO_TEMP_ALBUM = "INSERT INTO temp_albums(_id, album, album_key, album_yomi, album_section_index, album_artist_id, album_art, bits_per) SELECT album_id AS _id, album, album_key, album_yomi, album_section_index, album_artist_id, album_art, bits_per FROM track_info GROUP BY album_id;";
        /**
         * Selects * from temp_albums, so it relies on temp_albums having these eight columns in
         * this order. _id values are kept, so media_contents.album_id still points at the same
         * albums.
         */
        private static String INSERT_INTO_TABLE_ALBUMS = "INSERT INTO " + TABLE_ALBUMS
                + "(_id, album, album_key, album_yomi, album_section_index"
                + ", album_artist_id, album_art, bits_per)"
                + "SELECT * FROM " + TEMP_TABLE_ALBUMS;

        /**
         * Has the same columns in the same order as media_contents, which
         * INSERT_INTO_TABLE_MEDIA_CONTENS depends on because it copies back with SELECT *.
         */
        private static String DATABASE_CREATE_TEMP_MEDIA_CONTENTS = "create table temp_media_contents (_id integer primary key, hash text unique,_size integer,_data text not null,date_added integer,date_modified integer,_display_name text,title text not null,title_key text not null,title_yomi text,title_section_index text,artist_id integer,album_id integer,track_num integer,disc_num integer,genre text,duration integer,mime_type text,favorite integer DEFAULT 0,bookmark integer DEFAULT 0,file_type integer,play_count integer DEFAULT 0,last_play_time integer DEFAULT 0,invalid_flag integer,thumbnail text,category text,cp_item_number text,cp_purchase_info text,alvono_artist_id text,sample_rate text,bits_per text);";
        /**
         * Names each column on both sides, so this copy does not depend on the column order of the
         * old media_contents.
         */
        private static String INSERT_INTO_TEMP_TABLE_MEDIA_CONTENTS = "INSERT INTO " + TEMP_TABLE_MEDIA_CONTENTS
                + "(_id, hash, _size, _data, date_added, date_modified"
                + ", _display_name, title, title_key, title_yomi"
                + ", title_section_index,artist_id, album_id, track_num"
                + ", disc_num, genre, duration, mime_type, favorite"
                + ", bookmark, file_type,play_count, last_play_time"
                + ", invalid_flag, thumbnail, category,cp_item_number"
                + ", cp_purchase_info, alvono_artist_id, sample_rate, bits_per "
                + ") SELECT _id, hash, _size, _data, date_added, date_modified"
                + ", _display_name, title, title_key, title_yomi"
                + ", title_section_index,artist_id, album_id, track_num"
                + ", disc_num, genre, duration, mime_type, favorite"
                + ", bookmark, file_type,  play_count, last_play_time"
                + ", invalid_flag, thumbnail, category, cp_item_number"
                + ", cp_purchase_info, alvono_artist_id, sample_rate, bits_per"
                + " FROM " + TABLE_MEDIA_CONTENTS;
        /**
         * Copies _id as well, so playlist_track.media_content_id keeps pointing at the same tracks
         * after the rebuild.
         */
        private static String INSERT_INTO_TABLE_MEDIA_CONTENS = "INSERT INTO " + TABLE_MEDIA_CONTENTS
                + "(_id, hash, _size, _data, date_added, date_modified"
                + ", _display_name, title, title_key, title_yomi"
                + ", title_section_index,artist_id, album_id, track_num"
                + ", disc_num, genre, duration, mime_type, favorite"
                + ", bookmark, file_type,play_count, last_play_time"
                + ", invalid_flag, thumbnail, category,cp_item_number"
                + ", cp_purchase_info, alvono_artist_id, sample_rate, bits_per "
                + ") SELECT * FROM " + TEMP_TABLE_MEDIA_CONTENTS;

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Views are created after the tables and views they read from. media_content_info
            // comes before playlisttrack_info, and track_info before the artist, album and genre
            // views. Triggers come last, once their tables exist.
            MyLog.i(TAG, "creating database");

            // tables
            db.execSQL(DATABASE_CREATE_ARTIST);
            db.execSQL(DATABASE_CREATE_ARTIST_LOOKUP);
            db.execSQL(DATABASE_CREATE_ALBUM);
            db.execSQL(DATABASE_CREATE_TRACK);
            db.execSQL(DATABASE_CREATE_PLAYLIST);
            db.execSQL(DATABASE_CREATE_PLAYLIST_TRACK);
            // view
            db.execSQL(VIEW_CREATE_MEDIA_CONTENT_INFO);
            db.execSQL(VIEW_CREATE_TRACK_INFO);
            db.execSQL(VIEW_CREATE_VIDEO_INFO);
            db.execSQL(VIEW_CREATE_ARTIST_INFO);
            db.execSQL(VIEW_CREATE_ALBUM_INFO);
            db.execSQL(VIEW_CREATE_PLAYLISTTRACK_INFO);
            db.execSQL(VIEW_CREATE_GENRE_INFO);
            createTriggers(db);

            // The created flag and version are passed to MediaLibrary only after every statement
            // above has run.
            MediaLibrary.setDatabaseCreated(mContext, true);
            MediaLibrary.setDatabaseVersion(mContext, DATABASE_VERSION);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            MyLog.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            MediaLibrary.setDatabaseVersion(mContext, newVersion);
            // upgrade1 or upgrade2 runs only for its exact version, and upgrade3 then runs for
            // every version up to 3, so the steps chain to DATABASE_VERSION. A new version needs
            // a new branch here.
            if (oldVersion == DB_VERSION_2_0_0) {
                // A version 1 file, for example, gets the new columns from upgrade1 and then the
                // table rebuild from upgrade3, ending at version 4.
                upgrade1(db);
            }
            if (oldVersion == DB_VERSION_2_1_0) {
                upgrade2(db);
            }
            if (oldVersion <= DB_VERSION_2_2_0) {
                upgrade3(db);
            }
        }

        /**
         * Adds the playlist and media_contents columns, then drops each view and recreates it from
         * the current definition so it matches the new column set.
         */
        private void upgrade1(SQLiteDatabase db) {
            // playlist
            db.execSQL("ALTER TABLE playlist ADD COLUMN create_date INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE playlist ADD COLUMN is_visible INTEGER DEFAULT 0;");
            // media_contents
            db.execSQL("ALTER TABLE media_contents ADD COLUMN sample_rate text DEFAULT NULL;");
            db.execSQL("ALTER TABLE media_contents ADD COLUMN bits_per text DEFAULT NULL;");
            db.execSQL("DROP VIEW media_content_info;");
            db.execSQL("DROP VIEW artist_info;");
            db.execSQL("DROP VIEW playlisttrack_info;");
            db.execSQL("DROP VIEW album_info;");
            db.execSQL(VIEW_CREATE_MEDIA_CONTENT_INFO);
            db.execSQL(VIEW_CREATE_ARTIST_INFO);
            db.execSQL(VIEW_CREATE_PLAYLISTTRACK_INFO);
            db.execSQL("DROP VIEW track_info;");
            db.execSQL(VIEW_CREATE_TRACK_INFO);
            db.execSQL(VIEW_CREATE_ALBUM_INFO);
        }

        /**
         * Makes the same media_contents changes as upgrade1 but adds no playlist columns and
         * leaves artist_info and playlisttrack_info as they are.
         */
        private void upgrade2(SQLiteDatabase db) {
            // media_contents
            db.execSQL("ALTER TABLE media_contents ADD COLUMN sample_rate text DEFAULT NULL;");
            db.execSQL("ALTER TABLE media_contents ADD COLUMN bits_per text DEFAULT NULL;");
            db.execSQL("DROP VIEW media_content_info;");
            db.execSQL(VIEW_CREATE_MEDIA_CONTENT_INFO);
            db.execSQL("DROP VIEW album_info;");
            db.execSQL("DROP VIEW track_info;");
            db.execSQL(VIEW_CREATE_TRACK_INFO);
            db.execSQL(VIEW_CREATE_ALBUM_INFO);
        }

        /**
         * Rebuilds media_contents: rows go to temp_media_contents, the table is dropped and
         * recreated from DATABASE_CREATE_TRACK, then the rows are copied back. The table thus
         * takes that statement's constraints, such as a unique hash and non-null _data, title and
         * title_key. The copy back throws if existing rows break them.
         */
        private void upgrade3(SQLiteDatabase db) {
            // media_contents
            db.execSQL(DATABASE_CREATE_TEMP_MEDIA_CONTENTS);
            db.execSQL(INSERT_INTO_TEMP_TABLE_MEDIA_CONTENTS);
            db.execSQL("DROP TABLE media_contents");
            db.execSQL(DATABASE_CREATE_TRACK);
            db.execSQL(INSERT_INTO_TABLE_MEDIA_CONTENS);
            db.execSQL("DROP TABLE temp_media_contents");

            // The views reading media_contents are dropped and recreated only after the rebuilt
            // table exists.
            db.execSQL("DROP VIEW track_info;");
            db.execSQL(VIEW_CREATE_TRACK_INFO);
            db.execSQL("DROP VIEW media_content_info;");
            db.execSQL(VIEW_CREATE_MEDIA_CONTENT_INFO);
            db.execSQL("DROP VIEW video_info;");
            db.execSQL(VIEW_CREATE_VIDEO_INFO);

            // albums
            db.execSQL(DATABASE_CREATE_TEMP_ALBUM);
            // temp_albums is filled from track_info, which joins albums, so this must run before
            // albums is dropped. One row is written per album_id, which becomes _id, so no two
            // rows share an _id. Albums that no track row
            // of file_type 1, 2, 4 or 8 points to are not carried over.
            db.execSQL(INSERT_INTO_TEMP_ALBUM);
            // albums follows the same copy, drop, create and copy back pattern, and the album ids
            // are kept.
            db.execSQL("DROP TABLE albums");
            db.execSQL(DATABASE_CREATE_ALBUM);
            db.execSQL(INSERT_INTO_TABLE_ALBUMS);
            db.execSQL("DROP TABLE temp_albums");

            db.execSQL("DROP VIEW album_info;");
            db.execSQL(VIEW_CREATE_ALBUM_INFO);
        }

        private void createTriggers(SQLiteDatabase db) {
            // TRIGGER For MEDIA_CONTENTS
            db.execSQL("DROP TRIGGER IF EXISTS media_contents_deleted;");
            // Deleting a track first removes its playlist entries, and each of those deletions
            // fires playlist_track_deleted.
            String media_contents_deleted = "CREATE TRIGGER "
                    + "media_contents_deleted" + "    "
                    + "BEFORE DELETE ON " + TABLE_MEDIA_CONTENTS + " "
                    + "BEGIN" + "    "
                    + "DELETE FROM " + TABLE_PLAYLIST_TRACK + " "
                    + "    WHERE " + "media_content_id" + "=OLD." + "_id" + "; "
                    + "END";
            db.execSQL(media_contents_deleted);
            // TRIGGER For ARTISTS
            db.execSQL("DROP TRIGGER IF EXISTS artists_deleted;");
            // Deleting an artist first removes every artist_lookup row with that artist's id.
            String artists_deleted = "CREATE TRIGGER "
                    + "artists_deleted" + "    "
                    + "BEFORE DELETE ON " + TABLE_ARTISTS + " "
                    + "BEGIN" + "    "
                    + "DELETE FROM " + TABLE_ARTIST_LOOKUP + " "
                    + "    WHERE " + ArtistLookupColumns.ARTIST_ID + "=OLD." + "_id" + "; "
                    + "END";
            db.execSQL(artists_deleted);
            // TRIGGER For PLAYLIST
            db.execSQL("DROP TRIGGER IF EXISTS playlist_deleted;");
            // Deleting a playlist first removes all of its playlist_track rows, renumbering them
            // through playlist_track_deleted as they go.
            String playlist_deleted = "CREATE TRIGGER "
                    + "playlist_deleted" + "    "
                    + "BEFORE DELETE ON " + TABLE_PLAYLIST + " "
                    + "BEGIN" + "    "
                    + "DELETE FROM " + TABLE_PLAYLIST_TRACK + " "
                    + "    WHERE " + "playlist_id" + "=OLD." + "_id" + "; "
                    + "END";
            db.execSQL(playlist_deleted);
            // TRIGGER For PLAYLIST TRACKS
            db.execSQL("DROP TRIGGER IF EXISTS playlist_track_deleted;");
            // After a playlist entry is removed, later entries in the same playlist move up by
            // one. With play_order 0, 1, 2, 3 in playlist 5, deleting order 1 turns 2 into 1 and 3
            // into 2, leaving 0, 1, 2.
            String playlist_track_deleted = "CREATE TRIGGER "
                    + "playlist_track_deleted" + "    "
                    + "AFTER DELETE ON " + TABLE_PLAYLIST_TRACK + " "
                    + "BEGIN" + "    "
                    + "UPDATE " + TABLE_PLAYLIST_TRACK + " " + "\t"
                    + "SET " + "play_order" + "=" + "play_order" + "-1 " + "    "
                    + "WHERE " + "playlist_id" + "=OLD." + "playlist_id" + " "
                    + "AND " + "play_order" + ">OLD." + "play_order" + "; "
                    + "END";
            db.execSQL(playlist_track_deleted);
        }
    }
}
