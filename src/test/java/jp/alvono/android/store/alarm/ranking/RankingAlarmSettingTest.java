/*
 * Robolectric tests of ranking alarms that either insert alarms through AlarmDatabaseHelper or
 * drive SettingsActivity's ranking list and detail fragments, then read what the shadow
 * AlarmManager holds. setUp drops the helper's cached instance and registers a ConnectionService
 * binder, so each test starts with its own database helper and a bindable service. The store
 * server is started once per class, and the chart-alarm test logs in against it before opening the
 * settings screen. settle() is called after every step that may hand work to another thread, so
 * results posted back to the main looper have run before anything is asserted.
 */
package jp.alvono.android.store.alarm.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CompoundButton;
import android.widget.ListView;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.SettingsActivity;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingDetailFragment;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingListFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;
import standin.store.StoreServer;

/** A ranking alarm the store offers (its J-POP chart alarm) is set for a time, saved and scheduled; its list switch turns it off. */
@RunWith(RobolectricTestRunner.class)
public class RankingAlarmSettingTest {

    /**
     * The test application, passed to every database, scheduling and activity call.
     */
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test in the class; the chart-alarm test needs it for its login.
        StoreServer.start();
    }

    @Before
    public void setUp() {
        // Without this reset, getInstance(app) could hand back the helper cached by an earlier
        // test, bound to that test's application.
        AlarmDatabaseHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
        // A bindService call with an equal intent, action included, is answered by the binder
        // registered on the next line.
        Intent bind = new Intent(app, ConnectionService.class).setAction("jp.alvono.android.store.service.ConnectionService.BIND");
        // The binder comes from a ConnectionService built and created by Robolectric, so binding
        // connects without a real service start.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(bind));
    }

    /**
     * Alternates draining the main looper with 50 ms sleeps ten times (about 500 ms), giving
     * background threads time to post back; the last idle runs whatever they posted during the
     * final sleep.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first attached fragment of the given type, so a missing screen fails here with
     * the type's name instead of a NullPointerException later.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Turning a ranking alarm off leaves the plain alarm whose number equals its id scheduled. */
    @Test
    public void turningARankingAlarmOffKeepsThePlainAlarmWithTheSameNumber() {
        // Plain alarm, row 1, enabled every day at 23:59.
        Alarm plain = new Alarm();
        plain.rowId = 1;
        plain.hour = 23;
        plain.minute = 59;
        plain.enabled = true;
        plain.repeatType = RepeatType.RepeatEveryDay;
        AlarmDatabaseHelper.getInstance(app).insertAlarm(plain);
        // Schedules the plain alarms first, so exactly one alarm is registered before the ranking
        // change.
        AlarmManagerHelper.scheduleAllAlarms(app, false, true);
        Alarm ranking = new Alarm();
        ranking.rowId = 2;
        // The ranking alarm's alarmId is 1, the same number as the plain alarm's rowId, and it is
        // disabled.
        ranking.alarmId = 1;
        ranking.repeatType = RepeatType.RepeatEveryDay;
        ranking.enabled = false;
        AlarmDatabaseHelper.getInstance(app).insertAlarm(ranking);

        // Rescheduling after this disabled ranking alarm's change must cancel only ranking alarms.
        AlarmManagerHelper.scheduleRankingAlarmsAfterChange(app, ranking, false, false);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // One alarm is left, and its "id" extra of 1 shows it is the plain alarm.
        assertEquals(1, scheduled.size());
        assertEquals(1, shadowOf(scheduled.get(0).operation).getSavedIntent().getLongExtra("id", -1));
    }

    @Test
    public void theStoresChartAlarmIsSetForATimeSavedAndScheduled() throws Exception {
        // the splash's login (the splash sets the device info up first) brings the store's settings,
        // with the ranking alarms the store offers
        DeviceInfo.createInstance(app);
        // Login must succeed before the store's settings, and with them the offered ranking
        // alarms, can arrive.
        assertEquals(LoginHelper.LoginResult.SUCCESS, new LoginHelper(app).login());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Polls up to 40 settle rounds (about 20 seconds) and stops as soon as
        // key_update_setting_time has been written.
        for (int i = 0; i < 40 && !prefs.contains("key_update_setting_time"); i++) {
            settle();
        }

        // Opens settings with the "from_ranking_store" action; the steps below expect the ranking
        // list fragment on screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).setAction("from_ranking_store")).setup().get();
        settle();
        ListView list = fragment(settings, AlarmRankingListFragment.class).getListView();
        // Adapter counts include header and footer views, so they are subtracted to get the single
        // offered alarm.
        assertEquals(1, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Adapter positions include the header views, so the first data row comes right after
        // them.
        int row = list.getHeaderViewsCount();
        assertEquals("J-POP chart alarm", ((Alarm) list.getAdapter().getItem(row)).title);
        // Clicking the row's view opens the detail fragment looked up below.
        list.getAdapter().getView(row, null, list).performClick();
        settle();

        AlarmRankingDetailFragment detail = fragment(settings, AlarmRankingDetailFragment.class);
        // The time row opens a picker dialog, which is then taken as the latest dialog shown.
        detail.getListView().findViewById(R.id.alarmTimeLockLayout).performClick();
        // (an every-day alarm is registered for today only while its time is still ahead)
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.alarm_numberPicker_hour)).setValue(23);
        ((NumberPicker) picker.findViewById(R.id.alarm_numberPicker_minute)).setValue(59);
        // The settingsDialog view confirms the picked 23:59, and saveAlarm then stores the alarm.
        picker.findViewById(R.id.settingsDialog).performClick();
        settings.findViewById(R.id.saveAlarm).performClick();
        settle();

        // Reads the ranking alarm with id 1, the one just saved.
        Alarm saved = AlarmDatabaseHelper.getInstance(app).getAlarmFlavor(1);
        assertTrue(saved.enabled);
        assertEquals(23, saved.hour);
        assertEquals(59, saved.minute);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Exactly one alarm is registered, aimed at AlarmRankingIntentReceiver and carrying the
        // hour 23 and a name.
        assertEquals(1, scheduled.size());
        Intent fires = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(AlarmRankingIntentReceiver.class.getName(), fires.getComponent().getClassName());
        assertEquals(23, fires.getIntExtra("alarm_ranking_timeHour", -1));
        assertNotNull(fires.getStringExtra("alarm_ranking_name"));

        // back on the list, its switch turns the alarm off again
        list = fragment(settings, AlarmRankingListFragment.class).getListView();
        ((CompoundButton) list.getAdapter().getView(row, null, list).findViewById(R.id.alarm_item_toggle)).setChecked(false);
        // Lets the toggle's handling finish before checking that the alarm is disabled and
        // unscheduled.
        settle();
        assertFalse(AlarmDatabaseHelper.getInstance(app).getAlarmFlavor(1).enabled);
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    /** Switching off a listed ranking alarm that is gone from the store leaves the other ranking alarms scheduled. */
    @Test
    public void switchingOffARankingAlarmGoneFromTheStoreLeavesTheOthersScheduled() throws Exception {
        // Two minutes from now keeps the every-day time ahead of the clock; at 23:59 it wraps to
        // 00:01, which still repeats daily.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        // Inserts two enabled ranking alarms, ids 1 and 2, with rowId equal to alarmId.
        for (int id = 1; id <= 2; id++) {
            Alarm ranking = new Alarm();
            ranking.rowId = id;
            ranking.alarmId = id;
            ranking.hour = soon.get(Calendar.HOUR_OF_DAY);
            ranking.minute = soon.get(Calendar.MINUTE);
            ranking.enabled = true;
            ranking.repeatType = RepeatType.RepeatEveryDay;
            AlarmDatabaseHelper.getInstance(app).insertAlarm(ranking);
        }
        // The activity opens while both alarms exist, so the list shows two rows.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).setAction("from_ranking_store")).setup().get();
        settle();
        ListView list = fragment(settings, AlarmRankingListFragment.class).getListView();
        // Alarm 2 is deleted after the list has loaded, so its row stays on screen while the
        // database no longer has it; rescheduling then registers only alarm 1.
        AlarmDatabaseHelper.getInstance(app).deleteAlarmFlavor(2);
        AlarmManagerHelper.scheduleAllRankingAlarms(app, false, true);

        // The second data row after the headers, checked on the next line to be alarm 2.
        int row = list.getHeaderViewsCount() + 1;
        assertEquals(2, ((Alarm) list.getAdapter().getItem(row)).alarmId);
        ((CompoundButton) list.getAdapter().getView(row, null, list).findViewById(R.id.alarm_item_toggle)).setChecked(false);
        settle();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // The remaining alarm's "alarm_ranking_id" extra is 1, so switching off the missing alarm
        // left alarm 1 scheduled.
        assertEquals(1, scheduled.size());
        assertEquals(1, shadowOf(scheduled.get(0).operation).getSavedIntent().getLongExtra("alarm_ranking_id", -1));
    }
}
