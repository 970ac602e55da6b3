/*
 * Lyrics lookup endpoint; only the fixed path is defined, on top of the base request.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

/**
 * 歌詞情報取得APIのリクエスト
 */
public class LyricsRequest extends BaseEndpointRequest {

    @Override
    String getPath() {
        return "/api/lyrics/getWords";
    }

    protected LyricsRequest() {
        super(null, null);
    }

}
