/*
 * Searches parent albums with a GET. The keyword and target are added when non-empty and offset
 * and limit always, while setters add present, sort and type to the same parameter set. The reply
 * is parsed into an AlbumListResponse2 built with a true flag.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;

/**
 * 親アルバム検索リクエストクラス
 */
public class ParentAlbumSearchRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param query 検索先キーワード
     * @param target 検索範囲
     * @param offset オフセット
     * @param limit 取得最大件数
     */
    public ParentAlbumSearchRequest(Context context, String query, String target, int offset, int limit) {
        super(context, "GET");

        // A null or empty keyword or target is left out rather than sent blank.
        if (!TextUtils.isEmpty(query)) {
            addParam("q", query);
        }
        if (!TextUtils.isEmpty(target)) {
            addParam("target", target);
        }

        // Paging is sent in every case as decimal strings.
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * presentパラメータを指定する
     *
     * @param present presentパラメータの値
     */
    public void setPresent(boolean present) {
        // The boolean is always sent, so false becomes "false" instead of being left out.
        addParam("present", String.valueOf(present));
    }

    /**
     * ソート方式指定
     *
     * @param sort ソート方式
     */
    public void setSort(String sort) {
        // Sort, like type below, is added only when non-empty.
        if (!TextUtils.isEmpty(sort)) {
            addParam("sort", sort);
        }
    }

    /**
     * 取得データ種別指定
     *
     * @param type 取得データ種別
     */
    public void setType(String type) {
        if (!TextUtils.isEmpty(type)) {
            addParam("type", type);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/parentalbums";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        // The true passed here is a constructor option of AlbumListResponse2, and its effect lies
        // in that class.
        return new AlbumListResponse2(context, headers, true);
    }
}
