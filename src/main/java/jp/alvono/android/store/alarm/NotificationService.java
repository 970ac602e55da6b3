/*
 * Handles taps on the alarm notification's buttons, delivered as service intents whose action
 * names the normal or ranking alarm and whose notification_alarm_id extra names the button. The
 * release button cancels both notifications, disables a one-time alarm in the database and opens
 * the release screen. The snooze button either cancels the pending snooze or resets the alarm's
 * snooze state and sets a preference that makes AlarmService skip its next snooze screen.
 * Coordination with AlarmService and the screens runs through default SharedPreferences flags and
 * AlarmScreenActivity.savedIntent.
 */
package jp.alvono.android.store.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Calendar;

import jp.alvono.android.store.fragment.alarm.AlarmScreenFragment;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingScreenFragment;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;

public class NotificationService extends Service{

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		Bundle bun = intent.getExtras();
		// Without extras the id stays 0, which matches no branch, so the call changes nothing.
		int notificationID = 0;
		if(bun != null){
			notificationID = bun.getInt("notification_alarm_id");
		}
		if(TextUtils.equals(action, "alarm_notification_normal_action")){
			if(notificationID == 22222){//bouton release
				NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				// Both notification ids are cancelled, so neither button stays visible after
				// release.
				manager.cancel(22222);
				manager.cancel(11111);
				
				//disable alarm reçu
				long alarmid = bun.getLong("alarm_id_current", -1);
				if (alarmid != -1) {
					AlarmDatabaseHelper dbHelper = AlarmDatabaseHelper.getInstance(getBaseContext());
					Alarm alarm = dbHelper.getAlarm(alarmid);

					// Only a non-repeating alarm is changed; a repeating one is still written back
					// unchanged.
					disableAlarm(getBaseContext(), alarm);

					//save alarm
					dbHelper.updateAlarm(alarm);
					dbHelper.close();
				}
				
				showReleaseScreen();
			}else if(notificationID == 11111){//bouton snooze
				long alarmid = bun.getLong("alarm_id_current", -1);
				// A saved snooze intent takes priority: its pending service alarm is cancelled and
				// the reference cleared, and the database is not touched in that case.
				if(AlarmScreenActivity.savedIntent != null){
					PendingIntent sender  =  PendingIntent.getService(this, 0, AlarmScreenActivity.savedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
					mgr.cancel(sender);
					
					AlarmScreenActivity.savedIntent = null;
				}else if (alarmid != -1) {
					//remise à zero du snooze
					AlarmDatabaseHelper dbHelper = AlarmDatabaseHelper.getInstance(getBaseContext());
					Alarm alarm = dbHelper.getAlarm(alarmid);
					// -1 in all three indices marks the alarm as having no active snooze;
					// AlarmService's isActiveAfterClose path needs alarmIndex and rowIndex set
					// before it shows the screen.
					alarm.positionIndex = -1;
					alarm.alarmIndex = -1;
					alarm.rowIndex = -1;
					
					Calendar cal = Calendar.getInstance();

					String dd = "";
					// Calendar.MONTH is zero-based, hence +1; month and day are zero-padded, so
					// day 7 of month index 2 gives "07/03/" before the year.
					int mmI = cal.get(Calendar.MONTH) + 1;
					String mm = "" + mmI;
					if (mmI < 10)
						mm = "0" + mmI;
					
					int ddI = cal.get(Calendar.DAY_OF_MONTH);
					if (ddI < 10)
						dd = "0" + ddI;
					else
						dd = "" + ddI;
					
					int yyyyI = cal.get(Calendar.YEAR);
					String yyyy = "" + yyyyI;
					
					// The alarm's name field is overwritten with today's date in dd/MM/yyyy form.
					alarm.name = dd + "/" + mm +  "/" + yyyy;

					dbHelper.updateAlarm(alarm);
					
					Context context = NotificationService.this;

					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					Editor prefsEditor = sharedPrefs.edit();
					// AlarmService reads this flag, skips showing one snooze screen and resets it
					// to false.
					prefsEditor.putBoolean("key_alarm_remove_snooze_when_app_exit", true).commit();
				}
			}
		}else if(TextUtils.equals(action, "alarm_notification_ranking_action")){
			if(notificationID == 22222){//bouton ranking
				NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				manager.cancel(22222);
				manager.cancel(11111);
				
				showRankingScreen();
			}
		}
		
		// With START_NOT_STICKY the system does not restart this service after killing it unless a
		// new intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	

	/**
	 * Acts only while key_alarm_sound_screen_is_showing is true: it clears that flag and the
	 * sound-prepare flag, records that the release screen was opened from the notification, then
	 * starts AlarmScreenReleaseActivity with its web-view action; CLEAR_TOP with SINGLE_TOP lets
	 * an instance already on top receive the intent instead of a new one starting.
	 */
	public void showReleaseScreen(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isScreenActivityOpened = sharedPrefs.getBoolean("key_alarm_sound_screen_is_showing", false);
		if(isScreenActivityOpened){
			
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor prefsEditor = sharedPrefs.edit();
			prefsEditor.putBoolean("key_alarm_screen_sound_prepare_show", false).commit();

			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefsEditor = sharedPrefs.edit();
			prefsEditor.putBoolean("key_alarm_sound_screen_is_showing", false).commit();

			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefsEditor = sharedPrefs.edit();
			prefsEditor.putBoolean("key_alarm_normal_show_from_notification", true).commit();

			Intent mainIntent = new Intent(this, AlarmScreenReleaseActivity.class);
			mainIntent.setAction(AlarmScreenReleaseActivity.actionShowWebView);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(mainIntent);
		}
	}
	
	/**
	 * Same flag handling as showReleaseScreen, but it records the ranking flag and opens the
	 * store-ranking action with the alarm-setting ranking type.
	 */
	public void showRankingScreen(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isScreenActivityOpened = sharedPrefs.getBoolean("key_alarm_sound_screen_is_showing", false);
		if(isScreenActivityOpened){
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor prefsEditor = sharedPrefs.edit();
			prefsEditor.putBoolean("key_alarm_screen_sound_prepare_show", false).commit();

			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefsEditor = sharedPrefs.edit();
			prefsEditor.putBoolean("key_alarm_sound_screen_is_showing", false).commit();

			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefsEditor = sharedPrefs.edit();
			prefsEditor.putBoolean("key_alarm_rankig_show_from_notification", true).commit();

			Intent mainIntent = new Intent(this, AlarmScreenReleaseActivity.class);
			mainIntent.setAction(AlarmScreenReleaseActivity.actionShowStoreRanking);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mainIntent.putExtra(AlarmScreenReleaseActivity.actionShowStoreRankingType, AlarmRankingScreenFragment.alarmTypeSetting);
			startActivity(mainIntent);
			
		}
	}
	
	/**
	 * Only RepeatType.None alarms are cancelled with AlarmManager and disabled; alarmListChanged
	 * is set so AlarmScreenFragment can see that the list changed.
	 */
	private void disableAlarm(Context context, Alarm alarm) {
		if (alarm.repeatType == RepeatType.None) {
			AlarmManagerHelper.cancelAlarm(context, alarm);
			alarm.enabled = false;
			AlarmScreenFragment.alarmListChanged = true;
		}
	}
}
