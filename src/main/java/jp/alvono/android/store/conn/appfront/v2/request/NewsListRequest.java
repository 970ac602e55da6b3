/*
 * Requests the news list for a set of artists as a GET. Non-empty ids are joined with commas into
 * the rcartist_id parameter, and the reply headers are parsed into a NewsListResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.NewsListResponse;

public class NewsListRequest extends AppFrontRequest {

    public NewsListRequest(Context context, ArrayList<String> artistIdList) {
        super(context, "GET");

        // Only a null or empty list is refused; non-empty lists always reach addParam.
        if (artistIdList != null && artistIdList.size() > 0) {
            StringBuilder builder = new StringBuilder();
            // Null and empty ids are dropped and commas go only between kept ids, so ["a", "",
            // "b"] becomes "a,b".
            for (int i = 0; i < artistIdList.size(); i++) {
                String id = artistIdList.get(i);
                if (!TextUtils.isEmpty(id)) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(id);
                }
            }
            // There is no check after joining, so a list of only empty ids sends rcartist_id as an
            // empty string.
            addParam("rcartist_id", builder.toString());
        } else {
            throw new NullPointerException("artistId cannot be null.");
        }
    }

    @Override
    String getPath() {
        return String.format("/v2/ext/nwapi/getNewsList");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new NewsListResponse(mContext, responseHeaders);
    }
}
