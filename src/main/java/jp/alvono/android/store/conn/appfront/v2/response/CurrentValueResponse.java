/*
 * Extracts the text of a current element from an XML response body into the public current field,
 * which getCurrent also returns. parse remembers the name of the last start tag and clears it at
 * each end tag, so only text directly inside current is taken.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CurrentValueResponse extends AppfrontResponse {
	/** current */
	public String current;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public CurrentValueResponse(final Context aContext, Map<String, List<String>> aHeaderFields) {
		super(aContext, aHeaderFields);
	}

	@Override
	protected ApiResult parse(String body) throws XmlPullParserException {
		try {
			StringReader reader = new StringReader(body);
			XmlPullParser xppParser = Xml.newPullParser();
			xppParser.setInput(reader);

			int eventType = xppParser.getEventType();
			String tag = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					tag = xppParser.getName();
					break;
				case XmlPullParser.TEXT:
					String ele = xppParser.getText();
					// An empty current element raises no TEXT event and leaves current null; with
					// several current elements the last one's text wins.
					if ("current".equals(tag)) {
						current = ele;
					}
					break;
				case XmlPullParser.END_TAG:
					// Clearing the name here keeps whitespace after the closing tag from
					// overwriting the value.
					tag = "";
					break;
				}

				eventType = xppParser.next();
			}
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public String getCurrent() {
		return current;
	}
}
