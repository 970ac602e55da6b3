/*
 * Parses a news entry delimited by a detail element into twelve public string fields and moves it
 * between Android components as a Parcelable. parse follows XmlPullParser events from the current
 * position and remembers the last opened tag. Text under each recognised child tag is assigned to
 * its field: the news id, title, artist, description, image URL and publish time, plus category,
 * genre, related artist id and name, and song id. The loop returns at the closing detail tag.
 * writeToParcel and the private Parcel constructor behind CREATOR must keep the same field order.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 新着情報
 *
 */
public class NewsData extends BaseResponseData implements Parcelable{
    /** TAG */
    private final static String TAG = NewsData.class.getSimpleName();
    /** XML_TAG_DETAIL */
    private final static String XML_TAG_DETAIL = "detail";
    /** XML_TAG_ID */
    private final static String XML_TAG_ID = "news_id";
    /** XML_TAG_NEWS_TITLE */
    private final static String XML_TAG_NEWS_TITLE = "news_title";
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
    /** XML_TAG_CATEGORY */
    private static final String XML_TAG_CATEGORY = "category";
    /** XML_TAG_GENRE */
    private final static String XML_TAG_GENRE = "genre";
    /** XML_TAG_RELATIONAL_ARTIST_ID*/
    private final static String XML_TAG_RELATIONAL_ARTIST_ID = "relational_artist_id";
    /** XML_TAG_RELATIONAL_ARTIST_NAME */
    private final static String XML_TAG_RELATIONAL_ARTIST_NAME = "relational_artist_name";
    /** XML_TAG_SONG_ID */
    private final static String XML_TAG_SONG_ID = "song_id";
    /** 新着情報ID */
    public String newsId;
    /** 新着情報タイトル */
    public String newsTitle;
    /** アーティストID */
    public String artistId;
    /** アーティスト名 */
    public String artistName;
    /** 説明文 */
    public String description;
    /** イメージURL */
    public String imageUrl;
    /** 新着情報公開日 */
    public String publicDateTime;
    /** カテゴリ */
    public String category;
    /** ジャンル */
    public String genre;
    /** 関連アーティストID */
    public String relationalArtistId;
    /** 関連アーティスト名 */
    public String relationalArtistName;
    /** 楽曲ID */
    public String songId;

    /**
     * デフォルトコンストラクタ
     */
    public NewsData() {
        super();
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds strings only, with no file descriptors.
        return 0;
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts from whatever event the parser is on, so the caller positions it at or inside the
        // detail element; earlier text is ignored while tagName is empty.
        int eventType = parser.getEventType();
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.END_TAG:
                    // Returning here leaves the parser on the closing detail tag; without it,
                    // parsing continues to END_DOCUMENT and may absorb later matching tags.
                    if (XML_TAG_DETAIL.equals(parser.getName())) {
                        return;
                    }
                    // Cleared so the whitespace after a closing child tag does not overwrite that
                    // child's value.
                    tagName = "";
                    break;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    // getText is called only inside a matching branch, so unrecognised text such
                    // as indentation between tags is never read. A repeated tag keeps its last
                    // text, e.g. two genre elements leave the second genre.
                    if (XML_TAG_ID.equals(tagName)) {
                        newsId = parser.getText();
                    } else if (XML_TAG_NEWS_TITLE.equals(tagName)) {
                        newsTitle = parser.getText();
                    } else if (XML_TAG_ARTIST_ID.equals(tagName)) {
                        artistId = parser.getText();
                    } else if (XML_TAG_ARTIST_NAME.equals(tagName)) {
                        artistName = parser.getText();
                    } else if (XML_TAG_DESCRIPTION.equals(tagName)) {
                        description = parser.getText();
                    } else if (XML_TAG_IMAGE_URL.equals(tagName)) {
                        imageUrl = parser.getText();
                    } else if (XML_TAG_PUBLIC_DATETIME.equals(tagName)) {
                        publicDateTime = parser.getText();
                    } else if (XML_TAG_CATEGORY.equals(tagName)) {
                        category = parser.getText();
                    } else if (XML_TAG_GENRE.equals(tagName)) {
                        genre = parser.getText();
                    } else if (XML_TAG_RELATIONAL_ARTIST_ID.equals(tagName)) {
                        relationalArtistId = parser.getText();
                    } else if (XML_TAG_RELATIONAL_ARTIST_NAME.equals(tagName)) {
                        relationalArtistName = parser.getText();
                    } else if (XML_TAG_SONG_ID.equals(tagName)) {
                        songId = parser.getText();
                    }
                    break;
            }
            eventType = parser.next();
        }
    }



    // Parcel用
    public static final Parcelable.Creator<NewsData> CREATOR = new Parcelable.Creator<NewsData>() {
        @Override
        public NewsData createFromParcel(Parcel in) {
            // Android recreates instances through this public CREATOR; it hands the Parcel to the
            // private constructor.
            return new NewsData(in);
        }

        @Override
        public NewsData[] newArray(int size) {
            return new NewsData[size];
        }
    };


    /**
     * コンストラクタ
     * @param in
     */
    private NewsData(Parcel in) {
        // Reads in exactly writeToParcel's sequence, newsId first and songId last; inserting or
        // moving a field on only one side shifts every later value into the wrong member.
        newsId = in.readString();
        newsTitle = in.readString();
        artistId = in.readString();
        artistName = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        publicDateTime = in.readString();
        category = in.readString();
        genre = in.readString();
        relationalArtistId = in.readString();
        relationalArtistName = in.readString();
        songId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(newsId);
        parcel.writeString(newsTitle);
        parcel.writeString(artistId);
        parcel.writeString(artistName);
        parcel.writeString(description);
        parcel.writeString(imageUrl);
        parcel.writeString(publicDateTime);
        parcel.writeString(category);
        parcel.writeString(genre);
        parcel.writeString(relationalArtistId);
        parcel.writeString(relationalArtistName);
        parcel.writeString(songId);
    }

}
