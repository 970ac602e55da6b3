/*
 * Collects the parts of a provider query, namely projection columns, a WhereClause and order
 * clauses, and turns them into one ContentResolver.query call on the URI held by UriBase. Each
 * empty part is passed as null, so the provider falls back to all columns, no filter and the
 * default order.
 */
package jp.alvono.android.store.ksd.database.query;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * カーソルを取得するための情報を持つクラスです.
 */
public class ContentQuery extends UriBase {

    /**
     * Projection.
     */
    private List<String> projection;
    /**
     * ソート文.
     */
    private List<String> orderClauses;
    /**
     * WhereClause.
     */
    private WhereClause where;
    /**
     * 取得件数.
     */
    private int limit;
    /**
     * オフセット.
     */
    private int offset;

    /**
     * Contract Uri.
     * 
     * @param uri
     *            ContentUri
     */
    public ContentQuery(final Uri uri) {
        super(uri);
        projection = new ArrayList<String>();
        orderClauses = new ArrayList<String>();
    }

    /**
     * Projectionにカラムを追加します.
     * 
     * @param column
     *            カラム名
     */
    public void addProjection(final String column) {
        projection.add(column);
    }

    /**
     * WHERE句を設定します.
     * 
     * @param where
     *            WHERE句
     */
    public void setWhere(final WhereClause where) {
        this.where = where;
    }

    /**
     * Cursor.
     * 
     * @param resolver
     *            ContentResolver
     * @return Cursor
     */
    public Cursor query(final ContentResolver resolver) {
        // An empty projection stays null, which asks the provider for every column.
        String columns[] = null;
        if (!projection.isEmpty()) {
            columns = projection.toArray(new String[0]);
        }

        String selection = null;
        String[] selectionArgs = null;
        // Without a WhereClause both selection and its args stay null; with one, its ?
        // placeholders and argument list are passed together so they line up.
        if (where != null) {
            selection = where.getSelection();
            selectionArgs = where.getArgs();
        }

        String sortOrder = null;
        if (!orderClauses.isEmpty()) {
            StringBuilder sortOrderClauses = new StringBuilder();
            int clauseCount = orderClauses.size();
            // Clauses are joined with a comma and space, e.g. name ASC and _id DESC become name
            // ASC, _id DESC.
            for (int i = 0; i < clauseCount; i++) {
                sortOrderClauses.append(orderClauses.get(i));

                if (i < clauseCount - 1) {
                    sortOrderClauses.append(", ");
                }
            }
            sortOrder = sortOrderClauses.toString();
        }
        if (limit > 0) {
            sortOrder = sortOrder + " " + limit + " OFFSET " + offset;
        }

        return resolver.query(uri, columns, selection, selectionArgs, sortOrder);
    }
}
