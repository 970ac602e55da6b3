/*
 * Reads one present element into public strings and moves them across Android Parcels. parse takes
 * id, from, to and photoUrl from attributes of the present start tag, and the present message from
 * text directly inside that element, then returns at the closing present tag. writeToParcel and
 * the private Parcel constructor used by CREATOR keep the same five-field order.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * プレゼント情報
 */
public class Present extends BaseResponseData implements Parcelable{
    /** TAG */
    private final static String TAG = Present.class.getSimpleName();
    /** タグ */
    private final static String XML_TAG_PRESENT = "present";
    /** ID */
    private final static String XML_ATTR_ID = "id";
    /** 画像URL */
    private final static String XML_ATTR_PHOTO_URL = "photoUrl";
    /** プレゼント者 */
    private final static String XML_ATTR_FROM = "from";
    /** 贈り先 */
    private final static String XML_ATTR_TO = "to";

    /** ID */
    public String id;
    /** プレゼント者 */
    public String from;
    /** 贈り先 */
    public String to;
    /** 画像URL */
    public String photoUrl;
    /** プレゼント文書 */
    public String present;

    /**
     * デフォルトコンストラクタ
     */
    public Present() {
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at the parser's current event, so the caller positions the parser on the present
        // start tag or the attributes are missed.
        int eventType   = parser.getEventType();
        String tagName  = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    if(XML_TAG_PRESENT.equals(tagName)){
                        // getAttributeValue yields null for a missing attribute, leaving that
                        // field null.
                        id          = parser.getAttributeValue(null, XML_ATTR_ID);
                        from        = parser.getAttributeValue(null, XML_ATTR_FROM);
                        to          = parser.getAttributeValue(null, XML_ATTR_TO);
                        photoUrl    = parser.getAttributeValue(null, XML_ATTR_PHOTO_URL);
                    }
                    break;
                case XmlPullParser.TEXT:
                    String tagValue = parser.getText();
                    // Only text while present is the last opened tag is kept; text inside or after
                    // a nested child is skipped because tagName then names the child or is empty.
                    if(XML_TAG_PRESENT.equals(tagName)){
                        present    = tagValue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Leaves the parser on the closing present tag for the caller.
                    if (XML_TAG_PRESENT.equals(parser.getName())) {
                        return;
                    }
                    tagName = "";
                    break;
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match writeToParcel's order: id, from, to, photoUrl, present.
     */
    private Present(Parcel in) {
        id          = in.readString();
        from        = in.readString();
        to          = in.readString();
        photoUrl    = in.readString();
        present     = in.readString();
    }

    public static final Parcelable.Creator<Present> CREATOR = new Parcelable.Creator<Present>() {
        @Override
        public Present createFromParcel(Parcel in) {
            return new Present(in);
        }

        @Override
        public Present[] newArray(int size) {
            return new Present[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeString(id);
        out.writeString(from);
        out.writeString(to);
        out.writeString(photoUrl);
        out.writeString(present);
    }
}
