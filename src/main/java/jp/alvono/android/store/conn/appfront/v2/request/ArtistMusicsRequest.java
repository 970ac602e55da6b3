/*
 * Builds a GET request for an artist's songs, with optional type and sort, paging, and a recent
 * flag in the second constructor. The artist id is checked for null at construction and placed in
 * the path, and parseResponse returns a MusicSearchResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicSearchResponse;

public class ArtistMusicsRequest extends AppFrontRequest
{
    /** アーティストID */
    private String artistId;

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param id
     *            アーティストID
     * @param remoteDiskFlag
     *            種別
     * @param sort
     *            ソート
     * @param offset
     *            開始位置
     * @param limit
     *            最大件数
     */
    public ArtistMusicsRequest(Context context, String id, String remoteDiskFlag, String sort,
            int offset, int limit) {
        super( context , "GET");
        // Null throws NullPointerException before any own parameter is added. An empty id passes
        // and gives the path /v2/artists//musics.
        if (id == null) {
            throw new NullPointerException("artistId cannot be null");

        }
        artistId = id;
        // remoteDiskFlag is sent under the name type, and only when non-empty.
        if (!TextUtils.isEmpty(remoteDiskFlag)) {
            addParam("type", remoteDiskFlag);
        }
        if (!TextUtils.isEmpty(sort)) {
            addParam("sort", sort);
        }
        // offset and limit are always sent as decimal text, including zero or negative values.
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param id
     *            アーティストID
     * @param remoteDiskFlag
     *            種別
     * @param sort
     *            ソート
     * @param offset
     *            開始位置
     * @param limit
     *            最大件数
     * @param recent
     * 			  recentパラメータの値
     */
    public ArtistMusicsRequest(Context context, String id, String remoteDiskFlag, String sort,
    		int offset, int limit,boolean recent) {
    	// Identical to the first constructor apart from the extra recent parameter at the end.
    	super( context , "GET");
    	if (id == null) {
    		throw new NullPointerException("artistId cannot be null");
    		
    	}
    	artistId = id;
    	if (!TextUtils.isEmpty(remoteDiskFlag)) {
    		addParam("type", remoteDiskFlag);
    	}
    	if (!TextUtils.isEmpty(sort)) {
    		addParam("sort", sort);
    	}
    	addParam("offset", String.valueOf(offset));
    	addParam("limit", String.valueOf(limit));
    	// recent is always sent, as true or false.
    	addParam("recent", String.valueOf(recent));
    }

    @Override
    String getPath() {
        return String.format("/v2/artists/%s/musics", artistId);
    }
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new MusicSearchResponse( context , map);
    }
}
