/*
 * Builds a GET for search trends with only offset and limit beyond the common parameters, and
 * parseResponse returns a RankingResponse2.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RankingResponse2;

/**
 * GET /v2/search/trends<br>
 * トレンド情報を返す.
 * 
 */
public class SearchTrendRequest extends AppFrontRequest
{
    public SearchTrendRequest(Context context, int offset, int limit) {
        super(context, "GET");
        // Paging is sent as decimal text, e.g. offset 0 and limit 20 give the strings 0 and 20.
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    @Override
    String getPath() {
        return "/v2/search/trends";
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new RankingResponse2(context, map);
    }

}
