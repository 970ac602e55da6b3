/*
 * Turns an XML response body into one Music2. parse walks the pull-parser events and, at a music
 * start tag, hands the parser to Music2.parse and keeps the result for getMusic. The response
 * itself is returned as the ApiResult, so getMusic is meaningful only after parse.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MusicDetailResponse extends AppfrontResponse {
	/** Music2 */
	private Music2 music;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public MusicDetailResponse(final Context aContext, Map<String, List<String>> aHeaderFields) {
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
					// Each music start tag the loop meets replaces the field, so with several the
					// last one wins; with none, music stays null.
					if ("music".equals(element)) {
						music = new Music2();
						music.parse(xppParser);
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
			// Any failure, including a null body or an error in Music2.parse, is rethrown as
			// XmlPullParserException with only the message.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public Music2 getMusic() {
		return music;
	}
}
