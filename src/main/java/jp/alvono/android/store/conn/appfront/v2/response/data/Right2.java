/*
 * Holds one purchase download rights entry parsed from an XML response, and passes it between
 * Android components as a Parcelable. parse walks pull-parser events until the closing right
 * element, storing child text in fields. It collects link, price and product price values into
 * maps keyed by an attribute, and hands track and album elements to Track2 and Album2. A price's
 * tax attribute is read on its start tag and used as the key when its text arrives. writeToParcel
 * and the private Parcel constructor must keep the same field order.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 購入ダウンロードチェックレスポンスXMLデータ格納クラス
 */
public class Right2 extends BaseResponseData implements Parcelable {

    // トレースタグ
    private static final String TAG = Right2.class.getSimpleName();

    // right
    private static final String XML_TAG_RIGHT = "right";
    private static final String XML_TAG_RIGHTS_NUMBER = "rightsNum";
    private static final String XML_TAG_ID = "id";
    private static final String XML_TAG_PURCHASE_TYPE = "purchaseType";
    private static final String XML_TAG_RIGHTS_OCCURS_DATE = "rightsOccursDate";
    private static final String XML_TAG_RIGHTS_STATUS = "rightsStatus";
    private static final String XML_TAG_SITE = "site";

    // リンク(フォーマット)
    private static final String XML_TAG_LINK = "link";
    private static final String XML_ATTR_REL = "rel";
    private static final String XML_ATTR_HREF = "href";

    // トラック
    private static final String XML_TAG_TRACK = "track";
    // アルバム
    private static final String XML_TAG_ALBUM = "album";

    // 価格・商品別価格
    private static final String XML_TAG_PRICE = "price";
    private static final String XML_TAG_PRODUCT_PRICE = "productPrice";

    private static final String XML_ATTR_TYPE = "type";
    private static final String XML_ATTR_TAX = "tax";

	// right
    public String rightsNum;
    public String id;
    public String idType;
    public String purchaseType;
    public String rightsOccursDate;
    public String rightsStatus;
    public String site;
    /**
     * Link hrefs keyed by rel; unlike in Purchase, a link without rel is stored under a null key.
     */
    public HashMap<String, String> link;
    /**
     * Price text keyed by the tax attribute, e.g. <price tax="t1">500</price> yields {t1=500}.
     */
    public HashMap<String, String> price;
    public HashMap<String, String> productPrice;

    // トラック
    public Track2 track;
    // アルバム
    public Album2 album;

    public Right2() {
        super();
    }

    /**
     * 該当タグの解析
     *
     * @param   parser  : XmlPullParser
     */
    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at the parser's current event, so the caller must position it within the right
        // element; parsing ends at the closing right tag or at the end of the document.
        int eventType = parser.getEventType();
        String tagName = "";
        // Tax attributes carried from a price or productPrice start tag to that element's TEXT
        // event.
        String tmpTax = null;
        String tmpRpTax = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	// 終了タグチェック
        	if ((eventType == XmlPullParser.END_TAG) && (Right2.XML_TAG_RIGHT.equals(parser.getName()))) {
        		// The closing right tag is tested before the switch so that it returns here rather
        		// than just clearing tagName.
        		return;
        	}
            switch (eventType) {
                case XmlPullParser.START_TAG:
                	tagName = parser.getName();
                	if (XML_TAG_LINK.equals(tagName)) {
						if (link == null) {
							link = new HashMap<String, String>();
						}
						// HashMap accepts null keys and values, so a missing rel or href is stored
						// as null; a repeated rel replaces the earlier href.
						link.put(parser.getAttributeValue(null, XML_ATTR_REL), parser.getAttributeValue(null, XML_ATTR_HREF));

					} else if (XML_TAG_ID.equals(tagName)) {
						// idType comes from the id start tag's type attribute; the id text itself
						// is stored in the TEXT branch.
						idType = parser.getAttributeValue(null, XML_ATTR_TYPE);

					} else if (XML_TAG_TRACK.equals(tagName)) {
						// Only one track is kept, so a second track element replaces the first;
						// Track2.parse reads the track's content from this parser, and the
						// following next() steps past the event it stops on.
						track = new Track2();
						track.parse(parser);

					} else if (XML_TAG_ALBUM.equals(tagName)) {
						album = new Album2();
						album.parse(parser);

					} else if (XML_TAG_PRICE.equals(tagName)) {
						// Overwritten on each price start tag; a price without tax sets this to
						// null, so its text is not stored.
						tmpTax = parser.getAttributeValue(null, XML_ATTR_TAX);

					} else if (XML_TAG_PRODUCT_PRICE.equals(tagName)) {
						tmpRpTax = parser.getAttributeValue(null, XML_ATTR_TAX);

					}
                    break;

                case XmlPullParser.END_TAG:
                    // Clearing tagName keeps whitespace text after a closed element from
                    // overwriting that element's field.
                    tagName = "";
                    break;

                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    if (XML_TAG_RIGHTS_NUMBER.equals(tagName)) {
                    	rightsNum = value;

                    } else if (XML_TAG_ID.equals(tagName)) {
                    	id = value;

                    } else if (XML_TAG_PURCHASE_TYPE.equals(tagName)) {
                    	purchaseType = value;

                    } else if (XML_TAG_RIGHTS_OCCURS_DATE.equals(tagName)) {
                    	rightsOccursDate = value;

                    } else if (XML_TAG_RIGHTS_STATUS.equals(tagName)) {
                    	rightsStatus = value;

                    } else if (XML_TAG_SITE.equals(tagName)){
                    	site = value;

                    } else if (XML_TAG_PRICE.equals(tagName)) {
						// The map exists once any price text is seen, even if no entry is added
						// because tmpTax is null.
						if (price == null) {
							price = new HashMap<String, String>();
						}
						if (tmpTax != null) {
							price.put(tmpTax, value);
						}

					} else  if (XML_TAG_PRODUCT_PRICE.equals(tagName)){
						if (productPrice == null) {
							productPrice = new HashMap<String, String>();
						}
						if (tmpRpTax != null) {
							productPrice.put(tmpRpTax, value);
						}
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
		// The write order must match the Parcel constructor: link first, then the strings, the two
		// price maps, and finally track and album.
		writeHashMap(dest, link);
		dest.writeString(rightsNum);
		dest.writeString(id);
		dest.writeString(idType);
		dest.writeString(purchaseType);
		dest.writeString(rightsOccursDate);
		dest.writeString(rightsStatus);
		dest.writeString(site);
		writeHashMap(dest, price);
		writeHashMap(dest, productPrice);
		dest.writeParcelable(track, flags);
		dest.writeParcelable(album, flags);
    }

    private Right2(Parcel in) {
		link = readHashMap(in);
		rightsNum = in.readString();
		id = in.readString();
		idType = in.readString();
		purchaseType = in.readString();
		rightsOccursDate = in.readString();
		rightsStatus = in.readString();
		site = in.readString();
		price = readHashMap(in);
		productPrice = readHashMap(in);
		// Class loaders let readParcelable locate the Track2 and Album2 CREATORs; nulls written
		// for an absent track or album read back as null.
		track = in.readParcelable(Track2.class.getClassLoader());
		album = in.readParcelable(Album2.class.getClassLoader());
    }

    public static final Parcelable.Creator<Right2> CREATOR = new Parcelable.Creator<Right2>() {

        @Override
        public Right2 createFromParcel(Parcel source) {
            return new Right2(source);
        }

        @Override
        public Right2[] newArray(int size) {
            return new Right2[size];
        }
    };
}
