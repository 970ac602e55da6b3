/*
 * Wraps one Google Analytics Tracker behind a process-wide singleton. initialize builds the
 * tracker for a build-dependent property id and sets a sampling rate plus three custom dimensions
 * (device id, app version, and member id or a stored guest UUID), so every later hit carries them.
 * Until initialize runs, tracker is null and every track method silently sends nothing. All
 * tracker access is synchronized on the single instance, and NoSuchElementException thrown while
 * sending is swallowed so analytics never breaks the caller.
 */
package jp.alvono.android.store.analytics;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.NoSuchElementException;
import java.util.UUID;

import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.util.Logger;

public class AnalyticsTracker {

    /**
     * Static gate checked together with tracker != null by each send path; while false, the track
     * methods return without sending.
     */
    private static boolean enabled = true;

    public static String getTrackingId() {
        // Release builds report to the first property id and every other build type to the second.
        return BuildType.isRelease() ? "UA-00000000-1" : "UA-00000000-2";
    }

    /**
     * Created eagerly at class load, so getInstance never returns null and needs no lazy-init
     * logic.
     */
    private static final AnalyticsTracker instance = new AnalyticsTracker();
    private Tracker tracker;

    private AnalyticsTracker() {
    }

    public static synchronized AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Each call builds a fresh tracker and overwrites the previous one, so calling initialize
     * again resets all values set here.
     */
    public synchronized void initialize(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker(getTrackingId());
        analytics.setDryRun(false);
        final DeviceInfo.DeviceParams deviceParams = DeviceInfo.getInstance().getParams();
        // "&sf" is the sample-frequency parameter; 50.0 means about half of clients have their
        // hits recorded.
        tracker.set("&sf", Double.toString(50.0));    // サンプリングレート
        // customDimensionKey(1) yields "&cd1"; dimensions 2 and 3 follow the same pattern.
        tracker.set(customDimensionKey(1), deviceParams.getDeviceId(context));    // カスタムディメンション1を端末ID
        tracker.set(customDimensionKey(2), deviceParams.getAppVersion());    // カスタムディメンション2をアプリバージョン
        // A registered member id is preferred; a null or empty id falls back to the persisted
        // guest UUID so a user is still identified consistently.
        final String memberId = PreferenceManager.getDefaultSharedPreferences(context).getString("key_alvono_member_registration_id", null);
        tracker.set(customDimensionKey(3), TextUtils.isEmpty(memberId) ? getOrCreateGuestUuid(context) : memberId);    // カスタムディメンション3をユーザID
    }

    public synchronized ExceptionReporter createExceptionReporter(Thread.UncaughtExceptionHandler defaultExceptionHandler, Context context) {
        return new ExceptionReporter(tracker, defaultExceptionHandler, context);
    }

    public synchronized void trackScreen(String screenName) {
        if (enabled && tracker != null) {
            // A NoSuchElementException from the send is dropped so a screen-view failure does not
            // reach UI code.
            try {
                Logger.logVerbose("MuseAnalytics", "trackPageView: " + screenName);
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (NoSuchElementException ignore) {
            }
        }
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        // Unlike the other track methods, this logs before the enabled/tracker check, so it logs
        // even when nothing is sent.
        Logger.logVerbose("MuseAnalytics", "trackEvent: " + label);
        if (enabled && tracker != null) {
            try {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
            } catch (NoSuchElementException ignore) {
            }
        }
    }

    public synchronized void trackTiming(String category, Long value, String name, String label) {
        if (enabled && tracker != null) {
            try {
                tracker.send(new HitBuilders.TimingBuilder()
                        .setCategory(category)
                        .setValue(value)
                        .setVariable(name)
                        .setLabel(label)
                        .build());
            } catch (NoSuchElementException ignore) {
            }
        }
    }

    public synchronized void trackSocial(String network, String action, String target) {
        if (enabled && tracker != null) {
            try {
                tracker.send(new HitBuilders.SocialBuilder()
                        .setNetwork(network)
                        .setAction(action)
                        .setTarget(target)
                        .build());
            } catch (NoSuchElementException ignore) {
            }
        }
    }

    /**
     * Reads the stored guest id and creates one only when it is absent or empty; commit writes
     * synchronously, so the same id is reused on the next launch.
     */
    private synchronized String getOrCreateGuestUuid(Context context) {
        String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("key_analytics_guest_uuid", null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("key_analytics_guest_uuid", uuid)
                    .commit();
        }
        return uuid;
    }

    /**
     * Id 0 sends the Twitter dialog event, id 1 the Facebook one, and any other id sends and logs
     * nothing.
     */
    public void trackSnsView(int screenTypeId) {

        if (screenTypeId == 0) {
            //snsがTwitterのとき
            trackEvent("SNS", "view", "view_sns_dialog_Twitter", 0);
            Logger.logDebug("SNS-view", "view_sns_dialog_Twitter");
        } else if (screenTypeId == 1) {
            //snsがFacebookのとき
            trackEvent("SNS", "view", "view_sns_dialog_Facebook", 0);
            Logger.logDebug("SNS-view", "view_sns_dialog_Facebook");
        }

    }

    /**
     * Indexes below 1 give an empty string; for example ("&cd", 3) gives "&cd3" and ("&cd", 0)
     * gives "".
     */
    private static String indexedKey(String base, int index) {
        return index < 1 ? "" : (base + index);
    }

    public static String customDimensionKey(int index) {
        return indexedKey("&cd", index);
    }
}
