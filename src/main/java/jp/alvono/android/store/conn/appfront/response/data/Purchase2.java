/*
 * Describes one purchase record, with references, string fields such as product id, purchase type
 * and rights status, and the purchased Content. toString writes a header, the reference blocks,
 * one padded row per non-null field, and finally the content's own dump, which brings in its track
 * and album as well.
 */
package jp.alvono.android.store.conn.appfront.response.data;

import java.util.ArrayList;

public class Purchase2 {
	public ArrayList<Reference> links;
	public Content content;

	public String rightNum;
	public String productId;
	public String purchaseType;
	public String rightsOccursDate;
	public String rightsStatus;
	public String site;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		// A null or empty links list adds nothing; two references add two header blocks, each
		// followed by an extra newline.
		if (null != links) {
			for (Reference link : links) {
				buffer.append(link).append("\n");
			}
		}
		if (null != rightNum) {
			buffer.append("| ").append("rightNum").append("         = ")
					.append(rightNum).append("\n");
		}
		if (null != productId) {
			buffer.append("| ").append("productId").append("        = ")
					.append(productId).append("\n");
		}
		if (null != purchaseType) {
			buffer.append("| ").append("purchaseType").append("     = ")
					.append(purchaseType).append("\n");
		}
		if (null != rightsOccursDate) {
			buffer.append("| ").append("rightsOccursDate")
					.append(" = ").append(rightsOccursDate).append("\n");
		}
		if (null != rightsStatus) {
			buffer.append("| ").append("rightsStatus").append("     = ")
					.append(rightsStatus).append("\n");
		}
		if (null != site) {
			buffer.append("| ").append("site").append("             = ")
					.append(site).append("\n");
		}
		if (null != content) {
			buffer.append(content).append("\n");
		}
		return buffer.toString();
	}
}
