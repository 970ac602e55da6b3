/*
 * Parses a purchase-list XML response into Purchase objects, one per purchase element, in the
 * order they appear. Each purchase start tag is handed to a new Purchase to read its own fields
 * before it is appended. getPurchases exposes the collected list.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PurchaseListResponse extends AppfrontResponse {
    /**
     * Null until the first purchase element, so a response with no purchases leaves getPurchases
     * returning null rather than an empty list.
     */
    private ArrayList<Purchase> purchases;

    /**
     * @param httpHeaders ヘッダ情報
     */
    public PurchaseListResponse(Context context, Map<String, List<String>> httpHeaders) {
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
                        if (purchases == null) {
                            purchases = new ArrayList<Purchase>();
                        }
                        Purchase purchase = new Purchase();
                        purchase.parse(parser);
                        // Duplicate purchase elements are not merged. Each one becomes its own
                        // entry, so two identical elements give a list of size 2.
                        purchases.add(purchase);
                    }
                    break;
                // タグの終了を検出した
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Failures from the parser or from Purchase.parse all surface as
            // XmlPullParserException with only the message kept.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    public List<Purchase> getPurchases() {
        // Hands out the internal list, so caller changes to it are visible through this response.
        return purchases;
    }
}
