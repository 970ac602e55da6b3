/*
 * Produces a CREATE INDEX statement for one column of one table, run through SqlStatement.execute.
 */
package jp.alvono.android.store.ksd.database.schema;

/**
 * インデックス文を構築します。
 */
public class IndexBuilder extends SqlStatement {

    /**
     * インデックスを設定するテーブル名.
     */
    private String indexedTable;

    /**
     * インデックスを設定するカラム名.
     */
    private String indexedColumn;

    /**
     * IndexBuilderを構築します.
     * 
     * @param indexedTable
     *            テーブル名
     * @param indexedColumn
     *            カラム名
     */
    public IndexBuilder(final String indexedTable, final String indexedColumn) {
        // The index name is the column name plus _index, e.g. display_type_index, and is held in
        // the name slot of SqlStatement.
        super(indexedColumn + "_index");
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
    }

    /**
     * CREATE INDEX文を作成します
     * 
     * @return Sql CREATE INDEX
     */
    @Override
    String buildSql() {
        StringBuilder builder = new StringBuilder();
        // IF NOT EXISTS lets this run again without failing when the index is already there.
        builder.append("CREATE INDEX IF NOT EXISTS ").append(getTableName());
        builder.append("\n ON ").append(indexedTable);
        builder.append("(").append(indexedColumn).append(")");
        return builder.toString();
    }
}
