/*
 * Reads device entries from an XML response and exposes the first of them. parse hands each device
 * start tag to a new DeviceInfo, which parses from the shared pull parser, and appends it to a
 * lazily created list. getDeviceInfo then picks element zero.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.DeviceInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceResponse extends AppfrontResponse {
    /**
     * Null until the first device element; entries keep document order.
     */
    private ArrayList<DeviceInfo> devices;

    @Override
    protected ApiResult parse(String xmlString)
            throws XmlPullParserException {
        // Any exception while reading is rewrapped as an XmlPullParserException with only the
        // original message.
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
                    // Only device start tags are acted on; every other element is passed over by
                    // the outer loop.
                    if ("device".equals(tag)) {
                        if (devices == null) {
                            devices = new ArrayList<DeviceInfo>();
                        }
                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.parse(parser);
                        devices.add(deviceInfo);
                    }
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

    public DeviceResponse(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    /**
     * Returns the first parsed device, or null when the list was never created or is empty.
     * Further devices stay in the list but this method never returns them.
     */
    public DeviceInfo getDeviceInfo() {
        DeviceInfo devInfo = null;
        if (devices != null && devices.size() > 0) {
            devInfo = devices.get(0);
        }
        return devInfo;
    }

}
