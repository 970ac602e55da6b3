/*
 * Requests the plus-information content entry as a GET to a fixed path, with an optional crid
 * parameter set through setUserId. The reply headers are parsed into a NotificationResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.NotificationResponse;

public class PlusInformationRequest extends AppFrontRequest {

    public PlusInformationRequest(Context context) {
        super(context, "GET");
    }

    /**
     * 会員IDの設定
     *
     * @param userId 会員ID
     */
    public void setUserId(String userId) {
        // Added as given, including null or empty values; calling it twice adds the parameter
        // twice.
        addParam("crid", userId);
    }

    @Override
    String getPath() {
        return String.format("/v2/ext/contents/%s", "plus_information");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new NotificationResponse(mContext, responseHeaders);
    }
}
