/*
 * Parses an album-list XML response into ParentAlbum2 entries plus the raw count attribute of the
 * parentalbums element. Each parentalbum element is handed to a new ParentAlbum2, which first
 * receives the typicalOnly flag and then reads its own content. For an entry whose isAlbumTypical
 * is false, its first album is tagged with the entry's new-type list and appended to its album
 * list. Getters expose the results once parse has run.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.ParentAlbum2;
import jp.alvono.android.store.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlbumListResponse2 extends AppfrontResponse {
    /**
     * Stays null until the first parentalbum element is seen, so a response with none leaves
     * getParentAlbums returning null rather than an empty list.
     */
    private List<ParentAlbum2> parentAlbums;
    /**
     * Raw attribute text, null when the attribute is absent; getCount converts it on every call.
     */
    private String count;
    /**
     * Copied onto each ParentAlbum2 before it parses, so it has to be set in the constructor
     * before parse runs.
     */
    private boolean typicalOnly = false;

    public AlbumListResponse2(Context context, Map<String, List<String>> headers, boolean isTypicalOnly) {
        super(context, headers);
        typicalOnly = isTypicalOnly;
    }

    @Override
    protected ApiResult parse(String stream) throws XmlPullParserException {
        try {
            StringReader sr = new StringReader(stream);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(sr);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                // タグの開始を検出した
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if ("parentalbums".equals(tagName)) {
                        count = parser.getAttributeValue(null, "count");
                    } else if ("parentalbum".equals(tagName)) {
                        if (parentAlbums == null) {
                            parentAlbums = new ArrayList<ParentAlbum2>();
                        }
                        ParentAlbum2 album = new ParentAlbum2();
                        album.typicalAlbumIDFlag = typicalOnly;
                        album.parse(parser);
                        // 代表アルバムでない場合は先頭のアルバムを種別付きで追加する
                        if (!album.isAlbumTypical) {
                            // Needs albumsAllList to hold at least one album after album.parse;
                            // get(0) on an empty list throws, and the catch below reports that as
                            // an XmlPullParserException.
                            Album2 album2 = album.albumsAllList.get(0);
                            album2.typeList = album.getAlbumNewTypeList();
                            album.getAlbumList().add(album2);
                        }
                        parentAlbums.add(album);
                    }
                    break;
                // タグの終了を検出した
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Every failure, including runtime exceptions from ParentAlbum2, is rethrown as
            // XmlPullParserException with only the original message.
            throw new XmlPullParserException(e.getMessage());
        }
        // The filled response itself is the result, which compiles because AppfrontResponse is an
        // ApiResult.
        return this;
    }

    /**
     * Converts count on each call: "12" gives 12. A missing attribute gives 0. Text such as "abc",
     * or "2147483648", which overflows int, also gives 0 and logs a warning.
     */
    public int getCount() {
        try {
            if (count != null) {
                return Integer.valueOf(count);
            }
        } catch (Exception e) {
            Logger.logWarningException("ParentAlbumsResponse2", e);
        }
        return 0;
    }

    public List<ParentAlbum2> getParentAlbums() {
        return parentAlbums;
    }
}
