/*
 * Parses a list of artists into ArtistDetail objects. Each <artist> start tag adds a new entry to
 * artists, and the elements that follow fill that entry. <link> attributes become References, each
 * <name> becomes a LocalizedValue with its lang attribute, and the remaining known elements are
 * copied as plain text fields. Element names must match exactly, including case. Any failure is
 * rethrown as XmlPullParserException; otherwise parse returns this object.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.response.data.ArtistDetail;
import jp.alvono.android.store.conn.appfront.response.data.LocalizedValue;
import jp.alvono.android.store.conn.appfront.response.data.Reference;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ArtistListResponse extends AppFrontResponse {

    /**
     * Initialised once per instance, so calling parse twice appends the artists of
     * both bodies.
     */
    private ArrayList<ArtistDetail> artists = new ArrayList<ArtistDetail>();

    ArtistListResponse(Context context, Map<String, List<String>> headers) {
        super(context, headers);
    }

    /**
     * ストリームを {@link ArtistDetail}に保持する
     * 
     * @param body レスポンスボディ
     * @return {@link ApiResult}
     * @throws XmlPullParserException
     */
    @Override
    protected ApiResult parse(String body) throws XmlPullParserException {
        try {
            // artist and localizedValue carry the object being filled from its start tag to its
            // text, so fields always go to the most recently opened <artist>.
            ArtistDetail artist = null;
            String currentName = "";
            LocalizedValue localizedValue = null;
            StringReader sr = new StringReader(body);
            XmlPullParser xmlParser = Xml.newPullParser();

            xmlParser.setInput(sr);
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        currentName = xmlParser.getName();
                        // The entry is added to the list before its fields are read, so if parsing
                        // fails later, the partly filled artist stays in artists.
                        if ("artist".equals(currentName)) {
                            artist = new ArtistDetail();
                            artists.add(artist);
                        } else if ("link".equals(currentName)) {
                            // Both lists are created lazily, so an artist with no <link>, or no
                            // <name> with text, keeps null there rather than an empty list. A
                            // <link> or field element before the first <artist> hits a null
                            // artist, and the parse fails.
                            if (artist.links == null) {
                                artist.links = new ArrayList<Reference>();
                            }
                            final Reference ref = new Reference();
                            ref.rel = xmlParser.getAttributeValue(null, "rel");
                            ref.href = xmlParser.getAttributeValue(null, "href");
                            artist.links.add(ref);
                        } else if ("name".equals(currentName)) {
                            // The LocalizedValue is built here to keep the lang attribute, and it
                            // is added to the list only when text arrives. An empty <name/>
                            // produces no text event and is not added.
                            localizedValue = new LocalizedValue();
                            localizedValue.lang = xmlParser.getAttributeValue(null,
                                    "lang");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        currentName = "";
                        break;
                    case XmlPullParser.TEXT:
                        final String str = xmlParser.getText();
                        if ("id".equals(currentName)) {
                            artist.id = str;
                        } else if ("name".equals(currentName)) {
                            if (artist.localizedNames == null) {
                                artist.localizedNames = new ArrayList<LocalizedValue>();
                            }
                            localizedValue.value = str;
                            artist.localizedNames.add(localizedValue);
                        } else if ("label".equals(currentName)) {
                            artist.label = str;
                        } else if ("labelCode".equals(currentName)) {
                            artist.labelCode = str;
                        } else if ("copyright".equals(currentName)) {
                            artist.copyright = str;
                        } else if ("labelArtistNo".equals(currentName)) {
                            artist.labelArtistNo = str;
                        } else if ("exceptionalArtistFlag".equals(currentName)) {
                            artist.exceptionalArtistFlag = str;
                        } else if ("profile".equals(currentName)) {
                            artist.profile = str;
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlParser.next();
            }
        } catch (Exception e) {
            // Wraps NullPointerException and parser errors alike, keeping only the message.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }
}
