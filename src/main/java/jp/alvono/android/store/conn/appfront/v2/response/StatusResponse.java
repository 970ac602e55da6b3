/*
 * Shared base for responses that carry a single status value. parse copies the text directly
 * inside a status element into the protected status field, which subclasses compare against fixed
 * strings. The last start-tag name is tracked and cleared at each end tag, so whitespace after the
 * closing tag is not taken as the value.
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

abstract class StatusResponse extends AppfrontResponse {
	/** status */
	protected String status;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public StatusResponse(final Context aContext, Map<String, List<String>> aHeaderFields){
		super(aContext, aHeaderFields);
	}

	@Override
	protected ApiResult parse(String body) throws XmlPullParserException {
		try {
			StringReader reader = new StringReader(body);
			XmlPullParser xppParser = Xml.newPullParser();
			xppParser.setInput(reader);

			int eventType = xppParser.getEventType();
			String tag ="";

			while(eventType != XmlPullParser.END_DOCUMENT ) {
				switch(eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					tag = xppParser.getName();
					break;
				case XmlPullParser.TEXT:
					String ele = xppParser.getText();
					// With several status elements the last one's text wins; an empty element
					// raises no TEXT event and leaves status null.
					if("status".equals(tag)) {
						status = ele;
					}
					break;
				case XmlPullParser.END_TAG:
					tag = "";
					break;
				}

				eventType = xppParser.next();
			}
		} catch(Exception e) {
			// Any failure is rethrown as XmlPullParserException with only the message.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}
}
