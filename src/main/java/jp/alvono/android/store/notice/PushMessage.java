/*
 * Reads a push element from an XmlPullParser, handing each title and message child to its own
 * block parser and keeping the blocks they fill. Each child parser returns while sitting on its
 * own end tag, so the next() below steps past it and this loop only sees end tags the children did
 * not consume.
 */
package jp.alvono.android.store.notice;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PushMessage {
    private TitleBlock title;
    private MessageBlock message;

    public XmlPullParser parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String nodeName = parser.getName();
                    if ("title".equals(nodeName)) {
                        // A second title element replaces the first block; the same holds for
                        // message.
                        title = new TitleBlock();
                        title.parse(parser);
                    } else if ("message".equals(nodeName)) {
                        message = new MessageBlock();
                        message.parse(parser);
                    }
                }
                break;

                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.END_TAG:
                    // The first end tag reached here ends the parse, normally the enclosing
                    // element's, and the parser is left on it for the caller.
                    return parser;

                case XmlPullParser.TEXT:
                    String expression = parser.getText().trim();

                    if (TextUtils.isEmpty(expression)) {
                        // noop
                    }
                    break;
            }
            eventType = parser.next();
        }
        return parser;
    }

    public TitleBlock getTitle() {
        return title;
    }

    public MessageBlock getMessage() {
        return message;
    }
}
