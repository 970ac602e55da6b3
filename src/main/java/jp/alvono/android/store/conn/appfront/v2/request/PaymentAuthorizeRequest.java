/*
 * Sends a GET to the payment authorisation path with an optional type and return URL, and parses
 * the reply into a RedirectLinkResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RedirectLinkResponse;

/**
 * 決済認証リクエストクラス
 */
public class PaymentAuthorizeRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param type タイプ
     * @param returnUrl リターンURL
     */
    public PaymentAuthorizeRequest(Context context, String type, String returnUrl) {
        super(context, "GET");

        // Each value is added only when non-empty, so neither, either or both may be sent.
        if (!TextUtils.isEmpty(type)) {
            addParam("type", type);
        }
        if (!TextUtils.isEmpty(returnUrl)) {
            // The key here is the camel-case "returnUrl", the same key that
            // PurchaseCreateRequest.setReturnUrl uses.
            addParam("returnUrl", returnUrl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/payment/authorize";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new RedirectLinkResponse(context, headers);
    }
}
