/*
 * Parses a payment XML response into PaymentSetting objects, one per payment_setting element, in
 * document order. Elements are matched by name at any depth, and each match is handed to a new
 * PaymentSetting to read its own fields. BalanceResponse inherits this parsing without change.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.PaymentSetting;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentListResponseImpl extends AppfrontResponse {

    /**
     * Null until the first payment_setting element, so a response with none leaves
     * getPaymentSettings returning null.
     */
    private ArrayList<PaymentSetting> paymentSettings;

    /**
     * @param httpHeaders ヘッダ情報
     */
    public PaymentListResponseImpl(Context context, final Map<String, List<String>> httpHeaders) {
        super(context, httpHeaders);
    }

    @Override
    protected ApiResult parse(final String stream) throws XmlPullParserException {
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
                    if ("payment_setting".equals(tagName)) {
                        if (paymentSettings == null) {
                            paymentSettings = new ArrayList<PaymentSetting>();
                        }
                        PaymentSetting payment = new PaymentSetting();
                        payment.parse(parser);
                        paymentSettings.add(payment);
                    }
                    break;
                // タグの終了を検出した
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Failures from the parser or from PaymentSetting.parse all surface as
            // XmlPullParserException with only the message kept.
            throw new XmlPullParserException(e.getMessage());
        }
        // Returns the response itself as the ApiResult, which compiles because AppfrontResponse is
        // one.
        return this;
    }

    public List<PaymentSetting> getPaymentSettings() {
        // This is the internal list itself, so changes a caller makes to it show up in this
        // response.
        return paymentSettings;
    }
}
