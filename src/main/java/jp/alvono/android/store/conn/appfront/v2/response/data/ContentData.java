/*
 * Holds one content item read from a contentData XML element and lets it travel between Android
 * components as a Parcelable. parse walks pull-parser events and remembers the latest start-tag
 * name, so the text event that follows can be stored in the matching string field. It hands
 * statuses and each trial element to their own parsers. The Parcel constructor and writeToParcel
 * must keep the same field order, because a Parcel carries values by position, not by name.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * コンテンツ情報。
 */
public class ContentData extends BaseResponseData implements Parcelable {
    /**
     * ログ用タグ
     */
    private static final String TAG = "ContentData";
    /**
     * コンテンツデータ開始タグ
     */
    private static final String XML_TAG_CONTENT_DATA = "contentData";
    /**
     * 商品ID
     */
    private static final String XML_TAG_PRODUCT_ID = "productId";
    /**
     * アルバムID
     */
    private static final String XML_TAG_ALBUM_ID = "albumId";
    /**
     * 商品形態
     */
    private static final String XML_TAG_TYPE = "type";
    /**
     * 楽曲ID
     */
    private static final String XML_TAG_MUSIC_ID = "musicId";
    /**
     * アルバムのジャケット写真
     */
    private static final String XML_TAG_PHOTO_URL = "photoUrl";
    /**
     * 楽曲リストURL
     */
    private static final String XML_TAG_TRACKS_URL = "tracksUrl";
    /**
     * 楽曲リスト詳細URL
     */
    private static final String XML_TAG_DETAIL_URL = "detailUrl";
    /**
     * アルバムタイトル
     */
    private static final String XML_TAG_TITLE = "title";
    /**
     * アーティストID
     */
    private static final String XML_TAG_ARTIST_ID = "artistId";
    /**
     * アーティスト名
     */
    private static final String XML_TAG_ARTIST_NAME = "artistName";
    /**
     * 楽曲単価
     */
    private static final String XML_TAG_PRICE = "price";
    /**
     * トラック数
     */
    private static final String XML_TAG_TRACK_COUNT = "trackCount";
    /**
     * タイアップ情報
     */
    private static final String XML_TAG_TIEUP = "tieUp";
    /**
     * 総再生時間
     */
    private static final String XML_TAG_PLAY_TIME = "playTime";
    /**
     * 商品アピールテキスト
     */
    private static final String XML_TAG_PR_TEXT = "prText";
    /**
     * ステータス情報開始タグ
     */
    private static final String XML_TAG_STATUSES = "statuses";
    /**
     * 試聴情報開始タグ
     */
    private static final String XML_TAG_TRIALS = "trial";
    /**
     * 試聴開始日
     */
    private static final String XML_TAG_OPEN_DATE = "openDate";
    /**
     * 試聴終了日
     */
    private static final String XML_TAG_CLOSE_DATE = "closeDate";

    /**
     * 商品ID
     */
    public String productId;
    /**
     * アルバムID
     */
    public String albumId;
    /**
     * 商品形態
     */
    public String type;
    /**
     * 楽曲ID
     */
    public String musicId;
    /**
     * アルバムのジャケット写真
     */
    public String photo_url;
    /**
     * 楽曲リストURL
     */
    public String tracks_url;
    /**
     * 楽曲リスト詳細URL
     */
    public String detail_url;
    /**
     * アルバムタイトル
     */
    public String title;
    /**
     * アーティストID
     */
    public String artistId;
    /**
     * アーティスト名
     */
    public String artistName;
    /**
     * 楽曲単価
     */
    public String price;
    /**
     * トラック数
     */
    public String trackCount;
    /**
     * タイアップ情報
     */
    public String tieup;
    /**
     * 総再生時間
     */
    public String playTime;
    /**
     *商品アピールテキスト
     */
    public String prText;
    /**
     * ステータス情報
     */
    public Statuses statuses;
    /**
     * 試聴情報
     */
    public ArrayList<Trial> trials;
    /**
     * 試聴開始日
     */
    public String openDate;
    /**
     * 試聴終了日
     */
    public String closeDate;

    /**
     * コンストラクタ
     */
    public ContentData() {
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts from the parser's current event instead of calling next first, so the caller must
        // leave the parser on or before the contentData start tag. That first START_TAG just
        // records a name that matches no field.
        int type = parser.getEventType();
        String currentTagName = "";
        // If END_DOCUMENT arrives before a closing contentData tag, the loop also ends, and
        // whatever fields were filled so far are kept.
        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type) {

                case XmlPullParser.START_TAG :
                    currentTagName = parser.getName();
                    // statuses is created only once, so a second statuses element is parsed into
                    // the same object. Statuses.parse reads from the same parser, so this loop
                    // skips whatever it consumed and resumes with next() once it returns.
                    if (XML_TAG_STATUSES.equals(currentTagName)) {
                        if (statuses == null) {
                            statuses = new Statuses();
                        }
                        statuses.parse(parser);
                    } else if (XML_TAG_TRIALS.equals(currentTagName)) {
                        // Each trial element adds a new Trial, so trials keeps document order and
                        // stays null when no trial element appears.
                        if (trials == null) {
                            trials = new ArrayList<Trial>();
                        }
                        Trial t = new Trial();
                        t.parse(parser);
                        trials.add(t);
                    }
                    break;

                // Text is stored under the name set by the last start tag. Whitespace between
                // elements is ignored: after an end tag currentTagName is empty, and right after
                // the contentData start tag it matches no field. Example: for
                // <productId>P1</productId>, productId is recorded, the text P1 lands in
                // productId, and the end tag clears the name.
                case XmlPullParser.TEXT :
                        String text = parser.getText();
                        if (XML_TAG_PRODUCT_ID.equals(currentTagName)) {
                            productId = text;
                        } else if (XML_TAG_ALBUM_ID.equals(currentTagName)) {
                            albumId = text;
                        } else if (XML_TAG_TYPE.equals(currentTagName)) {
                            // this is required because the local event variable type shadows the
                            // field of the same name.
                            this.type = text;
                        } else if (XML_TAG_MUSIC_ID.equals(currentTagName)) {
                            musicId = text;
                        } else if (XML_TAG_PHOTO_URL.equals(currentTagName)) {
                            photo_url = text;
                        } else if (XML_TAG_TRACKS_URL.equals(currentTagName)) {
                            tracks_url = text;
                        } else if (XML_TAG_DETAIL_URL.equals(currentTagName)) {
                            detail_url = text;
                        } else if (XML_TAG_TITLE.equals(currentTagName)) {
                            title = text;
                        } else if (XML_TAG_ARTIST_ID.equals(currentTagName)) {
                            artistId = text;
                        } else if (XML_TAG_ARTIST_NAME.equals(currentTagName)) {
                            artistName = text;
                        } else if (XML_TAG_PRICE.equals(currentTagName)) {
                            price = text;
                        } else if (XML_TAG_TRACK_COUNT.equals(currentTagName)) {
                            trackCount = text;
                        } else if (XML_TAG_TIEUP.equals(currentTagName)) {
                            tieup = text;
                        } else if (XML_TAG_PLAY_TIME.equals(currentTagName)) {
                            playTime = text;
                        } else if (XML_TAG_PR_TEXT.equals(currentTagName)) {
                            prText = text;
                        } else if (XML_TAG_OPEN_DATE.equals(currentTagName)) {
                            openDate = text;
                        } else if (XML_TAG_CLOSE_DATE.equals(currentTagName)) {
                            closeDate = text;
                        }
                    break;

                case XmlPullParser.END_TAG :
                    // Returns on the closing contentData tag and leaves the parser on that end
                    // tag, so a caller's own loop can step past it with next().
                    currentTagName = parser.getName();
                    if (XML_TAG_CONTENT_DATA.equals(currentTagName)) {
                        // 対象データの終了
                        return;
                    }
                    // Clearing the name stops text that follows an end tag from overwriting the
                    // field just read.
                    currentTagName = "";
                    break;

                default:
                    break;
            }
            type = parser.next();
        }
    }


    @Override
    public int describeContents() {
        // 0 tells Android the parcel holds no file descriptors.
        return 0;
    }

    /**
     * 親子間通信用のインターフェース
     */
    public static final Parcelable.Creator<ContentData> CREATOR = new Creator<ContentData>() {
        public ContentData createFromParcel(Parcel parcel) {
            // Rebuilds the object through the private Parcel constructor, which reads fields in
            // the order writeToParcel wrote them.
            return new ContentData(parcel);
        }

        public ContentData[] newArray(int size) {
            return new ContentData[size];
        }

    };

    /**
     * プライベートコンストラクタ
     *
     * @param parcel
     * 受信データ
     */
    private ContentData(Parcel parcel) {
        // Reads must follow writeToParcel exactly: seventeen strings, then statuses, then the
        // trial list. A new field must be added at the same position in both methods, or every
        // later value shifts.
        productId = parcel.readString();
        albumId = parcel.readString();
        type = parcel.readString();
        musicId = parcel.readString();
        photo_url = parcel.readString();
        tracks_url = parcel.readString();
        detail_url = parcel.readString();
        title = parcel.readString();
        artistId = parcel.readString();
        artistName = parcel.readString();
        price = parcel.readString();
        trackCount = parcel.readString();
        tieup = parcel.readString();
        playTime = parcel.readString();
        prText = parcel.readString();
        openDate = parcel.readString();
        closeDate = parcel.readString();
        // Passing the class loader of Statuses lets the platform find that class when it rebuilds
        // the nested Parcelable.
        statuses = parcel.readParcelable(Statuses.class.getClassLoader());
        // trials is always a non-null list after unparceling, so a null trials on the writing side
        // comes back as an empty list.
        trials = new ArrayList<Trial>();
        parcel.readTypedList(trials, Trial.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(productId);
        parcel.writeString(albumId);
        parcel.writeString(type);
        parcel.writeString(musicId);
        parcel.writeString(photo_url);
        parcel.writeString(tracks_url);
        parcel.writeString(detail_url);
        parcel.writeString(title);
        parcel.writeString(artistId);
        parcel.writeString(artistName);
        parcel.writeString(price);
        parcel.writeString(trackCount);
        parcel.writeString(tieup);
        parcel.writeString(playTime);
        parcel.writeString(prText);
        parcel.writeString(openDate);
        parcel.writeString(closeDate);
        parcel.writeParcelable(statuses, flags);
        // writeTypedList writes each Trial through its own writeToParcel, and readTypedList
        // rebuilds each one with Trial.CREATOR.
        parcel.writeTypedList(trials);
    }
}
