/*
 * Parses one news item and a result string from an XML response. On a detail start tag a new
 * NewsData reads from the shared pull parser, and text directly inside a result element is kept in
 * the result field. tag is cleared on every end tag, so text is taken only while result is the
 * most recently opened element.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.NewsData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsDetailResponse extends AppfrontResponse {
    /**
     * Holds the last detail element parsed, since each one replaces the previous; null if the
     * response had none.
     */
    private NewsData detail;
    /**
     * Stored untrimmed, exactly as the text event delivered it.
     */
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
                        detail = new NewsData();
                        detail.parse(parser);
                    }
                    break;
                case XmlPullParser.TEXT:
                    if ("result".equals(tag)) {
                        result = parser.getText();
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

    public NewsDetailResponse(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    public NewsData getDetail() {
        return detail;
    }
}
