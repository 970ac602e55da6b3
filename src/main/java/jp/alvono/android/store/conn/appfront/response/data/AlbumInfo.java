/*
 * Describes an album as string fields plus lists of references, localized texts and taxes and a
 * nested artist, and renders it as a text dump for logs. toString writes a header line and then
 * each non-null field as a padded name = value row. List elements and the artist are printed
 * through their own toString methods at fixed points in that order.
 */
package jp.alvono.android.store.conn.appfront.response.data;

import java.util.ArrayList;

public class AlbumInfo {
	/**
	 * Lists may be null or empty; in either case toString writes nothing for them.
	 */
	public ArrayList<Reference> links;
	public ArrayList<TaxInfo> taxes;
	public ArrayList<LocalizedText> localizedTexts;
	public ArtistDetail artist;

	public String discNo;
	public String trackNo;
	public String id;
	public String label;
	public String labelCode;
	public String discCount;
	public String media;
	public String format;
	public String jan;
	public String labelPackageNo;
	public String description;
	public String artistName;
	public String originalTitle;
	public String releaseDate;
	public String trackCount;
	public String publicCd;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		// References come before the scalar fields. For example, two Reference objects add two
		// blocks, each with its own header and a blank line after it, because each element's dump
		// already ends with a newline and another one is appended.
		if (null != links) {
			for (Reference link : links) {
				buffer.append(link).append("\n");
			}
		}
		if (null != discNo) {
			buffer.append("| ").append("discNo").append("         = ")
					.append(discNo).append("\n");
		}
		if (null != trackNo) {
			buffer.append("| ").append("trackNo").append("        = ")
					.append(trackNo).append("\n");
		}
		if (null != id) {
			buffer.append("| ").append("id").append("             = ")
					.append(id).append("\n");
		}
		if (null != label) {
			buffer.append("| ").append("label").append("          = ")
					.append(label).append("\n");
		}
		if (null != labelCode) {
			buffer.append("| ").append("labelCode").append("      = ")
					.append(labelCode).append("\n");
		}
		if (null != discCount) {
			buffer.append("| ").append("discCount").append("      = ")
					.append(discCount).append("\n");
		}
		if (null != media) {
			buffer.append("| ").append("media").append("          = ")
					.append(media).append("\n");
		}
		if (null != format) {
			buffer.append("| ").append("format").append("         = ")
					.append(format).append("\n");
		}
		if (null != jan) {
			buffer.append("| ").append("jan").append("            = ")
					.append(jan).append("\n");
		}
		if (null != labelPackageNo) {
			buffer.append("| ").append("labelPackageNo")
					.append(" = ").append(labelPackageNo).append("\n");
		}
		if (null != description) {
			buffer.append("| ").append("description").append("    = ")
					.append(description).append("\n");
		}
		// Localized texts sit between description and artistName rather than next to the other
		// lists.
		if (null != localizedTexts) {
			for (LocalizedText localizedText : localizedTexts) {
				buffer.append(localizedText).append("\n");
			}
		}
		if (null != artistName) {
			buffer.append("| ").append("artistName").append("     = ")
					.append(artistName).append("\n");
		}
		if (null != originalTitle) {
			buffer.append("| ").append("originalTitle").append("  = ")
					.append(originalTitle).append("\n");
		}
		// Tax entries print after originalTitle and before releaseDate.
		if (null != taxes) {
			for (TaxInfo tax : taxes) {
				buffer.append(tax).append("\n");
			}
		}
		if (null != releaseDate) {
			buffer.append("| ").append("releaseDate").append("    = ")
					.append(releaseDate).append("\n");
		}
		if (null != trackCount) {
			buffer.append("| ").append("trackCount").append("    = ")
					.append(trackCount).append("\n");
		}
		if (null != publicCd) {
			buffer.append("| ").append("publicCd").append("       = ")
					.append(publicCd).append("\n");
		}
		// The artist's full dump, with its own links and names, closes the album's output.
		if (null != artist) {
			buffer.append(artist).append("\n");
		}
		return buffer.toString();
	}
}
