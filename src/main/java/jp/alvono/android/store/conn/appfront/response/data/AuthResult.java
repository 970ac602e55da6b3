/*
 * Pairs the access info from authentication with an error and prints whichever is set. Error here
 * is this package's class, which shadows java.lang.Error.
 */
package jp.alvono.android.store.conn.appfront.response.data;

public class AuthResult {
	public AccessInfo accessInfo;
	public Error error;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		if (null != accessInfo) {
			buffer.append(accessInfo).append("\n");
		}
		if (null != error) {
			buffer.append(error).append("\n");
		}
		return buffer.toString();
	}
}
