/*
 * Holds one special entry parsed from an XML response, with display text, a link URL, open and
 * close dates and a transition flag, and passes it between Android components as a Parcelable.
 * parse reads pull-parser events until the closing special element and copies the text of each
 * known child into a String field as received. writeToParcel and the private Parcel constructor
 * handle the same six fields in the same order.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * スペシャルレポンスXMLデータ格納クラス
 */
public class Special extends BaseResponseData implements Parcelable {

    // トレースタグ
    private static final String TAG = Special.class.getSimpleName();

    // Special
    private static final String XML_TAG_SPECIAL = "special";
    private static final String XML_TAG_DISPLAY_TEXT = "displayText";
    private static final String XML_TAG_LINK_URL = "linkUrl";
    private static final String XML_TAG_OPEN_DATE = "openDate";
    private static final String XML_TAG_CLOSE_DATE = "closeDate";
    private static final String XML_TAG_TRANSITION_FLAG = "transitionFlg";

    // Special
    public String priority;
    /**
     * Text of the displayText element.
     */
    public String display_text;
    public String linkUrl;
    public String openDate;
    public String closeDate;
    public String transitionFlg;

    public Special() {
        super();
    }

    /**
     * 該当タグの解析
     *
     * @param   parser  : XmlPullParser
     */
    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Begins at the parser's current event; parsing stops at the closing special tag or at the
        // end of the document.
        int eventType = parser.getEventType();
        // Element whose text the next TEXT event is stored under; it is emptied on each end tag so
        // whitespace after a closed element is ignored.
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	// 終了タグチェック
        	if ((eventType == XmlPullParser.END_TAG) && (Special.XML_TAG_SPECIAL.equals(parser.getName()))) {
        		// The closing special tag is tested ahead of the switch so that it ends parsing
        		// here.
        		return;
        	}
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    tagName = "";
                    break;

                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    // Dates and the flag are kept as raw strings; no parsing or validation happens
                    // here, and an element absent from the response leaves its field null.
                    if (XML_TAG_DISPLAY_TEXT.equals(tagName)) {
                    	display_text = value;

                    } else if (XML_TAG_LINK_URL.equals(tagName)) {
                    	linkUrl = value;

                    } else if (XML_TAG_OPEN_DATE.equals(tagName)) {
                    	openDate = value;

                    } else if (XML_TAG_CLOSE_DATE.equals(tagName)){
                    	closeDate = value;

                    }else if (XML_TAG_TRANSITION_FLAG.equals(tagName)){
                    	transitionFlg = value;

                    }
                    break;

                default:
            }

            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor, which reads the values back by position.
		dest.writeString(priority);
		dest.writeString(display_text);
		dest.writeString(linkUrl);
		dest.writeString(openDate);
		dest.writeString(closeDate);
		dest.writeString(transitionFlg);
    }

    private Special(Parcel in) {
		priority = in.readString();
		display_text = in.readString();
		linkUrl = in.readString();
		openDate = in.readString();
		closeDate = in.readString();
		transitionFlg = in.readString();
    }

    /**
     * Android calls CREATOR to rebuild Special instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Special> CREATOR = new Parcelable.Creator<Special>() {

        @Override
        public Special createFromParcel(Parcel source) {
            return new Special(source);
        }

        @Override
        public Special[] newArray(int size) {
            return new Special[size];
        }
    };
}
