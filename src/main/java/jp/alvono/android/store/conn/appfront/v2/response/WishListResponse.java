/*
 * Collects WishResponse entries and their total count from a wish list response. The wishes start
 * tag creates the list and supplies the count attribute; each wish start tag is handed to
 * WishResponse.parse and the result appended, with scanning resuming wherever that call leaves the
 * parser. getWishes returns the list.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WishListResponse extends AppfrontResponse {
    /**
     * Result wishes.
     */
    private ArrayList<WishResponse> wishes;

    /**
     * Result count.
     */
    private int count = 0;

    public WishListResponse(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    @Override
    protected ApiResult parse(String xml) throws XmlPullParserException {
        try {
            StringReader reader = new StringReader(xml);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if ("wishes".equals(name)) {
                            // Reused if several wishes tags appear, so their wish entries land in
                            // one list; with no wishes tag getWishes returns null.
                            if (wishes == null) {
                                wishes = new ArrayList<WishResponse>();
                            }

                            String value = parser.getAttributeValue(null, "count");
                            // An absent or empty attribute leaves count at 0; "8" sets 8, while
                            // "8x" is logged as an error and count keeps its earlier value.
                            if (!TextUtils.isEmpty(value)) {
                                try {
                                    count = Integer.valueOf(value);
                                } catch (NumberFormatException e) {
                                    Logger.logErrorException("WishListAcquisitionResponse", e);
                                }
                            }
                        }
                        // A separate if rather than else-if; since a tag has one name, only one
                        // branch can match.
                        if ("wish".equals(name)) {
                            WishResponse e = new WishResponse();
                            e.parse(parser);
                            wishes.add(e);
                        }
                        break;

                    default:
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    public List<WishResponse> getWishes() {
        return wishes;
    }
}
