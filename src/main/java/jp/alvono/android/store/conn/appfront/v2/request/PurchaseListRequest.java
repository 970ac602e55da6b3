/*
 * Lists purchases with a GET to the same path that PurchaseCreateRequest posts to, and parses the
 * reply into a PurchaseListResponse. One constructor pages by member, and the other looks up by
 * member or session key with an optional ID.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseListResponse;

/**
 * 購入一覧取得リクエストクラス
 */
public class PurchaseListRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param member メンバーID
     * @param offset オフセット
     * @param limit 取得最大件数
     */
    public PurchaseListRequest(Context context, String member, int offset, int limit) {
        // Passes true without checking member, unlike the second constructor, which derives the
        // flag from whether member is non-empty.
        super(context, "GET", true);

        // member is added as given, without the emptiness check used in the second constructor.
        addParam("member", member);
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param member メンバーID
     * @param sessionKey セッションキー
     * @param id ID
     */
    public PurchaseListRequest(Context context, String member, String sessionKey, String id) {
        // Here the flag is true only when a member ID is supplied, matching the other payment
        // requests.
        super(context, "GET", !TextUtils.isEmpty(member));

        if (!TextUtils.isEmpty(member)) {
            addParam("member", member);
        }
        if (!TextUtils.isEmpty(sessionKey)) {
            addParam("sessionkey", sessionKey);
        }
        // This form adds no paging values.
        if (!TextUtils.isEmpty(id)) {
            addParam("id", id);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/payment/purchases";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new PurchaseListResponse(context, headers);
    }
}
