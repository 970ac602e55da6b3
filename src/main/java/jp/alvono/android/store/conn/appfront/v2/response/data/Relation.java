/*
 * Holds one relation entry from an XML response, made up of an id, a tag name, a description, a
 * weight and an optional nested artist, and passes it between Android components as a Parcelable.
 * parse reads events until the closing relation element, storing child text in fields and handing
 * an artist element to Artist2.parse. The Parcel constructor reads the five fields in the order
 * writeToParcel writes them.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 関連タグレスポンスXMLデータ格納クラス
 */
public class Relation extends BaseResponseData implements Parcelable {

    // トレースタグ
    private static final String TAG = Relation.class.getSimpleName();

    // tag
    private static final String XML_TAG_RELATION = "relation";
    private static final String XML_TAG_ID = "id";
    private static final String XML_TAG_TAG_NAME = "tagName";
    private static final String XML_TAG_DESCRIPTION = "description";
    private static final String XML_TAG_WEIGHT = "weight";
    private static final String XML_TAG_ARTIST = "artist";

    // Relation
    public String artistId;
    public String tagName;
    public String description;
    public String weight;
    public Artist2 artist;

    public Relation() {
        super();
    }

    /**
     * 該当タグの解析
     *
     * @param   parser  : XmlPullParser
     */
    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        // This local variable shadows the tagName field, so the field is assigned through
        // this.tagName below.
        String tagName = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	// 終了タグチェック
        	if ((eventType == XmlPullParser.END_TAG) && (Relation.XML_TAG_RELATION.equals(parser.getName()))) {
        		// The closing relation tag is tested before the switch so that it ends parsing
        		// here.
        		return;
        	}
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    // Artist2.parse reads the artist's content from this same parser; the loop's
                    // next() then moves past wherever it stopped, and tagName stays artist until
                    // an end tag is seen.
                    if (XML_TAG_ARTIST.equals(tagName)) {
                    	artist = new Artist2();
                    	artist.parse(parser);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    tagName = "";
                    break;

                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    if (XML_TAG_ID.equals(tagName)) {
                    	// Text of the id element is stored as artistId.
                    	artistId = value;

                    } else if (XML_TAG_TAG_NAME.equals(tagName)) {
                    	// The this. prefix is required; without it the text would overwrite the
                    	// local element name instead of the field.
                    	this.tagName = value;

                    } else if (XML_TAG_DESCRIPTION.equals(tagName)) {
                    	description = value;

                    } else if (XML_TAG_WEIGHT.equals(tagName)) {
                    	weight = value;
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
		dest.writeString(artistId);
		dest.writeString(tagName);
		dest.writeString(description);
		dest.writeString(weight);
		// A null artist is written as null, and readParcelable reads it back as null.
		dest.writeParcelable(artist, flags);
    }

    private Relation(Parcel in) {
		artistId = in.readString();
		tagName = in.readString();
		description = in.readString();
		weight = in.readString();
		// Artist2's class loader lets readParcelable locate the Artist2 CREATOR.
		artist = in.readParcelable(Artist2.class.getClassLoader());
    }

    public static final Parcelable.Creator<Relation> CREATOR = new Parcelable.Creator<Relation>() {

        @Override
        public Relation createFromParcel(Parcel source) {
            return new Relation(source);
        }

        @Override
        public Relation[] newArray(int size) {
            return new Relation[size];
        }
    };
}
