/*
 * Registers an artist in the member's list with a POST whose path carries the artist ID. The
 * credential is either a session key or a token, and the reply is parsed into a
 * RegisteredStatusResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RegisteredStatusResponse;

/**
 * My Artist登録リクエストクラス
 */
public class MyArtistAddRequest extends AppFrontRequest {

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
    public MyArtistAddRequest(Context context, String artistId, String sessionKey, String authorizedToken) {
        super(context, "POST");

        this.artistId = artistId;

        // The session key takes priority, and the token is sent only when the session key is null,
        // so at most one credential goes out. Because only null is checked, an empty string still
        // counts as present here.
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
        // Only null is rejected by this check, not an empty string, and "X9" yields
        // "/v2/member/myartist/X9".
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
        return new RegisteredStatusResponse(context, headers);
    }
}
