/*
 * Builds a GET request for one album's detail. The constructor stores the album ID, getPath places
 * that ID into the request path, and parseResponse wraps the returned headers in an
 * AlbumDetailResponse. The ID is checked only when the path is built, not at construction.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AlbumDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;

/**
 * アルバム情報詳細リクエストクラス
 */
public class AlbumDetailRequest extends AppFrontRequest {

    /** リクエストを送信するアルバムID */
    private String albumId;

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param albumId 詳細情報を取得するアルバムId
     */
    public AlbumDetailRequest(Context context, String albumId) {
        super(context, "GET");

        this.albumId = albumId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        // TextUtils.isEmpty is true for both null and "", so either one ends here with a
        // NullPointerException.
        if (TextUtils.isEmpty(albumId)) {
            throw new NullPointerException("id cannot be null.");
        }

        // For example, an album ID of "A123" yields "/v2/albums/A123".
        return String.format("/v2/albums/%s", albumId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new AlbumDetailResponse(context, headers);
    }
}
