/*
 * Holds payment setting values read from a payment_setting element, using the same event loop as
 * the other response types. The name of the last opened element selects which field a TEXT event
 * fills, and the loop returns on the closing payment_setting tag. Every value is kept as the raw
 * string received, with no number or date conversion.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * サーバから返答があったクラウドフロントの支払い設定データを保持します.
 */
public class PaymentSetting extends BaseResponseData {

    /** 購入種別. */
    public String purchaseType;

    /** ステータス. */
    public String status;

    /** カード番号. */
    public String cardNumber;

    /** 口座番号. */
    public String accountNumber;

    /** 残高. */
    public String balance;

    /** 有効期限. */
    public String expiryDate;

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;

            switch (eventType) {
            case XmlPullParser.START_TAG:
                tagName = parser.getName();
                break;

            case XmlPullParser.END_TAG:
                name = parser.getName();
                // The parser is left on this end tag, and the caller advances past it.
                if ("payment_setting".equals(name)) {
                    return;
                }
                // Clearing the name keeps whitespace after a closing child tag from overwriting
                // that child's field.
                tagName = "";
                break;

            case XmlPullParser.TEXT:
                String text = parser.getText();
                if ("purchaseType".equals(tagName)) {
                    purchaseType = text;
                } else if ("status".equals(tagName)) {
                    status = text;
                } else if ("cardnum".equals(tagName)) {
                    cardNumber = text;
                } else if ("accountNum".equals(tagName)) {
                    accountNumber = text;
                } else if ("balance".equals(tagName)) {
                    balance = text;
                } else if ("expiryDate".equals(tagName)) {
                    expiryDate = text;
                }
                break;
            }
            eventType = parser.next();
        }
    }

}
