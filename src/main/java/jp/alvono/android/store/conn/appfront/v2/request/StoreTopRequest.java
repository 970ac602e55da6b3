/*
 * Requests the store-top content as a parameterless GET to a fixed path and parses the reply
 * headers into a BannerResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.BannerResponse;

public class StoreTopRequest extends AppFrontRequest {
    public StoreTopRequest(Context context) {
        super(context, "GET");
    }

    @Override
    String getPath() {
        // Always resolves to "/v2/ext/contents/CMS_GetStoreTop".
        return String.format("/v2/ext/contents/%s", "CMS_GetStoreTop");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new BannerResponse(mContext, responseHeaders);
    }
}
