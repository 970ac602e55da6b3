/*
 * Runs a ranking alarm from scheduling to dismissal under Robolectric. An alarm set two minutes
 * ahead is scheduled, its fired intent is handed to AlarmRankingIntentService, and the ringing
 * screen built from the started intent must play the alarm's song through MediaPlayer. The
 * shadow's create listener records every MediaPlayer in players, so the test checks the newest
 * one. Sliding the unlock bar to its end must stop playback and open the store ranking. A second
 * test sends snooze intents while the keyguard is in restricted input mode and checks that the
 * lock flag reaches the ringing screen.
 */
package jp.alvono.android.store.alarm.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.alarm.AlarmScreenReleaseActivity;

import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;
import jp.alvono.android.store.widget.SeekBarUnLock;

/** A ranking alarm rings with the chart song it holds, and stopping it opens the store ranking. */
@RunWith(RobolectricTestRunner.class)
public class RankingAlarmRingingTest {

    /** The stand-in store's sample of the top J-POP single (T004). */
    private static final String CHART_SONG = "http://localhost:18080/files/sample/T004.wav";
    /**
     * Filled by the create listener in setUp, in creation order; the last entry is the player the
     * ringing screen made.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // Cleared before each test so a helper from an earlier test is not reused.
        AlarmDatabaseHelper.instance = null;
        Application context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, AlarmRankingScreenActivity.class);
        // The running-task list reports AlarmRankingScreenActivity as the top activity.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Intent bind = new Intent(context, ConnectionService.class).setAction("jp.alvono.android.store.service.ConnectionService.BIND");
        // Binding ConnectionService with this intent yields the binder of a real service created
        // here.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(bind));
        // Gives the song's data source a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and play it without a network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CHART_SONG), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    @Test
    public void theRankingAlarmRingsWithItsChartSongThenOpensTheRanking() {
        Application context = RuntimeEnvironment.getApplication();
        Alarm alarm = new Alarm();
        alarm.rowId = 8;
        alarm.alarmId = 1;
        alarm.title = "Chart";
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        // Hour and minute of now plus two minutes, so 23:59 gives 0:01; with RepeatEveryDay the
        // next ring is still two minutes away.
        alarm.hour = soon.get(Calendar.HOUR_OF_DAY);
        alarm.minute = soon.get(Calendar.MINUTE);
        alarm.enabled = true;
        alarm.status = 5;
        // label holds the song to play on ringing, and it is checked below against the player's
        // data source.
        alarm.label = CHART_SONG;
        alarm.repeatMode = 1;
        alarm.repeatType = RepeatType.RepeatEveryDay;
        AlarmDatabaseHelper.getInstance(context).insertAlarm(alarm);

        // Schedules every ranking alarm in the database; this alarm is the only one, so it must be
        // the next.
        AlarmManagerHelper.scheduleAllRankingAlarms(context, false, true);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(scheduled);
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlarmRankingIntentReceiver.class.getName(), fired.getComponent().getClassName());

        // The fired intent goes straight to the service's work method instead of through the
        // receiver.
        Robolectric.buildService(AlarmRankingIntentService.class).create().get().onHandleWork(fired);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(AlarmRankingScreenActivity.class.getName(), started.getComponent().getClassName());
        AlarmRankingScreenActivity screen = Robolectric.buildActivity(AlarmRankingScreenActivity.class, started).setup().get();
        // Idled so the screen's queued work runs and the player is playing before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(CHART_SONG), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        SeekBarUnLock slider = (SeekBarUnLock) screen.findViewById(R.id.seebar_layout);
        // Progress is set to max and then touch ends, as a full swipe would do; the screen reacts
        // in onStopTrackingTouch.
        slider.setProgress(slider.getMax());
        slider.onStopTrackingTouch(slider);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        // The next activity is read from the screen itself; getIntExtra returns -1 if the type
        // extra is missing, which fails the last check.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlarmScreenReleaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AlarmScreenReleaseActivity.actionShowStoreRanking, next.getAction());
        assertEquals(1, next.getIntExtra(AlarmScreenReleaseActivity.actionShowStoreRankingType, -1));
    }

    /** A snooze that comes due while the screen is locked tells the ringing screen so, from either service. */
    @Test
    public void aSnoozeThatRingsOnTheLockedScreenPassesTheLockToTheRingingScreen() {
        Application context = RuntimeEnvironment.getApplication();
        // Restricted input mode makes KeyguardManager report the screen as locked.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        AlarmRankingIntentService jobService = Robolectric.buildService(AlarmRankingIntentService.class).create().get();
        AlarmRankingService service = Robolectric.buildService(AlarmRankingService.class).create().get();
        // Pass 0 goes through the job service and pass 1 through the plain service, each with the
        // same kind of snooze intent.
        for (int i = 0; i < 2; i++) {
            Intent snooze = new Intent().putExtra("alarm_ranking_snoozeType", true)
                    .putExtra("alarm_ranking_snoozeDate", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(Calendar.getInstance().getTime()));
            if (i == 0) {
                jobService.onHandleWork(snooze);
            } else {
                // Flags 0 and start id 1, as for a first start.
                service.onStartCommand(snooze, 0, 1);
            }
            Intent started = shadowOf(context).getNextStartedActivity();
            assertEquals(AlarmRankingScreenActivity.class.getName(), started.getComponent().getClassName());
            // The lock flag is read with false as its default, so a missing extra fails.
            assertTrue(started.getBooleanExtra(AlarmRankingScreenActivity.appLockExtraKey, false));
        }
    }
}
