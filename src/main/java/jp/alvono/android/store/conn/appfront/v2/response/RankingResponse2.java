/*
 * Collects ranking entries and the period attributes from a ranking response body. A pull parser
 * scans the document; the rankings start tag creates the list and supplies the from, to and count
 * attributes, and each ranking start tag is passed to RankingResponse.parse and its result
 * appended. The getters then return the list and the from and to strings as read.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.RankingResponse;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ランキングレスポンスクラスを表す。
 */
public class RankingResponse2 extends AppfrontResponse {

    /**
     * Null until a rankings tag is seen, so getRankings returns null for a body without one.
     */
    private ArrayList<RankingResponse> rankings;

    private String from;
    private String to;
    private String count;

    /**
     * コンストラクタ。
     */
    public RankingResponse2(Context context, Map<String, List<String>> headerFields) {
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
                        if ("rankings".equals(name)) {
                            if (rankings == null) {
                                rankings = new ArrayList<RankingResponse>();
                            }
                            // getAttributeValue returns null for an absent attribute; a second
                            // rankings tag reuses the list but overwrites these values.
                            from = parser.getAttributeValue(null, "from");
                            to = parser.getAttributeValue(null, "to");
                            count = parser.getAttributeValue(null, "count");
                        } else if ("ranking".equals(name)) {
                            RankingResponse e = new RankingResponse();
                            // RankingResponse.parse starts at the ranking start tag; the loop then
                            // advances from wherever it stopped.
                            e.parse(parser);
                            rankings.add(e);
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
     * ランキング情報を取得する。
     * 
     * @return ランキング情報
     */
    public List<RankingResponse> getRankings() {
        return rankings;
    }

    /**
     * 開始日を取得する。
     * 
     * @return 開始日の文字列
     */
    public String getFrom() {
        return from;
    }

    /**
     * 終了日を取得する。
     * 
     * @return 終了日の文字列
     */
    public String getTo() {
        return to;
    }

}
