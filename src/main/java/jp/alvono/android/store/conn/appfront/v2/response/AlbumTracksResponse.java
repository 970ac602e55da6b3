/*
 * Parses an album's track-list XML into Track2 objects and an integer count taken from the tracks
 * element. Each track element is read by a new Track2 and appended in document order. Unlike the
 * string counts kept elsewhere, this count is converted once during parse.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlbumTracksResponse extends AppfrontResponse {

    /**
     * Null until the first track element, so a response without tracks leaves getTracks returning
     * null.
     */
    private List<Track2> tracks;
    /**
     * Defaults to 0 and keeps that value when the attribute is missing or is not a valid int.
     */
    private int count;

    public AlbumTracksResponse(Context context, Map<String, List<String>> httpHeaders) {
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
                    if ("tracks".equals(tagName)) {
                        try {
                            // Integer.parseInt also throws NumberFormatException for null, so a
                            // tracks element without count lands in the catch. For example, "24"
                            // sets 24, while "24a" leaves the previous value.
                            count = Integer.parseInt(parser.getAttributeValue(null, "count"));
                        } catch (NumberFormatException e) {
                            // 件数が数値でない場合は無視する
                        }
                    } else if ("track".equals(tagName)) {
                        if (tracks == null) {
                            tracks = new ArrayList<Track2>();
                        }
                        Track2 track = new Track2();
                        track.parse(parser);
                        tracks.add(track);
                    }
                    break;
                // タグの終了を検出した
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Rethrows any failure, including one raised inside Track2.parse, as an
            // XmlPullParserException with only the message kept.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    public List<Track2> getTracks() {
        return tracks;
    }

    public int getCount() {
        return count;
    }
}
