/*
 * Requests the recent music of one artist as a paged GET, with artistId in the path and offset and
 * limit as parameters, and wraps the reply headers in a MusicSearchResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicSearchResponse;

public class ArtistNewMusicsRequest extends AppFrontRequest {

    private String artistId;

    public ArtistNewMusicsRequest(Context context, String artistId, int offset, int limit) {
        super(context, "GET");
        // Checked at construction so getPath can format the id without a null check of its own.
        if (artistId == null) {
            throw new NullPointerException("artistId cannot be null");
        }

        this.artistId = artistId;
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    @Override
    String getPath() {
        // artistId "A1" gives "/v2/artists/A1/newmusics".
        return String.format("/v2/artists/%s/newmusics", artistId);
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new MusicSearchResponse(mContext, responseHeaders);
    }
}
