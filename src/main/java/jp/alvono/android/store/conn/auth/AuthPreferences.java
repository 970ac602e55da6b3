package jp.alvono.android.store.conn.auth;

import android.content.Context;

import jp.alvono.android.store.conn.core.PreferenceStore;

/**
 * 会員のアクセストークンとシークレットの保存
 */
public class AuthPreferences {

    /**
     * The member's access token pair, as the account switch hands it over: the token is the
     * member's session key and the secret the member's auth token, stored where the splash's login
     * stores them.
     */
    public static void setAccessToken(final Context context, final String accessToken) {
        PreferenceStore.saveFrontSession(context, accessToken);
    }

    public static void setAccessSecret(final Context context, final String accessSecret) {
        PreferenceStore.saveMemberAuthToken(context, accessSecret);
    }
}
