/*
 * Purchased rights list endpoint in the cloud API; only its path is defined here.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * 購買済リスト取得APIのリクエスト
 */
public class RightsRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/cloud/rights";
    }

    protected RightsRequest() {
        super(null, null);
    }
}
