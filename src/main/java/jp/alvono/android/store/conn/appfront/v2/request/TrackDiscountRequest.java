/*
 * Builds a GET for the discounted tracks of one album, with an optional member token and paging,
 * and parseResponse returns an AlbumTracksResponse. The album id is checked only when the URL is
 * built.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AlbumTracksResponse;
import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;

/**
 * GET /v2/recommendations/album/{アルバムID}/tracks/discount<br>
 *　指定したアルバムIDのトラックを返す(割引後情報).<br>
 */
public class TrackDiscountRequest extends AppFrontRequest
{
    /** アルバムID */
    private String albumId;

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param autherizedToken
     *            会員用トークン
     * @param id
     *            アルバムID
     * @param offset
     *            開始位置
     * @param limit
     *            最大件数
     */
    public TrackDiscountRequest(Context context, String autherizedToken, String id, int offset, int limit) {
        super( context , "GET");
        if( !TextUtils.isEmpty( autherizedToken )){
            addParam("autherizedtoken", autherizedToken);    
        }
        // Stored unchecked; getPath does the check.
        albumId = id;
        addParam("offset", String.valueOf(offset));
        // limit is sent only when above zero, e.g. 0 or -1 leaves it out, while offset is always
        // sent.
        if( limit > 0 ) addParam("limit", String.valueOf( limit ));
    }

    @Override
    String getPath() {
        // A null or empty id throws here, when getUrl runs, not at construction.
        if (TextUtils.isEmpty(albumId)) {
            throw new NullPointerException("id cannot be null.");

        }
        return String.format("/v2/recommendations/album/%s/tracks/discount", albumId);
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new AlbumTracksResponse( context , map);
    }

}
