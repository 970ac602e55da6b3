/*
 * Fetches content details from a caller-supplied download URL rather than a built path. The
 * constructor sets that URL as the override, then adds the session key, the rights number if the
 * URL lacks one, an optional quality setting and this device's id. The reply headers are wrapped
 * in a TrackDetailResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackDetailResponse;
import jp.alvono.android.store.conn.core.DeviceInfo;

public class ContentUrlRequest extends AppFrontRequest {

    /**
     * 
     * @param context
     * @param downloadUrl download URL
     * @param accessToken session key
     * @param rightsNum rights number, sent only if the URL has none
     * @param isBetaApi beta flag
     * @param isPlus plus flag
     */
    public ContentUrlRequest(Context context, String downloadUrl, String accessToken,
                             String rightsNum, boolean isBetaApi, boolean isPlus) {
        super(context, "GET");

        // The full URL comes from the caller; getPath is never built for this request and throws
        // if called.
        setOverrideUrl(downloadUrl);
        addParam("sessionkey", accessToken);

        // Avoids sending rightsNum twice: it is added only when the URL's own query has no
        // non-empty rightsNum.
        if (!hasRightsNum(downloadUrl)) {
            addParam("rightsNum", rightsNum);
        }

        // quality=320 is added only when isBetaApi is true and isPlus is false; any other
        // combination sends no quality.
        if (isBetaApi && !isPlus) {
            addParam("quality", "320");
        }

        addParam("deviceId", DeviceInfo.getInstance().getParams().getDeviceId(context));
    }

    @Override
    String getPath() {
        throw new IllegalArgumentException("please set url to use setUrl().");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new TrackDetailResponse(mContext, responseHeaders);
    }

    /**
     * Null URL gives false. A query of "rightsNum=" also gives false, because an empty value
     * counts as missing, so the constructor adds the parameter.
     */
    private boolean hasRightsNum(String downloadUrl) {
        if (downloadUrl != null) {
            Uri uri = Uri.parse(downloadUrl);
            String rightsNum = uri.getQueryParameter("rightsNum");
            if (!TextUtils.isEmpty(rightsNum)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
