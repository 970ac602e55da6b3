/*
 * Turns an XML response body into one Album2. parse walks the pull-parser events and, at an album
 * start tag, hands the parser to Album2.parse and keeps the result for getAlbum. The response
 * object itself is returned as the ApiResult, so getAlbum gives a meaningful value only after
 * parse has run.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlbumDetailResponse extends AppfrontResponse {
	/** Album2 */
	private Album2 album;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public AlbumDetailResponse(final Context aContext, Map<String, List<String>> aHeaderFields) {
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
					// Each album start tag that this loop meets replaces the field, so with
					// several the last one wins; with none, album stays null.
					if ("album".equals(element)) {
						album = new Album2();
						album.parse(xppParser);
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
			// Any failure, including a null body or an error inside Album2.parse, is rethrown as
			// XmlPullParserException carrying only the message, so the original type and stack are
			// lost.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public Album2 getAlbum() {
		return album;
	}
}
