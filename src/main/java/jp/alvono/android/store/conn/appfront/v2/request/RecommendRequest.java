/*
 * Requests recommended content of a given type as a GET under the contents endpoint and parses the
 * reply headers into a ContentDataResponse2.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ContentDataResponse2;

public class RecommendRequest extends AppFrontRequest {

    private String mType;

    public RecommendRequest(Context context, String type) {
        super(context, "GET");

        mType = type;
    }

    @Override
    String getPath() {
        // A null type is accepted by the constructor and only fails when the path is built.
        if (mType == null) {
            throw new NullPointerException("mType cannot be null.");
        }

        // Type "daily" gives "/v2/ext/contents/CMS_GetRecommend/daily".
        return String.format("/v2/ext/contents/%s", String.format("CMS_GetRecommend/%s", mType));
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new ContentDataResponse2(mContext, responseHeaders);
    }
}
