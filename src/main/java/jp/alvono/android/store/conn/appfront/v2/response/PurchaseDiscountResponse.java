/*
 * Reads one Purchase from a purchase-discount XML response. Every purchase start tag the loop
 * meets gets a fresh Purchase that fills itself from the parser. The field keeps whichever one
 * comes last, and getPurchase returns it.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PurchaseDiscountResponse extends AppfrontResponse {

    /**
     * Stays null if no purchase element appears in the response.
     */
    private Purchase purchase;

    public PurchaseDiscountResponse(Context context, Map<String, List<String>> httpHeaders) {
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
                    if ("purchase".equals(tagName)) {
                        // Assigning a new object each time means an earlier purchase in the same
                        // response is dropped, not merged.
                        purchase = new Purchase();
                        purchase.parse(parser);
                    }
                    break;
                // タグの終了を検出した
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Wraps every exception, runtime ones included, in an XmlPullParserException holding
            // just the message.
            throw new XmlPullParserException(e.getMessage());
        }
        // Returns the filled response itself, which type-checks because AppfrontResponse is an
        // ApiResult.
        return this;
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
