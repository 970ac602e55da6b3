/*
 * My-artist list endpoint; this is the same path as the per-artist requests but without an id
 * segment.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * マイアーティスト一覧取得APIのリクエスト
 */
public class MyArtistRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/member/myartist";
    }

    protected MyArtistRequest() {
        super(null, null);
    }
}
