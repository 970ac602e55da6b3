/*
 * Holds an expiry value and an access token as strings and renders them for logs, writing a row
 * only for each field that is set, so an empty object prints just its header.
 */
package jp.alvono.android.store.conn.appfront.response.data;

public class AccessInfo {
	/**
	 * 時間
	 */
	public String expires;
	/**
	 * アクセスID
	 */
	public String accessToken;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		if (null != expires) {
			buffer.append("| ").append("expires").append("     = ")
					.append(expires).append("\n");
		}
		if (null != accessToken) {
			buffer.append("| ").append("accessToken").append(" = ")
					.append(accessToken).append("\n");
		}
		return buffer.toString();
	}
}
