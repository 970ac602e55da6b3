/*
 * Parses an XML body holding a result code and a front token into nested holder objects. parse
 * walks the document with a pull parser, creates a Result when a response element opens and a
 * FrontToken inside it when a data element opens, and fills their fields from the text of result
 * and front_token elements. The parsed tree is kept in a private field, and the method returns
 * this response object.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TokenResponse extends AppFrontResponse {
	/**
	 * Holds the result code and an optional token; toString adds the token's dump only when one
	 * was attached.
	 */
	public static class Result {
		public String resultCode;
		public FrontToken token;

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append("----").append(this.getClass().getSimpleName())
					.append("\n");
			buffer.append("| ").append("result").append("   = ")
					.append(resultCode).append("\n");
			if (null != token) {
				buffer.append(token).append("\n");
			}
			return buffer.toString();
		}
	}

	public static class FrontToken {
		public String frontToken;

		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append("----").append(this.getClass().getSimpleName())
					.append("\n");
			buffer.append("| ").append("front_token").append("   = ")
					.append(frontToken).append("\n");
			return buffer.toString();
		}
	}

	public TokenResponse(final Context pContext,
			final Map<String, List<String>> pHeaderFields) {
		super(pContext, pHeaderFields);
	}

	@Override
	protected ApiResult parse(final String pStreamStr)
			throws XmlPullParserException {
		try {
			StringReader strReader = new StringReader(pStreamStr);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(strReader);

			String tagName = "";
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					// Each response element replaces any earlier Result, so only the last one's
					// values survive.
					if ("response".equalsIgnoreCase(tagName)) {
						result = new Result();
					} else if ("data".equalsIgnoreCase(tagName)) {
						// A data element needs an earlier response element, because result is
						// created only there.
						result.token = new FrontToken();
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = "";
					break;
				case XmlPullParser.TEXT:
					String value = parser.getText();
					// Text counts only while the matching element is the one most recently opened,
					// because any closing tag clears tagName.
					if ("result".equalsIgnoreCase(tagName)) {
						result.resultCode = value;
					} else if ("front_token".equalsIgnoreCase(tagName)) {
						result.token.frontToken = value;
					}
				default:
					break;
				}
			}
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
		return this;
	}

	// メンバ変数
	private Result result;
}
