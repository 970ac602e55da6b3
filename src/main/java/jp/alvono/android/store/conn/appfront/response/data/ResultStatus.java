/*
 * Holds a result, code, message and url as strings and renders the non-null ones as rows under a
 * header for logs.
 */
package jp.alvono.android.store.conn.appfront.response.data;

public class ResultStatus {
	public String result;
	public String code;
	public String message;
	public String url;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(getClass().getSimpleName()).append('\n');
		// Each field is checked on its own, so an object with only a result prints just the header
		// and that one row.
		if (null != result) {
			buffer.append("| ").append("result").append("  = ").append(result)
					.append('\n');
		}
		if (null != code) {
			buffer.append("| ").append("code").append(" = ").append(code)
					.append('\n');
		}
		if (null != message) {
			buffer.append("| ").append("message").append(" = ")
					.append(message).append('\n');
		}
		if (null != url) {
			buffer.append("| ").append("url").append(" = ").append(url)
					.append('\n');
		}
		return buffer.toString();
	}
}
