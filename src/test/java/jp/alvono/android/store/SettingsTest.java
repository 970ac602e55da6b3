package jp.alvono.android.store;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.fcm.FcmRegistrationHelper;
import jp.alvono.android.store.fcm.FcmUtils;
import jp.alvono.android.store.fcm.FirebaseMsgService;
import jp.alvono.android.store.fcm.MessageService;
import jp.alvono.android.store.fragment.EcoSettingsFragment;
import jp.alvono.android.store.fragment.FCMSettingsFragment;
import jp.alvono.android.store.fragment.LockScreenSettingFragment;
import jp.alvono.android.store.fragment.OpenLicenseFragment;
import jp.alvono.android.store.fragment.SettingsFragment;
import jp.alvono.android.store.fragment.SleepTimerSettingFragment;
import jp.alvono.android.store.mediaservice.MediaStateControlEventReceiver;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.remote.LockScreenPreferences;
import jp.alvono.android.store.service.ConnectionService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen as the drawer opens it: a setting changed and kept, eco mode, the licences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SharedPreferences prefs;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        DeviceInfo.createInstance2(app);
        Intent bind = new Intent("jp.alvono.android.store.service.ConnectionService.BIND")
                .setComponent(new ComponentName(app, ConnectionService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(bind));
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theDownloadQualityChosenIsKeptAndShown() {
        SettingsFragment fragment = (SettingsFragment) shown();
        ListPreference quality = (ListPreference) row(fragment.getListView(), "key_download_quality");
        assertEquals(app.getString(R.string.settings_title_download_quality, app.getString(R.string.download_quality_low)),
                String.valueOf(quality.getTitle()));

        // as the list dialog does: the listener first, then the value
        assertTrue(quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "320"));
        quality.setValue("320");

        assertTrue(prefs.getBoolean("key_high_quality", false));
        assertEquals("320", prefs.getString("key_download_quality", null));
        assertEquals(app.getString(R.string.settings_title_download_quality, app.getString(R.string.download_quality_high)),
                String.valueOf(quality.getTitle()));
    }

    @Test
    public void ecoModeTurnsAutomaticLyricsOffAndKeepsIt() {
        click(((SettingsFragment) shown()).getListView(), "key_eco_mode");
        EcoSettingsFragment eco = (EcoSettingsFragment) shown();

        click(eco.getListView(), "key_eco_auto_lyrics");

        assertFalse(prefs.getBoolean("key_eco_auto_lyrics", true));
        assertEquals(app.getString(R.string.eco_released_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLicencesPageShowsTheLicences() {
        click(((SettingsFragment) shown()).getListView(), "key_open_lisence");
        OpenLicenseFragment licences = (OpenLicenseFragment) shown();

        WebView page = (WebView) licences.getView().findViewById(R.id.open_license_web);
        assertEquals(app.getString(R.string.open_license_url), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aPushKindSwitchedOffIsKeptAndItsPushesAreNotShown() {
        click(((SettingsFragment) shown()).getListView(), "key_fcm");
        FCMSettingsFragment kinds = (FCMSettingsFragment) shown();
        click(kinds.getListView(), "key_gcm_recommend_receive");
        assertFalse(prefs.getBoolean("key_gcm_recommend_receive", true));

        // a recommendation (kind 2) arrives as the push service hands it over: no notification
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(FirebaseMsgService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm").addData("message_id", "P300").addData("permission", "2")
                        .addData("message", "<title>Picked for you</title>Songs you may like.").build());
        Intent delivered = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".fcm.GET_MESSAGE", delivered.getAction());
        Robolectric.buildService(MessageService.class, delivered).create().startCommand(0, 1);
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            assertFalse("Picked for you".equals(String.valueOf(shadowOf(n).getContentTitle()))
                    || "Picked for you".equals(String.valueOf(shadowOf(n).getContentText())));
        }
    }

    @Test
    public void everyPushKindSwitchedOffGivesUpThePushToken() throws InterruptedException {
        Robolectric.buildService(FirebaseMsgService.class).create().get().onNewToken("push-token-2");
        click(((SettingsFragment) shown()).getListView(), "key_fcm");
        FCMSettingsFragment kinds = (FCMSettingsFragment) shown();
        for (String kind : new String[] {"key_gcm_myartist_receive", "key_gcm_recommend_receive",
                "key_gcm_news_campaign_receive", "key_gcm_news_receive"}) {
            click(kinds.getListView(), kind);
        }
        for (int i = 0; i < 50 && !FcmRegistrationHelper.getRegistrationId(app).isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("", FcmRegistrationHelper.getRegistrationId(app));
        assertFalse(FcmUtils.isNewGcmReceive(app));
    }

    @Test
    public void headsetControlSwitchedOffIsKeptAndTheHeadsetButtonNoLongerReachesThePlayer() {
        click(((SettingsFragment) shown()).getListView(), "key_head_set");
        assertFalse(prefs.getBoolean("key_head_set", true));
        assertEquals(app.getString(R.string.headset_message_released), ShadowToast.getTextOfLatestToast());

        shadowOf(app).clearStartedServices();
        new MediaStateControlEventReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Job 44: a sleep timer chosen in the settings is scheduled with the alarm manager and announced. */
    @Test
    public void aSleepTimerSetInTheSettingsIsScheduled() {
        click(((SettingsFragment) shown()).getListView(), "key_sleep_timer");
        ListView times = ((SleepTimerSettingFragment) shown()).getListView();
        long now = System.currentTimeMillis();
        times.performItemClick(null, 2, 2);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        long tenMinutesLess30s = (10 * 60 - 30) * 1000L;
        assertTrue(alarm.triggerAtTime >= now + tenMinutesLess30s && alarm.triggerAtTime < now + tenMinutesLess30s + 5000);
        assertEquals("sleep", shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_type_key"));
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(30000);
        assertEquals(app.getString(R.string.sleep_timer_notification_ticker_text_start, times.getItemAtPosition(2)),
                String.valueOf(shadowOf(notice).getContentText()));
    }

    /** Job 47: the app's own lock screen with a clock colour chosen in the settings is kept and used by the lock-screen player. */
    @Test
    public void theLockScreenDesignChosenIsKeptAndUsedByTheLockScreenPlayer() {
        click(((SettingsFragment) shown()).getListView(), "key_lock");
        LockScreenSettingFragment lock = (LockScreenSettingFragment) shown();
        ListView rows = lock.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(LockScreenPreferences.isLockScreenEnabled(app));
        assertFalse(LockScreenPreferences.isLockScreenTypeDefault(app));

        lock.getView().findViewById(R.id.lock_screen_clock_color_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        LockScreenPlayerActivity player = Robolectric.buildActivity(LockScreenPlayerActivity.class).setup().get();
        assertEquals(app.getColor(R.color.clock_color_white),
                ((TextView) player.findViewById(R.id.lock_screen_text_time)).getCurrentTextColor());
    }

    private Fragment shown() {
        ShadowLooper.idleMainLooper();
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Preference row(ListView list, String key) {
        return (Preference) list.getAdapter().getItem(position(list, key));
    }

    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps the row of the setting, as the user does. */
    private static void click(ListView list, String key) {
        int position = position(list, key);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }
}
