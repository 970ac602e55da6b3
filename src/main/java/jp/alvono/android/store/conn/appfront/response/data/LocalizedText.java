/*
 * Pairs a lang string with a text value and renders each non-null one as a padded row under the
 * class name header, so an empty object prints only that header.
 */
package jp.alvono.android.store.conn.appfront.response.data;

public class LocalizedText {
	public String lang;
	public String value;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		if (null != lang) {
			buffer.append("| ").append("lang").append("  = ").append(lang)
					.append("\n");
		}
		if (null != value) {
			buffer.append("| ").append("value").append(" = ").append(value)
					.append("\n");
		}
		return buffer.toString();
	}
}
