/*
 * Turns a response body into a single ShortUrlInfo: a pull parser walks the whole document and
 * hands the parser, positioned on the data start tag, to ShortUrlInfo.parse, whose result is kept
 * in data.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.ShortUrlInfo;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ショートURL生成レスポンスクラスを表す。
 */
public class DataResponse extends AppfrontResponse {
    /**
     * This public field and getData expose the same object.
     */
    public ShortUrlInfo data;

    /**
     * コンストラクタ。
     */
    public DataResponse(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    /**
     * Returns itself as the ApiResult; any exception, a null xml included, surfaces as
     * XmlPullParserException carrying only the original message.
     */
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
                        if ("data".equals(parser.getName())) {
                            // Each data tag replaces the previous object, so only the last one is
                            // kept; with no data tag the field stays null.
                            data = new ShortUrlInfo();
                            data.parse(parser);
                        }
                        break;

                    default:
                        break;
                }
                // Advancing continues from wherever ShortUrlInfo.parse left the parser, so events
                // it consumed are not revisited here.
                type = parser.next();
            }
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    /**
     * ショートURLを取得する。
     * 
     * @return ショートURL
     */
    public ShortUrlInfo getData() {
        return data;
    }

}
