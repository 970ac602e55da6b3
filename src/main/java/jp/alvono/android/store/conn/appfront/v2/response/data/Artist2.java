/*
 * Builds an artist record from an XML pull stream and carries it between Android components as a
 * Parcel. parse walks the events up to the closing artist tag. It stores element text in string
 * fields, language-keyed names and rel-keyed links in maps, and each hold value in a list. It
 * passes present, music and album elements to Present, Music2 and Album2 on the same parser.
 * Album2 in turn hands its artist element here, so album and artist elements can nest inside each
 * other, with each level stopping at its own closing tag. writeToParcel and the private Parcel
 * constructor must keep one field order.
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

public class Artist2 extends BaseResponseData implements Parcelable {

    /**
     * タグ：アーティスト
     */
    private static final String XML_TAG_ARTIST = "artist";

    /**
     * タグ：リンク
     */
    private static final String XML_TAG_LINK = "link";

    /**
     * アトリビュート：ARTIST ID
     */
    private static final String XML_ATTR_ARTIST_ID = "id";

    /**
     * タグ：ARTIST ID
     */
    private static final String XML_TAG_ID = "id";

    /**
     * タグ：アーティスト名
     */
    private static final String XML_TAG_NAME = "name";

    /**
     * タグ：アーティストの著作権情報
     */
    private static final String XML_TAG_COPYRIGHT = "copyright";

    /**
     * タグ：音楽レーベル内部アーティスト番号
     */
    private static final String XML_TAG_LABEL_ARTIST_NUMBER = "labelArtistNo";

    /**
     * タグ：例外的アーティストフラグ
     */
    private static final String XML_TAG_EXCEPTIONAL_ARTIST_FLAG = "exceptionalArtistFlag";

    /**
     * タグ：アーティストプロファイル
     */
    private static final String XML_TAG_PROFILE = "profile";
    /**
     * タグ:プレゼント
     */
    private static final String XML_TAG_PRESENT = "present";
    /**
     * タグ:保有
     */
    private static final String XML_TAG_HOLD = "hold";
    /**
     * タグ：CopyGuard誓約フラグ
     */
    private static final String XML_TAG_COPYGUARD_PROHIBIT = "copyguardProhibit";

    /**
     * タグ：著作権管理社ID
     */
    private static final String XML_TAG_COMPANY_CD = "companyCd";

    /**
     * タグ：音楽データの詳細
     */
    private static final String XML_TAG_MUSIC = "music";

    /**
     * タグ：アルバムの詳細
     */
    private static final String XML_TAG_ALBUM = "album";

    /**
     * ARTIST ID
     */
    public String id;

    /**
     * リンク
     */
    public HashMap<String, String> link;
    /**
     * アーティスト名
     */

    public HashMap<String, String> name;

    /**
     * アーティストの著作権情報
     */
    public String copyright;

    /**
     * 音楽レーベル内部アーティスト番号
     */
    public String labelArtistNo;

    /**
     * 例外的アーティストフラグ
     */
    public String exceptionalArtistFlag;

    /**
     * アーティストプロファイル
     */
    public String profile;
    /**
     * アーティストプレゼントリスト
     */
    public ArrayList<Present> presents;

    /**
     * アーティスト保有リスト
     */
    public ArrayList<String> holds;

    /**
     * CopyGuard誓約フラグ
     */
    public String copyguardProhibit;

    /**
     * 著作権管理社ID
     */
    public String companyCd;

    /**
     * 楽曲リスト
     */
    public List<Music2> musics;

    /**
     * アルバムリスト
     */
    public List<Album2> albums;

    /**
     * タグ
     */
    private static final String TAG = "Atrist2";

    /**
     * Artist保有区分：単曲
     */
    public static final String HOLD_SINGLE = "SINGLE";
    /**
     * Artist保有区分：アルバム
     */
    public static final String HOLD_ALBUM = "ALBUM";
    /**
     * Artist保有区分：高音質アルバム
     */
    public static final String HOLD_HIRES_ALBUM = "HIRES_ALBUM";
    /**
     * Artist保有区分：高音質単曲
     */
    public static final String HOLD_HIRES_SINGLE = "HIRES_SINGLE";
    /**
     * Artist保有区分：着信音声
     */
    public static final String HOLD_VOICE = "VOICE";
    /**
     * Artist保有区分：着信伴奏
     */
    public static final String HOLD_RINGTONE = "RINGTONE";
    /**
     * Artist保有区分：RBT
     */
    public static final String HOLD_RBT = "RBT";
    /**
     * Artist保有区分：ビデオ
     */
    public static final String HOLD_VIDEO = "VIDEO";
    /**
     * XML属性
     */
    private static final String XML_ATTR_REL = "rel";
    private static final String XML_ATTR_HREF = "href";
    private static final String XML_ATTR_LANG = "lang";

    

    /**
     * コンストラクタ
     */
    public Artist2() {
        super();
    }

    /**
     * Like Album2.parse, this starts at the parser's current event and returns with the parser on
     * the closing artist tag, or it runs to the end of the document if that tag never arrives.
     */
    @Override
    public void parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        // lang carries the name element's lang attribute to its text event, because attributes can
        // be read only on START_TAG.
        String lang = null;
        String tag = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    if (XML_TAG_LINK.equals(tag)) {
                        if (link == null) {
                            link = new HashMap<String, String>();
                        }
                        // Each link is stored under its rel value; a repeated rel overwrites the
                        // earlier href.
                        link.put(parser.getAttributeValue(null, XML_ATTR_REL), parser.getAttributeValue(null, XML_ATTR_HREF));
                    } else if (XML_TAG_NAME.equals(tag)) {
                        // lang is reset at every name start tag, so a name without a lang
                        // attribute sets it to null and its text is dropped.
                        lang = parser.getAttributeValue(null, XML_ATTR_LANG);
                    } else if (XML_TAG_PRESENT.equals(tag)) {
                        if (presents == null) {
                            presents = new ArrayList<Present>();
                        }
                        Present present = new Present();
                        present.parse(parser);
                        presents.add(present);
                    } else if (XML_TAG_ARTIST.equals(tag)) {
                        // id first comes from the artist start tag's id attribute; a start tag
                        // without that attribute sets id to null, and a later id child element
                        // overwrites id at the text step.
                        id = parser.getAttributeValue(null, XML_ATTR_ARTIST_ID);
                    } else if (XML_TAG_MUSIC.equals(tag)) {
                        if (musics == null) {
                            musics = new ArrayList<Music2>();
                        }
                        Music2 music = new Music2();
                        music.parse(parser);
                        musics.add(music);
                    } else if (XML_TAG_ALBUM.equals(tag)) {
                        if (albums == null) {
                            albums = new ArrayList<Album2>();
                        }
                        Album2 album = new Album2();
                        // Album2.parse stops at the closing album tag, so the album's id, title
                        // and nested artist stay inside the album object and never reach this
                        // artist's fields or its end-tag check.
                        album.parse(parser);
                        albums.add(album);
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text is matched against the element opened most recently; tag is cleared on
                    // each end tag, so whitespace between elements matches no field.
                    final String str = parser.getText();
                    if (XML_TAG_ID.equals(tag)) {
                        id = str;
                    } else if (XML_TAG_NAME.equals(tag)) {
                        if (name == null) {
                            name = new HashMap<String, String>();
                        }
                        if (lang != null) {
                            // For example, a name with lang="en" and text Y adds en=Y; the map
                            // exists even when every name element lacked lang.
                            name.put(lang, str);
                        }
                    } else if (XML_TAG_COPYRIGHT.equals(tag)) {
                        copyright = str;
                    } else if (XML_TAG_LABEL_ARTIST_NUMBER.equals(tag)) {
                        labelArtistNo = str;
                    } else if (XML_TAG_EXCEPTIONAL_ARTIST_FLAG.equals(tag)) {
                        exceptionalArtistFlag = str;
                    } else if (XML_TAG_PROFILE.equals(tag)) {
                        profile = str;
                    } else if (XML_TAG_HOLD.equals(tag)) {
                        if (holds == null) {
                            holds = new ArrayList<String>();
                        }
                        // Each hold text is appended in document order and duplicates are kept;
                        // for example, hold elements ALBUM and then SINGLE give [ALBUM, SINGLE].
                        holds.add(str);
                    } else if (XML_TAG_COPYGUARD_PROHIBIT.equals(tag)) {
                        copyguardProhibit = str;
                    } else if (XML_TAG_COMPANY_CD.equals(tag)) {
                        companyCd = str;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The reset stops text that follows a closing tag from being written into the
                    // field of the element that just closed.
                    tag = "";
                    // Closing artist tags of artists nested inside albums are consumed by their
                    // own Artist2 call, so this check sees only this artist's closing tag.
                    if (XML_TAG_ARTIST.equals(parser.getName())) {
                        return;
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The order here must match the Parcel constructor; inserting a field means adding its
        // write and its read at the same position in both.
        writeHashMap(out, link);
        out.writeString(id);
        writeHashMap(out, name);
        out.writeString(copyright);
        out.writeString(labelArtistNo);
        out.writeString(exceptionalArtistFlag);
        out.writeString(profile);
        out.writeTypedList(presents);
        out.writeTypedList(musics);
        // Each album writes its own nested artist, so the parcel recurses through the whole album
        // and artist tree built by parse.
        out.writeTypedList(albums);
        out.writeStringList(holds);
        out.writeString(copyguardProhibit);
        out.writeString(companyCd);
    }

    /**
     * Parcel変換パース用コンストラクタ
     * @param in Parcel
     */
    private Artist2(final Parcel in) {
        // Reads follow writeToParcel exactly; any mismatch shifts every later field.
        link = readHashMap(in);
        id = in.readString();
        name = readHashMap(in);
        copyright = in.readString();
        labelArtistNo = in.readString();
        exceptionalArtistFlag = in.readString();
        profile = in.readString();
        // Lists are always created before reading, so presents, musics, albums and holds are
        // non-null after unparceling, even when parse left them null.
        presents = new ArrayList<Present>();
        in.readTypedList(presents, Present.CREATOR);
        musics = new ArrayList<Music2>();
        in.readTypedList(musics, Music2.CREATOR);
        albums = new ArrayList<Album2>();
        // Album2.CREATOR rebuilds each album, including the artist nested inside it.
        in.readTypedList(albums, Album2.CREATOR);
        holds = new ArrayList<String>();
        in.readStringList(holds);
        copyguardProhibit = in.readString();
        companyCd = in.readString();
    }

    /**
     * CREATOR.
     */
    public static final Creator<Artist2> CREATOR = new Creator<Artist2>() {
        @Override
        public Artist2 createFromParcel(final Parcel in) {
            // Android calls this to rebuild an Artist2 from a Parcel produced by writeToParcel.
            return new Artist2(in);
        }

        @Override
        public Artist2[] newArray(final int size) {
            // The returned array holds only nulls and is sized for Parcel's array reads.
            return new Artist2[size];
        }
    };

}
