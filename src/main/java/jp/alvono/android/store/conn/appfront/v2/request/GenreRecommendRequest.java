/*
 * Requests recommended content for one genre tab as a GET. Genre and tab go into a path under the
 * contents endpoint, and the reply headers are parsed into a GenreResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.GenreResponse;

public class GenreRecommendRequest extends AppFrontRequest {

    private String mGenre;

    private String mTab;

    /**
     * Stores both values unchecked; the null check waits until getPath.
     */
    public GenreRecommendRequest(Context context, String genre, String tab) {
        super(context, "GET");

        mGenre = genre;
        mTab = tab;
    }

    @Override
    String getPath() {
        // Either value null fails here rather than at construction.
        if (mGenre == null || mTab == null) {
            throw new NullPointerException("mGenre or mTab cannot be null.");
        }

        // Genre "pop" and tab "new" give "/v2/ext/contents/CMS_GetGenreRecommend/pop/new"; values
        // are inserted as given.
        String type = String.format("CMS_GetGenreRecommend/%s/%s", mGenre, mTab);
        return String.format("/v2/ext/contents/%s", type);
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new GenreResponse(mContext, responseHeaders);
    }
}
