/*
 * Builds a parent album from a parentalbum element: its id, comment and typicalAlbumId text, the
 * rel/href link attributes, and every nested album, each parsed by Album2. While parsing, albums
 * go into an all-albums list, a display list filtered by typicalAlbumIDFlag, and a list of
 * distinct album types. The album whose id is contained in typicalAlbumId is remembered as the
 * typical one. The flag must be set before parse, and the typicalAlbumId text must come before the
 * album elements, because matching happens as each album is read.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 親アルバム情報
 *
 */
public class ParentAlbum2 extends BaseResponseData implements Parcelable{

    /** TAG */
    private final static String TAG = ParentAlbum2.class.getSimpleName();

    /** XML_TAG_PARENT_ALBUM */
    private final static String XML_TAG_PARENT_ALBUM = "parentalbum";
    /** XML_TAG_ALBUM */
    private final static String XML_TAG_ALBUM = "album";
    /** XML_TAG_LINK */
    private final static String XML_TAG_LINK = "link";
    /** XML_TAG_ID */
    private final static String XML_TAG_ID = "id";
    /** XML_TAG_COMMENT */
    private final static String XML_TAG_COMMENT = "comment";
    /** XML_TAG_TYPICAL_ALBUM_ID */
    private final static String XML_TAG_TYPICAL_ALBUM_ID_ = "typicalAlbumId";
    /** XML_ATTR_REL */
    private final static String XML_ATTR_REL = "rel";
    /** XML_ATTR_HREF */
    private final static String XML_ATTR_HREF = "href";

    /** リンク情報 */
    public HashMap<String,String> link;
    /** ID */
    public String id;
    /** 代表アルバムのみをアルバムリストに入れるフラグ */
    public boolean typicalAlbumIDFlag   = false;
    /** 説明文 */
    public String comment;
    /** 代表アルバムチェックフラグ*/
    public boolean isAlbumTypical       = false;
    /** 代表アルバムID */
    public String typicalAlbumId;
    /** アルバムリスト */
    private List<Album2> albumsList;
    /** すべてのアルバムリスト */
    public List<Album2> albumsAllList;
    /** アルバム */
    public Album2 album;
    /** 代表アルバム */
    private Album2 typicalAlbum;
    /** アルバムタイプリスト */
    private List<String> mTypeList   = new ArrayList<String>();

    /**
     * Reads in writeToParcel's order; only link, id, comment, typicalAlbumId and album are
     * restored, so the album lists stay null and the type list stays empty on an unparcelled
     * instance.
     */
    private ParentAlbum2(Parcel in){
        super();
        // Uses an inherited helper paired with writeHashMap in writeToParcel.
        link     = readHashMap(in);
        id       = in.readString();
        comment  = in.readString();
        typicalAlbumId = in.readString();
        // Album2's class loader is passed so the parcelled album can be recreated.
        album    = (Album2)in.readParcelable(Album2.class.getClassLoader());
    }

    public static final Parcelable.Creator<ParentAlbum2> CREATOR = new Parcelable.Creator<ParentAlbum2>() {
        @Override
        public ParentAlbum2 createFromParcel(Parcel in) {
            return new ParentAlbum2(in);
        }

        @Override
        public ParentAlbum2[] newArray(int size) {
            return new ParentAlbum2[size];
        }
    };

    /**
     * デフォルトコンストラクタ
     */
    public ParentAlbum2(){
        super();
    }
    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType   = parser.getEventType();
        String tagName  = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.END_TAG:
                if(XML_TAG_PARENT_ALBUM.equals(parser.getName())) {
                    // With the flag on, the first kept album receives the type list gathered from
                    // all albums; it is the same list object getAlbumNewTypeList returns, not a
                    // copy.
                    if(typicalAlbumIDFlag && albumsList != null && albumsList.size() > 0){
                        albumsList.get(0).typeList   = mTypeList;
                    }
                    return;
                }
                tagName = "";
                break;
            case XmlPullParser.START_TAG:
                tagName = parser.getName();
                if(XML_TAG_LINK.equals(tagName)){
                    if (link == null) {
                        link = new HashMap<String, String>();
                    }
                    // Each link tag maps its rel to its href; a repeated rel replaces the earlier
                    // href.
                    link.put(parser.getAttributeValue(null, XML_ATTR_REL), parser.getAttributeValue(null, XML_ATTR_HREF));
                }else if(XML_TAG_ALBUM.equals(tagName)){
                    // Both lists are created together at the first album, so both stay null when
                    // the element has no album children.
                    if (albumsList == null) {
                        albumsList   = new ArrayList<Album2>();
                        albumsAllList   = new ArrayList<Album2>();
                    }
                    album    = new Album2();
                    // Album2.parse consumes events starting at this album start tag; this loop's
                    // next() then continues from wherever it leaves the parser.
                    album.parse(parser);
                    albumsAllList.add(album);
                    // Types are kept once each in first-seen order, e.g. albums typed A, B, A give
                    // [A, B].
                    if(!mTypeList.contains(album.type)){
                        mTypeList.add(album.type);
                    }
                    if(typicalAlbumIDFlag){
                        // contains is a substring test, so typicalAlbumId "X12" matches album id
                        // "12". With the flag on, only matching albums enter albumsList, and a
                        // later match replaces typicalAlbum.
                        if(typicalAlbumId != null && typicalAlbumId.contains(album.id)){
                            isAlbumTypical = true;
                            typicalAlbum = album;
                            albumsList.add(album);
                        }
                    }else{
                        if(typicalAlbumId != null && typicalAlbumId.contains(album.id)){
                            isAlbumTypical  = true;
                            typicalAlbum = album;
                        }
                        // Without the flag every album enters albumsList, matching or not.
                        albumsList.add(album);
                    }
                }
                break;
            case XmlPullParser.TEXT:
                String tagValue = parser.getText();
                if(XML_TAG_ID.equals(tagName)){
                    id  = tagValue;
                } else if(XML_TAG_COMMENT.equals(tagName)){
                    comment = tagValue;
                }else if(XML_TAG_TYPICAL_ALBUM_ID_.equals(tagName)){
                    typicalAlbumId = tagValue;
                }
                break;
            }
            eventType = parser.next();
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        writeHashMap(out, link);
        out.writeString(id);
        out.writeString(comment);
        out.writeString(typicalAlbumId);
        out.writeParcelable(album, arg1);
    }

    /**
     * アルバムリスト取得
     *
     * @return
     */
    public List<Album2> getAlbumList() {
        return albumsList;
    }

    /**
     * すべてのアルバムリスト取得
     *
     * @return
     */
    public List<Album2> getAllAlbumList() {
        return albumsAllList;
    }

    /**
     * タイプリスト取得
     *
     * @return
     */
    public List<String> getAlbumNewTypeList() {
        return mTypeList;
    }

    /**
     * 代表アルバムを取得 代表アルバムがない場合は先頭のアルバムを返却
     *
     * @return
     */
    public Album2 getTypicalAlbum() {
        // For album ids 1, 2 and 3 with typicalAlbumId "2", this returns album 2; with no match it
        // returns album 1, the first parsed, whatever the flag.
        return (isAlbumTypical) ? typicalAlbum : albumsAllList.get(0);
    }

}
