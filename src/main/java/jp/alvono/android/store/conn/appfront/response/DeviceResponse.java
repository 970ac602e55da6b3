/*
 * Reads device entries from an XML body into a list of Right objects. A device start tag appends a
 * new entry, and later text and the action element's href attribute fill the latest entry.
 * Elements are matched by exact, case-sensitive name.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.response.data.Right;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * デバイス情報結果格納クラス
 */
public class DeviceResponse extends AppFrontResponse {

	/**
	 * デバイス情報
	 */
	private List<Right> devices;

	/**
	 * The list is created once here, so getDevices never returns null and each parse call appends
	 * to the same list.
	 */
	DeviceResponse(Context context, Map<String, List<String>> header) {
		super(context, header);
		devices = new ArrayList<Right>();
	}

	/**
	 * デバイス情報を取得
	 */
	public List<Right> getDevices() {
		// Returns the held list itself, so later parses show up in it.
		return devices;
	}

	@Override
	protected ApiResult parse(String body) throws XmlPullParserException {
		try {
			Right device = null;

			StringReader reader = new StringReader(body);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);
			String tag = "";

			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG :
						tag = parser.getName();
						if ("device".equals(tag)) {
							device = new Right();
							devices.add(device);
						} else if ("action".equals(tag)) {
							// An action, or any field text, before the first device finds device
							// null and ends the parse with an XmlPullParserException.
							device.actionHref = parser.getAttributeValue(null, "href");
						}
						break;
					case XmlPullParser.END_TAG :
						tag = "";
						break;
					case XmlPullParser.TEXT :
						String value = parser.getText();
						if ("id".equals(tag)) {
							device.id = value;
						} else if ("name".equals(tag)) {
							device.name = value;
						} else if ("uniqueName".equals(tag)) {
							device.uniqueName = value;
						} else if ("validDate".equals(tag)) {
							device.validDate = value;
						} else if ("invalidDate".equals(tag)) {
							device.invalidDate = value;
						} else if ("rightsStatus".equals(tag)) {
							device.rightsStatus = value;
						} else if ("action".equals(tag)) {
							device.action = value;
						}
						break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
		return this;
	}
}
