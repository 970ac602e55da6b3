package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.UrlResponse2;

/**
 * GET /v2/ext/stores<br>
 * ストアURLの取得.
 **/
public class StoreListRequest extends AppFrontRequest {

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param music
     *            楽曲名
     * @param artist
     *            アーティスト名
     * @param affiliate
     *            アフィリエイトID
     */
    public StoreListRequest(Context context, String music, String artist, String affiliate) {
        super( context , "GET");
        // music and artist are always added, even when empty. affiliate is a query parameter here,
        // separate from the X-Reco-Affiliate header that addAffiliate sets.
        addParam("music", music);
        addParam("artist", artist);
        if (!TextUtils.isEmpty(affiliate)) {
            addParam("affiliate", affiliate);
        }
    }

    @Override
    String getPath() {
        return "/v2/ext/stores";
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new UrlResponse2( context , map);
    }
}
