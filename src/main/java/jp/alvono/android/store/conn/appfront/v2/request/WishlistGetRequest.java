/*
 * Builds a GET for a member's wishlist. It identifies the member by session key, member token or
 * device id, filters by the purchase and love flags, and sorts and pages the results.
 * parseResponse returns a WishListResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.WishListResponse;

/**
 * GET /v2/member/wishlist.<br>
 * ウィッシュリストの取得.
 * 
 */
public class WishlistGetRequest extends AppFrontRequest {
    /** 
     * ウィッシュリスト取得用クラス 
     * @param context コンテキスト
     * @param sessionKey セッションキー
     * @param authorizedToken 会員用トークン
     * @param deviceId 端末ID
     * @param purchase 購入済みアイテムを含めるフラグ
     * @param love お気に入りを含むフラグ
     * @param sort ソート
     * @param offset 開始インデックス
     * @param limit 最大件数
     */
    public WishlistGetRequest(Context context, String sessionKey, String authorizedToken, String deviceId,
            String purchase, String love, String sort, int offset, int limit) {
        super( context , "GET");
        // At most one identity is sent, in the order session key, then token, then device id. For
        // example, giving both key and token sends only sessionkey, and with all three empty no
        // identity parameter is sent.
        if (!TextUtils.isEmpty(sessionKey) || !TextUtils.isEmpty(authorizedToken)) {
            if (!TextUtils.isEmpty(sessionKey)) {
                addParam("sessionkey", sessionKey);
            } else if (!TextUtils.isEmpty(authorizedToken)) {
                addParam("autherizedtoken", authorizedToken);
            }
        } else if (!TextUtils.isEmpty(deviceId)) {
            addParam("membertype", "DEVICE_ID");
            addParam("deviceId", deviceId);
        }

        // Only the exact strings true or false are sent; anything else, such as TRUE or 1, is
        // dropped.
        if (!TextUtils.isEmpty(purchase) && (purchase.equals("true") || purchase.equals("false"))) {
            addParam("purchase", purchase);
        }
        if (!TextUtils.isEmpty(love) && (love.equals("true") || love.equals("false"))) {
            addParam("love", love);
        }

        // sort is added with no empty check, unlike the two filters.
        addParam("sort", sort);
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    @Override
    String getPath() {
        return "/v2/member/wishlist";
    }
    
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new WishListResponse( context , map);
    }
}
