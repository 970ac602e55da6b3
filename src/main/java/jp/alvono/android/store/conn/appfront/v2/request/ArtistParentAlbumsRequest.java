/*
 * Requests the albums of one artist as a paged GET, with artistId in the path and optional sort
 * and type parameters. The reply headers are wrapped in an AlbumListResponse2 built with its flag
 * set to true.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;

public class ArtistParentAlbumsRequest extends AppFrontRequest {

    private String artistId;

    public ArtistParentAlbumsRequest(Context context, String artistId, String sort, int offset, int limit) {
        super(context, "GET");

        // An empty or null sort is skipped. This runs before the artistId check, but a constructor
        // that throws returns no object, so the order has no visible effect.
        if (!TextUtils.isEmpty(sort)) {
            addParam("sort", sort);
        }

        // A null id is refused here, so getPath never formats "null" into the path.
        if (artistId == null) {
            throw new NullPointerException("artistId cannot be null.");
        }

        this.artistId = artistId;
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * Only a non-empty type is added; call it before the request is sent so it is included.
     */
    public void setType(String type) {
        if (!TextUtils.isEmpty(type)) {
            addParam("type", type);
        }
    }

    @Override
    String getPath() {
        return String.format("/v2/artists/%s/parentalbums", artistId);
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new AlbumListResponse2(mContext, responseHeaders, true);
    }
}
