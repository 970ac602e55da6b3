/*
 * Extracts the text of a url element from an XML response body for getUrl. parse remembers the
 * name of the last start tag and clears it at each end tag, so only text directly inside url is
 * taken.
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

public class UrlResponse extends AppfrontResponse  {
	private String url;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public UrlResponse(final Context aContext, Map<String, List<String>> aHeaderFields) {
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
					// With several url elements the last one's text wins; an empty element leaves
					// url null.
					if ("url".equals(tag)) {
						this.url = ele;
					}
					break;
				case XmlPullParser.END_TAG:
					// Without this reset, whitespace after the closing url tag would overwrite the
					// value.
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

	public String getUrl() {
		return url;
	}
}
