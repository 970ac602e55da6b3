/*
 * Shows the ranking alarm over the lock screen and relays between AlarmRankingScreenFragment and
 * the system. onCreate sets the window flags and builds the fragment from the launching intent. It
 * registers this activity as the fragment's control and pager listener, so runtime, state changes
 * and category picks come back here. State changes become the notification with id 22222. A
 * reported runtime arms a delayed cancel of the fragment's notifications. A preference set from
 * the notification makes the activity stop its sound and finish.
 */
package jp.alvono.android.store.alarm.ranking;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.alarm.AlarmScreenReleaseActivity;
import jp.alvono.android.store.alarm.NotificationService;
import jp.alvono.android.store.fragment.alarm.SoundPager;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingScreenFragment;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil;

public class AlarmRankingScreenActivity extends BaseActivity implements SoundPager.PagerListener, AlarmRankingScreenFragment.AlarmControl {

    public final String screenTag = getClass().getSimpleName();
    /**
     * Static, so the last category picked in onCategorySelected is shared by every instance for
     * the life of the process.
     */
    public static RepeatUtil.SoundType callback;
    /**
     * Extra key under which both alarm services pass whether the keyguard was locked.
     */
    public static String appLockExtraKey = "AppIsLock";
    public static int rankingScreenId = 16;
    private AlarmRankingScreenFragment fragment;
    public static Intent screenIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
                "key_alarm_sound_screen_is_showing", true).commit();
        // These flags let the window appear above the lock screen, switch the display on and
        // dismiss a non-secure keyguard.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setTheme(R.style.Theme_RecoCommon);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AdvertisingHelper.setImmersiveMode(this);
        applyOrientation();
        // The fragment gets the launching intent, which carries the alarm extras and the AppIsLock
        // flag added by the service.
        fragment = new AlarmRankingScreenFragment(getIntent());
        fragment.setListeners(this, this);
        showFragment((Fragment) fragment);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        lockNavigationDrawer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 returning RESULT_OK simply closes the screen; any other request or result
        // opens the release screen instead.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        } else {
            showReleaseScreen();
        }
    }

    /**
     * Opens the release activity for the store ranking type, then finishes so this screen leaves
     * the back stack.
     */
    public void showReleaseScreen() {
        Intent intent = new Intent(this, AlarmScreenReleaseActivity.class);
        intent.setAction(AlarmScreenReleaseActivity.actionShowStoreRanking);
        intent.putExtra(AlarmScreenReleaseActivity.actionShowStoreRankingType, AlarmRankingScreenFragment.alarmTypeSetting);
        startActivity(intent);
        finish();
    }

    public static void showAlarmNotification(Context ctx, RepeatUtil.AlarmState alarmState, int hours, int minute) {
        NotificationManager mNotificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = String.valueOf(22222);
        // Notification channels exist only from Android O; low importance keeps the channel
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            AdvertisingHelper.createNotificationChannel(mNotificationManager, NotificationManager.IMPORTANCE_LOW, ctx.getString(R.string.alarm_notification_title), channelId);
        NotificationCompat.Builder mBuilderCompat = new NotificationCompat.Builder(ctx, channelId)
                .setContentTitle(ctx.getString(R.string.alarm_notification_title))
                .setSmallIcon(R.drawable.ic_notify_alarm);
        String content = "";
        if (alarmState == RepeatUtil.AlarmState.AlarmActive) {
            content = "タップしてアラームを解除します";
        } else if (alarmState == RepeatUtil.AlarmState.AlarmSnooze) {
            // Hour and minute are zero-padded and joined by a full-width colon, so 7 and 5 give
            // "07：05" before the snooze text.
            content = ((hours < 10) ? ("0" + hours) : hours) + "：" + ((minute < 10) ? ("0" + minute) : minute) + "からスヌーズしています";
        }
        mBuilderCompat.setContentText(content);
        mBuilderCompat.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilderCompat.setColor(ContextCompat.getColor(ctx, R.color.bg_icon_notification));
        }
        Intent intent = new Intent(ctx, NotificationService.class);
        intent.setAction("alarm_notification_ranking_action");
        intent.putExtra("notification_alarm_id", 22222);
        // Request code 22222 with FLAG_UPDATE_CURRENT reuses one pending intent for the
        // notification service, replacing its extras each time.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 22222, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilderCompat.setContentIntent(pendingIntent);
        // Cancel removes both notification ids 22222 and 11111; the notification built above is
        // then not posted.
        if (alarmState == RepeatUtil.AlarmState.AlarmCancel) {
            mNotificationManager.cancel(22222);
            mNotificationManager.cancel(11111);
        } else {
            mNotificationManager.notify(22222,
                    mBuilderCompat.build());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock-screen flags are applied again on every resume, and KEEP_SCREEN_ON is cleared
        // right after, so only the other three stay set.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        final PowerManager pm = (PowerManager) getApplicationContext().getSystemService(
                POWER_SERVICE);
        clearKeepScreenOn();
    }

    @SuppressWarnings("deprecation")
    public void clearKeepScreenOn() {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs 100 ms after start; if the notification preference is set, it cancels the timer,
        // calls stopSound(true), resets the flag and finishes.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (PreferenceManager.getDefaultSharedPreferences(AlarmRankingScreenActivity.this)
                        .getBoolean("key_alarm_rankig_show_from_notification", false)) {
                    cancelScheduledFinish();
                    if (fragment != null) {
                        fragment.stopSound(true);
                    }
                    PreferenceManager.getDefaultSharedPreferences(AlarmRankingScreenActivity.this)
                            .edit()
                            .putBoolean("key_alarm_rankig_show_from_notification", false).commit();
                    finish();
                }
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same check as onStart but with stopSound(false); resetting the flag means only the first
        // of the two checks acts on it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
			"key_alarm_rankig_show_from_notification", false)) {
            cancelScheduledFinish();
            if (fragment != null) {
                fragment.stopSound(false);
            }
            PreferenceManager.getDefaultSharedPreferences(AlarmRankingScreenActivity.this).edit()
                    .putBoolean("key_alarm_rankig_show_from_notification", false).commit();
            finish();
        }
    }

    /**
     * Both are written by scheduleFinish and read by cancelScheduledFinish; they stay null until a
     * runtime is reported.
     */
    public Runnable finishRunnable;
    public Handler finishHandler;

    @Override
    public void onRuntimeSet(int minute) {
        // The fragment reports a runtime in minutes, which becomes the delay below.
        scheduleFinish(minute);
    }

    public void scheduleFinish(int minute) {
        // Each call replaces the stored runnable and handler, so cancelScheduledFinish cancels only the
        // latest one.
        finishRunnable = new Runnable() {

            @Override
            public void run() {
                // When the delay ends, only the fragment's alarm notifications are cancelled; the
                // activity itself is not finished here.
                fragment.cancelAlarmNotifications();
            }
        };
        finishHandler = new Handler();
        // The long multiplier avoids int overflow; 5 minutes becomes 300000 ms.
        finishHandler.postDelayed(finishRunnable, minute * 60000L);
    }

    @Override
    public void cancelScheduledFinish() {
        if (finishHandler != null && finishRunnable != null)
            finishHandler.removeCallbacks(finishRunnable);
    }

    @Override
    public void onAlarmStateChanged(RepeatUtil.AlarmState alarmState, int hours, int minute) {
        // Every state change from the fragment becomes the notification, including the cancel
        // case.
        showAlarmNotification(this, alarmState, hours, minute);
    }

    @Override
    public void onPagerStarted() {
        showSoundSearchView();
    }

    @Override
    public void onCategorySelected(RepeatUtil.SoundType type) {
        callback = type;
    }

}
