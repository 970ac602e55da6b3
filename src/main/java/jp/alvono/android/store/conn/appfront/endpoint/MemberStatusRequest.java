/*
 * Member status check endpoint; only its path is defined, and the base class builds the rest.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * 会員ステータス確認APIのリクエスト
 */
public class MemberStatusRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/members/checkMemberStatus";
    }

    protected MemberStatusRequest() {
        super(null, null);
    }
}
