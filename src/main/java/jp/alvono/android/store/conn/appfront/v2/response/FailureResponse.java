/*
 * Parses an error document whose root element must be named error, compared ignoring case, into
 * code, message, description and url, and checks the code against fixed values. parse remembers
 * the current element name from start tags, routes the text that follows through the private
 * setters, and clears the name at end tags. A document with any other root is rejected with an
 * XmlPullParserException, so a successful parse also confirms the body has this form. Each isError
 * method compares only the stored code.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * AppFront用のレスポンス(ｴﾗｰ)であることを判定する
 *
 */
public class FailureResponse extends AppfrontResponse {
    /**
     * コード
     */
    private String code;
    /**
     * 詳細
     */
    private String message;
    /**
     * 説明
     */
    private String description;
    /**
     * URL
     */
    private String url;

    /**
     * デフォルトコンストラクタ
     * @param context
     * @param header
     */
    protected FailureResponse(Context context, Map<String, List<String>> header) {
        super(context, header);
    }

    /**
     * 実際のレスポンスデータ解析
     * @param acceptString レスポンスのデータ
     * @return 解析したインスタンス
     * @throws XmlPullParserException パーサーエラー
     */
    @Override
    protected ApiResult parse(String acceptString) throws XmlPullParserException {
        StringReader sr;
        try {
            sr = new StringReader(acceptString);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(sr);
            int eventType = parser.getEventType();
            String name = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    // Depth 1 is the root element, so only the root is checked and nested elements
                    // of any name pass. For example, a root named Error is accepted and a root
                    // named result throws.
                    if (parser.getDepth() == 1 && !"error".equalsIgnoreCase(name)) {
                        // This exception is caught below and rethrown with the same message.
                        throw new XmlPullParserException("This is not AppFrontFailureResponse2.");
                    }
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    // Names are matched ignoring case, so CODE and code both fill the code field.
                    // A later element with the same name overwrites the earlier value.
                    if ("code".equalsIgnoreCase(name)) {
                        setCode(text);
                    }
                    else if ("message".equalsIgnoreCase(name)) {
                        setMessage(text);
                    }
                    else if ("description".equalsIgnoreCase(name)) {
                        setDescription(text);
                    }
                    else if ("url".equalsIgnoreCase(name)) {
                        setUrl(text);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Clearing the name keeps whitespace between elements from replacing a value
                    // just read.
                    name = "";
                    break;
                }
                eventType = parser.next();
            }
            return this;
        } catch (Exception e) {
            // Every failure, including the root check above, leaves as an XmlPullParserException
            // with the original message and no cause.
            throw new XmlPullParserException(e.getMessage());
        }
    }
    /**
     * コードを取得する。
     * @return コード
     */
    public String getCode() {
        return code;
    }

    /**
     * コード設定
     * @param code コード
     */
    private void setCode(String code) {
        // Stores the code element text, which getCode and the isError checks read.
        this.code = code;
    }

    /**
     * 詳細を取得する。
     * @return 詳細
     */
    public String getMessage() {
        return message;
    }

    /**
     * 詳細設定
     * @param message 詳細
     */
    private void setMessage(String message) {
        // Set from the text of the message element during parse.
        this.message = message;
    }

    /**
     * 説明を取得する。
     * @return 説明文
     */
    public String getDescription() {
        return description;
    }

    /**
     * 説明文設定
     * @param description 説明文
     */
    private void setDescription(String description) {
        // Set from the text of the description element during parse.
        this.description = description;
    }

    /**
     * URLを取得する。
     * @return URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * URL設定
     * @param url URL
     */
    private void setUrl(String url) {
        // Set from the text of the url element during parse.
        this.url = url;
    }

    /**
     * コードがAFMCCOM10301であるか判定する
     * @return 一致する場合はtrue
     */
    public boolean isError10301() {
        // TextUtils.equals accepts null, so when no code was parsed this and the other checks
        // return false instead of throwing.
        return TextUtils.equals(code, "AFMCCOM10301");
    }

    /**
     * コードがAFMCCOM10401であるか判定する
     * @return 一致する場合はtrue
     */
    public boolean isError10401() {
        return TextUtils.equals(code, "AFMCCOM10401");
    }

    /**
     * コードがAFMCCOM10402であるか判定する
     * @return 一致する場合はtrue
     */
    public boolean isError10402() {
        return TextUtils.equals(code, "AFMCCOM10402");
    }

    /**
     * コードがAFMCCOM10501であるか判定する
     * @return 一致する場合はtrue
     */
    public boolean isError10501() {
        return TextUtils.equals(code, "AFMCCOM10501");
    }

    /**
     * コードがAFMCCOM10502であるか判定する
     * @return 一致する場合はtrue
     */
    public boolean isError10502() {
        return TextUtils.equals(code, "AFMCCOM10502");
    }

    /**
     * コードがAFMCCOM10503であるか判定する
     * @return 一致する場合はtrue
     */
    public boolean isError10503() {
        return TextUtils.equals(code, "AFMCCOM10503");
    }

    /**
     * コードがMEMSCMN19102またはMEMSCMN19001であるか判定する
     * @return 一致する場合はtrue
     */
    public boolean isMemsError() {
        // True for either of the two codes, and false when no code was parsed.
        return TextUtils.equals(code, "MEMSCMN19102") || TextUtils.equals(code, "MEMSCMN19001");
    }
}
