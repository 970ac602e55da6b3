/*
 * Package-private abstract base that parses a reply for one status element. The value goes into a
 * package-visible field so classes in this package can read it. ApiStatusResponse and
 * SimpleStatusResponse only forward their constructor arguments here, so they run this loop
 * unchanged.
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

abstract class StatusResponse extends AppFrontResponse {
	/* member */
	String status;

	/* constructor */
	public StatusResponse(Context context, Map<String, List<String>> head) {
		super(context, head);
	}

	/* override */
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
					// Case-sensitive match. The text of a status element at any depth is taken,
					// and a later one overwrites an earlier one.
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
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}
}
