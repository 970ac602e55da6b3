/*
 * Request for reading app coordination info; only the path is defined here, and the rest is
 * inherited.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * アプリ連携情報取得APIのリクエスト
 */
public class CoordinationInfoRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/coordination/getCoordinatedInfo";
    }

    protected CoordinationInfoRequest() {
        super(null, null);
    }

}
