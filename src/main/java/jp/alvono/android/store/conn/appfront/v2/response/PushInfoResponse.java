/*
 * Keeps text content from a push-info XML response without looking at element names at all. Each
 * text event overwrites the stored value, so the text kept is the last one reported before the
 * document ends.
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

public class PushInfoResponse extends AppfrontResponse {

    /**
     * Public, static and not final, so any code can reassign it.
     */
    public static String SUCCESS = "success";

    /**
     * Null when the body has no text. For <result>success</result> it ends as success.
     */
    private String text;

    public PushInfoResponse(Context context, Map<String, List<String>> httpHeaders) {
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
                    break;
                // タグの終了を検出した
                case XmlPullParser.END_TAG:
                    break;
                // タグ以外のテキストを検出した
                case XmlPullParser.TEXT:
                    // Text is taken under any element. With nested elements, the value is
                    // whichever text event comes last, which can be the whitespace between tags in
                    // an indented body.
                    text = parser.getText();
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Wraps any exception in an XmlPullParserException with only the message kept.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    public String getText() {
        return text;
    }
}
