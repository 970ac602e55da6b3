/*
 * Fetches a ranking page with a GET, always scoped to the target "ALL" and filtered by term, genre
 * and type, and parses the reply into a RankingResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RankingResponse;

/**
 * ランキング取得リクエストクラス
 */
public class RankingRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param term 集計期間
     * @param genre ジャンル
     * @param type 楽曲種別
     * @param offset オフセット
     * @param limit 取得最大件数
     */
    public RankingRequest(Context context, String term, String genre, String type, int offset, int limit) {
        super(context, "GET");

        // The target is fixed here, and no constructor argument changes it.
        addParam("target", "ALL");
        // Term, genre and type are added unconditionally, with no null or empty check.
        addParam("term", term);
        addParam("genre", genre);
        addParam("type", type);
        // Paging values are sent as decimal strings.
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/rankings";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new RankingResponse(context, headers);
    }
}
