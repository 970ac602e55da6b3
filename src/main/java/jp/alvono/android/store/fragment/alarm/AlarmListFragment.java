/*
 * Lists stored alarms under two header views and a non-selectable footer, and routes taps and
 * on/off toggles. onViewCreated clears one saved preference, deletes all alarm terms in the
 * database, loads the alarms and builds the adapter. onResume reloads them while
 * AlarmScreenFragment's static flag is set. A row tap or the new-alarm header opens
 * AlarmDetailFragment; a toggle rewrites the stored alarm, reschedules alarms and may cancel the
 * notification. setPagerListener must be called before those screens open, because the listener is
 * passed on to them.
 */
package jp.alvono.android.store.fragment.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter2.AlarmListAdapter;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.alarm.AlarmListHeaderView;
import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.fragment.BaseListFragment;
import jp.alvono.android.store.fragment.SettingsFragment;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil;

public class AlarmListFragment extends BaseListFragment implements AdapterView.OnItemClickListener,
    AlarmListAdapter.AlarmItemListener, AlarmListHeaderView.OnNewAlarmListener {

  /**
   * Also used as the screen name sent to analytics in onStart.
   */
  public static final String TAG = AlarmListFragment.class.getSimpleName();

  private Activity activity;

  /**
   * Application context taken in onAttach and nulled in onDestroy, so getTitle only works between
   * those two calls.
   */
  private Context context;

  private SoundPager.PagerListener pagerListener;

  private AlarmDatabaseHelper alarmStore;

  private AlarmListAdapter adapter;

  private AlarmListHeaderView headerView;

  /**
   * The list handed to the adapter at creation; onResume replaces this field and refills the
   * adapter from the new list.
   */
  private List<Alarm> alarms;

  private View footerView;
  private View commonHeaderView;

  @Override
  public String getTitle() {
    return context.getString(R.string.fragment_alarm_title);
  }

  @Override
  public boolean hasTitle() {
    return false;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
    context = activity.getApplicationContext();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Header and footer are only inflated here; they are attached to the list in onViewCreated.
    footerView = inflater.inflate(R.layout.alarm_msg_row, null);
    commonHeaderView = inflater.inflate(R.layout.activity_alarm_list_com_header, null);
    TextView headerTitle = (TextView) commonHeaderView.findViewById(R.id.com_header_title);
    headerTitle.setText(R.string.alarm_header_title);
    return inflater.inflate(R.layout.activity_alarm_list, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getListView().setDivider(new ColorDrawable(context.getResources().getColor(R.color.settings_item_summary)));
    getListView().setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.minimum_px));
    getListView().setHeaderDividersEnabled(true);
    getListView().setFooterDividersEnabled(false);
    getListView().setOverscrollFooter(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
    // An empty StateListDrawable as selector means pressed rows show no highlight.
    getListView().setSelector(new StateListDrawable());
    getListView().setOnItemClickListener(this);
    // Passing null removes any context-menu listener, so long-pressing a row opens no menu.
    getListView().setOnCreateContextMenuListener(null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getListView().setFocusable(false);
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    Editor editor = pref.edit();
    // Removes any alarm id saved under this key each time the view is built; commit writes it
    // synchronously before the alarms are loaded.
    editor.remove("alarm_detail_alarm_id").commit();
    alarmStore = AlarmDatabaseHelper.getInstance(activity);
    // All alarm terms are deleted before the alarm list is read.
    alarmStore.deleteAllAlarmTerms();
    alarms = alarmStore.getAlarms();

    // A null result becomes an empty list, so the adapter and later clear/addAll calls always have
    // a list.
    if (alarms == null) {
      alarms = new ArrayList<Alarm>();
    }
    adapter = new AlarmListAdapter(activity, R.layout.alarm_list_item, alarms, this);
    final ListView list = getListView();
    headerView = new AlarmListHeaderView(getActivity(), this);
    // alarms header
    list.addFooterView(footerView, null, false);
    list.addHeaderView(commonHeaderView, null, true);
    // The common header comes first and the new-alarm header second, so adapter rows start at list
    // position 2.
    list.addHeaderView(headerView, null, true);
    list.setAdapter(adapter);
  }

  @Override
  public void onAlarmItemClick(long alarmId) {
    AlarmDetailFragment fragment = new AlarmDetailFragment();

    fragment.setAlarmId(alarmId);
    fragment.setPagerListener(pagerListener);
    // The detail fragment receives this fragment's pager listener, which stays null unless
    // setPagerListener was called.
    addFragment(fragment);
  }

  @Override
  public void onStart() {
    super.onStart();
    AnalyticsTracker.getInstance().trackScreen(TAG);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The flag is not reset here, so every resume reloads the list for as long as it stays true.
    if (AlarmScreenFragment.alarmListChanged) {

      // Clears before reloading; if the store returns null the list is left empty instead of
      // keeping stale rows.
      adapter.clear();
      alarms = alarmStore.getAlarms();
      if (alarms != null) {
        adapter.addAll(alarms);
      }
    }

  }

  @Override
  public void onDestroyView() {
    // getListView can throw when the list view is not available, so errors are ignored and
    // super.onDestroyView still runs.
    try {
      if (getListView() != null) {
        getListView().setAdapter(null);
      }
    } catch (Exception e) {
    }
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    adapter = null;
    context = null;
    PermissionController.dismissBatteryOptimizationDialog();
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
  }

  @Override
  public void onToggleChanged(long alarmId, boolean isOn, int pos) {
    if (isOn) {
      AnalyticsTracker.getInstance().trackEvent("Alarm", "Setting_Normal", "on", 0);
    }
    Alarm alarm = alarmStore.getAlarm(alarmId);
    if (alarm != null) {
      AlarmManagerHelper.cancelAllAlarms(activity);
      if (alarm.vibrate) {
        AdvertisingHelper.cancelAlarmNotification(alarm.rowId, getActivity());
      }
      alarm.enabled = isOn;
      alarm.positionIndex = -1;
      alarm.alarmIndex = -1;
      alarm.rowIndex = -1;
      // updating name
      Calendar calendar = Calendar.getInstance();
      // Calendar.MONTH counts from 0, hence the +1. Day 5 of the third month gives 05/03/ followed
      // by the year.
      int month = calendar.get(Calendar.MONTH) + 1;
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      int year = calendar.get(Calendar.YEAR);
      String dayString = (day < 10) ? "0" + day : day + "";
      String monthString = (month < 10) ? "0" + month : month + "";
      String name = dayString + "/" + monthString + "/" + year;
      alarm.name = name;
      setRepeatType(alarm);
      alarmStore.updateAlarm(alarm);
      AlarmManagerHelper.updateAlarmsAfterChange(getActivity(), true, alarm);
    }
    // On switch-off, notifications are cancelled only when this alarm's id is the one stored under
    // key_alarm_id_show_notification and the ranking key still holds its -1 default.
    if (!isOn) {
      if (PreferenceManager.getDefaultSharedPreferences(getActivity())
          .getLong("key_alarm_id_show_notification", -1L) == alarmId) {

        if (PreferenceManager.getDefaultSharedPreferences(getActivity())
            .getLong("key_alarm_rankig_id_show_notification", -1L) == -1L) {

          AlarmManagerHelper.cancelNotifications(getActivity());
        }
      }
    }
    // The adapter's own row object at pos is updated too, because the alarm read from the store is
    // a separate object.
    adapter.getAlarm(pos).enabled = isOn;
    adapter.notifyDataSetChanged();
  }

  /**
   * For None, stores today's date as dd/MM/yyyy. For every-day, marks weekdays 0 to 6 and sets
   * repeating. For the half-week case, marks weekdays 1 to 5 and sets repeating. The month cases
   * only reassign the value the alarm already has, and repeat types without a case leave the alarm
   * unchanged.
   */
  protected void setRepeatType(Alarm alarm) {
    switch (alarm.repeatType) {

      case None: {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        String dayString = (day < 10) ? "0" + day : day + "";
        String monthString = (month < 10) ? "0" + month : month + "";
        String date = dayString + "/" + monthString + "/" + year;
        alarm.date = date;
      }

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
      case RepeateBeginMonth:
        alarm.repeatType = RepeatUtil.RepeatType.RepeateBeginMonth;
        break;
      case RepeateEndMonth:
        alarm.repeatType = RepeatUtil.RepeatType.RepeateEndMonth;
        break;
      case RepeateHaflWeek:
        alarm.repeatType = RepeatUtil.RepeatType.RepeateHaflWeek;
        alarm.repeating = true;
        // Only weekdays 1 to 5 are set; 0 and 6 keep whatever selection they already had.
        alarm.setWeekdaySelected(1, true);
        alarm.setWeekdaySelected(2, true);
        alarm.setWeekdaySelected(3, true);
        alarm.setWeekdaySelected(4, true);
        alarm.setWeekdaySelected(5, true);
        break;

    }

  }

  public void setPagerListener(SoundPager.PagerListener pagerListener) {
    this.pagerListener = pagerListener;
  }

  @Override
  public void onNewAlarmClick() {
    // Uses the same path as a row tap, with -1 as the alarm id.
    onAlarmItemClick(-1);
  }

  public void openSettings() {
    // When the activity was started with the from_option extra set, the activity is closed instead
    // of showing settings on top.
    if (getActivity().getIntent().getBooleanExtra("from_option", false)) {
      getActivity().finish();
    } else {
      SettingsFragment fragment = new SettingsFragment();
      fragment.setSoundListener(pagerListener);
      addFragment(fragment);
    }

  }
}
