/*
 * Artist list endpoint; the URL and the response handling come from BaseEndpointRequest.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * アーティスト取得APIのリクエスト
 */
public class ArtistsRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/artists";
    }

    protected ArtistsRequest() {
        super(null, null);
    }
}
