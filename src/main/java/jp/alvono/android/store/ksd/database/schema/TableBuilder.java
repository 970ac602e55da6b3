/*
 * Accumulates column definitions for one table and renders them as a CREATE TABLE IF NOT EXISTS
 * statement. Each add method forms the name plus its type, appends any constraint text, and stores
 * the result in the list kept by SqlStatement; the add methods return the builder, so calls can be
 * chained.
 */
package jp.alvono.android.store.ksd.database.schema;

import android.text.TextUtils;

/**
 * テーブルを構築するための基底クラスです.
 */
public class TableBuilder extends SqlStatement {

    /**
     * TableBuilderを構築します.
     * 
     * @param tableName
     *            テーブル名
     */
    public TableBuilder(final String tableName) {
        super(tableName);
    }

    /**
     * INTEGER型のカラムを追加します.
     * 
     * @param column
     *            カラム名
     * @return TableBuilderインスタンス
     */
    public TableBuilder addIntegerColumn(final String column) {
        addIntegerColumn(column, null);
        return this;
    }

    /**
     * INTEGER型のカラムを追加します.
     * 
     * @param column
     *            カラム名
     * @param additionNotes
     *            カラムにつける制約や修飾語
     * @return TableBuilderインスタンス
     */
    public TableBuilder addIntegerColumn(final String column, final String additionNotes) {
        StringBuilder builder = new StringBuilder();
        builder.append(column).append(" INTEGER");
        addColumnDefinition(builder.toString(), additionNotes);
        return this;
    }

    /**
     * TEXT型のカラムを追加します.
     * 
     * @param column
     *            カラム名
     * @return TableBuilderインスタンス
     */
    public TableBuilder addTextColumn(final String column) {
        addTextColumn(column, null);
        return this;
    }

    /**
     * TEXT型のカラムを追加します.
     * 
     * @param column
     *            カラム名
     * @param additionNotes
     *            カラムにつける制約や修飾語
     * @return TableBuilderインスタンス
     */
    public TableBuilder addTextColumn(final String column, final String additionNotes) {
        StringBuilder builder = new StringBuilder();
        builder.append(column).append(" TEXT");
        addColumnDefinition(builder.toString(), additionNotes);
        return this;
    }

    /**
     * CREATE TABLE文を作成します
     * 
     * @return Sql CREATE TABLE
     */
    @Override
    String buildSql() {
        StringBuilder builder = new StringBuilder();
        // For a table t with columns a and b the output is CREATE TABLE IF NOT EXISTS t( followed
        // by a newline, a INTEGER, a comma and newline, b TEXT, and a newline before );
        builder.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append('(');

        boolean first = true;
        for (String column : getColumns()) {
            // A comma precedes every definition except the first, so no trailing comma is left
            // before the closing parenthesis.
            if (!first) {
                builder.append(',');
            }
            first = false;

            builder.append('\n').append(column);
        }
        builder.append('\n').append(");");

        return builder.toString();
    }

    private void addColumnDefinition(final String definition, final String additionNotes) {
        // Null or empty notes add nothing; otherwise the notes follow after one space, e.g. notes
        // PRIMARY KEY on column _id give _id INTEGER PRIMARY KEY.
        if (TextUtils.isEmpty(additionNotes)) {
            addColumn(definition);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(definition).append(" ").append(additionNotes);
            addColumn(builder.toString());
        }
    }
}
