/*
 * Acts as the ResponseParser that wraps the connection in a UrlResponse without reading the body.
 */
package jp.alvono.android.store.conn.core.url;

import java.net.HttpURLConnection;

import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.result.ResponseParser;

/**
 * Urlレスポンスファクトリー
 *
 */
public class UrlResponseFactory implements ResponseParser {
	@Override
	public ApiResult parse(final HttpRequest request, final HttpURLConnection connection) {
		return new UrlResponse(connection);
	}
}
