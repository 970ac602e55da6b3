/*
 * Shows a dialog that lists the stored alarms for one track, with a header button for a new alarm
 * and a close button. onCreateDialog reads the track from the arguments built by newInstance. It
 * loads the alarms from AlarmDatabaseHelper and hands the same list to AlarmListAdapter, which
 * calls back into onToggleChanged and onAlarmItemClick. A toggle rewrites the stored alarm and
 * reschedules it through AlarmManagerHelper. A click stores the alarm id in default shared
 * preferences and opens SettingsActivity. Use newInstance to create the fragment, so the track
 * argument exists before onCreateDialog reads its title.
 */
package jp.alvono.android.store.dialog.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.SettingsActivity;
import jp.alvono.android.store.adapter2.AlarmListAdapter;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.alarm.AlarmListHeaderView;
import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.analytics.AnalyticsTracker;

public class AlarmListDialogFragment extends BaseDialogFragment implements AlarmListAdapter.AlarmItemListener, AlarmListHeaderView.OnNewAlarmListener {
    public static final String TAG = AlarmListDialogFragment.class.getSimpleName();
    private AlarmDatabaseHelper alarmStore;
    private AlarmListAdapter adapter;
    private ListView alarmListView;
    private TextView titleText;
    private View footerView;
    private Button closeAlarmButton;

    private Button newAlarmButton;

    private Dialog dialog;

    /**
     * This is the list the adapter shows. It is replaced by an empty list when the store returns
     * null, so the adapter never receives null.
     */
    private List<Alarm> alarmItems;
    /**
     * This is the track taken from the arguments. Item clicks do nothing while it is null.
     */
    private MediaParcelable track;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * creating new instance of dialog fragment to display list of alarms
     *
     * @param track - The track.
     * @return new instance of dialog fragment
     */
    public static final AlarmListDialogFragment newInstance(MediaParcelable track) {
        // onCreateDialog reads this key back, so both places must change together.
        Bundle bundle = new Bundle();
        bundle.putParcelable("alarm_dialog_track", track);

        AlarmListDialogFragment fragment = new AlarmListDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialog = new Dialog(getActivity());
        // The title feature must be requested before setContentView, because the window throws if
        // features are requested after content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alarm_list);
        alarmListView = (ListView) dialog.findViewById(android.R.id.list);
        alarmListView.setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.settings_item_summary)));
        alarmListView.setDividerHeight(getActivity().getResources().getDimensionPixelSize(R.dimen.minimum_px));
        alarmListView.setHeaderDividersEnabled(true);
        alarmListView.setFooterDividersEnabled(false);
        alarmListView.setOverscrollFooter(new ColorDrawable(getActivity().getResources().getColor(
                R.color.transparent)));
        // An empty StateListDrawable is used as the selector, so rows show no press highlight.
        alarmListView.setSelector(new StateListDrawable());
        alarmListView.setOnCreateContextMenuListener(null);
        alarmListView.setFocusable(false);
        alarmStore = AlarmDatabaseHelper.getInstance(getActivity());
        alarmItems = alarmStore.getAlarms();
        if (alarmItems == null) {
            alarmItems = new ArrayList<Alarm>();
        }
        adapter = new AlarmListAdapter(getActivity(), R.layout.alarm_list_item, alarmItems, this);
        Bundle args = getArguments();
        if (args != null) {
            track = (MediaParcelable) args.getParcelable("alarm_dialog_track");

        }

        LayoutInflater inflate=LayoutInflater.from(getActivity());
        footerView=inflate.inflate(R.layout.alarm_msg_row,null);
        View headerBtn = inflate.inflate(R.layout.alarm_dialog_new_btn, null);
        newAlarmButton=(Button)headerBtn.findViewById(R.id.newAlarm);


        // Both footers are added as not selectable, so the message row and the trailing blank view
        // ignore clicks, while the header added below stays selectable. All header and footer
        // views are added before setAdapter, which older Android versions require.
        alarmListView.addFooterView(footerView, null, false);
        alarmListView.addFooterView(new View(getActivity()), null, false);
        alarmListView.addHeaderView(headerBtn, null, true);

        alarmListView.setAdapter(adapter);


        ((TextView) dialog.findViewById(R.id.text_title)).setText(R.string.fragment_alarm_title);
        // The title bar button dismisses through the fragment, while the closeAlarm button below
        // calls dismiss on the Dialog directly.
        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        titleText = (TextView) dialog.findViewById(R.id.option_player_title);
        titleText.setText(track.getTitle());
        closeAlarmButton = (Button) dialog.findViewById(R.id.closeAlarm);
        closeAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        newAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header button takes the same path as an item click, with -1 as the id.
                onNewAlarmClick();
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanteState) {

        return super.onCreateView(inflater, container, savedInstanteState);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        // Each time the dialog starts, the simple class name is reported as the screen name.
        tracker.trackScreen(AlarmListDialogFragment.TAG);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any battery optimization dialog shown by PermissionController when this view is
        // torn down.
        PermissionController.dismissBatteryOptimizationDialog();
    }

    @Override
    public void onToggleChanged(long alarmId, boolean isEnable, int position) {

        // The toggle is applied to the stored copy of the alarm only if the store still has one
        // for alarmId.
        Alarm alarmItem = alarmStore.getAlarm(alarmId);
        if (alarmItem != null) {
            // All scheduled alarms are cancelled first and rebuilt by updateAlarmsAfterChange once
            // the store is updated. Skipping either step would leave the system alarms out of step
            // with the database.
            AlarmManagerHelper.cancelAllAlarms(getActivity());
            if (alarmItem.vibrate)
                AdvertisingHelper.cancelAlarmNotification(alarmItem.rowId, getActivity());
            alarmItem.enabled = isEnable;
            // The three indices are reset to -1 before the alarm is saved.
            alarmItem.positionIndex = -1;
            alarmItem.alarmIndex = -1;
            alarmItem.rowIndex = -1;
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH counts from zero, hence the +1. Day and month get a leading zero
            // below 10, so day 5 of month 3 yields "05/03/" followed by the year.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int year = calendar.get(Calendar.YEAR);
            alarmItem.name = (day < 10 ? "0" + day : day) + "/" + (month < 10 ? "0" + month : month) + "/" + year;
            // Fills in the date or the weekday selection before the alarm is written to the store.
            applyRepeatType(alarmItem);

            alarmStore.updateAlarm(alarmItem);
            AlarmManagerHelper.updateAlarmsAfterChange(getActivity(), true, alarmItem);

        }

        // When disabling, notifications are cancelled only if the preference records this alarm id
        // as the one showing them. The default of -1 matches only an alarmId of -1.
        if(!isEnable) {
            long alarmIdWithNotification = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getLong("key_alarm_id_show_notification", -1);

            if (alarmIdWithNotification == alarmId) {
                AlarmManagerHelper.cancelNotifications(getActivity());
            }
        }
        // The adapter's item at position is updated even when the store had no alarm for alarmId,
        // so the row reflects the toggle either way.
        adapter
                .getAlarm(position).enabled = isEnable;
        adapter.notifyDataSetChanged();

    }

    /**
     * Sets alarm fields by repeat type. None stamps today's date as dd/MM/yyyy. RepeatEveryDay
     * selects weekday indices 0 to 6, and RepeateHaflWeek selects indices 1 to 5; both mark the
     * alarm as repeating. The two month types only reassign the same type. Weekday selections are
     * only ever added, never cleared.
     */
    protected void applyRepeatType(Alarm alarm) {

        RepeatUtil.RepeatType repeatedtype = alarm.repeatType;
        switch (repeatedtype) {

            case None:
                Calendar calendar = Calendar.getInstance();
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int year = calendar.get(Calendar.YEAR);
                alarm.date = (day < 10 ? ("0" + day) : day) + "/"
                        + (month < 10 ? ("0" + month) : month) + "/" + year;
                break;

            case RepeatEveryDay:
                alarm.repeatType = RepeatUtil.RepeatType.RepeatEveryDay;
                alarm.repeating = true;
                alarm.setWeekdaySelected(1, true);
                alarm.setWeekdaySelected(2, true);
                alarm.setWeekdaySelected(3, true);
                alarm.setWeekdaySelected(4, true);
                alarm.setWeekdaySelected(5, true);
                alarm.setWeekdaySelected(6, true);
                alarm.setWeekdaySelected(0, true);
                break;
            case RepeateHaflWeek:
                alarm.repeatType = RepeatUtil.RepeatType.RepeateHaflWeek;
                alarm.repeating = true;
                alarm.setWeekdaySelected(1, true);
                alarm.setWeekdaySelected(2, true);
                alarm.setWeekdaySelected(3, true);
                alarm.setWeekdaySelected(4, true);
                alarm.setWeekdaySelected(5, true);
                break;
            case RepeateBeginMonth:
                alarm.repeatType = RepeatUtil.RepeatType.RepeateBeginMonth;
                break;
            case RepeateEndMonth:
                alarm.repeatType = RepeatUtil.RepeatType.RepeateEndMonth;
                break;

        }
    }

    @Override
    public void onAlarmItemClick(long id) {
        // Without a track, nothing is saved and no screen is opened.
        if (track != null) {
            // commit writes synchronously, so the flag and the alarm id are stored before
            // SettingsActivity is started.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putBoolean("extras_select_alarm_detail", true).commit();

            Intent i = new Intent(getActivity(), SettingsActivity.class);
            // The capacity of 3 is only a sizing hint; a single entry is put in.
            Bundle bundle = new Bundle(3);
            bundle.putParcelable("from_option_player", track);
            i.setAction("from_option_player_action");

            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putLong("from_option_player_alarm_id", id).commit();
            i.putExtras(bundle);

            // The activity is started from the host activity, so any result goes to that activity
            // rather than to this fragment, which is dismissed right after.
            getActivity().startActivityForResult(i, 0);
            dismiss();
        }

    }

    @Override
    public void onNewAlarmClick() {
        // Runs the item click path with -1 as the id, so -1 is what gets stored under
        // "from_option_player_alarm_id".
        onAlarmItemClick(-1);
    }
}
