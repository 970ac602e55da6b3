/*
 * Exercises the alarm settings screens through their fragments and dialogs. show hosts a fragment
 * in a BaseActivity, edit opens the editor dialog over the alarm list, and
 * storeTwoEveryDayAlarmsDueSoon seeds the store. Tests press the dialogs' buttons, then read the
 * results back from the database helper, the alarm manager shadow and the list adapters. They
 * cover the run time default, the 100-character message cap, weekday repeats, toggling off a
 * deleted alarm, saving beside other alarms and three ways to close the editor. setUp clears the
 * database helper's static instance and maps the connection service binding before any screen is
 * built.
 */
package jp.alvono.android.store.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.dialog.alarm.AlarmDetailDialogFragment;
import jp.alvono.android.store.dialog.alarm.AlarmDetailFromDialogFragment;
import jp.alvono.android.store.dialog.alarm.AlarmListDialogFragment;
import jp.alvono.android.store.fragment.alarm.AlarmDetailFragment;
import jp.alvono.android.store.fragment.alarm.AlarmListFragment;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.util.RepeatUtil;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;

/** An alarm set on its detail screen for weekdays with a chosen song is saved, scheduled and listed. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingTest {

    private Application context;

    @Before
    public void setUp() {
        AlarmDatabaseHelper.instance = null;
        context = RuntimeEnvironment.getApplication();
        // Pairs the binding intent with the binder from a directly built service, so a screen's
        // bind request gets a binder without a service being started.
        Intent bind = new Intent(context, ConnectionService.class).setAction("jp.alvono.android.store.service.ConnectionService.BIND");
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(bind));
    }

    /** The settings screen's frame (SettingsActivity, not yet in the build): the base layout, then the fragment. */
    private BaseActivity show(android.support.v4.app.Fragment fragment) throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // applyOrientation is invoked by reflection with access forced on, and it runs before
        // showFragment because the fragment goes into the layout it sets.
        Method layout = BaseActivity.class.getDeclaredMethod("applyOrientation");
        layout.setAccessible(true);
        layout.invoke(activity);
        activity.showFragment(fragment);
        // Runs the posted fragment transaction so the fragment's views exist when show returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** An alarm set from the player keeps its run time when the run time dialog is confirmed as it opened. */
    @Test
    public void anAlarmFromThePlayerKeepsItsRunTimeWhenTheDialogIsConfirmedUntouched() throws Exception {
        MediaParcelable song = new MediaParcelable();
        song.setTitle("Morning Song");
        song.setTrackId("T1");
        song.setFilePath("/sdcard/Music/morning.mp3");
        AlarmDetailFromDialogFragment detail = AlarmDetailFromDialogFragment.newInstance(-1, song);
        BaseActivity activity = show(detail);

        // Opens the run time dialog and presses its settingsDialog button straight away, leaving
        // the value as the dialog opened with it.
        detail.onOptionSelected(RepeatUtil.AlarmSetting.AlarmRunTime);
        ShadowDialog.getLatestDialog().findViewById(R.id.settingsDialog).performClick();
        activity.findViewById(R.id.saveAlarm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Alarm alarm = AlarmDatabaseHelper.getInstance(context).getAlarms().get(0);
        // The stored status with the suffix appended must equal the first runtime_distance entry.
        assertEquals(context.getResources().getStringArray(R.array.runtime_distance)[0], alarm.status + "分");
    }

    @Test
    public void aMessageLongerThanAHundredCharactersIsCutToTheFirstHundred() throws Exception {
        BaseActivity activity = show(AlarmDetailFragment.newInstance(new MediaParcelable(), 0, -1, null));
        EditText message = (EditText) activity.findViewById(R.id.alarm_msg);
        // Builds 150 copies of 'a': a new char array is filled with '\0', and replace turns each
        // one into 'a'.
        String typed = new String(new char[150]).replace('\0', 'a');
        message.setText(typed);
        // The field keeps the first 100 characters and drops the other 50.
        assertEquals(typed.substring(0, 100), message.getText().toString());
    }

    @Test
    public void aWeekdayAlarmWithASongIsSavedScheduledAndListed() throws Exception {
        MediaParcelable song = new MediaParcelable();
        song.setTitle("Morning Song");
        song.setFilePath("/sdcard/Music/morning.mp3");
        AlarmDetailFragment detail = AlarmDetailFragment.newInstance(song, 0, -1, null);
        BaseActivity activity = show(detail);

        // the repeat dialog: "select days", then Monday and Friday (positions run Monday 0 to Sunday 6)
        detail.onRepeatSelected(context.getString(R.string.radio_repeat_day_select), RepeatUtil.AlarmSetting.Repeat);
        detail.onDaySelected(0, true);
        detail.onDaySelected(4, true);
        // Presses the repeat dialog's confirm button before save is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.settingsDialog).performClick();
        activity.findViewById(R.id.saveAlarm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Alarm> saved = AlarmDatabaseHelper.getInstance(context).getAlarms();
        assertEquals(1, saved.size());
        Alarm alarm = saved.get(0);
        assertEquals("/sdcard/Music/morning.mp3", alarm.label);
        assertTrue(alarm.enabled);
        assertEquals(RepeatType.RepeatSelectDay, alarm.repeatType);
        // Stored weekdays count Monday as 1, so dialog positions 0 and 4 read back as 1 and 5, and
        // 3, Wednesday, stays unset.
        assertTrue(alarm.isWeekdaySelected(1));
        assertTrue(alarm.isWeekdaySelected(5));
        assertFalse(alarm.isWeekdaySelected(3));

        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(scheduled);
        // The fired intent's id extra must carry the saved row id; -1 is the default returned when
        // the extra is missing.
        assertEquals(alarm.rowId, shadowOf(scheduled.operation).getSavedIntent().getLongExtra("id", -1));

        AlarmListFragment list = new AlarmListFragment();
        show(list);
        ListView rows = list.getListView();
        // Header and footer rows are taken off the adapter count, which leaves the one alarm row.
        assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        // The first data row sits right after the headers.
        assertEquals(alarm.rowId, ((Alarm) rows.getAdapter().getItem(rows.getHeaderViewsCount())).rowId);
    }

    /** Stores alarms 1 and 2, enabled, every day, two minutes from now. */
    private void storeTwoEveryDayAlarmsDueSoon() {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        // Ids 1 and 2 get the same time, two minutes ahead, so it is still in the future when
        // scheduled.
        for (long id = 1; id <= 2; id++) {
            Alarm alarm = new Alarm();
            alarm.rowId = id;
            alarm.title = "Alarm " + id;
            alarm.hour = soon.get(Calendar.HOUR_OF_DAY);
            alarm.minute = soon.get(Calendar.MINUTE);
            alarm.enabled = true;
            alarm.repeatType = RepeatType.RepeatEveryDay;
            AlarmDatabaseHelper.getInstance(context).insertAlarm(alarm);
        }
    }

    /** Switching off a listed alarm that is gone from the store, in the settings list or the player's, leaves the others scheduled. */
    @Test
    public void switchingOffAnAlarmGoneFromTheStoreLeavesTheOthersScheduled() throws Exception {
        storeTwoEveryDayAlarmsDueSoon();
        AlarmListFragment list = new AlarmListFragment();
        BaseActivity activity = show(list);
        MediaParcelable song = new MediaParcelable();
        song.setTitle("Morning Song");
        AlarmListDialogFragment dialog = AlarmListDialogFragment.newInstance(song);
        // The player's list dialog is shown beside the settings list, so both lists hold rows
        // loaded while alarm 2 still existed.
        dialog.show(activity.getSupportFragmentManager(), "alarms");
        shadowOf(Looper.getMainLooper()).idle();
        // Alarm 2 leaves the store only after both lists were filled, so each list still shows its
        // row.
        AlarmDatabaseHelper.getInstance(context).deleteAlarm(2);

        for (ListView rows : new ListView[] {list.getListView(), (ListView) dialog.getDialog().findViewById(android.R.id.list)}) {
            // Rescheduling at the start of each pass makes the second list start again from the
            // store, not from what the first toggle left behind.
            AlarmManagerHelper.scheduleAllAlarms(context, false, true);
            // Takes the second data row after the headers; rows run in id order, 1 then 2, as the
            // next check demands.
            int row = rows.getHeaderViewsCount() + 1;
            assertEquals(2, ((Alarm) rows.getAdapter().getItem(row)).rowId);
            ((CompoundButton) rows.getAdapter().getView(row, null, rows).findViewById(R.id.alarm_item_toggle)).setChecked(false);
            List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
            // Only alarm 1 may be left scheduled: exactly one entry, with id extra 1.
            assertEquals(1, scheduled.size());
            assertEquals(1, shadowOf(scheduled.get(0).operation).getSavedIntent().getLongExtra("id", -1));
        }
    }

    /** The alarm editor dialog on an alarm of the store (-1: a new alarm), shown over the settings' alarm list. */
    private AlarmDetailDialogFragment edit(long id) throws Exception {
        BaseActivity activity = show(new AlarmListFragment());
        AlarmDetailDialogFragment detail = new AlarmDetailDialogFragment();
        Bundle args = new Bundle();
        args.putLong("alarm_detail_id_dialog", id);
        detail.setArguments(args);
        detail.show(activity.getSupportFragmentManager(), "detail");
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /** Saving an alarm in the editor dialog leaves the other alarms scheduled. */
    @Test
    public void savingAnAlarmInTheEditorLeavesTheOthersScheduled() throws Exception {
        storeTwoEveryDayAlarmsDueSoon();
        // Both alarms are scheduled before the editor opens, so two entries afterwards mean saving
        // alarm 1 removed neither.
        AlarmManagerHelper.scheduleAllAlarms(context, false, false);
        // Saves alarm 1 with no changes made.
        edit(1).getDialog().findViewById(R.id.saveAlarm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    /** A new alarm saved in the editor dialog after an earlier one was deleted is stored beside the others. */
    @Test
    public void aNewAlarmSavedAfterADeletionIsStoredBesideTheOthers() throws Exception {
        // Three new alarms are saved, and row 1 is deleted before the third, so 2 saved, 1 deleted
        // and 1 more saved leaves 2 stored. The deletion assumes the first save got row id 1.
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                AlarmDatabaseHelper.getInstance(context).deleteAlarm(1);
            }
            edit(-1).getDialog().findViewById(R.id.saveAlarm).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, AlarmDatabaseHelper.getInstance(context).getAlarms().size());
    }

    /** A new alarm's editor dialog closes by cancel, by its close button and by back, with no option opened before. */
    @Test
    public void aNewAlarmsEditorClosesByCancelCloseAndBack() throws Exception {
        // way 0 presses cancelAlarm, way 1 presses btn_close and way 2 sends a back key down
        // event.
        for (int way = 0; way < 3; way++) {
            // The dialog is kept before closing, so isShowing is asked of that same dialog; each
            // pass opens a fresh editor for a new alarm.
            android.app.Dialog dialog = edit(-1).getDialog();
            if (way < 2) {
                dialog.findViewById(way == 0 ? R.id.cancelAlarm : R.id.btn_close).performClick();
            } else {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
    }
}
