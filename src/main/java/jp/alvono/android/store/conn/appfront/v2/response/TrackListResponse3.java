package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * トラック情報取得用のレスポンス対応クラス。
 *
 */
public class TrackListResponse3 extends AppfrontResponse {
	/** トラック配列リスト */
	private ArrayList<Track2> tracks;

	/**
	 * デフォルトコンストラクタ
	 * @param context
	 * @param header
	 */
	public TrackListResponse3(final Context context, final Map<String, List<String>> header) {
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
		// Collects every track element at any depth; returns this instance.
		StringReader sr;
		try {
			sr = new StringReader(acceptString);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(sr);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("track".equals(parser.getName())) {
						// Created on the first track, so getTracks returns null rather than an empty
						// list when there are none.
						if (tracks == null) {
							tracks = new ArrayList<Track2>();
						}
						Track2 item = new Track2();
						// The loop carries on from wherever Track2.parse leaves the parser.
						item.parse(parser);
						tracks.add(item);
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
     * 取得したトラック配列リストを取得する。
     * @return 取得したトラック配列リスト
     */
	public List<Track2> getTracks() {
		return tracks;
	}

}
