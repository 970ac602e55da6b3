/*
 * Holds a rel and href string pair and renders each non-null one as a row under a header, using
 * char newlines where Reference uses strings.
 */
package jp.alvono.android.store.conn.appfront.response.data;

public class Link {
	public String rel;
	public String href;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(getClass().getSimpleName()).append('\n');
		if (null != rel) {
			buffer.append("| ").append("rel").append("  = ").append(rel)
					.append('\n');
		}
		if (null != href) {
			buffer.append("| ").append("href").append(" = ").append(href)
					.append('\n');
		}
		return buffer.toString();
	}
}
