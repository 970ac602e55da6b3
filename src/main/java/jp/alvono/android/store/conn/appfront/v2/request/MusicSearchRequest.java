/*
 * Builds a GET search over tracks. The constructor adds the keyword and the target when they are
 * non-empty, plus the paging values, and the optional setters add type, sort and two boolean flags
 * to the same parameter set. The path is fixed, and the reply is parsed into a
 * MusicSearchResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicSearchResponse;

/**
 * 楽曲検索リクエストクラス
 */
public class MusicSearchRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param query 検索キーワード
     * @param target 検索範囲
     * @param offset オフセット
     * @param limit 取得最大件数
     */
    public MusicSearchRequest(Context context, String query, String target, int offset, int limit) {
        super(context, "GET");

        // A null or empty keyword leaves out "q" entirely, so the search can be sent without one.
        if (!TextUtils.isEmpty(query)) {
            addParam("q", query);
        }
        if (!TextUtils.isEmpty(target)) {
            addParam("target", target);
        }

        // Paging is always present whatever the keyword, so offset 0 and limit 50 send "0" and
        // "50".
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * 楽曲種別を指定する
     *
     * @param type 楽曲種別
     */
    public void setType(String type) {
        // A null or empty type adds nothing, so calling this with "" makes no addParam call.
        if (!TextUtils.isEmpty(type)) {
            addParam("type", type);
        }
    }

    /**
     * presentパラメータを指定する
     *
     * @param present presentパラメータの値
     */
    public void setPresent(boolean present) {
        // Unlike the string setters, this boolean is always sent, as either "true" or "false".
        addParam("present", String.valueOf(present));
    }

    /**
     * ソートオプションを指定する
     *
     * @param sort ソートオプション
     */
    public void setSort(String sort) {
        if (!TextUtils.isEmpty(sort)) {
            addParam("sort", sort);
        }
    }

    /**
     * recentパラメータを指定する
     *
     * @param recent recentパラメータの値
     */
    public void setRecent(boolean recent) {
        // As with setPresent, false is sent explicitly as "false" rather than left out.
        addParam("recent", String.valueOf(recent));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/musics";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new MusicSearchResponse(context, headers);
    }
}
