/*
 * Requests the ignored-artists content entry as a GET to a fixed path, sending the access token
 * when one is given, and parses the reply headers into an ArtistResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistResponse;

public class IgnoredArtistsRequest extends AppFrontRequest {
    public IgnoredArtistsRequest(Context context, String accessToken) {
        super(context, "GET");

        // Null or empty tokens are left out instead of being sent as a blank autherizedtoken.
        if (!TextUtils.isEmpty(accessToken)) {
            addParam("autherizedtoken", accessToken);
        }
    }

    @Override
    String getPath() {
        return String.format("/v2/ext/contents/%s", "ignore_artists");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new ArtistResponse(mContext, responseHeaders);
    }
}
