/*
 * Turns system broadcasts into app actions. Shutdown only disables media scanning and returns.
 * Boot re-enables scanning, resets media control and clears the sleep timer. Replacing this app's
 * own package also clears the timer. Audio becoming noisy pauses playback and can mute music while
 * playing. A second chain then handles screen off, screen on and user present by sending
 * MediaService notification hide or show actions, and may launch the lock-screen player.
 */
package jp.alvono.android.store.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import jp.alvono.android.store.LockScreenPlayerActivity;
import jp.alvono.android.store.media.MediaScannerReceiver;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.mediaservice.MediaStateControlEventReceiver;
import jp.alvono.android.store.remote.LockScreenPreferences;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;

public class DeviceEventReceiver extends BroadcastReceiver {

	private static final String TAG = DeviceEventReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Logger.logDebug(TAG, "onReceive : action = " + action);
		
		if (TextUtils.equals(action, Intent.ACTION_SHUTDOWN)) {
			MediaScannerReceiver.setScanFeasible(context, false);
			return;
		}

		// Read after the shutdown check, and used both by the action chain below and by the
		// lock-screen chain.
		final boolean isLockScreenEnabled = LockScreenPreferences.isLockScreenEnabled(context);

		if (TextUtils.equals(action, Intent.ACTION_BOOT_COMPLETED)) {
			Logger.logDebug("DeviceEventReceiver", "Intent.ACTION_BOOT_COMPLETED" );
			MediaScannerReceiver.setScanFeasible(context, true);
			MediaStateControlEventReceiver.setMediaControlEnabled(context, 0);
			AlarmReceiver.clearSleepTimer(context);
		} else if (TextUtils.equals(action, Intent.ACTION_PACKAGE_REPLACED)) {
			String srcPackage = intent.getDataString();
			// The data string takes the form "package:<name>", so only the replacement of this app
			// clears the timer.
			String packageName = "package:" + context.getPackageName();
			if (srcPackage.equals(packageName)) {
				AlarmReceiver.clearSleepTimer(context);
			}
		} else if (TextUtils.equals(action, AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			// Playback is paused when audio becomes noisy, but only while something is playing.
			if (SessionState.isPlaying()) {
				Intent serviceIntent = new Intent(context, MediaService.class);

				serviceIntent.setAction("jp.alvono.android.store.mediaservice.PAUSE");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					serviceIntent.putExtra("key_service_start_background", true);
					ContextCompat.startForegroundService(context, serviceIntent);
				} else {
					context.startService(serviceIntent);
				}
			}
			// Volume control defaults to on; when it is on and playback is still reported as
			// playing, the music stream is set to 0 with no UI flags.
			boolean volumeControl = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_volume_control",
					true);
			if (volumeControl) {
				if (SessionState.isPlaying()) {
					AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				}
			}
		}

		// スクリーンロック処理
		if (isLockScreenEnabled && !LockScreenPreferences.isLockScreenTypeDefault(context)
				&& TextUtils.equals(action, Intent.ACTION_SCREEN_OFF) && SessionState.isPlaying()) {
			// Reached only for screen off with the lock screen enabled, a non-default lock type
			// and playback running; the notification is hidden before the lock activity starts.
			Intent serviceIntent = new Intent(context, MediaService.class);

			serviceIntent.setAction("jp.alvono.android.store.mediaservice.NOTIFICATION_HIDE");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				serviceIntent.putExtra("key_service_start_background", true);
				ContextCompat.startForegroundService(context, serviceIntent);
			} else {
				context.startService(serviceIntent);
			}
			startLockActivity(context);
		} else if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF) && !isLockScreenEnabled) {
			Intent serviceIntent = new Intent(context, MediaService.class);

			serviceIntent.setAction("jp.alvono.android.store.mediaservice.NOTIFICATION_HIDE");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				serviceIntent.putExtra("key_service_start_background", true);
				ContextCompat.startForegroundService(context, serviceIntent);
			} else {
				context.startService(serviceIntent);
			}
		} else if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
			// Before Lollipop the notification is shown on every screen on; from Lollipop only
			// when the lock screen is enabled.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				Intent serviceIntent = new Intent(context, MediaService.class);

				serviceIntent.setAction("jp.alvono.android.store.mediaservice.NOTIFICATION_SHOW");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					serviceIntent.putExtra("key_service_start_background", true);
					ContextCompat.startForegroundService(context, serviceIntent);
				} else {
					context.startService(serviceIntent);
				}
			} else {
				if (isLockScreenEnabled) {
					Intent serviceIntent = new Intent(context, MediaService.class);

					serviceIntent.setAction("jp.alvono.android.store.mediaservice.NOTIFICATION_SHOW");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						serviceIntent.putExtra("key_service_start_background", true);
						ContextCompat.startForegroundService(context, serviceIntent);
					} else {
						context.startService(serviceIntent);
					}
				}
			}
		} else if (TextUtils.equals(action, Intent.ACTION_USER_PRESENT)) {
			// Unlocking the device always shows the notification again, whatever the lock-screen
			// settings.
			Intent serviceIntent = new Intent(context, MediaService.class);

			serviceIntent.setAction("jp.alvono.android.store.mediaservice.NOTIFICATION_SHOW");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				serviceIntent.putExtra("key_service_start_background", true);
				ContextCompat.startForegroundService(context, serviceIntent);
			} else {
				context.startService(serviceIntent);
			}

		}

	}

	/**
	 * 　ロック画面を表示する<br>
	 */
	private void startLockActivity(Context context) {
		Logger.logDebug(TAG, "startLockActivity");

		// Called only from the screen-off branch, after the notification hide request has been
		// sent.
		Intent lockIntent = new Intent(context, LockScreenPlayerActivity.class);
		lockIntent.addFlags(872677376);
		context.startActivity(lockIntent);
	}

}
