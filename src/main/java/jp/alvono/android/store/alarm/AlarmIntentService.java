/*
 * Runs an alarm broadcast as background work and decides whether the alarm screen should open now.
 * The receiver hands each intent to enqueueAlarm, and onHandleWork then picks one of three paths
 * from its extras. A snooze must match the current minute and an enabled stored alarm. Any other
 * repeat type must match weekday, hour and minute, and the remaining types must match today's
 * date. Each launch first stores a show flag in shared preferences and passes keyguard and
 * background state to AlarmScreenActivity. The two repeat paths reschedule all alarms after a
 * launch, as does a null intent.
 */
package jp.alvono.android.store.alarm;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil;
import jp.alvono.android.store.util.Logger;

public class AlarmIntentService extends JobIntentService{

    public static String logTag = AlarmIntentService.class.getSimpleName();

    /**
     * Only held between the acquire and release inside acquireWakeLock; onDestroy releases it if
     * it is still held.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Returns whether the keyguard is in restricted input mode, that is, whether the lock screen
     * is showing.
     */
    public static boolean isKeyguardLocked(Context c) {
        android.app.KeyguardManager kgMgr = (android.app.KeyguardManager) c
                .getSystemService(Context.KEYGUARD_SERVICE);
        return kgMgr.inKeyguardRestrictedInputMode();
    }

    /**
     * Uses job id 1000 for all work; JobIntentService expects the same id for every enqueue of one
     * service class.
     */
    public static void enqueueAlarm(Context context, Intent intent) {
        enqueueWork(context, AlarmIntentService.class, 1000, intent);
    }

    @Override
    protected void onHandleWork(Intent pIntent) {

        acquireWakeLock();

        Intent intent = pIntent;

        // The current moment is read once, and every branch compares against it. DAY_OF_WEEK runs
        // from 1 for Sunday to 7 for Saturday.
        Calendar cal = Calendar.getInstance();
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // Written before any branch, so the stored background state is refreshed on every run,
        // whether or not the screen opens. commit writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("key_alarm_app_is_off", AdvertisingHelper.isAppInBackground(getBaseContext())).commit();

        if (intent != null) {

            if (intent.getBooleanExtra("snoozeType", false)) {
                // -1 is the default for a missing id and means no alarm is looked up.
                Long id = intent.getLongExtra("id", -1L);

                if (id != -1L) {
                    AlarmDatabaseHelper alarmHelper = AlarmDatabaseHelper.getInstance(getBaseContext());
                    Alarm alarm = alarmHelper.getAlarm(id);

                    if (alarm != null) {
                        boolean isActive = intent.getBooleanExtra("isActiveAfterClose", false);
                        String snoozeDate = intent.getStringExtra("snoozeDate");
                        SimpleDateFormat sdfTime = new SimpleDateFormat("dd/MM/yyyy");
                        String currentTime = sdfTime.format(cal.getTime());
                        // Builds the current time as dd/MM/yyyy HH:mm with manual zero padding, so
                        // at 9:05 the date is followed by " 09:05". The snooze opens only if this
                        // equals the snoozeDate extra, so a snooze handled in a different minute
                        // opens nothing.
                        currentTime = currentTime + " " + (cal.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + cal.get(Calendar.HOUR_OF_DAY) : cal.get(Calendar.HOUR_OF_DAY)) + ":" + (cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE));

                        if (currentTime.trim().equals(snoozeDate.trim()) && alarm.enabled)
                        {
                            // When isActiveAfterClose is set, the screen opens only if the alarm's
                            // alarmIndex and rowIndex are both other than -1.
                            if(isActive)
                            {
                                if(alarm.alarmIndex != -1 && alarm.rowIndex != -1) {
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                            .putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
                                    boolean isLock = AdvertisingHelper.isAppInBackground(getBaseContext());
                                    boolean isAppForeground = isKeyguardLocked(getBaseContext());
                                    Intent service = new Intent(getBaseContext(), AlarmScreenActivity.class);
                                    // Adding the two flags equals OR-ing them, since they are
                                    // distinct bits. FLAG_ACTIVITY_NEW_TASK is required to start
                                    // an activity from a service.
                                    service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // These extras go onto the incoming intent and are then copied
                                    // into the launch intent by putExtras, so they must be set
                                    // before that call.
                                    intent.putExtra(AlarmScreenActivity.appIsOff, isLock);
                                    intent.putExtra(AlarmScreenActivity.appIsLock, isAppForeground);
                                    service.putExtras(intent);
                                    startActivity(service);
                                }
                            } else {
                                // The remove-snooze preference suppresses a single snooze launch:
                                // when it is set, this run resets it to false and opens nothing.
                                if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_alarm_remove_snooze_when_app_exit", false))
                                {
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                            .putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
                                    boolean isLock =  AdvertisingHelper.isAppInBackground(getBaseContext());
                                    boolean isAppForeground = isKeyguardLocked(getBaseContext());
                                    Intent service = new Intent(getBaseContext(), AlarmScreenActivity.class);
                                    service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra(AlarmScreenActivity.appIsOff, isLock);
                                    intent.putExtra(AlarmScreenActivity.appIsLock, isAppForeground);
                                    service.putExtras(intent);
                                    startActivity(service);
                                } else {
                                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key_alarm_remove_snooze_when_app_exit", false).commit();
                                }
                            }
                        }
                    } else {
                        // The stored alarm no longer exists, so this cancels the AlarmManager
                        // entry that matches request code 0 and AlarmScreenActivity.savedIntent as
                        // a service PendingIntent.
                        PendingIntent pi = PendingIntent.getService(getBaseContext(), 0, AlarmScreenActivity.savedIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getBaseContext()
                                .getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(pi);
                    }

                    alarmHelper.close();

                } else {
                    PendingIntent pi = PendingIntent.getService(getBaseContext(), 0, AlarmScreenActivity.savedIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getBaseContext()
                            .getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pi);
                }
            } else {

                RepeatUtil.RepeatType repeatType = RepeatUtil.fromValue(intent.getIntExtra("repeatType", -1));

                // None, every-day and the two month-based types take the date branch; every other
                // type must match weekday, hour and minute exactly.
                if (repeatType != RepeatUtil.RepeatType.None && repeatType != RepeatUtil.RepeatType.RepeatEveryDay && repeatType != RepeatUtil.RepeatType.RepeateBeginMonth && repeatType != RepeatUtil.RepeatType.RepeateEndMonth) {
                    // Absent extras default to -1, which never equals a Calendar weekday, hour or
                    // minute, so such an intent opens nothing.
                    int weekDayInt = intent.getIntExtra("weekday", -1);
                    int hourInt = intent.getIntExtra("timeHour", -1);
                    int minuteInt = intent.getIntExtra("timeMinute", -1);

                    if (weekDay == weekDayInt && hourInt == hour && minuteInt == minute) {
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                .putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
                        boolean isLock = AdvertisingHelper.isAppInBackground(getBaseContext());
                        boolean isAppForeground = isKeyguardLocked(getBaseContext());
                        Intent service = new Intent(getBaseContext(), AlarmScreenActivity.class);
                        service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(AlarmScreenActivity.appIsOff, isLock);
                        intent.putExtra(AlarmScreenActivity.appIsLock, isAppForeground);
                        service.putExtras(intent);


                        startActivity(service);
                        // Reschedules only after a launch; a mismatched time leaves the schedule
                        // untouched.
                        AlarmManagerHelper.scheduleAllAlarms(this, false, true);
                    }
                } else {
                    // Only the day is compared, not the time: an alarmdate anywhere on today's
                    // date matches, since both sides are formatted as dd/MM/yyyy.
                    Date time = (Date) intent.getSerializableExtra("alarmdate");
                    SimpleDateFormat sdfTime = new SimpleDateFormat("dd/MM/yyyy");
                    String strTime = sdfTime.format(time);
                    String currentTime = sdfTime.format(cal.getTime());
                    if (strTime.equals(currentTime)) {
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                .putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
                        boolean isLock =  AdvertisingHelper.isAppInBackground(getBaseContext());
                        boolean isAppForeground = isKeyguardLocked(getBaseContext());
                        Intent service = new Intent(getBaseContext(), AlarmScreenActivity.class);
                        service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(AlarmScreenActivity.appIsOff, isLock);
                        intent.putExtra(AlarmScreenActivity.appIsLock, isAppForeground);
                        service.putExtras(intent);
                        startActivity(service);

                        AlarmManagerHelper.scheduleAllAlarms(this, false, true);
                    }
                }
            }
        } else {
            // A null intent opens nothing and only reschedules all alarms.
            AlarmManagerHelper.scheduleAllAlarms(this, false, true);
        }

        releaseWakeLock();
        stopSelf();
    }

    public void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired,
        // and ON_AFTER_RELEASE keeps it on a short while after release. The lock is released again
        // straight away, so it is not held for the rest of onHandleWork.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Alarm");
        wakeLock.acquire();

        releaseWakeLock();
    }

    public void releaseWakeLock() {
        // The isHeld check lets this run when no lock is held, as happens when onHandleWork calls
        // it after acquireWakeLock has already released the lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.logDebug(logTag, "Service destroy");

        // Releases a lock that is still held if the service ends before onHandleWork reaches
        // releaseWakeLock.
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
