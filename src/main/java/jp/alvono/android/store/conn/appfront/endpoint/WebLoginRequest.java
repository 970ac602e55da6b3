/*
 * Web login authentication endpoint; only its fixed path is defined over the base request.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * Webログイン用認証API
 */
public class WebLoginRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/members/webLogin";
    }

    protected WebLoginRequest() {
        super(null, null);
    }
}
