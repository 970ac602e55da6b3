/*
 * Parses an album-list XML response into Album2 objects, one per album element, kept in document
 * order. It also records the count attribute of the albums element as raw text. Each album element
 * is handed to a new Album2, which reads its own fields.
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlbumListResponse3 extends AppfrontResponse {

    /**
     * Null until the first album element appears, so a response without albums leaves getAlbums
     * returning null.
     */
    private List<Album2> albums;
    /**
     * Raw attribute text, null when the albums element has no count attribute.
     */
    private String count;

    public AlbumListResponse3(Context context, final Map<String, List<String>> httpHeaders) {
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
            // Any failure, including runtime exceptions thrown by Album2.parse, is rethrown as
            // XmlPullParserException carrying only the original message.
            throw new XmlPullParserException(e.getMessage());
        }
        // Returns the response itself as the ApiResult, which AppfrontResponse must be for this to
        // compile.
        return this;
    }

    public List<Album2> getAlbums() {
        return albums;
    }
}
