/*
 * Sends the login ID, password and login type as a POST and parses the returned headers into a
 * MemberResponse. Two optional flags ask for extension data and member detail, and each flag is
 * sent only when it is true.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MemberResponse;

/**
 * ユーザーログインリクエストクラス
 */
public class LoginRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param id ID
     * @param password ログインパスワード
     * @param type ログイン種別
     * @param extension 拡張情報を要求するかどうか
     * @param memberDetail メンバー情報詳細を要求するかどうか
     */
    public LoginRequest(Context context, String id, String password, String type, boolean extension, boolean memberDetail) {
        super(context, "POST");

        // id is added with no null or empty check, and so is type below.
        addParam("id", id);

        // Only a null password is skipped, so an empty string is still sent, unlike the isEmpty
        // checks used elsewhere.
        if (password != null) {
            addParam("password", password);
        }

        addParam("type", type);

        // Because the flag is added only when true, its value is always "true", and false is
        // expressed by leaving the parameter out.
        if (extension) {
            addParam("extension", String.valueOf(extension));
        }
        if (memberDetail) {
            addParam("memberdetail", String.valueOf(memberDetail));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/member/login";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new MemberResponse(context, headers);
    }
}
