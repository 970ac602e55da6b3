/*
 * Requests the tracks of one artist as a paged GET, putting artistId in the path and the type,
 * offset and limit in the parameters. The reply headers are parsed into a TrackListResponse3.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackListResponse3;

public class ArtistTracksRequest extends AppFrontRequest {

    private String artistId;

    public ArtistTracksRequest(Context context, String artistId, String type, int offset, int limit) {
        super(context, "GET");

        // No check here: a null artistId is stored and only fails later, when getPath runs. The
        // type is added as given, even if null.
        this.artistId = artistId;
        addParam("type", type);
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    @Override
    String getPath() {
        // Deferred null check; artistId "A1" otherwise gives "/v2/artists/A1/tracks".
        if (artistId == null) {
            throw new NullPointerException("artistId cannot be null.");
        }

        return String.format("/v2/artists/%s/tracks", artistId);
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new TrackListResponse3(mContext, responseHeaders);
    }
}
