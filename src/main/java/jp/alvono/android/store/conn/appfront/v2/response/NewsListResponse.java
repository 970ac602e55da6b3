/*
 * Parses a list of news items plus result and count strings from an XML response. Each detail
 * start tag gets a new NewsData that reads from the shared pull parser and is appended to the
 * list. Text inside result or count is stored as is. Clearing tag on every end tag limits those
 * captures to text that follows the opening tag directly.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.NewsData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsListResponse extends AppfrontResponse {
    /**
     * Null until the first detail element; items keep document order.
     */
    private List<NewsData> details;
    /**
     * Kept as the raw text, not converted to a number.
     */
    private String count;
    private String result;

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
                    if ("detail".equals(tag)) {
                        if (details == null) {
                            details = new ArrayList<NewsData>();
                        }
                        NewsData detail = new NewsData();
                        detail.parse(parser);
                        details.add(detail);
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Each matching text event overwrites the earlier value, so the last result or
                    // count element in the document wins.
                    if ("result".equals(tag)) {
                        result = parser.getText();
                    } else if ("count".equals(tag)) {
                        count = parser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = "";
                    break;
                }
                event = parser.next();
            }
            return this;
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        }
    }

    public NewsListResponse(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    public List<NewsData> getDetails() {
        return details;
    }
}
