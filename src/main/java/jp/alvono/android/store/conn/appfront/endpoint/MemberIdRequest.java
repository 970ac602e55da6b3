/*
 * Member ID lookup endpoint under the members path; URL and parsing come from the base.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * 会員ID取得APIのリクエスト
 */
public class MemberIdRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/members/getAlvonoId";
    }

    protected MemberIdRequest() {
        super(null, null);
    }

}
