/*
 * Holds one tab read from a tabName element: its name attribute becomes mTab and its text becomes
 * mTabName. For example, a tabName element with name "t1" and text "Top" gives mTab "t1" and
 * mTabName "Top". parse stops on the closing tabName tag, so it reads a single element starting
 * from the parser's current event. The Parcelable part writes the two strings, and the private
 * Parcel constructor reads them back in the same order for CREATOR.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * サーバから返答があったクラウドフロントのデータを保持します.
 */
public class TabInfo extends BaseResponseData implements Parcelable {

    private static final String TAG = "GenreInfo";

    private static final String XML_TAG_NAME = "name";

    private static final String XML_TAG_TAB_NAME = "tabName";

    /** タブID. */
    public String mTab;

    /** タブ名. */
    public String mTabName;

    /** コンストラクタ. */
    public TabInfo() {
    }

    /** パラメータを取得する. */
    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {

        int eventType = parser.getEventType();

        String tagName = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                tagName = parser.getName();
                // Attributes can only be read on the start tag, so mTab is taken here, while
                // mTabName waits for the TEXT event that follows.
                if (XML_TAG_TAB_NAME.equals(tagName)) {
                    mTab = parser.getAttributeValue(null, XML_TAG_NAME);
                }
                break;
            case XmlPullParser.END_TAG:
                tagName = parser.getName();
                // The tab's own element is both where the values come from and where parsing
                // stops, so parse returns right after its text has been read.
                if (XML_TAG_TAB_NAME.equals(tagName)) {
                    return;
                }
                tagName = "";
                break;
            case XmlPullParser.TEXT:
                String text = parser.getText();
                if (XML_TAG_TAB_NAME.equals(tagName)) {
                    mTabName = text;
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
        // Nothing special, such as a file descriptor, is written, so no content flags are
        // reported.
        return 0;
    }

    /**
     * コンストラクタ.
     *
     * @param src Parcel
     */
    private TabInfo(Parcel src) {
        // Must read in the same order that writeToParcel writes: mTabName first, then mTab.
        // Swapping either side would exchange the two values.
        mTabName = src.readString();
        mTab = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTabName);
        dest.writeString(mTab);
    }

    /** Parcelableを生成するオブジェクト. */
    public static final Creator<TabInfo> CREATOR = new Creator<TabInfo>() {
        @Override
        public TabInfo createFromParcel(Parcel src) {
            return new TabInfo(src);
        }

        @Override
        public TabInfo[] newArray(int size) {
            return new TabInfo[size];
        }
    };
}
