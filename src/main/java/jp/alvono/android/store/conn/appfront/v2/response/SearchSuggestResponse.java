/*
 * Parses a keyword suggestion response into a list of SuggestInfo plus a count attribute. The pull
 * parser reads count from the suggests start tag and hands each suggest start tag to
 * SuggestInfo.parse, appending the result; getSuggests returns the list and getCount turns the
 * stored text into an int.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.SuggestInfo;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 検索キーワードサジェストレスポンスクラスを表す。
 */
public class SearchSuggestResponse extends AppfrontResponse {

    /**
     * Created on the first suggest tag, so getSuggests returns null when none is present.
     */
    private ArrayList<SuggestInfo> suggests;
    private String count;

    /**
     * コンストラクタ。
     */
    public SearchSuggestResponse(Context context, Map<String, List<String>> headerFields) {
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
                        if ("suggests".equals(name)) {
                            // Stays null when the attribute is absent. It is kept as text and
                            // converted only in getCount.
                            count = parser.getAttributeValue(null, "count");
                        } else if ("suggest".equals(name)) {
                            if (suggests == null) {
                                suggests = new ArrayList<SuggestInfo>();
                            }
                            SuggestInfo e = new SuggestInfo();
                            // Parsing resumes from wherever SuggestInfo.parse leaves the parser.
                            e.parse(parser);
                            suggests.add(e);
                        }
                        break;

                    default:
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            // Failures, including a null xml, come back as XmlPullParserException with only the
            // message kept.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    /**
     * 検索キーワードサジェスト情報を取得する。
     * 
     * @return 検索キーワードサジェスト情報
     */
    public List<SuggestInfo> getSuggests() {
        return suggests;
    }

    /**
     * Returns 0 when count is null or not a valid integer, logging a warning in the latter case;
     * for example "12" gives 12, while "abc" or " 12" with a leading space gives 0.
     */
    public int getCount() {
        int result = 0;
        try {
            if (count != null) {
                result = Integer.valueOf(count);
            }
        } catch (Exception e) {
            Logger.logWarningException("SearchSuggestResponse", e);
        }
        return result;
    }
}
