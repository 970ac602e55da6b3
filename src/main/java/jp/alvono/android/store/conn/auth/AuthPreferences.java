package jp.alvono.android.store.conn.auth;

import android.content.Context;
import android.preference.PreferenceManager;

import jp.alvono.android.store.conn.core.PreferenceStore;

/**
 * 会員のアクセストークンとシークレットの保存
 */
public class AuthPreferences {

    /**
     * アクセストークンを会員用トークンとして保存する（リクエストはこれをヘッダに載せる）
     */
    public static void setAccessToken(final Context context, final String accessToken) {
        PreferenceStore.saveAppFront2Token(context, accessToken);
    }

    public static void setAccessSecret(final Context context, final String accessSecret) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_access_secret", accessSecret).commit();
    }
}
