/*
 * Holds a rel and href pair, the link type used in the lists of AlbumInfo, ArtistDetail, Content,
 * Purchase2 and TrackDetail and in Sample, and prints each non-null field as a row.
 */
package jp.alvono.android.store.conn.appfront.response.data;

public class Reference {
	public String rel;
	public String href;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		if (null != rel) {
			buffer.append("| ").append("rel").append("  = ").append(rel)
					.append("\n");
		}
		if (null != href) {
			buffer.append("| ").append("href").append(" = ").append(href)
					.append("\n");
		}
		return buffer.toString();
	}

}
