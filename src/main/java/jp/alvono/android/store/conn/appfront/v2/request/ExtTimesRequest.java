/*
 * Issues a GET with no parameters to a fixed time-information path and hands the response headers
 * to a CurrentValueResponse, so every instance produces the same request.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.CurrentValueResponse;

/**
 * 時刻情報を取得するリクエストクラス.
 */
public class ExtTimesRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     */
    public ExtTimesRequest(Context context) {
        super(context, "GET");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        // The path is constant, so unlike the ID-based requests in this package this method never
        // throws.
        return "/v2/ext/times";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new CurrentValueResponse(context, headers);
    }
}
