/*
 * Parses track detail XML into a list of Track2 and a map from link relations to addresses. Each
 * track start tag is handed to a new Track2 that reads its own content from the parser. Each link
 * start tag stores its rel attribute as the key and its href attribute as the value. getUrl looks
 * up the musicFile relation in that map.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * トラック情報取得用のレスポンス対応クラス。
 *
 */
public class TrackDetailResponse extends AppfrontResponse {
    /** トラック配列リスト */
    private List<Track2> tracks;
    /** リンクマップ */
    private HashMap<String, String> links;

    /**
     * デフォルトコンストラクタ
     * @param context
     * @param header
     */
    public TrackDetailResponse(final Context context, final Map<String, List<String>> header) {
        super(context, header);
    }

    /**
     * 実際のレスポンスデータ解析
     * @param acceptString レスポンスのデータ
     * @return 解析したインスタンス
     * @throws XmlPullParserException
     */
    @Override
    protected ApiResult parse(final String acceptString) throws XmlPullParserException {
        StringReader sr;
        try {
            sr = new StringReader(acceptString);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(sr);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if ("track".equals(name)) {
                            // The list is created on the first track, so getTracks returns null
                            // when there are none.
                            if (tracks == null) {
                                tracks = new ArrayList<Track2>();
                            }
                            Track2 item = new Track2();
                            item.parse(parser);
                            tracks.add(item);
                        }
                        else if ("link".equals(name)) {
                            // The map is created on the first link, so getUrl returns null when no
                            // link element appears.
                            if (links == null) {
                                links = new HashMap<String, String>();
                            }
                            // A repeated rel overwrites the earlier href. A missing attribute is
                            // stored as a null key or a null value, both of which HashMap accepts.
                            links.put(parser.getAttributeValue(null, "rel"), parser.getAttributeValue(null, "href"));
                        }
                    break;
                // End tags fall through to default and are ignored.
                case XmlPullParser.END_TAG:
                default:
                    break;
                }
                eventType = parser.next();
            }
            return this;
        } catch (Exception e) {
            // Every failure comes out as an XmlPullParserException that carries the original
            // message but no cause.
            throw new XmlPullParserException(e.getMessage());
        }
    }

    /**
     * 取得したトラックのURLを取得する。
     * @return musicFileのリンク先URL
     */
    public String getUrl() {
        // Returns null both when there are no links and when none has the rel value musicFile.
        return (links != null ? links.get("musicFile") : null);
    }

    /**
     * 取得したトラック取得する。
     * @return 取得したトラック取得するインスタンス
     */
    public List<Track2> getTracks() {
        return tracks;
    }
}
