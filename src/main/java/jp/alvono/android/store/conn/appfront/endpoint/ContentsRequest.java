/*
 * Contents endpoint request; only its path differs from the shared base request.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * コンテンツ取得APIのリクエスト
 */
public class ContentsRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/contents";
    }

    protected ContentsRequest() {
        super(null, null);
    }
}
