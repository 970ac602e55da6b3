package jp.alvono.android.store.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Random;

import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.information.InformationDatabase;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.receiver.AlarmReceiver;

/**
 * Shared widget logic: starts MediaService on updates and resizes, schedules a daily alarm, and
 * watches the information table.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

	/**
	 * Re-initialises the widget 3 seconds after the capped unread count changes.
	 */
	private class InfoObserver extends ContentObserver {
		private final String simpleName = InfoObserver.class.getSimpleName();
		private Context context;
		private ComponentName widgetName;
		/**
		 * Starts at -1 so the first non-negative count read always triggers a refresh.
		 */
		private int lastCount = -1;
		private InformationLoader infoStore;

		InfoObserver(final Context context, final ComponentName widgetName, final Handler handler) {
			super(handler);
			this.context = context;
			this.widgetName = widgetName;
			infoStore = new InformationLoader(context);
		}

		@Override
		public void onChange(final boolean selfChange) {
			if (infoStore != null) {
				int count = infoStore.getNotMarkedCount();
				// 返した値が100以上の場合は「99」とする
				if (100 <= count)
					count = 99;

				// Refreshes only on a change of the capped value, so moving from 120 to 150 (both
				// 99) does nothing.
				if (lastCount != count) {
					lastCount = count;
					// The runnable goes to the looper of whatever thread calls onChange. That is
					// the worker thread for content changes and the main thread for the direct
					// calls from onReceive.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// registerInfoObserver builds widgetName from
							// BaseWidgetProvider.class, so this matches for observers created
							// there.
							if ((TextUtils.equals(InfoObserver.this.widgetName.getClassName(),
									BaseWidgetProvider.class.getName()) && InfoObserver.this.context != null)) {
								startWidgetService(context);
							}
						}
					}, 3 * 1000);
				}
			}
		}

	}

	/**
	 * Static, so one observer, thread and handler are shared by all subclasses in the process.
	 */
	private static InfoObserver infoObserver;
	protected static HandlerThread workerThread;
	protected static Handler workerHandler;
	private static final String logTag = BaseWidgetProvider.class.getSimpleName();

	public BaseWidgetProvider() {
		// Each provider instance starts a new worker thread and replaces the shared references.
		workerThread = new HandlerThread(logTag);
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
	}

	@Override
	public void onEnabled(final Context context) {
		super.onEnabled(context);

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Tracks the enable event only once, since the flag is persisted and never reset here.
		if (!pref.getBoolean("widget_enabled", false)) {
			final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
			tracker.trackEvent("widget", "enabled", "", 0);
			pref.edit().putBoolean("widget_enabled", true).commit();
		}

		registerInfoObserver(context);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The super call dispatches to onUpdate, onEnabled and the other callbacks. The
		// option-change work is done below instead of in those callbacks.
		super.onReceive(context, intent);

		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			startWidgetService(context);
			// Re-scheduled on every update. FLAG_CANCEL_CURRENT in createAlarmIntent replaces the
			// previous PendingIntent.
			scheduleDailyAlarm(context, createAlarmIntent(context));
			registerInfoObserver(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {
			// オプション変更時の処理はここで行う
			startWidgetService(context);
			if (infoObserver != null) {
				// Called directly, so the widget is re-initialised again only if the unread count
				// differs from the last one seen.
				infoObserver.onChange(true);
			}
		} else if ("com.sec.android.widgetapp.APPWIDGET_RESIZE".equals(intent.getAction())) {
			// Samsung製端末用サイズ変更発火処理
			startWidgetService(context);
			if (infoObserver != null) {
				infoObserver.onChange(true);
			}
		}
	}

	/**
	 * Intentionally empty: onReceive already handles ACTION_APPWIDGET_OPTIONS_CHANGED, and work
	 * here would run twice.
	 */
	@Override
	public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager,
			final int appWidgetId, final Bundle newOptions) {
		// 処理はonReceiveで行う
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDisabled(final Context context) {
		// cancel matches the scheduled alarm because createAlarmIntent uses the same receiver and
		// request code 10.
		cancelAlarm(context, createAlarmIntent(context));
		if (infoObserver != null) {
			context.getContentResolver().unregisterContentObserver(infoObserver);
		}
		infoObserver = null;

		try {
			workerThread.interrupt();
		} catch (Exception ignore) {
		}
		workerThread = null;

		super.onDisabled(context);
	}

	protected void startWidgetService(final Context context) {
		final Intent intent = new Intent(context, MediaService.class);
		intent.setAction("jp.alvono.android.store.mediaservice.WIDGET_INIT");
		// From Android O a background app must use startForegroundService. MediaService is then
		// expected to call startForeground promptly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.putExtra("key_service_start_background", true);
			ContextCompat.startForegroundService(context, intent);
		} else {
			context.startService(intent);
		}
	}

	protected void scheduleDailyAlarm(final Context context, final PendingIntent alarmIntent) {
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		// Targets 05:00:00.000 of the next day.
		c.set(Calendar.HOUR_OF_DAY, 5);
		c.set(Calendar.MINUTE, 00);
		c.set(Calendar.SECOND, 00);
		c.set(Calendar.MILLISECOND, 000);

		// Always moves a day ahead, even when called before 05:00.
		c.add(Calendar.DAY_OF_MONTH, 1);

		final long timeInMillis = c.getTimeInMillis();
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// nextInt(726) gives 0 to 725 steps of 10 s, so the first alarm falls between 05:00:00 and
		// 07:00:50. Later alarms repeat every INTERVAL_DAY from there.
		am.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis + (new Random().nextInt(726) * 10 * 1000),
				AlarmManager.INTERVAL_DAY, alarmIntent);
	}

	protected void cancelAlarm(final Context context, final PendingIntent alarmIntent) {
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmIntent);
	}

	private PendingIntent createAlarmIntent(final Context context) {
		final Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.putExtra("alarm_type_key", "widget");
		alarmIntent.putExtra("key_widget_type", "info");
		// Request code 10 and this component must stay the same for cancelAlarm to find the alarm.
		return PendingIntent.getBroadcast(context, 10, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	protected void registerInfoObserver(final Context context) {
		if (context != null) {
			final ContentResolver contentResolver = context.getContentResolver();
			// Registers at most once per process until onDisabled clears the field. The first
			// context passed is the one kept.
			if (infoObserver == null) {
				Logger.logDebug(logTag, "registerInfoContentObserver");
				final ComponentName widgetName = new ComponentName(context, BaseWidgetProvider.class);
				infoObserver = new InfoObserver(context, widgetName, workerHandler);
				// true also reports changes to URIs below CONTENT_URI.
				contentResolver.registerContentObserver(InformationDatabase.CONTENT_URI, true, infoObserver);
			}
		}
	}
}
