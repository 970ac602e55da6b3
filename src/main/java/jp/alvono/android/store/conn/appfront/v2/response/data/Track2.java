/*
 * Holds one track read from a track element and carries it between components as a Parcelable.
 * parse walks pull-parser events, and simple children fill String fields from their text. Title
 * and price text go into maps keyed by the lang or tax attribute of their start tag, and link
 * elements fill a rel-to-href map. Trial, present, musicfile, artist, music and album children are
 * each handed the same parser to parse themselves. Parsing returns on the closing track tag.
 * writeToParcel and the private Parcel constructor must keep one field order, and presents is left
 * out of the parcel.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * サーバから返答があったクラウドフロントのデータを保持します.
 *
 */
public class Track2 extends BaseResponseData implements Parcelable {

    private static final String TAG = "Track2";

    /**
     * Strings spelled the same as the HOLD_ constants of the base class; the type field holds the
     * raw text of the type element.
     */
    public static final String TYPE_SINGLE = "SINGLE";

    public static final String TYPE_ALBUM = "ALBUM";

    public static final String TYPE_VOICE = "VOICE";

    public static final String TYPE_VIDEO = "VIDEO";

    public static final String TYPE_RINGTONE = "RINGTONE";

    public static final String TYPE_RBT = "RBT";

    public static final String TYPE_HIRES_SINGLE = "HIRES_SINGLE";

    public static final String TYPE_HIRES_ALBUM = "HIRES_ALBUM";

    /**
     * rel and href become the key and value of the link map; tax and lang are the start-tag
     * attributes that key the price and title maps.
     */
    private static final String XML_ATTR_REL = "rel";

    private static final String XML_ATTR_HREF = "href";

    private static final String XML_ATTR_TAX = "tax";

    private static final String XML_ATTR_LANG = "lang";

    private static final String XML_TAG_LINK = "link";

    private static final String XML_TAG_ID = "id";

    private static final String XML_TAG_DISC_NO = "discNo";

    private static final String XML_TAG_TRACK_NO = "trackNo";

    private static final String XML_TAG_TITLE = "title";

    private static final String XML_TAG_PRICE = "price";

    private static final String XML_TAG_COMMENT = "comment";

    private static final String XML_TAG_TYPE = "type";

    private static final String XML_TAG_ARTIST_NAME = "artistName";

    private static final String XML_TAG_ONLINE_LIMITS = "onlineLimits";

    private static final String XML_TAG_FORWARD_LOCK = "forwardLock";

    private static final String XML_TAG_SHORT_SOUND = "shortSound";

    private static final String XML_TAG_PURCHASE = "purchase";

    private static final String XML_TAG_TRIAL = "trial";

    private static final String XML_TAG_ARTIST = "artist";

    private static final String XML_TAG_MUSIC = "music";

    private static final String XML_TAG_ALBUM = "album";

    private static final String XML_TAG_MUSIC_FILE = "musicfile";

    private static final String XML_TAG_PRESENT = "present";

    private static final String XML_TAG_UNDELIVERY = "undelivery";

    private static final String XML_TAG_ALBUM_ONLY = "albumOnly";

    private static final String XML_TAG_COMPANY_CD = "companyCd";

    private static final String XML_TAG_OPEN_DATE = "openDate";

    /**
     * The closing tag that ends parse. The closing trial tag is consumed inside Trial.parse, so
     * this loop never tests it.
     */
    private static final String XML_TAG_TRACK = "track";

    /** トラックID. */
    public String id;

    /** Disk番号. */
    public String discNo;

    /** トラック番号. */
    public String trackNo;

    /** タイトル. */
    public HashMap<String, String> title;

    /** 価格. */
    public HashMap<String, String> price;

    /** ストアコメント. */
    public String comment;

    /** 楽曲種別. */
    public String type;

    /** アーティスト名. */
    public String artistName;

    /** 配信期限情報. */
    public String onlineLimits;

    /** フォワードロックフラグ. */
    public String forwardLock;

    /** 短い音声フラグ. */
    public String shortSound;

    /** 購入フラグ. */
    public String purchase;

    /** 未配信フラグ. */
    public String undelivery;

    /** アルバム限定フラグ. */
    public String albumOnly;

    /** 会社コード. */
    public String companyCd;

    /** 配信開始日. */
    public String openDate;

    /** リンク情報. */
    public HashMap<String, String> link;

    /** トライアル情報のリスト. */
    public ArrayList<Trial> trials;

    /** ストアアーティストの情報. */
    public Artist2 artist;

    /** ストア楽曲の情報. */
    public Music2 music;

    /** ストアアルバムの情報. */
    public Album2 album;

    /** 楽曲ファイル情報のリスト. */
    public ArrayList<MusicFile> musicfiles;

    /** プレゼント情報.(Parcelには含まれない) */
    public ArrayList<Present> presents;

    /** コンストラクタ. */
    public Track2() {
    }

    /** パラメータを取得する. */
    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {

        // lang and tax carry an attribute from a title or price start tag to the TEXT event that
        // follows it, because the text arrives as a separate event after the tag.
        String lang = null;
        String tax = null;

        int eventType = parser.getEventType();

        String tagName = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                tagName = parser.getName();
                if (XML_TAG_LINK.equals(tagName)) {
                    // The map is created lazily, so a parsed track without link elements keeps
                    // link null; after a parcel round trip it becomes an empty map through
                    // readHashMap.
                    if (link == null) {
                        link = new HashMap<String, String>();
                    }
                    // Keyed by rel, so two links with the same rel keep only the later href, while
                    // rel "detail" and rel "photo" give two entries.
                    link.put(parser.getAttributeValue(null, XML_ATTR_REL),
                            parser.getAttributeValue(null, XML_ATTR_HREF));
                } else if (XML_TAG_TITLE.equals(tagName)) {
                    // lang is re-read on every title tag, so a title without a lang attribute sets
                    // lang back to null and its text is dropped below.
                    lang = parser.getAttributeValue(null, XML_ATTR_LANG);
                } else if (XML_TAG_PRICE.equals(tagName)) {
                    tax = parser.getAttributeValue(null, XML_ATTR_TAX);
                } else if (XML_TAG_TRIAL.equals(tagName)) {
                    // Trial.parse starts on this same trial start tag, which is how it reads the
                    // type and quality attributes, and it returns on the closing trial tag. This
                    // loop's next call then moves past that tag. Trials are appended in document
                    // order.
                    if (trials == null) {
                        trials = new ArrayList<Trial>();
                    }
                    Trial trial = new Trial();
                    trial.parse(parser);
                    trials.add(trial);
                } else if (XML_TAG_PRESENT.equals(tagName)) {
                    // Presents are collected here, but writeToParcel does not write them.
                    if (presents == null) {
                        presents = new ArrayList<Present>();
                    }
                    Present present = new Present();
                    present.parse(parser);
                    presents.add(present);
                } else if (XML_TAG_ARTIST.equals(tagName)) {
                    // A second artist, music or album child replaces the earlier object rather
                    // than being added alongside it.
                    artist = new Artist2();
                    artist.parse(parser);
                } else if (XML_TAG_MUSIC.equals(tagName)) {
                    music = new Music2();
                    music.parse(parser);
                } else if (XML_TAG_ALBUM.equals(tagName)) {
                    album = new Album2();
                    album.parse(parser);
                } else if (XML_TAG_MUSIC_FILE.equals(tagName)) {
                    // musicfile children are appended in document order, the same way trials are.
                    if (musicfiles == null) {
                        musicfiles = new ArrayList<MusicFile>();
                    }
                    MusicFile musicFile = new MusicFile();
                    musicFile.parse(parser);
                    musicfiles.add(musicFile);
                }
                break;
            case XmlPullParser.END_TAG:
                tagName = parser.getName();
                // Returning leaves the parser on the closing track tag for the caller to advance.
                if (XML_TAG_TRACK.equals(tagName)) {
                    return;
                }
                // Clearing the name keeps whitespace after a closing child from overwriting that
                // child's field.
                tagName = "";
                break;
            case XmlPullParser.TEXT:
                String text = parser.getText();
                if (XML_TAG_ID.equals(tagName)) {
                    id = text;
                } else if (XML_TAG_DISC_NO.equals(tagName)) {
                    discNo = text;
                } else if (XML_TAG_TRACK_NO.equals(tagName)) {
                    trackNo = text;
                } else if (XML_TAG_TITLE.equals(tagName)) {
                    // The map is created on the first title text even when lang is null, so a
                    // title without a lang attribute leaves an empty map rather than null.
                    if (title == null) {
                        title = new HashMap<String, String>();
                    }
                    // For a title with lang "ja" and text "A" followed by a title with lang "en"
                    // and text "B", title becomes {ja=A, en=B}; a repeated lang keeps the later
                    // text.
                    if (lang != null) {
                        title.put(lang, text);
                    }
                } else if (XML_TAG_PRICE.equals(tagName)) {
                    if (price == null) {
                        price = new HashMap<String, String>();
                    }
                    // Price text is keyed by the tax attribute, for example "include" or
                    // "exclude", and kept as the raw string, without parsing a number.
                    if (tax != null) {
                        price.put(tax, text);
                    }
                } else if (XML_TAG_COMMENT.equals(tagName)) {
                    comment = text;
                } else if (XML_TAG_TYPE.equals(tagName)) {
                    type = text;
                } else if (XML_TAG_ARTIST_NAME.equals(tagName)) {
                    artistName = text;
                } else if (XML_TAG_ONLINE_LIMITS.equals(tagName)) {
                    onlineLimits = text;
                } else if (XML_TAG_FORWARD_LOCK.equals(tagName)) {
                    forwardLock = text;
                } else if (XML_TAG_SHORT_SOUND.equals(tagName)) {
                    shortSound = text;
                } else if (XML_TAG_PURCHASE.equals(tagName)) {
                    purchase = text;
                } else if (XML_TAG_UNDELIVERY.equals(tagName)) {
                    undelivery = text;
                } else if (XML_TAG_ALBUM_ONLY.equals(tagName)) {
                    albumOnly = text;
                } else if (XML_TAG_COMPANY_CD.equals(tagName)) {
                    companyCd = text;
                } else if (XML_TAG_OPEN_DATE.equals(tagName)) {
                    openDate = text;
                }
                break;
            default:
                break;
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * コンストラクタ.
     *
     * @param src Parcel
     */
    private Track2(Parcel src) {
        // Reads must mirror writeToParcel item for item, 22 in all. A missing or reordered read
        // would shift every later value into the wrong field.
        link = readHashMap(src);
        id = src.readString();
        title = readHashMap(src);
        price = readHashMap(src);
        comment = src.readString();
        type = src.readString();
        artistName = src.readString();
        onlineLimits = src.readString();
        forwardLock = src.readString();
        shortSound = src.readString();
        purchase = src.readString();
        // The lists are created here, so a track rebuilt from a parcel has non-null trials and
        // musicfiles even if the original lists were null.
        trials = new ArrayList<Trial>();
        src.readTypedList(trials, Trial.CREATOR);
        musicfiles = new ArrayList<MusicFile>();
        src.readTypedList(musicfiles, MusicFile.CREATOR);
        // Each nested object is read with the class loader of its expected type, so that the class
        // name stored in the parcel can be resolved.
        artist = src.readParcelable(Artist2.class.getClassLoader());
        music = src.readParcelable(Music2.class.getClassLoader());
        album = src.readParcelable(Album2.class.getClassLoader());
        discNo = src.readString();
        trackNo = src.readString();
        undelivery = src.readString();
        albumOnly = src.readString();
        companyCd = src.readString();
        openDate = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the fixed order that the Parcel constructor reads. presents is not written,
        // so a track rebuilt from a parcel has presents null.
        writeHashMap(dest, link);
        dest.writeString(id);
        writeHashMap(dest, title);
        writeHashMap(dest, price);
        dest.writeString(comment);
        dest.writeString(type);
        dest.writeString(artistName);
        dest.writeString(onlineLimits);
        dest.writeString(forwardLock);
        dest.writeString(shortSound);
        dest.writeString(purchase);
        // trials and musicfiles are written as typed lists, so Trial and MusicFile write their own
        // fields, and their CREATOR objects rebuild them in the constructor.
        dest.writeTypedList(trials);
        dest.writeTypedList(musicfiles);
        dest.writeParcelable(artist, flags);
        dest.writeParcelable(music, flags);
        dest.writeParcelable(album, flags);
        dest.writeString(discNo);
        dest.writeString(trackNo);
        dest.writeString(undelivery);
        dest.writeString(albumOnly);
        dest.writeString(companyCd);
        dest.writeString(openDate);
    }

    /** Parcelableを生成するオブジェクト. */
    public static final Creator<Track2> CREATOR = new Creator<Track2>() {
        @Override
        public Track2 createFromParcel(Parcel src) {
            return new Track2(src);
        }

        @Override
        public Track2[] newArray(int size) {
            return new Track2[size];
        }
    };
}
