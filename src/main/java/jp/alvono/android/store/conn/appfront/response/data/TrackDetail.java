package jp.alvono.android.store.conn.appfront.response.data;

import java.util.ArrayList;

public class TrackDetail {
	public ArrayList<Reference> links;
	public ArrayList<LocalizedText> localizedTexts;
	public ArrayList<Tieup> extras;

	public Sample sample;
	public AlbumInfo album;
	public ArtistDetail artist;
	public Content content;

	public String diskNo;
	public String trackNo;
	public String id;
	public String originalTitle;
	public String description;
	public String label;
	public String labelCode;
	public String copyright;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		// Each list prints nothing when null or empty; each element adds its own block plus one
		// more newline.
		if (null != links) {
			for (Reference link : links) {
				buffer.append(link).append("\n");
			}
		}
		if (null != diskNo) {
			buffer.append("| ").append("diskNo").append("        = ")
					.append(diskNo).append("\n");
		}
		if (null != trackNo) {
			buffer.append("| ").append("trackNo").append("       = ")
					.append(trackNo).append("\n");
		}
		if (null != id) {
			buffer.append("| ").append("id").append("            = ")
					.append(id).append("\n");
		}
		if (null != localizedTexts) {
			for (LocalizedText localizedText : localizedTexts) {
				buffer.append(localizedText).append("\n");
			}
		}
		if (null != originalTitle) {
			buffer.append("| ").append("originalTitle").append(" = ")
					.append(originalTitle).append("\n");
		}
		if (null != description) {
			buffer.append("| ").append("description").append("   = ")
					.append(description).append("\n");
		}
		if (null != label) {
			buffer.append("| ").append("label").append("         = ")
					.append(label).append("\n");
		}
		if (null != labelCode) {
			buffer.append("| ").append("labelCode").append("     = ")
					.append(labelCode).append("\n");
		}
		if (null != copyright) {
			buffer.append("| ").append("copyright").append("     = ")
					.append(copyright).append("\n");
		}
		if (null != extras) {
			for (Tieup extra : extras) {
				buffer.append(extra).append("\n");
			}
		}
		if (null != sample) {
			buffer.append(sample).append("\n");
		}
		// Artist is printed before album here, the reverse of their field order above.
		if (null != artist) {
			buffer.append(artist).append("\n");
		}
		if (null != album) {
			buffer.append(album).append("\n");
		}
		if (null != content) {
			buffer.append(content).append("\n");
		}
		return buffer.toString();
	}
}
