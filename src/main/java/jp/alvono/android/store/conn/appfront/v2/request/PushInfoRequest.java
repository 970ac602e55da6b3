/*
 * POSTs push-message information to a path that ends in a push ID and parses the reply into a
 * PushInfoResponse. The message ID, registration ID, application ID, crid and version go in as
 * parameters.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PushInfoResponse;

/**
 * Push情報リクエストクラス
 */
public class PushInfoRequest extends AppFrontRequest {

    /** クラス名(ログ用) */
    private static final String TAG = PushInfoRequest.class.getSimpleName();

    /** パスに付与するID */
    private String pushId;

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param msgId メッセージID
     * @param regId レジストレーションID
     * @param aplId アプリケーションID
     * @param crid crid
     * @param version バージョン情報
     * @param pushId パスに付与するID
     */
    public PushInfoRequest(Context context, String msgId, String regId, String aplId, String crid, String version, String pushId) {
        super(context, "POST");

        if (!TextUtils.isEmpty(msgId)) {
            addParam("msgid", msgId);
        }

        // regid and aplid are added unconditionally, while msgid, crid and version are skipped
        // when null or empty.
        addParam("regid", regId);
        addParam("aplid", aplId);

        if (!TextUtils.isEmpty(crid)) {
            addParam("crid", crid);
        }
        if (!TextUtils.isEmpty(version)) {
            addParam("version", version);
        }

        // pushId is kept for getPath rather than sent as a parameter.
        this.pushId = pushId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        // For example, a pushId of "42" gives "/v2/ext/pushinfo/42".
        return String.format("/v2/ext/pushinfo/%s", pushId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new PushInfoResponse(context, headers);
    }
}
