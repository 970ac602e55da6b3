/*
 * Runs the full-screen alarm screen shown when an alarm fires. newInstance copies the firing
 * Intent's extras into fragment arguments, and onCreateView reads them back into fields, shows the
 * date and a live clock, and sets the alarm stream volume from the ringer mode. onViewCreated then
 * starts a looping alarm sound. The close button, the snooze button and the unlock bar each clear
 * shared preference flags, release the player and finish the host; close and unlock also disable a
 * one-shot alarm in the database. A BaseActivity host's music is paused shortly after the alarm
 * sound starts and resumed after it stops, coordinated through isStoppedByAlarm.
 */
package jp.alvono.android.store.fragment.alarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.ExitActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.alarm.AlarmScreenActivity;
import jp.alvono.android.store.alarm.AlarmScreenReleaseActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.util.RepeatUtil;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.widget.SeekBarUnLock;

/**
 * Needs a host activity that implements AlarmScreenListener, because onAttach casts the activity
 * to it. The view fields are filled in onCreateView and then used in onViewCreated, so those two
 * callbacks must run in that order.
 */
public class AlarmScreenFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = AlarmScreenFragment.class.getSimpleName();
    /**
     * resetAlarm sets this to true when a one-shot alarm is disabled; nothing in this class ever
     * sets it back to false.
     */
    public static boolean alarmListChanged = false;

    private boolean snoozeEnabled;
    private AudioManager audioManager;
    private ImageButton closeButton;
    private ImageButton snoozeButton;

    private TextView dateView;
    private TextView nameView;
    private TextView timeView;
    private TextView setTimeView;
    private String alarmName;
    private Context context;
    private Activity activity;
    private MediaPlayer mediaPlayer;
    /**
     * True only while this fragment has paused the BaseActivity host's music, so that
     * updateBaseActivityMusic resumes only what it paused.
     */
    private boolean isStoppedByAlarm = false;
    private int timeHour;
    private int timeMinute;
    private String alarmUrl;
    private String songTitle;
    private String songId;
    /**
     * Passed to listener.snoozeFor as soon as the sound starts, and handed back unchanged in
     * requestSnooze.
     */
    private int runtime;
    private int snoozeDic;
    private int snoozeNum;
    private boolean appIsOff;
    private boolean appIsLock;
    private boolean randomSound;
    private boolean alarmHandled = false;
    private SeekBarUnLock unlockBar;
    /**
     * onCreateView overwrites this with the live alarm stream level, and onDestroyView writes it
     * back to undo any muting.
     */
    private int currentVolume;
    private boolean isMannerMode;
    /**
     * Stays -1 when the Intent carries no "id" extra; getAlarm is then looked up with -1.
     */
    private long alarmId = -1;
    /**
     * Drives the once-a-minute clock loop; onDestroyView clears its queue to stop that loop.
     */
    private Handler handler;

    /**
     * Callbacks into the host activity. requestSnooze receives every alarm setting, so the host
     * can reschedule with the same sound, volume and snooze values.
     */
    public interface AlarmScreenListener {
        void requestSnooze(int snoozeNum, String name, int timeHour, int timeMinute, String alarmUrl, int runtime,
                           int snoozeDic, boolean issnooze, boolean randomSound, String songTitle, String songId, long alarmId,
                           int currentVolume, boolean isMannerMode);
        void onAlarmAction(RepeatUtil.AlarmState state, int songResID, int alarmResID, long alarmId);
        void snoozeFor(int duration);
        void cancelAutoDismiss();
    }
    private AlarmScreenListener listener;

    @Override
    public String getTitle() {
        // context is set in onAttach and nulled in onDestroy, so this works only while the
        // fragment is attached.
        return context.getString(R.string.fragment_alarm_title);
    }


    /**
     * Missing extras fall back to these defaults: id -1, ints 0, booleans false, strings null. The
     * keys here must match the keys readArguments reads.
     */
    public static AlarmScreenFragment newInstance(Intent intent) {

        AlarmScreenFragment fragment = new AlarmScreenFragment();
        Bundle args = new Bundle();

        args.putLong("id", intent.getLongExtra("id", -1));

        args.putString("name", intent.getStringExtra("name"));

        args.putString("songTitle", intent.getStringExtra("songTitle"));

        args.putString("songID", intent.getStringExtra("songID"));

        args.putInt("timeHour", intent.getIntExtra("timeHour", 0));

        args.putInt("timeMinute", intent.getIntExtra("timeMinute", 0));

        args.putString("alarmUrl", intent.getStringExtra("alarmUrl"));

        args.putInt("runtime", intent.getIntExtra("runtime", 0));

        args.putInt("snoozeDic", intent.getIntExtra("snoozeDic", 0));

        args.putInt("snoozeNum", intent.getIntExtra("snoozeNum", 0));

        args.putBoolean("issnooze", intent.getBooleanExtra("issnooze", false));

        args.putBoolean("randomSound", intent.getBooleanExtra("randomSound", false));

        args.putBoolean("isMannerMode", intent.getBooleanExtra("isMannerMode", false));

        args.putInt("currentVolume", intent.getIntExtra("currentVolume", 0));

        args.putBoolean(AlarmScreenActivity.appIsOff,
                intent.getBooleanExtra(AlarmScreenActivity.appIsOff, false));

        args.putBoolean(AlarmScreenActivity.appIsLock,
                intent.getBooleanExtra(AlarmScreenActivity.appIsLock, false));

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from onCreateView before anything uses alarmId or the sound settings. newInstance
     * always stores "id", so the 0 that getLong returns for a missing key never applies to bundles
     * built there.
     */
    public void readArguments(Bundle arguments) {
        alarmId = arguments.getLong("id");
        alarmName = arguments.getString("name");
        songTitle = arguments.getString("songTitle");
        songId = arguments.getString("songID");
        timeHour =  arguments.getInt("timeHour");
        timeMinute = arguments.getInt("timeMinute");
        alarmUrl = arguments.getString("alarmUrl");
        runtime = arguments.getInt("runtime");
        snoozeDic = arguments.getInt("snoozeDic");
        snoozeNum = arguments.getInt("snoozeNum");
        snoozeEnabled = arguments.getBoolean("issnooze");
        randomSound = arguments.getBoolean("randomSound");
        isMannerMode = arguments.getBoolean("isMannerMode");
        currentVolume = arguments.getInt("currentVolume");
        appIsOff = arguments.getBoolean(AlarmScreenActivity.appIsOff);
        appIsLock = arguments.getBoolean(AlarmScreenActivity.appIsLock);
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement the listener; setListener can
        // replace the listener later.
        listener = (AlarmScreenListener)activity;
        // The application context serves getTitle, the storage permission check and
        // ExitActivity.exitApplication. The activity reference is kept for the NotificationManager
        // lookup in cancelAlarmNotifications.
        context = activity.getApplicationContext();
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with a null parent, so the attached container does not supply
        // layout params to the root view.
        View view = inflater.inflate(R.layout.activity_alarm_screen, null);

        audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

        dateView = (TextView)view.findViewById(R.id.alarm_screen_date);

        Bundle bundle = getArguments();
        // Must come before onAlarmAction so that the real alarmId is reported, not the initial -1.
        readArguments(bundle);

        if(listener != null) {
            // Reports the AlarmActive state with both resource ids set to 0.
            listener.onAlarmAction(RepeatUtil.AlarmState.AlarmActive, 0, 0, alarmId);
        }

        Calendar c = Calendar.getInstance();

        String text = TextFormatter.formatDate(c, getActivity());
        dateView.setText(text);

        nameView = (TextView)view.findViewById(R.id.alarm_screen_name);

        timeView = (TextView)view.findViewById(R.id.alarm_screen_time);

        closeButton = (ImageButton)view.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        c = Calendar.getInstance();

        // The hour is zero-padded: at 7:05 the clock shows "07 : 05".
        timeView.setText(String.format("%02d : %02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        handler = new Handler();
        // Refresh the clock once a minute
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Calendar c = Calendar.getInstance();
                timeView.setText(String.format("%02d : %02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
                handler.postDelayed(this, 60000);
            }
        }, 60000);

        setTimeView = (TextView)view.findViewById(R.id.alarm_screen_set_time);

        snoozeButton = (ImageButton)view.findViewById(R.id.alarm_snooze_button);

        int currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        // After this, currentVolume always equals the live alarm level, so the "currentVolume"
        // extra is only a starting value.
        if (currentMediaVolume != currentVolume) {
            currentVolume = currentMediaVolume;
        }
        // In manner mode the stream keeps its current level. Otherwise silent and vibrate modes
        // mute the alarm stream, and normal mode keeps it. Example: level 5 in vibrate mode
        // becomes 0 while the screen is shown, and onDestroyView restores 5.
        if (isMannerMode) {

            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
        } else {
            int mode = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            switch (mode) {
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

        // hideSystemUi uses an API 14 flag, so it is only called on Ice Cream Sandwich or later.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= android.os.Build.VERSION.SDK_INT) {
            hideSystemUi(view);
        }

        unlockBar = (SeekBarUnLock) view.findViewById(R.id.seebar_layout);
        unlockBar.setOnUnlockListener(new SeekBarUnLock.UnlockListener() {
            @Override
            public void onUnlock() {
                // Unlocking counts as a full dismissal, so the snooze flag is cleared before
                // onUnlocked runs.
                PreferenceManager.getDefaultSharedPreferences(
                        AlarmScreenFragment.this.getActivity()).edit()
                        .putBoolean("key_alarm_snooze_btn", false).commit();
                onUnlocked();
            }
        });

        return view;
    }

    /**
     * TargetApi only quiets lint; the version check is done at the caller.
     */
    @TargetApi(14)
    private void hideSystemUi(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // alarmName and the set time come from readArguments, which onCreateView has already run.
        nameView.setText(alarmName);

        // Unlike the live clock, the hour is not padded: 7:05 shows as "7 : 05".
        setTimeView.setText(String.format("%d : %02d", timeHour, timeMinute));

        if (snoozeEnabled) {
            snoozeButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's layout space, so the screen layout is the same with or
            // without snooze.
            snoozeButton.setVisibility(View.INVISIBLE);
        }
        snoozeButton.setOnClickListener(this);

        // A non-empty alarmUrl is played directly. Otherwise a random system alarm tone is chosen,
        // but only below Android M or when no storage permission is denied.
        if (alarmUrl != null && !alarmUrl.equals("")) {
            playAlarmSound(alarmUrl);
        } else {
            // Pick a random ringtone as the default alarm sound
            if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT
                    || !PermissionController.isAnyItemDenied(context, PermissionNames.storagePermissions)) {
                RingtoneManager manager = new RingtoneManager(getActivity());
                Random rnd = new Random(System.currentTimeMillis());
                // nextInt(count) returns an index from 0 to count - 1, one of the ringtones listed
                // by the manager's cursor.
                int i = rnd.nextInt(manager.getCursor().getCount());
                // This writes the device's default alarm ringtone setting, so the random pick
                // persists beyond this alarm.
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM,
                        manager.getRingtoneUri(i));
                RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM);
            }
            // Fallback chain: the device's default alarm URI if one exists, otherwise
            // playDefaultRingtone.
            Uri defaultAlarmUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM);
            if (defaultAlarmUri != null) {
                playAlarmSound(defaultAlarmUri.toString());
            } else {
                playDefaultRingtone();
            }


        }
        // Called whichever sound path ran, so the listener must already be set when the view is
        // created.
        listener.snoozeFor(runtime);

    }

    /**
     * Any earlier player is fully released first, so only one MediaPlayer is ever held. If
     * playback fails, the player is released and playDefaultRingtone takes over; if it succeeds, a
     * delayed check pauses the host's music.
     */
    public void playAlarmSound(String url) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(getActivity(), Uri.parse(url));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
            scheduleSoundCheck(false);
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
            // Here stop is called only when the player is playing, because after a failed
            // setDataSource or prepare the player is not in a started state.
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

    /**
     * Stops the clock loop and restores the alarm volume saved in onCreateView. Until this runs, a
     * muted stream stays muted.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, getTitle and the ExitActivity calls in onClick have no context to use.
        context = null;
    }

    /**
     * Both branches release the player; stop() is called only while it is playing. With isOnBase
     * true the host's music resumes at once, otherwise after 100 ms. With no player, nothing
     * happens and the music is not resumed.
     */
    public void stopSound(boolean isOnBase) {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            if (isOnBase) {
                updateBaseActivityMusic(true);
            } else {
                scheduleSoundCheck(true);
            }

        } else if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

            if (isOnBase) {
                updateBaseActivityMusic(true);
            } else {
                scheduleSoundCheck(true);
            }
        }
    }

    public void setListener(AlarmScreenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.close_btn:
            // Dismiss path: stops auto-dismiss, clears the three preference flags, releases the
            // sound and resumes music through cancelAlarmNotifications, disables a one-shot alarm,
            // then finishes.
            listener.cancelAutoDismiss();
            PreferenceManager.getDefaultSharedPreferences(
                    AlarmScreenFragment.this.getActivity()).edit()
                    .putBoolean("key_alarm_screen_sound_prepare_show", false).commit();
            PreferenceManager.getDefaultSharedPreferences(
                    AlarmScreenFragment.this.getActivity()).edit()
                    .putBoolean("key_alarm_sound_screen_is_showing", false).commit();
            PreferenceManager.getDefaultSharedPreferences(
                    AlarmScreenFragment.this.getActivity()).edit()
                    .putBoolean("key_alarm_snooze_btn", false).commit();
            cancelAlarmNotifications();

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                updateBaseActivityMusic(true);
            } else if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                updateBaseActivityMusic(true);
            }

            AlarmDatabaseHelper db = AlarmDatabaseHelper
                    .getInstance(getActivity());
            // All three index fields are set to -1 before the update is saved. resetAlarm also
            // disables the alarm if it does not repeat.
            Alarm alarm = db.getAlarm(alarmId);
            if (alarm != null) {
                alarm.positionIndex = -1;
                alarm.alarmIndex = -1;
                alarm.rowIndex = -1;
                resetAlarm(alarm);
                db.updateAlarm(alarm);
            }

            NotificationManager notMang = (NotificationManager) getActivity()
                    .getSystemService(AlarmScreenActivity.NOTIFICATION_SERVICE);
            notMang.cancel(22222);
            // Clears the static saved Intent so the host does not show this alarm again.
            AlarmScreenActivity.savedIntent = null;
            // When the app was off as the alarm fired, exitApplication runs before finish;
            // otherwise only this activity closes.
            if (appIsOff) {
                ExitActivity.exitApplication(context);
                getActivity().finish();
            } else {
                getActivity().finish();
            }
            break;


        case R.id.alarm_snooze_button:
            // Snooze path: unlike close and unlock, it sets key_alarm_snooze_btn to true, leaves
            // the alarm in the database as it is, and logs a Snooze event.
            listener.cancelAutoDismiss();
            logAlarmAction(true);
            PreferenceManager.getDefaultSharedPreferences(
                    AlarmScreenFragment.this.getActivity()).edit()
                    .putBoolean("key_alarm_screen_sound_prepare_show", false).commit();
            PreferenceManager.getDefaultSharedPreferences(
                    AlarmScreenFragment.this.getActivity()).edit()
                    .putBoolean("key_alarm_sound_screen_is_showing", false).commit();
            PreferenceManager.getDefaultSharedPreferences(
                    AlarmScreenFragment.this.getActivity()).edit()
                    .putBoolean("key_alarm_snooze_btn", true).commit();
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                updateBaseActivityMusic(true);
            } else if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                updateBaseActivityMusic(true);
            }

            // Hands every setting read from the arguments back to the host so it can schedule the
            // next ring with the same values.
            listener.requestSnooze(snoozeNum, alarmName, timeHour, timeMinute,
                    alarmUrl, runtime, snoozeDic, snoozeEnabled, randomSound, songTitle, songId, alarmId, currentVolume,
                    isMannerMode);


            if (appIsOff) {
                ExitActivity.exitApplication(context);
                getActivity().finish();
            } else {
                getActivity().finish();
            }
            break;
        default:
            break;
        }
    }

    /**
     * The unlock path logs WakeUp and the snooze button logs Snooze; the close button logs
     * neither.
     */
    private void logAlarmAction(boolean isSnooze) {
        if (isSnooze) {
            AnalyticsTracker.getInstance().trackEvent("Alarm",
                    "Normal",
                    "Snooze", 0);
        } else {
            AnalyticsTracker.getInstance().trackEvent("Alarm",
                    "Normal",
                    "WakeUp", 0);
        }
    }

    /**
     * Releases any player, resumes the host's music at once, and cancels notifications 22222 and
     * 11111. It uses the activity field from onAttach, so the fragment must have been attached.
     */
    public void cancelAlarmNotifications() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            updateBaseActivityMusic(true);
        } else if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            updateBaseActivityMusic(true);
        }

        NotificationManager notMang = (NotificationManager) activity
                .getSystemService(AlarmScreenActivity.NOTIFICATION_SERVICE);
        notMang.cancel(22222);
        notMang.cancel(11111);

    }

    /**
     * Order of steps: stop auto-dismiss, clear the two screen flags, disable a one-shot alarm,
     * drop the saved Intent, release the sound, log WakeUp, then open the release screen, which
     * finishes this activity.
     */
    public void onUnlocked() {
        listener.cancelAutoDismiss();
        PreferenceManager.getDefaultSharedPreferences(
                AlarmScreenFragment.this.getActivity()).edit()
                .putBoolean("key_alarm_screen_sound_prepare_show", false).commit();
        PreferenceManager.getDefaultSharedPreferences(
                AlarmScreenFragment.this.getActivity()).edit()
                .putBoolean("key_alarm_sound_screen_is_showing", false).commit();


        AlarmDatabaseHelper db = AlarmDatabaseHelper.getInstance(getActivity());
        Alarm alarm = db.getAlarm(alarmId);
        if (alarm != null) {
            alarm.positionIndex = -1;
            alarm.alarmIndex = -1;
            alarm.rowIndex = -1;
            resetAlarm(alarm);
            db.updateAlarm(alarm);
        }
        AlarmScreenActivity.savedIntent = null;
        cancelAlarmNotifications();
        logAlarmAction(false);
        startReleaseScreen();
    }

    /**
     * Opens the release screen with its web-view action and finishes the alarm activity, so Back
     * does not return to the alarm.
     */
    public void startReleaseScreen() {
        Intent i = new Intent(getActivity(), AlarmScreenReleaseActivity.class);
        i.setAction(AlarmScreenReleaseActivity.actionShowWebView);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * Last fallback, reached with mediaPlayer already null. If it fails, scheduleSoundCheck(true)
     * resumes any music this fragment paused, so the host is not left paused.
     */
    private void playDefaultRingtone() {
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_ALARM);
        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(getActivity(), notification);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
            scheduleSoundCheck(false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            scheduleSoundCheck(true);
        } catch (SecurityException e) {
            e.printStackTrace();
            scheduleSoundCheck(true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            scheduleSoundCheck(true);
        } catch (IOException e) {
            e.printStackTrace();
            scheduleSoundCheck(true);
        }
    }

    /**
     * Waits 100 ms, then pauses (false) or resumes (true) the host's music. The Handler is local,
     * so these posts are not cleared by onDestroyView.
     */
    public void scheduleSoundCheck(final boolean isOnBase) {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateBaseActivityMusic(isOnBase);
            }

        }, 100);
    }

    /**
     * Does nothing unless the host is a BaseActivity. A pause happens only while something is
     * playing. A resume happens only if this fragment caused the pause, and the flag is
     * cleared first so playTrack runs once.
     */
    public void updateBaseActivityMusic(boolean isPlay) {
        if (!(getActivity() instanceof BaseActivity))
            return;
        BaseActivity temp = (BaseActivity) getActivity();
        if (isPlay) {
            if (isStoppedByAlarm) {
                isStoppedByAlarm = false;
                temp.playTrack();
            }
        } else {
            // Example: if the host is playing when the alarm sound starts, it is paused and the
            // flag is set. A later call with isPlay true clears the flag and calls playTrack once.
            if (SessionState.isPlaying() == true) {
                temp.pauseTrack();
                isStoppedByAlarm = true;
            } else {
                isStoppedByAlarm = false;
            }
        }
    }

    /**
     * Only non-repeating alarms are changed. For those, cancelAllAlarms runs, the alarm is
     * disabled and the static alarmListChanged flag is set. Repeating alarms stay as they are.
     */
    private void resetAlarm(Alarm alarm) {
        if (alarm.repeatType == RepeatUtil.RepeatType.None) {
            // Called with the host activity as context, and only for the non-repeating case that
            // the method comment describes.
            AlarmManagerHelper.cancelAllAlarms(activity);
            alarm.enabled = false;
            alarmListChanged = true;
        }
    }

}
