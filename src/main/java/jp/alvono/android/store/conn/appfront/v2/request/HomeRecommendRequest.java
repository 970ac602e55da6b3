/*
 * Requests the home recommendation content as a parameterless GET to a fixed path, parsing the
 * reply headers into a ContentDataResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ContentDataResponse;

public class HomeRecommendRequest extends AppFrontRequest {

    public HomeRecommendRequest(Context context) {
        super(context, "GET");
    }

    @Override
    String getPath() {
        // Always resolves to "/v2/ext/contents/CMS_GetHomeRecommend".
        return String.format("/v2/ext/contents/%s", "CMS_GetHomeRecommend");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new ContentDataResponse(mContext, responseHeaders);
    }
}
