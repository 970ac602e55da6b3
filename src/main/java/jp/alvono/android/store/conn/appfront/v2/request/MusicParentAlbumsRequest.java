/*
 * Pages through the parent albums that include a track. The track ID goes into the path, offset
 * and limit go in as parameters, and the reply is parsed into a ParentAlbumListResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ParentAlbumListResponse;

/**
 * 楽曲に含まれる親アルバムの一覧を取得するリクエストクラス
 */
public class MusicParentAlbumsRequest extends AppFrontRequest {

    /** リクエストを送信する楽曲ID */
    private String musicId;

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param musicId 楽曲ID
     * @param offset オフセット
     * @param limit 取得最大件数
     */
    public MusicParentAlbumsRequest(Context context, String musicId, int offset, int limit) {
        super(context, "GET");

        this.musicId = musicId;

        // Offset and limit are always sent as decimal strings, without range checks.
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        // A null or empty musicId throws a NullPointerException when the path is requested, not at
        // construction.
        if (TextUtils.isEmpty(musicId)) {
            throw new NullPointerException("id cannot be null.");
        }

        return String.format("/v2/musics/%s/parentalbums", musicId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        // The third argument, true, is passed on to ParentAlbumListResponse, and what it selects
        // is decided in that class.
        return new ParentAlbumListResponse(context, headers, true);
    }
}
