/*
 * Turns an XML response body into one ParentAlbum2. parse walks the pull-parser events and, at a
 * parentalbum start tag, hands the parser to ParentAlbum2.parse and keeps the result for
 * getParentAlbum. The response itself is returned as the ApiResult, so the getter is meaningful
 * only after parse.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.ParentAlbum2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParentAlbumDetailResponse  extends AppfrontResponse {
	private ParentAlbum2 parentAlbum;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public ParentAlbumDetailResponse(final Context aContext, Map<String, List<String>> aHeaderFields) {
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
					// Each parentalbum start tag the loop sees replaces the field, so the last one
					// wins; with none, parentAlbum stays null.
					if ("parentalbum".equals(element)) {
						parentAlbum = new ParentAlbum2();
						parentAlbum.parse(xppParser);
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
			// Any failure, including one from ParentAlbum2.parse, becomes an
			// XmlPullParserException with only the message.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public ParentAlbum2 getParentAlbum() {
		return parentAlbum;
	}
}
