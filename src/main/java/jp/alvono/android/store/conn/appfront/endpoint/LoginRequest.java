/*
 * Member login endpoint request; only the path is set, and the base does the rest.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * ログインAPIのリクエスト
 */
public class LoginRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/member/login";
    }

    protected LoginRequest() {
        super(null, null);
    }
}
