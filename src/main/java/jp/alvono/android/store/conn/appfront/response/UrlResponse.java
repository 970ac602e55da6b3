package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps the text of the url element and nothing else.
 */
public class UrlResponse extends AppFrontResponse {
	/* member */
	private String url;

	/* constructor */
	UrlResponse(Context context, Map<String, List<String>> head) {
		super(context, head);
	}

	/* getter */
	public String getUrl() {
		return url;
	}

	/* overrides */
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
					// Case-sensitive here, unlike most sibling responses; an element named URL is
					// ignored.
					if ("url".equals(name)) {
						url = text;
					}
					break;
				case XmlPullParser.END_TAG:
					// Cleared so whitespace after a closing tag cannot overwrite url.
					name = "";
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				}
				event = xpp.next();
			}

		} catch (Exception e) {
			// Failures surface as XmlPullParserException with only the message.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}
}
