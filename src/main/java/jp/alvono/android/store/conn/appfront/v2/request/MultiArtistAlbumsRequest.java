/*
 * Requests recent albums for several artists in one GET. The non-empty artist ids are joined into
 * a single comma-separated id parameter, and the constructor refuses input that leaves nothing to
 * send. The reply headers are wrapped in an ArtistAlbumsResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistAlbumsResponse;

public class MultiArtistAlbumsRequest extends AppFrontRequest {
    public MultiArtistAlbumsRequest(Context context, List<String> artistId) {
        super(context, "GET");

        // recent=true is sent on every request of this type and is added before the id validation.
        addParam("recent", "true");
        if (artistId != null && artistId.size() > 0) {
            StringBuilder builder = new StringBuilder();
            // Skips null and empty entries and puts a comma only between kept ids: ["a", "", null,
            // "b"] becomes "a,b".
            for (int i = 0; i < artistId.size(); i++) {
                String id = artistId.get(i);
                if (!TextUtils.isEmpty(id)) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(id);
                }
            }
            // A list whose entries are all null or empty is treated like a null list and throws
            // NullPointerException.
            if (builder.length() == 0) {
                throw new NullPointerException("artistId cannot be null.");
            }
            addParam("id", builder.toString());
        } else {
            // A null or empty list throws before any id parameter is added.
            throw new NullPointerException("artistId cannot be null.");
        }
    }

    @Override
    String getPath() {
        return String.format("/v2/artists/multi/album");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new ArtistAlbumsResponse(mContext, responseHeaders);
    }
}
