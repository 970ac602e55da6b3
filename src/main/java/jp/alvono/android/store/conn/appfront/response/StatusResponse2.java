/*
 * Turns an XML response body into a single status string and renders it for logging. parse walks
 * the document with an Android pull parser, remembers the name of the element most recently
 * opened, and stores any text seen under a status element in the field. toString prints that field
 * below the superclass's own dump, so status reads null until parse has run.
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

public class StatusResponse2 extends AppFrontResponse {
	// フィールド
	private String status;

	// コンストラクタ
	public StatusResponse2(final Context pContext,
			final Map<String, List<String>> pHeaderFields) {
		super(pContext, pHeaderFields);
	}

	// public method

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("+--<").append(getClass().getSimpleName() + ">---")
				.append("\n");
		buffer.append(super.toString()).append("\n");
		buffer.append("| ").append("status").append(" = ").append(status)
				.append("\n");
		buffer.append("+-------------------");
		return buffer.toString();
	}

	// protected method

	@Override
	protected ApiResult parse(final String pStreamStr)
			throws XmlPullParserException {
		try {
			StringReader strReader = new StringReader(pStreamStr);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(strReader);

			String tagName = "";
			// Closing any element clears the remembered name, so whitespace between elements and
			// text after a nested child are skipped.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					break;
				case XmlPullParser.END_TAG:
					tagName = "";
					break;
				case XmlPullParser.TEXT:
					String value = parser.getText();
					// Case is ignored and depth is not checked, so a later status element
					// overwrites an earlier one.
					if ("status".equalsIgnoreCase(tagName)) {
						status = value;
					}
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Any failure here, including the parser's own exception, is rethrown as a new
			// XmlPullParserException that carries only the message.
			throw new XmlPullParserException(e.getMessage());
		}
		return this;
	}
}
