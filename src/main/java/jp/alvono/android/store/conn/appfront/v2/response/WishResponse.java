/*
 * Parses the XML body of a wish response and keeps the element it finds as a nested data object,
 * which getWish exposes. parse walks the pull events to the end of the document and hands each
 * wish start tag to the data class's own parse. It returns this response as its ApiResult.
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
 * AppFront WISHレスポンスクラスを表す。
 */
public class WishResponse extends AppfrontResponse {

    private jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse wish;

    /**
     * コンストラクタ。
     */
    public WishResponse(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    /**
     * Each matching start tag replaces the held WishResponse, so the last match wins. With no
     * match, getWish returns null.
     */
    @Override
    protected ApiResult parse(String xml) throws XmlPullParserException {
        try {
            // A new parser is created on every call, so parse keeps no state beyond the wish
            // field.
            StringReader reader = new StringReader(xml);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if ("wish".equals(parser.getName())) {
                            wish = new jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse();
                            // The nested parse advances the shared parser, and the outer loop
                            // resumes from wherever it stopped.
                            wish.parse(parser);
                        }
                        break;

                    default:
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            // Any failure, including one from WishResponse.parse, is rethrown with only its
            // message.
            throw new XmlPullParserException(e.getMessage());
        }
        // Returns this even when no wish tag was found.
        return this;
    }

    /**
     * ウィッシュ情報を取得する。
     * 
     * @return ウィッシュ情報
     */
    public jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse getWish() {
        return wish;
    }
}
