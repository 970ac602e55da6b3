/*
 * Builds a GET request for an artist's albums, with optional sort and paging, plus a recent flag
 * in the second constructor. parseResponse returns an AlbumListResponse3.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse3;
import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;

/**
 * GET /v2/artists/{アーティストID}/albums<br>
 * アーティストに紐付くアルバムを返す.
 * 
 */
public class ArtistAlbumsRequest extends AppFrontRequest {
    /** アーティストID */
    private String artistId;

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param id
     *            アーティストID
     * @param sort
     *            ソート対象
     * @param offset
     *            開始位置
     * @param limit
     *            最大件数
     */
    public ArtistAlbumsRequest(Context context, String id, String sort, int offset, int limit) {
        super( context , "GET");
        // Sort is sent only when non-empty; otherwise no sort parameter is added at all.
        if (!TextUtils.isEmpty(sort)) {
            addParam("sort", sort);
        }
        // This check runs in the constructor and rejects only null. An empty id passes and yields
        // the path /v2/artists//albums.
        if (id == null) {
            throw new NullPointerException("artistId cannot be null.");

        }
        artistId = id;
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }
    
    /**
     * Same as the first constructor, plus recent sent as the text true or false.
     */
    public ArtistAlbumsRequest(Context context, String id, String sort, int offset, int limit,boolean recent) {
        super( context , "GET");
        if (!TextUtils.isEmpty(sort)) {
            addParam("sort", sort);
        }
        if (id == null) {
            throw new NullPointerException("artistId cannot be null.");

        }
        artistId = id;
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
        addParam("recent", String.valueOf(recent));
    }

    @Override
    String getPath() {
        return String.format("/v2/artists/%s/albums", artistId);
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new AlbumListResponse3( context , map);
    }

}
