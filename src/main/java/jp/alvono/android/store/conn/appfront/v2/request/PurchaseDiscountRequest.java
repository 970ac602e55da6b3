/*
 * Requests a page of discounts for an order. The order number goes into the path, an optional
 * token plus offset and limit become parameters, and the reply is parsed into a
 * PurchaseDiscountResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseDiscountResponse;

/**
 * 購入対象商品割引取得リクエストクラス
 */
public class PurchaseDiscountRequest extends AppFrontRequest {

    /** 注文番号 */
    private String orderNumber;

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param authorizedToken 認証トークン
     * @param orderNumber 注文番号
     * @param offset オフセット
     * @param limit 取得最大件数
     */
    public PurchaseDiscountRequest(Context context, String authorizedToken, String orderNumber, int offset, int limit) {
        // Uses the two-argument parent constructor, unlike the member-based payment requests.
        super(context, "GET");

        // The token is added only when it is non-empty.
        if (!TextUtils.isEmpty(authorizedToken)) {
            addParam("autherizedtoken", authorizedToken);
        }

        this.orderNumber = orderNumber;

        // Paging is always sent as decimal strings.
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        // A null or empty order number throws a NullPointerException here, while "A5" yields
        // "/v2/payment/discount/purchases/A5".
        if (TextUtils.isEmpty(orderNumber)) {
            throw new NullPointerException("order number cannot be null.");
        }

        return String.format("/v2/payment/discount/purchases/%s", orderNumber);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new PurchaseDiscountResponse(context, headers);
    }
}
