/*
 * Same my-artist path as MyArtistDetailRequest; for example, artistId 7 gives
 * /api/member/myartist/7.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * アーティストID指定のマイアーティストAPIのリクエスト
 */
public class MyArtistItemRequest extends BaseEndpointRequest {

    private String artistId;

    @Override
    String getPath() {
        return String.format("/api/member/myartist/%s", artistId);
    }

    protected MyArtistItemRequest() {
        super(null, null);
    }
}
