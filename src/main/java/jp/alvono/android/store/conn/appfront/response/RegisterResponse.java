/*
 * Builds a RegisterResult from a register reply by walking pull-parser events. Opening response
 * creates the result, opening data attaches a RegisterData, and each text event is stored under
 * the name of the most recent start tag. Parsing state lives in the local name variable and the
 * private response field. parse fills that field, and toString prints it together with the
 * superclass dump.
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

/**
 * Parses a register result: a top-level result plus alvono_id and status nested in a data
 * element.
 */
public class RegisterResponse extends AppFrontResponse {
	/* member */
	private RegisterResult response;

	/* constructor */
	protected RegisterResponse(Context context, Map<String, List<String>> head) {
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

			// Cleared to an empty string on each end tag, so text that follows a closing tag, such
			// as indentation, matches no field.
			String name = "";

			int event = xpp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = xpp.getName();
					if ("response".equalsIgnoreCase(name)) {
						// Each response tag starts a fresh result, so a repeated response element
						// discards what was read before it. Likewise, opening data again replaces
						// the earlier RegisterData.
						response = new RegisterResult();
					} else if ("data".equalsIgnoreCase(name)) {
						response.data = new RegisterData();
					}
					break;
				case XmlPullParser.TEXT:
					String text = xpp.getText();
					// Text is routed by the most recent start tag; result needs a response opened
					// earlier, and alvono_id and status also need data.
					if ("result".equalsIgnoreCase(name)) {
						response.result = text;
					} else if ("alvono_id".equalsIgnoreCase(name)) {
						response.data.alvonoId = text;
					} else if ("status".equalsIgnoreCase(name)) {
						response.data.status = text;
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
			// All failures, from malformed XML to a null response or data, leave as
			// XmlPullParserException carrying only the message text.
			throw new XmlPullParserException(e.getMessage());
		}
		return this;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();

		buff.append("+--<").append(getClass().getSimpleName() + ">---")
				.append("\n");
		buff.append(super.toString()).append("\n");
		// The result block is printed only after parse has created one; otherwise just the frame
		// and the superclass dump appear.
		if (response != null) {
			buff.append(response).append("\n");
		}
		buff.append("+-------------------");

		return buff.toString();
	}

	/* embed class */

	public static class RegisterData {
		public String alvonoId;
		public String status;

		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();

			final String row = "----";
			buff.append(row).append(getClass().getSimpleName()).append("\n");
			buff.append("| ").append("alvono_id").append("    = ")
					.append(alvonoId).append("\n");
			buff.append("| ").append("status").append("          = ")
					.append(status).append("\n");

			return buff.toString();
		}
	}

	public static class RegisterResult {
		public String result;
		public RegisterData data;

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
