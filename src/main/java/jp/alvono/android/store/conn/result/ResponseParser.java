/*
 * Turns the HttpURLConnection used for a request into an ApiResult; BaseEndpointRequest returns
 * AppFrontResponseHandler as its implementation.
 */
package jp.alvono.android.store.conn.result;

import java.net.HttpURLConnection;

import jp.alvono.android.store.conn.request.HttpRequest;

/**
 * 各APIレスポンスを解析するファクトリクラスのインタフェース
 */
public interface ResponseParser {
    public ApiResult parse(HttpRequest request, HttpURLConnection urlConn);
}
