/*
 * Asks for recommended tracks with a GET and parses the reply into a MusicListResponse. The
 * request is seeded by an optional music ID and artist ID and can carry an optional session key.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicListResponse;

/**
 * おすすめ楽曲を取得するリクエストクラス
 */
public class RecommendedMusicRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param musicId 楽曲ID
     * @param artistId アーティストID
     * @param sessionKey セッションキー
     * @param limit 取得最大楽曲数
     */
    public RecommendedMusicRequest(Context context, String musicId, String artistId, String sessionKey, int limit) {
        super(context, "GET");

        // Each seed and the key is added only when non-empty, so any combination of them,
        // including none, may be sent.
        if (!TextUtils.isEmpty(musicId)) {
            addParam("musicId", musicId);
        }
        if (!TextUtils.isEmpty(artistId)) {
            addParam("artistId", artistId);
        }
        if (!TextUtils.isEmpty(sessionKey)) {
            addParam("sessionkey", sessionKey);
        }

        // Only limit is added, with no offset parameter.
        addParam("limit", String.valueOf(limit));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/recommendations/musics";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new MusicListResponse(context, headers);
    }
}
