/*
 * Builds a list of ParentAlbum2 objects from an XML response body. The typicalOnly flag given to
 * the constructor is copied into each ParentAlbum2 before its own parse runs, and parse stores the
 * count attribute of the parentalbums element. After each ParentAlbum2 is parsed, one not marked
 * typical gets the first entry of its albumsAllList, tagged with getAlbumNewTypeList, added to
 * getAlbumList. getParentAlbums returns the list in document order.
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
import jp.alvono.android.store.conn.appfront.v2.response.data.ParentAlbum2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParentAlbumListResponse extends AppfrontResponse {
	/** ParentAlbum2 */
	private List<ParentAlbum2> parentAlbums;
	/** count */
	private String count;
	/**typicalAlbumIDFlag*/
	private boolean typicalOnly = false;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public ParentAlbumListResponse(final Context aContext, Map<String, List<String>> aHeaderFields, boolean typicalOnly) {
		super(aContext, aHeaderFields);
		this.typicalOnly = typicalOnly;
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
					if ("parentalbums".equals(element)) {
						// Stored as a raw string; this class has no getter for it.
						count = xppParser.getAttributeValue(null, "count");
					} else if ("parentalbum".equals(element)) {
						// Created lazily, so a body without parentalbum elements leaves
						// getParentAlbums returning null.
						if(parentAlbums == null)
							parentAlbums = new ArrayList<ParentAlbum2>();

						ParentAlbum2 pAlbum = new ParentAlbum2();
						pAlbum.typicalAlbumIDFlag = typicalOnly;
						pAlbum.parse(xppParser);

						// If albumsAllList is empty here, get(0) throws, and the catch below turns
						// that into an XmlPullParserException that aborts the whole parse.
						if(!pAlbum.isAlbumTypical){
							Album2 album = pAlbum.albumsAllList.get(0);
							album.typeList = pAlbum.getAlbumNewTypeList();
							pAlbum.getAlbumList().add(album);
						}
						parentAlbums.add(pAlbum);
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
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public List<ParentAlbum2> getParentAlbums() {
		return parentAlbums;
	}
}
