/*
 * Help info endpoint request; it adds only a fixed path to the base request.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * ヘルプ情報取得APIのリクエスト
 */
public class JumpHelpRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/jumpHelp";
    }

    protected JumpHelpRequest() {
        super(null, null);
    }
}
