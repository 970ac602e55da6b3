/*
 * Builds a POST that obtains an access token, and parseResponse returns an UpdateResponse. Because
 * it is a TokenRequest, the base class never adds the access token header to it, not even on
 * refresh. The constructors choose whether to ask for a guest token or to add an affiliate header.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.UpdateResponse;

/**
 * POST /v2/token<br>
 * アクセストークンの取得.
 * 
 */
public class TokenRequest extends AppFrontRequest {

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     */
    public TokenRequest(Context context) {
        super( context , "POST");
    }
    
    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param isGuest
     *            ゲストアクセストークンの取得要否
     */
    public TokenRequest(Context context, boolean isGuest) {
        super( context , "POST");
        // guest is sent only as true; a false flag sends nothing, same as the one-argument
        // constructor.
        if ( isGuest) {
            addParam("guest", String.valueOf( isGuest ));
        }
    }

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param affiliate
     *            アフィリエイトID
     */
    public TokenRequest(Context context, String affiliate) {
        // Chains to the plain constructor, so no guest parameter is sent.
        this(context);
        if (!TextUtils.isEmpty(affiliate)) {
            addAffiliate(affiliate);
        }
    }

    @Override
    String getPath() {
        return "/v2/token";
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new UpdateResponse( context , map);
    }
}
