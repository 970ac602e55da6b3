/*
 * Drives the settings activity under Robolectric: each test opens a settings page by tapping its
 * row, acts on it, and checks the outcome in shared preferences, toasts, notifications, alarms,
 * started services or views. setUp builds a fresh activity for every test after seeding
 * preferences, granting permissions and answering the ConnectionService bind. The shown, position
 * and click helpers find rows by preference key and idle the main looper after each action. That
 * idling lets fragment switches and posted work finish before anything is asserted. The equalizer
 * test first plays a real library song through playLibrarySong and deliver, so that the player
 * service applies the presets.
 */
package jp.alvono.android.store;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.equalizer.EqualizerPresets;
import jp.alvono.android.store.fcm.FcmRegistrationHelper;
import jp.alvono.android.store.fcm.FcmUtils;
import jp.alvono.android.store.fcm.FirebaseMsgService;
import jp.alvono.android.store.fcm.MessageService;
import jp.alvono.android.store.fragment.EcoSettingsFragment;
import jp.alvono.android.store.fragment.EqualizerCustomFragment;
import jp.alvono.android.store.fragment.EqualizerListFragment;
import jp.alvono.android.store.fragment.FCMSettingsFragment;
import jp.alvono.android.store.fragment.LockScreenSettingFragment;
import jp.alvono.android.store.fragment.OpenLicenseFragment;
import jp.alvono.android.store.fragment.RingtonePickerFragment;
import jp.alvono.android.store.fragment.RingtoneSettingFragment;
import jp.alvono.android.store.fragment.SettingsFragment;
import jp.alvono.android.store.fragment.SleepTimerSettingFragment;
import jp.alvono.android.store.fragment.SnsAccountSettingsFragment;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.mediaservice.MediaStateControlEventReceiver;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.remote.LockScreenPreferences;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.sns.SnsPreference;
import jp.alvono.android.store.sns.TwitterActivity;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.view.VerticalSeekBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as the drawer opens it: a setting changed and kept, eco mode, the licences, the cache
 * clearing, and its entries into the player's equalizer, sleep timer, ringtone, lock screen and SNS accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept beside the activity so a test can take the live activity through further lifecycle
     * steps, as the SNS test does.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        // The same default preferences the app reads, so values written by the screens can be
        // checked here directly.
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Seeded before the activity is built, so the screen starts with the equalizer marked as
        // supported.
        prefs.edit().putBoolean("key_supported_equalizer", true).commit();
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        DeviceInfo.createInstance(app);
        // An intent with both this action and the service component, registered below so a bind to
        // ConnectionService made during activity setup receives a binder from a real created
        // service.
        Intent bind = new Intent("jp.alvono.android.store.service.ConnectionService.BIND")
                .setComponent(new ComponentName(app, ConnectionService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(bind));
        // setup() runs create, start and resume, so the first settings fragment is attached before
        // any test looks for it.
        controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        settings = controller.get();
        // Runs whatever the activity posted while starting, so the first call to shown() finds a
        // settled screen.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theDownloadQualityChosenIsKeptAndShown() {
        // The top-level page is a SettingsFragment, and its rows are preferences found by key.
        SettingsFragment fragment = (SettingsFragment) shown();
        ListPreference quality = (ListPreference) row(fragment.getListView(), "key_download_quality");
        // Before any change the title is formatted with the low-quality name, the state the fresh
        // preferences give.
        assertEquals(app.getString(R.string.settings_title_download_quality, app.getString(R.string.download_quality_low)),
                String.valueOf(quality.getTitle()));

        // as the list dialog does: the listener first, then the value
        assertTrue(quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "320"));
        // Only setValue stores the value, so the listener must accept "320" before the value is
        // written.
        quality.setValue("320");

        // Choosing "320" also sets the separate key_high_quality flag, and the title switches to
        // the high-quality name.
        assertTrue(prefs.getBoolean("key_high_quality", false));
        assertEquals("320", prefs.getString("key_download_quality", null));
        assertEquals(app.getString(R.string.settings_title_download_quality, app.getString(R.string.download_quality_high)),
                String.valueOf(quality.getTitle()));
    }

    @Test
    public void ecoModeTurnsAutomaticLyricsOffAndKeepsIt() {
        // The eco row opens its own page, so the click is followed by a fresh shown() for the new
        // fragment.
        click(((SettingsFragment) shown()).getListView(), "key_eco_mode");
        EcoSettingsFragment eco = (EcoSettingsFragment) shown();

        // A tap toggles the switch, so an option that defaults to on is turned off.
        click(eco.getListView(), "key_eco_auto_lyrics");

        // The fallback true means a missing key would fail this check; only a stored false passes.
        assertFalse(prefs.getBoolean("key_eco_auto_lyrics", true));
        assertEquals(app.getString(R.string.eco_released_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLicencesPageShowsTheLicences() {
        // The row key is spelled as the app defines it.
        click(((SettingsFragment) shown()).getListView(), "key_open_lisence");
        OpenLicenseFragment licences = (OpenLicenseFragment) shown();

        // The licences page loads a URL from resources into its WebView, and the shadow records
        // the last URL loaded.
        WebView page = (WebView) licences.getView().findViewById(R.id.open_license_web);
        assertEquals(app.getString(R.string.open_license_url), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theCacheEntryAsksThenClearsTheWebCacheAndSaysSo() {
        // A cookie is set first so that clearing can be observed; a null read afterwards means it
        // was removed.
        CookieManager.getInstance().setCookie("http://localhost:18080/", "CRTKT001=member");
        click(((SettingsFragment) shown()).getListView(), "key_cache_clear");
        // The tap only opens a confirmation dialog; nothing is cleared until its positive button
        // is pressed.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.settings_message_cache_clear), String.valueOf(shadowOf(ask).getMessage()));

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the clearing and its toast run before the cookie and the toast are checked.
        ShadowLooper.idleMainLooper();
        assertNull(CookieManager.getInstance().getCookie("http://localhost:18080/"));
        assertEquals(app.getString(R.string.settings_message_cache_clear_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPushKindSwitchedOffIsKeptAndItsPushesAreNotShown() {
        // Each push kind is a switch on the FCM page; a tap turns one off and the value is stored
        // at once.
        click(((SettingsFragment) shown()).getListView(), "key_fcm");
        FCMSettingsFragment kinds = (FCMSettingsFragment) shown();
        click(kinds.getListView(), "key_gcm_recommend_receive");
        assertFalse(prefs.getBoolean("key_gcm_recommend_receive", true));

        // a recommendation (kind 2) arrives as the push service hands it over: no notification
        shadowOf(app).clearStartedServices();
        // The sender, message id and body are only what the service needs to route and parse a
        // message; permission "2" selects the kind switched off above.
        Robolectric.buildService(FirebaseMsgService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm").addData("message_id", "P300").addData("permission", "2")
                        .addData("message", "<title>Picked for you</title>Songs you may like.").build());
        // The push service passes the message on by starting a service, with the package name plus
        // ".fcm.GET_MESSAGE" as the action.
        Intent delivered = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".fcm.GET_MESSAGE", delivered.getAction());
        // The forwarded intent is run through MessageService by hand, because Robolectric records
        // started services without running them.
        Robolectric.buildService(MessageService.class, delivered).create().startCommand(0, 1);
        // Passes when nothing was posted, and fails only if a notification carries the
        // recommendation title as its title or its text.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            assertFalse("Picked for you".equals(String.valueOf(shadowOf(n).getContentTitle()))
                    || "Picked for you".equals(String.valueOf(shadowOf(n).getContentText())));
        }
    }

    @Test
    public void everyPushKindSwitchedOffGivesUpThePushToken() throws InterruptedException {
        // A token is stored first, so giving it up can be seen as the stored registration id
        // turning empty.
        Robolectric.buildService(FirebaseMsgService.class).create().get().onNewToken("push-token-2");
        click(((SettingsFragment) shown()).getListView(), "key_fcm");
        FCMSettingsFragment kinds = (FCMSettingsFragment) shown();
        // All four kinds are switched off one after another; a token should be given up only once
        // none is left on.
        for (String kind : new String[] {"key_gcm_myartist_receive", "key_gcm_recommend_receive",
                "key_gcm_news_campaign_receive", "key_gcm_news_receive"}) {
            click(kinds.getListView(), kind);
        }
        // Polls for up to 50 rounds of 100 ms sleep plus a main-looper idle, about 5 s, and stops
        // as soon as the stored id is empty.
        for (int i = 0; i < 50 && !FcmRegistrationHelper.getRegistrationId(app).isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("", FcmRegistrationHelper.getRegistrationId(app));
        // Beyond the empty id, the flag for new pushes must also read false.
        assertFalse(FcmUtils.isNewGcmReceive(app));
    }

    @Test
    public void headsetControlSwitchedOffIsKeptAndTheHeadsetButtonNoLongerReachesThePlayer() {
        // The headset switch defaults to on, so a tap turns it off and a release toast follows.
        click(((SettingsFragment) shown()).getListView(), "key_head_set");
        assertFalse(prefs.getBoolean("key_head_set", true));
        assertEquals(app.getString(R.string.headset_message_released), ShadowToast.getTextOfLatestToast());

        // Cleared so only a service started by the button below would be found.
        shadowOf(app).clearStartedServices();
        // The receiver gets a play or pause key release as a media button broadcast, just as the
        // platform delivers one.
        new MediaStateControlEventReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        // Advances the main looper clock by a second so that any delayed handling of the button
        // has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Null means nothing was started for the player, including by delayed work.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A sleep timer chosen in the settings is scheduled with the alarm manager and announced. */
    @Test
    public void aSleepTimerSetInTheSettingsIsScheduled() {
        // The sleep timer page lists the times; row 2 is picked below.
        click(((SettingsFragment) shown()).getListView(), "key_sleep_timer");
        ListView times = ((SleepTimerSettingFragment) shown()).getListView();
        // Read just before the click, so the alarm time can be bounded from below.
        long now = System.currentTimeMillis();
        // The view may be null here because the list's click listener takes its position and id.
        times.performItemClick(null, 2, 2);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The expected delay for row 2: ten minutes less 30 s, that is 570 000 ms, with 5 000 ms
        // allowed for the time the click takes.
        long tenMinutesLess30s = (10 * 60 - 30) * 1000L;
        assertTrue(alarm.triggerAtTime >= now + tenMinutesLess30s && alarm.triggerAtTime < now + tenMinutesLess30s + 5000);
        // The scheduled PendingIntent carries the alarm kind as an extra, and the shadow gives
        // back the intent it wraps.
        assertEquals("sleep", shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_type_key"));
        // The sleep notice is looked up by id 30000, the same id the cancel test reads.
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(30000);
        // The start text is formatted with the label of row 2, read back from the list itself.
        assertEquals(app.getString(R.string.sleep_timer_notification_ticker_text_start, times.getItemAtPosition(2)),
                String.valueOf(shadowOf(notice).getContentText()));
    }

    /** A running sleep timer cancelled from the list's first row is announced as cancelled. */
    @Test
    public void aRunningSleepTimerCancelledFromTheListIsAnnounced() {
        click(((SettingsFragment) shown()).getListView(), "key_sleep_timer");
        ListView times = ((SleepTimerSettingFragment) shown()).getListView();
        // Row 2 starts a timer first, so the later tap on row 0 has a running timer to cancel.
        click(times, 2);
        click(times, 0);

        // Read under the same id as the start notice, so the start notice is replaced by the
        // cancel text.
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(30000);
        assertEquals(app.getString(R.string.sleep_timer_notification_ticker_text_cancel),
                String.valueOf(shadowOf(notice).getContentText()));
    }

    /** The app's own lock screen with a clock colour chosen in the settings is kept: its preview and the lock-screen player use it. */
    @Test
    public void theLockScreenDesignChosenIsKeptAndUsedByTheLockScreenPlayer() {
        click(((SettingsFragment) shown()).getListView(), "key_lock");
        LockScreenSettingFragment lock = (LockScreenSettingFragment) shown();
        ListView rows = lock.getListView();
        // Row 0 is clicked with its real row view; afterwards the lock screen must be enabled and
        // of the app's own type, not the default one.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(LockScreenPreferences.isLockScreenEnabled(app));
        assertFalse(LockScreenPreferences.isLockScreenTypeDefault(app));

        // The clock colour button opens a list dialog in which item 1 is expected to be white, as
        // the two colour checks below assert.
        lock.getView().findViewById(R.id.lock_screen_clock_color_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // The preview replaces the settings page in the fragment container, so shown() now returns
        // the preview.
        lock.getView().findViewById(R.id.lock_screen_prev_btn).performClick();
        View preview = shown().getView();
        int white = app.getColor(R.color.clock_color_white);
        assertEquals(white, ((TextView) preview.findViewById(R.id.lock_screen_text_time)).getCurrentTextColor());

        // A separate lock-screen player built afresh reads the stored colour, which proves the
        // choice was saved and not only shown.
        LockScreenPlayerActivity player = Robolectric.buildActivity(LockScreenPlayerActivity.class).setup().get();
        assertEquals(white, ((TextView) player.findViewById(R.id.lock_screen_text_time)).getCurrentTextColor());
    }

    /**
     * Each preset chosen in the settings' equalizer is applied by the player service with its own levels and opens
     * a page with its own name and sliders; a custom preset set and applied there is kept and applied by the service.
     */
    @Test
    public void aCustomEqualizerPresetSetInTheSettingsIsKeptAndApplied() throws Exception {
        // A song must already be playing, because the presets are applied by the running player
        // service and not by the settings screen.
        ServiceController<MediaService> service = playLibrarySong();
        // MediaService keeps its equalizer wrapper in a static field, so it is read with
        // get(null); the wrapper holds the platform Equalizer in its own field named equalizer.
        Field effect = MediaService.class.getDeclaredField("equalizer");
        effect.setAccessible(true);
        Object impl = effect.get(null);
        Field platform = impl.getClass().getDeclaredField("equalizer");
        platform.setAccessible(true);
        Equalizer equalizer = (Equalizer) platform.get(impl);
        // the level range a device's equalizer reports (Robolectric's reports none)
        equalizer.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-1500, 1500});

        // Each pass checks one preset: the row at index 2 must be rock and the row at index 4 must
        // be pop, matched by their displayed names.
        click(((SettingsFragment) shown()).getListView(), "key_equalizer");
        int[] rows = {2, 4};
        int[] names = {R.string.equalizer_preset_rock, R.string.equalizer_preset_pop};
        int[][] levels = {EqualizerPresets.PRESET_ROCK, EqualizerPresets.PRESET_POP};
        int[] sliders = {R.id.equalizer_seek1, R.id.equalizer_seek2, R.id.equalizer_seek3, R.id.equalizer_seek4, R.id.equalizer_seek5};
        for (int i = 0; i < rows.length; i++) {
            ListView presets = ((EqualizerListFragment) shown()).getListView();
            // The row view comes from the adapter and is clicked itself, so the click runs the
            // row's own listener and not the list's item click.
            View row = presets.getAdapter().getView(rows[i], null, presets);
            assertEquals(app.getString(names[i]), ((TextView) row.findViewById(R.id.equalizer_name)).getText().toString());
            row.performClick();
            // Tapping a preset only starts the player service with a request; deliver runs that
            // request so the levels reach the Equalizer.
            deliver(service);
            // The arrow opens the preset's detail page, which shows its name and one slider per
            // band.
            row.findViewById(R.id.equalizer_image_arrow).performClick();
            View page = shown().getView();
            assertEquals(app.getString(names[i]), ((TextView) page.findViewById(R.id.equalizer_text_name)).getText().toString());
            for (short band = 0; band < sliders.length; band++) {
                // Each preset level is applied as level × 200, so a preset value of 3 gives 600 on
                // that band.
                assertEquals(levels[i][band] * 200, equalizer.getBandLevel(band));
                // Sliders show a level shifted by LEVEL_OFFSET, so progress stays non-negative for
                // negative levels.
                assertEquals(levels[i][band] + EqualizerCustomFragment.LEVEL_OFFSET,
                        ((VerticalSeekBar) page.findViewById(sliders[band])).getProgress());
            }
            // Back returns to the preset list, so the next pass gets the list fragment again from
            // shown().
            settings.onBackPressed();
        }
        ListView presets = ((EqualizerListFragment) shown()).getListView();
        // Row 8 is the custom preset, and key_preset_no must later read 8.
        presets.getAdapter().getView(8, null, presets).findViewById(R.id.equalizer_image_arrow).performClick();
        View custom = shown().getView();
        ((VerticalSeekBar) custom.findViewById(R.id.equalizer_seek1)).setProgress(12);
        // Changing a slider makes the button read as Apply, and pressing it stores the bands and
        // sends them to the service.
        assertEquals(app.getString(R.string.apply), ((TextView) custom.findViewById(R.id.equalizer_button_reflection)).getText().toString());
        custom.findViewById(R.id.equalizer_button_reflection).performClick();
        deliver(service);

        // Expects progress 12 to be stored as band value 4, by the same LEVEL_OFFSET mapping as
        // the preset loop, and applied as 4 × 200 = 800.
        assertEquals(8, prefs.getInt("key_preset_no", 0));
        assertEquals(4, prefs.getInt("key_custom_band1", 0));
        assertTrue(equalizer.getEnabled());
        assertEquals(800, equalizer.getBandLevel((short) 0));
        // The service is destroyed so that playback does not carry over into later tests.
        service.destroy();
    }

    /** Hands the player service the requests the app started for it. */
    private void deliver(ServiceController<MediaService> service) {
        // Drains the queue of started services and runs only those meant for MediaService; starts
        // for any other service are dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (MediaService.class.getName().equals(started.getComponent().getClassName())) {
                service.withIntent(started).startCommand(0, 1);
            }
        }
    }

    /** A short song scanned into the library and played by the player service, as the library's play starts it. */
    private ServiceController<MediaService> playLibrarySong() throws Exception {
        // Resets the shared playing state, so the wait below is not ended by a flag left over from
        // an earlier test.
        SessionState.reset();
        File song = song();
        String path = song.getAbsolutePath();
        File music = song.getParentFile();
        // Asks the library's scanner to scan the folder that holds the song, so the song gets a
        // track row with an id.
        Intent scan = new Intent(MediaScannerService.ACTION_SCANSTART).setPackage(app.getPackageName())
                .putExtra(MediaScannerService.EXTRA_FILEPATH, music.getAbsolutePath());
        ServiceController<MediaScannerService> scanner = Robolectric.buildService(MediaScannerService.class, scan).create();
        scanner.startCommand(0, 1);
        Cursor c;
        // Polls the library for a row whose _data is the song's path, for up to 600 rounds of 100
        // ms, about a minute, closing each cursor that found nothing.
        for (int i = 0; !(c = app.getContentResolver().query(MediaLibrary.Audio.Track.CONTENT_URI, new String[] {"_id"},
                "_data=?", new String[] {path}, null)).moveToFirst() && i < 600; i++) {
            c.close();
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The cursor that ended the loop is still open and on its first row, so the track id is
        // read from it before it is closed.
        String id = c.getString(0);
        c.close();
        scanner.destroy();

        ServiceController<MediaService> service = Robolectric.buildService(MediaService.class).create();
        // Starts playback as the library does: a playlist of this single track id, beginning at
        // index 0.
        service.withIntent(new Intent("jp.alvono.android.store.mediaservice.PLAY_PLAYLIST").setClass(app, MediaService.class)
                .putExtra("track_id_list", new String[] {id}).putExtra("index", 0)).startCommand(0, 1);
        // Sleeps and advances the main looper by 100 ms per round, so the player's prepare and
        // start callbacks get to run.
        for (int i = 0; !SessionState.isPlaying() && i < 600; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(SessionState.isPlaying());
        // Cleared so that deliver sees only the requests made by the settings screen after this
        // point.
        shadowOf(app).clearStartedServices();
        return service;
    }

    /** A short tagged WAV song on the storage, as a music app or a download leaves it. */
    private File song() throws Exception {
        // Marks external storage as mounted, so the Music folder can be created and scanned.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        File song = new File(music, "a.wav");
        // 844 bytes hold a 44-byte WAV header and 800 bytes of sample data.
        ByteBuffer b = ByteBuffer.allocate(844).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 836 (844 less 8); the 16-byte fmt chunk gives PCM (1), mono, 8000 Hz,
        // 8000 bytes per second, 1-byte blocks and 8 bits; the data chunk is 800 bytes, a tenth of
        // a second of silence.
        b.put("RIFF".getBytes()).putInt(836).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(800);
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(b.array());
        }
        String path = song.getAbsolutePath();
        // Robolectric reads no tags from the file, so its title, artist and duration are
        // registered with the shadow for this path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Aoi");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // Lets the shadow player prepare this path with a 60 000 ms length, the same as the
        // duration tag.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return song;
    }

    /** The Twitter account linked from the settings' SNS accounts shows as linked there, and a tap unlinks it. */
    @Test
    public void aTwitterAccountLinkedFromTheSettingsShowsAndIsUnlinkedThere() {
        // Row 0 of the SNS accounts page is Twitter, the row the link is expected to start.
        click(((SettingsFragment) shown()).getListView(), "key_sns_account");
        ListView accounts = ((SnsAccountSettingsFragment) shown()).getListView();
        click(accounts, 0);
        // The tap does not link by itself; it starts TwitterActivity, and that activity is then
        // built with the intent it was given.
        Intent link = shadowOf(settings).getNextStartedActivity();
        assertEquals(new ComponentName(app, TwitterActivity.class), link.getComponent());
        Robolectric.buildActivity(TwitterActivity.class, link).setup();
        // The settings activity is taken through stop and restart, as when coming back from the
        // linking screen, before its row is read again.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        // A fresh row view from the adapter shows the current state text, which should now read as
        // logged in.
        View row = accounts.getAdapter().getView(0, null, accounts);
        assertEquals(app.getString(R.string.sns_status_login), ((TextView) row.findViewById(R.id.sns_state)).getText().toString());

        // A second tap on the same row unlinks, after which the preference reports Twitter as not
        // connected.
        click(accounts, 0);
        assertFalse(SnsPreference.isTwitterConnected(app));
        assertEquals(app.getString(R.string.sns_logout_success), ShadowToast.getTextOfLatestToast());
        // Fetched again so the state text reflects the unlink and not the view from before it.
        row = accounts.getAdapter().getView(0, null, accounts);
        assertEquals(app.getString(R.string.sns_status_non_login), ((TextView) row.findViewById(R.id.sns_state)).getText().toString());
    }

    /** A library song among the device's ringtones, picked in the settings' ringtone page, becomes the ringtone. */
    @Test
    public void aLibrarySongPickedInTheSettingsBecomesTheRingtone() throws Exception {
        // The test stores the song's path in DeviceMediaStore, registers it for
        // MediaStore.AUTHORITY, and later reads the values the app writes from
        // DeviceMediaStore.updated.
        DeviceMediaStore.path = song().getAbsolutePath();
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        // With telephony reported, the ringtone page must hide its unsupported notice, as checked
        // next.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        click(((SettingsFragment) shown()).getListView(), "key_ringtone");
        RingtoneSettingFragment types = (RingtoneSettingFragment) shown();
        assertEquals(View.GONE, types.getView().findViewById(R.id.ringtone_text_unsupported).getVisibility());
        // Row 0 of the ringtone types opens the picker, in which row 1 is expected to be the song
        // titled Morning.
        click(types.getListView(), 0);
        RingtonePickerFragment picker = (RingtonePickerFragment) shown();
        ListView tones = picker.getListView();
        View morning = tones.getAdapter().getView(1, null, tones);
        assertEquals("Morning", ((TextView) morning.findViewById(R.id.ringtone_name)).getText().toString());
        morning.performClick();
        // Choosing the song only selects it; pressing OK marks it as a ringtone and sets the
        // default.
        picker.getView().findViewById(R.id.ringtone_ok_button).performClick();

        // The update sent to the media store must carry IS_RINGTONE as "1".
        assertEquals("1", DeviceMediaStore.updated.getAsString(MediaStore.Audio.Media.IS_RINGTONE));
        // The default ringtone must point at the media store URI with id 42.
        assertEquals(Uri.parse("content://media/external/audio/media/42"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(app.getString(R.string.ringtone_message_saved), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Idles first so that a pending fragment transaction has been committed before the container
     * is read.
     */
    private Fragment shown() {
        ShadowLooper.idleMainLooper();
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Returns the preference at the row found by key, so the test can call it directly instead of
     * tapping.
     */
    private static Preference row(ListView list, String key) {
        return (Preference) list.getAdapter().getItem(position(list, key));
    }

    /**
     * Scans the adapter in order and returns the first preference row with the key; rows that are
     * not preferences, such as headers, are skipped.
     */
    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        // A missing key fails the test at once, with the key in the message.
        throw new AssertionError("no row " + key);
    }

    /** Taps the row of the setting, as the user does. */
    private static void click(ListView list, String key) {
        // Looks up the position by key, then taps it through the positional overload.
        click(list, position(list, key));
    }

    /**
     * Taps a row by position with the adapter's id and a null view, so only the list's item click
     * listener runs.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        // Idles afterwards so the work the tap posted, such as a page switch or a toast, has run
        // when the caller checks.
        ShadowLooper.idleMainLooper();
    }
}
