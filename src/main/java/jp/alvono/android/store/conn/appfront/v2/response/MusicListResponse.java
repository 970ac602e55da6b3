/*
 * Collects Music2 entries from an XML response body. parse steps through the pull-parser events
 * and, at each music start tag, lets Music2.parse read that element, then appends the result in
 * document order. getMusics returns that list after parse.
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MusicListResponse  extends AppfrontResponse {
	/** musics */
	private List<Music2> musics;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public MusicListResponse(final Context aContext, Map<String, List<String>> aHeaderFields) {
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
					if ("music".equals(element)) {
						// Created only on the first music tag, so with no music elements getMusics
						// returns null, not an empty list.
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
			// Any failure, including one from Music2.parse, is rethrown as XmlPullParserException
			// carrying only the message; the cause's type and stack are dropped.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public List<Music2> getMusics() {
		return musics;
	}
}
