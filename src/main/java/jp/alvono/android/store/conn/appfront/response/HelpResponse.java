/*
 * Reads an XML body holding a help element with help_url and upload_url children into a HelpInfo,
 * and renders it for logging. parse walks pull-parser events and remembers the most recent
 * start-tag name, so the next text event can be routed to the right field. toString frames the
 * superclass dump plus the HelpInfo block.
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

public class HelpResponse extends AppFrontResponse {
	/* member */
	private HelpInfo help;

	/* construct
	 * 
	 */
	HelpResponse(Context context, Map<String, List<String>> head) {
		super(context, head);
	}

	/* override methods
	 * 
	 */
	@Override
	protected ApiResult parse(String content)
			throws XmlPullParserException {
		try {
			StringReader sr = new StringReader(content);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(sr);

			// Name of the element whose text is expected next. It is cleared on every end tag, so
			// whitespace between elements matches nothing.
			String name = "";

			int event = xpp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = xpp.getName();
					if ("help".equalsIgnoreCase(name)) {
						// A second help element replaces the first and discards any URLs already
						// read.
						help = new HelpInfo();
					}
					break;
				case XmlPullParser.TEXT:
					String text = xpp.getText();
					// Requires a help element opened earlier. If help is still null, the
					// dereference throws and the catch below rethrows it as
					// XmlPullParserException. An empty element such as <help_url/> yields no text
					// event, so its field stays null.
					if ("help_url".equalsIgnoreCase(name)) {
						help.helpUrl = text;
					} else if ("upload_url".equalsIgnoreCase(name)) {
						help.uploadUrl = text;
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
			// Every failure, including null dereferences and I/O errors, comes out as
			// XmlPullParserException carrying only the original message.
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
		// The HelpInfo block appears only once parse has met a help tag.
		if (help != null) {
			buff.append(help).append("\n");
		}
		buff.append("+-------------------");

		return buff.toString();
	}

	/* embedded class */
	public static class HelpInfo {
		public String helpUrl;
		public String uploadUrl;

		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();

			final String row = "----";
			buff.append(row).append(getClass().getSimpleName()).append("\n");
			buff.append("| ").append("help_url  ").append(" = ")
					.append(helpUrl).append("\n");
			buff.append("| ").append("upload_url").append(" = ")
					.append(uploadUrl).append("\n");

			return buff.toString();
		}
	}
}
