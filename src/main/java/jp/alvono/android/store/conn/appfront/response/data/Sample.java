/*
 * Describes a sample by file name and duration strings with an optional Reference. It prints the
 * reference's dump first, then the two rows, each only when set.
 */
package jp.alvono.android.store.conn.appfront.response.data;

public class Sample {
	public Reference reference;
	public String fileName;
	public String duration;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		if (null != reference) {
			buffer.append(reference).append("\n");
		}
		if (null != fileName) {
			buffer.append("| ").append("fileName").append(" = ")
					.append(fileName).append("\n");
		}
		if (null != duration) {
			buffer.append("| ").append("duration").append(" = ")
					.append(duration).append("\n");
		}
		return buffer.toString();
	}
}
