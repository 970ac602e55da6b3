/*
 * Holds a banner's image URL, link URL, open date and close date as raw strings. parse fills these
 * from an XML pull stream, and they are copied to and from a Parcel in the fixed order imgUrl,
 * linkUrl, openDate, closeDate.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Banner extends BaseResponseData implements Parcelable {

    private static final String XML_TAG_BANNER = "banner";
    
    private static final String XML_TAG_IMG_URL = "imgUrl";
    
    private static final String XML_TAG_LINK_URL = "linkUrl";
    
    private static final String XML_TAG_OPEN_DATE = "openDate";
    
    private static final String XML_TAG_CLOSE_DATE = "closeDate";
    
    /**
     * バナー画像URL
     */
    public String imgUrl;
    
    /**
     * リンクURL
     */
    public String linkUrl;
    
    /**
     * 開始日時
     */
    public String openDate;
    
    /**
     * 終了日時
     */
    public String closeDate;
    
    /**
     * タグ
     */
    private static final String TAG = "Banner";

    public Banner() {
        super();
    }

    /**
     * Processing starts at the parser's current event; each text event goes to the field named by
     * the most recently opened element, and the call returns on the closing banner tag or at the
     * end of the document.
     */
    @Override
    public void parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        String tag = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    break;

                case XmlPullParser.TEXT:
                    final String str = parser.getText();
                    if (XML_TAG_IMG_URL.equals(tag)) {
                    	imgUrl = str;
                    } else if (XML_TAG_LINK_URL.equals(tag)) {
                    	linkUrl = str;
                    } else if (XML_TAG_OPEN_DATE.equals(tag)) {
                    	openDate = str;
                    } else if (XML_TAG_CLOSE_DATE.equals(tag)) {
                    	closeDate = str;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Clearing tag stops whitespace after a closing element from overwriting that
                    // element's field.
                    tag = "";
                    if (XML_TAG_BANNER.equals(parser.getName())) {
                        return;
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
    	// The write order must match the Parcel constructor's read order, or the fields come back
    	// swapped.
    	out.writeString(imgUrl);
    	out.writeString(linkUrl);
    	out.writeString(openDate);
    	out.writeString(closeDate);

    }

    /**
     * Parcel変換パース用コンストラクタ
     * @param in Parcel
     */
    private Banner(final Parcel in) {
    	// Reads follow writeToParcel exactly: imgUrl, linkUrl, openDate, closeDate.
    	imgUrl = in.readString();
    	linkUrl = in.readString();
    	openDate = in.readString();
    	closeDate = in.readString();
    }

    /**
     * CREATOR.
     */
    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(final Parcel in) {
        	// Android calls this to rebuild a Banner from a Parcel produced by writeToParcel.
        	return new Banner(in);
        }

        @Override
        public Banner[] newArray(final int size) {
            return new Banner[size];
        }
    };
}
