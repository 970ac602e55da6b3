/*
 * Requests detail for a single track identified by ID and parses the reply into a
 * MusicDetailResponse. A caller source code can optionally be attached through the inherited
 * affiliate mechanism.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicDetailResponse;

/**
 * 単曲詳細情報を取得するリクエストクラス
 */
public class MusicDetailRequest extends AppFrontRequest {

    /** リクエストを送信する楽曲Id */
    private String musicId;

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param musicId 楽曲ID
     */
    public MusicDetailRequest(Context context, String musicId) {
        super(context, "GET");

        this.musicId = musicId;
    }

    /**
     * 呼び出し元のコード（アフィリエイトヘッダ）の設定.
     *
     * @param sourceCode コード
     */
    public void setSourceCode(String sourceCode) {
        // Delegates to the inherited addAffiliate rather than addParam, and makes no emptiness
        // check on sourceCode first.
        addAffiliate(sourceCode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        // A null or empty ID throws a NullPointerException when the path is built, while "M1"
        // yields "/v2/musics/M1".
        if (TextUtils.isEmpty(musicId)) {
            throw new NullPointerException("id cannot be null.");
        }

        return String.format("/v2/musics/%s", musicId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new MusicDetailResponse(context, headers);
    }
}
