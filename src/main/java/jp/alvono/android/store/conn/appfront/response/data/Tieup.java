/*
 * Holds one tie-up comment. toString prints a header line with the class name and adds the comment
 * line only when the comment is not null.
 */
package jp.alvono.android.store.conn.appfront.response.data;

/**
 * タイアップ情報
 */
public class Tieup {
	public String comment;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		if (null != comment) {
			buffer.append("| ").append("comment").append(" = ")
					.append(comment).append("\n");
		}
		return buffer.toString();
	}
}
