/*
 * Requests the settings content entry as a GET to a fixed path, sending the access token when
 * present. The reply headers are parsed into a PaymentAndAdvertisementResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PaymentAndAdvertisementResponse;

public class SettingsRequest extends AppFrontRequest {
    private static final String TAG = SettingsRequest.class.getSimpleName();


    public SettingsRequest(Context context, String accessToken) {
        super(context, "GET");

        // A null or empty token means no autherizedtoken parameter is sent.
        if (!TextUtils.isEmpty(accessToken)) {
            addParam("autherizedtoken", accessToken);
        }
    }

    @Override
    String getPath() {
        // Always resolves to "/v2/ext/contents/settings".
        return String.format("/v2/ext/contents/%s", "settings");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new PaymentAndAdvertisementResponse(mContext, responseHeaders);
    }
}
