/*
 * Base for schema statements: it holds a table or index name and an ordered list of column
 * definitions, subclasses turn them into SQL in buildSql, and execute logs that SQL and runs it on
 * a given database.
 */
package jp.alvono.android.store.ksd.database.schema;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.util.Logger;

/**
 * DBステートメントの基底クラス.
 */
public abstract class SqlStatement implements BaseColumns {

    /**
     * SqlStatementで作成するテーブルまたはINDEXの名前.
     */
    private String tableName;

    /**
     * SqlStatementで作成するカラム群.
     */
    private List<String> columns;

    /**
     * 新しくインスタンスを作成します.
     * 
     * @param tableName
     *            テーブルまたはINDEXの名前
     */
    SqlStatement(final String tableName) {
        this.tableName = tableName;
        // Definitions keep insertion order, which becomes the column order of the created table.
        columns = new ArrayList<String>();
    }

    /**
     * テーブルまたはINDEXの名前を返します.
     * 
     * @return テーブルまたはINDEXの名前
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * カラムの定義文を追加します.
     * 
     * @param column
     *            カラムの定義文
     */
    protected void addColumn(final String column) {
        columns.add(column);
    }

    /**
     * カラムの定義文を取得します.
     * 
     * @return カラムの定義文
     */
    protected List<String> getColumns() {
        return columns;
    }

    /**
     * SqlStatementに基づいてSQL文を実行します.
     * 
     * @param db
     *            SQLiteDatabase
     */
    public final void execute(final SQLiteDatabase db) {
        String className = getClass().getSimpleName();
        // buildSql is called once for the log and again for execution, so it must return the same
        // text each time.
        Logger.logDebug(className, buildSql());
        db.execSQL(buildSql());
    }

    /**
     * SQLステートメントを構築します.
     * 
     * @return 構築されたSQLステートメント
     */
    abstract String buildSql();

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        // This header is only for display; execute runs buildSql without it.
        builder.append("----CREATE---\n");
        builder.append(buildSql());
        return builder.toString();
    }
}
