/*
 * Reads a PR banner's image URL, link URL, open date and close date from the text of child
 * elements of a prBanner element, and carries them across Android Parcels together with priority.
 * parse remembers the last opened tag name, assigns each text event by that name, and returns at
 * the closing prBanner tag. writeToParcel and the private Parcel constructor behind CREATOR handle
 * the five strings in one shared order.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * PRバナー情報
 *
 */
public class PrBanner extends BaseResponseData implements Parcelable{
	/** TAG */
    private final static String TAG = PrBanner.class.getSimpleName();

    /** XML_TAG_PR_BANNER */
    private final static String XML_TAG_PR_BANNER = "prBanner";

    /** XML_TAG_IMG_URL */
    private final static String XML_TAG_IMG_URL = "imgUrl";
    /** XML_TAG_LINK_URL */
    private final static String XML_TAG_LINK_URL = "linkUrl";
    /** XML_TAG_OPEN_DATE */
    private final static String XML_TAG_OPEN_DATE = "openDate";
    /** XML_TAG_CLOSE_DATE */
    private final static String XML_TAG_CLOSE_DATE = "closeDate";

    /** 優先順位 */
    public String priority;
    /** 画像URL */
    public String imgUrl;
    /** リンクURL */
    public String linkUrl;
    /** 公開日 */
    public String openDate;
    /** 終了日 */
    public String closeDate;

    /**
     * デフォルトコンストラクタ
     */
    public PrBanner() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at the parser's current event, so the caller positions it at or inside prBanner;
        // leaving on the closing tag lets the caller continue from there.
        int eventType = parser.getEventType();
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.END_TAG:
                if (XML_TAG_PR_BANNER.equals(parser.getName())) {
                    return;
                }
                // Reset so indentation text after a closing child tag is not stored into that
                // child's field.
                tagName = "";
                break;
            case XmlPullParser.START_TAG:
                tagName = parser.getName();
                break;
            case XmlPullParser.TEXT:
                String tagValue = parser.getText();
                // Values stay raw strings, e.g. an openDate is kept exactly as written with no
                // date parsing; a repeated tag keeps its last text.
                if (XML_TAG_IMG_URL.equals(tagName)) {
                	imgUrl = tagValue;
				} else if (XML_TAG_LINK_URL.equals(tagName)) {
					linkUrl = tagValue;
				} else if (XML_TAG_OPEN_DATE.equals(tagName)) {
					openDate = tagValue;
				} else if (XML_TAG_CLOSE_DATE.equals(tagName)) {
					closeDate = tagValue;
				}
                break;
            }
            eventType = parser.next();
        }
    }


    // Parcel用
    public static final Parcelable.Creator<PrBanner> CREATOR = new Parcelable.Creator<PrBanner>() {
        @Override
        public PrBanner createFromParcel(Parcel in) {
            // Android recreates banners through this public CREATOR, which delegates to the
            // private constructor.
            return new PrBanner(in);
        }

        @Override
        public PrBanner[] newArray(int size) {
            return new PrBanner[size];
        }
    };


    /**
     * コンストラクタ
     * @param in
     */
    private PrBanner(Parcel in) {
        // Must follow writeToParcel's order: priority, imgUrl, linkUrl, openDate, closeDate.
        priority = in.readString();
        imgUrl = in.readString();
        linkUrl = in.readString();
        openDate = in.readString();
        closeDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(priority);
        parcel.writeString(imgUrl);
        parcel.writeString(linkUrl);
        parcel.writeString(openDate);
        parcel.writeString(closeDate);
    }

}
