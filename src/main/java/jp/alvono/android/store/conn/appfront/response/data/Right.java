/*
 * Describes a right with an id, names, a validity window, a status and an action with its href,
 * all kept as raw strings, and renders them for logs.
 */
package jp.alvono.android.store.conn.appfront.response.data;

public class Right {
	public String id;
	public String name;
	public String uniqueName;
	public String validDate;
	public String invalidDate;
	public String rightsStatus;
	public String actionHref;
	public String action;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		// Every field is optional: each row is written only when its value is non-null, so an
		// object with only id and name set prints the header and two rows.
		if (null != id) {
			buffer.append("| ").append("id").append("           = ")
					.append(id).append("\n");
		}
		if (null != name) {
			buffer.append("| ").append("name").append("         = ")
					.append(name).append("\n");
		}
		if (null != uniqueName) {
			buffer.append("| ").append("uniqueName").append("   = ")
					.append(uniqueName).append("\n");
		}
		// The dates stay as the strings received; this class never parses or compares validDate
		// and invalidDate.
		if (null != validDate) {
			buffer.append("| ").append("validDate").append(" = ")
					.append(validDate).append("\n");
		}
		if (null != invalidDate) {
			buffer.append("| ").append("invalidDate").append(" = ")
					.append(invalidDate).append("\n");
		}
		if (null != rightsStatus) {
			buffer.append("| ").append("rightsStatus").append(" = ")
					.append(rightsStatus).append("\n");
		}
		if (null != actionHref) {
			buffer.append("| ").append("actionHref").append("   = ")
					.append(actionHref).append("\n");
		}
		if (null != action) {
			buffer.append("| ").append("action").append("       = ")
					.append(action).append("\n");
		}
		return buffer.toString();
	}
}
