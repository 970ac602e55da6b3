/*
 * Reads a mixed response: device and action name lists chosen by a type attribute, flavor entries
 * turned into Alarm objects, payment message texts, per-screen advertisement messages and a push
 * recommendation. parse drives one pull parser. For flavors and advertisements it hands the parser
 * to a private helper that consumes up to the matching close tag. For push_recommend it hands it
 * to PushMessage.parse. In each case it takes back the returned parser, so the outer loop
 * continues from where the helper stopped. The simple lists and the payment texts are filled
 * directly from text events, keyed on the last opened tag and the most recent type attribute.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.notice.MessageItem;
import jp.alvono.android.store.notice.PaymentText;
import jp.alvono.android.store.notice.PushMessage;
import jp.alvono.android.store.notice.ScreenMessages;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentAndAdvertisementResponse extends AppfrontResponse {
	/**
	 * Last type attribute read from a devices or actions element. It decides which list receives
	 * device or action text, and it keeps its value until the next such element.
	 */
	private String type;
	/**
	 * The three string lists are created only when their container element carries the matching
	 * type value.
	 */
	private List<String> lamsDevices;
	private List<String> astActions;
	private List<Alarm> flavors;
	private List<ScreenMessages> advertisements;
	private List<String> featureDevices;
	private PaymentText paymentMessage;
	/**
	 * Message list of the advertisement currently being read; a new list is made at each
	 * advertisement start.
	 */
	private List<MessageItem> advertisementMessages;
    private PushMessage pushRecommend;

    private static final String TAG = PaymentAndAdvertisementResponse.class.getSimpleName();

	@Override
	protected ApiResult parse(String xmlString) throws XmlPullParserException {
		// Any exception while reading, including a failed number conversion in parseFlavors, is
		// rewrapped as an XmlPullParserException with only the original message.
		try {
			StringReader sr = new StringReader(xmlString);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(sr);

			int event = parser.getEventType();
			String tag = "";
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if("devices".equals(tag)) {
						// getAttributeValue gives null when the attribute is absent, and
						// TextUtils.equals accepts null, so an untyped devices element creates no
						// list.
						type = parser.getAttributeValue(null, "type");
						if(TextUtils.equals("lams", type)) {
							lamsDevices = new ArrayList<String>();
						} else if(TextUtils.equals("feature", type)) {
							featureDevices = new ArrayList<String>();
						}
					} else if("actions".equals(tag)) {
						type = parser.getAttributeValue(null, "type");
						if(TextUtils.equals("ast", type)) {
							astActions = new ArrayList<String>();
						}
					} else if("flavors".equals(tag)) {
						// The helper returns on the flavors close tag, so the following next call
						// moves past it.
						parser = parseFlavors(parser);
					} else if("paymentmessages".equals(tag)) {
						// Created empty here; its fields are filled from the text of the child
						// elements handled in the TEXT case.
						paymentMessage = new PaymentText();
					} else if ("advertisements".equals(tag)) {
						if (parser != null) {
							parser = parseAdvertisements(parser);
						}
					} else if ("push_recommend".equals(tag) && parser != null) {
                        pushRecommend = new PushMessage();
                        parser = pushRecommend.parse(parser);
					}
					break;

				case XmlPullParser.TEXT:
					String text = parser.getText();
					if(TextUtils.isEmpty(text.trim())) break;
					// Device text is routed by the type of the enclosing devices element; for
					// example, with type lams each device name goes to lamsDevices.
					if("device".equals(tag) && TextUtils.equals("lams", type)) {
						lamsDevices.add(text);
					} else if("action".equals(tag) && TextUtils.equals("ast", type)) {
						astActions.add(text);
					} else if("device".equals(tag) && TextUtils.equals("feature", type)) {
						featureDevices.add(text);
					} else if("labeltitile".equals(tag)) {
						paymentMessage.setLabelTitle(text);
					} else if("rakuten".equals(tag)) {
						paymentMessage.setRakuten(text);
					} else if("recruit".equals(tag)) {
						paymentMessage.setRecruit(text);
					} else if("yahoo".equals(tag)) {
						paymentMessage.setYahoo(text);
					} else if("webmoney".equals(tag)) {
						paymentMessage.setWebmoney(text);
					} else if("prepaid".equals(tag)) {
						paymentMessage.setPrepaid(text);
					}
					break;

				case XmlPullParser.END_TAG:
					// Clearing tag stops whitespace after a closing element from being matched
					// against that element's name.
					tag = "";
					break;
				}
				event = parser.next();
			}
			return this;
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
	}

	/**
	 * Starts on the flavors start tag and creates the list there. It builds one Alarm per flavor
	 * from its child text and appends it on the flavor close tag, then returns on the flavors
	 * close tag. The id and repeat values go through Integer.parseInt, so non-numeric text throws
	 * NumberFormatException.
	 */
	private XmlPullParser parseFlavors(XmlPullParser parser)throws IOException, XmlPullParserException {
		Alarm flavor = null;
		int event = parser.getEventType();
		String tag = "";
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if("flavors".equals(tag)) {
					flavors = new ArrayList<Alarm>();
				} else if("flavor".equals(tag)){
					flavor = new Alarm();
				}
				break;

			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if("flavors".equals(tag)) {
					return parser;
				} else if("flavor".equals(tag)) {
					flavors.add(flavor);
				}
				break;

			case XmlPullParser.TEXT:
				String text = parser.getText();
				if(TextUtils.isEmpty(text.trim())) break;
				if("id".equals(tag)) {
					flavor.setAlarmId(Integer.parseInt(text));
					flavor.saved = false;
				} else if("message".equals(tag)) {
					flavor.setTitle(text);
				} else if("time".equals(tag)) {
					flavor.setTime(text);
				} else if("repeat".equals(tag)) {
					flavor.setSoundType(Integer.parseInt(text));
				} else if("repeat_detail".equals(tag)) {
					flavor.setRepeatDays(text);
				} else if("button_text".equals(tag)) {
					flavor.setSoundTitle(text);
				}
				break;
			}
			event = parser.next();
		}
		return parser;
	}

	/**
	 * Starts on the advertisements start tag. Each advertisement gets a fresh ScreenMessages and a
	 * fresh message list, and each message becomes a MessageItem. The advertisement is appended on
	 * its close tag, and the method returns on the advertisements close tag.
	 */
	private XmlPullParser parseAdvertisements(XmlPullParser parser)throws IOException, XmlPullParserException {
		ScreenMessages temp = null;
		int event = parser.getEventType();
		String tag = "";
		MessageItem message = null;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if("advertisements".equals(tag)) {
					advertisements = new ArrayList<ScreenMessages>();
				} else if("advertisement".equals(tag)){
					temp = new ScreenMessages();
					advertisementMessages = new ArrayList<MessageItem>();
				} else if("message".equals(tag)) {
					message = new MessageItem();
				}
				break;

			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if("advertisements".equals(tag)) {
					return parser;
				} else if("message".equals(tag)) {
					// The same list object is set again after every message, so setMessages is
					// never called for an advertisement with no message element.
					advertisementMessages.add(message);
					temp.setMessages(advertisementMessages);
				} else if("advertisement".equals(tag)) {
					advertisements.add(temp);
				}
				break;

			case XmlPullParser.TEXT:
				String text = parser.getText();
				if(TextUtils.isEmpty(text.trim())) break;
				if("screen_name".equals(tag)) {
					temp.setScreenName(text);
				} else if("message_text".equals(tag)) {
					// If one message holds both message_text and message_picture, whichever comes
					// later sets both content and type.
					message.setContent(text);
					message.setType("Text");
				} else if("message_picture".equals(tag)) {
					message.setContent(text);
					message.setType("Picture");
				} else if("message_link".equals(tag)) {
					message.setLink(text);
				}
				break;
			}
			event = parser.next();
		}
		// Reached only if the document ends before advertisements closes.
		return parser;
	}

	public PaymentAndAdvertisementResponse(Context context, Map<String, List<String>> headerFields) {
		super(context, headerFields);
	}

	/**
	 * Each getter returns null when the matching section was absent from the response.
	 */
	public List<Alarm> getFlavors() {
		return flavors;
	}

	public List<ScreenMessages> getAdvertisements() {
		return advertisements;
	}

	public PaymentText getPaymentMessage() {
		return paymentMessage;
	}

    public PushMessage getPushRecommend() {
        return pushRecommend;
    }
}
