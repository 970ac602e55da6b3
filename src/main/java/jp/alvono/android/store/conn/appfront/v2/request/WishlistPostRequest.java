/*
 * Builds a POST that registers an item in a member's wishlist, identifying the member the same way
 * as WishlistGetRequest. parseResponse returns a WishResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.WishResponse;

/**
 * POST /v2/member/wishlist.<br>
 * ウィッシュリストの登録.
 * 
 */
public class WishlistPostRequest extends AppFrontRequest
{

    public WishlistPostRequest(Context context,String sessionKey, String authorizedToken, String deviceId,
            String type, String id) {
        super( context , "POST");
        // At most one identity is sent, preferring session key, then token, then device id with
        // membertype DEVICE_ID. When all three are empty, none is sent.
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
            // type and id are always added, with no empty check.
            addParam("type",type);
            addParam("id", id);
    }

    @Override
    String getPath() {
        return "/v2/member/wishlist";
    }
    
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new WishResponse( context , map);
    }

}
