/*
 * Builds a GET for the help path and parses the reply headers into a UrlResponse. The session key,
 * token and destination are each attached only when non-empty, so any combination of the three may
 * be sent, including none.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.UrlResponse;

/**
 * ヘルプリクエストクラス
 */
public class HelpRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param sessionKey セッションキー
     * @param authorizedToken 認証トークン
     * @param destination 飛び先情報
     */
    public HelpRequest(Context context, String sessionKey, String authorizedToken, String destination) {
        super(context, "GET");

        // TextUtils.isEmpty treats null and "" alike, so either value leaves the parameter out
        // instead of sending a blank one.
        if (!TextUtils.isEmpty(sessionKey)) {
            addParam("sessionkey", sessionKey);
        }
        if (!TextUtils.isEmpty(authorizedToken)) {
            // The key is spelled "autherizedtoken", the same key the other requests in this
            // package use for the token.
            addParam("autherizedtoken", authorizedToken);
        }
        if (!TextUtils.isEmpty(destination)) {
            addParam("destination", destination);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/ext/help";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new UrlResponse(context, headers);
    }
}
