/*
 * Builds a POST that attaches an extension id to a member, sending session key, type, id and key.
 * parseResponse returns a MemberExtendResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MemberExtendResponse;

/**
 * POST /v2/member/extendId<br>
 * 会員の拡張IDを付加する.
 * 
 */
public class MemberExtendRequest extends AppFrontRequest {
    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param sessionKey
     *            会員用セッションキー
     * @param type
     *            会員種別
     * @param id
     *            拡張ID
     * @param key
     *            キー値
     */
    public MemberExtendRequest(Context context, String sessionKey, String type, String id, String key) {
        super(context, "POST");
        // Each of the four values is sent only when non-empty, so any of them can be left out.
        // With all four empty, only the common parameters are sent.
        if (!TextUtils.isEmpty(sessionKey)) {
            addParam("sessionkey", sessionKey);
        }
        if (!TextUtils.isEmpty(type)) {
            addParam("type", type);
        }
        if (!TextUtils.isEmpty(id)) {
            addParam("id", id);
        }
        if (!TextUtils.isEmpty(key)) {
            addParam("key", key);
        }
    }

    @Override
    String getPath() {
        return "/v2/member/extendId";
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new MemberExtendResponse(context, map);
    }
}
