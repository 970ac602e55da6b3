/*
 * Holds one genre read from a genre XML element: its name, tab name, default text and the content
 * items inside it. It can carry all of these through a Parcel. parse keeps the last start-tag name
 * to route text into fields, and hands each contentData element to ContentData.parse, collecting
 * the results in document order. The Parcel constructor reads back in the order writeToParcel
 * writes.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ジャンル情報。
 */
public class Genre extends BaseResponseData implements Parcelable {
    /**
     * ログ用タグ
     */
    private static final String TAG = "Genre";
    /**
     * ジャンルタグ
     */
    private static final String XML_TAG_GERNE = "genre";
    /**
     * デフォルト
     */
    private static final String XML_TAG_DEFAULT = "default";
    /**
     * ジャンル名
     */
    private static final String XML_TAG_GERNE_NAME = "genreName";
    /**
     * タブ名
     */
    private static final String XML_TAG_TAB_NAME = "tabName";
    /**
     * コンテンツデータ開始タグ
     */
    private static final String XML_TAG_PUSH_CONTENT_DATA = "contentData";

    /**
     *ジャンル名
     */
    public String genreName;

    /**
     *タブ名
     */
    public String mTabName;

    /**
     *default
     */
    public String mDefault;

    /**
     * コンテンツ
     */
    public List<ContentData> contentDataList;

    /**
     * コンストラクタ
     */
    public Genre() {
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Works from the current event, so the parser must sit on or before the genre start tag
        // when this is called.
        int type = parser.getEventType();
        String currentTagName = "";
        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type) {

                case XmlPullParser.START_TAG :
                    currentTagName = parser.getName();
                    // ContentData.parse returns while the parser is on the closing contentData
                    // tag. The next() at the end of this loop moves past it, so genre fields that
                    // come after an item still parse.
                    if (XML_TAG_PUSH_CONTENT_DATA.equals(currentTagName)) {
                        if (contentDataList == null) {
                            contentDataList = new ArrayList<ContentData>();
                        }
                        ContentData c = new ContentData();
                        c.parse(parser);
                        contentDataList.add(c);
                        }
                    break;

                case XmlPullParser.TEXT :
                        String text = parser.getText();
                        // Only genreName, tabName and default text are kept. Any other text,
                        // including whitespace after end tags, falls through because
                        // currentTagName is empty or unmatched.
                        if (XML_TAG_GERNE_NAME.equals(currentTagName)) {
                            genreName = text;
                        } else if (XML_TAG_TAB_NAME.equals(currentTagName)) {
                            mTabName = text;
                        } else if (XML_TAG_DEFAULT.equals(currentTagName)) {
                            mDefault = text;
                        }
                    break;

                case XmlPullParser.END_TAG :
                    currentTagName = parser.getName();
                    // Stops at the closing genre tag. Other end tags clear the name so that
                    // following text is not assigned to the wrong field.
                    if (XML_TAG_GERNE.equals(currentTagName)) {
                        // 対象データの終了
                        return;
                    }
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
        return 0;
    }

    /**
     * 親子間通信用のインターフェース
     */
    public static final Parcelable.Creator<Genre> CREATOR = new Creator<Genre>() {
        public Genre createFromParcel(Parcel parcel) {
            return new Genre(parcel);
        }

        public Genre[] newArray(int size) {
            return new Genre[size];
        }

    };

    /**
     * プライベートコンストラクタ
     *
     * @param parcel
     * 受信データ
     */
    private Genre(Parcel parcel) {
        genreName = parcel.readString();
        mTabName = parcel.readString();
        mDefault = parcel.readString();
        // contentDataList is non-null after unparceling, and a null list written out comes back
        // empty. ContentData.CREATOR rebuilds each item.
        contentDataList = new ArrayList<ContentData>();
        parcel.readTypedList(contentDataList, ContentData.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(genreName);
        parcel.writeString(mTabName);
        parcel.writeString(mDefault);
        parcel.writeTypedList(contentDataList);
    }
}
