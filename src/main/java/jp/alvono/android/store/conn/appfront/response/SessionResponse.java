/*
 * Extracts two strings, the text of sessionkey and of autherizedtoken elements, from a reply into
 * private fields, and lists them in toString beneath the superclass dump. parse routes text by the
 * last start-tag name. So these elements may sit at any depth, and no container object has to
 * exist first.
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

public class SessionResponse extends AppFrontResponse {
	/* member */
	private String sessionKey;
	private String authorizedToken;

	/* constructor */
	public SessionResponse(Context context, Map<String, List<String>> header) {
		super(context, header);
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
					// Name matching ignores case, so SessionKey also matches. If an element is
					// repeated, the field keeps its last value.
					if ("sessionkey".equalsIgnoreCase(name)) {
						sessionKey = text;
					} else if ("autherizedtoken".equalsIgnoreCase(name)) {
						authorizedToken = text;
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
			// Any failure becomes XmlPullParserException, with only the message kept.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();

		buff.append("+--<").append(getClass().getSimpleName() + ">---")
				.append("\n");
		buff.append(super.toString()).append("\n");
		// Fields that were never read print as null.
		buff.append("| ").append("sessionKey").append(" = ").append(sessionKey)
				.append("\n");
		buff.append("| ").append("authorizedToken").append(" = ")
				.append(authorizedToken).append("\n");

		buff.append("+-------------------");

		return buff.toString();
	}
}
