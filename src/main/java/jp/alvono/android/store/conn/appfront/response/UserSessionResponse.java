/*
 * Parses a session reply into a ResultBody. <response> creates it and <result> gives its result
 * text. A <data> element holds alvono_id, session_key, status and undelivery_flag, which go into a
 * UserSessionData. Token headers are saved by the AppFrontResponse constructor before parse runs,
 * and parse returns this object with body2 filled. Names match ignoring case, and the two nested
 * classes only hold the values and print them.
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

public class UserSessionResponse extends AppFrontResponse {

    /**
     * Null until <response> opens; a later <response> replaces it along with any data already
     * read.
     */
    private ResultBody body2;

    public UserSessionResponse(Context context, Map<String, List<String>> headers) {
        super(context, headers);
    }

    /**
     * ストリームをパースして {@link ResultBody}に保持する
     * 
     * @param str レスポンスボディ
     * @return {@link ApiResult}
     * @throws XmlPullParserException
     */
    @Override
    public ApiResult parse(String str) throws XmlPullParserException {
        // <response> must open before <result> or <data>. <data> must open before alvono_id,
        // session_key, status or undelivery_flag. Otherwise the NullPointerException is rethrown
        // as XmlPullParserException. With no <response>, the method returns normally and body2
        // stays null.
        try {
            String currentName = "";
            StringReader sr = new StringReader(str);
            XmlPullParser xmlParser = Xml.newPullParser();

            xmlParser.setInput(sr);
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        currentName = xmlParser.getName();
                        if ("response".equalsIgnoreCase(currentName)) {
                            body2 = new ResultBody();
                        } else if ("data".equalsIgnoreCase(currentName)) {
                            // Each <data> start tag replaces the previous UserSessionData, so
                            // values from an earlier block are lost and only the last block
                            // remains.
                            body2.data = new UserSessionData();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        currentName = "";
                        break;
                    case XmlPullParser.TEXT:
                        final String value = xmlParser.getText();
                        // Example:
                        // <response><result>OK</result><data><session_key>S</session_key></data></response>
                        // gives result OK and sessionKey S, while alvonoId, status and
                        // undeliveryFlag stay null. Whitespace between tags is skipped because
                        // currentName is cleared on each end tag.
                        if ("result".equalsIgnoreCase(currentName)) {
                            body2.result = value;
                        } else if ("alvono_id".equalsIgnoreCase(currentName)) {
                            body2.data.alvonoId = value;
                        } else if ("session_key".equalsIgnoreCase(currentName)) {
                            body2.data.sessionKey = value;
                        } else if ("status".equalsIgnoreCase(currentName)) {
                            body2.data.status = value;
                        } else if ("undelivery_flag".equalsIgnoreCase(currentName)) {
                            body2.data.undeliveryFlag = value;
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
        result.append(super.toString()).append("\n");
        if (body2 != null) {
            // Printed only when parse created body2; the base class text always comes first.
            result.append(body2).append("\n");
        }
        result.append("+-------------------");
        return result.toString();
    }

    /**
     * Both fields are public and may be null; data is set only by a <data> element.
     */
    public static class ResultBody {
        public String result;
        public UserSessionData data;

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append("----").append(getClass().getSimpleName()).append("\n");
            {
                result.append("| ").append("result")
                        .append(" = ").append(this.result).append("\n");
            }
            // The data block is printed only when a <data> element was seen.
            if (data != null) {
                result.append(data).append("\n");
            }
            return result.toString();
        }
    }

    /**
     * Each field stays null when its child element is absent from the body.
     */
    public static class UserSessionData {

        public String alvonoId;
        public String sessionKey;
        public String status;
        public String undeliveryFlag;

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append("----").append(getClass().getSimpleName()).append("\n");
            {
                result.append("| ").append("alvono_id")
                        .append("    = ").append(alvonoId).append("\n");
                result.append("| ").append("session_key")
                        .append("     = ").append(sessionKey).append("\n");
                result.append("| ").append("status")
                        .append("          = ").append(status).append("\n");
                result.append("| ").append("undelivery_flag")
                        .append(" = ").append(undeliveryFlag).append("\n");
            }
            return result.toString();
        }
    }
}
