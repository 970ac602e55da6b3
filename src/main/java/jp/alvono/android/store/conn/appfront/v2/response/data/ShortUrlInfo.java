/*
 * Holds one short URL record read from a data element whose children use snake_case names such as
 * short_url and original_url. parse tracks the most recently opened element and copies the text of
 * the nine known children into the camelCase fields. It ignores unknown children and returns on
 * the closing data tag. Every value stays the raw string received, including the dates and the
 * conflict check result.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * サーバから返答があったクラウドフロントの短縮URLデータを保持します.
 * 
 */
public class ShortUrlInfo extends BaseResponseData {

    /** 短縮URL. */
    public String shortUrl;

    /** 元URL. */
    public String originalUrl;

    /** 利用可能日付. */
    public String availableDate;

    /** 削除日付. */
    public String deleteDate;

    /** キーコード. */
    public String keyCode;

    /** プロジェクトコード. */
    public String projectCode;

    /** 重複チェック. */
    public String conflictingCheck;

    /** 重複結果. */
    public String conflictingResult;

    /** 登録日付. */
    public String registrationDate;

    /**
     * ソースの解析.
     */
    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The loop begins with the current event, so the parser can be passed while it sits on the
        // opening data tag.
        int eventType = parser.getEventType();
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (eventType) {
            case XmlPullParser.START_TAG:
                tagName = parser.getName();
                break;

            case XmlPullParser.END_TAG:
                name = parser.getName();
                // The parser is left on the closing data tag, and the caller's next advance moves
                // past it.
                if ("data".equals(name)) {
                    return;
                }
                // Clearing the name means text after a closing tag, such as a line break before
                // the next child, matches no field.
                tagName = "";
                break;

            case XmlPullParser.TEXT:
                String text = parser.getText();
                // If a child appears twice, the later text wins, because each match simply
                // overwrites the field.
                if ("short_url".equals(tagName)) {
                    shortUrl = text;
                } else if ("original_url".equals(tagName)) {
                    originalUrl = text;
                } else if ("available_date".equals(tagName)) {
                    availableDate = text;
                } else if ("delete_date".equals(tagName)) {
                    deleteDate = text;
                } else if ("key_code".equals(tagName)) {
                    keyCode = text;
                } else if ("project_code".equals(tagName)) {
                    projectCode = text;
                } else if ("conflicting_check".equals(tagName)) {
                    conflictingCheck = text;
                } else if ("conflicting_result".equals(tagName)) {
                    conflictingResult = text;
                } else if ("registration_date".equals(tagName)) {
                    registrationDate = text;
                }
                break;
            }
            eventType = parser.next();
        }
    }
}
