/*
 * Fetches a page of tracks for a music ID placed in the path, with offset and limit as parameters.
 * Setters add optional type and track-ID filters, and the reply headers are parsed into a
 * TrackListResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackListResponse;

/**
 * 楽曲のトラック一覧を取得するリクエストクラス
 */
public class MusicTracksRequest extends AppFrontRequest {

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
    public MusicTracksRequest(Context context, String musicId, int offset, int limit) {
        super(context, "GET");

        this.musicId = musicId;

        // Paging values are sent as decimal strings with no bounds check.
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * 楽曲種別を指定する
     *
     * @param type 楽曲種別
     */
    public void setType(String type) {
        // A null or empty type adds nothing.
        if (!TextUtils.isEmpty(type)) {
            addParam("type", type);
        }
    }

    /**
     * トラックIDを指定する
     *
     * @param trackId トラックID
     */
    public void setTrackId(String trackId) {
        // The key is the camel-case "trackId", and only a non-empty ID is added.
        if (!TextUtils.isEmpty(trackId)) {
            addParam("trackId", trackId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        // Validation happens here, so a request with a missing music ID can be built and given
        // filters but fails with a NullPointerException once its path is requested.
        if (TextUtils.isEmpty(musicId)) {
            throw new NullPointerException("id cannot be null.");
        }

        return String.format("/v2/musics/%s/tracks", musicId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new TrackListResponse(context, headers);
    }
}
