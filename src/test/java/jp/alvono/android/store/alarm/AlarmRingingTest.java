/*
 * Drives one saved alarm from end to end under Robolectric. scheduledAlarm stores the alarm and
 * reads back the pending intent the alarm manager holds; ring hands that intent to the job
 * service, opens the screen it starts and runs the main looper. setUp must run first: it registers
 * the song with the media player shadow, maps the connection service binding and records every
 * player created in players, and each test takes the last player from that list. The tests check
 * playback, snooze rescheduling, the slider's stop, the fallback tone and the restored alarm
 * volume.
 */
package jp.alvono.android.store.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;
import jp.alvono.android.store.widget.SeekBarUnLock;

/** A saved alarm rings on its screen with its song; snooze sets it again, stopping it leads to the follow-up page. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingingTest {

    /**
     * A file URI that only has to match the data source registered in setUp and the source the
     * screen's player is given.
     */
    private static final String SONG = "file:///sdcard/Music/morning.mp3";
    /**
     * Holds every MediaPlayer created during a test, in creation order; JUnit builds a new test
     * instance for each test method, so the list starts empty each time.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // A static field outlives a single test, so clearing it keeps getInstance from handing
        // back a helper left over from an earlier test.
        AlarmDatabaseHelper.instance = null;
        // The device reports this app's task on top, as it is while its alarm screen shows.
        Application context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, AlarmScreenActivity.class);
        // Only the task list is faked, and the task info carries nothing but the top activity.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Every screen binds the app's connection service, which the system would start.
        Intent bind = new Intent(context, ConnectionService.class).setAction("jp.alvono.android.store.service.ConnectionService.BIND");
        // Pairs the binding intent with the binder returned by a service built here, so a screen's
        // bind request gets a connected binder without a service being started.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(bind));
        // The media player shadow needs info registered for a data source before a player can use
        // it; this song is 60000 ms long and takes 0 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Collects each player as it is created, because the screen creates its own and the test
        // has no other handle on it.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    /** Saves a daily alarm with a song two minutes ahead (so it is still ahead when it is scheduled, even across a minute's turn) and returns the intent the alarm manager will fire. */
    private Intent scheduledAlarm(Application context) {
        Alarm alarm = new Alarm();
        alarm.rowId = 3;
        alarm.title = "Wake up";
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        alarm.hour = soon.get(Calendar.HOUR_OF_DAY);
        alarm.minute = soon.get(Calendar.MINUTE);
        alarm.enabled = true;
        alarm.vibrate = true;
        alarm.snoozeCount = 5;
        alarm.snoozeInterval = 1000;
        alarm.status = 5;
        alarm.label = SONG;
        alarm.repeatType = RepeatType.RepeatEveryDay;
        AlarmDatabaseHelper.getInstance(context).insertAlarm(alarm);
        // Scheduling reads the stored alarm, so it must run after the insert; since this is the
        // only stored alarm, the next scheduled alarm is this one.
        AlarmManagerHelper.scheduleAllAlarms(context, false, true);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(scheduled);
        // The saved intent is the one the PendingIntent wraps, which is what the alarm manager
        // would fire at the trigger time.
        return shadowOf(scheduled.operation).getSavedIntent();
    }

    /** The fired alarm goes through the receiver's job service, which opens the alarm screen. */
    private AlarmScreenActivity ring(Application context, Intent fired) {
        // Calls onHandleWork directly, skipping the receiver and the job scheduling, then checks
        // that the activity it starts is the alarm screen.
        Robolectric.buildService(AlarmIntentService.class).create().get().onHandleWork(fired);
        Intent screen = shadowOf(context).getNextStartedActivity();
        assertEquals(AlarmScreenActivity.class.getName(), screen.getComponent().getClassName());
        // The screen is built from the started intent so it sees the same extras, and setup runs
        // create, start and resume.
        AlarmScreenActivity activity = Robolectric.buildActivity(AlarmScreenActivity.class, screen).setup().get();
        // Runs work the screen posted to the main looper, such as starting playback, before any
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theAlarmRingsWithItsSongSnoozesAndStopsToTheFollowUpPage() {
        Application context = RuntimeEnvironment.getApplication();
        Intent fired = scheduledAlarm(context);
        // The alarm manager targets the receiver, which ring skips by calling the job service
        // itself.
        assertEquals(AlarmIntentReceiver.class.getName(), fired.getComponent().getClassName());

        AlarmScreenActivity screen = ring(context, fired);
        // Takes the last player created, since earlier players may come from this ring or a
        // previous one.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(SONG), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // Clears the daily alarm first, so the next scheduled alarm read after the click is the
        // snooze and not the daily ring.
        AlarmManagerHelper.cancelAllAlarms(context);
        screen.findViewById(R.id.alarm_snooze_button).performClick();
        ShadowAlarmManager.ScheduledAlarm snooze = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(snooze);
        // The snooze is told apart by its snoozeType extra, which reads false when absent.
        assertTrue(shadowOf(snooze.operation).getSavedIntent().getBooleanExtra("snoozeType", false));
        assertTrue(screen.isFinishing());

        // Firing the same intent again stands for the snoozed alarm going off, and it brings a new
        // screen and a new player.
        screen = ring(context, fired);
        player = players.get(players.size() - 1);
        SeekBarUnLock slider = (SeekBarUnLock) screen.findViewById(R.id.seebar_layout);
        // setProgress alone does not call the stop-tracking callback, so a finished drag to the
        // end is simulated by calling onStopTrackingTouch on the slider itself.
        slider.setProgress(slider.getMax());
        slider.onStopTrackingTouch(slider);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        // Asks the screen's shadow, not the application's, for the page the screen opened after
        // the stop.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlarmScreenReleaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AlarmScreenReleaseActivity.actionShowWebView, next.getAction());
    }

    @Test
    public void anAlarmWithoutASongRingsTheFallbackToneWhenTheDeviceHasNoAlarmTone() {
        Application context = RuntimeEnvironment.getApplication();
        // Without leave to change system settings the app picks no tone, and the device has none set.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Registers the default alarm URI with the player shadow so the fallback can be played;
        // the check below requires the player's source to be this URI.
        Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, fallback), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Replaces the intent's alarmUrl extra with an empty one, while the stored alarm keeps its
        // song in the database.
        Intent fired = scheduledAlarm(context).putExtra("alarmUrl", "");

        ring(context, fired);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(context, fallback), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void anAlarmRungInSilentModeGivesTheAlarmVolumeBackWhenStopped() {
        Application context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is set before silent mode, so the test can later check that exactly this level
        // comes back.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        // Follows the same path as ring, but keeps the controller so the screen can be taken
        // through the rest of its lifecycle.
        Robolectric.buildService(AlarmIntentService.class).create().get().onHandleWork(scheduledAlarm(context));
        ActivityController<AlarmScreenActivity> screen = Robolectric.buildActivity(AlarmScreenActivity.class,
                shadowOf(context).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBarUnLock slider = (SeekBarUnLock) screen.get().findViewById(R.id.seebar_layout);
        slider.setProgress(slider.getMax());
        slider.onStopTrackingTouch(slider);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        // The volume is read only after pause, stop and destroy, so a restore done in any of those
        // steps passes.
        screen.pause().stop().destroy();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
