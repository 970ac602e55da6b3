/*
 * Reads search results from an XML response body. parse records the count attribute of the musics
 * element and turns each music start tag into a Music2 through Music2.parse, appending them in
 * document order. getCount converts the stored count to an int and getMusics returns the list;
 * both are meaningful only after parse.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MusicSearchResponse extends AppfrontResponse {
	/** Music2 */
	private List<Music2> musics;

	/** count */
	private String count;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public MusicSearchResponse(final Context aContext, Map<String, List<String>> aHeaderFields) {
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
					if ("musics".equals(element)) {
						// Stored as the raw string; the conversion to a number is left to
						// getCount.
						count = xppParser.getAttributeValue(null, "count");
					} else if ("music".equals(element)) {
						// Lazily created, so a body with no music element leaves getMusics
						// returning null.
						if(musics == null)
							musics = new ArrayList<Music2>();

						Music2 music = new Music2();
						music.parse(xppParser);
						musics.add(music);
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

	/**
	 * Returns 0 when count is absent or not an integer. For example count="25" gives 25, while
	 * "abc" makes Integer.valueOf throw; the exception is logged as a warning and 0 is returned.
	 */
	public int getCount() {
		try{
			if(count!=null)
				return Integer.valueOf(count);
		}catch (Exception e) {
			Logger.logWarningException("MusicSearchResponse2", e);
		}

		return 0;
	}

	public List<Music2> getMusics() {
		return musics;
	}
}
