/*
 * Requests the cloud device list as a GET to a fixed path. It sends the session key when one is
 * given, always sends the extra flag, and by default sends this device's id from DeviceInfo. The
 * reply headers are wrapped in a DeviceResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.DeviceResponse;
import jp.alvono.android.store.conn.core.DeviceInfo;

public class CloudDevicesRequest extends AppFrontRequest {
    /**
     * Short form: delegates with isSetDeviceInfo true, so the deviceId parameter is always sent.
     */
    public CloudDevicesRequest(Context context, String sessionKey, boolean extra) {
        this(context, sessionKey, extra, true);
    }

    public CloudDevicesRequest(Context context, String sessionKey, boolean extra, boolean isSetDeviceInfo) {
        super(context, "GET");

        // A null or empty session key is omitted rather than sent blank.
        if (!TextUtils.isEmpty(sessionKey)) {
            addParam("sessionkey", sessionKey);
        }

        addParam("extra", String.valueOf(extra));

        // The device id comes from the DeviceInfo singleton, resolved with the same context passed
        // to this request.
        if (isSetDeviceInfo) {
            addParam("deviceId", DeviceInfo.getInstance().getParams().getDeviceId(context));
        }
    }

    @Override
    String getPath() {
        return "/v2/cloud/devices";
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new DeviceResponse(mContext, responseHeaders);
    }
}
