/*
 * Holds one ranking entry. rank and previousRank come from the text of their child elements and
 * default to an empty string, not null, when absent. A music or album child is handed, together
 * with the parser, to a new Music2 or Album2 to parse. Parsing ends on the closing ranking tag.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * サーバから返答があったクラウドフロントのランキングデータを保持します.
 */
public class RankingInfo extends BaseResponseData {

    /** ランキング順位. */
    public String rank = "";

    /** 前回ランキング順位. */
    public String previousRank = "";

    /** 楽曲情報. */
    public Music2 music;

    /** アルバム情報. */
    public Album2 album;

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        String name = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                name = parser.getName();
                if ("music".equals(name)) {
                    // The nested parse consumes events from the same parser; whatever event it
                    // stops on, this loop then calls next and continues with ranking's remaining
                    // children.
                    music = new Music2();
                    music.parse(parser);
                } else if ("album".equals(name)) {
                    album = new Album2();
                    album.parse(parser);
                }
                break;

            case XmlPullParser.END_TAG:
                name = parser.getName();
                if ("ranking".equals(name)) {
                    return;
                }
                // Reset so whitespace after a closing tag does not overwrite rank or previousRank.
                name = "";
                break;

            case XmlPullParser.TEXT:
                String text = parser.getText();
                if ("rank".equals(name)) {
                    rank = text;
                } else if ("previousRank".equals(name)) {
                    previousRank = text;
                }
                break;
            }
            eventType = parser.next();
        }
    }

}
