/*
 * Checks two scheduling edge cases of AlarmManagerHelper.scheduleAllAlarms against the alarm
 * manager shadow. A one-off alarm stored for today at the current minute has already been reached,
 * so it is scheduled for tomorrow and its stored date moves with it. With an empty store, neither
 * alarm kind schedules anything. setUp clears the database helper's static instance so each test
 * starts from its own store.
 */
package jp.alvono.android.store.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.alvono.android.store.util.RepeatUtil.RepeatType;

/** Past and empty settings: a one-off alarm whose time has passed today moves to tomorrow; no alarms schedule nothing. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulingRulesTest {

    private Application context;

    @Before
    public void setUp() {
        AlarmDatabaseHelper.instance = null;
        context = RuntimeEnvironment.getApplication();
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void aOneOffAlarmWhoseTimeHasPassedTodayRingsTomorrow() {
        Calendar now = Calendar.getInstance();
        // Dates are compared as day strings, so the trigger's time of day does not matter, only
        // that it falls on tomorrow.
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        Alarm alarm = new Alarm();
        alarm.rowId = 4;
        // The current hour and minute are at or before now, so the one-off time counts as passed
        // for today.
        alarm.hour = now.get(Calendar.HOUR_OF_DAY);
        alarm.minute = now.get(Calendar.MINUTE);
        alarm.enabled = true;
        alarm.repeatType = RepeatType.None;
        alarm.date = day.format(now.getTime());
        AlarmDatabaseHelper.getInstance(context).insertAlarm(alarm);

        AlarmManagerHelper.scheduleAllAlarms(context, false, true);

        // Cloned so that now stays unchanged; for example, 31/01/2024 plus one day gives
        // 01/02/2024, because Calendar rolls into the next month.
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager().getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.getTriggerAtMs());
        assertEquals(day.format(tomorrow.getTime()), day.format(at.getTime()));
        // The stored row, read back by id 4, must carry the new date as well.
        assertEquals(day.format(tomorrow.getTime()), AlarmDatabaseHelper.getInstance(context).getAlarm(4).date);
    }

    @Test
    public void withNoSavedAlarmsNothingIsScheduled() {
        AlarmManagerHelper.scheduleAllAlarms(context, false, true);
        // Ranking alarms go through the same alarm manager, so a null result means neither call
        // scheduled anything.
        AlarmManagerHelper.scheduleAllRankingAlarms(context, false, true);
        assertNull(alarmManager().getNextScheduledAlarm());
    }
}
