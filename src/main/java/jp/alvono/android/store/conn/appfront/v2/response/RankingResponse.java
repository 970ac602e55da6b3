/*
 * Parses a ranking XML response into RankingInfo entries plus the settings carried as attributes
 * of the rankings element. The attributes are copied as raw strings when rankings opens. Each
 * ranking element is then read by a new RankingInfo and appended in document order. Some settings
 * are private with getters, while others are public fields.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.RankingInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RankingResponse extends AppfrontResponse {
    /**
     * Null until the first ranking element, so getRankingInfos returns null for a response without
     * rankings.
     */
    private ArrayList<RankingInfo> rankingInfos;

    /**
     * Raw attribute strings from the rankings element. Each is null when its attribute is absent
     * and is replaced if another rankings element appears.
     */
    private String from;
    private String to;
    private String target;
    private String genre;
    private String term;
    /**
     * Public and assignable by any code, unlike the private settings above.
     */
    public String rate;
    public String quality;
    public String bit;


    /**
     * @param httpHeaders ヘッダ情報
     */
    public RankingResponse(Context context, Map<String, List<String>> httpHeaders) {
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
                    if ("rankings".equals(tagName)) {
                        // All eight attributes are read while the parser sits on the rankings
                        // start tag, because getAttributeValue needs the current event to be
                        // START_TAG and would fail after next().
                        from = parser.getAttributeValue(null, "from");
                        to = parser.getAttributeValue(null, "to");
                        target = parser.getAttributeValue(null, "target");
                        genre = parser.getAttributeValue(null, "genre");
                        term = parser.getAttributeValue(null, "term");
                        rate = parser.getAttributeValue(null, "rate");
                        quality = parser.getAttributeValue(null, "quality");
                        bit = parser.getAttributeValue(null, "bit");
                    } else if ("ranking".equals(tagName)) {
                        if (rankingInfos == null) {
                            rankingInfos = new ArrayList<RankingInfo>();
                        }
                        RankingInfo info = new RankingInfo();
                        info.parse(parser);
                        // Entries are appended in the order the ranking elements appear, with no
                        // sorting or de-duplication.
                        rankingInfos.add(info);
                    }
                    break;
                // タグの終了を検出した
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Rethrows every failure, including ones from RankingInfo.parse, as
            // XmlPullParserException with only the message.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    public List<RankingInfo> getRankingInfos() {
        // Returns the internal list, so caller changes affect this response.
        return rankingInfos;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getGenre() {
        return genre;
    }

    public String getTerm() {
        return term;
    }
}
