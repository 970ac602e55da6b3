/*
 * Runs when an alarm or snooze fires: it holds a wake lock, checks that the delivered intent is
 * really due at the current minute or day, and only then launches AlarmScreenActivity with the
 * intent's extras plus app-state flags. It shares state with other components through default
 * SharedPreferences keys (the app-off flag, the sound-prepare flag and the remove-snooze flag) and
 * through AlarmScreenActivity.savedIntent, whose pending alarm is cancelled when a snooze points
 * at a missing alarm. Due non-snooze firings and null intents end in
 * AlarmManagerHelper.scheduleAllAlarms. The wake lock is taken first and released just before
 * returning.
 */
package jp.alvono.android.store.alarm;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;

public class AlarmService extends Service
{
	public static String TAG = AlarmService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Returns whether KeyguardManager reports restricted input mode; the result is passed to
	 * AlarmScreenActivity as appIsLock.
	 */
	public static boolean isKeyguardLocked(Context context){
		KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isKeyguardLocked = kgm.inKeyguardRestrictedInputMode();
		if (isKeyguardLocked == true){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Replaced on each acquireWakeLock call; released at the end of onStartCommand and again in
	 * onDestroy, in both cases only if still held.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Shows the alarm screen when the alarm or snooze that started this
	 * service is due now.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Taken before any work so the screen is woken while the alarm screen is launched; the
		// lock is released just before return.
		acquireWakeLock();
		
		// One snapshot of now feeds every due-time check below, so all comparisons use the same
		// minute.
		Calendar cal = Calendar.getInstance();
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int hourNow = cal.get(Calendar.HOUR_OF_DAY);
		int minuteNow = cal.get(Calendar.MINUTE);
		
		Context appcontext =  getApplicationContext();
		boolean appIsOff = AdvertisingHelper.isAppInBackground(getBaseContext());
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appcontext);
        Editor prefsEditor = sharedPrefs.edit();
        // Written before branching, so the flag is updated even when no alarm screen is shown.
        prefsEditor.putBoolean("key_alarm_app_is_off", appIsOff).commit();
		
		if (intent != null)
		{
			boolean isSnoozeType = intent.getBooleanExtra("snoozeType", false);
			if (isSnoozeType) {
				// -1 is the missing-extra default; both -1 and an id with no stored alarm lead to
				// cancelling the alarm built from AlarmScreenActivity.savedIntent.
				Long alarmid = intent.getLongExtra("id", -1);
				if (alarmid != -1) {
					AlarmDatabaseHelper dbHelper = AlarmDatabaseHelper.getInstance(getBaseContext());
					Alarm alarm = dbHelper.getAlarm(alarmid);
					if (alarm != null)
					{
						Boolean isActiveAfterClose = intent.getBooleanExtra("isActiveAfterClose",false);
						String tempSnoozeDate = intent.getStringExtra("snoozeDate");
						
						// Builds now as "dd/MM/yyyy HH:mm" with zero-padded hour and minute (hour
						// 9, minute 5 gives "09:05") to match the snoozeDate extra, so a snooze
						// fires only when both agree to the minute.
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
						String formattedDate = df.format(cal.getTime());
						
						String currentDay = formattedDate;
						
						String hour = "";
						String min = "";
						
						if (cal.get(Calendar.HOUR_OF_DAY) < 10)
							hour = "0" + cal.get(Calendar.HOUR_OF_DAY);
						else
							hour = "" + cal.get(Calendar.HOUR_OF_DAY);
						
						if (cal.get(Calendar.MINUTE) < 10)
							min = "0" + cal.get(Calendar.MINUTE);
						else
							min = "" + cal.get(Calendar.MINUTE);
						
						currentDay += " " + hour + ":" + min;
						
						currentDay = currentDay.trim();
						
						// Both strings are trimmed so surrounding spaces in the stored snooze date
						// do not break the equality check.
						tempSnoozeDate = tempSnoozeDate.trim();
						
						// A disabled alarm, or a snooze firing at another minute, falls through
						// without showing anything.
						if(currentDay.equals(tempSnoozeDate) && alarm.enabled){
							if(isActiveAfterClose){
								// On this path the screen is shown only while the alarm still has
								// snooze indices; NotificationService's snooze button resets them
								// to -1, which stops it.
								if(alarm.alarmIndex != -1 && alarm.rowIndex != -1){
									SharedPreferences sharedPrefs1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
									Editor prefsEditor1 = sharedPrefs1.edit();
									// Marks that the alarm screen is about to play sound;
									// NotificationService clears this flag when it opens the
									// release or ranking screen.
									prefsEditor1.putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
									boolean appIsOff12 = AdvertisingHelper.isAppInBackground(getBaseContext());
									boolean appIsLock = isKeyguardLocked(getBaseContext());
									Intent alarmReciever = new Intent(getBaseContext(), AlarmScreenActivity.class);
									alarmReciever.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// The two flags are added to the incoming intent, and
									// putExtras then copies all of its extras, so the activity
									// receives the original extras plus these two.
									intent.putExtra(AlarmScreenActivity.appIsOff, appIsOff12);
									intent.putExtra(AlarmScreenActivity.appIsLock, appIsLock);
	
									alarmReciever.putExtras(intent);
									startActivity(alarmReciever);
								}
							}else{
								// Set to true by NotificationService's snooze button; when true
								// this firing is skipped and the flag reset to false, so it
								// suppresses exactly one snooze screen.
								boolean isRemoveSnooze = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_alarm_remove_snooze_when_app_exit", false);
								if(isRemoveSnooze == false){
									SharedPreferences sharedPrefs1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
									Editor prefsEditor1 = sharedPrefs1.edit();
									prefsEditor1.putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
									boolean appIsOff1 = AdvertisingHelper.isAppInBackground(getBaseContext());
									boolean appIsLock1 = isKeyguardLocked(getBaseContext());
									Intent alarmReciever = new Intent(getBaseContext(), AlarmScreenActivity.class);
									alarmReciever.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra(AlarmScreenActivity.appIsOff, appIsOff1);
									intent.putExtra(AlarmScreenActivity.appIsLock, appIsLock1);
	
									alarmReciever.putExtras(intent);
									startActivity(alarmReciever);
								}else{
									PreferenceManager.getDefaultSharedPreferences(this).edit()
									.putBoolean("key_alarm_remove_snooze_when_app_exit", false).commit();
								}
							}
						}
					}
					else
					{
						Context context = getBaseContext();
						Intent intent1 = AlarmScreenActivity.savedIntent;
						// Rebuilds a PendingIntent equal to one made from savedIntent with request
						// code 0, so AlarmManager.cancel removes any alarm set with it.
						PendingIntent sender  = PendingIntent.getService(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(sender);
					}
					// Closed whether or not the alarm was found.
					dbHelper.close();
				}
				else
				{	
					Context context = getBaseContext();
					Intent intent1 = AlarmScreenActivity.savedIntent;
					PendingIntent sender  = PendingIntent.getService(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(sender);
				}
			} else {
				// Get repeattype
				int repeattype = intent.getIntExtra("repeatType", -1);
				RepeatType typeOfRepeat =  RepeatUtil.fromValue(repeattype);
				// Types other than None, every day and begin/end of month are matched by weekday
				// and time; the excluded types go to the else branch and are matched by calendar
				// date only.
				if(typeOfRepeat != RepeatType.None &&
					typeOfRepeat != RepeatType.RepeatEveryDay &&
					typeOfRepeat != RepeatType.RepeateBeginMonth &&
					typeOfRepeat != RepeatType.RepeateEndMonth){
					
					int alarmday = intent.getIntExtra("weekday", -1);
					int alarmhour = intent.getIntExtra("timeHour", -1);
					int alarmminute = intent.getIntExtra("timeMinute", -1);
			
					// dayOfWeek uses Calendar numbering (SUNDAY = 1 through SATURDAY = 7) and
					// hourNow is 0–23, so the extras must use the same ranges; a missing extra
					// stays -1 and never matches.
					if (dayOfWeek == alarmday &&
						alarmhour == hourNow &&
						alarmminute == minuteNow) {
						SharedPreferences sharedPrefs1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						Editor prefsEditor1 = sharedPrefs1.edit();
						prefsEditor1.putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
						boolean appIsOff1 = AdvertisingHelper.isAppInBackground(getBaseContext());
						boolean appIsLock1 = isKeyguardLocked(getBaseContext());
						Intent alarmReciever = new Intent(getBaseContext(), AlarmScreenActivity.class);
						alarmReciever.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(AlarmScreenActivity.appIsOff, appIsOff1);
						intent.putExtra(AlarmScreenActivity.appIsLock, appIsLock1);
			
						alarmReciever.putExtras(intent);
						startActivity(alarmReciever);
			
						// Runs only after a matching firing, so the following occurrences are set.
						AlarmManagerHelper.scheduleAllAlarms(this, false, true);
					}
				} else {
					// Only the dd/MM/yyyy day is compared, so a firing at any time on the alarm's
					// date counts as due.
					Date itemdate = (Date) intent.getSerializableExtra("alarmdate");
					SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
					String itemDate = format1.format(itemdate);
					String currentDate = format1.format(cal.getTime());
					if(itemDate.equals(currentDate)){
						SharedPreferences sharedPrefs1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						Editor prefsEditor1 = sharedPrefs1.edit();
						prefsEditor1.putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
						boolean appIsOff1 = AdvertisingHelper.isAppInBackground(getBaseContext());
						boolean appIsLock1 = isKeyguardLocked(getBaseContext());
						Intent alarmReciever = new Intent(getBaseContext(), AlarmScreenActivity.class);
						alarmReciever.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(AlarmScreenActivity.appIsOff, appIsOff1);
						intent.putExtra(AlarmScreenActivity.appIsLock, appIsLock1);
			
						alarmReciever.putExtras(intent);
						startActivity(alarmReciever);
			
						AlarmManagerHelper.scheduleAllAlarms(this, false, true);
					}
				}
			}
		}
		else
		{
			// A null intent carries no alarm to check, so all alarms are only rescheduled.
			AlarmManagerHelper.scheduleAllAlarms(this, false, true);
		}
		releaseWakeLock();
		// Returns Service's default start mode, under which the system may restart the service and
		// deliver a null intent.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Creates a new lock on each call; FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen
	 * on, and ON_AFTER_RELEASE keeps it on briefly after release.
	 */
	public void acquireWakeLock() {
		PowerManager powerManager = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
										 PowerManager.ACQUIRE_CAUSES_WAKEUP |
										 PowerManager.ON_AFTER_RELEASE, "Alarm");
		mWakeLock.acquire();
	}

	public void releaseWakeLock(){
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases a lock left held, for example when onStartCommand threw before it reached
		// releaseWakeLock.
		if (mWakeLock != null && mWakeLock.isHeld())
		{
			mWakeLock.release();
		}
	}
}
