/*
 * Shows the full-screen alarm over the lock screen and hosts an AlarmScreenFragment that reports
 * user actions back through the AlarmScreenListener callbacks. Snooze requests go from the
 * fragment to scheduleSnooze, which arms an AlarmManager wake-up aimed at AlarmIntentReceiver or
 * AlarmService, writes the next fire time into the alarm's database row and posts the snooze
 * notification. Alarm state changes go to postAlarmActionNotification, and snoozeFor arms a
 * Handler timer that later stops the fragment's sound. Default shared preferences carry flags
 * between components: the screen marks itself as showing when created, and a notification-launch
 * flag makes it stop its sound and finish once it starts or pauses.
 */
package jp.alvono.android.store.alarm;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.alarm.AlarmScreenFragment;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil;

public class AlarmScreenActivity extends BaseActivity implements AlarmScreenFragment.AlarmScreenListener {

    public static String appIsOff = "AppIsOFF";
    public static String appIsLock = "AppIsLock";
    public static int defaultSnoozeMinutes = 15;

    public final String simpleName = this.getClass().getSimpleName();

    public static Intent savedIntent = null;

    private AlarmScreenFragment fragment;

    /**
     * Pending auto-dismiss task and the Handler it was posted to. Both stay null until
     * scheduleAutoDismiss first runs, so cancelAutoDismiss does nothing before then.
     */
    private Runnable dismissRunnable;

    private Handler dismissHandler;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        lockNavigationDrawer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check runs 100 ms after start rather than at once; if the notification-launch flag
        // is set, the screen stops its sound and closes. Whichever of this check and onPause runs
        // first clears the flag with a synchronous commit, so the other then reads false and does
        // nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PreferenceManager.getDefaultSharedPreferences(AlarmScreenActivity.this).getBoolean("key_alarm_normal_show_from_notification", false)) {
                    cancelAutoDismiss();
                    if (fragment != null) {
                        fragment.stopSound(true);
                    }
                    PreferenceManager.getDefaultSharedPreferences(AlarmScreenActivity.this).edit().putBoolean("key_alarm_normal_show_from_notification", false).commit();
                    finish();
                }
            }
        }, 100L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the alarm screen as showing in the default preferences; commit writes
        // synchronously, so components that read the key right after see true.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key_alarm_sound_screen_is_showing", true).commit();
        // These flags let the alarm appear over the keyguard, dismiss a non-secure keyguard, wake
        // the display and keep it on. They are added before any content is attached.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setTheme(R.style.Theme_RecoCommon);
        // requestWindowFeature must be called before any content is added to the window, so it
        // comes ahead of showFragment.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AdvertisingHelper.setImmersiveMode(this);
        applyOrientation();
        // The fragment reads its alarm data from the launching intent. Registering this activity
        // as listener routes the fragment's snooze, dismiss and notification callbacks to the
        // methods at the end of this class.
        fragment = AlarmScreenFragment.newInstance(getIntent());
        fragment.setListener(this);
        showFragment((Fragment) fragment);
    }

    /**
     * Posts the snooze notification showing the time the snooze started. Tapping it releases the snooze.
     * @param context
     * @param alarmIndex (Hour shown in the notification)
     * @param rowIndex (Minute shown in the notification)
     * @param alarmId (Alarm DB ID)
     */
    public static void postAlarmNotification(final Context context, final int alarmIndex,
            final int rowIndex, final long alarmId) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any earlier snooze notification before the new one is posted. The same id 11111
        // also serves as channel id, notification id and PendingIntent request code.
        notificationManager.cancel(11111);
        String channelName = String.valueOf(11111);
        // Notification channels exist only from Android O, so the low-importance channel is
        // created only there; older versions ignore the channel id given to the builder.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String alarmTitle = context.getString(R.string.alarm_notification_title);
            AdvertisingHelper.createNotificationChannel(notificationManager,
                    NotificationManager.IMPORTANCE_LOW, alarmTitle, channelName);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                channelName)
                .setContentTitle(context.getString(R.string.alarm_notification_title))
                .setSmallIcon(R.drawable.ic_notify_alarm);
        // Builds HH：MM with a full-width colon and pads single digits, then appends the snooze
        // text. For example, alarmIndex 7 and rowIndex 5 give 07：05 followed by the suffix.
        String customTitle = "";
        if (alarmIndex < 10) {
            customTitle += "0" + alarmIndex;
        } else {
            customTitle += alarmIndex;
        }
        customTitle += "：";
        if (rowIndex < 10) {
            customTitle += "0" + rowIndex;
        } else {
            customTitle += rowIndex;
        }
        customTitle += "からスヌーズしています。タップしてスヌーズを解除します";
        // The finished message is also saved in preferences under key_alarm_settings_notifyid_msg,
        // and the commit completes before the notification is posted.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_alarm_settings_notifyid_msg", customTitle).commit();
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(customTitle));
        notificationBuilder.setContentText(customTitle);
        notificationBuilder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.bg_icon_notification));
        }
        // Tapping the notification starts NotificationService with the notification id and the
        // alarm DB id as extras. Request code 11111 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent and replaces its extras with those from the latest call.
        Intent notifyToCloseIntent = new Intent(context, NotificationService.class);
        notifyToCloseIntent.setAction("alarm_notification_normal_action");
        notifyToCloseIntent.putExtra("notification_alarm_id", 11111);
        notifyToCloseIntent.putExtra("alarm_id_current", alarmId);
        PendingIntent notifyPendingIntent = PendingIntent.getService(context,
                11111, notifyToCloseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(notifyPendingIntent);
        notificationManager.notify(11111,
                notificationBuilder.build());
    }

    /**
     * Posts the notification for the active or snoozed alarm, or cancels the alarm notifications
     * when the alarm is cancelled.
     * @param context
     * @param state
     * @param alarmIndex (Hour shown while snoozed)
     * @param rowIndex (Minute shown while snoozed)
     * @param alarmId (Alarm DB ID)
     */
    public static void postAlarmActionNotification(final Context context, final RepeatUtil.AlarmState state,
            final int alarmIndex, final int rowIndex, final long alarmId) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses its own id 22222 for channel, notification and request code, apart from the snooze
        // notification's 11111, so both can be shown at the same time.
        String channelName = String.valueOf(22222);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String alarmTitle = context.getString(R.string.alarm_notification_title);
            AdvertisingHelper.createNotificationChannel(notificationManager,
                    NotificationManager.IMPORTANCE_LOW, alarmTitle, channelName);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                channelName)
                .setContentTitle(context.getString(R.string.alarm_notification_title))
                .setSmallIcon(R.drawable.ic_notify_alarm);
        // The text depends on state. AlarmActive gets a fixed tap-to-release prompt, AlarmSnooze
        // gets the padded HH：MM plus the snooze suffix, and any other state, AlarmCancel included,
        // leaves it empty. Unlike postAlarmNotification, no big-text style is set and nothing is
        // stored in preferences.
        String customTitle = "";
        if (state == RepeatUtil.AlarmState.AlarmActive) {
            customTitle = "タップしてアラームを解除します";
        } else if (state == RepeatUtil.AlarmState.AlarmSnooze) {
            if (alarmIndex < 10) {
                customTitle += "0" + alarmIndex;
            } else {
                customTitle += alarmIndex;
            }
            customTitle += "：";
            if (rowIndex < 10) {
                customTitle += "0" + rowIndex;
            } else {
                customTitle += rowIndex;
            }
            customTitle += "からスヌーズしています";
        }
        notificationBuilder.setContentText(customTitle);
        notificationBuilder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.bg_icon_notification));
        }
        Intent notifyToCloseIntent = new Intent(context, NotificationService.class);
        notifyToCloseIntent.setAction("alarm_notification_normal_action");
        notifyToCloseIntent.putExtra("notification_alarm_id",
                22222);
        notifyToCloseIntent.putExtra("alarm_id_current", alarmId);
        PendingIntent notifyPendingIntent = PendingIntent.getService(context,
                22222, notifyToCloseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(notifyPendingIntent);
        // AlarmCancel builds the notification but never posts it; instead it removes both this
        // notification and the one from postAlarmNotification. Every other state posts or replaces
        // notification 22222.
        if (state == RepeatUtil.AlarmState.AlarmCancel) {
            notificationManager.cancel(22222);
            notificationManager.cancel(11111);
        } else {
            notificationManager.notify(22222,
                    notificationBuilder.build());
        }
    }

    /**
     * Arms the next snooze wake-up and records it in the alarm's database row. A snoozeNum of 1000
     * repeats without limit and is passed on unchanged, a positive count is lowered by one, and
     * zero or below schedules nothing. The snooze notification is posted in every case and shows
     * the hour and minute at which this method was called.
     */
    protected void scheduleSnooze(final int snoozeNum, final String alarm_name,
            final int mAlarmHour, final int mAlarmMin, final String url, final int runtime,
            final int snoozeDic, final boolean issnooze, final boolean isRandom,
            final String songTitle, final String songID, final long objectId, final int volume,
            final boolean isMannerMode) {
        // Read up front, so the notification at the end shows when snoozing began rather than the
        // next fire time.
        Calendar cal = Calendar.getInstance();
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = cal.get(Calendar.MINUTE);

        // 1000 means snooze repeats without a count limit
        if (snoozeNum == 1000) {
            Intent mIntent = null;
            Boolean isMarshMallorOrAbove = false;
            // From Android O the wake-up is delivered as a broadcast to AlarmIntentReceiver; below
            // O it starts AlarmService directly. isMarshMallorOrAbove records that choice, which
            // later decides between getService and getBroadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mIntent = new Intent(this, AlarmIntentReceiver.class);
            } else {
                mIntent = new Intent(this, AlarmService.class);
                isMarshMallorOrAbove = true;
            }
            // Alarm DB ID
            mIntent.putExtra("id", objectId);
            // Alarm name
            mIntent.putExtra("name", alarm_name);
            // Hour to fire alarm at
            mIntent.putExtra("timeHour", mAlarmHour);
            // Minute to fire alarm at
            mIntent.putExtra("timeMinute", mAlarmMin);
            // URL of the sound to play
            mIntent.putExtra("alarmUrl", url);
            // Runtime of current song
            mIntent.putExtra("runtime", runtime);
            // Snooze interval in minutes
            mIntent.putExtra("snoozeDic", snoozeDic);
            // Remaining count of snooze
            mIntent.putExtra("snoozeNum", snoozeNum);
            // Whether in snooze state or not
            mIntent.putExtra("issnooze", issnooze);
            // Whether a random sound is used
            mIntent.putExtra("randomSound", isRandom);
            // Title of the random sound
            mIntent.putExtra("songTitle", songTitle);
            // Song id of the random sound
            mIntent.putExtra("songID", songID);
            // Volume level which should be set while playing alarm
            mIntent.putExtra("currentVolume", volume);
            // Is currently device in manner mode or not
            mIntent.putExtra("isMannerMode", isMannerMode);
            // In both branches, every snooze intent is marked as a snooze and has
            // isActiveAfterClose set to false.
            mIntent.putExtra("snoozeType", true);
            mIntent.putExtra("isActiveAfterClose", false);
            // The fire time is now plus snoozeDic minutes. The long literal keeps the product out
            // of int range limits; for example, snoozeDic 15 gives 900000 ms. finalTime reads
            // DD/MM/YYYY HH:MM for that instant.
            long timeinmillis = System.currentTimeMillis() + (snoozeDic * 60000L);
            Time t = new Time();
            t.set(timeinmillis);
            String finalTime = formatSnoozeDate(t) + " "
                    + (t.hour < 10 ? "0" + t.hour : t.hour) + ":"
                    + (t.minute < 10 ? "0" + t.minute : t.minute);
            AlarmDatabaseHelper mAlarmDatabaseHelper = AlarmDatabaseHelper.getInstance(
                    this);
            // Store the snooze state and the next fire time in the alarm record
            Alarm mAlarm = mAlarmDatabaseHelper.getAlarm(objectId);
            // If no row exists for objectId, the database is left unchanged but the wake-up is
            // still armed.
            if (mAlarm != null) {
                // positionIndex keeps the 1000 marker. alarmIndex and rowIndex hold the fire hour
                // and minute, and name holds the fire date.
                mAlarm.positionIndex = 1000;
                mAlarm.alarmIndex = t.hour;
                mAlarm.rowIndex = t.minute;
                // Calendar months are zero-based, hence the +1. For example, 9 December is stored
                // as 09/12/ followed by the year.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeinmillis);
                int snoozeMonth = calendar.get(Calendar.MONTH) + 1;
                int snoozeDay = calendar.get(Calendar.DATE);
                int snoozeYear = calendar.get(Calendar.YEAR);
                mAlarm.name = (snoozeDay < 10 ? "0" + snoozeDay : snoozeDay) + "/"
                        + (snoozeMonth < 10 ? "0" + snoozeMonth : snoozeMonth) + "/" + snoozeYear;
                mAlarmDatabaseHelper.updateAlarm(mAlarm);
            }
            // The helper is closed after use in each branch: here before the AlarmManager call,
            // and in the counted branch after it.
            mAlarmDatabaseHelper.close();

            mIntent.putExtra("snoozeDate", finalTime);
            PendingIntent mPendingIntent = null;
            // Request code 0 with FLAG_UPDATE_CURRENT matches any earlier snooze intent for the
            // same component, because extras do not count toward PendingIntent identity. Each new
            // snooze, for any alarm, therefore replaces the pending one instead of adding another.
            if (isMarshMallorOrAbove) {
                mPendingIntent = PendingIntent.getService(this, 0, mIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                mPendingIntent = PendingIntent.getBroadcast(this, 0, mIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device at the wall-clock time; from KitKat on, set may deliver
            // inexactly.
            am.set(AlarmManager.RTC_WAKEUP, timeinmillis, mPendingIntent);
        } else {
            // Counted snoozes: snoozeNum 3 sends 2 in the intent and stores 2 as positionIndex.
            // snoozeNum 1 sends 0 and forces issnooze to false for that last wake-up.
            if (snoozeNum > 0) {
                int mNewSnoozeNum = snoozeNum - 1;
                Intent mIntent = null;
                Alarm mAlarm = null;
                Boolean isMarshMallorOrAbove = false;
                AlarmDatabaseHelper mAlarmDatabaseHelper = AlarmDatabaseHelper.getInstance(
                        this);
                // The row is read before the wake-up is armed but written only after it, using the
                // same timeinmillis, so the stored time matches the instant given to AlarmManager.
                mAlarm = mAlarmDatabaseHelper.getAlarm(objectId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mIntent = new Intent(this, AlarmIntentReceiver.class);
                } else {
                    mIntent = new Intent(this, AlarmService.class);
                    isMarshMallorOrAbove = true;
                }
                mIntent.putExtra("id", objectId);
                mIntent.putExtra("name", alarm_name);
                mIntent.putExtra("timeHour", mAlarmHour);
                mIntent.putExtra("timeMinute", mAlarmMin);
                mIntent.putExtra("alarmUrl", url);
                mIntent.putExtra("runtime", runtime);
                mIntent.putExtra("snoozeDic", snoozeDic);
                mIntent.putExtra("snoozeNum", mNewSnoozeNum);
                if (mNewSnoozeNum == 0) {
                    mIntent.putExtra("issnooze", false);
                } else {
                    mIntent.putExtra("issnooze", issnooze);
                }
                mIntent.putExtra("randomSound", isRandom);
                mIntent.putExtra("songTitle", songTitle);
                mIntent.putExtra("songID", songID);
                mIntent.putExtra("currentVolume", volume);
                mIntent.putExtra("isMannerMode", isMannerMode);
                mIntent.putExtra("snoozeType", true);
                mIntent.putExtra("isActiveAfterClose", false);
                long timeinmillis = System.currentTimeMillis() + (snoozeDic * 60000L);
                Time t = new Time();
                t.set(timeinmillis);
                String finalTime = formatSnoozeDate(t) + " "
                        + (t.hour < 10 ? "0" + t.hour : t.hour) + ":"
                        + (t.minute < 10 ? "0" + t.minute : t.minute);
                mIntent.putExtra("snoozeDate", finalTime);
                PendingIntent mPendingIntent = null;
                if (isMarshMallorOrAbove) {
                    mPendingIntent = PendingIntent.getService(this, 0, mIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    mPendingIntent = PendingIntent.getBroadcast(this, 0, mIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, timeinmillis, mPendingIntent);
                if (mAlarm != null) {
                    mAlarm.positionIndex = mNewSnoozeNum;
                    mAlarm.alarmIndex = t.hour;
                    mAlarm.rowIndex = t.minute;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(timeinmillis);
                    int snoozeMonth = calendar.get(Calendar.MONTH) + 1;
                    int snoozeDay = calendar.get(Calendar.DATE);
                    int snoozeYear = calendar.get(Calendar.YEAR);
                    mAlarm.name = (snoozeDay < 10 ? "0" + snoozeDay : snoozeDay) + "/"
                            + (snoozeMonth < 10 ? "0" + snoozeMonth : snoozeMonth) + "/"
                            + snoozeYear;
                    mAlarmDatabaseHelper.updateAlarm(mAlarm);
                }
                mAlarmDatabaseHelper.close();
            }
        }
        postAlarmNotification(this, currentHour, currentMinutes, objectId);
    }

    /** The fire date as DD/MM/YYYY, e.g. day 3 of month 4 gives "03/04/" followed by the year. */
    private static String formatSnoozeDate(Time t) {
        int month = t.month + 1;
        return (t.monthDay < 10 ? "0" + t.monthDay : t.monthDay) + "/"
                + (month < 10 ? "0" + month : month) + "/" + t.year;
    }

    /**
     * Any result from a started activity, whatever its request or result code, leads to the
     * release screen and closes the alarm.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        showReleaseScreen();
    }

    /**
     * Released state of alarm screen
     */
    public void showReleaseScreen() {
        // Opens AlarmScreenReleaseActivity in web-view mode, then finishes so the alarm screen
        // does not stay on the back stack.
        Intent intent = new Intent(this, AlarmScreenReleaseActivity.class);
        intent.setAction(AlarmScreenReleaseActivity.actionShowWebView);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Compares this package with the package of the top running task and only logs the result;
        // the outcome changes nothing else.
        if (!getPackageName().equalsIgnoreCase(
                ((ActivityManager.RunningTaskInfo) ((ActivityManager) getSystemService(
                        ACTIVITY_SERVICE)).getRunningTasks(
                        1).get(0)).topActivity.getPackageName())) {
            Log.e("TAG", "OFF");
        } else {
            Log.e("TAG", "ON");
        }
        // FLAG_KEEP_SCREEN_ON is added here but cleared again by clearKeepScreenOn right
        // after.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        clearKeepScreenOn();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen after a notification launch stops the sound with false, where onStart
        // passes true, then clears the flag and closes.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "key_alarm_normal_show_from_notification", false)) {
            cancelAutoDismiss();
            if (fragment != null) {
                fragment.stopSound(false);
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key_alarm_normal_show_from_notification", false).commit();
            finish();
        }
    }

    /**
     * duration is in minutes, e.g. 15 gives 900000 ms. Each call cancels and replaces the stored
     * handler and runnable, so only the latest one is pending.
     */
    public void scheduleAutoDismiss(int duration) {
        // The old runnable must be removed first because the fields are overwritten next;
        // otherwise the earlier timer would stay posted with no reference left to cancel it.
        cancelAutoDismiss();
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread once the delay has passed.
                fragment.stopSound(true);
            }
        };

        dismissHandler = new Handler();
        dismissHandler.postDelayed(dismissRunnable, duration * 60000L);
    }

    /**
     * Clears the keep-screen-on flag.
     */
    public void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void snoozeFor(int duration) {
        // The snooze duration reported by the fragment becomes the auto-dismiss delay in minutes.
        scheduleAutoDismiss(duration);
    }

    @Override
    public void cancelAutoDismiss() {
        // Cancels only the runnable stored last; removing one that has already run has no effect.
        if (dismissHandler != null && dismissRunnable != null) {
            dismissHandler.removeCallbacks(dismissRunnable);
        }
    }

    @Override
    public void onAlarmAction(RepeatUtil.AlarmState alarmActive, int alarmIndex, int rowIndex,
            long alarmId) {
        postAlarmActionNotification(this, alarmActive, alarmIndex, rowIndex, alarmId);
    }

    @Override
    public void requestSnooze(int snoozeNum, String alarm_name, int mAlarmHour, int mAlarmMin,
            String url, int runtime, int snoozeDic, boolean issnooze, boolean isRandom,
            String songTitle, String songID, long objectId, int volume, boolean isMannerMode) {
        // Forwards every argument unchanged; all snooze logic lives in scheduleSnooze.
        scheduleSnooze(snoozeNum, alarm_name, mAlarmHour, mAlarmMin, url, runtime, snoozeDic,
                issnooze, isRandom, songTitle, songID,
                objectId, volume, isMannerMode);
    }
}
