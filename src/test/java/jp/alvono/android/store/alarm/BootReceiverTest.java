/*
 * Checks that the manifest receivers put saved alarms back into AlarmManager. Each test inserts an
 * every-day alarm into a fresh database, sends a broadcast and reads the next alarm from the
 * shadow AlarmManager. deliver routes broadcasts through the manifest's filters, while the
 * negative case calls BootReceiver directly.
 */
package jp.alvono.android.store.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.alvono.android.store.util.RepeatUtil.RepeatType;

/** After boot, an app update or a clock change the saved alarms are registered again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BootReceiverTest {

    @Before
    public void freshDatabase() {
        // Cleared before each test so a helper from an earlier test is not reused.
        AlarmDatabaseHelper.instance = null;
    }

    private static Alarm weekdayAlarm(long id) {
        Alarm alarm = new Alarm();
        alarm.rowId = id;
        alarm.title = "Morning";
        alarm.hour = 7;
        alarm.minute = 30;
        alarm.enabled = true;
        alarm.repeating = true;
        alarm.repeatType = RepeatType.RepeatSelectDay;
        // All seven days are selected, so a next ring exists whatever today is.
        for (int day = 0; day < 7; day++) {
            alarm.setWeekdaySelected(day, true);
        }
        return alarm;
    }

    private static ShadowAlarmManager.ScheduledAlarm next(Context context) {
        // Earliest alarm the shadow AlarmManager holds, or null when none is set.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /**
     * Hands a system broadcast to each receiver whose manifest filter takes it, as the system does
     * (Robolectric's own sendBroadcast drops the filters' data schemes).
     */
    private static void deliver(Context context, Intent broadcast) throws Exception {
        // Makes one new receiver per match through its no-argument constructor, found from the
        // class name in the manifest.
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(context, broadcast);
        }
    }

    @Test
    public void bootUpdateAndClockChangesScheduleTheSavedAlarmsAgain() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AlarmDatabaseHelper.getInstance(context).insertAlarm(weekdayAlarm(5));

        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // Cleared first, so any alarm scheduled afterwards can only come from this broadcast.
            AlarmManagerHelper.cancelAllAlarms(context);
            assertNull(next(context));
            Intent broadcast = new Intent(action);
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // Only this action carries data: a package URI naming this app, as the system
                // sends it.
                broadcast.setData(Uri.parse("package:" + context.getPackageName()));
            }
            deliver(context, broadcast);
            ShadowAlarmManager.ScheduledAlarm scheduled = next(context);
            // The action is the failure message, naming the broadcast that scheduled nothing.
            assertNotNull(action, scheduled);
            Intent fired = shadowOf(scheduled.operation).getSavedIntent();
            assertEquals(AlarmIntentReceiver.class.getName(), fired.getComponent().getClassName());
            // The fired intent must carry row id 5; getLongExtra returns -1 when the extra is
            // missing.
            assertEquals(5L, fired.getLongExtra("id", -1));
        }
    }

    @Test
    public void otherBroadcastsScheduleNothing() {
        Application context = RuntimeEnvironment.getApplication();
        AlarmDatabaseHelper.getInstance(context).insertAlarm(weekdayAlarm(6));
        // Handed straight to BootReceiver, so it is the receiver itself that ignores SCREEN_ON.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(next(context));
    }
}
