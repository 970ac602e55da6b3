/*
 * Parses an XML response into a single Genre: each genre start tag creates a new Genre, which
 * reads its own content from the parser. getGenre then returns that instance.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.Genre;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ジャンル取得用
 */
public class GenreResponse extends AppfrontResponse {
	/** 取得したジャンル */
	private Genre genre;
	/**
	 * デフォルトコンストラクタ
	 * @param context
	 * @param header
	 */
	public GenreResponse(final Context context, final Map<String, List<String>> header) {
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
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("genre".equals(parser.getName())) {
						// If several genre elements appear, each replaces the one before, so
						// getGenre returns the last one. It returns null when there are none.
						genre = new Genre();
						genre.parse(parser);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			return this;
		} catch (Exception e) {
			// Every failure comes out as an XmlPullParserException that carries the original
			// message but no cause.
			throw new XmlPullParserException(e.getMessage());
		}
	}
	/**
	 * 取得したジャンルを取得する。
	 * @return 取得したジャンルインスタンス
	 */
	public Genre getGenre() {
		return genre;
	}
}
