/*
 * Reads notice messages from an XML body into a list of Message2 objects held by the response.
 * Each id start tag begins a new message, so id must open every entry. Following text fills that
 * message, with operate and type parsed as integers and the body element's kind attribute
 * recorded.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.response.data.Message2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * メッセージ結果格納クラス
 */
public class MessageResponse extends AppFrontResponse {

	/**
	 * お知らせ
	 */
	private List<Message2> messages;

	/**
	 * The list is created here, so getMessages never returns null and repeated parses add to the same
	 * list.
	 */
	MessageResponse(Context context, Map<String, List<String>> header) {
		super(context, header);
		messages = new ArrayList<Message2>();
	}

	@Override
	protected ApiResult parse(String body) throws XmlPullParserException {
		try {
			Message2 message = null;

			StringReader reader = new StringReader(body);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);
			String tag = "";

			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG :
						tag = parser.getName();
						// Any body or field text before the first id finds message null, which
						// ends the parse with an XmlPullParserException.
						if ("id".equals(tag)) {
							message = new Message2();
							messages.add(message);
						} else if ("body".equals(tag)) {
							message.kind = parser.getAttributeValue(null, "kind");
						}
						break;
					case XmlPullParser.END_TAG :
						// Clearing on close keeps whitespace between elements out of the fields.
						tag = "";
						break;
					case XmlPullParser.TEXT :
						String value = parser.getText();
						if ("id".equals(tag)) {
							message.informationId = value;
						} else if ("operate".equals(tag)) {
							// Integer.valueOf rejects text that is not a plain decimal number,
							// including surrounding spaces, and the catch rethrows the
							// NumberFormatException as an XmlPullParserException.
							message.operate = Integer.valueOf(value);
						} else if ("type".equals(tag)) {
							message.type = Integer.valueOf(value);
						} else if ("title".equals(tag)) {
							message.title = value;
						} else if ("body".equals(tag)) {
							message.body = value;
						} else if ("senddate".equals(tag)) {
							message.sendDate = value;
						} else if ("enddate".equals(tag)) {
							message.endDate = value;
						}
						break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
		return this;
	}

	/**
	 * メッセージ情報を取得します。
	 * 
	 * @return メッセージ情報一覧
	 */
	public List<Message2> getMessages() {
		// Returns the held list itself, not a copy.
		return messages;
	}
}
