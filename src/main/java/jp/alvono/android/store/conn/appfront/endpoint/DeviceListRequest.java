/*
 * Cloud device list endpoint; it has the same path as DevicesRequest.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * クラウド端末一覧情報取得APIのリクエスト
 */
public class DeviceListRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/cloud/devices";
    }

    protected DeviceListRequest() {
        super(null, null);
    }
}
