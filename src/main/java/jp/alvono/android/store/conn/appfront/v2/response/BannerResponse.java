/*
 * Collects five kinds of promotional items from an XML response: banners, PR banners, PR texts,
 * specials and content data. parse scans start tags with a pull parser. For each recognised
 * element name it creates the matching data object and lets that object's own parse method read
 * from the shared parser before the outer loop calls next. Each list is created lazily on its
 * first element, so a getter returns null, not an empty list, when the response had none of that
 * kind. The object itself is returned as the ApiResult.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Banner;
import jp.alvono.android.store.conn.appfront.v2.response.data.ContentData;
import jp.alvono.android.store.conn.appfront.v2.response.data.PrBanner;
import jp.alvono.android.store.conn.appfront.v2.response.data.PrText;
import jp.alvono.android.store.conn.appfront.v2.response.data.Special;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BannerResponse extends AppfrontResponse {
    /**
     * Each of these lists holds items in document order and stays null until the first matching
     * element is seen.
     */
    private List<Banner> banners;
    private List<PrBanner> prBanners;
    private List<PrText> prTexts;
    private List<Special> specials;
    private List<ContentData> contentDataList;

    @Override
    protected ApiResult parse(String xmlString)
            throws XmlPullParserException {
        // Every exception while reading is rewrapped as an XmlPullParserException with only the
        // original message.
        try {
            StringReader sr = new StringReader(xmlString);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(sr);

            int event = parser.getEventType();
            String tag = "";
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    // Each data object's parse receives the parser positioned on its start tag.
                    // Wherever it leaves the parser decides which event the outer loop's next call
                    // reads, so any element it does not consume is still seen by this switch.
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        // Names are matched exactly and case-sensitively; start tags with any
                        // other name are ignored.
                        if ("banner".equals(tag)) {
                            if (banners == null) {
                                banners = new ArrayList<Banner>();
                            }
                            Banner banner = new Banner();
                            banner.parse(parser);
                            banners.add(banner);
                        } else if ("prBanner".equals(tag)) {
                            if (prBanners == null) {
                                prBanners = new ArrayList<PrBanner>();
                            }
                            PrBanner prBanner = new PrBanner();
                            prBanner.parse(parser);
                            prBanners.add(prBanner);
                        } else if ("prText".equals(tag)) {
                            if (prTexts == null) {
                                prTexts = new ArrayList<PrText>();
                            }
                            PrText prText = new PrText();
                            prText.parse(parser);
                            prTexts.add(prText);
                        } else if ("special".equals(tag)) {
                            if (specials == null) {
                                specials = new ArrayList<Special>();
                            }
                            Special special = new Special();
                            special.parse(parser);
                            specials.add(special);
                        } else if ("contentData".equals(tag)) {
                            if (contentDataList == null) {
                                contentDataList = new ArrayList<ContentData>();
                            }
                            ContentData contentData = new ContentData();
                            contentData.parse(parser);
                            contentDataList.add(contentData);
                        } 
                        break;
                    // End tags need no handling because tag is only consulted at the start tag
                    // that set it.
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = parser.next();
            }
            return this;
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        }
    }

    public BannerResponse(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    /**
     * Each getter returns the list filled by parse, or null if the response contained no element
     * of that kind.
     */
    public List<Banner> getBanners() {
        return banners;
    }

    public List<PrBanner> getPrBanners() {
        return prBanners;
    }

    public List<PrText> getPrTexts() {
        return prTexts;
    }

    public List<Special> getSpecials() {
        return specials;
    }

    public List<ContentData> getContentDataList() {
        return contentDataList;
    }
}
