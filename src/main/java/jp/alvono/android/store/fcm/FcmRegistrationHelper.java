/*
 * Keeps the app's FCM registration state: it toggles Firebase auto-init and stores the
 * registration id together with the app version code. It also keeps a registered-on-server flag
 * with an expiry time. All keys live in one private preference file. setRegisteredOnServer writes
 * the flag and its expiry together, and isRegisteredOnServer reports false once that expiry has
 * passed. The life span comes from a preference and falls back to seven days.
 */
package jp.alvono.android.store.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.sql.Timestamp;

import jp.alvono.android.store.util.Logger;

public final class FcmRegistrationHelper {

    private static final String  TAG              = "FCMHelper";

    private static final String  PROPERTY_REG_ID  = "regId";
    private static final String  PROPERTY_APP_VER = "appVersion";
    private static final String  PROPERTY_ON_SERVER     = "onServer";
    private static final String  PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTime";
    private static final String  PROPERTY_ON_SERVER_LIFE_SPAN = "onServerLifeSpan";
    /**
     * 1000*3600*24*7 = 604,800,000 ms, which is seven days and still fits in an int.
     */
    private static final int     DEFAULT_ON_SERVER_LIFE_SPAN = 1000 * 3600 * 24 * 7;

    /**
     * Turns auto-init on so Firebase can issue a token, and resets FcmClient's registered state to
     * false.
     */
    public static void register() {
        Logger.logDebug(TAG, "register()");
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FcmClient.setRegistered(false);
    }

    /**
     * Auto-init is turned off first. deleteInstanceId blocks on the network, so it runs on a new
     * thread; this method returns before the deletion ends, and an IOException is only printed.
     */
    public static void unregister() {
        Logger.logDebug(TAG, "unregister()");
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }

    /**
     * Returns an empty string when no id has been saved.
     */
    public static String getRegistrationId(Context context) {
        Logger.logDebug(TAG, "getRegistrationId()");
        SharedPreferences preferences = getPreferences(context);
        String registrationId = preferences.getString(PROPERTY_REG_ID, "");
        return registrationId;
    }

    /**
     * Clearing stores an empty string rather than removing the key, and it also rewrites the app
     * version.
     */
    static String clearRegistrationId(Context context) {
        return setRegistrationId(context, "");
    }

    /**
     * Returns the id stored before this call, or "" if there was none; commit writes synchronously
     * before returning.
     */
    static String setRegistrationId(Context context, String regId) {
        Logger.logDebug(TAG, "setRegistrationId(), regId=" + regId);
        SharedPreferences preferences = getPreferences(context);
        String oldRegistrationId = preferences.getString(PROPERTY_REG_ID, "");
        int appVersion = getAppVersion(context);
        Logger.logDebug(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VER, appVersion);
        editor.commit();
        return oldRegistrationId;
    }

    /**
     * The expiry is now plus the life span and is written even when the flag is false, e.g.
     * 1,000,000 + 604,800,000 = 605,800,000.
     */
    public static void setRegisteredOnServer(Context context, boolean flag) {
        Logger.logDebug(TAG, "setRegisteredOnServer(), flag=" + flag);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(PROPERTY_ON_SERVER, flag);
        long expirationTime = getOnServerLifeSpan(context) + System.currentTimeMillis();
        Logger.logDebug(TAG, "Setting registeredOnServer status as " + flag + " until " + new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }

    /**
     * When the flag is true but no expiry is stored, the default of -1 is always in the past, so
     * the result is false.
     */
    public static boolean isRegisteredOnServer(Context context) {
        SharedPreferences prefs = getPreferences(context);
        boolean isRegistered = prefs.getBoolean(PROPERTY_ON_SERVER, false);
        Logger.logDebug(TAG, "Is registered on server: " + isRegistered);
        if (isRegistered) {
            long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
            if (System.currentTimeMillis() > expirationTime) {
                Logger.logDebug(TAG, "flag expired on: " + new Timestamp(expirationTime));
                return false;
            }
        }
        return isRegistered;
    }

    public static long getOnServerLifeSpan(Context context) {
        return getPreferences(context).getLong(PROPERTY_ON_SERVER_LIFE_SPAN, DEFAULT_ON_SERVER_LIFE_SPAN);
    }

    /**
     * A missing package becomes a RuntimeException, so setRegistrationId fails instead of storing
     * a version.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Coult not get package name: " + e);
        }
    }

    /**
     * Every key in this class shares the "com.google.firebase" preference file, opened in private
     * mode.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.google.firebase", Context.MODE_PRIVATE);
    }
}
