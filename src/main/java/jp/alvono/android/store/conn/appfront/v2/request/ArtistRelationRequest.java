/*
 * Builds a GET request for artists related to one artist, and parseResponse returns a
 * RelationResponse. The id is checked only when the URL is built.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RelationResponse;

/**
 * GET /v2/recommendations/artists/{アーティストID}/relation<br>
 * 関連(リレーション)アーティスト.<br>
 * 指定したアーティストIDに関連するアーティストを返す.
 * 
 */
public class ArtistRelationRequest extends AppFrontRequest
{
    /** アーティストID */
    private String artistId;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param artistId アーティストID
     */
    public ArtistRelationRequest(Context context,String artistId) {
        super( context , "GET" );
        // No check is made here, so a null id is accepted at construction.
        this.artistId = artistId;
    }

    @Override
    String getPath() {
        // Only null is rejected, and only when getUrl runs. An empty id gives
        // /v2/recommendations/artists//relation.
        if (artistId == null) {
            throw new NullPointerException("artistId cannot be null.");
        }
        return String.format("/v2/recommendations/artists/%s/relation", artistId);
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new RelationResponse( context , map);
    }
}
