/*
 * Reuses PaymentListResponseImpl unchanged, so a balance response is parsed into the same list of
 * PaymentSetting entries.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class BalanceResponse extends PaymentListResponseImpl {
    public BalanceResponse(Context context, Map<String, List<String>> httpHeaders) {
        super(context, httpHeaders);
    }
}
