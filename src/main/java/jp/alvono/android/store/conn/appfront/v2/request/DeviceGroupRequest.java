/*
 * Requests the device-group content entry as a GET to a fixed path, sending the access token when
 * one is given. The reply headers are parsed into a DeviceGroupResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.DeviceGroupResponse;

public class DeviceGroupRequest extends AppFrontRequest {

	public DeviceGroupRequest(Context context, String accessToken) {
		super(context, "GET");

        // A null or empty token sends no autherizedtoken parameter at all.
        if (!TextUtils.isEmpty(accessToken)) {
            addParam("autherizedtoken", accessToken);
        }
	}

	@Override
	String getPath() {
		// Always resolves to "/v2/ext/contents/device_group".
		return String.format("/v2/ext/contents/%s", "device_group");
	}

	@Override
	public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
		return new DeviceGroupResponse(mContext, responseHeaders);
	}
}
