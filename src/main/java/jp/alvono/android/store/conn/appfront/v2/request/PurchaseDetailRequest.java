/*
 * Fetches one purchase by its order number, which goes in the path. The user is identified by
 * member ID and/or session key, and the reply is parsed into a PurchaseDetailResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseDetailResponse;

/**
 * 購入詳細取得リクエストクラス
 */
public class PurchaseDetailRequest extends AppFrontRequest {

    /** 注文番号 */
    private String orderNumber;

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param member メンバーID
     * @param sessionKey セッションキー
     * @param orderNumber 注文番号
     */
    public PurchaseDetailRequest(Context context, String member, String sessionKey, String orderNumber) {
        // The third argument is true only when a member ID is present.
        super(context, "GET", !TextUtils.isEmpty(member));

        // Member and session key are each added when non-empty, so both may be sent.
        if (!TextUtils.isEmpty(member)) {
            addParam("member", member);
        }
        if (!TextUtils.isEmpty(sessionKey)) {
            addParam("sessionkey", sessionKey);
        }

        this.orderNumber = orderNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        // A null or empty order number throws a NullPointerException only when the path is built.
        // For example, "1001" yields "/v2/payment/purchases/1001".
        if (TextUtils.isEmpty(orderNumber)) {
            throw new NullPointerException("order number cannot be null.");
        }

        return String.format("/v2/payment/purchases/%s", orderNumber);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new PurchaseDetailResponse(context, headers);
    }
}
