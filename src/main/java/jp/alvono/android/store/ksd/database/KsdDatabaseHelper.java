/*
 * Creates and versions the ksd.db file for the provider: on first open it creates the right table
 * and its display_type index, and on any version increase it throws the table away and builds it
 * again.
 */
package jp.alvono.android.store.ksd.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.alvono.android.store.ksd.database.schema.IndexBuilder;
import jp.alvono.android.store.util.Logger;

/**
 * KSDのデータベースヘルパークラスです.
 */
public class KsdDatabaseHelper extends SQLiteOpenHelper {

    /**
     * データーベースバージョン.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * データベース名.
     */
    private static final String DATABASE_NAME = "ksd.db";

    /**
     * データーベースヘルパークラスを生成します.
     *
     * @param context
     *            アプリケーションコンテキスト
     */
    public KsdDatabaseHelper(final Context context) {
        // Version 8 is what SQLiteOpenHelper compares with the file's stored version to choose
        // between onCreate and onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The table must be created before the index, which refers to it; both statements use IF
        // NOT EXISTS.
        new KsdContract.RightTable().execute(db);
        new IndexBuilder(KsdContract.RightTable.RIGHT_TABLE_NAME,
                KsdContract.RightTable.RIGHT_DISPLAY_TYPE).execute(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Logger.logDebug("KsdSQLiteOpenHelper", "onUpgrade " + oldVersion + " to " + newVersion);
        // Every branch drops right and calls onCreate, so any upgrade discards all stored rows;
        // dropping the table also removes its index, which onCreate recreates.
        if (newVersion == DATABASE_VERSION && oldVersion < DATABASE_VERSION) {
            db.execSQL("DROP TABLE IF EXISTS right");
            onCreate(db);
        } else if (newVersion == 7 && oldVersion < 7) {
            db.execSQL("DROP TABLE IF EXISTS right");
            onCreate(db);
        } else if (newVersion == 6 && oldVersion < 6) {
            db.execSQL("DROP TABLE IF EXISTS right");
            onCreate(db);
        } else if (newVersion == 4 && oldVersion < 4) {
            db.execSQL("DROP TABLE IF EXISTS right");
            onCreate(db);
        } else if (newVersion == 5 && oldVersion == 4) {
            db.execSQL("DROP TABLE IF EXISTS right");
            onCreate(db);
        } else {
            db.execSQL("DROP TABLE IF EXISTS right");
            onCreate(db);
        }
    }
}
