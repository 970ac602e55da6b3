/*
 * Request for writing app coordination settings; it pairs with CoordinationInfoRequest, which
 * reads them.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * アプリ連携設定APIのリクエスト
 */
public class SetCoordinationInfoRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/coordination/setCoordinatedInfo";
    }

    protected SetCoordinationInfoRequest() {
        super(null, null);
    }
}
