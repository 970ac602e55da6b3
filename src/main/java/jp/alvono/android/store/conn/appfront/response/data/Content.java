/*
 * Describes one content item, with references, localized texts, taxes, string attributes and an
 * optional nested track and album, rendered as a text dump for logs. toString prints each list
 * through its elements' own toString and appends the track and album dumps last, so the output
 * includes their full subtrees.
 */
package jp.alvono.android.store.conn.appfront.response.data;

import java.util.ArrayList;

public class Content {
	public ArrayList<Reference> links;
	public ArrayList<LocalizedText> localizedTexts;
	public ArrayList<TaxInfo> taxes;
	public AlbumInfo album;
	public TrackDetail track;

	public String id;
	public String comment;
	public String type;
	public String copyProtected;
	public String albumOnly;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		if (null != links) {
			for (Reference link : links) {
				buffer.append(link).append("\n");
			}
		}
		// Unlike the other fields, id is printed even when null, so the row then ends in the text
		// null.
		buffer.append("| ").append("id").append("            = ").append(id)
				.append("\n");
		if (null != localizedTexts) {
			for (LocalizedText localizedText : localizedTexts) {
				buffer.append(localizedText).append("\n");
			}
		}
		if (null != taxes) {
			for (TaxInfo tax : taxes) {
				buffer.append(tax).append("\n");
			}
		}
		if (null != comment) {
			buffer.append("| ").append("comment").append("       = ")
					.append(comment).append("\n");
		}
		if (null != type) {
			buffer.append("| ").append("type").append("          = ")
					.append(type).append("\n");
		}
		if (null != copyProtected) {
			buffer.append("| ").append("copyProtected").append(" = ")
					.append(copyProtected).append("\n");
		}
		if (null != albumOnly) {
			buffer.append("| ").append("albumOnly").append("     = ")
					.append(albumOnly).append("\n");
		}
		// The track dump comes before the album dump; either one is left out when its reference is
		// null.
		if (null != track) {
			buffer.append(track).append("\n");
		}
		if (null != album) {
			buffer.append(album).append("\n");
		}
		return buffer.toString();
	}
}
