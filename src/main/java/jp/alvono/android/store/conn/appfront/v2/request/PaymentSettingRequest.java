/*
 * Fetches payment settings with a GET and parses the reply into a BalanceResponse. The user is
 * identified by member ID or session key, and the request can optionally ask for detail about one
 * payment method.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.BalanceResponse;

/**
 * 課金関連設定取得リクエストクラス
 */
public class PaymentSettingRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param member メンバーID
     * @param sessionKey セッションキー
     * @param purchaseType 決済方法
     * @param detail 詳細を取得するかどうか
     */
    public PaymentSettingRequest(Context context, String member, String sessionKey, String purchaseType, boolean detail) {
        // The third argument is true exactly when a member ID is supplied, and its meaning is
        // defined by the parent constructor.
        super(context, "GET", !TextUtils.isEmpty(member));

        if (!TextUtils.isEmpty(member)) {
            addParam("member", member);
        }
        if (!TextUtils.isEmpty(sessionKey)) {
            addParam("sessionkey", sessionKey);
        }

        // purchaseType and detail are sent only for the three listed methods. Any other value,
        // null included, drops both, so detail is then ignored. For example, "WALLET" with detail
        // false sends purchaseType=WALLET and detail=false.
        if (TextUtils.equals(purchaseType, "CREDIT") ||
                TextUtils.equals(purchaseType, "WALLET") ||
                TextUtils.equals(purchaseType, "S_CREDIT")) {
            addParam("purchaseType", purchaseType);
            addParam("detail", String.valueOf(detail));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/payment/setting";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new BalanceResponse(context, headers);
    }
}
