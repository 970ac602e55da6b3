/*
 * Reads an XML body and keeps the rel and href attributes of its link element in a single Link
 * held by this response. parse walks every pull-parser event until END_DOCUMENT and examines only
 * start tags named exactly "link", matched case-sensitively. With several link elements, each one
 * overwrites the values set by the one before, so the last link's attributes win.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.response.data.Link;
import jp.alvono.android.store.conn.result.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinkResponse extends AppFrontResponse {

    /**
     * Replaced by a fresh Link on each parse call, and set to null when reading the input fails
     * with an IOException.
     */
    private Link link;

    LinkResponse(final Context context, final Map<String, List<String>> headers) {
        super(context, headers);
    }

    @Override
    protected Response parse(final String response)
            throws XmlPullParserException {
        final StringReader inputStream = new StringReader(response);
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream);
        int eventType = parser.getEventType();
        try {
            this.link = new Link();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        final String name = parser.getName();
                        if ("link".equals(name)) {
                            final int count = parser.getAttributeCount();
                            // Attributes are matched by name, not by position, and any attribute
                            // other than rel or href is skipped; an absent rel or href is simply
                            // not assigned by this loop.
                            for (int i = 0; i < count; i++) {
                                final String attrName = parser.getAttributeName(i);
                                if ("rel".equals(attrName)) {
                                    this.link.rel = parser.getAttributeValue(i);
                                }
                                else if ("href".equals(attrName)) {
                                    this.link.href = parser.getAttributeValue(i);
                                }
                            }
                        }
                        break;
                    default:
                }

                eventType = parser.next();
            }
        }
        catch (final IOException e) {
            this.link = null;
            throw new XmlPullParserException(e.getMessage(), parser, e);
        }
        return this;
    }

}
