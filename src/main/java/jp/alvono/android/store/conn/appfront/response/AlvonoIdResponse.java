/*
 * Turns an XML body into a ResultData holding a status and an optional AlvonoIdData. The parse
 * loop walks pull-parser events and keeps the name of the latest opened element. It stores each
 * text event in the field that name selects. A response element creates the holder, and a data
 * element attaches the inner object to it. The instance itself is returned as the ApiResult.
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
 * 情報取得結果格納クラス
 */
public class AlvonoIdResponse extends AppFrontResponse {

	/**
	 * 内部データクラス
	 */
	public static class AlvonoIdData {

		/**
		 * 会員ID
		 */
		public String alvonoId;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("----").append(getClass().getSimpleName()).append("\n");
			sb.append("| ").append("alvonoId").append("   = ").append(alvonoId).append("\n");
			return sb.toString();
		}
	}

	/**
	 * 格納データクラス
	 */
	public static class ResultData {
		/**
		 * ステータス
		 */
		public String result;

		/**
		 * データ
		 */
		public AlvonoIdData data;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("----").append(getClass().getSimpleName()).append("\n");

			sb.append("| ").append("result").append("   = ").append(result).append("\n");
			// A response with no data element prints only its result line.
			if (data != null) {
				sb.append(data).append("\n");
			}

			return sb.toString();
		}
	}

	/**
	 * 格納データ
	 */
	private ResultData response;

	public AlvonoIdResponse(Context context, Map<String, List<String>> header) {
		super(context, header);
	}

	/**
	 * Parses result and alvono_id into response, which stays null until a response element is
	 * seen. A data element before it, or alvono_id before data, throws. The error is rethrown
	 * as XmlPullParserException with only the message.
	 */
	@Override
	protected ApiResult parse(String body) throws XmlPullParserException {
		try {
			// パーサの生成
			StringReader reader = new StringReader(body);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);
			String tag = "";

			// パース開始
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG :
						// Each start tag overwrites tag, so text is matched against the innermost
						// element still open.
						tag = parser.getName();
						if ("response".equalsIgnoreCase(tag)) {
							// A second response element replaces the holder, dropping what the
							// first one collected.
							response = new ResultData();
						} else if ("data".equalsIgnoreCase(tag)) {
							response.data = new AlvonoIdData();
						}
						break;
					case XmlPullParser.END_TAG :
						// Clearing on every close keeps whitespace after an element, such as the
						// newline after the closing result tag, from overwriting a field.
						tag = "";
						break;
					case XmlPullParser.TEXT :
						String value = parser.getText();
						if ("result".equalsIgnoreCase(tag)) {
							response.result = value;
						} else if ("alvono_id".equalsIgnoreCase(tag)) {
							response.data.alvonoId = value;
						}
						break;
				}
				event = parser.next(); // next()メソッドは、parser.getEventType()と同じ値を返す
			}
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}

		// Returning this hands the filled holder back to the caller through the ApiResult type.
		return this;
	}
}
