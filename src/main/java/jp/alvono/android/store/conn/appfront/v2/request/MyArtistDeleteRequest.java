/*
 * Removes an artist from the member's list by sending a DELETE to the same path the add request
 * posts to. It chooses one credential the same way, and parses the reply into a
 * NoneStatusResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.NoneStatusResponse;

/**
 * My Artist削除を行うリクエストクラス
 */
public class MyArtistDeleteRequest extends AppFrontRequest {

    /** リクエストを送信するアーティストID */
    private String artistId;

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param artistId アーティストID
     * @param sessionKey セッションキー
     * @param authorizedToken 認証トークン
     */
    public MyArtistDeleteRequest(Context context, String artistId, String sessionKey, String authorizedToken) {
        super(context, "DELETE");

        this.artistId = artistId;

        // A non-null sessionKey is used and the token is ignored even when it is also non-null,
        // and an empty sessionKey still takes this branch.
        if (sessionKey != null) {
            addParam("sessionkey", sessionKey);
        } else if (authorizedToken != null) {
            addParam("autherizedtoken", authorizedToken);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        // A null artist ID throws a NullPointerException, while an empty one gets past this check.
        // For example, "X9" yields "/v2/member/myartist/X9".
        if (artistId == null) {
            throw new NullPointerException("artistId cannot be null.");
        }

        return String.format("/v2/member/myartist/%s", artistId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new NoneStatusResponse(context, headers);
    }
}
