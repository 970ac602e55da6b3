/*
 * KPI counter endpoint under the system API path; URL building is inherited from the base.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * KPIカウンタ送信APIのリクエスト
 */
public class KpiCounterRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/system/kpiCounter";
    }

    protected KpiCounterRequest() {
        super(null, null);
    }
}
