/*
 * Lists the member's registered artists with a GET and parses the reply into an
 * ArtistListResponse. It sends the session key, or the token if there is no session key, and can
 * add an optional artist-name filter.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistListResponse;

/**
 * My Artist一覧を取得するリクエストクラス
 */
public class MyArtistListRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param sessionKey セッションキー
     * @param authorizedToken 認証トークン
     */
    public MyArtistListRequest(Context context, String sessionKey, String authorizedToken) {
        super(context, "GET");

        // When both credentials are null, no credential parameter is added at all.
        if (sessionKey != null) {
            addParam("sessionkey", sessionKey);
        } else if (authorizedToken != null) {
            addParam("autherizedtoken", authorizedToken);
        }
    }

    /**
     * アーティスト名で絞り込む
     *
     * @param artistName アーティスト名
     */
    public void setFilterArtistName(String artistName) {
        // No emptiness check is made here, so the name is added exactly as given.
        addParam("artist", artistName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/member/myartist";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new ArtistListResponse(context, headers);
    }
}
