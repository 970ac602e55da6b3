/*
 * Sends a POST to the logout path carrying whichever of the session key and the token is
 * non-empty, and reads the reply headers into a SuccessStatusResponse. Both credentials may be
 * sent together, and if both are empty the request carries no parameters.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.SuccessStatusResponse;

/**
 * ログアウトリクエストクラス
 */
public class LogoutRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param sessionKey セッションキー
     * @param authorizedToken アクセストークン
     */
    public LogoutRequest(Context context, String sessionKey, String authorizedToken) {
        super(context, "POST");

        // Null and empty values are both skipped through TextUtils.isEmpty.
        if (!TextUtils.isEmpty(sessionKey)) {
            addParam("sessionkey", sessionKey);
        }
        if (!TextUtils.isEmpty(authorizedToken)) {
            addParam("autherizedtoken", authorizedToken);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/member/logout";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new SuccessStatusResponse(context, headers);
    }
}
