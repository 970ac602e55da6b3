/*
 * My-artist endpoint for one artist; artistId is the last path segment, for example
 * /api/member/myartist/42.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * アーティストID指定のマイアーティストAPIのリクエスト
 */
public class MyArtistDetailRequest extends BaseEndpointRequest {

    private String artistId;

    @Override
    String getPath() {
        return String.format("/api/member/myartist/%s", artistId);
    }

    protected MyArtistDetailRequest() {
        super(null, null);
    }
}
