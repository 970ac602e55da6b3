/*
 * Extracts the text content of a data element from a response body and exposes it through getData.
 * A pull parser tracks the name of the most recent start tag, takes TEXT events only while that
 * name is data, and clears the name on every end tag.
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
 * ショートURL展開レスポンスクラスを表す。
 */
public class DataTextResponse extends AppfrontResponse {

    private String data;

    /**
     * コンストラクタ。
     */
    public DataTextResponse(Context context, Map<String, List<String>> headerFields) {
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
                        String text = parser.getText();
                        // For <r><data>abc</data></r> data becomes abc; an empty <data></data>
                        // yields no TEXT event, so data stays null, and with several data elements
                        // the last one wins.
                        if ("data".equals(tag)) {
                            data = text;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Clearing the name keeps text that follows a closing tag, such as
                        // whitespace after </data>, from being taken as data.
                        tag = "";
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
     * ショートURLを取得する。
     * 
     * @return ショートURL
     */
    public String getData() {
        return data;
    }
}
