/*
 * Keeps the text of a status element from the reply in a private field. parse uses the same event
 * loop as the other responses here, routing each text event by the last start-tag name.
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

public class StatusOnlyResponse extends AppFrontResponse {
	/* member */
	private String status;

	/* constructor */
	StatusOnlyResponse(Context context, Map<String, List<String>> head) {
		super(context, head);
	}

	/* override methods */
	@Override
	protected ApiResult parse(String content)
			throws XmlPullParserException {
		try {
			StringReader sr = new StringReader(content);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(sr);

			String name = "";

			int event = xpp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = xpp.getName();
					break;
				case XmlPullParser.TEXT:
					String text = xpp.getText();
					// Uses exact-case equals, so Status or STATUS is ignored. An empty <status/>
					// produces no text event and leaves status null.
					if ("status".equals(name)) {
						status = text;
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
			// Failures are rethrown as XmlPullParserException with only the message kept.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

}
