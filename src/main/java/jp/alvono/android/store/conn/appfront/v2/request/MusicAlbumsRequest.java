/*
 * Requests a page of albums that contain a given track. The music ID goes into the path, offset
 * and limit become query parameters, and the reply headers are parsed into an AlbumListResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;

/**
 * 楽曲が収録されているアルバムの一覧を取得するリクエストクラス
 */
public class MusicAlbumsRequest extends AppFrontRequest {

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
    public MusicAlbumsRequest(Context context, String musicId, int offset, int limit) {
        super(context, "GET");

        this.musicId = musicId;

        // Offset and limit are sent as decimal strings with no range check, so 20 and 10 become
        // "20" and "10", and negative values pass through as written.
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        // An unset or empty music ID is detected only here, when the path is built, and raises a
        // NullPointerException.
        if (TextUtils.isEmpty(musicId)) {
            throw new NullPointerException("id cannot be null.");
        }

        return String.format("/v2/musics/%s/albums", musicId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new AlbumListResponse(context, headers);
    }
}
