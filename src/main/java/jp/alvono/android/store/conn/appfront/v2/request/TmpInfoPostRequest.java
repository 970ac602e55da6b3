/*
 * Builds a POST that stores temporary member data on the same path that TmpInfoGetRequest reads,
 * and parseResponse returns a KeyResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.KeyResponse;

/**
 * POST /v2/member/tmpinfo<br>
 * 一時的な情報の保存.
 * 
 */
public class TmpInfoPostRequest extends AppFrontRequest
{   
    /**
     * コンストラクタ.
     * 
     * @param context コンテキスト
     * @param data データ
     */
    public TmpInfoPostRequest(Context context, String data) {
        super( context , "POST");
        // An empty or null data value sends no data parameter, so only the common parameters go
        // out.
        if( !TextUtils.isEmpty( data )){
            addParam("data", data);
        }
    }

    @Override
    String getPath() {
        return "/v2/member/tmpinfo";
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new KeyResponse( context , map);
    }
}
