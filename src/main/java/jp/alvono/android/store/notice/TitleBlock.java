/*
 * Reads a title element's color and text children from an XmlPullParser, remembering the last
 * opened tag so each text node goes to the matching field, and stops at the closing title tag,
 * leaving it current for the caller.
 */
package jp.alvono.android.store.notice;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TitleBlock {
    private String color;
    private String text;

    public XmlPullParser parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        String currentTag = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = null;

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Entering the title element itself sets the tag to title, so text directly
                    // inside it is ignored.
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
                    // Returning here without next() is what lets PushMessage step past </title>;
                    // at document end the loop exits on END_DOCUMENT instead.
                    if ("title".equals(tagName)) {
                        return parser;
                    }
                    // Cleared after </color> or </text> so trailing whitespace does not overwrite
                    // the value just read.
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
