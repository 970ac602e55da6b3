/*
 * Endpoint for issuing tokens; the subclass supplies only the path, and the base class builds
 * everything else.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * トークン発行APIのリクエスト
 */
public class AccessTokenRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/token";
    }

    protected AccessTokenRequest() {
        super(null, null);
    }
}
