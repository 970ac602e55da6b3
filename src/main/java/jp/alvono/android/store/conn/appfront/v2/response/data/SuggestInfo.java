/*
 * Holds one suggested keyword from a suggest element. The text of its keyword child replaces the
 * empty-string default, so a suggest without a keyword child leaves "". parse returns on the
 * closing suggest tag.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * サーバから返答があったクラウドフロントのサジェストデータを保持します.
 */
public class SuggestInfo extends BaseResponseData {

    /** キーワード. */
    public String keyword = "";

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
                if ("suggest".equals(name)) {
                    return;
                }
                // Reset so whitespace after the closing keyword tag does not replace the keyword.
                tagName = "";
                break;

            case XmlPullParser.TEXT:
                String text = parser.getText();
                // With several keyword children, the last one's text is kept.
                if ("keyword".equals(tagName)) {
                    this.keyword = text;
                }
                break;
            }
            eventType = parser.next();
        }
    }

}
