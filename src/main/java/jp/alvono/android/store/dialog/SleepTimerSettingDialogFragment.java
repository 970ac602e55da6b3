/*
 * Shows a sleep-timer dialog. Picking a duration in the list schedules an AlarmManager broadcast
 * to AlarmReceiver, stores the choice through AlarmReceiver.saveSleepTimer and posts a status
 * notification under id 30000. When the dialog opens it reads the stored timer back and, if the
 * timer has not yet run out, restarts an on-screen minute countdown driven by the inner
 * SleepCountDownTimer. The first list row or the cancel group stops the timer: the alarm, the
 * countdown and the stored value are cleared, and the media service is told to cancel its fade-out
 * stop. The click handlers and the countdown callbacks share endTimeMillis, the view fields and
 * the adapter.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.LibraryActivity;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.AlarmChoiceAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.KpiRequest;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.receiver.AlarmReceiver;

/**
 * タイマーの設定ダイアログ画面
 */

public class SleepTimerSettingDialogFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Screen name sent to analytics in onStart, and the tag used for log output.
	 */
	public static final String logTag = SleepTimerSettingDialogFragment.class.getSimpleName();

	/** タイマーの時間設定リスト */
	private AlarmChoiceAdapter adapter;

	private TextView countDownText;

	private LinearLayout countDownGroups;

	private TextView noCountText;

	/**
	 * The countdown that currently updates the views; the old one is cancelled before a new
	 * selection creates another, and it is also cancelled on stop and on dismiss.
	 */
	private CountDownTimer countDownTimer;

	/**
	 * End of the countdown in epoch milliseconds: the stored alarm time plus 30000, which equals
	 * the selection time plus the chosen duration. onTick leaves the views alone once the clock
	 * passes it.
	 */
	private long endTimeMillis = 0;

	/** クリックイベントチェック用 */
	private boolean itemClickEnabled = true;

	/**
	 * Fallback countdown format that onTick uses when isAdded() is false, so no resource lookup is
	 * made on a detached fragment.
	 */
	String remainingFormat = "残り %d分";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		Window win = dialog.getWindow();
		win.requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_setting_sleep_timer);
		Context context = getAppContext();
		// A KPI tracking request is sent each time the dialog is built, including when it is
		// rebuilt.
		sendProductRequest(context);
		countDownText = (TextView) dialog.findViewById(R.id.text_count_down);
		TextView titleText = (TextView) dialog.findViewById(R.id.text_title);
		titleText.setText(R.string.sleep_timer_dialog_title);
		ListView listView = (ListView) dialog.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setFocusable(false);
		// 選択時の黒枠を無効化
		listView.setSelector(new StateListDrawable());
		View entranceBtn = dialog.findViewById(R.id.btn_frame_bottom);
		entranceBtn.setOnClickListener(this);
		// Row positions feed getTimerMillis, so the order of this array must match its cases, with
		// row 0 as the off entry.
		String[] timerList = getResources().getStringArray(R.array.time_select_list_array);
		adapter = new AlarmChoiceAdapter(context, R.layout.adapter_setting_timer_item, timerList);
		listView.setAdapter(adapter);

		View closeButton = dialog.findViewById(R.id.btn_dialog_close);
		closeButton.setOnClickListener(this);
		dialog.findViewById(R.id.btn_close).setOnClickListener(this);
		dialog.findViewById(R.id.count_down_cancel_group).setOnClickListener(this);
		dialog.setCanceledOnTouchOutside(true);
		LinearLayout countDownGroups = (LinearLayout) dialog.findViewById(R.id.count_down_groups);
		this.countDownGroups = countDownGroups;
		// Starts hidden; the first countdown tick shows it through setCountDownVisible.
		countDownGroups.setVisibility(View.GONE);

		this.noCountText = (TextView) dialog.findViewById(R.id.text_no_count);

		Pair<String, Long> timerData = AlarmReceiver.getSleepTimer(context);
		Long alarmTime = timerData.second;
		// The alarm was stored 30000 ms before the chosen end (see startSleepTimer), so adding it
		// back gives the countdown end. Example: choosing 10 minutes at time T stores T+570000,
		// which gives an end of T+600000.
		endTimeMillis = alarmTime + 30000L;
		long now = System.currentTimeMillis();

		//アラームがセットされてたら
		if (0 < alarmTime && now < endTimeMillis) {
			long countDownTime = endTimeMillis - now;
			// Ticks every 5 seconds; onTick changes the text only when the shown minute changes.
			countDownTimer = new SleepCountDownTimer(countDownTime, 5000);
			countDownTimer.start();
		} else {
			countDownGroups.setVisibility(View.GONE);
			AlarmReceiver.clearSleepTimer(getAppContext());
		}

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(logTag);
	}

	/**
	 * Fires the KPI request with a fixed code and no result callback.
	 */
	private void sendProductRequest(Context context) {
		AppFrontApiHelper helper = new AppFrontApiHelper(context);
		KpiRequest request = new KpiRequest(context);
		String trackingCode = "5099010071";
		request.setCode(trackingCode);
		helper.execute(request, null);
	}

	/**
	 * Cancels the countdown so no later tick touches the views of the closed dialog, and empties
	 * and drops the adapter.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// 以後無効化
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer = null;
		if (adapter != null) {
			adapter.clear();
		}
		adapter = null;
	}

	/**
	 * Row 0 turns the timer off; any other row starts a timer of that row's duration and restarts
	 * the countdown. itemClickEnabled blocks a second click while one is being handled and is set
	 * back at the end of each branch.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		if (itemClickEnabled) {
			itemClickEnabled = false;
			if (i == 0) {
				Context context = getAppContext();
				Pair<String, Long> timerData = AlarmReceiver.getSleepTimer(context);
				boolean isCuttingTimer = false;
				// The cancel notice is posted only when the stored label differs from the off
				// label, that is, when a timer had been set.
				if (!TextUtils.equals(context.getString(R.string.sleep_timer_off), timerData.first)) {
					isCuttingTimer = true;
				}
				stopSleepTimer(context, isCuttingTimer);
				setCountDownVisible(false);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				itemClickEnabled = true;
			} else {
				String timerString = (String) adapterView.getItemAtPosition(i);
				// startSleepTimer saves the new alarm first, so the read below gets the fresh
				// trigger time.
				startSleepTimer(getTimerMillis(i), timerString);
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				Pair<String, Long> timerData = AlarmReceiver.getSleepTimer(getAppContext());
				Long alarmTime = timerData.second;
				endTimeMillis = alarmTime + 30000L;
				long now = System.currentTimeMillis();

				//アラームがセットされてたら
				if (0 < alarmTime && now < endTimeMillis) {
					long countDownTime = endTimeMillis - now;
					countDownTimer = new SleepCountDownTimer(countDownTime, 5000);
					countDownTimer.start();
				}
				itemClickEnabled = true;
			}
		}
	}

	/**
	 * Both close buttons dismiss. The bottom frame logs an analytics event and opens the top page
	 * of LibraryActivity, but only when the host is a BaseActivity. The cancel group stops the
	 * timer.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_dialog_close:
			case R.id.btn_close:
				dismiss();
				break;
			case R.id.btn_frame_bottom:
				FragmentActivity activity = getActivity();
				if (activity instanceof BaseActivity) {
					AnalyticsTracker.getInstance().trackEvent(
							"active",
							LibraryActivity.class.getSimpleName().toString(),
							logTag,
							0
					);
					BaseActivity baseActivity = (BaseActivity) activity;
					Intent intent = new Intent(getActivity(), LibraryActivity.class);
					intent.setAction("action_start_library_page");
					//ライブラリのトップへ
					intent.putExtra("key_value_select_page", 0);
					baseActivity.startActivity(intent);
				}
				break;
			case R.id.count_down_cancel_group:
				// Unlike row 0, this path posts the cancel notice even when no timer was stored.
				stopSleepTimer(getAppContext(), true);
				setCountDownVisible(false);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * sleep timerを停止する
	 */
	private void stopSleepTimer(Context context, boolean showNotification) {
		// Cancels the alarm and the countdown, then either replaces notification 30000 with a
		// cancel notice or removes it. It then clears the stored timer and asks the host's media
		// service to cancel its fade-out stop. A null context makes the whole method do nothing.
		if (context != null) {
			cancelAlarm(context);
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (showNotification) {
				// The channel id and notification id 30000 are shared with showSleepNotification,
				// so this notice replaces the start notice.
				String channelId = String.valueOf(30000);
				if (Build.VERSION.SDK_INT >= 26) {
					int importance = NotificationManager.IMPORTANCE_LOW;
					// From API 26 a notification needs a channel, so one is set up first, here
					// with low importance.
					AdvertisingHelper.createNotificationChannel(manager, importance, context.getString(R.string.sleep_timer_title), channelId);
				}
				NotificationCompat.Builder newBuilder = new NotificationCompat.Builder(context, channelId);
				newBuilder.setTicker(getString(R.string.sleep_timer_notification_ticker_text_cancel));
				newBuilder.setContentTitle(getString(R.string.sleep_timer_title));
				newBuilder.setContentText(getString(R.string.sleep_timer_notification_ticker_text_cancel));
				newBuilder.setSmallIcon(R.drawable.ic_notify_timer);
				if (Build.VERSION.SDK_INT >= 23)
					newBuilder.setColor(ContextCompat.getColor(context, R.color.bg_icon_notification));
				newBuilder.setAutoCancel(true);
				// Above KitKat the notice gets high priority and a full-screen intent wrapping an
				// empty Intent, with highPriority set to false.
				if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT) {
					newBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
					Intent actionIntent = new Intent();
					newBuilder.setFullScreenIntent(PendingIntent.getActivity(getActivity(), 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT), false);
				}

				Intent intent = new Intent(context, MenuActivity.class);
				intent.putExtra("extras_select_view", "select_player_sleep");
				PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				newBuilder.setContentIntent(contentIntent);
				manager.notify(30000, newBuilder.build());
			} else {
				// No notice is wanted, so any start notice still shown is removed.
				manager.cancel(30000);
			}

			//アラームの時間保持をしていた値を削除
			AlarmReceiver.clearSleepTimer(context);

			FragmentActivity activity = getActivity();
			if (activity instanceof BaseActivity) {
				// Errors while reaching the media service are only logged, so stopping the timer
				// does not throw from this step.
				try {
					((BaseActivity) activity).getMediaServiceInterface().sendAction(new MediaServiceAction(MediaServiceAction.PLAY_FADE_OUT_STOP_CANCEL));
				} catch (RemoteException e) {
					Logger.logWarningException(logTag, e);
				} catch (Exception e) {
					Logger.logWarningException(logTag, e);
				}
			}
		}
	}

	/**
	 * Stores the label together with a trigger time of now + millis − 30000. It then replaces any
	 * pending alarm with an RTC_WAKEUP broadcast to AlarmReceiver and posts the start notice. The
	 * save must come before showSleepNotification, which reads the label back. Example: 15 minutes
	 * (900000 ms) triggers 870000 ms from now.
	 */
	private void startSleepTimer(long millis, String timerType) {
		final Context context = getAppContext();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis - 30000L + System.currentTimeMillis());
		//アラームの時間保持、通知に利用
		AlarmReceiver.saveSleepTimer(getAppContext(), timerType, calendar.getTimeInMillis());
		cancelAlarm(context);
		if (0L < calendar.getTimeInMillis()) {
			Logger.logDebug(logTag, "set AlarmManager msTime : " + calendar.getTimeInMillis());
			Intent alarmIntent = new Intent(context, AlarmReceiver.class);
			alarmIntent.putExtra("alarm_type_key", "sleep");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			showSleepNotification(context);
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Maps a list row to its duration in milliseconds; row 0 and any row above 8 give 0. Example:
	 * row 4 gives 30*60*1000 = 1800000. The largest value, 7200000, fits in int arithmetic before
	 * it is widened.
	 */
	private long getTimerMillis(int selectTime) {
		long selectTimeMillis = 0;
		switch (selectTime) {
			case 1:
				selectTimeMillis = 5 * 60 * 1000;
				break;
			case 2:
				selectTimeMillis = 10 * 60 * 1000;
				break;
			case 3:
				selectTimeMillis = 15 * 60 * 1000;
				break;
			case 4:
				selectTimeMillis = 30 * 60 * 1000;
				break;
			case 5:
				selectTimeMillis = 45 * 60 * 1000;
				break;
			case 6:
				selectTimeMillis = 60 * 60 * 1000;
				break;
			case 7:
				selectTimeMillis = 90 * 60 * 1000;
				break;
			case 8:
				selectTimeMillis = 120 * 60 * 1000;
				break;
			default:
				break;
		}
		return selectTimeMillis;
	}

	/**
	 * Posts the start notice under id 30000. The stored label appears in the ticker and, above
	 * KitKat, in the text as well. Tapping the notice opens MenuActivity on the sleep player view.
	 */
	private void showSleepNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent menuIntent = new Intent(context, MenuActivity.class);
		menuIntent.putExtra("extras_select_view", "select_player_sleep");
		PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, menuIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String channelId = String.valueOf(30000);
		if (Build.VERSION.SDK_INT >= 26) {
			// The start notice asks for high importance, while the cancel notice in stopSleepTimer
			// uses low importance on the same channel id.
			int importance = NotificationManager.IMPORTANCE_HIGH;
			AdvertisingHelper.createNotificationChannel(manager, importance, context.getString(R.string.sleep_timer_title), channelId);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		Pair<String, Long> timerData = AlarmReceiver.getSleepTimer(context);
		builder.setTicker(getString(R.string.sleep_timer_notification_ticker_text_start, timerData.first));
		builder.setContentTitle(getString(R.string.sleep_timer_title));
		if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT) {
			builder.setContentText(getString(R.string.sleep_timer_notification_ticker_text_start, timerData.first));
		} else {
			builder.setContentText(getString(R.string.sleep_timer_notification_text_start));
		}
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.ic_notify_timer);
		if (Build.VERSION.SDK_INT >= 23)
			builder.setColor(ContextCompat.getColor(context, R.color.bg_icon_notification));
		builder.setContentIntent(contentIntent);
		if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT) {
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			Intent actionIntent = new Intent();
			builder.setFullScreenIntent(PendingIntent.getActivity(getActivity(), 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT), false);
		}
		if (manager != null) {
			//タイマー設定したら一回通知を消す
			manager.cancel(30000);
			manager.notify(30000, builder.build());
		}
	}

	/**
	 * Builds the same target, extra and request code 0 as startSleepTimer, so AlarmManager.cancel
	 * matches the alarm registered there.
	 */
	private void cancelAlarm(Context context) {
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.putExtra("alarm_type_key", "sleep");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pendingIntent);
	}

	/**
	 * Switches between the countdown group and the no-timer text; INVISIBLE keeps both in the
	 * layout so the dialog does not resize. Does nothing before the views are found.
	 */
	private void setCountDownVisible(boolean isCountDown) {
		if (isCountDown) {
			if (noCountText != null && countDownGroups != null) {
				noCountText.setVisibility(View.INVISIBLE);
				countDownGroups.setVisibility(View.VISIBLE);

			}

		} else {
			if (noCountText != null && countDownGroups != null) {
				countDownGroups.setVisibility(View.INVISIBLE);
				noCountText.setVisibility(View.VISIBLE);
			}
		}


	}

	/**
	 * An inner, non-static class, so its callbacks read the fragment's endTimeMillis, views and
	 * adapter directly.
	 */
	class SleepCountDownTimer extends CountDownTimer {
		private int lastMinutes = 0;
		public SleepCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// A tick that arrives after endTimeMillis leaves the views untouched.
			if (endTimeMillis >= System.currentTimeMillis()) {
				if (countDownGroups != null && countDownGroups.getVisibility() != View.VISIBLE) {
					setCountDownVisible(true);
				}
				// Rounds up to whole minutes: 599000 ms left shows 10, and 59000 ms shows 1.
				int minutes = (int) (millisUntilFinished / 1000 /60)+1;
				if (minutes != lastMinutes) {
					if (countDownText != null) {
						String formattedTime = String.format(isAdded() ? getString(R.string.sleep_timer_count_down_msg) : remainingFormat, minutes);
						countDownText.setText(formattedTime);
						lastMinutes = minutes;
					}
				}
			}
		}

		/**
		 * When the countdown ends, the no-timer text is shown, the stored timer is cleared and the
		 * list is refreshed.
		 */
		@Override
		public void onFinish() {
			setCountDownVisible(false);
			AlarmReceiver.clearSleepTimer(getAppContext());

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

}
