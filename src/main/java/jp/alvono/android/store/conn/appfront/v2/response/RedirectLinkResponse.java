/*
 * Collects the rel and href attributes of every link element in an XML response body into a map,
 * and getUrl then looks up the href whose rel is redirect. Other rel values are kept in the map
 * but have no getter here.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RedirectLinkResponse  extends AppfrontResponse{
	/**
	 * Stays null until the first link element is parsed.
	 */
	private HashMap<String, String> links = null;
	/**
	 * コンストラクタ
	 */
	public RedirectLinkResponse(final Context aContext,
			Map<String, List<String>> aHeaderFields) {
		super(aContext, aHeaderFields);
	}

	@Override
	protected ApiResult parse(String body)
			throws XmlPullParserException {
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
					if ("link".equals(element)) {
						if(links == null)
							links = new HashMap<String, String>();

						// A repeated rel overwrites the earlier href, so the last link wins; a
						// link without rel is stored under a null key, which HashMap allows.
						links.put(xppParser.getAttributeValue(null, "rel"), xppParser.getAttributeValue(null, "href"));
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
			// Any failure is rethrown as XmlPullParserException carrying only the original
			// message.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public String getUrl() {
		// Null when no link element was seen or none has rel redirect.
		return links!=null?links.get("redirect"):null;
	}
}
