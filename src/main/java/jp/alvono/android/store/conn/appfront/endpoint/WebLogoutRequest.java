/*
 * Web logout authentication endpoint; it pairs with WebLoginRequest and defines only its path.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * Webログアウト用認証API
 */
public class WebLogoutRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/members/webLogout";
    }

    protected WebLogoutRequest() {
        super(null, null);
    }
}
