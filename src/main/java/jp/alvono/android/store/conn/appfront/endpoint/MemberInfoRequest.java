/*
 * Member info lookup, sent as POST with the access token and the search key as form parameters.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

import android.content.Context;

/**
 * 会員情報参照APIのリクエスト
 */
public class MemberInfoRequest extends BaseEndpointRequest {

    public MemberInfoRequest(Context context, String accessToken, String searchKeyValue) {
        super(context, "POST");
        // Because the method is POST, the base class passes both values to the superclass without
        // URL encoding.
        addParam("access_token", accessToken);
        addParam("search_key_value", searchKeyValue);
    }

    @Override
    String getPath() {
        return "/api/members/getMemberInfo";
    }
}
