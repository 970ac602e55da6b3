package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.ContentData;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * コンテンツデータ取得用
 */
public class ContentDataResponse extends AppfrontResponse {
	/** 取得したコンテンツ */
	private List<ContentData> contents;
	/**
	 * デフォルトコンストラクタ
	 * @param context
	 * @param header
	 */
	public ContentDataResponse(final Context context, final Map<String, List<String>> header) {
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
		// Collects every contentData element at any depth; returns this instance.
		StringReader sr;
		try {
			sr = new StringReader(acceptString);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(sr);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("contentData".equals(parser.getName())) {
						// Created on the first contentData, so getContents returns null rather than an
						// empty list when there are none.
						if (contents == null) {
							contents = new ArrayList<ContentData>();
						}
						ContentData item = new ContentData();
						// The loop carries on from wherever ContentData.parse leaves the parser.
						item.parse(parser);
						contents.add(item);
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
	 * 取得したコンテンツを取得する。
	 * @return 取得したコンテンツ
	 */
	public List<ContentData> getContents() {
		return contents;
	}
}
