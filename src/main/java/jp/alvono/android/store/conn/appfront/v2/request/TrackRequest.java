/*
 * Builds a GET for one track's information, placing the track id in the path, and parseResponse
 * returns a TrackResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackResponse;

/**
 * GET /v2/tracks/{楽曲ID}.<br>
 * 楽曲の情報を返す.<br>
 * 指定されたトラックIDのトラック情報を返す.
 * 
 */
public class TrackRequest extends AppFrontRequest {

    /** 楽曲ID */
    private String trackId;

    /**
     * コンストラクタ
     * @param context コンテキストを渡す
     * @param id 楽曲ID
     */
    public TrackRequest(Context context, String id) {
        super( context , "GET");
        this.trackId = id;
    }

    @Override
    String getPath() {
        // A null or empty id throws only when getUrl builds the URL; a URL set through
        // setOverrideUrl bypasses this check.
        if (TextUtils.isEmpty(trackId)) {
            throw new NullPointerException("id cannot be null.");

        }
        return String.format("/v2/tracks/%s", trackId);
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new TrackResponse( context , map);
    }

}
