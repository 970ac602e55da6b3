/*
 * Handles alarms by their "alarm_type_key" extra. A "sleep" alarm carrying notification id 30000
 * only cancels that notification. A "widget" alarm either loads information on a background thread
 * or loads a CMS cursor and then asks MediaService to initialise the widget. Any other alarm
 * counts as the end of the sleep timer: it stops playback with a fade-out, or clears the stored
 * timer when nothing is playing. The static helpers keep the timer's display text and value in
 * default shared preferences and are synchronized on the class.
 */
package jp.alvono.android.store.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;

import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = AlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logDebug(TAG, "onReceive");

		String strAlarmType = null;
		Bundle extras = null;
		if (intent != null) {
			extras = intent.getExtras();
			strAlarmType = extras.getString("alarm_type_key");

			if (TextUtils.equals(strAlarmType, "sleep")) {
				// The default of -1 means only an explicit 30000 returns early; any other "sleep"
				// alarm falls through to the sleep-timer branch below.
				int kNotificationIdOff = extras.getInt("key_notifiycation_id_off_timer", -1);
				if (kNotificationIdOff == 30000) {
					NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					manager.cancel(30000);
					return;
				}
			}
		}

		// strAlarmType can equal "widget" only if the intent was non-null, so extras has been read
		// by this point.
		if (TextUtils.equals(strAlarmType, "widget")) {
			String widgetType = extras.getString("key_widget_type");
			if (TextUtils.equals(widgetType, "info")) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						InformationLoader loader = new InformationLoader(context, "5099010072");
						loader.load();
					}
				}).start();
			} else {
				// Six entries are reserved, but five are put: the load target flag 101 and four
				// query parameters.
				final Bundle bundle = new Bundle(6);
				bundle.putInt("key_data_load_target_flag", 101);
				bundle.putString("param_1", "DAILY");
				bundle.putString("param_2", "ALL");
				bundle.putString("param_3", "ALVONO");
				bundle.putString("param_4", String.valueOf(0));

				CmsCursorLoader loader = new CmsCursorLoader(context, bundle);
				// The cursor's rows are never read: completion only signals that the load is done,
				// and the listener unregisters itself, closes the cursor and resets the loader
				// before starting the service.
				loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
					@Override
					public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
						handleLoadComplete(loader, data);
					}

					public void handleLoadComplete(Loader<Cursor> loader, Cursor cursor) {
						loader.unregisterListener(this);
						if (cursor != null) {
							cursor.close();
						}
						if (loader != null) {
							loader.reset();
						}
						Intent intent = new Intent(context, MediaService.class);
						intent.setAction("jp.alvono.android.store.mediaservice.WIDGET_INIT");
						// From Android O the service is started as a foreground service with the
						// background-start extra, the pattern used for every MediaService start in
						// these receivers.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							intent.putExtra("key_service_start_background", true);
							ContextCompat.startForegroundService(context, intent);
						} else {
							context.startService(intent);
						}

					}
				});
				loader.startLoading();
			}

		} else {
			// While something is playing, a timer that is not off stops playback with a fade-out.
			// Otherwise the saved timer and its notification are cleared instead.
			Pair<String, Long> sleepTimer = getSleepTimer(context);
			if (SessionState.isPlaying()) {
				// The stored display text is compared with the localized off string, and that same
				// text is sent as the analytics label.
				if (!TextUtils.equals(sleepTimer.first, context.getString(R.string.sleep_timer_off))) {
					AnalyticsTracker.getInstance().trackEvent("SleepTimer", "enabled", sleepTimer.first, 0);

					Intent stopIntent = new Intent(context, MediaService.class);
					stopIntent.setAction("jp.alvono.android.store.mediaservice.STOP");
					stopIntent.putExtra("stop_fade_out", true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						stopIntent.putExtra("key_service_start_background", true);
						ContextCompat.startForegroundService(context, stopIntent);
					} else {
						context.startService(stopIntent);
					}
				}
			} else {
				clearSleepTimer(context);
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(30000);
			}
		}
	}

	/**
	 * commit writes both keys synchronously before the method returns.
	 */
	public static synchronized void saveSleepTimer(Context context, String displayValue, long saveValue) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("key_sleep_timer_save", displayValue);
		editor.putLong("key_sleep_timer_save_value", saveValue);
		editor.commit();
	}

	/**
	 * A null context gives the literal "OFF" with 0, while missing keys give the localized off
	 * string with 0.
	 */
	public static synchronized Pair<String, Long> getSleepTimer(Context context) {
		if (context == null) {
			return Pair.create("OFF", 0L);
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		return Pair.<String, Long> create(
        pref.getString("key_sleep_timer_save", context.getString(R.string.sleep_timer_off)),
        pref.getLong("key_sleep_timer_save_value", 0));
	}

	/**
	 * Returns whether commit succeeded; the stop branch of onReceive leaves the stored timer
	 * untouched.
	 */
	public static synchronized boolean clearSleepTimer(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("key_sleep_timer_save");
		editor.remove("key_sleep_timer_save_value");
		return editor.commit();
	}
}
