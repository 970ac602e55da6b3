/*
 * Parses a reply whose only payload is a <result> value inside <response>, storing it in a
 * ResultValue. A <response> start tag at any depth creates the holder, and the text of a following
 * <result> fills it; names match ignoring case. Without <response>, the method returns normally
 * with data null. Any failure is rethrown as XmlPullParserException.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResultOnlyResponse extends AppFrontResponse {

    private ResultValue data;

    /**
     * Public holder for the result text; its toString prints it as a one-field block.
     */
    public static class ResultValue {
        public String result;

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append("----").append(getClass().getSimpleName()).append("\n");
            {
                result.append("| ").append("result")
                        .append(" = ").append(this.result).append("\n");
            }
            return result.toString();
        }
    }

    ResultOnlyResponse(Context context, Map<String, List<String>> headers) {
        super(context, headers);
    }

    /**
     * ストリームをパースして {@link ResultValue}に保持する
     * 
     * @param body レスポンスボディ
     * @return {@link ApiResult}
     * @throws XmlPullParserException
     */
    @Override
    public ApiResult parse(String body) throws XmlPullParserException {
        try {
            StringReader sr = new StringReader(body);
            XmlPullParser xmlParser = Xml.newPullParser();

            xmlParser.setInput(sr);
            int eventType = xmlParser.getEventType();
            String currentName = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        currentName = xmlParser.getName();
                        // A second <response> replaces the holder and drops any result read
                        // earlier.
                        if ("response".equalsIgnoreCase(currentName)) {
                            data = new ResultValue();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        currentName = "";
                        break;
                    case XmlPullParser.TEXT:
                        final String str = xmlParser.getText();
                        // Needs <response> opened first: a <result> before it meets a null data,
                        // and the NullPointerException is rethrown as XmlPullParserException.
                        // Example: <response><result>OK</result></response> sets data.result to
                        // OK.
                        if ("result".equalsIgnoreCase(currentName)) {
                            data.result = str;
                        }
                        break;

                    default:
                        break;
                }
                eventType = xmlParser.next();
            }
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("+--<" + getClass().getSimpleName() + ">---").append("\n");
        // The base class text goes first, then the result block only if parsing created one.
        result.append(super.toString()).append("\n");
        if (data != null) {
            result.append(data).append("\n");
        }
        result.append("+-------------------");
        return result.toString();
    }
}
