/*
 * Builds an album record from an XML pull stream and carries it between Android components as a
 * Parcel. parse walks the events from the parser's current position up to the closing album tag.
 * It copies the text of simple child elements into string fields and gathers titles, prices,
 * discount prices and links into maps keyed by an attribute. It hands present, artist and
 * musicfile elements to those classes' own parse methods on the same parser. writeToParcel and the
 * private Parcel constructor, reached through CREATOR, must write and read the fields in one
 * identical order.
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
 * Every scalar value is kept as the raw element text, so counts, prices and dates are strings that
 * callers must convert; a field whose element never appears stays null, and parse creates each map
 * or list only when a matching element shows up.
 */
public class Album2 extends BaseResponseData implements Parcelable {

    /**
     * タグ：アルバム
     */
    private static final String XML_TAG_ALBUM = "album";

    /**
     * タグ：URLリンク
     */
    private static final String XML_TAG_LINK = "link";

    /**
     * タグ：アルバムID
     */
    private static final String XML_TAG_ID = "id";

    /**
     * タグ：ディスク枚数
     */
    private static final String XML_TAG_DISC_COUNT = "discCount";

    /**
     * タグ：音楽レーベル内部 アルバム番号
     */
    private static final String XML_TAG_LABEL_ALBUM_NUMBER = "labelAlbumNo";

    /**
     * タグ：アルバムタイトル
     */
    private static final String XML_TAG_TITLE = "title";

    /**
     * タグ：アーティスト名
     */
    private static final String XML_TAG_ARTIST_NAME = "artistName";

    /**
     * タグ：アルバム値段
     */
    private static final String XML_TAG_PRICE = "price";

    /**
     * タグ：アルバムセール値段
     */
    private static final String XML_TAG_DISCOUNT_PRICE = "discountPrice";

    /**
     * タグ：トラック数
     */
    private static final String XML_TAG_TRACK_COUNT = "trackCount";

    /**
     * タグ：プレゼントタイプ
     */
    private static final String XML_TAG_PRESENT = "present";

    /**
     * タグ：コメント
     */
    private static final String XML_TAG_COMMENT = "comment";

    /**
     * タグ：再生時間
     */
    private static final String XML_TAG_PLAY_TIME = "playTime";

    /**
     * タグ：リリース用固有番号
     */
    private static final String XML_TAG_STANDARD_NUMBER = "standardNo";

    /**
     * タグ：フォーワードロックのON/OFF
     */
    private static final String XML_TAG_FORWARD_LOCK = "forwardLock";

    /**
     * タグ：ショートサウンド（おまけコンテンツ)あり
     */
    private static final String XML_TAG_SHORT_SOUND = "shortSound";

    /**
     * タグ：新着マーク
     */
    private static final String XML_TAG_RECENT = "recent";

    /**
     * タグ：アルバム種別
     */
    private static final String XML_TAG_TYPE = "type";

    /**
     * タグ：アルバムアーティスト
     */
    private static final String XML_TAG_ARTIST = "artist";

    /**
     * タグ：音楽ファイル
     */
    private static final String XML_TAG_MUSIC_FILE = "musicfile";

    /**
     * タグ：著作権管理社ID
     */
    private static final String XML_TAG_COMPANY_CD = "companyCd";

    /**
     * タグ：楽曲カテゴリ情報
     */
    private static final String XML_TAG_CATEGORY = "category";

    /**
     * タグ：販売開始日時
     */
    private static final String XML_TAG_SAlES_DATE = "salesDate";

    /**
     * タグ：配信開始日時
     */
    private static final String XML_TAG_OPEN_DATE = "openDate";

    /**
     * アルバム種別リスト
     */
    public List<String> typeList = new ArrayList<String>();

    /**
     * URLリンクハッシュ
     */
    public HashMap<String, String> link;

    /**
     * アルバムID
     */
    public String id;

    /**
     * ディスク枚数
     */
    public String discCount;

    /**
     * 音楽レーベル内部 アルバム番号
     */
    public String labelAlbumNo;

    /**
     * アルバムタイトルハッシュ
     */
    public HashMap<String, String> title;

    /**
     * アーティスト名
     */
    public String artistName;

    /**
     * アルバム値段ハッシュ
     */
    public HashMap<String, String> price;

    /**
     * アルバムセール値段ハッシュ
     */
    public HashMap<String, String> discountPrice;

    /**
     * トラック数
     */
    public String trackCount;

    /**
     * プレゼントタイプ
     */
    public ArrayList<Present> presents;

    /**
     * コメント
     */
    public String comment;

    /**
     * 再生時間
     */
    public String playTime;

    /**
     * リリース用固有番号
     */
    public String standardNo;

    /**
     * フォーワードロック判定
     */
    public String forwardLock;

    /**
     * ショートサウンド（おまけコンテンツ)あり
     */
    public String shortSound;

    /**
     * 新着マーク
     */
    public String recent;

    /**
     * アルバム種別
     */
    public String type;

    /**
     * アルバムアーティスト
     */
    public Artist2 artist;

    /**
     * 音楽ファイルリスト
     */
    public ArrayList<MusicFile> musicfiles;

    /**
     * ファイルサイズ
     */
    public String size;

    /**
     * 著作権管理社ID
     */
    public String companyCd;

    /**
     * 楽曲カテゴリ情報
     */
    public String category;

    /**
     * 販売開始日時
     */
    public String salesDate;

    /**
     * 配信開始日時
     */
    public String openDate;

    // タグ
    private static final String TAG = "Album2";
    // XML属性
    private static final String XML_ATTR_REL = "rel";
    /**
     * For each link element, the href value is stored under the rel value as its key.
     */
    private static final String XML_ATTR_HREF = "href";
    private static final String XML_ATTR_LANG = "lang";
    private static final String XML_ATTR_TAX = "tax";

    /**
     * アルバム種別
     */
    public static final String TYPE_ALBUM = "ALBUM";

    /**
     * アルバム種別
     */
    public static final String TYPE_HIRES_ALBUM = "HIRES_ALBUM";

    /**
     * カテゴリ
     */
    public static final String CATEGORY_AUDIO = "AUDIO";

    /**
     * カテゴリ
     */
    public static final String CATEGORY_VIDEO = "VIDEO";

    /**
     * カテゴリ
     */
    public static final String CATEGORY_AUDIO_VIDEO = "AUDIO&VIDEO";

    /**
     * コンストラクタ
     */
    public Album2() {
        super();
    }

    /**
     * Processing starts with the parser's current event, so the caller may leave it on the album
     * start tag or earlier; the call returns with the parser still on the closing album tag, and
     * if that tag never comes it runs to the end of the document.
     */
    @Override
    public void parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        // XmlPullParser exposes attributes only on START_TAG, so lang, tax and discountTax carry
        // an attribute from a start tag to the text event that follows it.
        String lang = null;
        String tax = null;
        String discountTax = null;
        // tag names the element whose text is being read; starting empty means text before any
        // start tag matches no field.
        String tag = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    if (XML_TAG_LINK.equals(tag)) {
                        if (link == null) {
                            link = new HashMap<String, String>();
                        }
                        // A second link with the same rel replaces the first, and a link without a
                        // rel attribute is stored under a null key, which HashMap accepts.
                        link.put(parser.getAttributeValue(null, XML_ATTR_REL), parser.getAttributeValue(null, XML_ATTR_HREF));
                    } else if (XML_TAG_TITLE.equals(tag)) {
                        // lang is read afresh at every title start tag, so a title without a lang
                        // attribute gets null and its text is dropped at the text step.
                        lang = parser.getAttributeValue(null, XML_ATTR_LANG);
                    } else if (XML_TAG_PRICE.equals(tag)) {
                        tax = parser.getAttributeValue(null, XML_ATTR_TAX);
                    } else if (XML_TAG_DISCOUNT_PRICE.equals(tag)) {
                        discountTax = parser.getAttributeValue(null, XML_ATTR_TAX);
                    } else if (XML_TAG_PRESENT.equals(tag)) {
                        if (presents == null) {
                            presents = new ArrayList<Present>();
                        }
                        Present present = new Present();
                        // Present.parse receives the shared parser positioned on the present start
                        // tag; wherever it leaves the parser is where this loop resumes after
                        // next().
                        present.parse(parser);
                        presents.add(present);
                    } else if (XML_TAG_ARTIST.equals(tag)) {
                        // A later artist element replaces an earlier one; Artist2.parse reads up
                        // to the closing artist tag, so the artist's own id and other children
                        // never land in this album's fields.
                        artist = new Artist2();
                        artist.parse(parser);
                    } else if (XML_TAG_MUSIC_FILE.equals(tag)) {
                        if (musicfiles == null) {
                            musicfiles = new ArrayList<MusicFile>();
                        }
                        MusicFile musicFile = new MusicFile();
                        musicFile.parse(parser);
                        musicfiles.add(musicFile);
                    }
                    break;

                case XmlPullParser.TEXT:
                    // Text is matched against the element opened most recently; whitespace between
                    // elements matches nothing because tag is cleared on every end tag.
                    final String str = parser.getText();
                    if (XML_TAG_ID.equals(tag)) {
                        id = str;
                    } else if (XML_TAG_DISC_COUNT.equals(tag)) {
                        discCount = str;
                    } else if (XML_TAG_LABEL_ALBUM_NUMBER.equals(tag)) {
                        labelAlbumNo = str;
                    } else if (XML_TAG_TITLE.equals(tag)) {
                        if (title == null) {
                            title = new HashMap<String, String>();
                        }
                        // For example, a title with lang="ja" and text X adds ja=X; the map is
                        // created even when lang is missing, leaving it empty in that case.
                        if (lang != null) {
                            title.put(lang, str);
                        }
                    } else if (XML_TAG_ARTIST_NAME.equals(tag)) {
                        artistName = str;
                    } else if (XML_TAG_PRICE.equals(tag)) {
                        if (price == null) {
                            price = new HashMap<String, String>();
                        }
                        if (tax != null) {
                            // Price text is keyed by the tax attribute read at its start tag; for
                            // example, tax="in" with text 1000 gives price {in=1000}, and a second
                            // price with a different tax value adds a second entry.
                            price.put(tax, str);
                        }
                    } else if (XML_TAG_DISCOUNT_PRICE.equals(tag)) {
                        if (discountPrice == null) {
                            discountPrice = new HashMap<String, String>();
                        }
                        if (discountTax != null) {
                            // Discount prices use their own discountTax variable, so a price and a
                            // discount price with different tax attributes do not overwrite each
                            // other's key.
                            discountPrice.put(discountTax, str);
                        }
                    } else if (XML_TAG_TRACK_COUNT.equals(tag)) {
                        trackCount = str;
                    } else if (XML_TAG_COMMENT.equals(tag)) {
                        comment = str;
                    } else if (XML_TAG_PLAY_TIME.equals(tag)) {
                        playTime = str;
                    } else if (XML_TAG_STANDARD_NUMBER.equals(tag)) {
                        standardNo = str;
                    } else if (XML_TAG_FORWARD_LOCK.equals(tag)) {
                        forwardLock = str;
                    } else if (XML_TAG_SHORT_SOUND.equals(tag)) {
                        shortSound = str;
                    } else if (XML_TAG_RECENT.equals(tag)) {
                        recent = str;
                    } else if (XML_TAG_TYPE.equals(tag)) {
                        type = str;
                    } else if (XML_TAG_COMPANY_CD.equals(tag)) {
                        companyCd = str;
                    } else if (XML_TAG_CATEGORY.equals(tag)) {
                        category = str;
                    } else if (XML_TAG_SAlES_DATE.equals(tag)) {
                        salesDate = str;
                    } else if (XML_TAG_OPEN_DATE.equals(tag)) {
                        openDate = str;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Without this reset, the newline after a closing id tag would still match
                    // "id" and overwrite id with whitespace.
                    tag = "";
                    // Only an album end tag ends the call; end tags of any other element just fall
                    // through to next().
                    if (XML_TAG_ALBUM.equals(parser.getName())) {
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
        // The write order here must match the Parcel constructor field for field, so adding a
        // field means inserting its write and its read at the same position in both; size is never
        // set by parse and only keeps a value across a Parcel round trip.
        writeHashMap(out, link);
        out.writeString(id);
        out.writeString(discCount);
        out.writeString(labelAlbumNo);
        writeHashMap(out, title);
        out.writeString(artistName);
        writeHashMap(out, price);
        writeHashMap(out, discountPrice);
        out.writeString(trackCount);
        out.writeTypedList(presents);
        out.writeString(comment);
        out.writeString(playTime);
        out.writeString(standardNo);
        out.writeString(forwardLock);
        out.writeString(shortSound);
        out.writeString(recent);
        out.writeString(type);
        // The artist is nested as a Parcelable together with its own musics and albums, so the
        // parcel grows with the whole nested tree.
        out.writeParcelable(artist, flags);
        out.writeTypedList(musicfiles);
        out.writeString(size);
        out.writeString(companyCd);
        out.writeString(category);
        out.writeString(salesDate);
        out.writeString(openDate);
    }

    /**
     * Parcel変換パース用コンストラクタ
     * @param in Parcel
     */
    private Album2(final Parcel in) {
        // Reads follow writeToParcel exactly; a single missing or extra read shifts every later
        // field.
        link = readHashMap(in);
        id = in.readString();
        discCount = in.readString();
        labelAlbumNo = in.readString();
        title = readHashMap(in);
        artistName = in.readString();
        price = readHashMap(in);
        discountPrice = readHashMap(in);
        trackCount = in.readString();
        // New lists are always created before reading, so presents and musicfiles are never null
        // after unparceling, even when parse left them null.
        presents = new ArrayList<Present>();
        in.readTypedList(presents, Present.CREATOR);
        comment = in.readString();
        playTime = in.readString();
        standardNo = in.readString();
        forwardLock = in.readString();
        shortSound = in.readString();
        recent = in.readString();
        type = in.readString();
        // The Artist2 class loader is passed so that the nested artist can be rebuilt through its
        // CREATOR; the cast matches the type written by writeParcelable.
        artist = (Artist2)in.readParcelable(Artist2.class.getClassLoader());
        musicfiles = new ArrayList<MusicFile>();
        in.readTypedList(musicfiles, MusicFile.CREATOR);
        size = in.readString();
        companyCd = in.readString();
        category = in.readString();
        salesDate = in.readString();
        openDate = in.readString();
    }

    /**
     * CREATOR.
     */
    public static final Creator<Album2> CREATOR = new Creator<Album2>() {
        @Override
        public Album2 createFromParcel(final Parcel in) {
            // Android calls this to rebuild an Album2 from a Parcel produced by writeToParcel.
            return new Album2(in);
        }

        @Override
        public Album2[] newArray(final int size) {
            // The returned array holds only nulls and is sized for Parcel's array reads.
            return new Album2[size];
        }
    };
}
