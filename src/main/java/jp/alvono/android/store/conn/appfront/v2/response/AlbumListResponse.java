/*
 * Reads a list of albums from an XML response body. parse scans the pull-parser events, stores the
 * count attribute of the albums element, and builds one Album2 per album start tag through
 * Album2.parse, appending them in document order. getAlbums exposes that list once parse has run.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlbumListResponse  extends AppfrontResponse {
	/** Album2 */
	private List<Album2> albums;
	/** count */
	private String count;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public AlbumListResponse(final Context aContext, Map<String, List<String>> aHeaderFields) {
		super(aContext, aHeaderFields);
	}

	@Override
	protected ApiResult parse(String body) throws XmlPullParserException {
		try {
			StringReader reader = new StringReader(body);
			XmlPullParser xppParser = Xml.newPullParser();
			xppParser.setInput(reader);

			int eventType = xppParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					String element = xppParser.getName();
					if ("albums".equals(element)) {
						// Kept as the raw attribute string, or null when the attribute is absent;
						// this class offers no getter for it.
						count = xppParser.getAttributeValue(null, "count");
					} else if ("album".equals(element)) {
						// The list is created only on the first album tag, so a body with no album
						// element leaves getAlbums returning null rather than an empty list.
						if(albums == null)
							albums = new ArrayList<Album2>();

						Album2 album = new Album2();
						album.parse(xppParser);
						albums.add(album);
					}
					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				}

				eventType = xppParser.next();
			}
		} catch (Exception e) {
			// Every exception, including one thrown by Album2.parse, becomes an
			// XmlPullParserException holding only the message.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public List<Album2> getAlbums() {
		return albums;
	}
}
