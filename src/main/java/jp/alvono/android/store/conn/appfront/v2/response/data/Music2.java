/*
 * Holds one song read from a music XML element and carries it through a Parcel. Some values come
 * from attributes on start tags (link rel and href, title lang, typicalTrackId attributes), and
 * most come from the text event after a start tag. trial, present and artist elements are handed
 * to their own parsers. A local flag records whether the parser is inside a tieup element, which
 * decides where comment text goes. The Parcel constructor and writeToParcel share one field order.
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
 * ソング情報。
 *
 * 保持形態は以下
 * RBT 着信音有
 * RINGTONE 着メロ有
 * SINGLE シングル(符号化)　有
 * ALL_SINGLE シングル(非符号化)　有
 * HIRES_SINGLE ハイレゾ有
 *
 */
public class Music2 extends BaseResponseData implements Parcelable {

    /**
     * ログ用タグ
     */
    private static final String TAG = "Music2";

    /**
     * 着信音有
    */
    public static final String HOLD_RBT = "RBT";

    /**
     * 着メロ有
    */
    public static final String HOLD_RINGTONE = "RINGTONE";

    /**
     * 着うた有
    */
    public static final String HOLD_VOICE = "VOICE";

    /**
     * シングル(符号化)　有
    */
    public static final String HOLD_SINGLE = "SINGLE";

    /**
     * シングル(非符号化)　有
    */
    public static final String HOLD_ALL_SINGLE = "ALL_SINGLE";

    /**
     * ハイレゾ有
    */
    public static final String HOLD_HIRES_SINGLE = "HIRES_SINGLE";

    /**
     * PV有
    */
    public static final String HOLD_VIDEO = "VIDEO";
    /**
     * Musicタグの終了
     */
    private static final String XML_TAG_MUSIC = "music";
    /**
     * titleのlang属性の取得
     */
    private static final String XML_ATTR_LANG = "lang";
    /**
     * linkのrel属性の取得
     */
    private static final String XML_ATTR_REL = "rel";
    /**
     * linkのhref属性の取得
     */
    private static final String XML_ATTR_HREF = "href";
    /**
     * typicalTrackIdのtype属性の取得
     */
    private static final String XML_ATTR_TYPICAL_TRACK_TYPE = "type";
    /**
     * typicalTrackIdのalbumId属性の取得
     */
    private static final String XML_ATTR_TYPICAL_TRACK_ALBUM_ID = "albumId";
    /**
     * typicalTrackIdのshortSound属性の取得
     */
    private static final String XML_ATTR_TYPICAL_TRACK_SHORT_SOUND = "shortSound";

    /**
     * link大項目の取得
     */
    private static final String XML_TAG_LINK = "link";
    /**
     * lyricsurl  もしくは ID
     */
    private static final String XML_TAG_ID = "id";
    /**
     * titleタグ
     */
    private static final String XML_TAG_TITLE = "title";
    /**
     * commentタグ
     */
    private static final String XML_TAG_COMMENT = "comment";
    /**
     * holdタグ
     */
    private static final String XML_TAG_HOLD = "hold";
    /**
     * recent
     */
    private static final String XML_TAG_RECENT = "recent";
    /**
     * companyCd
     */
    private static final String XML_TAG_COMPANY_CD = "companyCd";
    /**
     * hold個数
     */
    private static final String XML_TAG_PRODUCT_COUNT = "productCount";
    /**
     * トライアル代表トラックID
     */
    private static final String XML_TAG_TYPICAL_TRACK_ID = "typicalTrackId";

    /**
     * artist大項目の開始
     */
    private static final String XML_TAG_ARTIST = "artist";

    /**
     * プレゼント
     */
    private static final String XML_TAG_PRESENT = "present";

    /**
     * tieup
     */
    private static final String XML_TAG_TIEUP = "tieup";

    /**
     * トライアル
     */
    private static final String XML_TAG_TRIAL = "trial";

    // link
    /**
     * linkタグ　アレイ
     */
    public HashMap<String, String> link;
    /**
     * lyricsurlもしくはID
     */
    public String id;

    /**
     * titleタグ
     */
    public HashMap<String, String> title;
    /**
     * commentタグ
     */
    public ArrayList<String> comment;

    /**
     * Holds the text of a comment element found outside any tieup element; a later such comment
     * replaces an earlier one.
     */
    public String commentExplanation;

    /**
     * trials
     */
    public ArrayList<Trial> trials;

    /**
     * present
     */
    public ArrayList<Present> presents;

    /**
     * holdタグ
     */
    public ArrayList<String> holds;

    /**
     * recent(NEW または null)
     */
    public String recent;

    /**
     * アーティスト
     */
    public Artist2 artist;

    /**
     * hold個数
     */
    public String productCount;

    /**
     * トライアル代表トラックID
     */
    public String typicalTrackId;

    /**
     * typicalTrackType, typicalTrackAlbumId and typicalTrackShortSound come from attributes of the
     * typicalTrackId start tag. Each is null when its attribute is absent.
     */
    public String typicalTrackType;
    
    public String typicalTrackAlbumId; 

    public String typicalTrackShortSound;

    public String companyCd;

    /**
     * コンストラクタ
     */
    public Music2() {
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts from the current event, so the caller must leave the parser on or before the
        // music start tag.
        int type = parser.getEventType();
        String currentTagName = "";
        // Carries the lang attribute of the latest title start tag to the text event that follows
        // it.
        String lang = null;
        // True between the start and end of a tieup element. Comment text read while it is true
        // goes into the comment list.
        boolean isTieup = false;
        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type) {
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();

                    if (XML_TAG_LINK.equals(currentTagName)) {
                        if (link == null) {
                            link = new HashMap<String, String>();
                        }
                        // The map is keyed by rel, so two links with the same rel keep only the
                        // later href. A link without rel is stored under a null key, which HashMap
                        // allows.
                        link.put(parser.getAttributeValue(null, XML_ATTR_REL),parser.getAttributeValue(null, XML_ATTR_HREF));
                    } else if (XML_TAG_TITLE.equals(currentTagName)) {
                        lang = parser.getAttributeValue(null, XML_ATTR_LANG);
                    } else if (XML_TAG_TRIAL.equals(currentTagName)) {
                        if (trials == null) {
                            trials = new ArrayList<Trial>();
                        }
                        Trial t = new Trial();
                        t.parse(parser);
                        trials.add(t);
                    } else if (XML_TAG_PRESENT.equals(currentTagName)) {
                        if (presents == null) {
                            presents = new ArrayList<Present>();
                        }
                        Present p = new Present();
                        p.parse(parser);
                        presents.add(p);
                    } else if (XML_TAG_ARTIST.equals(currentTagName)) {
                        // A new Artist2 replaces any earlier one, so only the last artist element
                        // is kept.
                        artist = new Artist2();
                        artist.parse(parser);
                    } else if (XML_TAG_TYPICAL_TRACK_ID.equals(currentTagName)) {
                        // Read here because attributes are available only on the start tag; the id
                        // itself arrives in the following text event.
                        typicalTrackType = parser.getAttributeValue(null, XML_ATTR_TYPICAL_TRACK_TYPE);
                        typicalTrackAlbumId = parser.getAttributeValue(null, XML_ATTR_TYPICAL_TRACK_ALBUM_ID);
                        typicalTrackShortSound = parser.getAttributeValue(null, XML_ATTR_TYPICAL_TRACK_SHORT_SOUND);
                    } else if (XML_TAG_TIEUP.equals(currentTagName)) {
                        isTieup = true;
                    }
                    break;

                case XmlPullParser.TEXT:
                    	String text = parser.getText();
                        if (XML_TAG_ID.equals(currentTagName)) {
                            id = text;
                        } else if (XML_TAG_TITLE.equals(currentTagName)) {

                            if (title == null) {
                                title = new HashMap<String, String>();
                            }
                            // Example: <title lang="ja">A</title><title lang="en">B</title> gives
                            // the map {ja=A, en=B}. A repeated lang overwrites its earlier entry,
                            // and a title without lang is put under null.
                            title.put(lang, text);

                        } else if (XML_TAG_COMMENT.equals(currentTagName)) {

                            // Example:
                            // <tieup><comment>X</comment><comment>Y</comment></tieup><comment>Z</comment>
                            // gives comment [X, Y] and commentExplanation Z.
                            if (isTieup) {
                                if (comment == null) {
                                    comment = new ArrayList<String>();
                                }
                                comment.add(text);
                            } else {
                                commentExplanation = text;
                            }

                        } else if (XML_TAG_HOLD.equals(currentTagName)) {
                            // Each hold element adds one entry in document order, so hold elements
                            // RBT then SINGLE give [RBT, SINGLE].
                            if (holds == null) {
                                holds = new ArrayList<String>();
                            }
                            holds.add(text);

                        } else if (XML_TAG_RECENT.equals(currentTagName)) {
                            this.recent = text;

                        } else if (XML_TAG_PRODUCT_COUNT.equals(currentTagName)) {
                            productCount = text;
                        } else if (XML_TAG_TYPICAL_TRACK_ID.equals(currentTagName)) {
                            typicalTrackId = text;
                        } else if (XML_TAG_COMPANY_CD.equals(currentTagName)) {
                            companyCd = text;
                        }
                    
                    break;

                case XmlPullParser.END_TAG:
                    currentTagName = parser.getName();

                    // Leaving tieup clears the flag, so later comment elements go to
                    // commentExplanation.
                    if (XML_TAG_TIEUP.equals(currentTagName)) {
                        isTieup = false;
                        currentTagName = "";
                    } else if (XML_TAG_MUSIC.equals(currentTagName)) {
                        // 対象データの終了
                        return;
                    }
                    // Clearing the name after any end tag keeps whitespace between elements from
                    // being stored as a field value.
                    currentTagName = "";
                    break;
            }
            // Events other than start, text and end tags just advance here. The loop ends at the
            // closing music tag or at END_DOCUMENT.
            type = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 親子間通信用のインターフェース
     */
    public static final Parcelable.Creator<Music2> CREATOR = new Creator<Music2>() {
        // Called by createFromParcel below; it only delegates to the private Parcel constructor.
        public Music2 createMusic2(Parcel parcel) {
            return new Music2(parcel);
        }

        public Music2[] newArray(int size) {
            return new Music2[size];
        }

        @Override
        public Music2 createFromParcel(Parcel source) {
            return createMusic2(source);
    }
    };

    /**
     * プライベートコンストラクタ
     *
     * @param parcel
     *            受信データ
     */
    private Music2(Parcel parcel) {
        // Fields are read in exactly the order writeToParcel writes them, with link and title read
        // through readHashMap to match the writeHashMap calls there. Moving one line on either
        // side shifts every later value.
        link = readHashMap(parcel);
        id = parcel.readString();
        title = readHashMap(parcel);
        // comment, trials, presents and holds are always non-null lists after unparceling, so a
        // null list on the writing side comes back empty.
        comment = new ArrayList<String>();
        parcel.readStringList(comment);
        trials = new ArrayList<Trial>();
        parcel.readTypedList(trials, Trial.CREATOR);
        presents = new ArrayList<Present>();
        parcel.readTypedList(presents, Present.CREATOR);
        holds = new ArrayList<String>();
        parcel.readStringList(holds);
        recent = parcel.readString();
        // Passing Artist2's class loader lets the platform locate that class when it rebuilds the
        // nested object.
        artist = (Artist2) parcel.readParcelable(Artist2.class.getClassLoader());
        productCount = parcel.readString();
        typicalTrackId = parcel.readString();
        typicalTrackType = parcel.readString();
        typicalTrackAlbumId = parcel.readString();
        typicalTrackShortSound = parcel.readString();
        // commentExplanation and companyCd come last, matching their place at the end of
        // writeToParcel.
        commentExplanation = parcel.readString();
        companyCd = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        writeHashMap(parcel, link);
        parcel.writeString(id);
        writeHashMap(parcel, title);
        // writeStringList and writeTypedList accept null lists, so unset lists need no check
        // before writing.
        parcel.writeStringList(comment);
        parcel.writeTypedList(trials);
        parcel.writeTypedList(presents);
        parcel.writeStringList(holds);
        parcel.writeString(recent);
        parcel.writeParcelable(artist, flags);
        parcel.writeString(productCount);
        parcel.writeString(typicalTrackId);
        parcel.writeString(typicalTrackType);
        parcel.writeString(typicalTrackAlbumId);
        parcel.writeString(typicalTrackShortSound);
        parcel.writeString(commentExplanation);
        parcel.writeString(companyCd);
    }

}
