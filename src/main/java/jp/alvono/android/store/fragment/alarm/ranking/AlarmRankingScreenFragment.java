package jp.alvono.android.store.fragment.alarm.ranking;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.alarm.AlarmScreenActivity;
import jp.alvono.android.store.alarm.AlarmScreenReleaseActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.fragment.alarm.SoundPager;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.util.RepeatUtil;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.widget.SeekBarUnLock;

/**
 * Full-screen alarm for a ranking alarm. It plays a looping tone on the alarm stream and pauses
 * in-app music while the tone sounds. Unlocking opens the release screen.
 */
public class AlarmRankingScreenFragment extends BaseFragment implements View.OnClickListener {
	public static final String TAG = AlarmRankingScreenFragment.class.getSimpleName();
	private SeekBarUnLock unlockBar;
	private TextView dateView;
	private TextView nameView;
	private TextView timeView;
	private TextView setTimeView;
	private MediaPlayer mediaPlayer;
	// whether music playback was paused when the alarm sound started
	private boolean snoozeStarted = false;
	private boolean isVolumeAdjusted = false;
	private AudioManager audioManager;
	private Activity hostActivity;
	private Context appContext;
	private SoundPager.PagerListener pagerListener;
	private AlarmControl alarmControl;
	private Handler clockHandler;

	private long alarmId;
	private String buttonText, alarmName, songTitle,songId,  alarmUrl;
	private boolean snoozeEnabled, randomSound, mannerMode, launchedFromAlarm;
	private int minute, hour, runtime, snoozeDuration, snoozeCount, currentVolume;

	// TYPE ALARM.
	public static int alarmTypeSetting = 0;

	/**
	 * All settings come from intent extras. A missing extra yields id -1, int 0, boolean false or
	 * a null string.
	 */
	public AlarmRankingScreenFragment(Intent intent) {
		this.alarmId = intent.getLongExtra(
				"alarm_ranking_id", -1);
		this.buttonText = intent
				.getStringExtra("alarm_ranking_button_text");
		this.alarmName = intent
				.getStringExtra("alarm_ranking_name");
		this.songTitle = intent
				.getStringExtra("alarm_ranking_songTitle");
		this.songId = intent
				.getStringExtra("alarm_ranking_songID");
		this.hour = intent.getIntExtra(
				"alarm_ranking_timeHour", 0);
		this.minute = intent.getIntExtra(
				"alarm_ranking_timeMinute", 0);
		this.alarmUrl = intent
				.getStringExtra("alarm_ranking_alarmUrl");
		this.runtime = intent
				.getIntExtra("alarm_ranking_runtime", 0);
		this.snoozeDuration = intent
				.getIntExtra("alarm_ranking_snoozeDic", 0);
		this.snoozeCount = intent
				.getIntExtra("alarm_ranking_snoozeNum", 0);
		// Static, so every instance shares it and the most recently built fragment wins.
		// openReleaseScreen forwards this value rather than a per-instance copy.
		AlarmRankingScreenFragment.alarmTypeSetting = intent.getIntExtra("alarm_ranking_tyoe_setting", 0);
		this.snoozeEnabled = intent.getBooleanExtra(
				"alarm_ranking_issnooze", false);
		this.randomSound = intent
				.getBooleanExtra("alarm_ranking_randomSound", false);
		this.mannerMode = intent
				.getBooleanExtra(
						"alarm_ranking_isMannerMode", false);
		this.currentVolume = intent.getIntExtra(
				"alarm_ranking_currentVolume", 0);
		this.launchedFromAlarm = intent.getBooleanExtra(
				AlarmScreenActivity.appIsLock, false);
	}

	/* This is the interface used to notify the screen the state of the alarm */
	public static interface AlarmControl {
		public void onAlarmStateChanged(RepeatUtil.AlarmState state,
				int alarmId, int flags);
		public void releaseAlarm();
		public void onRuntimeSet(int runtimeInMinutes);

	}

	/**
	 * This method sets the listeners this fragment reports to.
	 * 
	 * @param alarmControl
	 *            The implemented interface of the AlarmControl class that
	 *            implements all its methods
	 */
	public void setListeners(AlarmControl alarmControl,
			SoundPager.PagerListener pagerListener) {
		this.alarmControl = alarmControl;
		this.pagerListener = pagerListener;
	}

	@Override
	public String getMemberId() {
		return appContext.getString(R.string.fragment_alarm_ranking_screen_title);
	}

	@Override
	public boolean isChecked() {
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
		hostActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_alarm_ranking_screen, null);
		audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		dateView = (TextView) v.findViewById(R.id.alarm_screen_date);
		Calendar cal = Calendar.getInstance();
		// alarmControl must be set through setListeners before the view is created, or this call
		// throws.
		alarmControl.onAlarmStateChanged(RepeatUtil.AlarmState.AlarmActive, 0, 0);
		String formattedDate = TextFormatter.formatDate(cal, getActivity());
		dateView.setText(formattedDate);
		nameView = (TextView) v.findViewById(R.id.alarm_screen_name);
		timeView = (TextView) v.findViewById(R.id.alarm_screen_time);
		Calendar cal1 = Calendar.getInstance();
		timeView.setText(String.format("%02d : %02d",
				cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE)));
		final Handler handler = clockHandler = new Handler();
		// refresh the clock every minute
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Calendar cal = Calendar.getInstance();
				timeView.setText(String.format("%02d : %02d",
						cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
				handler.postDelayed(this, 60000);
			}
		}, 60000);
		setTimeView = (TextView) v.findViewById(R.id.alarm_screen_set_time);
		// Manner mode applies the saved volume whatever the ringer mode is. Otherwise silent and
		// vibrate mute the alarm stream, and normal restores the saved volume. Flag 0 shows no
		// volume UI.
		if (mannerMode) {
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
		} else {
			// check to see if the user's phone is in silent mode
			AudioManager am = (AudioManager) getActivity().getSystemService(
					Context.AUDIO_SERVICE);
			switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
				break;
			}
		}
		unlockBar = (SeekBarUnLock) v.findViewById(R.id.seebar_layout);
		// The snooze-button flag is committed synchronously before the release sequence starts.
		unlockBar.setOnUnlockListener(new SeekBarUnLock.UnlockListener() {

			@Override
			public void onUnlock() {
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				Editor editor = sharedPreferences.edit();
				editor.putBoolean("key_alarm_snooze_btn", false);
				editor.commit();
				onUnlocked();
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		nameView.setText(alarmName);
		setTimeView.setText(String.format("%d : %02d", hour, minute));
		// If the user has chosen a custom ringtone for the alarm
		if (alarmUrl != null && !alarmUrl.equals("")) {
			playSound(alarmUrl);
		}
		// If the user has no set any custom ringtone for the alarm
		else {

			// Here, update the default ringtone to a random ringtone
			final int RINGTONE_TYPE = RingtoneManager.TYPE_ALARM;
			// Runs below Android M, or when checkDeniedItems reports nothing denied. It picks an
			// index in [0, count) and stores that tone as the device-wide default alarm, which
			// outlasts this screen. nextInt throws when count is 0.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !PermissionController.isAnyItemDenied(appContext, PermissionNames.storagePermissions)) {
				RingtoneManager ringManager = new RingtoneManager(getActivity());

				Random random = new Random(System.currentTimeMillis());
				int randomNum = random.nextInt(ringManager.getCursor()
						.getCount());
				RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
						RINGTONE_TYPE, ringManager.getRingtoneUri(randomNum));
				Uri sound = RingtoneManager.getActualDefaultRingtoneUri(
						getActivity(), RINGTONE_TYPE);
			}
			// The default is read even when the random pick was skipped. With no default set,
			// the fallback alarm tone is played.
			Uri defaultTone = RingtoneManager.getActualDefaultRingtoneUri(
					getActivity(), RINGTONE_TYPE);
			String tagString = defaultTone != null ? defaultTone.toString() : null;
			Log.v("TaG", "music " + tagString);
			if (tagString != null) {
				playSound(tagString);
			} else {
				playDefaultRingtone();
			}
		}

		// Reported after playback has been started or has failed over to the default tone.
		alarmControl.onRuntimeSet(runtime);
	}

	/**
	 * Any setup failure releases the player and retries with the system default alarm tone.
	 */
	public void playSound(final String urlString) {
		mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(getActivity(), Uri.parse(urlString));
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mediaPlayer.setLooping(true);
				mediaPlayer.prepare();
				mediaPlayer.start();
				// Pauses in-app music 100 ms later, after playback has begun.
				postSnoozeUpdate(false);
			} catch (IllegalArgumentException e) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				playDefaultRingtone();
				e.printStackTrace();
			} catch (SecurityException e) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				playDefaultRingtone();
				e.printStackTrace();
			} catch (IllegalStateException e) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				playDefaultRingtone();
				e.printStackTrace();
			} catch (IOException e) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				playDefaultRingtone();
				e.printStackTrace();
			}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(TAG);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (clockHandler != null) {
			clockHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// getMemberId throws after this point.
		appContext = null;
	}
	@Override
	public void onClick(View v) {
	}

	/**
	 * Stops the alarm sound and cancels the alarm notifications.
	 */
	public void onCloseRequested() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			postSnoozeUpdate(true);
		} else if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			postSnoozeUpdate(true);
		}
		NotificationManager notificationManager = (NotificationManager) hostActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(22222);
		notificationManager.cancel(11111);
	}
	/**
	 * Order matters. Release the alarm, clear both screen flags, record the wake-up, and stop the
	 * sound. Open the release screen last, because it finishes the host activity.
	 */
	public void onUnlocked() {
		alarmControl.releaseAlarm();
		SharedPreferences audioScreenPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Editor editorP = audioScreenPreferences.edit();
		editorP.putBoolean("key_alarm_screen_sound_prepare_show", false);
		editorP.commit();
		SharedPreferences isReleaseScreen = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Editor editorIsRelease = isReleaseScreen.edit();
		editorIsRelease.putBoolean("key_alarm_sound_screen_is_showing", false);
		editorIsRelease.commit();
		trackAlarmEvent(false);
		onCloseRequested();
		openReleaseScreen();
	}

	public void openReleaseScreen (){
		Intent releaseScreenIntent = new Intent(getActivity(), AlarmScreenReleaseActivity.class);
		releaseScreenIntent
		.setAction(AlarmScreenReleaseActivity.actionShowStoreRanking);
		releaseScreenIntent.putExtra(AlarmScreenReleaseActivity.actionShowStoreRankingType, alarmTypeSetting);
		startActivity(releaseScreenIntent);
		getActivity().finish();
	}

	/**
	 * On failure mediaPlayer stays assigned, so onCloseRequested and stopSound still release it.
	 * Music resume is posted right away because nothing is playing.
	 */
	private void playDefaultRingtone() {
		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(getActivity(), soundUri);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();
			mediaPlayer.start();
			postSnoozeUpdate(false);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			postSnoozeUpdate(true);
		} catch (SecurityException e) {
			e.printStackTrace();
			postSnoozeUpdate(true);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			postSnoozeUpdate(true);
		} catch (IOException e) {
			e.printStackTrace();
			postSnoozeUpdate(true);
		}
	}

	/**
	 * The Handler binds to the calling thread's Looper, so the caller needs one. The 100 ms delay
	 * lets the current callback finish first.
	 */
	public void postSnoozeUpdate(final boolean isBeingStopped) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setSnoozeMode(isBeingStopped);
			}
		}, 100);
	}

	/**
	 * Acts only when hosted by a BaseActivity. snoozeStarted pairs each pause with one resume, so
	 * music resumes only if this fragment paused it.
	 */
	public void setSnoozeMode(boolean isBeingStopped) {
		if (getActivity() instanceof jp.alvono.android.store.BaseActivity) {
			BaseActivity baseActivity = (BaseActivity) getActivity();
			if (isBeingStopped) { // resume music if it was paused
				if (snoozeStarted) {
					snoozeStarted = false;
					baseActivity.playTrack();
				}

			} else { // pause music while the alarm sounds
				if (SessionState.isInitialized()) {
					baseActivity.pauseTrack();
					snoozeStarted = true;
				}else{
					snoozeStarted = false;
				}
			}
		}
	}

	/**
	 * When snoozeMode is true, music resumes at once; when false, it resumes after a 100 ms post.
	 * With no player, nothing happens.
	 */
	public void stopSound(boolean snoozeMode) {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			if (snoozeMode)
				setSnoozeMode(true);
			else
				postSnoozeUpdate(true);
		} else if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			if (snoozeMode)
				setSnoozeMode(true);
			else
				postSnoozeUpdate(true);
		}
	}

    /**
     * true records "Close" and false records "WakeUp". This class only passes false.
     */
    private void trackAlarmEvent(boolean isSleeping) {
        if(isSleeping) {
        	AnalyticsTracker.getInstance().trackEvent(
        			"Alarm",
        			"Ranking",
        			"Close", 0);
        } else {
        	AnalyticsTracker.getInstance().trackEvent(
        			"Alarm",
        			"Ranking",
        			"WakeUp", 0);
        }
    }
}
