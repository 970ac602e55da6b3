/*
 * Reads an XML response holding a type value and any number of contentData elements. parse walks
 * the events with a pull parser. Each contentData start tag is handed to a new ContentData that
 * parses from the shared parser, and text directly under a type element is stored in the type
 * field. Clearing tag on each end tag keeps later text from being attributed to an element that
 * has already closed.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.ContentData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContentDataResponse2 extends AppfrontResponse {
    private String type;
    /**
     * Null until the first contentData element; items keep document order.
     */
    private List<ContentData> contentDataList;

    @Override
    protected ApiResult parse(String xmlString)
            throws XmlPullParserException {
        // Any exception while reading is rewrapped as an XmlPullParserException with only the
        // original message; on success the object itself is the result.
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
                    if ("contentData".equals(tag)) {
                        if (contentDataList == null) {
                            contentDataList = new ArrayList<ContentData>();
                        }
                        ContentData contentData = new ContentData();
                        contentData.parse(parser);
                        contentDataList.add(contentData);
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text is not trimmed, so whitespace inside a type element is kept, and if
                    // several type elements appear the last one wins.
                    String text = parser.getText();
                    if ("type".equals(tag)) {
                        type = text;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Without this reset, whitespace after the type close tag would overwrite the
                    // value just read.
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

    public ContentDataResponse2(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    public List<ContentData> getContentDataList() {
        return contentDataList;
    }

    public String getType() {
        return type;
    }

}
