/*
 * Store track list endpoint; only the path is set here, and everything else is inherited.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * トラック一覧取得APIのリクエスト
 */
public class TracksRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/store/tracks";
    }

    protected TracksRequest() {
        super(null, null);
    }
}
