/*
 * Parses one wish-list entry from an XML pull stream. Nested music and parentalbum elements go to
 * their own parser objects, and the text of the flag, date and status elements is stored in string
 * fields keyed by the most recently opened element. The loop runs from the parser's current event
 * and returns on the closing wish tag, leaving the parser on that tag. Fields whose element is
 * absent stay null.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 欲しい物リストのレスポンスデータです。
 */
public class WishResponse extends BaseResponseData {

    /**
     * 楽曲情報です。
     */
    public Music2 music;

    /**
     * アルバム情報です。
     */
    public ParentAlbum2 parentAlbum;

    /**
     * 配信フラグです。
     */
    public String delivery;

    /**
     * 購入フラグです。
     */
    public String purchase;

    /**
     * お気に入りフラグです。
     */
    public String love;

    /**
     * 登録日です。
     */
    public String registerDate;

    /**
     * ステータスです。
     */
    public String status;

    /**
     * 公開・非公開フラグです。
     */
    public String isPublic;

    @Override
    public void parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at the current event rather than calling next, so the caller may pass the parser
        // positioned on the opening wish tag.
        int eventType = parser.getEventType();
        String name = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    // A fresh Music2 replaces any earlier one and parses from this start tag; the
                    // loop then advances from wherever that call left the parser.
                    if ("music".equals(name)) {
                        music = new Music2();
                        music.parse(parser);
                        break;
                    }
                    // The match is case-sensitive, so only a lowercase "parentalbum" element fills
                    // parentAlbum.
                    if ("parentalbum".equals(name)) {
                        parentAlbum = new ParentAlbum2();
                        parentAlbum.parse(parser);
                        break;
                    }
                    break;
                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    // The XML element "public" fills isPublic; text under any element not named in
                    // this chain is dropped.
                    if ("public".equals(name)) {
                        isPublic = value;
                    } else if ("delivery".equals(name)) {
                        delivery = value;
                    } else if ("purchase".equals(name)) {
                        purchase = value;
                    } else if ("love".equals(name)) {
                        love = value;
                    } else if ("registerDate".equals(name)) {
                        registerDate = value;
                    } else if ("status".equals(name)) {
                        status = value;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("wish".equals(parser.getName())) {
                        return;
                    }
                    // Resetting the name keeps whitespace between elements from overwriting the
                    // value of the element that just closed.
                    name = "";
                    break;
            }
            eventType = parser.next();
        }
    }
}
