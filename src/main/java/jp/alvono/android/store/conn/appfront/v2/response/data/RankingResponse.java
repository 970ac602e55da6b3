/*
 * Fills a ranking entry's rank and keyword from an XML pull stream. It reads from the parser's
 * current event up to the closing ranking tag or the end of the document, storing each text value
 * under the element that was opened last.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ランキングのレスポンスデータです。
 */
public class RankingResponse extends BaseResponseData {
    /**
     * 順位です。
     */
    public String rank = "";

    /**
     * キーワードです。
     */
    public String keyword = "";

    @Override
    public void parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        // Parsing begins at the current event without advancing first, so the caller can hand over
        // a parser that already sits on the opening ranking tag.
        int eventType = parser.getEventType();
        String name = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    if ("rank".equals(name)) {
                        rank = value;
                    } else if ("keyword".equals(name)) {
                        keyword = value;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returns on the closing ranking tag without calling next, which leaves the
                    // parser on that end tag for the caller; fields whose element never appears
                    // keep their empty-string defaults.
                    if ("ranking".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the name means text after a closing tag, such as indentation before
                    // the next element, matches no field instead of overwriting the value just
                    // read (for example rank "3" replaced by whitespace).
                    name = "";
                    break;
            }
            eventType = parser.next();
        }
    }
}
