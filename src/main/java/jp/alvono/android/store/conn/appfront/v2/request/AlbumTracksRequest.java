/*
 * Builds a GET request for the tracks of one album. The constructor stores the id and adds offset
 * and limit. The id goes into the path only when the base class builds the URL, and parseResponse
 * returns a TrackListResponse2.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackListResponse2;

/**
 * GET /v2/albums/{アルバムID}/tracks<br>
 * 指定したアルバムIDに紐づくトラック詳細情報を返す.
 */
public class AlbumTracksRequest extends AppFrontRequest {
    /** アルバムID */
    private String albumId;

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param id
     *            アルバムID
     * @param offset
     *            開始位置
     * @param limit
     *            最大件数
     */
    public AlbumTracksRequest(Context context, String id, int offset, int limit) {
        super( context , "GET");
        albumId = id;
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    @Override
    String getPath() {
        // A null or empty id throws only here, when getUrl builds the URL, not in the constructor.
        // A URL set through setOverrideUrl skips this check entirely.
        if (TextUtils.isEmpty(albumId)) {
            throw new NullPointerException("id cannot be null.");

        }
        return String.format("/v2/albums/%s/tracks", albumId);
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new TrackListResponse2( context , map);
    }

}
