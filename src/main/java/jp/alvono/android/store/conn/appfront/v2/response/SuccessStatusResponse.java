/*
 * Reads the text directly inside a status element of an XML response body and reports through
 * isSuccess whether it is exactly SUCCESS. It uses the same tag tracking as StatusResponse but
 * keeps its own private status field instead of extending that class.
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

public class SuccessStatusResponse extends AppfrontResponse {
	/** status */
	private String status;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public SuccessStatusResponse(final Context aContext, Map<String, List<String>> aHeaderFields) {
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
					if ("status".equals(tag)) {
						status = ele;
					}
					break;
				case XmlPullParser.END_TAG:
					// Clearing the name at each end tag keeps the whitespace after the closing
					// status tag from replacing the value.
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

	/**
	 * Case-sensitive; false when no status text was found.
	 */
	public boolean isSuccess() {
		return "SUCCESS".equals(status);
	}
}
