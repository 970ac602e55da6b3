/*
 * Holds a tax entry's tax, type and value as strings, used in the tax lists of AlbumInfo and
 * Content, and prints each non-null one as a padded row under a header.
 */
package jp.alvono.android.store.conn.appfront.response.data;

public class TaxInfo {
	public String tax;
	public String type;
	public String value;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		if (null != tax) {
			buffer.append("| ").append("tax").append("   = ").append(tax)
					.append("\n");
		}
		if (null != type) {
			buffer.append("| ").append("type").append("  = ").append(type)
					.append("\n");
		}
		if (null != value) {
			buffer.append("| ").append("value").append(" = ").append(value)
					.append("\n");
		}
		return buffer.toString();
	}
}
