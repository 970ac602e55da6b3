/*
 * Builds a list of device groups, each a name plus a list of device name and OS pairs, from an XML
 * response. parse scans for a groups element and passes the parser to parseGroups, which consumes
 * everything up to the matching close tag and returns the parser for the outer loop to continue.
 * Group and device objects are assembled across start, text and end events in parseGroups. The
 * device list of the group being read is held in the devices field between events.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.util.DeviceGroup;
import jp.alvono.android.store.util.StringPair;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceGroupResponse extends AppfrontResponse {
	/**
	 * Created when groups opens; a group is added only when its devices element closes.
	 */
	ArrayList<DeviceGroup> groups;
	/**
	 * Replaced with a fresh list at each group start, so it holds only the devices of the group
	 * currently being read.
	 */
	ArrayList<StringPair> devices;

	@Override
	protected ApiResult parse(String xmlString) throws XmlPullParserException {
		try {
			StringReader sr = new StringReader(xmlString);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(sr);

			int event = parser.getEventType();
			String tag = "";
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if("groups".equals(tag)) {
						parser = parseGroups(parser);
					}
					break;

				case XmlPullParser.TEXT:
					break;

				case XmlPullParser.END_TAG:
					break;
				}
				event = parser.next();
			}
			return this;
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
	}

	/**
	 * Expects the parser on the groups start tag. group_name text goes to the group most recently
	 * opened, and name and OS text to the device most recently opened. Returns on the groups close
	 * tag.
	 */
	private XmlPullParser parseGroups(XmlPullParser parser)throws IOException, XmlPullParserException {
		DeviceGroup group = null;
		StringPair device = null;
		int event = parser.getEventType();
		String tag = "";
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if("groups".equals(tag)) {
					groups = new ArrayList<DeviceGroup>();
				} else if("group".equals(tag)){
					group = new DeviceGroup();
					devices = new ArrayList<StringPair>();
				} else if("device".equals(tag)) {
					device = new StringPair();
				}
				break;

			case XmlPullParser.TEXT:
				String text = parser.getText();
				if(TextUtils.isEmpty(text.trim())) break;
				if("group_name".equals(tag)) {
					group.setDeviceName(text);
				} else if("name".equals(tag)) {
					device.setFirstValue(text);
					device.setSecondValue("");
				} else if("OS".equals(tag)) {
					device.setSecondValue(text);
				}
				break;

			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if("groups".equals(tag)) {
					return parser;
				} else if("devices".equals(tag)) {
					group.setStringPairList(devices);
					groups.add(group);
				} else if("device".equals(tag)) {
					devices.add(device);
				}
				break;
			}
			event = parser.next();
		}
		// Reached only if the document ends before groups closes.
		return parser;
	}

	public DeviceGroupResponse(Context context, Map<String, List<String>> headerFields) {
		super(context, headerFields);
	}

	public List<DeviceGroup> getGroups() {
		return groups;
	}
}
