/*
 * Parses an album-list XML response into Album2 objects in document order, one per album element.
 * It also keeps the count attribute of the albums element as text, and getCount converts that text
 * to an int on demand. Each album element is read by its own new Album2.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlbumListResponse4 extends AppfrontResponse {

    /**
     * Null until the first album element, so callers of getAlbums must handle null for an empty
     * response.
     */
    private List<Album2> albums;
    private String count;

    public AlbumListResponse4(Context context, Map<String, List<String>> httpHeaders) {
        super(context, httpHeaders);
    }

    @Override
    protected ApiResult parse(String stream) throws XmlPullParserException {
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
                    if ("albums".equals(tagName)) {
                        // A missing attribute leaves count null, which getCount later reports as
                        // 0.
                        count = parser.getAttributeValue(null, "count");
                    } else if ("album".equals(tagName)) {
                        if (albums == null) {
                            albums = new ArrayList<Album2>();
                        }
                        Album2 album = new Album2();
                        album.parse(parser);
                        albums.add(album);
                    }
                    break;
                // タグの終了を検出した
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Wraps every exception, runtime ones included, in an XmlPullParserException that
            // keeps only the message.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    /**
     * Converts count afresh on each call: "30" gives 30. A missing attribute gives 0. "30x" or a
     * value past the int range makes Integer.valueOf throw, so the call logs a warning and returns
     * 0.
     */
    public int getCount() {
        try {
            if (count != null) {
                return Integer.valueOf(count);
            }
        } catch (Exception e) {
            Logger.logWarningException("RecommendDiscountAlbumsResponse2", e);
        }
        return 0;
    }

    public List<Album2> getAlbums() {
        return albums;
    }
}
