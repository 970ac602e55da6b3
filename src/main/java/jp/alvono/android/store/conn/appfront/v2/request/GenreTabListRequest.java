/*
 * Requests the tab list for one genre as a GET under the contents endpoint and parses the reply
 * headers into a GenreTabsResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.GenreTabsResponse;

public class GenreTabListRequest extends AppFrontRequest {

    private String mGenre;

    public GenreTabListRequest(Context context, String genre) {
        super(context, "GET");

        mGenre = genre;
    }

    @Override
    String getPath() {
        // A null genre is accepted by the constructor and only rejected here.
        if (mGenre == null)
            throw new NullPointerException("mGenre cannot be null.");

        // Genre "pop" gives "/v2/ext/contents/CMS_GetGenreTabList/pop".
        return String.format("/v2/ext/contents/%s", String.format("CMS_GetGenreTabList/%s", mGenre));
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new GenreTabsResponse(mContext, responseHeaders);
    }
}
