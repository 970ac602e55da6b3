/*
 * Reads the text of a key element from a response body into key, returned by getKey. The loop
 * remembers the latest start tag name, copies a TEXT event only when that name is key, and resets
 * the name at each end tag so trailing text is ignored.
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
 * Key生成レスポンスクラスを表す。
 */
public class KeyResponse extends AppfrontResponse {

    private String key;

    /**
     * コンストラクタ。
     */
    public KeyResponse(Context context, Map<String, List<String>> headerFields) {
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
                        // For <r><key>k1</key></r> key becomes k1; if several key elements appear
                        // the last wins, and an empty element leaves key null.
                        if ("key".equals(tag)) {
                            this.key = data;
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
            // Any failure, a null xml included, is rethrown as XmlPullParserException with only
            // the original message.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    /**
     * Keyを取得する。
     * 
     * @return Key
     */
    public String getKey() {
        return key;
    }
}
