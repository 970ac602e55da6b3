/*
 * Reads a single Rating2 from a rating XML response. parse looks for rating start tags at any
 * depth, and a new Rating2 fills itself from each. The last one wins, and getRating returns it.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Rating2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RateResponse extends AppfrontResponse {

    /**
     * Null if no rating element appears in the response.
     */
    private Rating2 rating;

    public RateResponse(Context context, Map<String, List<String>> httpHeaders) {
        super(context, httpHeaders);
    }

    @Override
    protected ApiResult parse(String stream) throws XmlPullParserException {
        try {
            StringReader sr = new StringReader(stream);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(sr);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                // タグの開始を検出した
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if ("rating".equals(tagName)) {
                        // A fresh object per rating element means an earlier rating is discarded,
                        // not merged.
                        rating = new Rating2();
                        rating.parse(parser);
                    }
                    break;
                // タグの終了を検出した
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any failure, including one from Rating2.parse, is rethrown as XmlPullParserException
            // keeping only the message.
            throw new XmlPullParserException(e.getMessage());
        }
        // Returns the response itself as the ApiResult, which compiles because AppfrontResponse is
        // one.
        return this;
    }

    public Rating2 getRating() {
        return rating;
    }
}
