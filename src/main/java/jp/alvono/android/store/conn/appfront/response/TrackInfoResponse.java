/*
 * Parses a track reply into a ProductInfo tree: a lyrics element creates the product, and music,
 * artist and album elements attach MusicInfo, ArtistInfo and AlbumInfo children. parse keeps the
 * last start-tag name and sends each following text event to the field named after that tag. So
 * every leaf must come after the container it belongs to. The nested classes are plain holders
 * whose toString methods print aligned key = value rows, and ProductInfo prints only the children
 * that were created.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackInfoResponse extends AppFrontResponse {
	/* member */
	private ProductInfo product;

	/* constructor */
	public TrackInfoResponse(Context context, Map<String, List<String>> header) {
		super(context, header);
	}

	/* override */
	@Override
	protected ApiResult parse(String content)
			throws XmlPullParserException {
		try {
			StringReader sr = new StringReader(content);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(sr);

			// Last start-tag name. It is reset on each end tag, so whitespace between elements is
			// discarded.
			String name = "";

			int event = xpp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = xpp.getName();
					if ("lyrics".equalsIgnoreCase(name)) {
						// The product root is the lyrics element. A second lyrics element starts a
						// new ProductInfo and drops everything read so far.
						product = new ProductInfo();
					} else if ("music".equalsIgnoreCase(name)) {
						// These three need product to exist already. A music, artist or album tag
						// ahead of lyrics dereferences null and ends parsing with
						// XmlPullParserException.
						product.music = new MusicInfo();
					} else if ("artist".equalsIgnoreCase(name)) {
						product.artist = new ArtistInfo();
					} else if ("album".equalsIgnoreCase(name)) {
						product.album = new AlbumInfo();
					}
					break;
				case XmlPullParser.TEXT:
					String text = xpp.getText();
					// Leaf names are unique across the three groups, so one flat chain can route
					// them. The group a field lands in follows from its tag name alone, not from
					// which parent element encloses it.
					if ("product_id".equalsIgnoreCase(name)) {
						product.productId = text;
					} else if ("product_name".equalsIgnoreCase(name)) {
						product.productName = text;
					} else if ("product_type".equalsIgnoreCase(name)) {
						product.productType = text;
					} else if ("music_id".equalsIgnoreCase(name)) {
						// Example: <lyrics><music><music_name>Song</music_name></music></lyrics>
						// sets product.music.musicName to Song. A music_name before any music tag
						// would hit a null music and abort the parse.
						product.music.musicId = text;
					} else if ("music_name".equalsIgnoreCase(name)) {
						product.music.musicName = text;
					} else if ("music_name_kana".equalsIgnoreCase(name)) {
						product.music.musicNameKana = text;
					} else if ("lyricist_name".equalsIgnoreCase(name)) {
						product.music.lyricistName = text;
					} else if ("composer_name".equalsIgnoreCase(name)) {
						product.music.composerName = text;
					} else if ("words".equalsIgnoreCase(name)) {
						product.music.words = text;
					} else if ("artist_id".equalsIgnoreCase(name)) {
						product.artist.artistId = text;
					} else if ("artist_name".equalsIgnoreCase(name)) {
						product.artist.artistName = text;
					} else if ("artist_name_kana".equalsIgnoreCase(name)) {
						product.artist.artistNameKana = text;
					} else if ("album_id".equalsIgnoreCase(name)) {
						product.album.albumId = text;
					} else if ("album_name".equalsIgnoreCase(name)) {
						product.album.albumName = text;
					} else if ("album_name_kana".equalsIgnoreCase(name)) {
						product.album.albumNameKana = text;
					} else if ("track_no".equalsIgnoreCase(name)) {
						// The track number is kept as raw text, with no numeric conversion.
						product.album.trackNo = text;
					} else if ("album_image_url".equalsIgnoreCase(name)) {
						product.album.albumImageUrl = text;
					}
					break;
				case XmlPullParser.END_TAG:
					name = "";
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				}
				event = xpp.next();
			}

		} catch (Exception e) {
			// Only the message of the original exception survives; the cause is dropped.
			throw new XmlPullParserException(e.getMessage());
		}

		// The caller receives this object, while the parsed data stays in the private product
		// field.
		return this;
	}

	/**
	 * Root holder for one product. The three children stay null unless their container elements
	 * appeared.
	 */
	public static class ProductInfo {
		public String productId;
		public String productName;
		public String productType;

		public MusicInfo music;
		public ArtistInfo artist;
		public AlbumInfo album;

		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();

			final String row = "----";
			buff.append(row).append(getClass().getSimpleName()).append("\n");
			buff.append("| ").append("product_id").append("   = ")
					.append(productId).append("\n");
			buff.append("| ").append("product_name").append(" = ")
					.append(productName).append("\n");
			buff.append("| ").append("product_type").append(" = ")
					.append(productType).append("\n");
			// Child blocks are printed only when present, so a reply without album simply omits
			// that section.
			if (music != null) {
				buff.append(music).append("\n");
			}
			if (artist != null) {
				buff.append(artist).append("\n");
			}
			if (album != null) {
				buff.append(album).append("\n");
			}

			return buff.toString();
		}
	}

	/**
	 * Song fields from the music element, all stored as raw strings.
	 */
	public static class MusicInfo {
		public String musicId;
		public String musicName;
		public String musicNameKana;
		public String lyricistName;
		public String composerName;
		public String words;

		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();

			final String row = "----";
			buff.append(row).append(getClass().getSimpleName()).append("\n");
			// Labels are padded so that each label plus its spaces spans 16 characters, for
			// example music_id plus eight spaces, which lines up the equals signs.
			buff.append("| ").append("music_id").append("        = ")
					.append(musicId).append("\n");
			buff.append("| ").append("music_name").append("      = ")
					.append(musicName).append("\n");
			buff.append("| ").append("music_name_kana").append(" = ")
					.append(musicNameKana).append("\n");
			buff.append("| ").append("lyricist_name").append("   = ")
					.append(lyricistName).append("\n");
			buff.append("| ").append("composer_name").append("   = ")
					.append(composerName).append("\n");
			buff.append("| ").append("words").append("           = ")
					.append(words).append("\n");

			return buff.toString();
		}
	}

	/**
	 * Artist fields read from the artist_id, artist_name and artist_name_kana text.
	 */
	public static class ArtistInfo {
		public String artistId;
		public String artistName;
		public String artistNameKana;

		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();

			final String row = "----";
			buff.append(row).append(getClass().getSimpleName()).append("\n");
			// Here every label plus padding spans 17 characters, for example artist_id plus eight
			// spaces.
			buff.append("| ").append("artist_id").append("        = ")
					.append(artistId).append("\n");
			buff.append("| ").append("artist_name").append("      = ")
					.append(artistName).append("\n");
			buff.append("| ").append("artist_name_kana").append(" = ")
					.append(artistNameKana).append("\n");

			return buff.toString();
		}
	}

	/**
	 * Album fields, including the track position and image URL, all kept as text.
	 */
	public static class AlbumInfo {
		public String albumId;
		public String albumName;
		public String albumNameKana;
		public String trackNo;
		public String albumImageUrl;

		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();

			final String row = "----";
			buff.append(row).append(getClass().getSimpleName()).append("\n");
			buff.append("| ").append("album_id").append("        = ")
					.append(albumId).append("\n");
			buff.append("| ").append("album_name").append("      = ")
					.append(albumName).append("\n");
			buff.append("| ").append("album_name_kana").append(" = ")
					.append(albumNameKana).append("\n");
			buff.append("| ").append("track_no").append("        = ")
					.append(trackNo).append("\n");
			buff.append("| ").append("album_image_url").append(" = ")
					.append(albumImageUrl).append("\n");

			return buff.toString();
		}
	}
}
