/*
 * Builds a POST that registers this device for the cloud service. It sends an optional session
 * key, the extra flag and the device id from DeviceInfo, and parseResponse returns a
 * DeviceCheckResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.DeviceCheckResponse;
import jp.alvono.android.store.conn.core.DeviceInfo;

/**
 * POST /v2/cloud/devices<br>
 * クラウドへの接続手続き.
 * 
 */
public class DeviceRegisterRequest extends AppFrontRequest
{
    public DeviceRegisterRequest(Context context, String sessionKey, boolean isExtra) {
        super( context , "POST");
        if(!TextUtils.isEmpty( sessionKey )){
            addParam("sessionkey", sessionKey);
        }
        addParam("extra", String.valueOf(isExtra));
        // deviceId takes the getImei value, the same one sent in the X-Reco-Device-Id header, not
        // the name sent as deviceName.
        addParam("deviceId", DeviceInfo.getInstance().getParams().getImei( context ));
    }


    @Override
    String getPath() {
        return "/v2/cloud/devices";
    }


    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new DeviceCheckResponse( context , map);
    }
}
