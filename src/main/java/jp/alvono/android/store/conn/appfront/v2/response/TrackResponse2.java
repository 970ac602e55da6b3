/*
 * Parses track entries and link relations from an XML response. Each track start tag gets a new
 * Track2 that reads from the shared pull parser. Each link start tag adds its rel and href
 * attributes to a map. getMusicFileUrl then looks up the musicFile relation in that map.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackResponse2 extends AppfrontResponse {
    /**
     * Null until the first track element; tracks keep document order.
     */
    private List<Track2> tracks;
    /**
     * Maps rel to href. A repeated rel keeps the last href, and a link missing either attribute
     * stores null in its place, which HashMap allows.
     */
    private HashMap<String, String> links;

    @Override
    protected ApiResult parse(String xmlString)
            throws XmlPullParserException {
        // Any exception while reading is rewrapped as an XmlPullParserException with only the
        // original message.
        try {
            StringReader sr = new StringReader(xmlString);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(sr);

            int event = parser.getEventType();
            String tag = "";
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    if ("track".equals(tag)) {
                        if (tracks == null) {
                            tracks = new ArrayList<Track2>();
                        }
                        Track2 track = new Track2();
                        track.parse(parser);
                        tracks.add(track);
                    } else if ("link".equals(tag)) {
                        if (links == null) {
                            links = new HashMap<String, String>();
                        }
                        // Both attributes are read without a namespace.
                        String linkKey = parser.getAttributeValue(null, "rel");
                        String linkValue = parser.getAttributeValue(null, "href");
                        links.put(linkKey, linkValue);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                event = parser.next();
            }
            return this;
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        }
    }

    public TrackResponse2(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    /**
     * Returns the href of the link whose rel is musicFile. Returns null when no link elements were
     * parsed or none has that rel.
     */
    public String getMusicFileUrl() {
        String urlString = null;
        if (links != null) {
            String musicFileKey = "musicFile";
            urlString = links.get(musicFileKey);
        }
        return urlString;
    }

    public List<Track2> getTracks() {
        return tracks;
    }
}
