/*
 * Builds a GET that reads temporary member data by key, and parseResponse returns a
 * DataTextResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.DataTextResponse;

/**
 * GET /v2/member/tmpinfo<br>
 * 一時的な情報の取得.
 * 
 */
public class TmpInfoGetRequest extends AppFrontRequest {

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param key
     *            キー
     * @param delete
     *            データ削除指示フラグ.<br>
     *            true:このリクエストの処理完了後にデータを消す<br>
     *            false:このリクエストの処理完了後にデータを消さない
     */
    public TmpInfoGetRequest(Context context, String key, boolean delete) {
        super( context , "GET");
        // An empty key sends no key parameter, while delete is always sent, as true or false.
        if( !TextUtils.isEmpty( key ) ){
            addParam("key", key);
        }
        addParam("delete", String.valueOf( delete ) );
    }

    @Override
    String getPath() {
        return "/v2/member/tmpinfo";
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new DataTextResponse( context , map);
    }
}
