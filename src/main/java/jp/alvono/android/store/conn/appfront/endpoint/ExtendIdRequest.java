/*
 * Member ID linking endpoint; only its fixed path is defined here.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * ID紐付けAPIのリクエスト
 */
public class ExtendIdRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/member/extendId";
    }

    protected ExtendIdRequest() {
        super(null, null);
    }
}
