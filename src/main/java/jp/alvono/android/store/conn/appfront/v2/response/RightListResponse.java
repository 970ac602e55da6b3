package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ライセンス取得用のレスポンス対応クラス。
 *
 */
public class RightListResponse extends AppfrontResponse {
	/** ライセンス配列リスト */
	private ArrayList<Right2> rights;
	/**
	 * デフォルトコンストラクタ
	 * @param context
	 * @param header
	 */
	public RightListResponse(final Context context, final Map<String, List<String>> header) {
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
		// Collects every right element at any depth; returns this instance.
		StringReader sr;
		try {
			sr = new StringReader(acceptString);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(sr);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("right".equals(parser.getName())) {
						// Created on the first right, so getRights returns null rather than an empty
						// list when there are none.
						if (rights == null) {
							rights = new ArrayList<Right2>();
						}
						Right2 item = new Right2();
						// The loop carries on from wherever Right2.parse leaves the parser.
						item.parse(parser);
						rights.add(item);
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
     * 取得したライセンス配列リストを取得する。
     * @return 取得したライセンス配列リスト
     */
	public List<Right2> getRights() {
		return rights;
	}

	/**
	 * 取得したライセンス取得する。
	 * @return 取得したライセンスタンス
	 */
	public Right2 getFirstRight() {
		// First right, or null when none were parsed.
		return (rights != null && rights.size() > 0 ? rights.get(0) : null);
	}
}
