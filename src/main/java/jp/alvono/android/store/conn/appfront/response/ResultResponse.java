/*
 * Parses a <response> wrapper holding <result> text into a ResultData, the same way as
 * ResultOnlyResponse but with the value kept in a field named text. Names match ignoring case and
 * at any depth. The holder exists only after a <response> start tag, so the method returns with
 * result null when that tag is absent. Failures are rethrown as XmlPullParserException with only
 * the message kept.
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

public class ResultResponse extends AppFrontResponse {

    /**
     * Null until a <response> start tag is seen; replaced if another one appears.
     */
    private ResultData result;

    public static class ResultData {
        public String text;

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append("----").append(getClass().getSimpleName()).append("\n");
            {
                result.append("| ").append("result")
                        .append(" = ").append(text).append("\n");
            }
            return result.toString();
        }
    }

    ResultResponse(Context context, Map<String, List<String>> headers) {
        super(context, headers);
    }

    /**
     * ストリームをパースして <result>の情報を {@link ResultData}に保持する
     * 
     * @param body レスポンスボディ
     * @return {@link ApiResult}
     * @throws XmlPullParserException
     */
    @Override
    protected ApiResult parse(String body) throws XmlPullParserException {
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
                        if ("response".equalsIgnoreCase(currentName)) {
                            result = new ResultData();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        currentName = "";
                        break;
                    case XmlPullParser.TEXT:
                        String value = xmlParser.getText();
                        // A <result> before <response> finds result null and the parse fails.
                        // Whitespace between elements is ignored because currentName is cleared on
                        // each end tag. Example: <response><result>OK</result></response> sets
                        // text to OK.
                        if ("result".equalsIgnoreCase(currentName)) {
                            result.text = value;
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
        {
            result.append(super.toString()).append("\n");
        }
        // this.result is needed because the local StringBuilder is also named result and would
        // otherwise hide the field.
        if (this.result != null) {
            result.append(this.result).append("\n");
        }
        result.append("+-------------------");
        return result.toString();
    }
}
