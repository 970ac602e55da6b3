/*
 * Parses an artist search result: the count attribute of the artists element is kept as text, and
 * each artist element becomes an Artist2 that reads itself from the parser and is added to a list.
 * getCount converts the stored text to a number only when it is called, and getFirstArtist gives
 * the head of the list.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 	アーティスト取得用
 */
public class ArtistSearchResponse extends AppfrontResponse {
	/** 取得したアーティスト */
	private List<Artist2> artists;
	/** 取得したアーティスト数 */
	private String count;
	/**
	 * デフォルトコンストラクタ
	 * @param context
	 * @param header
	 */
	public ArtistSearchResponse(final Context context, final Map<String, List<String>> header) {
		super(context, header);
	}
    /**
     * 実際のレスポンスデータ解析
     * @param acceptString レスポンスのデータ
     * @return 解析したインスタンス
     * @throws XmlPullParserException
     */
	@Override
	protected ApiResult parse(final String acceptString)
			throws XmlPullParserException {
		StringReader sr;
		try {
			sr = new StringReader(acceptString);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(sr);
			int eventType = parser.getEventType();
			String name = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if ("artists".equals(name)) {
						// The count is stored as raw attribute text, and getCount converts it when
						// asked.
						count = parser.getAttributeValue(null, "count");
					}
					else if ("artist".equals(name)) {
						// The list is created on the first artist, so getArtists returns null, not
						// an empty list, when there are no artist elements.
						if (artists == null) {
							artists = new ArrayList<Artist2>();
						}
						Artist2 item = new Artist2();
						item.parse(parser);
						artists.add(item);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			return this;
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
	}
	/**
	 * 取得したアーティストを取得する。
	 * @return 取得したアーティスト
	 */
	public List<Artist2> getArtists() {
		return artists;
	}

    /**
     * アーティスト結果取得
     * @return 結果
     */
	public Artist2 getFirstArtist() {
		// Returns null when no artist was parsed.
		return (artists != null && artists.size() > 0 ? artists.get(0) : null);
	}

    /**
     * 取得したアーティスト数を取得する。
     * @return 取得したアーティスト数
     */
	public int getCount() {
		// Text "12" gives 12. A missing attribute gives 0, and non-numeric text such as "abc" also
		// gives 0 but logs a warning first.
		try {
			if (count != null) {
				return Integer.valueOf(count).intValue();
			}
		} catch (Exception e) {
			Logger.logWarningException("ArtistSearchResponse", e);
		}
		return 0;
	}
}
