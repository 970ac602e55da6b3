/*
 * Holds rating data parsed from an XML response, and passes it between Android components as a
 * Parcelable. parse reads pull-parser events until the closing rating element and copies the text
 * of each known child element into a String field unchanged; score, count and the rate fields get
 * no numeric conversion. writeToParcel and the private Parcel constructor write and read the nine
 * fields in the same order.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 評価レスポンスXMLデータ格納クラス
 */
public class Rating2 extends BaseResponseData implements Parcelable {

    // トレースタグ
    private static final String TAG = Rating2.class.getSimpleName();

    // tag
    private static final String XML_TAG_RATING = "rating";
    private static final String XML_TAG_PUBLIC = "public";
    private static final String XML_TAG_SCORE = "score";
    private static final String XML_TAG_COUNT = "count";
    private static final String XML_TAG_RATE5 = "rate5";
    private static final String XML_TAG_RATE4 = "rate4";
    private static final String XML_TAG_RATE3 = "rate3";
    private static final String XML_TAG_RATE2 = "rate2";
    private static final String XML_TAG_RATE1 = "rate1";
    private static final String XML_TAG_UPDATE_DATE = "updateDate";

    // Rating
    public String publicFlag;
    public String score;
    public String count;
    public String rate5;
    public String rate4;
    public String rate3;
    public String rate2;
    public String rate1;
    public String updateDate;

    public Rating2() {
        super();
    }

    /**
     * 該当タグの解析
     *
     * @param   parser  : XmlPullParser
     */
    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts from the parser's current event, so the caller must position it within the rating
        // element; parsing ends at the closing rating tag or at the end of the document.
        int eventType = parser.getEventType();
        // Name of the element whose text the next TEXT event belongs to; it is reset to empty on
        // each end tag so whitespace between elements is not stored.
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	// 終了タグチェック
        	if ((eventType == XmlPullParser.END_TAG) && (Rating2.XML_TAG_RATING.equals(parser.getName()))) {
        		// The closing rating tag is tested before the switch so that it returns here
        		// instead of only clearing tagName.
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
                    // Only text directly inside one of the listed elements is kept; if an
                    // element's text arrives as several TEXT events, tagName is unchanged between
                    // them and the last one wins.
                    String value = parser.getText();
                    if (XML_TAG_PUBLIC.equals(tagName)) {
                    	publicFlag = value;

                    } else if (XML_TAG_SCORE.equals(tagName)) {
                    	score = value;

                    } else if (XML_TAG_COUNT.equals(tagName)) {
                    	count = value;

                    } else if (XML_TAG_RATE5.equals(tagName)) {
                    	rate5 = value;

                    } else if (XML_TAG_RATE4.equals(tagName)) {
                    	rate4 = value;

                    } else if (XML_TAG_RATE3.equals(tagName)) {
                    	rate3 = value;

                    } else if (XML_TAG_RATE2.equals(tagName)) {
                    	rate2 = value;

                    } else if (XML_TAG_RATE1.equals(tagName)) {
                    	rate1 = value;

                    } else if (XML_TAG_UPDATE_DATE.equals(tagName)) {
                    	updateDate = value;

                    }
		        	break;

                default:
            }

            // Advances after each event; a document with no closing rating tag runs on to
            // END_DOCUMENT.
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor, because Parcel values are read back by position.
		dest.writeString(publicFlag);
		dest.writeString(score);
		dest.writeString(count);
		dest.writeString(rate5);
		dest.writeString(rate4);
		dest.writeString(rate3);
		dest.writeString(rate2);
		dest.writeString(rate1);
		dest.writeString(updateDate);
    }

    private Rating2(Parcel in) {
		publicFlag = in.readString();
		score = in.readString();
		count = in.readString();
		rate5 = in.readString();
		rate4 = in.readString();
		rate3 = in.readString();
		rate2 = in.readString();
		rate1 = in.readString();
		updateDate = in.readString();
    }

    /**
     * Used by Android to recreate Rating2 instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Rating2> CREATOR = new Parcelable.Creator<Rating2>() {

        @Override
        public Rating2 createFromParcel(Parcel source) {
            return new Rating2(source);
        }

        @Override
        public Rating2[] newArray(int size) {
            return new Rating2[size];
        }
    };
}
