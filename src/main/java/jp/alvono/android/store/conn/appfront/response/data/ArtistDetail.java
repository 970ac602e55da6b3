package jp.alvono.android.store.conn.appfront.response.data;

import java.util.ArrayList;

public class ArtistDetail {
	public ArrayList<Reference> links;
	public ArrayList<LocalizedValue> localizedNames;

	public String discNo;
	public String trackNo;
	public String id;
	public String label;
	public String labelCode;
	public String copyright;
	public String labelArtistNo;
	public String exceptionalArtistFlag;
	public String profile;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		// Each reference prints as its own block followed by an extra newline, because its dump
		// already ends with one.
		if (null != links) {
			for (Reference link : links) {
				buffer.append(link).append("\n");
			}
		}
		if (null != discNo) {
			buffer.append("| ").append("discNo").append("                 = ")
					.append(discNo).append("\n");
		}
		if (null != trackNo) {
			buffer.append("| ").append("trackNo").append("                = ")
					.append(trackNo).append("\n");
		}
		if (null != id) {
			buffer.append("| ").append("id").append("                     = ")
					.append(id).append("\n");
		}
		// Localized names come right after id, apart from the references printed at the top.
		if (null != localizedNames) {
			for (LocalizedValue localizedName : localizedNames) {
				buffer.append(localizedName).append("\n");
			}
		}
		if (null != label) {
			buffer.append("| ").append("label").append("                  = ")
					.append(label).append("\n");
		}
		if (null != labelCode) {
			buffer.append("| ").append("labelCode").append("              = ")
					.append(labelCode).append("\n");
		}
		if (null != copyright) {
			buffer.append("| ").append("copyright").append("              = ")
					.append(copyright).append("\n");
		}
		if (null != labelArtistNo) {
			buffer.append("| ").append("labelArtistNo")
					.append("          = ").append(labelArtistNo).append("\n");
		}
		// The flag is kept as the string received; nothing in this class reads or converts it.
		if (null != exceptionalArtistFlag) {
			buffer.append("| ").append("exceptionalArtistFlag")
					.append("  = ").append(exceptionalArtistFlag).append("\n");
		}
		if (null != profile) {
			buffer.append("| ").append("profile").append("                = ")
					.append(profile).append("\n");
		}
		return buffer.toString();
	}
}
