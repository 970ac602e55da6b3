/*
 * Reads one musicfile element from an XmlPullParser into public string fields and carries those
 * fields across Android Parcels. parse takes type, quality, bit, rate and carrier from attributes
 * of the musicfile start tag. It takes id, size and playTime from the text of child elements,
 * remembering the last opened tag name so each text event lands in the matching field.
 * writeToParcel and the private Parcel constructor reached through CREATOR must handle the eight
 * strings in one shared order.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Any field may be null after parse, since getAttributeValue returns null for a missing attribute
 * and unseen child tags leave their field untouched. The public TYPE_, CARRIER_ and QUALITY_
 * constants are values callers can compare the fields against; parse stores the raw text as given.
 */
public class MusicFile extends BaseResponseData implements Parcelable{
    /** TAG */
    private final static String TAG = MusicFile.class.getSimpleName();
    /** XML_TAG_MUSICFILE*/
    private final static String XML_TAG_MUSICFILE = "musicfile";
    /** XML_TAG_ID */
    private final static String XML_TAG_ID = "id";
    /** XML_TAG_SIZE */
    private final static String XML_TAG_SIZE ="size";
    /** XML_TAG_PLAY_TIME */
    private final static String XML_TAG_PLAY_TIME = "playTime";
    /** XML_ATTR_TYPE */
    private final static String XML_ATTR_TYPE = "type";
    /** XML_ATTR_QUALITY */
    private final static String XML_ATTR_QUALITY = "quality";
    /** XML_ATTR_RATE */
    private final static String XML_ATTR_RATE = "rate";
    /** XML_ATTR_BIT */
    private final static String XML_ATTR_BIT = "bit";
    /** XML_ATTR_CARRIER */
    private final static String XML_ATTR_CARRIER = "carrier";

    /** TYPE_SINGLE */
    public final static String TYPE_SINGLE = "SINGLE";
    /** TYPE_HIRES_SINGLE */
    public final static String TYPE_HIRES_SINGLE = "HIRES_SINGLE";
    /** TYPE_VOICE */
    public final static String TYPE_VOICE = "VOICE";
    /** TYPE_VIDEO */
    public final static String TYPE_VIDEO = "VIDEO";
    /** TYPE_RINGTONE */
    public final static String TYPE_RINGTONE = "RINGTONE";
    /** TYPE_RBT */
    public final static String TYPE_RBT = "RBT";
    /** CARRIER_DOCOMO */
    public final static String CARRIER_DOCOMO = "DOCOMO";
    /** QUALITY_HIRES */
    public final static String QUALITY_HIRES = "HIRES";

    /** タイプ */
    public String type;
    /** ID */
    public String id;
    /** サイズ */
    public String size;
    /** 再生時間 */
    public String playTime;
    /** クォリティ */
    public String quality;
    /** ビットレート */
    public String bit;
    /** サンプリングレート */
    public String rate;
    /** 携帯キャリア */
    public String carrier;

    /**
     * デフォルトコンストラクタ
     */
    public MusicFile() {
        super();
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts from the parser's current event, so the caller must position the parser on the
        // musicfile start tag or its attributes are never read.
        int eventType = parser.getEventType();
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                tagName = parser.getName();
                if (XML_TAG_MUSICFILE.equals(tagName)) {
                    type = parser.getAttributeValue(null, XML_ATTR_TYPE);
                    quality = parser.getAttributeValue(null, XML_ATTR_QUALITY);
                    bit = parser.getAttributeValue(null, XML_ATTR_BIT);
                    rate = parser.getAttributeValue(null, XML_ATTR_RATE);
                    carrier = parser.getAttributeValue(null, XML_ATTR_CARRIER);
                }
                break;
            case XmlPullParser.TEXT:
                String tagValue = parser.getText();

                // Text is kept as raw strings, e.g. <size>1024</size> sets size to "1024" without
                // numeric parsing; text under any other tag is ignored.
                if (XML_TAG_SIZE.equals(tagName)) {
                    size = tagValue;
                } else if (XML_TAG_PLAY_TIME.equals(tagName)) {
                    playTime = tagValue;
                } else if (XML_TAG_ID.equals(tagName)) {
                    id = tagValue;
                }
                break;
            case XmlPullParser.END_TAG:
                // Returning leaves the parser on the closing musicfile tag so the caller can
                // continue from there; without that tag the loop runs to END_DOCUMENT.
                if (XML_TAG_MUSICFILE.equals(parser.getName())) {
                    return;
                }
                // Cleared so whitespace text after a closing child tag is not written over that
                // child's field.
                tagName = "";

                break;
            }
            eventType = parser.next();
        }
    }

    // Parcel用
    public static final Parcelable.Creator<MusicFile> CREATOR = new Parcelable.Creator<MusicFile>() {
        @Override
        public MusicFile createFromParcel(Parcel in) {
            // Android rebuilds instances through the public CREATOR field, which delegates to the
            // private Parcel constructor.
            return new MusicFile(in);
        }

        @Override
        public MusicFile[] newArray(int size) {
            return new MusicFile[size];
        }
    };


    /**
     * コンストラクタ
     * @param in
     */
    private MusicFile(Parcel in) {
        // Must read in exactly writeToParcel's order (type, quality, size, playTime, id, bit,
        // rate, carrier); changing one side alone shifts every later field into the wrong member.
        type = in.readString();
        quality = in.readString();
        size = in.readString();
        playTime = in.readString();
        id = in.readString();
        bit = in.readString();
        rate = in.readString();
        carrier = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(type);
        parcel.writeString(quality);
        parcel.writeString(size);
        parcel.writeString(playTime);
        parcel.writeString(id);
        parcel.writeString(bit);
        parcel.writeString(rate);
        parcel.writeString(carrier);
    }

}
