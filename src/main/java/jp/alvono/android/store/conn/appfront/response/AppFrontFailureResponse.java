/*
 * Parses an XML body as a service failure whose root element is <error>, keeping its code,
 * description, message and url together with the HTTP status. The constructor runs first and
 * writes the x-front-token and x-front-expires header values to PreferenceStore. parse then either
 * fills mError and returns this object, or throws XmlPullParserException. That exception is how
 * the response handler in this package decides a body is not a failure and moves on to a
 * request-specific parser. The getters and toString read the parsed error afterwards.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.response.data.Error;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.result.ParsedRequest;
import jp.alvono.android.store.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * xmlエラーのチェックを行う<br>
 */
public class AppFrontFailureResponse extends ParsedRequest {

    private static final String TAG = "AppFrontFailureResponse";

    private Error mError;
    /**
     * HTTP status passed in by the caller; in the shown code only toString reads it.
     */
    private int mStatusCode;

    public AppFrontFailureResponse(Context context, Map<String, List<String>> headers, int mStatusCode) {
        super(headers);
        this.mStatusCode = mStatusCode;
        // When getHeaderValues returns null, the stored value is left as it is; otherwise only the
        // first value of the list is saved.
        List<String> xToken = getHeaderValues("x-front-token");
        List<String> xExpires = getHeaderValues("x-front-expires");
        if (xToken != null) {
            Logger.logDebug(TAG, "new Token received");
            PreferenceStore.saveFrontToken(context, xToken.get(0));
        }
        if (xExpires != null) {
            // The expiry must parse as a long, e.g. "3600" saves 3600L. Text such as "abc" throws
            // NumberFormatException, which is logged and dropped, so the token saved above is kept
            // while the stored expiry stays unchanged.
            try {
                Logger.logDebug(TAG, "new Token Expires: " + xExpires);
                PreferenceStore.saveFrontTokenExpires(context,
                        Long.valueOf(xExpires.get(0)).longValue());
            } catch (NumberFormatException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /**
     * This and the three getters below read mError. It is set only by a successful
     * parse; before that they throw NullPointerException.
     */
    public String getCode() {
        return mError.code;
    }

    public String getDescription() {
        return mError.description;
    }

    public String getMessage() {
        return mError.message;
    }

    public String getUrl() {
        return mError.url;
    }

    /**
     * ストリームをパースしてエラーコード・エラーメッセージを保持する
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
                        // Names are compared ignoring case, so <ERROR> also qualifies. getDepth is
                        // 1 only for the root's start tag, so an <error> nested under another
                        // element makes the whole body count as not a failure.
                        if ("error".equalsIgnoreCase(currentName)) {
                            if (xmlParser.getDepth() != 1) {
                                // ルート要素でなければFailureResponseではない為、パースを抜ける
                                throw new XmlPullParserException(
                                        "This is not AppFrontFailureResponse.");
                            }
                            mError = new Error();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Clearing the name on every end tag keeps whitespace between elements
                        // from being written into the field of the element that just closed.
                        currentName = "";
                        break;
                    case XmlPullParser.TEXT:
                        String value = xmlParser.getText();

                        // Text is stored by the name of the element just opened, at any depth. For
                        // <error><code>E1</code><message>M</message></error> this gives code E1
                        // and message M, while description and url stay null. If one of these
                        // elements comes before <error>, mError is null and the
                        // NullPointerException ends as XmlPullParserException.
                        if ("code".equalsIgnoreCase(currentName)) {
                            mError.code = value;
                        } else if ("description".equalsIgnoreCase(currentName)) {
                            mError.description = value;
                        } else if ("message".equalsIgnoreCase(currentName)) {
                            mError.message = value;
                        } else if ("url".equalsIgnoreCase(currentName)) {
                            mError.url = value;
                        }
                        break;

                    default:
                        break;
                }
                eventType = xmlParser.next();
            }
        } catch (Exception e) {
            // Every failure, including the depth check above, is rethrown as
            // XmlPullParserException carrying only the message.
            throw new XmlPullParserException(e.getMessage());
        } finally {
            // Error が初期化されていない場合は例外を投げる
            if (mError == null) {
                // A throw in finally replaces the exception from the catch, so whenever mError is
                // still null this message is the one that leaves. When mError is already set, the
                // catch's exception passes through unchanged.
                throw new XmlPullParserException("This is not AppFrontFailureResponse.");
            }
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("+--<" + getClass().getSimpleName() + ">---").append("\n");
        {
            result.append("| ").append("mStatusCode")
                    .append(" = ").append(mStatusCode).append("\n");
        }
        // The error block is printed only once mError has been set.
        if (mError != null) {
            result.append(mError.toString()).append("\n");
        }
        result.append("+-------------------");
        return result.toString();
    }
}
