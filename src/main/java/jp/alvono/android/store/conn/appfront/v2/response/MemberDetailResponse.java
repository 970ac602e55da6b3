/*
 * Turns an XML response body into one Member. parse walks the pull-parser events and, at a member
 * start tag, passes the parser to Member.parse and keeps the result for getMember. The response
 * itself is returned as the ApiResult, and getMember is meaningful only after parse.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MemberDetailResponse  extends AppfrontResponse {
	/** member */
	private Member member;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public MemberDetailResponse(final Context aContext, Map<String, List<String>> aHeaderFields) {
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
					// Each member start tag the loop sees replaces the field, so the last one
					// wins; with none, member stays null.
					if ("member".equals(element)) {
						member = new Member();
						member.parse(xppParser);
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
			// Any exception, including one from Member.parse, is rethrown as
			// XmlPullParserException with only its message.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public Member getMember() {
		return member;
	}
}
