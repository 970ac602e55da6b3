/*
 * Collects Track2 entries from an XML response body. parse steps through the pull-parser events
 * and, at each track start tag, lets Track2.parse read that element, then appends the result in
 * document order. getTracks returns that list after parse.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackListResponse extends AppfrontResponse {
	/** tracks */
	private List<Track2> tracks;
	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public TrackListResponse(Context aContext, Map<String, List<String>> aHeaderFields) {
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
					if ("track".equals(element)) {
						// Created only on the first track tag, so with no tracks getTracks returns
						// null, not an empty list.
						if(tracks == null)
							tracks = new ArrayList<Track2>();

						Track2 track = new Track2();
						track.parse(xppParser);
						tracks.add(track);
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
			// Any failure, including one from Track2.parse, is rethrown as XmlPullParserException
			// carrying only the message; the cause's type and stack are dropped.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public List<Track2> getTracks() {
		return tracks;
	}
}
