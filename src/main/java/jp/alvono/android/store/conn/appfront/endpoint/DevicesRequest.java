/*
 * Cloud device list endpoint; it has the same path as DeviceListRequest.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * クラウド端末一覧APIのリクエスト
 */
public class DevicesRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/cloud/devices";
    }

    protected DevicesRequest() {
        super(null, null);
    }
}
