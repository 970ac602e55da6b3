/*
 * Lists ranking alarms from AlarmDatabaseHelper and lets the user switch them on or off or open a
 * detail screen. onViewCreated clears a stored rank id and the alarm terms, then loads the alarm
 * flavors into an AlarmListAdapter inside header and footer views made in onCreateView. A toggle
 * saves the alarm, cancels and reschedules ranking alarms through AlarmManagerHelper, and may
 * cancel notifications when switching off. On Android O and later, switching on may show a battery
 * optimization dialog, which onDestroy dismisses. onAlarmClick and onNewAlarmClick open
 * AlarmRankingDetailFragment with the stored pager callback.
 */
package jp.alvono.android.store.fragment.alarm.ranking;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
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
import jp.alvono.android.store.alarm.adapter.AlarmListAdapter;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.alarm.AlarmListHeaderView;
import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.fragment.BaseListFragment;
import jp.alvono.android.store.fragment.SettingsFragment;
import jp.alvono.android.store.fragment.alarm.SoundPager;
import jp.alvono.android.store.permission.PermissionController;

public class AlarmRankingListFragment extends BaseListFragment implements AdapterView.OnItemClickListener,
		AlarmListAdapter.AlarmListListener, AlarmListHeaderView.OnNewAlarmListener {
	public static final String className = AlarmRankingListFragment.class.getSimpleName();

	private Activity hostActivity;
	/**
	 * Taken from the host in onAttach and cleared in onDestroy. getTitle and onAlarmToggled read
	 * it, so they need the fragment attached.
	 */
	private Context appContext;
	private AlarmListAdapter adapter;
	private AlarmDatabaseHelper alarmStore;
	private View headerView, footerView;
	private List<Alarm> alarms;
	/**
	 * Set through setPagerCallback and passed to every detail or settings fragment this screen
	 * opens. It stays null if never set.
	 */
	private SoundPager.PagerListener pagerCallback;

	@Override
	public String getTitle() {
		return appContext.getString(R.string.fragment_alarm_ranking_screen_title);
	}

	@Override
	public boolean hasTitle() {
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		hostActivity = activity;
		appContext = hostActivity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent and added to the ListView in onViewCreated.
		footerView = inflater.inflate(R.layout.alarm_msg_row, null);

		headerView = inflater.inflate(R.layout.activity_alarm_list_com_header, null);
		final TextView containerTitle = (TextView) headerView.findViewById(R.id.com_header_title);
		containerTitle.setText(R.string.alarm_header_ranking_title);

		// With a null parent, the root's layout_ attributes are not applied.
		return inflater.inflate(R.layout.activity_alarm_ranking_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setDivider(new ColorDrawable(appContext.getResources().getColor(R.color.settings_item_summary)));
		getListView().setDividerHeight(appContext.getResources().getDimensionPixelSize(R.dimen.minimum_px));
		// Header dividers are drawn and footer dividers are not. The empty StateListDrawable
		// selector gives rows no highlight.
		getListView().setHeaderDividersEnabled(true);
		getListView().setFooterDividersEnabled(false);
		getListView().setOverscrollFooter(new ColorDrawable(appContext.getResources().getColor(R.color.transparent)));
		getListView().setSelector(new StateListDrawable());
		getListView().setOnItemClickListener(this);
		getListView().setOnCreateContextMenuListener(null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setFocusable(false);

		// The stored rank id is removed every time the view is created. commit writes the change
		// synchronously.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("alarm_detail_alarm_rank_id").commit();

		alarmStore = AlarmDatabaseHelper.getInstance(hostActivity);
		// All alarm terms are deleted before the flavors are read.
		alarmStore.deleteAllAlarmTerms();
		alarms = alarmStore.getAlarmFlavors();
		// A null result becomes an empty list, so the adapter always gets a list.
		if (alarms == null) {
			alarms = new ArrayList<Alarm>();
		}

		adapter = new AlarmListAdapter(hostActivity, R.layout.alarm_ranking_list_item, alarms, this);

		ListView mainView = getListView();
		// The footer is added as not selectable and the header as selectable. Both are added
		// before setAdapter, which older platforms require.
		mainView.addFooterView(footerView, null, false);
		mainView.addHeaderView(headerView, null, true);
		mainView.setAdapter(adapter);
	}

	@Override
	public void onAlarmClick(long adpterId) {
		AlarmRankingDetailFragment fragmentRankingDetail = new AlarmRankingDetailFragment();
		fragmentRankingDetail.setAlarmRankId(adpterId);
		fragmentRankingDetail.setPagerListener(pagerCallback);
		addFragment(fragmentRankingDetail);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The screen is tracked on every start, not only the first.
		AnalyticsTracker.getInstance().trackScreen(className);
	}

	@Override
	public void onDestroyView() {
		try {
		// The adapter is detached before super.onDestroyView, and any exception thrown here is
		// swallowed.
		if (getListView() != null)
			getListView().setAdapter(null);
		} catch (Exception e) {
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter = null;
		appContext = null;
        // Dismisses any battery optimization dialog that onAlarmToggled showed.
        PermissionController.dismissBatteryOptimizationDialog();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

	@Override
	public void onAlarmToggled(long alarmId, boolean enabled, int position) {
		// Switching on logs an analytics event. On Android O and later, it shows the battery
		// dialog only when PermissionController reports that optimization is needed.
		if (enabled == true) {
			AnalyticsTracker.getInstance().trackEvent("Alarm",  "Setting_Ranking", "on", 0);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				FragmentActivity foregroundActivity = getActivity();
				if (PermissionController.isBatteryOptimizationNeeded(appContext)) {
					PermissionController.showBatteryOptimizationDialog(foregroundActivity);
				}
			}
		}
		
		// The alarm is read back from the store by id. When no row exists, nothing is saved or
		// rescheduled.
		Alarm foundAlarm = alarmStore.getAlarmFlavor(alarmId);
		if (foundAlarm != null) {
			// Every ranking alarm is cancelled first. If alarmId has no stored row, none is
			// cancelled.
			AlarmManagerHelper.cancelRankingAlarms(hostActivity);
			foundAlarm.enabled = enabled;
			// Runs before the update, so a Repeat4Day alarm is saved with today's date.
			formatAlarmDate(foundAlarm);
			alarmStore.updateAlarmFlavor(foundAlarm);
			AlarmManagerHelper.scheduleRankingAlarmsAfterChange(hostActivity, foundAlarm, true, false);
		}
		
		// Notifications are cancelled only when this alarm's id is the one stored under the
		// ranking notification key and key_alarm_id_show_notification holds no id, so it reads -1.
		if (enabled == false && foundAlarm != null) {
			long activatedAlarmId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("key_alarm_rankig_id_show_notification", -1);
			if (activatedAlarmId == foundAlarm.alarmId) {
				activatedAlarmId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("key_alarm_id_show_notification", -1);
				if (activatedAlarmId == -1) {
					AlarmManagerHelper.cancelNotifications(getActivity());
				}
			}
		}
	}

	/**
	 * Only Repeat4Day alarms change. date becomes today as day/month/year with the day and month
	 * zero-padded, and repeatMode is reset to 0. Calendar.MONTH is zero-based, hence the +1. For
	 * example, day 5 of the third month gives "05/03/" followed by the year.
	 */
	protected void formatAlarmDate(Alarm alarm) {
		switch (alarm.repeatType) {
			case Repeat4Day: {
				Calendar cal = Calendar.getInstance();

				int month = cal.get(Calendar.MONTH) + 1;
				int day = cal.get(Calendar.DATE);
				int year = cal.get(Calendar.YEAR);

				alarm.date = (Integer.valueOf(day) < 10 ? "0" + day : day) + "/" + (Integer.valueOf(month) < 10 ? "0" + month : month) + "/"
						+ year;
				alarm.repeatMode = 0;
				break;
			}

			default:
				break;
		}
	}

	public void setPagerCallback(SoundPager.PagerListener callback) {
		this.pagerCallback = callback;
	}

	@Override
	public void onNewAlarmClick() {
		onAlarmClick(-1l);
	}

	public void returnToSettings() {
		// When the activity was started with from_option set to true, the activity finishes.
		// Otherwise a SettingsFragment opens with the pager callback. getActivity must be non-null
		// at this point.
		if (getActivity().getIntent().getBooleanExtra("from_option", false) == true) {
			getActivity().finish();
		} else {
			SettingsFragment fragment = new jp.alvono.android.store.fragment.SettingsFragment();
			fragment.setSoundListener(pagerCallback);
			addFragment(fragment);
		}
	}
}
