/*
 * Turns an XML response body into a list of artist name strings. parse walks the document with a
 * pull parser and, on reaching an artists element, hands the same parser to parseArtists.
 * parseArtists consumes events up to the matching close tag and returns the parser, so the outer
 * loop carries on after that element. The names live in the artists field and are read back
 * through getArtists.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArtistResponse extends AppfrontResponse {
	/**
	 * Stays null until an artists start tag is seen; each artist adds the text of its name child,
	 * or null if it had none.
	 */
	private List<String> artists;

	@Override
	protected ApiResult parse(String xmlString) throws XmlPullParserException {
		// Any exception raised while reading, I/O errors included, is rewrapped as an
		// XmlPullParserException carrying only the original message.
		try {
			StringReader sr = new StringReader(xmlString);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(sr);

			int event = parser.getEventType();
			String tag = "";
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if("artists".equals(tag)) {
						parser = parseArtists(parser);
					}
					break;

				case XmlPullParser.TEXT:
					break;

				case XmlPullParser.END_TAG:
					break;
				}
				event = parser.next();
			}
			return this;
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
	}

	/**
	 * Starts on the artists start tag itself, so its first event creates the list. Text under a
	 * name element is held in name and added when the artist close tag arrives, then name is
	 * reset. Returns on the artists close tag, leaving the parser positioned there.
	 */
	private XmlPullParser parseArtists(XmlPullParser parser)throws IOException, XmlPullParserException {
		String name = null;
		int event = parser.getEventType();
		String tag = "";
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("artists".equals(tag)) {
					artists = new ArrayList<String>();
				}
				break;

			case XmlPullParser.TEXT:
				String text = parser.getText();
				// Whitespace-only text between elements is skipped, so it never overwrites a name
				// already read.
				if (TextUtils.isEmpty(text.trim()))
					break;
				if ("name".equals(tag)) {
					name = text;
				}
				break;

			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("artists".equals(tag)) {
					return parser;
				} else if ("artist".equals(tag)) {
					artists.add(name);
					name = null;
				}
				break;
			}
			event = parser.next();
		}
		return parser;
	}

	public List<String> getArtists() {
		return artists;
	}

	public ArtistResponse(Context context, Map<String, List<String>> headerFields) {
		super(context, headerFields);
	}

}
