/*
 * Parses an XML response string into songs grouped by artist. parse follows the pull-parser
 * events: an artist start tag records its id attribute, each music start tag hands the parser to a
 * new Music2 that is added to a running list, and the artist end tag files that list in the map
 * under the recorded id. Because the map is created in the constructor, getMusicsByArtist returns
 * an empty map rather than null when nothing is found.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * アーティストに関連した楽曲を取得用
 */
public class ArtistMusicResponse extends AppfrontResponse {
    /**
     * 情報取得（アーティスト別）
     */
    private LinkedHashMap<String, ArrayList<Music2>> musicsByArtist;
    /**
     * 楽曲配列リスト
     */
    private ArrayList<Music2> musics;
    /**
     * アーティストID
     */
    private String artistId;

    /**
     * デフォルトコンストラクタ
     * @param context
     * @param header
     */
    public ArtistMusicResponse(final Context context, final Map<String, List<String>> header) {
        super(context, header);
        // A LinkedHashMap keeps artists in the order their end tags appear in the document.
        musicsByArtist = new LinkedHashMap<String, ArrayList<Music2>>();
    }

    @Override
    protected ApiResult parse(final String acceptString) throws XmlPullParserException {
        StringReader sr;
        try {
            sr = new StringReader(acceptString);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(sr);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if ("artist".equals(name)) {
                        // The id is read from the id attribute and is null if the tag has none, in
                        // which case the list is stored under a null key.
                        artistId = parser.getAttributeValue(null, "id");
                    }
                    else if ("music".equals(name)) {
                        // The list is created on the first music element of each artist, so an
                        // artist with none leaves it null.
                        if (musics == null) {
                            musics = new ArrayList<Music2>();
                        }
                        Music2 item = new Music2();
                        // Music2 reads from the parser while it is positioned on the music start
                        // tag, and the loop continues from wherever it leaves the parser.
                        item.parse(parser);
                        musics.add(item);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("artist".equals(parser.getName())) {
                        // Artists without songs are skipped, so every map value holds at least one
                        // entry. A repeated id replaces the earlier list but keeps its first
                        // position.
                        if (musics != null && musics.size() > 0) {
                            musicsByArtist.put(artistId, musics);
                        }
                        // Resetting the list makes the next artist start a fresh list instead of
                        // appending to the one just stored in the map.
                        musics = null;
                    }
                    break;
                default:
                    break;
                }
                eventType = parser.next();
            }
            return this;
        } catch (Exception e) {
            // Every failure comes out as an XmlPullParserException that carries the original
            // message but no cause.
            throw new XmlPullParserException(e.getMessage());
        }
    }

    /**
     * 取得した楽曲をアーティストごとに分類した情報を取得する。
     * @return 取得した楽曲（アーティスト別）
     */
    public LinkedHashMap<String, ArrayList<Music2>> getMusicsByArtist() {
        return musicsByArtist;
    }
}
