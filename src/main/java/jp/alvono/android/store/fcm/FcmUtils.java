/*
 * Reads and writes the notification preference switches in the default SharedPreferences, and
 * prepares FcmClient. prepareFcm passes a member id, the last message id and a session key to
 * FcmClient's static setters, then registers if asked to. reregister unregisters first and then
 * runs prepareFcm again. Every getter here defaults to true for a key that was never written, so
 * each switch starts out on.
 */
package jp.alvono.android.store.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

public class FcmUtils {

    public static void prepareFcm(Context context, boolean needsRegister) {
        Logger.logDebug("FCMUtils", "prepareFCM(), enabled = " + needsRegister);

        // The member id is the app's package name.
        FcmClient.setMemberId(context.getPackageName());

        // set last message id
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The value stored under this key is used as the last message id; it is null when nothing
        // is stored.
        String lastMessageId = prefs.getString("key_alvono_member_registration_id",
                null);
        FcmClient.setLastMessageId(lastMessageId);

        // set session key
        int versionCode = AdvertisingHelper.getVersionCode(context);
        // The session key is set only for a non-negative version code; -1 leaves any earlier key
        // in place.
        if (versionCode > -1) {
            FcmClient.setSessionKey(String.valueOf(versionCode));
        }

        // register the FCM if needed
        if (needsRegister) {
            FcmClient client = new FcmClient(context);
            client.register();
        }
    }

    /**
     * Unregisters only while some category is enabled. It then checks again and passes the result
     * as needsRegister, so with every category off it prepares without registering.
     */
    public static void reregister(Context context) {
        Logger.logDebug("FCMUtils", "reregister FCM.");
        if (isAnyNotificationEnabled(context)) {
            // unregister from push server
            new FcmClient(context).unregister();
        }
        // re-register on notification push if enabled.
        prepareFcm(context, isAnyNotificationEnabled(context));
    }

    public static String getDefaultUrl(Context context) {
        return context.getString(R.string.external_fcm_default_url);
    }

    /**
     * This switch and the "new" switch below are not part of isAnyNotificationEnabled.
     */
    public static boolean isGcmReceive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_gcm_receive", true);
    }

    public static boolean isNewGcmReceive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_new_gcm_receive", true);
    }

    /**
     * Covers the four category switches, evaluated left to right with short-circuiting; since each
     * defaults to true, a fresh install gives true.
     */
    public static boolean isAnyNotificationEnabled(Context context) {
        return isMyArtistReceive(context) || isRecommendReceive(context) || isNewsCampaignReceive(context) || isNewsReceive(context);
    }

    /**
     * Keys must match exactly; any other key, including key_gcm_receive, gives false, and a null
     * key throws.
     */
    public static boolean isEnabledForKey(Context context, String key) {
        if (key.equals("key_gcm_myartist_receive")) {
            return isMyArtistReceive(context);
        } else if (key.equals("key_gcm_recommend_receive")) {
            return isRecommendReceive(context);
        } else if (key.equals("key_gcm_news_campaign_receive")) {
            return isNewsCampaignReceive(context);
        } else if (key.equals("key_gcm_news_receive")) {
            return isNewsReceive(context);
        } else {
            return false;
        }
    }

    public static boolean isMyArtistReceive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_gcm_myartist_receive", true);
    }

    /**
     * Each setter returns commit()'s result: the write is synchronous, and the result is false if
     * it was not stored.
     */
    public static boolean setMyArtistReceive(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("key_gcm_myartist_receive", isEnabled);
        return editor.commit();
    }

    public static boolean isRecommendReceive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_gcm_recommend_receive", true);
    }

    public static boolean setRecommendReceive(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("key_gcm_recommend_receive", isEnabled);
        return editor.commit();
    }

    public static boolean isNewsCampaignReceive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_gcm_news_campaign_receive", true);
    }

    public static boolean setNewsCampaignReceive(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("key_gcm_news_campaign_receive", isEnabled);
        return editor.commit();
    }

    public static boolean isNewsReceive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_gcm_news_receive", true);
    }

    public static boolean setNewsReceive(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("key_gcm_news_receive", isEnabled);
        return editor.commit();
    }

    public static boolean setGcmReceive(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("key_gcm_receive", isEnabled);
        return editor.commit();
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean isNotificationOngoing(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_gcm_notification_ongoing", true);
    }

    public static boolean setNewGcmReceive(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("key_new_gcm_receive", isEnabled);
        return editor.commit();
    }
}
