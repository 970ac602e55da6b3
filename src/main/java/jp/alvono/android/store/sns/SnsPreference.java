package jp.alvono.android.store.sns;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The link to the Twitter account, kept in the preferences. The app holds no token of the network
 * itself: TwitterActivity records the link, posts go out through the system's share sheet, and
 * clearTokens ends the link.
 */
public class SnsPreference {

    private static final String KEY_TWITTER_LINKED = "key_sns_twitter_linked";

    public static boolean isTwitterConnected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TWITTER_LINKED, false);
    }

    static void setTwitterConnected(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_TWITTER_LINKED, true).commit();
    }

    public static void clearTokens(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_TWITTER_LINKED).commit();
    }
}
