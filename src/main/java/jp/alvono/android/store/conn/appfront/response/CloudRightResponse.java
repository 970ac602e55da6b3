/*
 * Builds a tree of rights from an XML body: each right element becomes a Purchase2 in the rights
 * list, with product, track, album, artist, tieup, sample, link, title, price and name objects
 * hung beneath it. One pass over pull-parser events tracks the latest opened element name to route
 * text. It also tracks a parent and grandparent name, pushed on a stack at every start tag and
 * popped at every end tag, so shared names such as id, link or label reach the right object. The
 * latest object of each kind is kept in a local and receives later text. parse returns this
 * instance, and toString prints the result.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.response.data.AlbumInfo;
import jp.alvono.android.store.conn.appfront.response.data.ArtistDetail;
import jp.alvono.android.store.conn.appfront.response.data.Content;
import jp.alvono.android.store.conn.appfront.response.data.LocalizedText;
import jp.alvono.android.store.conn.appfront.response.data.LocalizedValue;
import jp.alvono.android.store.conn.appfront.response.data.Purchase2;
import jp.alvono.android.store.conn.appfront.response.data.Reference;
import jp.alvono.android.store.conn.appfront.response.data.Sample;
import jp.alvono.android.store.conn.appfront.response.data.TaxInfo;
import jp.alvono.android.store.conn.appfront.response.data.Tieup;
import jp.alvono.android.store.conn.appfront.response.data.TrackDetail;
import jp.alvono.android.store.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * クラウド権利取得結果格納クラス
 */
public class CloudRightResponse extends AppFrontResponse {

	/**
	 * ログ用TAG
	 */
	private static final String LOG_TAG = "CloudRightResponse";

	/**
	 * 権利情報一覧
	 */
	private ArrayList<Purchase2> rights;

	public CloudRightResponse(Context context, Map<String, List<String>> header) {
		super(context, header);
	}

	@Override
	public ApiResult parse(String body) throws XmlPullParserException {
		// The whole raw body is written to the debug log before parsing.
		Logger.logDebug(LOG_TAG, body);

		// 直近の親要素とその一つ前の親要素
		String parentTag = null;
		// Both are set when a container element opens and are restored when any element closes.
		// After a child closes, parentTag again names the element around it.
		String grandParentTag = null;
		// Stack of saved names: every start tag pushes grandParentTag then parentTag, and every
		// end tag pops them in reverse, so it holds two entries per open element. For rights,
		// right, product, the stack at product's start ends with rights, right; after product
		// closes, parentTag is right and grandParentTag is rights again.
		ArrayList<String> savedTags = new ArrayList<String>();

		// The latest object of each kind; none is cleared when its element closes, so later text
		// and child elements go to the most recently created one.
		Purchase2 ar = null;
		Content prod = null;
		TrackDetail track = null;
		Tieup tieup = null;
		Sample sample = null;
		ArtistDetail artistDeta = null;
		AlbumInfo album = null;
		LocalizedText text = null;
		TaxInfo tax = null;

		try {
			LocalizedValue name = null;
			Reference ref = null;

			StringReader reader = new StringReader(body);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);
			String tag = "";

			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG :

						tag = parser.getName();
						// Pushing before the branches saves the values in force outside this
						// element, even for leaf elements that leave them unchanged, which keeps
						// pushes and pops balanced.
						savedTags.add(grandParentTag);
						savedTags.add(parentTag);

						if ("rights".equalsIgnoreCase(tag)) {
							// A second rights element replaces the list, dropping the rights read
							// before it; a right before any rights element throws, and the catch
							// below turns that into an XmlPullParserException.
							rights = new ArrayList<Purchase2>();
							grandParentTag = parentTag;
							parentTag = tag;

						} else if ("right".equalsIgnoreCase(tag)) {
							ar = new Purchase2();
							rights.add(ar);
							grandParentTag = parentTag;
							parentTag = tag;

						} else if ("product".equalsIgnoreCase(tag)) {
							// Each nested element needs its enclosing object to exist already:
							// product needs a right, track a product, and tieups, tieup and sample
							// a track.
							prod = new Content();
							ar.content = prod;
							grandParentTag = parentTag;
							parentTag = tag;

						} else if ("track".equalsIgnoreCase(tag)) {
							track = new TrackDetail();
							prod.track = track;
							grandParentTag = parentTag;
							parentTag = tag;

						} else if ("tieups".equalsIgnoreCase(tag)) {
							track.extras = new ArrayList<Tieup>();
							grandParentTag = parentTag;
							parentTag = tag;

						} else if ("tieup".equalsIgnoreCase(tag)) {
							tieup = new Tieup();
							track.extras.add(tieup);
							grandParentTag = parentTag;
							parentTag = tag;

						} else if ("sample".equalsIgnoreCase(tag)) {
							sample = new Sample();
							track.sample = sample;
							grandParentTag = parentTag;
							parentTag = tag;

						} else if ("artist".equalsIgnoreCase(tag)) {
							artistDeta = new ArtistDetail();
							// getDepth counts the root as depth 1. If rights were the root, an
							// artist inside a track or inside the product's album would be at
							// depth 5 and go to track.artist or album.artist. An artist inside a
							// track's album, at depth 6, would go through track.album.
							if (parser.getDepth() == 5) {
								if ("album".equalsIgnoreCase(parentTag)) {
									album.artist = artistDeta;
								} else {
									track.artist = artistDeta;
								}
							} else {
								track.album.artist = artistDeta;
							}
							grandParentTag = parentTag;
							parentTag = tag;

						} else if ("album".equalsIgnoreCase(tag)) {
							album = new AlbumInfo();
							// An album directly under product is the product's album; under any
							// other parent it is stored on the current track, which must exist.
							if ("product".equalsIgnoreCase(parentTag)) {
								prod.album = album;
							} else {
								track.album = album;
							}
							grandParentTag = parentTag;
							parentTag = tag;

						} else if ("link".equalsIgnoreCase(tag)) {
							ref = new Reference();
							// Both attributes are null when absent, since getAttributeValue
							// returns null for a missing attribute.
							ref.rel = parser.getAttributeValue(null, "rel");
							ref.href = parser.getAttributeValue(null, "href");
							// Links go to the object their parent names, with the list created on
							// the first one; a sample keeps only its last link, and a link under
							// any other parent is attached nowhere.
							if ("right".equalsIgnoreCase(parentTag)) {
								if (ar.links == null) {
									ar.links = new ArrayList<Reference>();
								}
								ar.links.add(ref);
							} else if ("product".equalsIgnoreCase(parentTag)) {
								if (prod.links == null) {
									prod.links = new ArrayList<Reference>();
								}
								prod.links.add(ref);
							} else if ("track".equalsIgnoreCase(parentTag)) {
								if (track.links == null) {
									track.links = new ArrayList<Reference>();
								}
								track.links.add(ref);
							} else if ("sample".equalsIgnoreCase(parentTag)) {
								sample.reference = ref;
							} else if ("album".equalsIgnoreCase(parentTag)) {
								if (album.links == null) {
									album.links = new ArrayList<Reference>();
								}
								album.links.add(ref);
							} else if ("artist".equalsIgnoreCase(parentTag)) {
								if (artistDeta.links == null) {
									artistDeta.links = new ArrayList<Reference>();
								}
								artistDeta.links.add(ref);
							}

						} else if ("title".equalsIgnoreCase(tag)) {
							// The new text object is stored only under product, track or album,
							// but it becomes the target of the next title text wherever it
							// appears.
							text = new LocalizedText();
							text.lang = parser.getAttributeValue(null, "lang");

							if ("product".equalsIgnoreCase(parentTag)) {
								if (prod.localizedTexts == null) {
									prod.localizedTexts = new ArrayList<LocalizedText>();
								}
								prod.localizedTexts.add(text);
							} else if ("track".equalsIgnoreCase(parentTag)) {
								if (track.localizedTexts == null) {
									track.localizedTexts = new ArrayList<LocalizedText>();
								}
								track.localizedTexts.add(text);
							} else if ("album".equalsIgnoreCase(parentTag)) {
								if (album.localizedTexts == null) {
									album.localizedTexts = new ArrayList<LocalizedText>();
								}
								album.localizedTexts.add(text);
							}

						} else if ("price".equalsIgnoreCase(tag)) {
							// Prices are kept only under product or album, each with its tax and
							// type attributes.
							tax = new TaxInfo();
							tax.tax = parser.getAttributeValue(null, "tax");
							tax.type = parser.getAttributeValue(null, "type");
							if ("product".equalsIgnoreCase(parentTag)) {
								if (prod.taxes == null) {
									prod.taxes = new ArrayList<TaxInfo>();
								}
								prod.taxes.add(tax);
							} else if ("album".equalsIgnoreCase(parentTag)) {
								if (album.taxes == null) {
									album.taxes = new ArrayList<TaxInfo>();
								}
								album.taxes.add(tax);
							}

						} else if ("name".equalsIgnoreCase(tag)) {
							// Every branch below adds the name to the latest artist, so depth and
							// grandparent make no difference, and a name before any artist throws.
							name = new LocalizedValue();
							name.lang = parser.getAttributeValue(null, "lang");
							if (parser.getDepth() == 6) {
								if ("album".equalsIgnoreCase(grandParentTag)) {
									if (artistDeta.localizedNames == null) {
										artistDeta.localizedNames = new ArrayList<LocalizedValue>();
									}
									artistDeta.localizedNames.add(name);
								} else {
									if (artistDeta.localizedNames == null) {
										artistDeta.localizedNames = new ArrayList<LocalizedValue>();
									}
									artistDeta.localizedNames.add(name);
								}
							} else {

								if (artistDeta.localizedNames == null) {
									artistDeta.localizedNames = new ArrayList<LocalizedValue>();
								}
								artistDeta.localizedNames.add(name);
							}
						}
						break;
					case XmlPullParser.END_TAG :
						tag = "";
						// Pops mirror the pushes in reverse, restoring the names in force before
						// this element opened.
						parentTag = savedTags.remove(savedTags.size() - 1);
						grandParentTag = savedTags.remove(savedTags.size() - 1);
						break;
					case XmlPullParser.TEXT :
						String value = parser.getText();
						// tag names the latest opened element and is empty after any close, so
						// whitespace between elements matches nothing. The ar checks skip
						// right-level fields seen before the first right.
						if ((ar != null) && "rightsNum".equalsIgnoreCase(tag)) {
							ar.rightNum = value;
						} else if ((ar != null) && "productId".equalsIgnoreCase(tag)) {
							ar.productId = value;
						} else if ((ar != null) && "purchaseType".equalsIgnoreCase(tag)) {
							ar.purchaseType = value;
						} else if ((ar != null) && "rightsOccursDate".equalsIgnoreCase(tag)) {
							ar.rightsOccursDate = value;
						} else if ((ar != null) && "rightsStatus".equalsIgnoreCase(tag)) {
							ar.rightsStatus = value;
						} else if ((ar != null) && "site".equals(tag)) {
							ar.site = value;
						} else if ("id".equalsIgnoreCase(tag)) {
							if ("product".equalsIgnoreCase(parentTag)) {
								prod.id = value;
							} else if ("track".equalsIgnoreCase(parentTag)) {
								track.id = value;
							} else if ("album".equalsIgnoreCase(parentTag)) {
								album.id = value;
							} else if ("artist".equalsIgnoreCase(parentTag)) {
								if (parser.getDepth() == 6) {
									artistDeta.id = value;
								} else {
									artistDeta.id = value;
								}
							}
						} else if ((text != null) && "title".equalsIgnoreCase(tag)) {
							text.value = value;
						} else if ((tax != null) && "price".equalsIgnoreCase(tag)) {
							tax.value = value;
						} else if ("comment".equalsIgnoreCase(tag)) {
							if ("product".equalsIgnoreCase(parentTag)) {
								prod.comment = value;
							} else if ("tieup".equalsIgnoreCase(parentTag)) {
								tieup.comment = value;
							}
						} else if ((prod != null) && "type".equalsIgnoreCase(tag)) {
							prod.type = value;
						} else if ((prod != null) && "copyProtected".equalsIgnoreCase(tag)) {
							prod.copyProtected = value;
						} else if ("originalTitle".equalsIgnoreCase(tag)) {
							if ("track".equalsIgnoreCase(parentTag)) {
								track.originalTitle = value;
							} else if ("album".equalsIgnoreCase(parentTag)) {
								album.originalTitle = value;
							}
						} else if ("label".equalsIgnoreCase(tag)) {
							if ("track".equalsIgnoreCase(parentTag)) {
								track.label = value;
							} else if ("album".equalsIgnoreCase(parentTag)) {
								album.label = value;
							} else if ("artist".equalsIgnoreCase(parentTag)) {
								artistDeta.label = value;
							}
						} else if ("labelCode".equalsIgnoreCase(tag)) {
							if ("track".equalsIgnoreCase(parentTag)) {
								track.labelCode = value;
							} else if ("album".equalsIgnoreCase(parentTag)) {
								album.labelCode = value;
							} else if ("artist".equalsIgnoreCase(parentTag)) {
								artistDeta.labelCode = value;
							}
						} else if ("copyright".equalsIgnoreCase(tag)) {
							if ("track".equalsIgnoreCase(parentTag)) {
								track.copyright = value;
							} else if ("artist".equalsIgnoreCase(parentTag)) {
								artistDeta.copyright = value;
							}
						} else if ("discNo".equalsIgnoreCase(tag)) {
							if ("artist".equalsIgnoreCase(parentTag)) {
								artistDeta.discNo = value;
							} else if ("album".equalsIgnoreCase(parentTag)) {
								album.discNo = value;
							}
						} else if ("trackNo".equalsIgnoreCase(tag)) {
							if ("artist".equalsIgnoreCase(parentTag)) {
								artistDeta.trackNo = value;
							} else if ("album".equalsIgnoreCase(parentTag)) {
								album.trackNo = value;
							}
						} else if ((sample != null) && "fileName".equalsIgnoreCase(tag)) {
							sample.fileName = value;
						} else if ((sample != null) && "duration".equalsIgnoreCase(tag)) {
							sample.duration = value;
						} else if ((name != null) && "name".equalsIgnoreCase(tag)) {
							name.value = value;
						} else if ((artistDeta != null) && "labelArtistNo".equalsIgnoreCase(tag)) {
							artistDeta.labelArtistNo = value;
						} else if ((artistDeta != null) && "exceptionalArtistFlag".equalsIgnoreCase(tag)) {
							artistDeta.exceptionalArtistFlag = value;
						} else if ((artistDeta != null) && "profile".equalsIgnoreCase(tag)) {
							artistDeta.profile = value;
						} else if ((album != null) && "discCount".equalsIgnoreCase(tag)) {
							album.discCount = value;
						} else if ((album != null) && "media".equalsIgnoreCase(tag)) {
							album.media = value;
						} else if ((album != null) && "format".equalsIgnoreCase(tag)) {
							album.format = value;
						} else if ((album != null) && "jan".equalsIgnoreCase(tag)) {
							album.jan = value;
						} else if ((album != null) && "labelPackageNo".equalsIgnoreCase(tag)) {
							album.labelPackageNo = value;
						} else if ("description".equalsIgnoreCase(tag)) {
							if ("track".equalsIgnoreCase(parentTag)) {
								track.description = value;
							} else if ("album".equalsIgnoreCase(parentTag)) {
								album.description = value;
							}
						} else if ((album != null) && "artistName".equalsIgnoreCase(tag)) {
							album.artistName = value;
						} else if ((album != null) && "releaseDate".equalsIgnoreCase(tag)) {
							album.releaseDate = value;
						} else if ((album != null) && "trackCount".equalsIgnoreCase(tag)) {
							album.trackCount = value;
						} else if ((album != null) && "publicCd".equalsIgnoreCase(tag)) {
							album.publicCd = value;
						}
						break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// On failure the exception, a separator and the partly built result are logged before
			// the error is rethrown with its message only.
			Logger.logErrorException(LOG_TAG, e);
			Logger.logError(LOG_TAG, "*********************");
			Logger.logWarning(LOG_TAG, this.toString());
			throw new XmlPullParserException(e.getMessage());
		}
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("+--<" + getClass().getSimpleName() + ">---").append("\n");
		sb.append(super.toString()).append("\n");
		// rights stays null when no rights element was parsed, so only the header, base text and
		// footer are printed.
		if (rights != null) {
			for (Purchase2 ar : rights) {
				sb.append(ar).append("\n");
			}
		}
		sb.append("+-------------------");
		return sb.toString();
	}
}
