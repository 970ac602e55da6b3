/*
 * Reads a PR text entry from a prText element: the display text, link URL, open date, close date
 * and transition flag come from the text of child elements. The entry is carried across Android
 * Parcels along with priority. parse assigns each text event by the last opened tag name and
 * returns at the closing prText tag. writeToParcel and the private Parcel constructor reached
 * through CREATOR share one six-field order.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * PRテキスト情報
 *
 */
public class PrText extends BaseResponseData implements Parcelable{
	/** TAG */
    private final static String TAG = PrText.class.getSimpleName();

    /** XML_TAG_PR_TEXT */
    private final static String XML_TAG_PR_TEXT = "prText";

    /** XML_TAG_DISPLAY_TEXT */
    private final static String XML_TAG_DISPLAY_TEXT = "displayText";
    /** XML_TAG_LINK_URL */
    private final static String XML_TAG_LINK_URL = "linkUrl";
    /** XML_TAG_OPEN_DATE */
    private final static String XML_TAG_OPEN_DATE = "openDate";
    /** XML_TAG_CLOSE_DATE */
    private final static String XML_TAG_CLOSE_DATE = "closeDate";
    /** XML_TAG_TRANSITION_FLAG */
    private final static String XML_TAG_TRANSITION_FLAG = "transitionFlg";

    /** 優先順位 */
    public String priority;
    /** 表示テキスト */
    public String display_text;
    /** リンクURL */
    public String linkUrl;
    /** 公開日 */
    public String openDate;
    /** 終了日 */
    public String closeDate;
    /** トランジションフラグ */
    public String transitionFlg;

    /**
     * デフォルトコンストラクタ
     */
    public PrText() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Begins at the parser's current event; text seen while no recognised child is open is
        // ignored.
        int eventType = parser.getEventType();
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.END_TAG:
                // Returning leaves the parser on the closing prText tag; without it, the loop runs
                // to END_DOCUMENT.
                if (XML_TAG_PR_TEXT.equals(parser.getName())) {
                    return;
                }
                // Cleared so whitespace after a closing child tag does not overwrite the value
                // just read.
                tagName = "";
                break;
            case XmlPullParser.START_TAG:
                tagName = parser.getName();
                break;
            case XmlPullParser.TEXT:
                String tagValue = parser.getText();
                // transitionFlg is stored as the raw tag text, not converted to a boolean; a
                // repeated tag keeps its last text.
                if (XML_TAG_DISPLAY_TEXT.equals(tagName)) {
                	display_text = tagValue;
				} else if (XML_TAG_LINK_URL.equals(tagName)) {
					linkUrl = tagValue;
				} else if (XML_TAG_OPEN_DATE.equals(tagName)) {
					openDate = tagValue;
				} else if (XML_TAG_CLOSE_DATE.equals(tagName)) {
					closeDate = tagValue;
				} else if (XML_TAG_TRANSITION_FLAG.equals(tagName)) {
					transitionFlg = tagValue;
				}
                break;
            }
            eventType = parser.next();
        }
    }


    // Parcel用
    public static final Parcelable.Creator<PrText> CREATOR = new Parcelable.Creator<PrText>() {
        @Override
        public PrText createFromParcel(Parcel in) {
            // Android rebuilds entries through this public CREATOR, which calls the private Parcel
            // constructor.
            return new PrText(in);
        }

        @Override
        public PrText[] newArray(int size) {
            return new PrText[size];
        }
    };


    /**
     * コンストラクタ
     * @param in
     */
    private PrText(Parcel in) {
        // Must follow writeToParcel's order: priority, display_text, linkUrl, openDate, closeDate,
        // transitionFlg.
        priority = in.readString();
        display_text = in.readString();
        linkUrl = in.readString();
        openDate = in.readString();
        closeDate = in.readString();
        transitionFlg = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(priority);
        parcel.writeString(display_text);
        parcel.writeString(linkUrl);
        parcel.writeString(openDate);
        parcel.writeString(closeDate);
        parcel.writeString(transitionFlg);
    }

}
