/*
 * Fetches detail for one parent album by placing its ID into the request path, adds no other
 * parameters, and parses the reply into a ParentAlbumDetailResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ParentAlbumDetailResponse;

/**
 * 親アルバム情報詳細リクエストクラス
 */
public class ParentAlbumDetailRequest extends  AppFrontRequest{

    /** リクエストを送信する親アルバムID */
    private String parentAlbumId;

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param parentAlbumId 親アルバムID
     */
    public ParentAlbumDetailRequest(Context context, String parentAlbumId) {
        super(context, "GET");

        this.parentAlbumId = parentAlbumId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        // The check runs only when the path is built, and a null or empty ID then throws a
        // NullPointerException.
        if (TextUtils.isEmpty(parentAlbumId)) {
            throw new NullPointerException("id cannot be null.");
        }

        // For example, the ID "P7" yields "/v2/parentalbums/P7".
        return String.format("/v2/parentalbums/%s", parentAlbumId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new ParentAlbumDetailResponse(context, headers);
    }
}
