/*
 * Decides, for each queued alarm intent, whether the ranking alarm screen should open now. It
 * wakes the screen and records whether the app is in the background. It then matches the current
 * time against the intent's extras in one of three ways: a snooze by exact date and minute, a
 * weekday repeat by day of week, hour and minute, or any other repeat by calendar day. On a match
 * it sets a preference flag and starts AlarmRankingScreenActivity with the alarm extras plus the
 * keyguard state.
 */
package jp.alvono.android.store.alarm.ranking;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil;

public class AlarmRankingIntentService extends JobIntentService {
    public static String logTag = AlarmRankingIntentService.class.getSimpleName();
    private PowerManager.WakeLock wakeLock;

    /**
     * True while the lock screen restricts input; the value reaches the screen activity under
     * appLockExtraKey.
     */
    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }

    /**
     * All work for this service shares job id 2000, since JobIntentService expects one id per
     * service class.
     */
    public static void startRanking(Context context, Intent intent) {
        enqueueWork(context, AlarmRankingIntentService.class, 2000, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        acquireWakeLock();
        // The time is read once, so every comparison below uses the same instant; DAY_OF_WEEK runs
        // from 1 for Sunday to 7 for Saturday.
        Calendar cal = Calendar.getInstance();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        int hod = cal.get(Calendar.HOUR_OF_DAY);
        int mod = cal.get(Calendar.MINUTE);
        // Written on every run, before any time check, and committed synchronously so the value is
        // stored before the screen can start.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("key_alarm_app_is_off", AdvertisingHelper.isAppInBackground(getBaseContext())).commit();
        if (intent != null) {
            if (intent.getBooleanExtra("alarm_ranking_snoozeType", false)) {
                String snoozeDate = intent.getStringExtra("alarm_ranking_snoozeDate");
                // Builds the current time as "dd/MM/yyyy HH:mm" with hour and minute padded by
                // hand; for example, hour 9 and minute 5 end in "09:05".
                String alarmDate = new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()) + " " + ((cal.get(Calendar.HOUR_OF_DAY) < 10) ? ("0" + cal.get(Calendar.HOUR_OF_DAY)) : cal.get(Calendar.HOUR_OF_DAY)) + ":" + ((cal.get(Calendar.MINUTE) < 10) ? ("0" + cal.get(Calendar.MINUTE)) : cal.get(Calendar.MINUTE));
                // Only a delivery in the exact stored minute opens the screen, and this branch
                // schedules nothing further.
                if (alarmDate.trim().equals(snoozeDate.trim())) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("key_alarm_screen_sound_prepare_show", true).commit();
                    boolean isLock = isKeyguardLocked(getBaseContext());
                    Intent intentScreen = new Intent(getBaseContext(), AlarmRankingScreenActivity.class);
                    // NEW_TASK is needed to start an activity from a service; CLEAR_TOP closes
                    // anything above an existing screen instance.
                    intentScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The lock flag goes on the incoming intent so that putExtras copies it
                    // together with all alarm extras.
                    intent.putExtra(AlarmRankingScreenActivity.appLockExtraKey, isLock);
                    intentScreen.putExtras(intent);
                    getApplication().startActivity(intentScreen);
                }
            } else {
                RepeatUtil.RepeatType repeat = RepeatUtil.fromValue(intent.getIntExtra(
                        "alarm_ranking_repeatType", -1));
                // These six repeat types fall through to the calendar-day check; any other type is
                // matched by weekday, hour and minute.
                if (repeat != RepeatUtil.RepeatType.None
                        && repeat != RepeatUtil.RepeatType.Repeat4Day
                        && repeat != RepeatUtil.RepeatType.RepeatEveryDay
                        && repeat != RepeatUtil.RepeatType.RepeateBeginMonth
                        && repeat != RepeatUtil.RepeatType.RepeatEveryMonth
                        && repeat != RepeatUtil.RepeatType.RepeateEndMonth) {

                    // A missing extra yields -1, which no Calendar field value equals, so the
                    // screen stays closed.
                    int weekday = intent.getIntExtra("alarm_ranking_weekday", -1);
                    int hour = intent.getIntExtra("alarm_ranking_timeHour", -1);
                    int minute = intent.getIntExtra("alarm_ranking_timeMinute", -1);

                    // All three must match, e.g. weekday 2, hour 7, minute 30 opens only on a
                    // Monday at 7:30.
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
                        // Runs only after a weekday match, so the ranking alarms are scheduled
                        // again once the screen is launched.
                        AlarmManagerHelper.scheduleAllRankingAlarms(this, false, true);
                    }

                } else {
                    Date alarmDate = (Date) intent.getSerializableExtra("alarm_ranking_alarmdate");
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    String strDateHita = df.format(alarmDate);
                    String strDateHit = df.format(cal.getTime());
                    // Only the day is compared, so a delivery at any hour of the alarm's day opens
                    // the screen.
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
            // Without an intent nothing is shown; the ranking alarms are only scheduled again.
            AlarmManagerHelper.scheduleAllRankingAlarms(this, false, true);
        }
        stopSelf();
    }

    /**
     * Acquires a full wake lock with ACQUIRE_CAUSES_WAKEUP and releases it straight away, so its
     * effect is turning the screen on, not keeping the CPU awake.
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
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

    }
}
