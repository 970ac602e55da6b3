/*
 * Holds four status values parsed from a statuses XML element, and passes them between Android
 * components as a Parcelable. parse reads events until the closing statuses tag and stores the
 * text of the NEW, LIMITED, KEEP and PREVILEGE child elements in the matching fields.
 * writeToParcel and the private Parcel constructor use the same field order.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ステータスレポンスXMLデータ格納クラス
 */
public class Statuses extends BaseResponseData implements Parcelable {

    // トレースタグ
    private static final String TAG = Statuses.class.getSimpleName();

    /** ステータス文字列 : statuses */
    private static final String XML_TAG_PR_STATUSES = "statuses";

    /** ステータス文字列 : NEW */
    private static final String XML_TAG_STATUS_NEW = "NEW";
    /** ステータス文字列 : LIMITED */
    private static final String XML_TAG_STATUS_LIMITED = "LIMITED";
    /** ステータス文字列 : KEEP */
    private static final String XML_TAG_STATUS_KEEP = "KEEP";
    /** ステータス文字列 : PREVILEGE */
    private static final String XML_TAG_STATUS_PREVILEGE = "PREVILEGE";

    /**
     * Text of the NEW element; it stays null if that element is absent. Element names are matched
     * case-sensitively by equals, so a child named new in lower case is ignored.
     */
    public String mNew;
    public String mLimited;
    public String mKeep;
    public String mPrevilege;

    public Statuses() {
        super();
    }

    /**
     * 該当タグの解析
     *
     * @param  parser  : XmlPullParser
     */
    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at the current event, so the caller must place the parser within statuses; the
        // loop ends at the closing statuses tag or at the end of the document.
        int eventType = parser.getEventType();
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	// 終了タグチェック
        	if ((eventType == XmlPullParser.END_TAG) && (Statuses.XML_TAG_PR_STATUSES.equals(parser.getName()))) {
        		// The closing statuses tag is tested before the switch so that it returns
        		// immediately.
        		return;
        	}
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    // Resetting tagName stops whitespace after a closed element from replacing
                    // that element's stored value.
                    tagName = "";
                    break;

                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    // Each field keeps the last text seen for its element, so a repeated element
                    // overwrites the earlier value.
                    if (XML_TAG_STATUS_NEW.equals(tagName)) {
                    	mNew = value;

                    } else if (XML_TAG_STATUS_LIMITED.equals(tagName)) {
                    	mLimited = value;

                    } else if (XML_TAG_STATUS_KEEP.equals(tagName)) {
                    	mKeep = value;

                    } else if (XML_TAG_STATUS_PREVILEGE.equals(tagName)) {
                    	mPrevilege = value;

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
		// Must mirror the Parcel constructor's read order.
		dest.writeString(mNew);
		dest.writeString(mLimited);
		dest.writeString(mKeep);
		dest.writeString(mPrevilege);
    }

    private Statuses(Parcel in) {
		mNew = in.readString();
		mLimited = in.readString();
		mKeep = in.readString();
		mPrevilege = in.readString();
    }

    /**
     * Used by Android to rebuild Statuses instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Statuses> CREATOR = new Parcelable.Creator<Statuses>() {

        @Override
        public Statuses createFromParcel(Parcel source) {
            return new Statuses(source);
        }

        @Override
        public Statuses[] newArray(int size) {
            return new Statuses[size];
        }
    };
}
