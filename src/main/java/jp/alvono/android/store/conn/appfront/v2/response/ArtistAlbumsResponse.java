/*
 * Parses an XML response string into albums grouped by artist. parse follows the pull-parser
 * events: an artist start tag records its id attribute, each album start tag hands the parser to a
 * new Album2 that is added to a running list, and the artist end tag files that list in the map
 * under the recorded id. Because the map is created in the constructor, getAlbumsByArtist returns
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

import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * アーティストに関連したアルバムを取得用
 */
public class ArtistAlbumsResponse extends AppfrontResponse {
    /**
     * 情報取得（アーティスト別）
     */
    private LinkedHashMap<String, ArrayList<Album2>> albumsByArtist;
    /**
     * アルバム配列リスト
     */
    private ArrayList<Album2> albums;
    /**
     * アーティストID
     */
    private String artistId;

    /**
     * デフォルトコンストラクタ
     * @param context
     * @param header
     */
    public ArtistAlbumsResponse(final Context context, final Map<String, List<String>> header) {
        super(context, header);
        // A LinkedHashMap keeps artists in the order their end tags appear in the document.
        albumsByArtist = new LinkedHashMap<String, ArrayList<Album2>>();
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
                    else if ("album".equals(name)) {
                        // The list is created on the first album of each artist, so an artist with
                        // no album elements leaves it null.
                        if (albums == null) {
                            albums = new ArrayList<Album2>();
                        }
                        Album2 item = new Album2();
                        // Album2 reads from the parser while it is positioned on the album start
                        // tag, and the loop continues from wherever it leaves the parser.
                        item.parse(parser);
                        albums.add(item);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("artist".equals(parser.getName())) {
                        // Artists without albums are skipped, so every map value holds at least
                        // one album. A repeated id replaces the earlier list but keeps its first
                        // position.
                        if (albums != null && albums.size() > 0) {
                            albumsByArtist.put(artistId, albums);
                        }
                        // Resetting the list makes the next artist start a fresh list instead of
                        // appending to the one just stored in the map.
                        albums = null;
                    }
                    break;
                default:
                    break;
                }
                eventType = parser.next();
            }
            return this;
        } catch (Exception e) {
            // Every failure, parse errors included, comes out as an XmlPullParserException that
            // carries the original message but no cause.
            throw new XmlPullParserException(e.getMessage());
        }
    }

    /**
     * 取得したアルバムをアーティストごとに分類した情報を取得する。
     * @return 取得したアルバム（アーティスト別）
     */
    public LinkedHashMap<String, ArrayList<Album2>> getAlbumsByArtist() {
        return albumsByArtist;
    }
}
