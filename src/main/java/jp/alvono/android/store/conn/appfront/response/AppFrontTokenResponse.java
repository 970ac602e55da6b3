/*
 * Parses the access-token reply into an AuthResult. A <token> element creates it. An <accessToken>
 * child supplies the token text and its expires attribute. An <error> child with code,
 * description, message and url supplies failure details. Token headers are saved by the
 * AppFrontResponse constructor before parse runs. parse returns this object, or throws
 * XmlPullParserException for any failure while parsing.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.response.data.AccessInfo;
import jp.alvono.android.store.conn.appfront.response.data.AuthResult;
import jp.alvono.android.store.conn.appfront.response.data.Error;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppFrontTokenResponse extends AppFrontResponse {

    /**
     * Stays null when the body has no <token> element; parse still returns normally in that case.
     */
    private AuthResult token;

    public AppFrontTokenResponse(Context context, Map<String, List<String>> headers) {
        super(context, headers);
    }

    /**
     * ストリームをパースしてexpires, accessToken,
     * errorなどの情報を{@link AuthResult}に保持する
     * 
     * @param str レスポンスボディ
     * @return {@link ApiResult}
     * @throws XmlPullParserException
     */
    @Override
    public ApiResult parse(String str) throws XmlPullParserException {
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
                        // All names match ignoring case. <token> must open before <accessToken> or
                        // <error>, since those write into it; otherwise the NullPointerException
                        // is rethrown as XmlPullParserException. expires is read here because
                        // attribute values are only available while the parser is on the start
                        // tag.
                        if ("token".equalsIgnoreCase(currentName)) {
                            token = new AuthResult();
                        } else if ("accessToken".equalsIgnoreCase(currentName)) {
                            token.accessInfo = new AccessInfo();
                            token.accessInfo.expires = xmlParser.getAttributeValue(null, "expires");
                        } else if ("error".equalsIgnoreCase(currentName)) {
                            token.error = new Error();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        currentName = "";
                        break;
                    case XmlPullParser.TEXT:
                        String value = xmlParser.getText();
                        // Example: <token><accessToken expires="E">T</accessToken></token> gives
                        // accessToken T with expires E and leaves error null. Text of code,
                        // description, message or url needs <error> opened first, or token.error
                        // is null and parsing fails.
                        if ("accessToken".equalsIgnoreCase(currentName)) {
                            token.accessInfo.accessToken = value;
                        } else if ("code".equalsIgnoreCase(currentName)) {
                            token.error.code = value;
                        } else if ("Description".equalsIgnoreCase(currentName)) {
                            token.error.description = value;
                        } else if ("message".equalsIgnoreCase(currentName)) {
                            token.error.message = value;
                        } else if ("url".equalsIgnoreCase(currentName)) {
                            token.error.url = value;
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlParser.next();
            }
        } catch (Exception e) {
            // Only the message survives; the original exception type and stack trace are dropped.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("+--<" + getClass().getSimpleName() + ">---").append("\n");
        // The base class's text comes before the token details.
        result.append(super.toString()).append("\n");
        if (token != null) {
            result.append(token.toString()).append("\n");
        }
        result.append("+-------------------");
        return result.toString();
    }
}
