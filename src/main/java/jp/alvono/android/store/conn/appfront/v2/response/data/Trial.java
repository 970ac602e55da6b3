/*
 * Holds one trial entry read from a trial element. It keeps the element's type and quality
 * attributes, a rel-to-href map built from its link children, and the text of its playTime child.
 * parse expects the parser on the trial start tag, which Track2 provides by calling it right after
 * seeing that tag. parse returns on the closing trial tag. The class is Parcelable so that Track2
 * can write its trials as a typed list, and writeToParcel and the Parcel constructor share one
 * field order.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * サーバから返答があったクラウドフロントのデータを保持します.
 */
public class Trial extends BaseResponseData implements Parcelable {

    private static final String TAG = "Trial";

    /**
     * MUSIC_128 and VIDEO_128 are both "128", so quality alone cannot tell a music trial from a
     * video one, and type must be checked as well.
     */
    public static final String MUSIC_128 = "128";

    public static final String MUSIC_320 = "320";

    public static final String MUSIC_HIRES = "HIRES";

    public static final String VIDEO_128 = "128";

    public static final String VIDEO_64 = "64";

    private static final String XML_ATTR_REL = "rel";

    private static final String XML_ATTR_HREF = "href";

    private static final String XML_ATTR_TYPE = "type";

    private static final String XML_ATTR_QUALITY = "quality";

    private static final String XML_TAG_LINK = "link";

    private static final String XML_TAG_PLAY_TIME = "playTime";

    private static final String XML_TAG_TRIAL = "trial";

    /** トライアルの種別. */
    public String type;

    /**
     * トライアルの品質.<br>
     * MUSICは128 or 320 or HIRES<br>
     * VIDEOは64 or 128<br>
     */
    public String quality;

    /** リンク情報. */
    public HashMap<String, String> link;

    /** トライアルの再生時間. */
    public String playTime;

    /** コンストラクタ. */
    public Trial() {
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
                // Attributes can only be read on the start tag. This branch is reached only
                // because parse begins on the trial tag itself; if parse started after that tag,
                // type and quality would stay null.
                if (XML_TAG_TRIAL.equals(tagName)) {
                    type = parser.getAttributeValue(null, XML_ATTR_TYPE);
                    quality = parser.getAttributeValue(null, XML_ATTR_QUALITY);
                } else if (XML_TAG_LINK.equals(tagName)) {
                    if (link == null) {
                        link = new HashMap<String, String>();
                    }
                    // Keyed by rel, so a repeated rel keeps only the later href.
                    link.put(parser.getAttributeValue(null, XML_ATTR_REL),
                            parser.getAttributeValue(null, XML_ATTR_HREF));
                }
                break;
            case XmlPullParser.END_TAG:
                tagName = parser.getName();
                // Only the trial end tag returns, so link children, which close with their own
                // tags, do not end parsing.
                if (XML_TAG_TRIAL.equals(tagName)) {
                    return;
                }
                // Clearing the name keeps whitespace after a closing link from being taken as
                // playTime.
                tagName = "";
                break;
            case XmlPullParser.TEXT:
                String text = parser.getText();
                if (XML_TAG_PLAY_TIME.equals(tagName)) {
                    playTime = text;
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
        return 0;
    }

    /**
     * コンストラクタ.
     *
     * @param src Parcel
     */
    private Trial(Parcel src) {
        // The order must match writeToParcel: type, quality, link, playTime. link is never null
        // after this, because readHashMap returns an empty map at worst.
        type = src.readString();
        quality = src.readString();
        link = readHashMap(src);
        playTime = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(quality);
        // A null link is written as an empty Bundle, which keeps playTime at the position the
        // constructor expects.
        writeHashMap(dest, link);
        dest.writeString(playTime);
    }

    /** Parcelableを生成するオブジェクト. */
    public static final Creator<Trial> CREATOR = new Creator<Trial>() {
        @Override
        public Trial createFromParcel(Parcel src) {
            return new Trial(src);
        }

        @Override
        public Trial[] newArray(int size) {
            return new Trial[size];
        }
    };
}
