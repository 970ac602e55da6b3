/*
 * Reuses ArtistListResponse's parser unchanged; the handler picks this type for ArtistsRequest
 * responses.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class ArtistInfoResponse extends ArtistListResponse {
    ArtistInfoResponse(Context context, Map<String, List<String>> headers) {
        super(context, headers);
    }
}
