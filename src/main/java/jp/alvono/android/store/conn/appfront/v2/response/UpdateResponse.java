/*
 * Reads an update check response: whether an update tag is present, and the text of accessToken,
 * force and url elements. The loop records the name of the latest start tag, assigns TEXT events
 * to the field matching that name, and clears the name at each end tag so text between elements is
 * ignored. The getters return these values, with isForce converting the stored text to a boolean.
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
 * アップデートレスポンスクラスを表す。
 */
public class UpdateResponse extends AppfrontResponse {

    private String accessToken;
    private String force;
    private String url;
    /**
     * Set by the mere presence of an update start tag, whatever its contents.
     */
    private boolean update = false;

    /**
     * コンストラクタ。
     */
    public UpdateResponse(Context context, Map<String, List<String>> headerFields) {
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
                        if ("update".equals(tag)) {
                            update = true;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        String data = parser.getText();
                        // For <accessToken>abc</accessToken> accessToken becomes abc; an empty
                        // element produces no TEXT event and leaves the field null.
                        if ("accessToken".equals(tag)) {
                            this.accessToken = data;
                        } else if ("force".equals(tag)) {
                            this.force = data;
                        } else if ("url".equals(tag)) {
                            this.url = data;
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
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    /**
     * AccessTokenを取得する。
     * 
     * @return AccessToken
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * アップグレードがあるか否かを取得する。
     * 
     * @return アップグレードがあるか否か。
     */
    public boolean isUpdate() {
        return update;
    }

    /**
     * アップデートが強制かどうかを取得する。
     * 
     * @return アップデートが強制かどうか
     */
    public boolean isForce() {
        // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives true while
        // "1", "yes" or a missing force element give false.
        return Boolean.valueOf(force);
    }

    /**
     * 配信URLを取得する。
     * 
     * @return 配信URL
     */
    public String getUrl() {
        return url;
    }
}
