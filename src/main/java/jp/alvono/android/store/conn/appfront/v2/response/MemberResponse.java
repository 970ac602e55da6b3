/*
 * Reads one Member from an XML response body. parse steps through the pull-parser events and, at a
 * member start tag, lets Member.parse fill a new Member, which getMember returns afterwards. The
 * response itself serves as the ApiResult.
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

public class MemberResponse extends AppfrontResponse {
	/** Member */
	private Member member;

	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public MemberResponse(final Context aContext, Map<String, List<String>> aHeaderFields) {
		super(aContext, aHeaderFields);
	}

	@Override
	protected ApiResult parse(String body) throws XmlPullParserException {
		try {
			StringReader reader = new StringReader(body);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					String element = parser.getName();
					// A later member start tag replaces an earlier one; a body with none leaves
					// member null.
					if ("member".equals(element)) {
						member = new Member();
						member.parse(parser);
					}

					break;
				case XmlPullParser.TEXT:
					// The text is read and discarded, so text events have no effect on the result.
					parser.getText();
					break;
				case XmlPullParser.END_TAG:
					break;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any failure, including one inside Member.parse, surfaces as XmlPullParserException
			// holding only the message.
			throw new XmlPullParserException(e.getMessage());
		}

		return this;
	}

	public Member getMember() {
		return member;
	}
}
