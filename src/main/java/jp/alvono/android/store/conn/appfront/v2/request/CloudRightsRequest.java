/*
 * Requests cloud rights as a GET, either as a list (optionally paged) or as a single entry when a
 * rights id is given. Each constructor sends the session key. Callers can add id and type filters
 * or an affiliate service code afterwards. getPath picks the list or single-entry path from
 * rightsId, and the reply headers are wrapped in a RightListResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RightListResponse;

public class CloudRightsRequest extends AppFrontRequest {

    /**
     * Set only by the three-argument constructor; null in the other forms, which keeps getPath on
     * the list path.
     */
    private String rightsId;

    public CloudRightsRequest(Context context, String sessionKey, int offset, int limit) {
        super(context, "GET");

        // Unlike the optional parameters in the other requests, sessionkey is added without an
        // emptiness check, in all three constructors.
        addParam("sessionkey", sessionKey);
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * Unpaged list form: no offset or limit is sent.
     */
    public CloudRightsRequest(Context context, String sessionKey) {
        super(context, "GET");

        addParam("sessionkey", sessionKey);
    }

    public CloudRightsRequest(Context context, String sessionKey, String rightsId) {
        super(context, "GET");

        addParam("sessionkey", sessionKey);

        this.rightsId = rightsId;
    }

    /**
     * contentId type setter
     * 
     * @param id is contentId or rightsNumber.
     * @param type is content type.
     */
    public void setIdAndType(String id, String type) {
        // Both values are added as given, with no emptiness check.
        addParam("id", id);
        addParam("type", type);
    }

    /**
     * 呼び出し元のサービスコード（アフィリエイトヘッダ）の設定.
     *
     * @param serviceId コード
     */
    public void setServiceId(String serviceId) {
        addAffiliate(serviceId);
    }

    @Override
    String getPath() {
        // rightsId "R1" gives "/v2/cloud/rights/R1"; null or empty gives "/v2/cloud/rights".
        return (!TextUtils.isEmpty(rightsId) ? "/v2/cloud/rights/" + rightsId : "/v2/cloud/rights");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new RightListResponse(mContext, responseHeaders);
    }
}
