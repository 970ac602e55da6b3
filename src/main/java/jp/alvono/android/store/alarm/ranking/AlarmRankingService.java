/*
 * Performs the same ranking-alarm check as AlarmRankingIntentService, but as a plain started
 * Service whose onStartCommand runs on the main thread. It wakes the screen, stores whether the
 * app is in the background, and compares the current time with the intent's snooze, weekday or
 * date extras. On a match it sets key_alarm_screen_sound_prepare_show and starts
 * AlarmRankingScreenActivity with the alarm extras and keyguard state. Weekday and date matches,
 * and a null intent, end by scheduling all ranking alarms again.
 */
package jp.alvono.android.store.alarm.ranking;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil;

public class AlarmRankingService extends Service {

    public static String logTag = AlarmRankingService.class.getSimpleName();
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only by starting it.
        return null;
    }

    /**
     * Reads keyguard state at delivery time so the screen knows whether it opened over a locked
     * device.
     */
    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        acquireWakeLock();
        // One Calendar snapshot feeds all comparisons; its weekday counts Sunday as 1 and Saturday
        // as 7.
        Calendar cal = Calendar.getInstance();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        int hod = cal.get(Calendar.HOUR_OF_DAY);
        int mod = cal.get(Calendar.MINUTE);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("key_alarm_app_is_off", AdvertisingHelper.isAppInBackground(getBaseContext())).commit();
        if (intent != null) {
            if (intent.getBooleanExtra("alarm_ranking_snoozeType", false)) {
                String snoozeDate = intent.getStringExtra("alarm_ranking_snoozeDate");
                // Current date and minute as "dd/MM/yyyy HH:mm", padded by hand, e.g. hour 14 and
                // minute 3 give "14:03".
                String alarmDate = new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()) + " " + ((cal.get(Calendar.HOUR_OF_DAY) < 10) ? ("0" + cal.get(Calendar.HOUR_OF_DAY)) : cal.get(Calendar.HOUR_OF_DAY)) + ":" + ((cal.get(Calendar.MINUTE) < 10) ? ("0" + cal.get(Calendar.MINUTE)) : cal.get(Calendar.MINUTE));
                // Both sides are trimmed, and only the exact minute matches; snooze matches do not
                // reschedule.
                if (alarmDate.trim().equals(snoozeDate.trim())) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
                    boolean isLock = isKeyguardLocked(getBaseContext());
                    Intent intentScreen = new Intent(getBaseContext(), AlarmRankingScreenActivity.class);
                    // A service has no task of its own, so NEW_TASK is required to start the
                    // activity.
                    intentScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Put on the incoming intent so the next line copies it along with every alarm
                    // extra.
                    intent.putExtra(AlarmRankingScreenActivity.appLockExtraKey, isLock);
                    intentScreen.putExtras(intent);
                    getApplication().startActivity(intentScreen);
                }
            } else {
                RepeatUtil.RepeatType repeat = RepeatUtil.fromValue(intent.getIntExtra(
                        "alarm_ranking_repeatType", -1));
                // Anything outside these six types counts as a weekday alarm; the six are matched
                // by calendar day.
                if (repeat != RepeatUtil.RepeatType.None
                        && repeat != RepeatUtil.RepeatType.Repeat4Day
                        && repeat != RepeatUtil.RepeatType.RepeatEveryDay
                        && repeat != RepeatUtil.RepeatType.RepeateBeginMonth
                        && repeat != RepeatUtil.RepeatType.RepeatEveryMonth
                        && repeat != RepeatUtil.RepeatType.RepeateEndMonth) {

                    int weekday = intent.getIntExtra("alarm_ranking_weekday", -1);
                    int hour = intent.getIntExtra("alarm_ranking_timeHour", -1);
                    int minute = intent.getIntExtra("alarm_ranking_timeMinute", -1);

                    // Missing extras default to -1 and so never match; otherwise day of week, hour
                    // and minute must all equal the current ones.
                    if (dow == weekday && hour == hod && minute == mod) {
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
                        boolean isLock = isKeyguardLocked(getBaseContext());
                        Intent intentScreen = new Intent(getBaseContext(),
                                AlarmRankingScreenActivity.class);
                        intentScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(AlarmRankingScreenActivity.appLockExtraKey, isLock);
                        intentScreen.putExtras(intent);
                        getApplication().startActivity(intentScreen);
                        AlarmManagerHelper.scheduleAllRankingAlarms(this, false, true);
                    }

                } else {
                    Date alarmDate = (Date) intent.getSerializableExtra("alarm_ranking_alarmdate");
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    String strDateHita = df.format(alarmDate);
                    String strDateHit = df.format(cal.getTime());
                    // Only the formatted day is compared, so the hour of delivery does not matter.
                    if (strDateHita.equals(strDateHit)) {
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
                        boolean isLock = isKeyguardLocked(getBaseContext());
                        Intent intentScreen = new Intent(getBaseContext(),
                                AlarmRankingScreenActivity.class);
                        intentScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(AlarmRankingScreenActivity.appLockExtraKey, isLock);
                        intentScreen.putExtras(intent);
                        getApplication().startActivity(intentScreen);
                        AlarmManagerHelper.scheduleAllRankingAlarms(this, false, true);
                    }
                }
            }
        } else {
            // A null intent shows nothing and only schedules the alarms again.
            AlarmManagerHelper.scheduleAllRankingAlarms(this, false, true);
        }
        // Service's default result is START_STICKY, under which a killed service may be restarted
        // with a null intent, reaching the branch above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The lock is released right after it is acquired, so its effect is waking the screen, not
     * holding the CPU for the checks that follow.
     */
    public void acquireWakeLock() {
        PowerManager pm = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
        // Wakes the screen; ON_AFTER_RELEASE keeps it lit for a moment after the release below
        wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "Alarm");
        wakeLock.acquire();

        releaseWakeLock();
    }

    public void releaseWakeLock() {
        // The isHeld check avoids the exception that release throws for a lock that is not held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases on destroy only if the lock is still held at that point.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

    }
}
