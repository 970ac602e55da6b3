/*
 * Collects Artist2 entries from an XML response body. parse steps through the pull-parser events
 * and, at each artist start tag, lets Artist2.parse read that element, then appends the result in
 * document order. getArtists returns that list after parse.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArtistListResponse extends AppfrontResponse {
	/** Artist2 */
	private ArrayList<Artist2> artists;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public ArtistListResponse(Context aContext, Map<String, List<String>> aHeaderFields) {
		super(aContext, aHeaderFields);
	}

	@Override
	protected ApiResult parse(String body) throws XmlPullParserException {
		try {
			StringReader reader = new StringReader(body);
			XmlPullParser xppParser = Xml.newPullParser();
			xppParser.setInput(reader);

			int eventType = xppParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					String element = xppParser.getName();
					if ("artist".equals(element)) {
						// Created only on the first artist tag, so with no artists getArtists
						// returns null, not an empty list.
						if(artists == null)
							artists = new ArrayList<Artist2>();

						Artist2 artist = new Artist2();
						artist.parse(xppParser);
						artists.add(artist);
					}
					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				}

				eventType = xppParser.next();
			}
		} catch (Exception e) {
			// Any failure, including one from Artist2.parse, is rethrown as XmlPullParserException
			// carrying only the message; the cause's type and stack are dropped.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public ArrayList<Artist2> getArtists() {
		return artists;
	}
}
