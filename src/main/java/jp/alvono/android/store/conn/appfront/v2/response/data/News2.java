/*
 * Fills a news detail record from the text of child elements inside a detail element and passes it
 * between Android components as a Parcelable. parse walks XmlPullParser events from the current
 * position and remembers the last opened tag name. It stores text found under news_id, news_title,
 * description, artist_id, artist_name, image_url or public_datetime into the matching field, and
 * stops at the closing detail tag. writeToParcel and the private Parcel constructor used by
 * CREATOR share one seven-field order.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 新着情報詳細
 *
 */
public class News2 extends BaseResponseData implements Parcelable {
    /** TAG */
    private final static String TAG = News2.class.getSimpleName();

    /** XML_TAG_DETAIL */
    private final static String XML_TAG_DETAIL = "detail";

    /** XML_TAG_ID */
    private final static String XML_TAG_ID = "news_id";
    /** XML_TAG_TITLE */
    private final static String XML_TAG_TITLE = "news_title";
    /** XML_TAG_DESCRIPTION */
    private final static String XML_TAG_DESCRIPTION = "description";
    /** XML_TAG_ARTIST_ID */
    private final static String XML_TAG_ARTIST_ID = "artist_id";
    /** XML_TAG_ARTIST_NAME */
    private final static String XML_TAG_ARTIST_NAME = "artist_name";
    /** XML_TAG_IMAGE_URL */
    private final static String XML_TAG_IMAGE_URL = "image_url";
    /** XML_TAG_PUBLIC_DATETIME */
    private final static String XML_TAG_PUBLIC_DATETIME = "public_datetime";

    /** ID */
    public String id;
    /** タイトル */
    public String title;
    /** 説明*/
    public String description;
    /** アーティストID */
    public String artistId;
    /** アーティスト名 */
    public String artistName;
    /** イメージURL */
    public String imageUrl;
    /** 発行日時 */
    public String publicDatetime;

    /**
     * デフォルトコンストラクタ
     */
    public News2() {
        super();
    }

    @Override
    public int describeContents() {
        // Zero because only strings are written, never file descriptors.
        return 0;
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Begins at the parser's current event; text before the first recognised child tag is
        // dropped because tagName starts empty.
        int eventType = parser.getEventType();
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.END_TAG:
                // Leaves the parser on the closing detail tag for the caller; if that tag never
                // comes, the loop ends at END_DOCUMENT.
                if (XML_TAG_DETAIL.equals(parser.getName())) {
                    return;
                }
                // Reset so whitespace between a closing tag and the next tag is not stored into
                // the field of the element that just closed.
                tagName = "";
                break;
            case XmlPullParser.START_TAG:
                tagName = parser.getName();
                break;
            case XmlPullParser.TEXT:
                String tagValue = parser.getText();
                // A missing tag leaves its field null on a fresh instance, and a repeated tag
                // overwrites it, e.g. two news_title elements leave the second title.
                if (XML_TAG_ID.equals(tagName)) {
                    id = tagValue;
                } else if (XML_TAG_TITLE.equals(tagName)) {
                    title = tagValue;
                } else if (XML_TAG_ARTIST_ID.equals(tagName)) {
                    artistId = tagValue;
                } else if (XML_TAG_ARTIST_NAME.equals(tagName)) {
                    artistName = tagValue;
                } else if (XML_TAG_DESCRIPTION.equals(tagName)) {
                    description = tagValue;
                } else if (XML_TAG_IMAGE_URL.equals(tagName)) {
                    imageUrl = tagValue;
                } else if (XML_TAG_PUBLIC_DATETIME.equals(tagName)) {
                    publicDatetime = tagValue;
                }
                break;
            }
            eventType = parser.next();
        }
    }



    // Parcel用
    public static final Parcelable.Creator<News2> CREATOR = new Parcelable.Creator<News2>() {
        @Override
        public News2 createFromParcel(Parcel in) {
            // Android recreates instances through this public CREATOR, which hands the Parcel to
            // the private constructor.
            return new News2(in);
        }

        @Override
        public News2[] newArray(int size) {
            return new News2[size];
        }
    };


    /**
     * コンストラクタ
     * @param in
     */
    private News2(Parcel in) {
        // Order must mirror writeToParcel: id, title, artistId, artistName, description, imageUrl,
        // publicDatetime.
        id = in.readString();
        title = in.readString();
        artistId = in.readString();
        artistName = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        publicDatetime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(artistId);
        parcel.writeString(artistName);
        parcel.writeString(description);
        parcel.writeString(imageUrl);
        parcel.writeString(publicDatetime);
    }

}
