/*
 * Collects the fields of a user profile reply into one flat UserInfo, which callers read through
 * getUserInfo. Unlike the login and register parsers, it builds no nesting: every field sits on
 * one object. So leaf elements are matched by name wherever they occur, and no container tag has
 * to come first.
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

public class UserInfoResponse extends AppFrontResponse {
	/* member */
	private UserInfo info;

	/* constructor */
	UserInfoResponse(Context context, Map<String, List<String>> url) {
		super(context, url);
	}

	/* overrides */
	@Override
	protected ApiResult parse(String content)
			throws XmlPullParserException {
		try {
			StringReader sr = new StringReader(content);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(sr);

			String name = "";
			// Created before the loop, so a reply missing some or all fields still yields a
			// UserInfo whose unmatched fields are null, and no element order can dereference null.
			// Each parse call replaces the previous object.
			info = new UserInfo();

			int event = xpp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = xpp.getName();
					break;
				case XmlPullParser.TEXT:
					String text = xpp.getText();
					// Names match in any letter case, and each value stays raw text; birthday and
					// state_code are not turned into dates or numbers here.
					if ("result".equalsIgnoreCase(name)) {
						info.result = text;
					} else if ("alvono_id".equalsIgnoreCase(name)) {
						info.alvonoId = text;
					} else if ("status".equalsIgnoreCase(name)) {
						info.status = text;
					} else if ("mail_address".equalsIgnoreCase(name)) {
						info.mailAddress = text;
					} else if ("undelivery_flag".equalsIgnoreCase(name)) {
						info.undeliveryFlag = text;
					} else if ("nick_name".equalsIgnoreCase(name)) {
						info.nickName = text;
					} else if ("gender".equalsIgnoreCase(name)) {
						info.gender = text;
					} else if ("birthday".equalsIgnoreCase(name)) {
						info.birthday = text;
					} else if ("state_code".equalsIgnoreCase(name)) {
						info.stateCode = text;
					} else if ("state".equalsIgnoreCase(name)) {
						info.state = text;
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
			// Malformed XML and read errors still end here and come back as XmlPullParserException
			// with only the message.
			throw new XmlPullParserException(e.getMessage());
		}
		return this;
	}

	/* public method */
	public UserInfo getUserInfo() {
		// Null until parse has run.
		return info;
	}

	/**
	 * Plain holder with public fields and no toString, so printing it shows the default object
	 * form.
	 */
	public static class UserInfo {
		public String result;
		public String alvonoId;
		public String status;
		public String mailAddress;
		public String undeliveryFlag;
		public String nickName;
		public String gender;
		public String birthday;
		public String stateCode;
		public String state;
	}
}
