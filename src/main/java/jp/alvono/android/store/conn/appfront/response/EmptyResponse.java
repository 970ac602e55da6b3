/*
 * Response type for calls whose body carries nothing to read: parse skips the content and returns
 * the object built from context and headers.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParserException;

public class EmptyResponse extends AppFrontResponse {

	EmptyResponse(Context context, Map<String, List<String>> url) {
		super(context, url);
	}

	/**
	 * No fields are filled, so this result holds only what the superclass keeps.
	 */
	@Override
	protected ApiResult parse(String content)
			throws XmlPullParserException {
		return this;
	}
}
