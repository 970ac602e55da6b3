/*
 * Reads the member's own information with a GET, sending the session key and the token when they
 * are non-null, and parses the reply into a MemberDetailResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MemberDetailResponse;

/**
 * メンバー情報を参照するリクエストクラス
 */
public class ReferRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param sessionKey セッションキー
     * @param authorizedToken アクセストークン
     */
    public ReferRequest(Context context, String sessionKey, String authorizedToken) {
        super(context, "GET");

        // Unlike the My Artist requests, both credentials are sent when both are non-null. Only
        // null skips a credential, so an empty string is still added.
        if (sessionKey != null) {
            addParam("sessionkey", sessionKey);
        }

        if (authorizedToken != null) {
            addParam("autherizedtoken", authorizedToken);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/member/refer";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new MemberDetailResponse(context, headers);
    }
}
