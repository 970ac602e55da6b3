/*
 * Parses a genre tab list. Each tabName start tag becomes a TabInfo that reads its own content
 * from the parser and is added to a list. The text of the genreName and default elements is kept
 * as plain strings. The current element name is cleared at every end tag, so only text sitting
 * directly inside those elements is taken.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.TabInfo;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GenreTabsResponse extends AppfrontResponse {
	private String genreName;
	private String defaultTab;
	private List<TabInfo> tabs;

	public GenreTabsResponse(final Context context, final Map<String, List<String>> header) {
		super(context, header);
	}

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
					// The list is created on the first tabName, so getTabs returns null when there
					// are none.
					if ("tabName".equals(name)) {
						if (tabs == null) {
							tabs = new ArrayList<TabInfo>();
						}
						TabInfo item = new TabInfo();
						item.parse(parser);
						tabs.add(item);
					}
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					// A later genreName or default element overwrites the value stored before it.
					if ("genreName".equals(name)) {
						genreName = text;
					}
					else if ("default".equals(name)) {
						defaultTab = text;
					}
					break;
				case XmlPullParser.END_TAG:
					// Clearing the name keeps whitespace after an element from replacing its
					// value.
					name = "";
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
	 * ジャンル名を取得する。
	 * @return ジャンル名
	 */
	public String getGenreName() {
		return genreName;
	}

	/**
	 * デフォルトタブ名を取得する。
	 * @return デフォルトタブ名
	 */
	public String getDefaultTab() {
		return defaultTab;
	}

	/**
	 * 取得したタブ一覧を取得する。
	 * @return 取得したタブ一覧
	 */
	public List<TabInfo> getTabs() {
		return tabs;
	}
}
