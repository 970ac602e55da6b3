/*
 * Requests the detail of one news item as a GET to a fixed endpoint, passing the item id as
 * news_id, and parses the reply headers into a NewsDetailResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.NewsDetailResponse;

public class NewsDetailRequest extends AppFrontRequest {
    public NewsDetailRequest(Context context, String newsId) {
        super(context, "GET");

        // newsId is sent as given, with no null or empty check.
        addParam("news_id", newsId);
    }

    @Override
    String getPath() {
        return String.format("/v2/ext/nwapi/getNewsDetail");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new NewsDetailResponse(mContext, responseHeaders);
    }
}
