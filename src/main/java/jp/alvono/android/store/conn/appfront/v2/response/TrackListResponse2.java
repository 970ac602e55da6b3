/*
 * Builds a list of Track2 objects and a total count from a track list response. The tracks start
 * tag supplies the count attribute, and each track start tag is passed to Track2.parse, with the
 * loop continuing from wherever that call leaves the parser. getTracks and getCount return what
 * was collected.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * トラック一覧取得レスポンスクラスを表す。
 */
public class TrackListResponse2 extends AppfrontResponse {

    private List<Track2> tracks;
    /**
     * Stays 0 unless a tracks tag carries a count readable as an int.
     */
    private int count;

    /**
     * コンストラクタ。
     */
    public TrackListResponse2(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    @Override
    protected ApiResult parse(String xml) throws XmlPullParserException {
        try {
            StringReader reader = new StringReader(xml);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if ("tracks".equals(name)) {
                            try {
                                String value = parser.getAttributeValue(null, "count");
                                // An absent attribute makes value null, and Integer.parseInt(null)
                                // throws NumberFormatException too, so count keeps its previous
                                // value; "25" sets 25, while "25a" leaves it unchanged.
                                count = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                // 数字として読めない場合は件数を更新しない。
                            }
                        } else if ("track".equals(name)) {
                            if (tracks == null) {
                                // Created lazily, so getTracks returns null rather than an empty
                                // list when no track tag appears.
                                tracks = new ArrayList<Track2>();
                            }
                            Track2 track = new Track2();
                            track.parse(parser);
                            tracks.add(track);
                        }
                        break;

                    default:
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    /**
     * トラック情報を取得する。
     * 
     * @return トラック情報
     */
    public List<Track2> getTracks() {
        return tracks;
    }

    /**
     * トラック件数を取得する。
     * 
     * @return トラック件数
     */
    public int getCount() {
        return count;
    }
}
