/*
 * Reads a message element's color and text children from an XmlPullParser, starting from whatever
 * event the parser is on and stopping at the closing message tag, which it leaves as the current
 * event so the caller's next() steps past it.
 */
package jp.alvono.android.store.notice;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageBlock {
    private String color;
    private String text;

    public XmlPullParser parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        String currentTag = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = null;

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;

                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    if ("color".equals(currentTag)) {
                        setColor(value);
                    } else if ("text".equals(currentTag)) {
                        setText(value);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    // Returning before next() leaves the parser on </message>; if the document
                    // ends first, the loop exits and the parser sits on END_DOCUMENT instead.
                    if ("message".equals(tagName)) {
                        return parser;
                    }
                    // Clearing the tag after every other end tag keeps whitespace between elements
                    // from overwriting color or text.
                    currentTag = "";
                    break;
            }

            eventType = parser.next();
        }

        return parser;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
