/*
 * Builds a GET to the rating endpoint carrying an id and a type, and parseResponse returns a
 * RateResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RateResponse;

/**
 * GET /v2/rating/rate<br>
 * 評価通知.
 */
public class RateRequest extends AppFrontRequest {

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param id ID
     * @param type 種別
     */
    public RateRequest(Context context, String id, String type) {
        super( context , "GET");
        // Both values are added with no empty check, so an empty id or type is still sent.
        addParam("id", id);
        addParam("type", type);
    }
    @Override
    String getPath() {
        return "/v2/rating/rate";
    }
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new RateResponse( context , map);
    }
}
