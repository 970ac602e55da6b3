/*
 * Holds the result of a purchase check parsed from an XML response, and passes it between Android
 * components as a Parcelable. parse walks pull-parser events until the closing purchase element
 * and stores the text of known child elements in fields. It collects price, product price, rights
 * options and links into maps keyed by an attribute, and hands track and album elements to Track2
 * and Album2 for parsing. writeToParcel and the private Parcel constructor must list their fields
 * in the same order, and CREATOR routes Android's unparceling to that constructor.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 購入チェックレスポンスXMLデータ格納クラス
 */
public class Purchase extends BaseResponseData implements Parcelable {

    // トレースタグ
    private static final String TAG = Purchase.class.getSimpleName();

	// purchase
    private static final String XML_TAG_PURCHASE = "purchase";
    private static final String XML_TAG_STATUS = "status";
    private static final String XML_TAG_ORDER_NUMBER = "orderNum";
    private static final String XML_TAG_ID = "id";
    private static final String XML_TAG_PURCHASE_TYPE = "purchaseType";
    private static final String XML_TAG_PURCHASE_DATE = "purchaseDate";
    private static final String XML_TAG_PRICE = "price";
    private static final String XML_TAG_PRODUCT_PRICE = "productPrice";
    private static final String XML_TAG_RIGHTS_STATUS = "rightsStatus";
    private static final String XML_TAG_RIGHTS_OPTION = "option";

    // リンク(フォーマット)
    private static final String XML_TAG_LINK = "link";
    private static final String XML_ATTR_REL = "rel";
    private static final String XML_ATTR_HREF = "href";

    // トラック
    private static final String XML_TAG_TRACK = "track";
    // アルバム
    private static final String XML_TAG_ALBUM = "album";

    private static final String XML_ATTR_TYPE = "type";
    private static final String XML_ATTR_TAX = "tax";
    private static final String XML_ATTR_NAME = "name";

    /** ステータス : リダイレクト */
    public static final String STATUS_REDIRECT = "REDIRECT";
    /** ステータス : 成功 */
    public static final String STATUS_SUCCESS = "SUCCESS";

    /** IDタイプ : トラック購入 */
    public static final String ID_TYPE_TRACK = "TRACK";
    /** IDタイプ : アルバム購入 */
    public static final String ID_TYPE_ALBUM = "ALBUM";

	// purchase
    public String status;
    public String orderNum;
    public String id;
    public String idType;
    public String purchaseType;
    public String purchaseDate;
    /**
     * Link hrefs keyed by each link element's rel attribute; stays null until the first link
     * element is seen.
     */
    public HashMap<String, String> link;
    /**
     * Price text keyed by the tax attribute of its price element, e.g. <price tax="t1">300</price>
     * gives {t1=300}; null if no price element appears.
     */
    public HashMap<String, String> price;
    public HashMap<String, String> productPrice;
    public String rightsStatus;
    /**
     * Rights option text keyed by each option element's name attribute, filled the same way as
     * price.
     */
    public HashMap<String, String> options;

    // トラック
    public List<Track2> trackList;
    // アルバム
    public Album2 album;

    public Purchase() {
        super();
    }

    /**
     * 該当タグの解析
     *
     * @param   parser  : XmlPullParser
     */
    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Parsing starts at whatever event the parser is on, so the caller must position it at or
        // inside the purchase element; the loop then stops at the closing purchase tag or at the
        // end of the document.
        int eventType = parser.getEventType();
        // Name of the element whose text the next TEXT event belongs to; it is cleared on every
        // end tag so that whitespace after a closed element is not stored as that element's value.
        String tagName = "";
        // Attribute values read on a start tag and held until that element's TEXT event, where
        // they become map keys.
        String tmpTax = null;
        String tmpRpTax = null;
        String tmpRopName = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	// 終了タグチェック
        	if ((eventType == XmlPullParser.END_TAG) && (Purchase.XML_TAG_PURCHASE.equals(parser.getName()))) {
        		// The closing purchase tag is tested before the switch so that it ends parsing
        		// here instead of being handled as an ordinary end tag, which would only clear
        		// tagName.
        		return;
        	}
            switch (eventType) {
                case XmlPullParser.START_TAG:
                	tagName = parser.getName();
                	if (XML_TAG_LINK.equals(tagName)) {
						if (link == null) {
							link = new HashMap<String, String>();
						}
						String rel = parser.getAttributeValue(null, XML_ATTR_REL);
						String href = parser.getAttributeValue(null, XML_ATTR_HREF);
						// A link without rel is skipped, and one without href is stored with a
						// null value; a repeated rel overwrites the earlier href.
						if (rel != null) {
							link.put(rel, href);
						}

					} else if (XML_TAG_ID.equals(tagName)) {
						// The id element carries its type as an attribute and its value as text,
						// so idType is set here and id is set in the TEXT branch.
						idType = parser.getAttributeValue(null, XML_ATTR_TYPE);

					} else if (XML_TAG_PRICE.equals(tagName)) {
						// Reassigned on every price start tag, so a price without a tax attribute
						// sets this to null and its text is dropped rather than filed under an
						// earlier tax.
						tmpTax = parser.getAttributeValue(null, XML_ATTR_TAX);

					} else if (XML_TAG_PRODUCT_PRICE.equals(tagName)) {
						tmpRpTax = parser.getAttributeValue(null, XML_ATTR_TAX);

					} else if (XML_TAG_RIGHTS_OPTION.equals(tagName)) {
						tmpRopName = parser.getAttributeValue(null, XML_ATTR_NAME);

					} else if (XML_TAG_TRACK.equals(tagName)) {
						if (trackList == null) {
							trackList = new ArrayList<Track2>();
						}
						// Track2.parse consumes the track's content from this same parser;
						// afterwards the loop calls next(), so the event it stops on is not
						// examined here.
						Track2 track = new Track2();
						track.parse(parser);
						trackList.add(track);

					} else if (XML_TAG_ALBUM.equals(tagName)) {
						// A later album element replaces an earlier one.
						album = new Album2();
						album.parse(parser);
					}
                    break;

                case XmlPullParser.END_TAG:
                    tagName = "";
                    break;

                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    if (XML_TAG_STATUS.equals(tagName)) {
                        status = value;

                    } else if (XML_TAG_ORDER_NUMBER.equals(tagName)) {
                    	orderNum = value;

                    } else if (XML_TAG_ID.equals(tagName)) {
                    	id = value;

                    } else if (XML_TAG_PURCHASE_TYPE.equals(tagName)) {
                    	purchaseType = value;

                    } else if (XML_TAG_PURCHASE_DATE.equals(tagName)) {
                    	purchaseDate = value;

                    } else if (XML_TAG_PRICE.equals(tagName)) {
						// The map is created even when tmpTax is null, so a price element without
						// tax leaves an empty map rather than null.
						if (price == null) {
							price = new HashMap<String, String>();
						}
						if (tmpTax != null) {
							price.put(tmpTax, value);
						}

					} else if (XML_TAG_PRODUCT_PRICE.equals(tagName)) {
						if (productPrice == null) {
							productPrice = new HashMap<String, String>();
						}
						if (tmpRpTax != null) {
							productPrice.put(tmpRpTax, value);
						}

					} else if (XML_TAG_RIGHTS_STATUS.equals(tagName)) {
						rightsStatus = value;

					} else if (XML_TAG_RIGHTS_OPTION.equals(tagName)) {
						if (options == null) {
							options = new HashMap<String, String>();
						}
						if (tmpRopName != null) {
							options.put(tmpRopName, value);
						}
					}
                    break;

                default:
            }

            // Advancing at the end of the loop moves every branch past its current event,
            // including after nested parsing.
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		// Parcel values are read back by position, so this order must match the private Parcel
		// constructor exactly; writeHashMap and readHashMap are the base class's paired helpers.
		dest.writeString(status);
		writeHashMap(dest, link);
		dest.writeString(orderNum);
		dest.writeString(id);
		dest.writeString(idType);
		dest.writeString(purchaseType);
		dest.writeString(purchaseDate);
		writeHashMap(dest, price);
		writeHashMap(dest, productPrice);
		dest.writeString(rightsStatus);
		dest.writeTypedList(trackList);
		dest.writeParcelable(album, flags);
    }

    private Purchase(Parcel in) {
		status = in.readString();
		link = readHashMap(in);
		orderNum = in.readString();
		id = in.readString();
		idType = in.readString();
		purchaseType = in.readString();
		purchaseDate = in.readString();
		price = readHashMap(in);
		productPrice = readHashMap(in);
		rightsStatus = in.readString();
		// A fresh list is passed to readTypedList, so after unparceling trackList is a list object
		// even if it was null when written.
		trackList = new ArrayList<Track2>();
		in.readTypedList(trackList, Track2.CREATOR);
		// Album2's class loader lets readParcelable find its CREATOR; a null album written by
		// writeParcelable reads back as null.
		album = in.readParcelable(Album2.class.getClassLoader());
    }

    /**
     * Android uses CREATOR to rebuild Purchase objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {

        @Override
        public Purchase createFromParcel(Parcel source) {
            return new Purchase(source);
        }

        @Override
        public Purchase[] newArray(int size) {
            return new Purchase[size];
        }
    };

    /**
     * Trackデータの取得
     *
     * @return Track
     */
    public Track2 getTrack() {
        // Returns the first track, or null when no track was parsed or the list is empty; any
        // further tracks are reachable only through trackList.
        return ((trackList != null && trackList.size() > 0) ? trackList.get(0) : null);
    }

}
