/*
 * Turns a login reply into a LoginResult: a top-level result plus a data element carrying
 * alvono_id, session_key, status and undelivery_flag. parse tracks the last start-tag name and
 * assigns each following text event to the matching field, creating objects as their opening tags
 * appear. So response must open before data, and data before its children. toString nests the
 * superclass dump, the LoginResult and its LoginData inside a framed block.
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

public class LoginResponse extends AppFrontResponse {
	/* member */
	private LoginResult response;

	/* constructor */
	public LoginResponse(Context context, Map<String, List<String>> head) {
		super(context, head);
	}

	/* overrides */
	@Override
	public ApiResult parse(String content)
			throws XmlPullParserException {
		try {
			StringReader sr = new StringReader(content);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(sr);

			String name = "";

			int event = xpp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = xpp.getName();
					if ("response".equalsIgnoreCase(name)) {
						response = new LoginResult();
					} else if ("data".equalsIgnoreCase(name)) {
						// Needs response to exist already. A data tag before any response tag
						// dereferences null, and the catch turns that into XmlPullParserException.
						response.data = new LoginData();
					}
					break;
				case XmlPullParser.TEXT:
					String text = xpp.getText();
					// Example:
					// <response><result>OK</result><data><status>1</status></data></response> sets
					// result to OK and data.status to 1. The other fields stay null because their
					// elements never appear. Tag names match in any letter case.
					if ("result".equalsIgnoreCase(name)) {
						response.result = text;
					} else if ("alvono_id".equalsIgnoreCase(name)) {
						response.data.alvonoId = text;
					} else if ("session_key".equalsIgnoreCase(name)) {
						response.data.sessionKey = text;
					} else if ("status".equalsIgnoreCase(name)) {
						response.data.status = text;
					} else if ("undelivery_flag".equalsIgnoreCase(name)) {
						response.data.undeliveryFlag = text;
					}
					break;
				case XmlPullParser.END_TAG:
					name = "";
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				}
				event = xpp.next();
			}

		} catch (Exception e) {
			// Any exception, from the parser or otherwise, is rethrown as XmlPullParserException
			// with just its message, and the cause is not attached.
			throw new XmlPullParserException(e.getMessage());
		}
		// Returns the response itself as the ApiResult; the parsed values stay in the private
		// response field.
		return this;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();

		buff.append("+--<").append(getClass().getSimpleName() + ">---")
				.append("\n");
		buff.append(super.toString()).append("\n");
		if (response != null) {
			buff.append(response).append("\n");
		}
		buff.append("+-------------------");

		return buff.toString();
	}

	/* embed class */

	public static class LoginData {
		public String sessionKey;
		public String alvonoId;
		public String status;
		public String undeliveryFlag;

		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();

			final String row = "----";
			buff.append(row).append(getClass().getSimpleName()).append("\n");
			buff.append("| ").append("alvono_id").append("    = ")
					.append(alvonoId).append("\n");
			buff.append("| ").append("session_key").append("     = ")
					.append(sessionKey).append("\n");
			buff.append("| ").append("status").append("          = ")
					.append(status).append("\n");
			buff.append("| ").append("undelivery_flag").append(" = ")
					.append(undeliveryFlag).append("\n");

			return buff.toString();
		}
	}

	public static class LoginResult {
		public String result;
		public LoginData data;

		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();

			final String row = "----";
			buff.append(row).append(getClass().getSimpleName()).append("\n");
			buff.append("| ").append("result").append(" = ").append(result)
					.append("\n");
			if (data != null) {
				buff.append(data).append("\n");
			}

			return buff.toString();
		}
	}

}
