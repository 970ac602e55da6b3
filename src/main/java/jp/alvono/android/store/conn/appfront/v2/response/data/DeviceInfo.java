/*
 * Holds one device record read from a device element. parse walks pull-parser events and remembers
 * the name of the element most recently opened. It stores the text of known child elements into
 * the matching fields and stops at the closing device tag. The action element gives two values:
 * its href attribute goes into actionHref and its text into action. The boolean helpers test those
 * raw strings, so they only give meaningful answers after parse has run.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * サーバから返答があったクラウドフロントのデバイスデータを保持します.
 * 
 */
public class DeviceInfo extends BaseResponseData {

    /** デバイスID. */
    public String id;

    /** デバイスの種類. */
    public String type;

    /** デバイス名. */
    public String name;

    /** デバイスユニーク名. */
    public String uniqueName;

    /** デバイスの有効日時. */
    public String validDate;

    /** デバイスの無効日時. */
    public String invalidDate;

    /** 権利ステータス. */
    public String rightsStatus;

    /** アクション. */
    public String action;

    /** action URIを格納 */
    public String actionHref;

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {

        // The loop starts from the parser's current event, so when parse is called on the opening
        // device tag, that tag is handled first and matches no field.
        int eventType = parser.getEventType();
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;

            switch (eventType) {
            case XmlPullParser.START_TAG:
                tagName = parser.getName();
                // The href is taken here because attributes can only be read on the start tag; the
                // action text arrives later as a separate TEXT event.
                if ("action".equals(tagName)) {
                    actionHref = parser.getAttributeValue(null, "href");
                }
                break;

            case XmlPullParser.END_TAG:
                name = parser.getName();
                // Returning on the device end tag leaves the parser on that tag, so the caller's
                // next advance moves past this element.
                if ("device".equals(name)) {
                    return;
                }
                // Clearing the name stops whitespace between elements, for example the line break
                // after a closing id tag, from overwriting the field just read.
                tagName = "";
                break;

            case XmlPullParser.TEXT:
                String text = parser.getText();
                if ("id".equals(tagName)) {
                    id = text;
                } else if ("type".equals(tagName)) {
                    type = text;
                } else if ("name".equals(tagName)) {
                    this.name = text;
                } else if ("uniqueName".equals(tagName)) {
                    uniqueName = text;
                } else if ("validDate".equals(tagName)) {
                    validDate = text;
                } else if ("invalidDate".equals(tagName)) {
                    invalidDate = text;
                } else if ("rightsStatus".equals(tagName)) {
                    rightsStatus = text;
                } else if ("action".equals(tagName)) {
                    action = text;
                }
                break;
            }
            eventType = parser.next();
        }
    }

    public boolean isRightsStatus() {
        // Boolean.valueOf is true only for "true" in any letter case; null, "1" or "yes" all give
        // false.
        return Boolean.valueOf(rightsStatus);
    }

    public boolean isDeleteAction() {
        // Exact, case-sensitive match, so "delete" or a null action gives false; the other two
        // action tests work the same way.
        if ("DELETE".equals(action)) {
            return true;
        }
        return false;
    }

    public boolean isRegisterAction() {
        if ("REGISTER".equals(action)) {
            return true;
        }
        return false;
    }

    public boolean isOthersUseAction() {
        if ("OTHERS_USE".equals(action)) {
            return true;
        }
        return false;
    }

}
