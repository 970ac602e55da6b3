/*
 * Turns a fixed URL string and an optional header map into a request, using the no-argument
 * HttpRequest setup, so it is sent as POST with UTF-8 form encoding. A fresh UrlResponseFactory
 * wraps each response.
 */
package jp.alvono.android.store.conn.core.url;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ResponseParser;

/**
 * Url文字列によるリクエスト
 *
 */
public class StringRequest extends HttpRequest {
	private String url;

	/**
	 * Stringリクエスト
	 *
	 * @param url
	 * @param headers
	 */
	public StringRequest(final String url, final Map<String, String> headers) {
		this.url = url;
		// A null map adds nothing, and addHeader drops entries whose value is null.
		if (headers != null) {
			final Iterator<Entry<String, String>> it = headers.entrySet().iterator();
			while (it.hasNext()) {
				final Entry<String, String> entry = it.next();
				addHeader(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Stringリクエスト
	 *
	 * @param url
	 */
	public StringRequest(final String url) {
		// With no map, headers stays null until a header is added.
		this(url, null);
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public ResponseParser getResponseFactory() {
		return new UrlResponseFactory();
	}
}
