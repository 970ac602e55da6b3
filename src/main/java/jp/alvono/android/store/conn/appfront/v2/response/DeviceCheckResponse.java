/*
 * Reads the text of the status element from a device-check XML response and reports whether it
 * equals REGISTERED. parse remembers the name of the element most recently opened and keeps text
 * only while that name is status.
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

public class DeviceCheckResponse extends AppfrontResponse {
	/**
	 * Null until a status element with text is parsed. If several appear, the last text wins.
	 */
	private String status;

	/**
	 * @param httpHeaders
	 *            ヘッダ情報
	 */
	public DeviceCheckResponse(Context context, final Map<String, List<String>> httpHeaders) {
		super(context, httpHeaders);
	}

	@Override
	protected ApiResult parse(String stream) throws XmlPullParserException {
		try {
			StringReader sr = new StringReader(stream);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(sr);

			String tagName = "";
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// タグの開始を検出した
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					break;
				// タグの終了を検出した
				case XmlPullParser.END_TAG:
					// Clearing the name on every end tag keeps whitespace or text that follows
					// </status> from being taken as its value.
					tagName = "";
					break;
				// タグ以外のテキストを検出した
				case XmlPullParser.TEXT:
					String text = parser.getText();
					if ("status".equals(tagName)) {
						status = text;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any failure becomes an XmlPullParserException carrying only the original message.
			throw new XmlPullParserException(e.getMessage());
		}
		return this;
	}

	// status が REGISTERED の場合に true を返す
	public boolean isRegistered() {
		// The comparison is case-sensitive and null-safe: "registered" and a missing status both
		// give false.
		return "REGISTERED".equals(status);
	}

}
