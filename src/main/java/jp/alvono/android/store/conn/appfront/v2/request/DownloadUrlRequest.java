/*
 * Requests a track download from a caller-supplied URL instead of a built path. It adds a member
 * token and an optional quality setting, and wraps the reply headers in a TrackResponse2.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackResponse2;

public class DownloadUrlRequest extends AppFrontRequest {

    /**
     * 
     * @param context
     * @param downloadUrl download URL
     * @param accessToken member token
     * @param isBetaApi beta flag
     * @param isPlus plus flag
     */
    public DownloadUrlRequest(Context context, String downloadUrl, String accessToken,
                              boolean isBetaApi, boolean isPlus) {
        // Uses the three-argument base constructor with true, unlike the other requests here,
        // which pass only the method.
        super(context, "GET", true);

        setOverrideUrl(downloadUrl);
        // Null or empty tokens are skipped, so no member parameter is sent.
        if (!TextUtils.isEmpty(accessToken)) {
            addParam("member", accessToken);
        }

        // Adds quality=320 only for a beta API call that is not plus.
        if (isBetaApi && !isPlus) {
            addParam("quality", "320");
        }
    }

    @Override
    String getPath() {
        // Always throws; the URL must come from setOverrideUrl in the constructor.
        throw new IllegalArgumentException("please set url to use setUrl().");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new TrackResponse2(mContext, responseHeaders);
    }
}
