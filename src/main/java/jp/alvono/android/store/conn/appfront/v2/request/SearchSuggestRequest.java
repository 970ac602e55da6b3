/*
 * Builds a GET for search suggestions, sending the query and target only when non-empty, plus
 * paging. parseResponse returns a SearchSuggestResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.SearchSuggestResponse;

/**
 * GET /v2/search/suggests<br>
 * サジェスト情報を返す.
 * 
 */
public class SearchSuggestRequest extends AppFrontRequest
{
    public SearchSuggestRequest(Context context, String queryValue, String target, int offset, int limit) {
        super( context, "GET" );

         // An empty query sends no q parameter at all, so the request goes out with only target,
         // paging and the common parameters.
         if( !TextUtils.isEmpty( queryValue )) addParam("q", queryValue);
         if( !TextUtils.isEmpty( target )) addParam("target", target);
        addParam("offset",String.valueOf( offset ));
        addParam("limit",String.valueOf( limit ));
    }

    @Override
    String getPath() {
        return "/v2/search/suggests";
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new SearchSuggestResponse(context, map);
    }

}
