/*
 * Extracts the text of a url element from a playback URL response into url, read back with getUrl.
 * The loop keeps the most recent start tag name, copies TEXT only while that name is url, and
 * clears it on each end tag.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * トラック再生URL生成レスポンスクラスを表す。
 */
public class UrlResponse2 extends AppfrontResponse {

    private String url;

    /**
     * コンストラクタ。
     */
    public UrlResponse2(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    @Override
    protected ApiResult parse(String xml) throws XmlPullParserException {
        try {
            StringReader reader = new StringReader(xml);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            String tag = "";
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        break;

                    case XmlPullParser.TEXT:
                        String data = parser.getText();
                        // For <r><url>u</url></r> url becomes u; an empty url element leaves it
                        // null and the last of several url elements wins.
                        if ("url".equals(tag)) {
                            this.url = data;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tag = "";
                        break;

                    default:
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            // Any exception, a null xml included, becomes XmlPullParserException carrying just its
            // message.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    /**
     * URLを取得する。
     * 
     * @return URL
     */
    public String getUrl() {
        return url;
    }
}
