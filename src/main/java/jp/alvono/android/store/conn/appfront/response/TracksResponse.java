package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.response.data.ArtistDetail;
import jp.alvono.android.store.conn.appfront.response.data.Content;
import jp.alvono.android.store.conn.appfront.response.data.LocalizedText;
import jp.alvono.android.store.conn.appfront.response.data.LocalizedValue;
import jp.alvono.android.store.conn.appfront.response.data.Reference;
import jp.alvono.android.store.conn.appfront.response.data.Sample;
import jp.alvono.android.store.conn.appfront.response.data.TaxInfo;
import jp.alvono.android.store.conn.appfront.response.data.Tieup;
import jp.alvono.android.store.conn.appfront.response.data.TrackDetail;
import jp.alvono.android.store.conn.result.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TracksResponse extends AppFrontResponse {
    /**
     * Created when a tracks element starts, and a later tracks element replaces it with a new
     * empty list, dropping tracks read so far. Each track element appends to it, so a track before
     * any tracks tag makes add throw, which parse reports as an XmlPullParserException.
     */
    private ArrayList<TrackDetail> tracks;

    public TracksResponse(final Context context, final Map<String, List<String>> headers) {
        super(context, headers);
    }

    /**
     * Returns the parsed tracks, or null when the body had no tracks start tag.
     */
    public List<TrackDetail> getTracks() {
        return this.tracks;
    }

    @Override
    public Response parse(final String response) throws XmlPullParserException {
        // The current object of each kind lives in these locals across events, so a text event
        // fills the object whose start tag came last. Each is replaced only when a new element of
        // its kind starts and is never cleared at an end tag.
        Content content;
        TrackDetail detail;
        LocalizedText localTitle;
        Tieup tieup;
        Sample sample;
        LocalizedValue localValue;
        TaxInfo taxInfo;
        ArtistDetail artist;
        try {
            final StringReader inputStream = new StringReader(response);
            final XmlPullParser parser = Xml.newPullParser();
            // Holds the name of the element whose text is being read; END_TAG resets it to empty
            // so whitespace between elements is not stored in the last field.
            String tag = "";
            // element (track, sample, artist, product, tieup) that nested link/title/id/... values belong to
            String parentTag = null;
            detail = null;
            localTitle = null;
            tieup = null;
            sample = null;
            content = null;
            artist = null;
            localValue = null;
            taxInfo = null;
            parser.setInput(inputStream);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        if ("tracks".equalsIgnoreCase(tag)) {
                            this.tracks = new ArrayList<TrackDetail>();
                        }
                        else if ("track".equalsIgnoreCase(tag)) {
                            detail = new TrackDetail();
                            this.tracks.add(detail);
                            // parentTag only moves forward to the newest container and is not
                            // restored when a container closes. Example: in
                            // <track><artist><id>9</id></artist><label>X</label></track>, 9 goes
                            // to artist.id, and because parentTag is still "artist" when label is
                            // read, X is stored as detail.artist.label, not detail.label.
                            parentTag = tag;
                        }
                        else if ("link".equalsIgnoreCase(tag)) {
                            // A link element supplies its data through the rel and href attributes
                            // only. When parentTag is tieups, tieup or null, the Reference is
                            // built and then dropped.
                            final Reference link = new Reference();
                            link.rel = parser.getAttributeValue(null, "rel");
                            link.href = parser.getAttributeValue(null, "href");
                            if ("track".equalsIgnoreCase(parentTag)) {
                                if (detail.links == null) {
                                    detail.links = new ArrayList<Reference>();
                                }
                                detail.links.add(link);
                            }
                            else if ("sample".equalsIgnoreCase(parentTag)) {
                                // A sample holds a single reference, so a later link inside the
                                // same sample replaces the earlier one; the other parents collect
                                // their links into lists created on first use.
                                detail.sample.reference = link;
                            }
                            else if ("artist".equalsIgnoreCase(parentTag)) {
                                if (detail.artist.links == null) {
                                    detail.artist.links = new ArrayList<Reference>();
                                }
                                detail.artist.links.add(link);
                            }
                            else if ("product".equalsIgnoreCase(parentTag)) {
                                if (detail.content.links == null) {
                                    detail.content.links = new ArrayList<Reference>();
                                }
                                detail.content.links.add(link);
                            }
                        }
                        else if ("title".equalsIgnoreCase(tag)) {
                            // localTitle is created even when parentTag is neither track nor
                            // product, so the TEXT branch still fills it, but the object is
                            // attached to nothing.
                            localTitle = new LocalizedText();
                            localTitle.lang = parser.getAttributeValue(null, "lang");
                            if ("track".equalsIgnoreCase(parentTag)) {
                                if (detail.localizedTexts == null) {
                                    detail.localizedTexts = new ArrayList<LocalizedText>();
                                }
                                detail.localizedTexts.add(localTitle);
                            }
                            else if ("product".equalsIgnoreCase(parentTag)) {
                                if (detail.content.localizedTexts == null) {
                                    detail.content.localizedTexts = new ArrayList<LocalizedText>();
                                }
                                detail.content.localizedTexts.add(localTitle);
                            }
                        }
                        else if ("tieups".equalsIgnoreCase(tag)) {
                            // tieups becomes parentTag, but no branch matches that value, so links
                            // or comments placed directly inside tieups are ignored. Each tieup
                            // appends to this list, which needs a tieups start tag to have come
                            // first.
                            detail.extras = new ArrayList<Tieup>();
                            parentTag = tag;
                        }
                        else if ("tieup".equalsIgnoreCase(tag)) {
                            tieup = new Tieup();
                            detail.extras.add(tieup);
                            parentTag = tag;
                        }
                        else if ("sample".equalsIgnoreCase(tag)) {
                            sample = new Sample();
                            detail.sample = sample;
                            parentTag = tag;
                        }
                        else if ("artist".equalsIgnoreCase(tag)) {
                            artist = new ArtistDetail();
                            detail.artist = artist;
                            parentTag = tag;
                        }
                        else if ("product".equalsIgnoreCase(tag)) {
                            content = new Content();
                            detail.content = content;
                            parentTag = tag;
                        }
                        else if ("price".equalsIgnoreCase(tag)) {
                            // A price keeps its tax attribute here and gets its amount later from
                            // the element text in the TEXT branch. Prices outside a product are
                            // read but not attached.
                            taxInfo = new TaxInfo();
                            taxInfo.tax = parser.getAttributeValue(null, "tax");
                            if ("product".equalsIgnoreCase(parentTag)) {
                                if (detail.content.taxes == null) {
                                    detail.content.taxes = new ArrayList<TaxInfo>();
                                }
                                detail.content.taxes.add(taxInfo);
                            }
                        }
                        else if ("name".equalsIgnoreCase(tag)) {
                            localValue = new LocalizedValue();
                            localValue.lang = parser.getAttributeValue(null, "lang");
                            if ("artist".equalsIgnoreCase(parentTag)) {
                                if (detail.artist.localizedNames == null) {
                                    detail.artist.localizedNames = new ArrayList<LocalizedValue>();
                                }
                                detail.artist.localizedNames.add(localValue);
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        final String value = parser.getText();
                        if ((detail != null) && "discNo".equalsIgnoreCase(tag)) {
                            detail.diskNo = value;
                        }
                        else if ((detail != null) && "trackNo".equalsIgnoreCase(tag)) {
                            detail.trackNo = value;
                        }
                        else if ("id".equalsIgnoreCase(tag)) {
                            if ("track".equalsIgnoreCase(parentTag)) {
                                detail.id = value;
                            }
                            else if ("artist".equalsIgnoreCase(parentTag)) {
                                artist.id = value;
                            }
                            else if ("product".equalsIgnoreCase(parentTag)) {
                                content.id = value;
                            }
                        }
                        else if ((localTitle != null) && "title".equalsIgnoreCase(tag)) {
                            localTitle.value = value;
                        }
                        else if ((detail != null) && "originalTitle".equalsIgnoreCase(tag)) {
                            detail.originalTitle = value;
                        }
                        else if ("label".equalsIgnoreCase(tag)) {
                            if ("track".equalsIgnoreCase(parentTag)) {
                                detail.label = value;
                            }
                            else if ("artist".equalsIgnoreCase(parentTag)) {
                                detail.artist.label = value;
                            }
                        }
                        else if ("labelCode".equalsIgnoreCase(tag)) {
                            if ("track".equalsIgnoreCase(parentTag)) {
                                detail.labelCode = value;
                            }
                            else if ("artist".equalsIgnoreCase(parentTag)) {
                                detail.artist.labelCode = value;
                            }
                        }
                        else if ("copyright".equalsIgnoreCase(tag)) {
                            if ("track".equalsIgnoreCase(parentTag)) {
                                detail.copyright = value;
                            }
                            else if ("artist".equalsIgnoreCase(parentTag)) {
                                artist.copyright = value;
                            }
                        }
                        else if ("comment".equalsIgnoreCase(tag)) {
                            if ("product".equalsIgnoreCase(parentTag)) {
                                content.comment = value;
                            }
                            else if ("tieup".equalsIgnoreCase(parentTag)) {
                                tieup.comment = value;
                            }
                        }
                        else if ((sample != null) && "fileName".equalsIgnoreCase(tag)) {
                            sample.fileName = value;
                        }
                        else if ((sample != null) && "duration".equalsIgnoreCase(tag)) {
                            sample.duration = value;
                        }
                        else if ((localValue != null) && "name".equalsIgnoreCase(tag)) {
                            localValue.value = value;
                        }
                        else if ((artist != null) && "labelArtistNo".equalsIgnoreCase(tag)) {
                            artist.labelArtistNo = value;
                        }
                        else if ((artist != null) && "exceptionalArtistFlag".equalsIgnoreCase(tag)) {
                            artist.exceptionalArtistFlag = value;
                        }
                        else if ((artist != null) && "profile".equalsIgnoreCase(tag)) {
                            artist.profile = value;
                        }
                        else if ((taxInfo != null) && "price".equalsIgnoreCase(tag)) {
                            taxInfo.value = value;
                        }
                        else if ((content != null) && "type".equalsIgnoreCase(tag)) {
                            content.type = value;
                        }
                        else if ((content != null) && "copyProtected".equalsIgnoreCase(tag)) {
                            content.copyProtected = value;
                        }
                        else if ((content != null) && "albumOnly".equalsIgnoreCase(tag)) {
                            content.albumOnly = value;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Clearing tag makes text after a closing tag, such as indentation
                        // whitespace, match no branch; it leaves parentTag and the current objects
                        // unchanged.
                        tag = "";
                        break;
                    default:
                }

                eventType = parser.next();
            }
        }
        catch (final Exception e) {
            throw new XmlPullParserException(e.getMessage());
        }

        // Returns itself, so callers read the parsed result through getTracks.
        return this;
    }

    @Override
    public String toString() {
        // Frames the superclass text and one line per track between a header and a footer; when
        // tracks is null, only the frame and the superclass text are written.
        final StringBuilder builder = new StringBuilder();
        builder.append("+--<" + getClass().getSimpleName() + ">---").append("\n");
        builder.append(super.toString()).append("\n");
        if (this.tracks != null) {
            for (final TrackDetail detail : this.tracks) {
                builder.append(detail).append("\n");
            }
        }
        builder.append("+-------------------");
        return builder.toString();
    }
}
