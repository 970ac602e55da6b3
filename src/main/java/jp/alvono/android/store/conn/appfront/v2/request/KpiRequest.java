/*
 * Builds a GET request to the KPI endpoint, and parseResponse returns a KpiResponse. Beyond the
 * common headers and parameters, it carries only the code given to setCode.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.KpiResponse;

/**
 * GET /v2/ext/kpi<br>
 * KPI情報を返す.
 * 
 */
public class KpiRequest extends AppFrontRequest {
    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     */
    public KpiRequest(Context context) {
        super( context , "GET");
    }

    /**
     * KPIとして送るコード（ページのアフィリエイトコード）の設定.
     *
     * @param code コード
     */
    public void setCode(String code) {
        // The code travels as the X-Reco-Affiliate header, not as a query parameter, and no empty
        // check is made.
        addAffiliate(code);
    }

    @Override
    String getPath() {
        return "/v2/ext/kpi";
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new KpiResponse( context , map);
    }

}
