/*
 * Builds a selection string with ? placeholders and keeps the matching argument strings in the
 * same order, so getSelection and getArgs must be passed together.
 */
package jp.alvono.android.store.ksd.database.query;

import java.util.ArrayList;
import java.util.List;

/**
 * データベースを検索する際に使用する条件句を作成するクラスです.
 */
public class WhereClause {

    private StringBuilder clause;
    private List<String> args;

    public WhereClause() {
        clause = new StringBuilder();
        args = new ArrayList<String>();
    }

    /**
     * 引数をString型に変換して返します.
     * 
     * @return WhereClauseの引数
     */
    public String[] getArgs() {
        return args.toArray(new String[0]);
    }

    /**
     * Selection文を返します.
     * 
     * @return 括弧で囲んだ条件句
     */
    public String getSelection() {
        // The outer parentheses keep the conditions together when the provider ANDs them after an
        // _id check.
        return "(" + clause.toString() + ")";
    }

    /**
     * IN文の条件句を設定します.
     * 
     * @param column
     *            カラム
     * @param args
     *            引数
     * @return 自身のオブジェクト
     */
    public WhereClause addIn(final String column, final Integer... args) {
        // Each further condition is ANDed: addIn(a, 1, 2) then addIn(b, 3) gives (a IN (?,?) AND b
        // IN (?)) with args 1, 2, 3.
        if (clause.length() > 0) {
            clause.append(" AND ");
        }

        StringBuilder whatBuilder = new StringBuilder();
        for (Integer arg : args) {
            if (whatBuilder.length() > 0) {
                whatBuilder.append(',');
            }
            whatBuilder.append('?');
            this.args.add(arg.toString());
        }
        clause.append(column).append(" IN (").append(whatBuilder).append(')');
        return this;
    }

    @Override
    public String toString() {
        return getSelection();
    }
}
