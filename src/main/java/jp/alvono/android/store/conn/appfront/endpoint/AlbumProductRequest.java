/*
 * Endpoint whose path ends with the album id; for example, id A1 gives /api/cloud/albumproduct/A1.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * アルバム情報取得APIのリクエスト
 */
public class AlbumProductRequest extends BaseEndpointRequest {

    private String albumId;

    @Override
    String getPath() {
        return String.format("/api/cloud/albumproduct/%s", albumId);
    }

    protected AlbumProductRequest() {
        super(null, null);
    }
}
