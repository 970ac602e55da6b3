/*
 * Has the same shape as LocalizedText: a lang string and a value, each printed as a row when
 * non-null. ArtistDetail uses it for its localized names.
 */
package jp.alvono.android.store.conn.appfront.response.data;

public class LocalizedValue {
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
