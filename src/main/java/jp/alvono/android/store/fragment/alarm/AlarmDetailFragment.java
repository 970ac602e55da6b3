/*
 * Edits one Alarm on a list screen. The header shows the time, eight rows hold the settings (Msg,
 * Repeat, Sound, AlarmManage, Snooze, SnoozeDic, SnoozeNumber, AlarmRunTime), and the footer
 * saves, cancels or deletes. Header and row taps open picker dialogs that keep a pending value in
 * a field and copy it into the alarm and the row text only on the positive button. Saving runs
 * copyFormToAlarm, saveAlarm and AlarmManagerHelper. Choosing a sound instead parks the alarm in
 * the database's term table through insertAlarm and reloads it from the alarm_detail_alarm_id
 * preference when the screen is rebuilt. A bound TrialMediaService plays previews and reports back
 * through an AIDL callback, while chained AsyncTasks fetch a recommended track, its music entry
 * and albums.
 */
package jp.alvono.android.store.fragment.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter2.AlarmItemAdapter;
import jp.alvono.android.store.adapter2.RadioSoundAdapter;
import jp.alvono.android.store.adapter2.RepeatSoundAdapter;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.alarm.AlarmDetailHeaderView;
import jp.alvono.android.store.alarm.AlarmDetailsFooterView;
import jp.alvono.android.store.alarm.AlarmItem;
import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.alarm.RepeatDialogView;
import jp.alvono.android.store.alarm.SoundActivity;
import jp.alvono.android.store.alarm.SoundDialogView;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.MusicAlbumsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MusicDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MusicTracksRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TrackRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.fragment.BaseListFragment;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.mediaservice.IMediaService;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.mediaservice.MediaServiceCallback;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.mediaservice.TrialMediaService;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.RepeatUtil;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.util.StoreDialogs;

import net.simonvt.numberpicker.NumberPicker;

/**
 * The fragment is the listener for its own adapter, header, footer and both dialog views, so every
 * user action on the screen ends in a method of this class. The alarm field is the one object
 * being edited. The seven day flags, snoozeDistance, snoozeNumber, runTime and selectedRepeat are
 * scratch copies that the dialogs commit into it.
 */
public class AlarmDetailFragment extends BaseListFragment implements
		AlarmItemAdapter.Listener, AlarmDetailHeaderView.OnTimeClickListener,
		AlarmDetailsFooterView.OnFooterActionListener,
		SoundDialogView.SoundSelectListener, RepeatDialogView.DaySelectListener {
	/**
	 * Used as the log tag and as the screen name that onStart sends to AnalyticsTracker.
	 */
	public static final String logTag = AlarmDetailFragment.class
			.getSimpleName();
	/**
	 * Static because newInstance runs before the fragment instance is configured. It is set when a
	 * track is supplied, handed to the adapter as setManualVolume in onViewCreated, and reset
	 * there at once.
	 */
	private static boolean manualVolumeRequested = false;
	private AlarmItemAdapter alarmAdapter;
	private String message;
	/**
	 * Pending picker values. snoozeDistance and runTime are minutes parsed from the 分 entries;
	 * snoozeNumber is a count, with 1000 standing for the 無制限 entry. Each is seeded from the alarm
	 * when its dialog opens and reaches the alarm only on the positive button.
	 */
	private int snoozeDistance;
	private int snoozeNumber;
	private int runTime;
	private Activity hostActivity;
	/**
	 * Row id of the alarm being edited, with -1 for a new alarm. It comes from the arguments or
	 * from the alarm_detail_alarm_id preference that insertAlarm writes, and the preference wins
	 * when it is set.
	 */
	private long alarmId;
	private ListView listView;
	private String[] options;
	private SoundDialogView snoozePickerView;
	private RepeatDialogView repeatDialogView;
	private RadioSoundAdapter optionAdapter;
	private RepeatSoundAdapter repeatAdapter;
	private String ringtoneUri;
	private int volume;
	private SoundPager.PagerListener pagerListener;
	/**
	 * Label of the option picked in the repeat list. findSelectedIndex and onRepeatSelected set
	 * it, and the repeat dialog's positive button reads it.
	 */
	private String selectedRepeat;
	private int alarmHour;
	private int alarmMinute;
	private MediaParcelable trackData;
	private int soundSettings;
	private Dialog dialog;
	/**
	 * Adapter positions checked in the day dialog, from 0 for Monday to 6 for Sunday. It stays
	 * null until onDaySelected first seeds it, and refreshRepeatAdapter does nothing before that.
	 */
	private List<Integer> selectedDays;
	private View playButton;
	private TextView playText;
	private IMediaService mediaService;
	private boolean mediaPlaying;
	private AudioManager audioManager;
	protected String trackId;
	protected List<Track2> tracks;
	protected Music2 music;
	protected Track2 track;
	protected String artistId;
	protected List<Album2> albums;
	protected boolean hasSingle;
	protected View progressView;
	/**
	 * Repeat type as last committed by a dialog. buildSelectedDays reads this field, not
	 * alarm.repeatType, to decide whether saved day positions are restored or cleared.
	 */
	public RepeatType repeatType;
	private AlarmDatabaseHelper alarmDatabase;
	private Alarm alarm;
	private AlarmDetailHeaderView headerView;
	private AlarmDetailsFooterView footerView;
	private List<AlarmItem> alarmItems;
	/**
	 * Working copy of the weekday choice. buildRepeatDaysText writes these flags into the alarm.
	 * parseRepeatDays, applyDaysFromAlarm and buildSelectedDays fill them from row text or from an
	 * alarm.
	 */
	private boolean sundaySelected = false;
	private boolean mondaySelected = false;
	private boolean tuesdaySelected = false;
	private boolean wednesdaySelected = false;
	private boolean thursdaySelected = false;
	private boolean fridaySelected = false;
	private boolean saturdaySelected = false;
	/**
	 * Stops onTimeClick and onOptionSelected from opening a second dialog over the first. Every
	 * close path of each dialog resets it.
	 */
	private boolean dialogShowing = false;
	/**
	 * True while this screen has paused the app's main player. The save, cancel, delete and
	 * library paths resume playback and clear the mini_player_stop_by_alarm preference, which
	 * mirrors this flag.
	 */
	private boolean miniPlayerPausedByAlarm = false;
	/**
	 * Follows preview playback from media service events. onPause uses it to stop a running
	 * preview and set previewResumePending so that onResume can restart it.
	 */
	public boolean previewPlaying = false;
	/**
	 * First track fetched by loadRecommendations. While it is non-empty it is also the fallback
	 * track id for the track-list requests.
	 */
	protected String defaultTrackId = "30424099";
	/**
	 * Offset for the next track-list request. appendTracks advances it by the number of tracks
	 * appended, and loadTrackOfType sets it to 1.
	 */
	protected int trackOffset = 0;
	public boolean previewResumePending = false;
	/**
	 * Last state given to onPlayStateChanged: 0 after a play event, 1 after pause, stop,
	 * completion or error.
	 */
	private int playState = 1;
	/**
	 * Set on EVENT_PREPARED and cleared on EVENT_PLAY_COMPLETED. While it is set, playPreview
	 * resumes the prepared preview instead of loading a new playlist.
	 */
	private boolean trialPlay = false;

	/**
	 * Receives the TrialMediaService binder requested by bindMediaService. The callback is
	 * registered as soon as the interface exists and is unregistered before mediaService is
	 * cleared.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			Logger.logDebug(logTag, "onServiceConnected");
			mediaService = IMediaService.Stub.asInterface(service);
			registerMediaCallback();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			unregisterMediaCallback();
			mediaService = null;
			Logger.logDebug(logTag, "onServiceDisconnected");
		}
	};

	private final MediaServiceCallback.Stub mediaCallback = new MediaServiceCallback.Stub() {
		@Override
		public void onEvent(final MediaServiceEvent event)
				throws RemoteException {
			// onEvent is called on a binder thread. The work is therefore posted to handler, which
			// onAttach creates on the main thread, before any view is touched.
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (event.getEvent()) {
					// A prepared event only records that a preview is loaded; the play button
					// itself changes on EVENT_PLAYED.
					case MediaServiceEvent.EVENT_PREPARED:
						trialPlay = true;
						break;
					case MediaServiceEvent.EVENT_PLAYED:
						// These checks skip view updates once the fragment has left its activity.
						// The completion case below runs without the check.
						if ((!isDetached()) && (getActivity() != null)) {
							previewPlaying = true;
							onPlayStateChanged(0);
						}
						break;
					case MediaServiceEvent.EVENT_PAUSED:
					case MediaServiceEvent.EVENT_STOPPED:
						if ((!isDetached()) && (getActivity() != null)) {
							previewPlaying = false;
							onPlayStateChanged(1);
						}
						break;
					case MediaServiceEvent.EVENT_PLAY_COMPLETED:
						previewPlaying = false;
						trialPlay = false;
						onPlayStateChanged(1);
						break;
					case MediaServiceEvent.EVENT_ERROR:
						if ((!isDetached()) && (getActivity() != null)) {
							Logger.logError(logTag, "event error!!!");
							previewPlaying = false;
							onPlayStateChanged(1);
						}
						break;
					default:
						break;
					}
				}
			});
		}
	};

	@Override
	public String getTitle() {
		return appContext.getString(R.string.fragment_alarm_title);
	}

	@Override
	public boolean hasTitle() {
		return false;
	}

	public static final AlarmDetailFragment newInstance(
			MediaParcelable mediaParcelable, int alarmSound, long alarmIdValue,
			String alarmIdStr) {
		Bundle bundle = new Bundle();
		// A supplied track means a sound was just chosen elsewhere. The static flag carries that
		// into onViewCreated.
		if (mediaParcelable != null) {
			manualVolumeRequested = true;
		}
		bundle.putParcelable("alarm_detail_track_data", mediaParcelable);
		bundle.putInt("alarm_detail_sound_settings", alarmSound);
		// Both id puts use the same key. The Bundle keeps the later long value, and that is what
		// onViewCreated reads with getLong.
		bundle.putString("alarm_detail_alarm_id", alarmIdStr);
		bundle.putLong("alarm_detail_alarm_id", alarmIdValue);

		AlarmDetailFragment fragment = new AlarmDetailFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// appContext is the application context, and hostActivity is kept separately for building
		// dialogs. The background tasks test appContext for null, and onDestroy clears it, so
		// tasks that finish after destruction skip their handlers.
		hostActivity = activity;
		Context context = activity.getApplicationContext();
		appContext = context;
		handler = new Handler();
		// Only the alarm stream is used: its maximum gives the default volume, and saveAlarm
		// writes alarm.duration to it.
		audioManager = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preview service is bound for the whole life of the fragment; onDestroy unbinds it.
		bindMediaService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_alarm_details, null);

		// progressView is looked up before loadRecommendations runs, because setProgressVisible
		// does nothing while it is null.
		progressView = view.findViewById(R.id.detail_progress);
		SharedPreferences mPreferences;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// recommend_first_finish is set after the first successful track or music load, so
		// recommendations are fetched only until one load has succeeded.
		Boolean recommendFirstProfile = mPreferences.getBoolean("recommend_first_finish", false);
		if(!recommendFirstProfile)
		{
			loadRecommendations("SINGLE");
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Divider colour and height come from resources. The empty StateListDrawable has no
		// states, so pressed rows draw no highlight.
		getListView().setDivider(
				new ColorDrawable(appContext.getResources().getColor(
						R.color.alarm_timer_col)));
		getListView().setDividerHeight(
				appContext.getResources().getDimensionPixelSize(
						R.dimen.minimum_dp));
		getListView().setSelector(new StateListDrawable());
		// With the listener removed, a long press opens no context menu.
		getListView().setOnCreateContextMenuListener(null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int alarmVolume = 0;
		getListView().setFocusable(false);
		getActivity()
				.setTheme(R.style.Theme_RecoCommonNonTransparent);
		Bundle bundle = getArguments();
		// alarmDatabase is needed for the lookups below and later by the save, delete and dialog
		// paths.
		alarmDatabase = AlarmDatabaseHelper.getInstance(hostActivity);
		if (bundle != null) {
			alarmId = bundle
					.getLong("alarm_detail_alarm_id");

		}
		// insertAlarm writes this preference when the user leaves for the sound library. Returning
		// therefore reopens that parked alarm rather than the id in the arguments.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getLong("alarm_detail_alarm_id", -1L) != -1L) {
			alarmId = PreferenceManager.getDefaultSharedPreferences(
					getActivity()).getLong(
					"alarm_detail_alarm_id", -1L);
		}

		// Default volume is half the alarm stream maximum, rounded down by integer division, so a
		// maximum of 7 gives 3. A loaded alarm replaces it with its stored duration.
		alarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2;

		// Three sources. An id of -1 builds a fresh Alarm. With no arguments and no parked id, the
		// main table is read, falling back to a new Alarm. Otherwise the term-table copy left by
		// insertAlarm is used.
		if (alarmId == -1L) {
			alarm = new Alarm();
		} else if (getArguments() == null
				&& PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getLong("alarm_detail_alarm_id", -1L) == -1L) {
			alarm = alarmDatabase.getAlarm(alarmId) == null ? new Alarm()
					: alarmDatabase.getAlarm(alarmId);
			alarmVolume = alarm.duration;
		} else {
			alarm = alarmDatabase.getAlarmTerm(alarmId);
			alarmVolume = alarm.duration;
		}
		// footerView must exist before buildAlarmItems runs, because that method enables or
		// disables its save button.
		footerView = new AlarmDetailsFooterView(appContext);
		buildAlarmItems();

		listView = getListView();
		AbsListView.OnScrollListener scrollListener = new ScrollStateListener();
		listView.setOnScrollListener(scrollListener);
		// The header is added as non-selectable and shows the alarm's hour and minute, which the
		// time dialog updates.
		headerView = new AlarmDetailHeaderView(appContext, alarm, this);
		listView.addHeaderView(headerView, null, false);
		// Delete is offered only when the alarm already has a row in the main table; a new alarm
		// or a term-only copy hides it.
		if (alarm.rowId == -1L)
			footerView.setDeleteVisible(false);
		else if (alarmDatabase.getAlarm(alarm.rowId) == null)
			footerView.setDeleteVisible(false);
		else
			footerView.setDeleteVisible(true);
		footerView.setmListener(this);
		listView.addFooterView(footerView, null, false);
		if (alarm == null)
			alarm = new Alarm();
		// The field starts from the loaded alarm, so buildSelectedDays restores saved day
		// positions the first time a dialog needs them.
		repeatType = alarm.repeatType;
		alarmAdapter = new AlarmItemAdapter(hostActivity, R.layout.alarm_row_new,
				alarmItems, this, alarm);
		setListAdapter(alarmAdapter);
		// The adapter receives the alarm id, the starting volume and whether a track was just
		// chosen. The static flag is reset right after, so the next instance starts without it.
		alarmAdapter.setAlarmTime(alarmId);
		alarmAdapter.setSavedVolume(alarmVolume);
		alarmAdapter.setManualVolume(manualVolumeRequested);
		manualVolumeRequested = false;
		// While this activity is in front, the hardware volume keys change the alarm stream.
		hostActivity.setVolumeControlStream(AudioManager.STREAM_ALARM);
	}

	/**
	 * Opens the hour and minute wheel dialog. The header time changes and the form is copied into
	 * the alarm only on the positive button.
	 */
	protected void showTimePicker() {

		Logger.logDebug(logTag, "showTimePicker()");

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.detail_alarm_timepicker_dialog_layout, null);
		final NumberPicker hourPicker = (NumberPicker) view
				.findViewById(R.id.alarm_numberPicker_hour);
		final NumberPicker minutePicker = (NumberPicker) view
				.findViewById(R.id.alarm_numberPicker_minute);

		// Carry the hour over when the minute wheel wraps around
		minutePicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker,
							int oldVal, int newVal) {
						// Only a direct step between 59 and 0 counts as a wrap. For example, at
						// hour 23 a move from 59 to 0 sets hour 0, and at hour 0 a move from 0
						// back to 59 sets hour 23.
						if (newVal == 0 && oldVal == 59) {
							if (hourPicker.getValue() < 23)
								hourPicker.setValue(hourPicker.getValue() + 1);
							else
								hourPicker.setValue(0);
						} else if (newVal == 59 && oldVal == 0) {
							if (hourPicker.getValue() > 0)
								hourPicker.setValue(hourPicker.getValue() - 1);
							else
								hourPicker.setValue(23);
						}
					}
				});
		// setValue keeps a value within the current range, so the maximums are set before the
		// starting values.
		hourPicker.setMaxValue(23);
		minutePicker.setMaxValue(59);
		minutePicker.setFormatter(NumberPicker.getTwoDigitFormatter());
		// Without an alarm, the wheels start at the current time of day.
		if (alarm != null) {
			hourPicker.setValue(alarm.hour);
			minutePicker.setValue(alarm.minute);
		} else {
			hourPicker.setValue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
			minutePicker.setValue(Calendar.getInstance().get(Calendar.MINUTE));
		}
		if (dialog != null)
			dialog = null;
		dialog = StoreDialogs
				.buildDialog(
						hostActivity,
						view,
						R.string.dialog_title_alarm_time,
						appContext
								.getString(R.string.settings),
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Focus is cleared first so that a number typed into a wheel's
								// text field is committed before getValue reads it.
								// copyFormToAlarm then takes the new time from the header view.
								hourPicker.clearFocus();
								minutePicker.clearFocus();
								alarmHour = hourPicker.getValue();
								alarmMinute = minutePicker.getValue();
								headerView.setTime(alarmHour, alarmMinute);
								copyFormToAlarm();
								dialogShowing = false;
								dialog.dismiss();
							}
						},
						appContext
								.getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogShowing = false;
								dialog.dismiss();
							}
						}, new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								// Back closes the dialog and is consumed; other keys pass through
								// to the dialog.
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									dialogShowing = false;
									dialog.dismiss();
									return true;
								}
								return false;

							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogShowing = false;
								dialog.dismiss();
							}
						});
		dialog.show();
		// onTimeClick also sets this flag before calling here; setting it again covers other
		// callers.
		dialogShowing = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(logTag);
	}

	/**
	 * Rebuilds the eight rows from the alarm in a fixed order: Msg, Repeat, Sound, AlarmManage,
	 * Snooze, SnoozeDic, SnoozeNumber, AlarmRunTime. The dialogs later address rows 1, 2, 5, 6 and
	 * 7 by position, so this order must stay. The method also writes defaults into the alarm
	 * itself: title, repeat date, snooze distance, snooze count and run time.
	 */
	public void buildAlarmItems() {
		alarmItems = new ArrayList<AlarmItem>();
		if (alarm == null) {
			buildDefaultAlarmItems();
		} else {
			AlarmItem alarmItem1 = AlarmItem.create(
					appContext
							.getString(R.string.alarm_settings_msg), "",
					RepeatUtil.AlarmSetting.Msg, "");
			alarmItems.add(alarmItem1);
			// An empty title gets a generated one, and deleted is set to record that; saveAlarm
			// reads it later. key_alarm_name_default_number holds the running suffix.
			// key_alarm_name_default_isuse holds "number-flag", where flag 1 means that number is
			// already taken.
			if (alarm.title.equals("")) {
				alarm.deleted = true;
				// For the first untitled alarm, the hint string is used as the title and the
				// counter starts at 1.
				if (PreferenceManager.getDefaultSharedPreferences(
						getActivity()).getInt(
						"key_alarm_name_default_number", 0) == 0) {
					alarm.title = getString(R.string.alarm_msg_hint);
					PreferenceManager.getDefaultSharedPreferences(
							getActivity()).edit()
							.putInt("key_alarm_name_default_number", 1)
							.commit();
				} else {
					String isuse = PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.getString("key_alarm_name_default_isuse", "");
					int number = PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.getInt("key_alarm_name_default_number", 0);
					if (!isuse.equals("")) {
						if ((alarmDatabase.getAlarms() != null)
								&& alarmDatabase.getAlarms().size() > 0) {
							// isuse "3-1" with a counter of 3 parses to usedNumber 3 and usedFlag
							// 1. An alarm not yet in the table is then titled settings_title_alarm
							// followed by 4, and the counter becomes 4. With "3-0" it takes 3 and
							// the counter stays at 3.
							StringTokenizer st = new StringTokenizer(isuse,
									"-");
							int usedNumber = Integer.parseInt(st.nextElement()
									.toString());
							int usedFlag = Integer.parseInt(st.nextElement()
									.toString());
							if ((usedFlag == 1) && (number == usedNumber)) {
								// An alarm already stored in the main table keeps its stored title
								// instead of a generated one.
								Alarm alarm2 = alarmDatabase.getAlarm(alarm.rowId);
								if (alarm2 == null) {
									alarm.title = getString(R.string.settings_title_alarm)
											+ (number + 1);
									PreferenceManager
											.getDefaultSharedPreferences(
													getActivity())
											.edit()
											.putInt("key_alarm_name_default_number",
													(number + 1)).commit();
								} else {
									alarm.title = alarm2.title;
								}
							} else {
								Alarm alarm2 = alarmDatabase.getAlarm(alarm.rowId);
								if (alarm2 == null) {
									alarm.title = getString(R.string.settings_title_alarm)
											+ number;
									PreferenceManager
											.getDefaultSharedPreferences(
													getActivity())
											.edit()
											.putInt("key_alarm_name_default_number",
													number).commit();
								} else {
									alarm.title = alarm2.title;
								}
							}
						} else {
							// When isuse is set but no alarm is stored, numbering restarts: the
							// hint becomes the title, the counter is 1 and isuse is "1-1".
							alarm.title = getString(R.string.alarm_msg_hint);
							PreferenceManager
									.getDefaultSharedPreferences(
											getActivity()).edit()
									.putInt(
											"key_alarm_name_default_number", 1)
									.commit();
							PreferenceManager
									.getDefaultSharedPreferences(
											getActivity())
									.edit()
									.putString(
											"key_alarm_name_default_isuse",
											"1-1").commit();
						}
					} else {
						alarm.title = getString(R.string.alarm_msg_hint);
					}
				}
			} else {
				if (!alarm.deleted)
					alarm.deleted = false;
			}
			String noteStr = alarm.note;
			if (noteStr != null) {
				if (noteStr.equals("")) {

				}
			}
			String rebate_text = "";
			// A missing repeat type becomes None with today's date as zero-padded day/month/year.
			// Day 5 of month 3 gives "05/03/" followed by the year.
			if (alarm.repeatType == null) {
				alarm.repeatType = RepeatType.None;
				Calendar calendar = Calendar.getInstance();
				int mounth = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int year = calendar.get(Calendar.YEAR);
				alarm.date = (day < 10 ? ("0" + day) : day) + "/"
						+ (mounth < 10 ? ("0" + mounth) : mounth) + "/" + year;
				rebate_text = "繰り返ししない";
			} else {
				// For chosen days, the row shows the list built from the alarm's own weekday
				// flags; other types show their fixed label.
				if (alarm.repeatType == RepeatType.RepeatSelectDay) {
					rebate_text = buildAlarmRepeatDaysText();
				} else {
					rebate_text = getRepeatLabel(alarm.repeatType);
				}
			}
			AlarmItem alarmItem2 = AlarmItem.create(
					appContext
							.getString(R.string.alarm_settings_repeat),
					rebate_text, RepeatUtil.AlarmSetting.Repeat, "");
			alarmItems.add(alarmItem2);
			// description holds the sound's display title and memo the track id. A title without a
			// track id is shown as the default sound label.
			String sound = alarm.description;
			if (sound != null && !sound.equals("")) {
				if (alarm.memo == null || alarm.memo.equals("")) {
					sound = getString(R.string.default_sound);
				}
			} else {
				sound = getString(R.string.default_sound);
			}

			// A track passed through newInstance overrides the stored sound: memo gets its id,
			// description its name and label its file path. Saving is enabled at once.
			Bundle bundle = getArguments();
			if (bundle != null) {
				trackData = ((MediaParcelable) bundle
						.getParcelable("alarm_detail_track_data"));
				soundSettings = bundle
						.getInt("alarm_detail_sound_settings");
				if (trackData != null) {
					sound = getSoundTitle(soundSettings);
					alarm.memo = trackData.getTrackId();
					alarm.description = sound;
					alarm.label = trackData.getFilePath();
					footerView.setSaveEnabled(true);
				}
			}

			// While the row still shows the default sound, save is enabled only for a non-default
			// title or when random ringtone (active) is on. With an empty description, the sound
			// fields are taken from the main-table copy when one exists.
			if (sound.equals("")
					|| sound.equals(getString(R.string.default_sound))) {
				if (alarm.description != null && !alarm.description.equals("")) {
					sound = alarm.description;
					if (sound.equals(getString(R.string.default_sound))) {
						if (!alarm.active) {
							footerView.setSaveEnabled(false);
						} else
							footerView.setSaveEnabled(true);
					} else
						footerView.setSaveEnabled(true);
				} else {
					Alarm alarm2 = alarmDatabase.getAlarm(alarmId);
					if (alarm2 != null) {
						alarm.memo = alarm2.memo;
						alarm.description = alarm2.description;
						alarm.label = alarm2.label;
						sound = alarm2.description;
						if (sound != null && !sound.equals(""))
							footerView.setSaveEnabled(true);
						else {
							sound = getString(R.string.default_sound);
							if (!alarm2.active) {
								footerView.setSaveEnabled(false);
							} else
								footerView.setSaveEnabled(true);
						}
					} else {
						if (alarm != null) {
							if (!alarm.active) {
								footerView.setSaveEnabled(false);
							} else
								footerView.setSaveEnabled(true);
						} else {
							footerView.setSaveEnabled(false);
						}

					}

				}

			}
			AlarmItem alarmItem3 = AlarmItem.create(
					appContext
							.getString(R.string.alarm_settings_sound),
					sound, RepeatUtil.AlarmSetting.Sound,
					"オススメ試聴ファイル");
			alarmItems.add(alarmItem3);
			AlarmItem alarmItem4 = AlarmItem.create(
					appContext
							.getString(R.string.alarm_settings_alarm_manage),
					appContext
							.getString(R.string.alarm_settings_recommend),
					RepeatUtil.AlarmSetting.AlarmManage, "マナーモード中も鳴動");
			alarmItems.add(alarmItem4);
			AlarmItem alarmItem5 = AlarmItem.create(
					appContext
							.getString(R.string.alarm_settings_alarm_snooze),
					appContext
							.getString(R.string.alarm_settings_recommend),
					RepeatUtil.AlarmSetting.Snooze, "");
			alarmItems.add(alarmItem5);
			// Zero means unset. The first snooze_distance entry is shown, and the number before 分
			// is stored, so an entry "5分" stores 5.
			String[] ptSNOOZE_DISTANCE = getResources().getStringArray(
					R.array.snooze_distance);
			String snooze_dic = String.valueOf(alarm.snoozeCount)
					+ "分";

			if (alarm.snoozeCount == 0) {
				snooze_dic = ptSNOOZE_DISTANCE[0];
				alarm.snoozeCount = Integer
						.parseInt(snooze_dic.substring(0,
								snooze_dic.indexOf("分")).trim());

			}

			AlarmItem alarmItem8 = AlarmItem.create(
					appContext
							.getString(R.string.alarm_settings_alarm_snooze_dic),
					snooze_dic, RepeatUtil.AlarmSetting.SnoozeDic, "");
			alarmItems.add(alarmItem8);
			String[] ptSnoozeNumber = getResources().getStringArray(
					R.array.snooze_number);
			// snoozeInterval is a count shown with 回, and 1000 is shown as 無制限. Zero is replaced
			// by 1000 while the row shows the first snooze_number entry.
			String snoozeInterval = String.valueOf(alarm.snoozeInterval) + "回";
			if (alarm.snoozeInterval == 1000) {
				snoozeInterval = "無制限";
			}
			if (alarm.snoozeInterval == 0) {
				snoozeInterval = ptSnoozeNumber[0];
				alarm.snoozeInterval = 1000;
			}

			AlarmItem alarmItem9 = AlarmItem.create(
					appContext
							.getString(R.string.alarm_settings_alarm_snooze_num),
					snoozeInterval, RepeatUtil.AlarmSetting.SnoozeNumber, "");
			alarmItems.add(alarmItem9);
			String[] ptRunTime = getResources().getStringArray(
					R.array.runtime_distance);
			// Run time is kept in alarm.status as minutes. Zero defaults the same way, from the
			// first runtime_distance entry.
			String run_time = String.valueOf(alarm.status) + "分";
			if ((alarm.status == 0)) {
				run_time = ptRunTime[0];
				alarm.status = Integer.parseInt(run_time.substring(0,
						run_time.indexOf("分")).trim());

			}
			AlarmItem alarmItem10 = AlarmItem.create(
					appContext
							.getString(R.string.alarm_settings_alarm_runTime),
					run_time, RepeatUtil.AlarmSetting.AlarmRunTime, "");
			alarmItems.add(alarmItem10);
		}

	}

	/**
	 * Rows for a null alarm, in the same eight-row order as buildAlarmItems, with each value taken
	 * from a fixed label or a first array entry. Nothing is written to an alarm here.
	 */
	public void buildDefaultAlarmItems() {
		alarmItems = new ArrayList<AlarmItem>();
		AlarmItem alarmItem = AlarmItem.create(
				appContext
						.getString(R.string.alarm_settings_msg), "",
				RepeatUtil.AlarmSetting.Msg, getString(R.string.alarm_msg_hint));
		alarmItems.add(alarmItem);
		AlarmItem alarmItem1 = AlarmItem.create(
				appContext
						.getString(R.string.alarm_settings_repeat),
				"繰り返ししない", RepeatUtil.AlarmSetting.Repeat, "");
		alarmItems.add(alarmItem1);
		String sounds = getString(R.string.default_sound);
		AlarmItem alarmItem2 = AlarmItem.create(
				appContext
						.getString(R.string.alarm_settings_sound),
				sounds, RepeatUtil.AlarmSetting.Sound, "オススメ試聴ファイル");
		alarmItems.add(alarmItem2);
		AlarmItem alarmItem3 = AlarmItem
				.create(appContext
						.getString(R.string.alarm_settings_alarm_manage),
						appContext
								.getString(R.string.alarm_settings_recommend),
						RepeatUtil.AlarmSetting.AlarmManage,
						"マナーモード中も鳴動");
		alarmItems.add(alarmItem3);
		AlarmItem alarmItem4 = AlarmItem
				.create(appContext
						.getString(R.string.alarm_settings_alarm_snooze),
						appContext
								.getString(R.string.alarm_settings_recommend),
						RepeatUtil.AlarmSetting.Snooze, "");
		alarmItems.add(alarmItem4);
		String[] ptSNOOZE_DISTANCE = getResources().getStringArray(
				R.array.snooze_distance);
		String snooze_dic = ptSNOOZE_DISTANCE[0];
		AlarmItem alarmItem5 = AlarmItem.create(
				appContext
						.getString(R.string.alarm_settings_alarm_snooze_dic),
				snooze_dic, RepeatUtil.AlarmSetting.SnoozeDic, "");
		alarmItems.add(alarmItem5);
		String[] ptSnoozeNumber = getResources().getStringArray(
				R.array.snooze_number);
		String snooze_num = ptSnoozeNumber[0];
		AlarmItem alarmItem6 = AlarmItem
				.create(appContext
						.getString(R.string.alarm_settings_alarm_snooze_num),
						snooze_num, RepeatUtil.AlarmSetting.SnoozeNumber, "");
		alarmItems.add(alarmItem6);
		String[] ptrunTime = getResources().getStringArray(
				R.array.snooze_distance);
		String runTime = ptrunTime[0];

		AlarmItem alarmItem7 = AlarmItem
				.create(appContext
						.getString(R.string.alarm_settings_alarm_runTime),
						runTime, RepeatUtil.AlarmSetting.AlarmRunTime, "");
		alarmItems.add(alarmItem7);
	}

	/**
	 * Must run before the matching show dialog method. It loads the option strings and builds an
	 * adapter with the current value preselected. That adapter is wrapped in repeatDialogView for
	 * the two repeat settings or in snoozePickerView for the others. Each call replaces the
	 * previous adapter and view.
	 */
	public void prepareOptions(RepeatUtil.AlarmSetting alarmSetting) {

		if (alarmSetting == RepeatUtil.AlarmSetting.SnoozeDic) {
			options = getResources().getStringArray(R.array.snooze_distance);
		} else if (alarmSetting == RepeatUtil.AlarmSetting.SnoozeNumber) {
			options = getResources().getStringArray(R.array.snooze_number);
		} else if (alarmSetting == RepeatUtil.AlarmSetting.AlarmRunTime) {
			options = getResources().getStringArray(R.array.runtime_distance);
		} else if (alarmSetting == RepeatUtil.AlarmSetting.Repeat) {
			options = getResources().getStringArray(R.array.total_repeat);
		} else if (alarmSetting == RepeatUtil.AlarmSetting.RepeatTotalEveryDay) {
			options = getResources().getStringArray(
					R.array.total_repeat_everyday);
		}
		if (alarmSetting == RepeatUtil.AlarmSetting.Repeat
				|| alarmSetting == RepeatUtil.AlarmSetting.RepeatTotalEveryDay) {
			repeatAdapter = new RepeatSoundAdapter(getActivity(),
					R.layout.adapter_setting_alarm_sound, options, this,
					alarmSetting, alarm);
			repeatAdapter.setSelectedPosition(findSelectedIndex(options,
					alarmSetting));
		} else {
			optionAdapter = new RadioSoundAdapter(getActivity(),
					R.layout.adapter_setting_alarm_sound, options, this,
					alarmSetting, alarm);
			optionAdapter.setSelectedPosition(findSelectedIndex(options,
					alarmSetting));

		}
		// Day-list mode parks the alarm as None with skipped set, and preselects the days from the
		// alarm. saveAndClose turns None plus skipped back into RepeatSelectDay, so this pair
		// carries the chosen days until save.
		if (alarmSetting == RepeatUtil.AlarmSetting.RepeatTotalEveryDay) {
			alarm.repeatType = RepeatType.None;
			alarm.skipped = true;
			repeatAdapter.setSelectedPositions(buildSelectedDays(alarm));
		}
		if (alarmSetting == RepeatUtil.AlarmSetting.Repeat
				|| alarmSetting == RepeatUtil.AlarmSetting.RepeatTotalEveryDay) {
			repeatDialogView = new RepeatDialogView(getActivity(),
					repeatAdapter, this);
		} else {
			snoozePickerView = new SoundDialogView(getActivity(),
					optionAdapter, this);
		}
	}

	/**
	 * Returns the first entry that matches the alarm's current value, parsing the number before 回
	 * or 分 and counting 無制限 as 1000. For example, a snoozeCount of 10 matches the entry "10分".
	 * With no match the result is 0. In day-list mode a match returns -1, so no row is
	 * preselected.
	 */
	public int findSelectedIndex(String[] entries,
			RepeatUtil.AlarmSetting alarmSetting) {
		for (int i = 0; i < entries.length; i++) {
			if (alarmSetting == RepeatUtil.AlarmSetting.SnoozeNumber) {
				if (alarm.snoozeInterval == (entries[i]
						.equals("無制限") ? 1000
						: Integer.parseInt(entries[i].substring(0,
								entries[i].indexOf("回")).trim())))
					return i;
			} else if (alarmSetting == RepeatUtil.AlarmSetting.AlarmRunTime) {
				if (alarm.status == Integer.parseInt(entries[i]
						.substring(0, entries[i].indexOf("分")).trim()))
					return i;
			} else if (alarmSetting == RepeatUtil.AlarmSetting.SnoozeDic) {
				if (alarm.snoozeCount == Integer.parseInt(entries[i]
						.substring(0, entries[i].indexOf("分")).trim()))
					return i;
			} else if (alarmSetting == RepeatUtil.AlarmSetting.Repeat) {
				// The plain repeat list shows the day-select state as None, so the None row is
				// highlighted. selectedRepeat is recorded for the positive button.
				String repeatLabel = getRepeatLabel(alarm.repeatType);
				if (repeatLabel.equals(getString(R.string.radio_repeat_day_select)))
					repeatLabel = getString(R.string.radio_repeat_none);
				if (repeatLabel.equals(entries[i])) {
					selectedRepeat = repeatLabel;
					return i;
				}
			} else if (alarmSetting == RepeatUtil.AlarmSetting.RepeatTotalEveryDay) {
				String repeatLabel = getRepeatLabel(alarm.repeatType);
				if (repeatLabel.equals(entries[i])) {
					selectedRepeat = repeatLabel;
					return -1;
				}
			}
		}

		return 0;
	}

	/**
	 * Maps a repeat type to its radio label. Any other type gives an empty string.
	 */
	public String getRepeatLabel(RepeatType repeatType) {
		String label = "";
		switch (repeatType) {
		case None:
			label = getString(R.string.radio_repeat_none);
			break;
		case RepeatEveryDay:
			label = getString(R.string.radio_repeat_every_day);
			break;
		case RepeateHaflWeek:
			label = getString(R.string.radio_repeat_hafl_week);
			break;
		case RepeatSelectDay:
			label = getString(R.string.radio_repeat_day_select);
			break;
		case RepeateBeginMonth:
			label = getString(R.string.radio_repeat_begin_month);
			break;
		case RepeateEndMonth:
			label = getString(R.string.radio_repeat_end_month);
			break;
		default:
			break;
		}

		return label;
	}

	/**
	 * TRIAL_STOP is always sent to the preview service. If playPreview found the main player
	 * playing, PLAY is also sent to MediaService to start it again.
	 */
	public void stopMediaServices() {
		if (getActivity() != null) {
			Intent trialMediaServiceIntent = new Intent(getActivity(),
					TrialMediaService.class);
			trialMediaServiceIntent
					.setAction("jp.alvono.android.store.mediaservice.trial.TRIAL_STOP");
			getActivity().startService(trialMediaServiceIntent);

		}
		if (mediaPlaying && getActivity() != null) {
			Intent intent = new Intent(getActivity(), MediaService.class);
			intent
					.setAction("jp.alvono.android.store.mediaservice.PLAY");
			getActivity().startService(intent);
		}
	}

	/**
	 * The steps run in order: resume the main player, copy the form, restore the chosen-days type,
	 * write the alarm, remove the parked term copy, reschedule system alarms, and only then leave
	 * the screen.
	 */
	public void saveAndClose() {
		if(miniPlayerPausedByAlarm)
		{
			BaseActivity activity = (BaseActivity) getActivity();
			if (miniPlayerPausedByAlarm) {
				miniPlayerPausedByAlarm = false;
				PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("mini_player_stop_by_alarm", false)
				.commit();
				activity.playTrack();
			}
		}
		copyFormToAlarm();
		// None with skipped set is the state the day dialog leaves behind; it is stored as
		// RepeatSelectDay.
		if ((alarm.repeatType == RepeatType.None) && (alarm.skipped)) {
			alarm.repeatType = RepeatType.RepeatSelectDay;
		}
		// vibrate is toggled by the Snooze row. When it is on, the alarm's notification is
		// cancelled before saving.
		if (alarm.vibrate) {
			AdvertisingHelper.cancelAlarmNotification(alarm.rowId,
					getActivity());
		}
		saveAlarm(false);
		// The term copy and the preference pointing to it are removed, so a later visit does not
		// reopen the parked alarm.
		if (alarmDatabase.getAlarmTerm(alarmId) != null) {
			alarmDatabase.deleteAlarmTerm(alarmId);
			PreferenceManager
			.getDefaultSharedPreferences(getActivity()).edit()
			.remove("alarm_detail_alarm_id").commit();
		}
		AlarmManagerHelper.updateAlarmsAfterChange(hostActivity, true,
				alarm);
		// Arguments exist only when the screen was opened through newInstance. That case returns
		// to the alarm list; otherwise the screen below (the sound library) comes back.
		if (getArguments() != null) {
			openAlarmList();
		} else {
			clearBackStack();
		}
	}

	/**
	 * Writes the alarm to the main table: an insert when its row id is not found there, an update
	 * otherwise. It first settles the generated title and the naming preferences, and gives a new
	 * alarm a row id. updateId copies the new row id into alarmId after an insert.
	 */
	public void saveAlarm(boolean updateId) {
		// An empty title here is resolved as in buildAlarmItems. If deleted is already set, the
		// current counter number is used and recorded in isuse as taken, with flag 1.
		if (alarm != null && alarm.title.equals("")) {
			if (alarm.deleted) {
				Alarm alarm2 = alarmDatabase.getAlarm(alarm.rowId);
				if (alarm2 == null) {
					int number = PreferenceManager
							.getDefaultSharedPreferences(
									getActivity()).getInt(
									"key_alarm_name_default_number", 0);
					alarm.title = getString(R.string.settings_title_alarm)
							+ number;
					PreferenceManager
							.getDefaultSharedPreferences(
									getActivity()).edit()
							.putInt("key_alarm_name_default_number", number)
							.commit();
					PreferenceManager
							.getDefaultSharedPreferences(
									getActivity())
							.edit()
							.putString("key_alarm_name_default_isuse",
									number + "-1").commit();
				} else {
					alarm.title = alarm2.title;
				}
			} else {
				alarm.deleted = true;
				if (PreferenceManager.getDefaultSharedPreferences(
						getActivity()).getInt(
						"key_alarm_name_default_number", 0) == 0) {
					alarm.title = getString(R.string.alarm_msg_hint);
					PreferenceManager
							.getDefaultSharedPreferences(
									getActivity()).edit()
							.putInt("key_alarm_name_default_number", 1)
							.commit();
				} else {
					String isuse = PreferenceManager
							.getDefaultSharedPreferences(
									getActivity()).getString(
									"key_alarm_name_default_isuse", "");
					int number = PreferenceManager
							.getDefaultSharedPreferences(
									getActivity()).getInt(
									"key_alarm_name_default_number", 0);
					if (!isuse.equals("")) {
						StringTokenizer st = new StringTokenizer(isuse,
								"-");
						int usedNumber = Integer.parseInt(st.nextElement()
								.toString());
						int usedFlag = Integer.parseInt(st.nextElement()
								.toString());
						if ((usedFlag == 1) && (number == usedNumber)) {
							Alarm alarm2 = alarmDatabase.getAlarm(alarm.rowId);
							if (alarm2 == null) {
								alarm.title = getString(R.string.settings_title_alarm)
										+ (number + 1);
								PreferenceManager
										.getDefaultSharedPreferences(
												getActivity())
										.edit()
										.putInt("key_alarm_name_default_number",
												(number + 1)).commit();
							} else {
								alarm.title = alarm2.title;
							}
						} else {
							Alarm alarm2 = alarmDatabase.getAlarm(alarm.rowId);
							if (alarm2 == null) {
								alarm.title = getString(R.string.settings_title_alarm)
										+ number;
								PreferenceManager
										.getDefaultSharedPreferences(
												getActivity())
										.edit()
										.putInt("key_alarm_name_default_number",
												number).commit();
							} else {
								alarm.title = alarm2.title;
							}
						}
					} else {
						alarm.title = getString(R.string.alarm_msg_hint);
					}
				}
			}

		} else {
			// With a title present, isuse records whether the counter's number is now taken. It
			// becomes "number-1" when the title was generated and the alarm is not yet stored, and
			// "number-0" in the other cases handled below.
			int number = PreferenceManager.getDefaultSharedPreferences(
					getActivity()).getInt("key_alarm_name_default_number", 0);
			if (alarm.deleted) {
				String isuse = PreferenceManager
						.getDefaultSharedPreferences(getActivity())
						.getString("key_alarm_name_default_isuse", "");
				if (!isuse.equals("")) {
					StringTokenizer st = new StringTokenizer(isuse,
							"-");
					int usedNumber = Integer.parseInt(st.nextElement().toString());
					int usedFlag = Integer.parseInt(st.nextElement().toString());
					if (((usedFlag != 1) || (number != usedNumber)) && alarmDatabase.getAlarm(alarm.rowId) == null)
						PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.edit()
								.putString("key_alarm_name_default_isuse",
										number + "-1").commit();
				} else {
					if (alarmDatabase.getAlarm(alarm.rowId) == null)
						PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.edit()
								.putString("key_alarm_name_default_isuse",
										number + "-1").commit();
				}

			} else {
				String isuse = PreferenceManager
						.getDefaultSharedPreferences(getActivity())
						.getString("key_alarm_name_default_isuse", "");
				if (!isuse.equals("")) {
					StringTokenizer st = new StringTokenizer(isuse,
							"-");
					int usedNumber = Integer.parseInt(st.nextElement().toString());
					int usedFlag = Integer.parseInt(st.nextElement().toString());
					if ((usedFlag == 1) && (number == usedNumber)) {
						if (alarmDatabase.getAlarm(alarm.rowId) == null) {
							PreferenceManager
									.getDefaultSharedPreferences(
											getActivity())
									.edit()
									.putString(
											"key_alarm_name_default_isuse",
											number + "-0").commit();
						}
					} else {
						PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.edit()
								.putString("key_alarm_name_default_isuse",
										number + "-0").commit();
					}
				} else {
					PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.edit()
							.putString("key_alarm_name_default_isuse",
									"1-0").commit();
				}
			}
		}
		// A new alarm gets one more than the larger of the stored alarm count and the last
		// assigned id, and that id is saved in key_from_alarm_old_id. For example, 3 stored alarms
		// and a remembered 5 give 6, a remembered 2 gives 4, and an empty table gives 1.
		if (alarm.rowId == -1L) {
			List<Alarm> listNewAlarm = alarmDatabase.getAlarms();

			if (listNewAlarm != null && listNewAlarm.size() > 0) {
				long rowId = PreferenceManager.getDefaultSharedPreferences(
						getActivity()).getLong(
						"key_from_alarm_old_id", -1L);

				if (rowId != -1L) {
					if (rowId > listNewAlarm.size()) {
						alarm.rowId = rowId + 1;
						PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.edit()
								.putLong("key_from_alarm_old_id", alarm.rowId)
								.commit();
					} else {
						alarm.rowId = listNewAlarm.size() + 1;
						PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.edit()
								.putLong("key_from_alarm_old_id", alarm.rowId)
								.commit();
					}
				} else {
					alarm.rowId = listNewAlarm.size() + 1;
					PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.edit()
							.putLong("key_from_alarm_old_id", alarm.rowId)
							.commit();
				}

			} else if (listNewAlarm == null || listNewAlarm.size() == 0) {
				alarm.rowId = 1L;
				PreferenceManager.getDefaultSharedPreferences(getActivity())
						.edit()
						.putLong("key_from_alarm_old_id", alarm.rowId).commit();
			}
		}
		// Both branches clear deleted before writing and set the alarm stream volume to duration.
		if (alarmDatabase.getAlarm(alarm.rowId) == null) {
			alarm.deleted = false;
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
					alarm.duration, 0);
			alarmDatabase.insertAlarm(alarm);
			if (updateId)
				alarmId = alarm.rowId;
		} else {
			alarm.deleted = false;
			// On update, the three index fields are reset to -1 and name is set to today's
			// zero-padded day/month/year.
			alarm.positionIndex = -1;
			alarm.alarmIndex = -1;
			alarm.rowIndex = -1;
			Calendar calendar = Calendar.getInstance();
			int mounth = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int year = calendar.get(Calendar.YEAR);
			alarm.name = (day < 10 ? ("0" + day) : day) + "/"
					+ (mounth < 10 ? ("0" + mounth) : mounth) + "/" + year;
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
					alarm.duration, 0);
			alarmDatabase.updateAlarm(alarm);
		}
	}

	/**
	 * Parks the alarm in the term table rather than the main one, using the same row-id rule as
	 * saveAlarm. The id is stored in alarm_detail_alarm_id so that onViewCreated reloads this copy
	 * when the screen is rebuilt.
	 */
	public void insertAlarm(boolean updateId) {
		if (alarm.rowId == -1L) {
			List<Alarm> listNewAlarm = alarmDatabase.getAlarms();

			if (listNewAlarm != null && listNewAlarm.size() > 0) {
				long rowId = PreferenceManager.getDefaultSharedPreferences(
						getActivity()).getLong(
						"key_from_alarm_old_id", -1L);

				if (rowId != -1L) {
					if (rowId > listNewAlarm.size()) {
						alarm.rowId = rowId + 1;
						PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.edit()
								.putLong("key_from_alarm_old_id", alarm.rowId)
								.commit();
					} else {
						alarm.rowId = listNewAlarm.size() + 1;
						PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.edit()
								.putLong("key_from_alarm_old_id", alarm.rowId)
								.commit();
					}
				} else {
					alarm.rowId = listNewAlarm.size() + 1;
					PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.edit()
							.putLong("key_from_alarm_old_id", alarm.rowId)
							.commit();
				}
			} else if (listNewAlarm == null || listNewAlarm.size() == 0) {
				alarm.rowId = 1L;
				PreferenceManager.getDefaultSharedPreferences(getActivity())
						.edit()
						.putLong("key_from_alarm_old_id", alarm.rowId).commit();
			}
		}
		PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit()
				.putLong("alarm_detail_alarm_id", alarm.rowId)
				.commit();
		// On insert, updateId copies the id returned by the term table into alarmId.
		if (alarmDatabase.getAlarmTerm(alarm.rowId) == null) {
			long alarmRowId = alarmDatabase.insertAlarmTerm(alarm);
			if (updateId) {
				alarmId = alarmRowId;
			}
		} else {
			alarmDatabase.updateAlarmTerm(alarm);
		}
	}

	protected void showRepeatDialog() {
		// Relies on prepareOptions(Repeat) having built repeatAdapter and repeatDialogView.
		repeatAdapter.notifyDataSetChanged();
		if (dialog != null)
			dialog = null;
		dialog = StoreDialogs.buildDialog(hostActivity,
				repeatDialogView, R.string.dialog_title_alarm_repeat,
				appContext.getString(R.string.settings),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// applyRepeatOption sets the alarm's type and weekday flags from the
						// chosen label and returns the text for the Repeat row, which is row 1.
						String repeatOption = applyRepeatOption(selectedRepeat);
						// If the row list is empty, it is rebuilt and reloaded into the adapter
						// before indexing; the other dialogs repeat this guard.
						if (alarmItems == null || alarmItems.size() == 0) {
							alarmAdapter.clear();
							buildAlarmItems();
							alarmAdapter.addAll(alarmItems);
						}
						AlarmItem alarmItem = alarmItems
								.get(1);

						if (repeatOption == null) {
							repeatOption = buildRepeatDaysText();
						}

						// Any fixed option clears the day flags, so a later day dialog starts
						// empty.
						if (alarm.repeatType != RepeatType.RepeatSelectDay) {
							sundaySelected = false;
							mondaySelected = false;
							tuesdaySelected = false;
							wednesdaySelected = false;
							thursdaySelected = false;
							fridaySelected = false;
							saturdaySelected = false;
						}
						repeatType = alarm.repeatType;
						alarm.skipped = false;
						alarmItem.setTime(repeatOption);
						alarmAdapter.notifyDataSetChanged();
						dialogShowing = false;
					}
				}, appContext.getString(R.string.cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogShowing = false;
						dialog.dismiss();
					}
				}, new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog,
							int keyCode, KeyEvent event) {
						// This key listener consumes every key; only Back closes the dialog.
						if(keyCode==KeyEvent.KEYCODE_BACK)
						{
							dialogShowing = false;
							dialog.dismiss();
						}
						return true;

					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogShowing = false;
						dialog.dismiss();
					}
				}

				);
		dialog.show();
		dialogShowing = true;
	}

	/**
	 * Marks today's weekday in the alarm. Alarm weekday indices run from 0 for Sunday to 6 for
	 * Saturday, one below Calendar's 1 to 7, so Monday (Calendar 2) is index 1.
	 */
	public void setTodayRepeat() {
		switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			alarm.setWeekdaySelected(0, true);
			break;
		case Calendar.MONDAY:
			alarm.setWeekdaySelected(1, true);
			break;
		case Calendar.TUESDAY:
			alarm.setWeekdaySelected(2, true);
			break;
		case Calendar.WEDNESDAY:
			alarm.setWeekdaySelected(3, true);
			break;
		case Calendar.THURSDAY:
			alarm.setWeekdaySelected(4, true);
			break;
		case Calendar.FRIDAY:
			alarm.setWeekdaySelected(5, true);
			break;
		case Calendar.SATURDAY:
			alarm.setWeekdaySelected(6, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Applies a fixed repeat label to the alarm and returns it. Any other text, such as a day list
	 * or the day-select label, returns "" and leaves the alarm unchanged; updateRepeatDays relies
	 * on this to recognise a day list.
	 */
	protected String applyRepeatOption(String option) {

		Calendar calendar;
		int month;
		int day;
		int year;

		if (option.equals(getString(R.string.radio_repeat_none))) {
			alarm.repeatType = RepeatType.None;
			calendar = Calendar.getInstance();
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
			year = calendar.get(Calendar.YEAR);
			alarm.date = (day < 10 ? ("0" + day) : day) + "/"
					+ (month < 10 ? ("0" + month) : month) + "/" + year;
		} else if (option.equals(getString(R.string.radio_repeat_every_day))) {
			// Every day sets all seven weekday flags.
			alarm.repeatType = RepeatType.RepeatEveryDay;
			alarm.repeating = true;
			alarm.setWeekdaySelected(1, true);
			alarm.setWeekdaySelected(2, true);
			alarm.setWeekdaySelected(3, true);
			alarm.setWeekdaySelected(4, true);
			alarm.setWeekdaySelected(5, true);
			alarm.setWeekdaySelected(6, true);
			alarm.setWeekdaySelected(0, true);
		} else if (option
				.equals(getString(R.string.radio_repeat_hafl_week))) {

			// Half week means Monday to Friday, indices 1 to 5. If the stored alarm was already
			// half week, its adapter positions are restored. Otherwise Saturday and Sunday are
			// cleared, but only when coming from every day or chosen days.
			Alarm alarm2 = alarmDatabase.getAlarm(alarmId);
			if ((alarm2 != null)
					&& (alarm2.repeatType == RepeatType.RepeateHaflWeek)) {
				repeatAdapter.setSelectedPositions(buildSelectedDays(alarm2));
				repeatAdapter.notifyDataSetChanged();
			} else {
				if ((alarm.repeatType == RepeatType.RepeatEveryDay)
						|| (alarm.repeatType == RepeatType.RepeatSelectDay)) {
					alarm.setWeekdaySelected(6, false);
					alarm.setWeekdaySelected(0, false);
				}
			}
			alarm.repeatType = RepeatType.RepeateHaflWeek;
			alarm.repeating = true;
			alarm.setWeekdaySelected(1, true);
			alarm.setWeekdaySelected(2, true);
			alarm.setWeekdaySelected(3, true);
			alarm.setWeekdaySelected(4, true);
			alarm.setWeekdaySelected(5, true);
		} else if (option
				.equals(getString(R.string.radio_repeat_begin_month))) {
			alarm.repeatType = RepeatType.RepeateBeginMonth;
		} else if (option
				.equals(getString(R.string.radio_repeat_end_month))) {
			alarm.repeatType = RepeatType.RepeateEndMonth;
		} else {
			option = "";
		}

		return option;
	}

	/**
	 * Counterpart of applyRepeatOption, keyed by type. None refreshes the date and marks today
	 * without changing repeatType. RepeatSelectDay writes the day flags into the alarm through
	 * buildRepeatDaysText and discards the text.
	 */
	protected void applyRepeatType(RepeatType type) {
		switch (type) {
		case None: {
			Calendar calendar = Calendar.getInstance();
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int year = calendar.get(Calendar.YEAR);
			alarm.date = (day < 10 ? ("0" + day) : day) + "/"
					+ (month < 10 ? ("0" + month) : month) + "/" + year;
			setTodayRepeat();
			return;
		}
		case RepeatEveryDay:
			alarm.repeatType = RepeatType.RepeatEveryDay;
			alarm.repeating = true;
			alarm.setWeekdaySelected(1,  true);
			alarm.setWeekdaySelected(2,  true);
			alarm.setWeekdaySelected(3,  true);
			alarm.setWeekdaySelected(4,  true);
			alarm.setWeekdaySelected(5,  true);
			alarm.setWeekdaySelected(6,  true);
			alarm.setWeekdaySelected(0,  true);
			return;
		case RepeateHaflWeek:

			Alarm savedAlarm = alarmDatabase.getAlarm(alarmId);
			if ((savedAlarm != null)
					&& (savedAlarm.repeatType == RepeatType.RepeateHaflWeek)) {
				repeatAdapter.setSelectedPositions(buildSelectedDays(savedAlarm));
				repeatAdapter.notifyDataSetChanged();
			} else {
				if ((alarm.repeatType == RepeatType.RepeatEveryDay)
						|| (alarm.repeatType == RepeatType.RepeatSelectDay)) {
					alarm.setWeekdaySelected(6, false);
					alarm.setWeekdaySelected(0, false);
				}
			}
			alarm.repeatType = RepeatType.RepeateHaflWeek;
			alarm.repeating = true;
			alarm.setWeekdaySelected(1,  true);
			alarm.setWeekdaySelected(2,  true);
			alarm.setWeekdaySelected(3,  true);
			alarm.setWeekdaySelected(4,  true);
			alarm.setWeekdaySelected(5,  true);
			return;
		case RepeatSelectDay: {
			buildRepeatDaysText();
			return;
		}
		case RepeateBeginMonth:
			alarm.repeatType = RepeatType.RepeateBeginMonth;
			return;
		case RepeateEndMonth:
			alarm.repeatType = RepeatType.RepeateEndMonth;
			return;
		default:
			return;
		}
	}

	protected void showRepeatDaysDialog() {
		// Relies on prepareOptions(RepeatTotalEveryDay). The positive button commits the checked
		// days to the Repeat row. Cancel, Back and the last listener restore the previous days
		// with updateRepeatDays and return to the repeat list.
		repeatAdapter.notifyDataSetChanged();
		if (dialog != null)
			dialog = null;
		dialog = StoreDialogs
				.buildDialog(
						hostActivity,
						repeatDialogView,
						R.string.dialog_title_alarm_repeat_day,
						appContext
								.getString(R.string.settings),
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								String repeatOption = "";
								// When at least one day is checked, the day list becomes the row
								// text and is stored in key_alarm_select_repeat_select_day_text. A
								// RepeatSelectDay type is parked as None with skipped set, for
								// saveAndClose.
								if ((sundaySelected != false) || (mondaySelected != false)
										|| (tuesdaySelected != false) || (wednesdaySelected != false)
										|| (thursdaySelected != false) || (fridaySelected != false)
										|| (saturdaySelected != false)) {
									repeatOption = buildRepeatDaysText();
									PreferenceManager
											.getDefaultSharedPreferences(
													getActivity())
											.edit()
											.putString(
													"key_alarm_select_repeat_select_day_text",
													repeatOption).commit();
									if (alarm.repeatType == RepeatType.RepeatSelectDay) {
										alarm.repeatType = RepeatType.None;
										alarm.skipped = true;
									}
								} else {
									// When no day is checked and the type is RepeatSelectDay, a
									// stored alarm with a fixed type gets that type back, and a
									// new alarm falls back to None. With any other type, its label
									// is shown and the type is reset to None.
									if (alarm.repeatType == RepeatType.RepeatSelectDay) {
										Alarm savedAlarm = alarmDatabase.getAlarm(alarm.rowId);
										if (savedAlarm != null) {
											if (savedAlarm.repeatType != RepeatType.RepeatSelectDay) {
												alarm.repeatType = savedAlarm.repeatType;
												repeatOption = AlarmDetailFragment.this
														.getRepeatLabel(alarm.repeatType);
												AlarmDetailFragment.this
														.applyRepeatType(alarm.repeatType);
											}
										} else {
											alarm.repeatType = RepeatType.None;
											alarm.skipped = false;
											repeatOption = AlarmDetailFragment.this
													.getString(R.string.radio_repeat_none);
										}
									} else {
										repeatOption = AlarmDetailFragment.this
												.getRepeatLabel(alarm.repeatType);
										alarm.skipped = false;
										alarm.repeatType = RepeatType.None;
									}
								}
								AlarmItem alarmItem = alarmItems
										.get(1);
								// The field is set to RepeatSelectDay on every positive click, so
								// buildSelectedDays restores day positions the next time.
								repeatType = RepeatType.RepeatSelectDay;
								alarmItem.setTime(repeatOption);
								alarmAdapter.notifyDataSetChanged();
								dialogShowing = false;
								dialog.dismiss();
							}
						},
						appContext
								.getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateRepeatDays();
								dialogShowing = false;
								dialog.dismiss();
								prepareOptions(RepeatUtil.AlarmSetting.Repeat);
								showRepeatDialog();
							}
						}, new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								// Only key-down is acted on. Other actions are swallowed, so a
								// single Back press is not handled twice.
								if (event.getAction() != KeyEvent.ACTION_DOWN)
									return true;
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									updateRepeatDays();
									dialogShowing = false;
									dialog.dismiss();
									// The repeat list reopens 500 ms after this dialog closes,
									// through a new Handler on the current thread.
									Handler delayHandler = new Handler();
									Runnable reopenRepeatList = new Runnable() {
										@Override
										public void run() {
											prepareOptions(RepeatUtil.AlarmSetting.Repeat);
											showRepeatDialog();
										}
									};
									delayHandler.postDelayed(reopenRepeatList, 500L);
								}

								return false;

							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateRepeatDays();
								dialogShowing = false;
								dialog.dismiss();
								prepareOptions(RepeatUtil.AlarmSetting.Repeat);
								showRepeatDialog();
							}
						}

				);
		dialog.show();
		dialogShowing = true;
	}

	/**
	 * Restores the day state from the Repeat row's current text. Text that applyRepeatOption does
	 * not recognise is a day list and is parsed back into the flags. A recognised label is also
	 * re-applied to the alarm by that call, and the flags are then cleared or loaded from a stored
	 * chosen-days alarm.
	 */
	private void updateRepeatDays()
	{
		String option = alarmItems.get(1).getTime();
		if (applyRepeatOption(option).equals(""))
		{
			parseRepeatDays(option);
			refreshRepeatAdapter();
			buildRepeatDaysText();
			if (alarm.repeatType == RepeatType.RepeatSelectDay)
			{
				alarm.repeatType = RepeatType.None;
				alarm.skipped = true;
			}
		}
		else
		{
			Alarm alarm2 = alarmDatabase.getAlarm(alarm.rowId);
			if (alarm2 == null)
			{
				sundaySelected = false;
				mondaySelected = false;
				tuesdaySelected = false;
				wednesdaySelected = false;
				thursdaySelected = false;
				fridaySelected = false;
				saturdaySelected = false;
				alarm.skipped = false;
				alarm.setWeekdaySelected(1, mondaySelected);
				alarm.setWeekdaySelected(2, tuesdaySelected);
				alarm.setWeekdaySelected(3, wednesdaySelected);
				alarm.setWeekdaySelected(4, thursdaySelected);
				alarm.setWeekdaySelected(5, fridaySelected);
				alarm.setWeekdaySelected(6, saturdaySelected);
				alarm.setWeekdaySelected(0, sundaySelected);
				refreshRepeatAdapter();
				buildRepeatDaysText();
				repeatAdapter.notifyDataSetChanged();
			}
			else if ((alarm2 != null) && (alarm2.repeatType == RepeatType.RepeatSelectDay))
			{
				applyDaysFromAlarm(alarm2);
				refreshRepeatAdapter();
				buildRepeatDaysText();
				repeatAdapter.notifyDataSetChanged();
			}
			else if ((alarm2 != null) && (alarm2.repeatType != RepeatType.RepeatSelectDay))
			{
				sundaySelected = false;
				mondaySelected = false;
				tuesdaySelected = false;
				wednesdaySelected = false;
				thursdaySelected = false;
				fridaySelected = false;
				saturdaySelected = false;
				alarm.skipped = false;
				if ((selectedDays != null) && (selectedDays.size() > 0))
					selectedDays.clear();
				buildRepeatDaysText();
				repeatAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Sets each flag by whether the text contains that day's short label, in the form
	 * buildRepeatDaysText produces.
	 */
	private void parseRepeatDays(String repeatText)
	{
		if (repeatText.contains(getString(R.string.monday_sub_text_screen)))
			mondaySelected = true;
		else
			mondaySelected = false;
		if (repeatText.contains(getString(R.string.tuesday_sub_text_screen)))
			tuesdaySelected = true;
		else
			tuesdaySelected = false;
		if (repeatText.contains(getString(R.string.webday_sub_text_screen)))
			wednesdaySelected = true;
		else
			wednesdaySelected = false;
		if (repeatText.contains(getString(R.string.thursday_sub_text_screen)))
			thursdaySelected = true;
		else
			thursdaySelected = false;
		if (repeatText.contains(getString(R.string.friday_sub_text_screen)))
			fridaySelected = true;
		else
			fridaySelected = false;
		if (repeatText.contains(getString(R.string.satday_sub_text_screen)))
			saturdaySelected = true;
		else
			saturdaySelected = false;
		if (repeatText.contains(getString(R.string.sunday_sub_text_screen)))
			sundaySelected = true;
		else
			sundaySelected = false;
	}

	/**
	 * Needs prepareOptions(AlarmRunTime) first. runTime starts at the alarm's run time and holds
	 * the last pick from onSoundSelected.
	 */
	protected void showRunTimeDialog() {
		runTime = alarm.status;
		if (dialog != null)
			dialog = null;
		dialog = StoreDialogs
				.buildDialog(
						hostActivity,
						snoozePickerView,
						R.string.dialog_title_alarm_run_time,
						appContext
								.getString(R.string.settings),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Row 7 is AlarmRunTime, and its text is the number followed by 分,
								// so 15 shows as "15分".
								alarm.status = runTime;
								if (alarmItems == null || alarmItems.size() == 0) {
									alarmAdapter.clear();
									buildAlarmItems();
									alarmAdapter.addAll(alarmItems);
								}
								AlarmItem alarmItem = alarmItems
										.get(7);
								alarmItem.setTime(runTime + "分");
								alarmAdapter.notifyDataSetChanged();
								dialogShowing = false;
								dialog.dismiss();
							}
						}, appContext.getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogShowing = false;
								dialog.dismiss();
							}
						}, new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									dialogShowing = false;
									dialog.dismiss();
								}
								return true;
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogShowing = false;
								dialog.dismiss();
							}
						}

				);
		dialog.show();
		dialogShowing = true;
	}

	protected void showSnoozeNumberDialog() {
		// snoozeNumber starts from the alarm; onSoundSelected replaces it while the dialog is
		// open.
		snoozeNumber = alarm.snoozeInterval;
		if (dialog != null)
			dialog = null;
		dialog = StoreDialogs
				.buildDialog(
						hostActivity,
						snoozePickerView,
						R.string.dialog_title_alarm_snooze_num,
						appContext
								.getString(R.string.settings),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alarm.snoozeInterval = snoozeNumber;
								if (alarmItems == null || alarmItems.size() == 0) {
									alarmAdapter.clear();
									buildAlarmItems();
									alarmAdapter.addAll(alarmItems);
								}
								AlarmItem alarmItem = alarmItems
										.get(6);
								// Row 6 is SnoozeNumber: 1000 is displayed as 無制限, and any other
								// count is followed by 回.
								if (snoozeNumber == 1000) {
									alarmItem.setTime("無制限");
								} else {
									alarmItem.setTime(snoozeNumber + "回");
								}
								alarmAdapter.notifyDataSetChanged();
								dialogShowing = false;
								dialog.dismiss();
							}
						}, appContext.getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogShowing = false;
								dialog.dismiss();
							}
						}, new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									dialogShowing = false;
									dialog.dismiss();
								}
								return true;
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogShowing = false;
								dialog.dismiss();
							}
						}

				);
		dialog.show();
		dialogShowing = true;
	}

	protected void showSnoozeDistanceDialog() {
		// snoozeDistance starts from the alarm; on the positive button it is stored and shown in
		// row 5 (SnoozeDic) followed by 分.
		snoozeDistance = alarm.snoozeCount;
		if (dialog != null)
			dialog = null;
		dialog = StoreDialogs
				.buildDialog(
						hostActivity,
						snoozePickerView,
						R.string.dialog_title_alarm_snooze_dic,
						appContext
								.getString(R.string.settings),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alarm.snoozeCount = snoozeDistance;
								if (alarmItems == null || alarmItems.size() == 0) {
									alarmAdapter.clear();
									buildAlarmItems();
									alarmAdapter.addAll(alarmItems);

								}
								AlarmItem alarmItem = alarmItems
										.get(5);
								alarmItem.setTime(snoozeDistance + "分");
								alarmAdapter.notifyDataSetChanged();
								dialogShowing = false;
								dialog.dismiss();
							}
						}, appContext.getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogShowing = false;
								dialog.dismiss();
							}
						}, new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									dialogShowing = false;
									dialog.dismiss();
								}
								return true;
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogShowing = false;
								dialog.dismiss();
							}
						}

				);
		dialog.show();
		dialogShowing = true;
	}

	/**
	 * Records whether the main player was playing, for stopMediaServices. After media event
	 * 3, trialPlay is set and TRIAL_PLAY is sent. Otherwise a one-item playlist of alarm.label is
	 * started at index 0.
	 */
	protected void playPreview() {

		if (getActivity() != null) {
			mediaPlaying = SessionState.isPlaying();
			if (trialPlay) {

				Intent intent = new Intent(getActivity(),
						TrialMediaService.class);
				intent
						.setAction("jp.alvono.android.store.mediaservice.trial.TRIAL_PLAY");
				getActivity().startService(intent);

			} else {
				Intent intent = new Intent(getActivity(),
						TrialMediaService.class);
				intent
						.setAction("jp.alvono.android.store.mediaservice.trial.TRIAL_PLAY_PLAYLIST");
				// The playlist holds only alarm.label, which is the chosen track's file path or
				// the random ringtone URI, and starts at index 0.
				intent.putExtra("index", 0);
				intent
						.putExtra("track_url_list", new String[] { alarm.label });
				getActivity().startService(intent);

			}
		}
	}

	/**
	 * true resumes the mini-player only if this screen paused it. false pauses it when something
	 * is playing and records that in the flag and in "mini_player_stop_by_alarm". If nothing
	 * is playing and a preview resume is pending, only the pending flag is consumed.
	 */
	public void updateMiniPlayer(boolean resume) {
		if (getActivity() instanceof BaseActivity) {
			// The main player is touched only when the host is a BaseActivity; otherwise this
			// method does nothing.
			BaseActivity baseActivity = (BaseActivity) getActivity();
			if (resume) {
				if (miniPlayerPausedByAlarm) {
					miniPlayerPausedByAlarm = false;
					baseActivity.playTrack();
					PreferenceManager
							.getDefaultSharedPreferences(getActivity()).edit()
							.putBoolean("mini_player_stop_by_alarm", false)
							.commit();
				}
			} else {
				if (SessionState.isPlaying()) {
					baseActivity.pauseTrack();
					miniPlayerPausedByAlarm = true;
					PreferenceManager
							.getDefaultSharedPreferences(getActivity()).edit()
							.putBoolean("mini_player_stop_by_alarm", true)
							.commit();
				} else if (!previewResumePending) {
					miniPlayerPausedByAlarm = false;
					PreferenceManager
							.getDefaultSharedPreferences(getActivity()).edit()
							.putBoolean("mini_player_stop_by_alarm", false)
							.commit();
				} else {
					previewResumePending = false;
				}
			}
		}
	}

	/**
	 * Writes the seven flags into the alarm, then returns the checked days from Monday to Sunday
	 * joined by commas. k counts the days already added, so every day after the first is preceded
	 * by a comma. For example, Tuesday and Thursday give the Tuesday label, a comma and the
	 * Thursday label. Monday uses monday_sub_text; the other days use the _screen labels.
	 */
	public String buildRepeatDaysText() {
		int k = 1;
		String text = "";
		alarm.setWeekdaySelected(0, sundaySelected);
		alarm.setWeekdaySelected(1, mondaySelected);
		alarm.setWeekdaySelected(2, tuesdaySelected);
		alarm.setWeekdaySelected(3, wednesdaySelected);
		alarm.setWeekdaySelected(4, thursdaySelected);
		alarm.setWeekdaySelected(5, fridaySelected);
		alarm.setWeekdaySelected(6, saturdaySelected);
		if (mondaySelected) {
			text = text
					+ getActivity().getString(R.string.monday_sub_text);
		} else {
			k = 0;
		}
		if (tuesdaySelected) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.tuesday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.tuesday_sub_text_screen);
			}
			k++;
		}
		if (wednesdaySelected) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.webday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.webday_sub_text_screen);
			}
			k++;
		}
		if (thursdaySelected) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.thursday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.thursday_sub_text_screen);
			}
			k++;
		}
		if (fridaySelected) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.friday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.friday_sub_text_screen);
			}
			k++;
		}
		if (saturdaySelected) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.satday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.satday_sub_text_screen);
			}
			k++;
		}
		if (sundaySelected) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.sunday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.sunday_sub_text_screen);
			}
			k++;
		}
		return text;
	}

	/**
	 * Loads the flags from an alarm's weekday indices without touching the adapter.
	 */
	public void applyDaysFromAlarm(Alarm alarm) {
		mondaySelected = alarm.isWeekdaySelected(1);
		tuesdaySelected = alarm.isWeekdaySelected(2);
		wednesdaySelected = alarm.isWeekdaySelected(3);
		thursdaySelected = alarm.isWeekdaySelected(4);
		fridaySelected = alarm.isWeekdaySelected(5);
		saturdaySelected = alarm.isWeekdaySelected(6);
		sundaySelected = alarm.isWeekdaySelected(0);
	}

	/**
	 * Same joining rule as buildRepeatDaysText, but it reads the alarm's own weekday flags and
	 * writes nothing, so it can run while the rows are built.
	 */
	public String buildAlarmRepeatDaysText() {
		int k = 1;
		String text = "";
		if (alarm.isWeekdaySelected(1)) {
			text = text
					+ getActivity().getString(R.string.monday_sub_text);
		} else {
			k = 0;
		}
		if (alarm.isWeekdaySelected(2)) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.tuesday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.tuesday_sub_text_screen);
			}
			k++;
		}
		if (alarm.isWeekdaySelected(3)) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.webday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.webday_sub_text_screen);
			}
			k++;
		}
		if (alarm.isWeekdaySelected(4)) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.thursday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.thursday_sub_text_screen);
			}
			k++;
		}
		if (alarm.isWeekdaySelected(5)) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.friday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.friday_sub_text_screen);
			}
			k++;
		}
		if (alarm.isWeekdaySelected(6)) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.satday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.satday_sub_text_screen);
			}
			k++;
		}
		if (alarm.isWeekdaySelected(0)) {
			if (k > 0) {
				text = text
						+ ","
						+ getActivity().getString(
								R.string.sunday_sub_text_screen);
			} else {
				text = text
						+ getActivity().getString(
								R.string.sunday_sub_text_screen);
			}
			k++;
		}
		return text;
	}

	/**
	 * Writes the form back into alarm. The title is overwritten from message once
	 * onMessageChanged has assigned it. enabled is always set to true.
	 */
	private void copyFormToAlarm() {
		Calendar calendar;
		int mounth;
		int day;
		int year;

		// The time comes from the header view that the time dialog updated. The message from
		// onMessageChanged replaces the title only when one was typed.
		alarm.minute = headerView.getMinute();
		alarm.hour = headerView.getHour();
		if (message != null)
			alarm.title = message;

		// None and every day carry today's date as zero-padded day/month/year.
		if (alarm.repeatType == RepeatType.None
				|| alarm.repeatType == RepeatType.RepeatEveryDay) {
			calendar = Calendar.getInstance();
			mounth = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
			year = calendar.get(Calendar.YEAR);
			alarm.date = (day < 10 ? ("0" + day) : day) + "/"
					+ (mounth < 10 ? ("0" + mounth) : mounth) + "/" + year;
		}
		// Without random ringtone and without a track id, the sound path is cleared.
		if ((!alarm.active)
				&& (alarm.memo == null || alarm.memo
						.equals(""))) {
			alarm.label = "";
		}
		// Start of month stores repeat values 1 to 10 in slots 0 to 9 and sets day 0. End of month
		// stores the month's length minus 10, so a 31-day month gives 21 and a 28-day month gives
		// 18.
		if (alarm.repeatType == RepeatType.RepeateBeginMonth) {
			for (int i = 0; i < 10; i++) {
				alarm.setRepeatValue(i, i + 1);
			}
			alarm.dayOfMonth = 0;
		} else if (alarm.repeatType == RepeatType.RepeateEndMonth) {
			calendar = Calendar.getInstance();
			day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)-10;

			alarm.dayOfMonth = day;
		}
		alarm.enabled = true;
	}

	@Override
	public void onDestroyView() {
    // Detaching the adapter releases the rows. Any exception from getListView is ignored, so
    // super.onDestroyView still runs.
    try {
      if(getListView() != null) {
  		getListView().setAdapter(null);
  	}
    } catch(Exception ignore) {
    }
    super.onDestroyView();
  }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// appContext is cleared so that background tasks finishing later skip their handlers.
		// stopMediaServices and unbindMediaService use getActivity instead.
		appContext = null;
		stopMediaServices();
		unbindMediaService();

	}

	@Override
	public void onSaveClick(View v)
	{
		stopMediaServices();
		// temporary false marks the alarm as a real save rather than a copy parked for sound
		// selection.
		alarm.temporary = false;
		saveAndClose();

	}

	@Override
	public void onDeleteClick(View v) {
		showDeleteConfirm();
	}

	@Override
	public void onNegative(DialogFragment dialogFragment, Bundle args, int requestCode)
	{
		super.onNegative(dialogFragment, args, requestCode);
		switch (requestCode)
		{
		// 444 is the request code that showDeleteConfirm passes; deletion runs from the negative
		// callback for that code.
		case 444:
			stopMediaServices();
			deleteAlarm();
			dismissDialog();
			break;
		default:
			break;
		}
	}

	private void showDeleteConfirm()
	{
		Integer icon = Integer.valueOf(android.R.drawable.ic_dialog_alert);
		String title = appContext.getString(R.string.alarm_delete_confirm_dialog_title);
		String messageText = appContext.getString(R.string.alarm_delete_confirm_dialog_msg);
		String[] buttons = new String[2];
		buttons[0] = appContext.getString(R.string.cancel);
		buttons[1] = appContext.getString(R.string.delete);
		// Buttons are cancel, then delete. The result returns to onNegative with request code 444.
		showCommonDialogWithArgs(444, icon, title, messageText, buttons, null);
	}

	private void deleteAlarm()
	{
		if(miniPlayerPausedByAlarm)
		{
			BaseActivity activity = (BaseActivity) getActivity();
			if (miniPlayerPausedByAlarm) {
				miniPlayerPausedByAlarm = false;
				PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("mini_player_stop_by_alarm", false)
				.commit();
				activity.playTrack();
			}
		}
		// All scheduled alarms are cancelled first and rescheduled after the row is removed, so
		// the deleted alarm drops out of the schedule. Its notification is cancelled when snooze
		// was on, or when it is the alarm recorded in key_alarm_id_show_notification.
		if (alarmId != -1L) {
			AlarmManagerHelper.cancelAllAlarms(appContext);
			Alarm alarm2 = alarmDatabase.getAlarm(alarmId);
			if (alarm2 != null) {
				if (alarm2.vibrate) {
					AdvertisingHelper.cancelAlarmNotification(alarm2.rowId,
							getActivity());
				}
				if (PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getLong("key_alarm_id_show_notification", -1L) == alarmId) {
					AlarmManagerHelper.cancelNotifications(getActivity());
				}

				showToast(appContext.getString(R.string.format_remove_success, alarm2.title));
				alarmDatabase.deleteAlarm(alarmId);

				AlarmManagerHelper.rescheduleAlarms(appContext, false, true);
			}
		}
		// A parked term copy is removed too, with its preference, whether or not a main row
		// existed.
		if (alarmDatabase.getAlarmTerm(alarmId) != null) {
			alarmDatabase.deleteAlarmTerm(alarmId);
			PreferenceManager
			.getDefaultSharedPreferences(getActivity()).edit()
			.remove("alarm_detail_alarm_id").commit();
		}

		// Same exit as saveAndClose: the alarm list when the screen was opened with arguments,
		// otherwise the back stack is cleared.
		if (getArguments() != null)
			openAlarmList();
		else
			clearBackStack();
	}

	@Override
	public void onMessageChanged(String text) {
		// Row 0's path mirrors the typed message, so a redrawn row shows it.
		message = text;
		alarm.title = message;
		alarmAdapter.getAlarm(0).setPath(message);
		getActivity().getWindow().setSoftInputMode(3);
	}

	@Override
	public void onOptionToggled(RepeatUtil.AlarmSetting setting,
			boolean checked) {
		AdvertisingHelper.hideKeyboard(getActivity());
		// Snooze sets vibrate. Unchecking Sound restores the sound from the term copy, then from
		// the main copy, then the default label. AlarmManage sets silent. SoundRandon sets active.
		// The form is copied into the alarm at the end in every case.
		if (setting == RepeatUtil.AlarmSetting.Snooze) {
			alarm.vibrate = checked;
			alarmAdapter.notifyDataSetChanged();
		} else if (setting == RepeatUtil.AlarmSetting.Sound) {
			if (!checked) {
				// The term copy's sound is used unless its description is empty, and it is skipped
				// while a track from newInstance is pending.
				Alarm alarm2 = alarmDatabase.getAlarmTerm(alarmId);
				Alarm alarm3 = alarmDatabase.getAlarm(alarmId);
				if (alarm2 != null) {
					if (alarm2.description == null
							|| alarm2.description.equals("")) {
						if (alarm3 != null) {
							if (alarm3.description == null
									|| alarm3.description.equals("")) {
								alarm.label = "";
								alarm.priority = 0;
								alarm.description = getString(R.string.default_sound);
							} else {
								alarm.label = alarm3.label;
								alarm.priority = alarm3.priority;
								alarm.description = alarm3.description;
							}
						} else {
							alarm.label = "";
							alarm.priority = 0;
							alarm.description = getString(R.string.default_sound);
						}
					} else {
						if (trackData == null) {
							alarm.label = alarm2.label;
							alarm.priority = alarm2.priority;
							alarm.description = alarm2.description;
						}
					}
				} else {
					if (alarm3 != null) {
						if (alarm3.description == null
								|| alarm3.description.equals("")) {
							alarm.label = "";
							alarm.priority = 0;
							alarm.description = getString(R.string.default_sound);

						} else {
							alarm.label = alarm3.label;
							alarm.priority = alarm3.priority;
							alarm.description = alarm3.description;
						}
					} else {
						alarm.label = "";
						alarm.priority = 0;
						alarm.description = getString(R.string.default_sound);
					}
				}
			}
		} else if (setting == RepeatUtil.AlarmSetting.AlarmManage) {
			alarm.silent = checked;
		} else if (setting == RepeatUtil.AlarmSetting.SoundRandon) {
			alarm.active = checked;
			// Turning random ringtone on enables saving and stops any preview. Turning it off
			// disables saving when no track id is set.
			if (checked) {
				footerView.setSaveEnabled(true);
				stopMediaServices();
			} else if (alarm.memo == null || alarm.memo.equals("")) {
				footerView.setSaveEnabled(false);
			}
			// Turning it off, or toggling while a preview plays, resets the sound to the default
			// label in row 2 and stops the preview; otherwise a random ringtone is chosen.
			if ((!checked) || (previewPlaying)) {
				alarm.label = "";
				alarm.priority = 0;
				alarm.description = getString(R.string.default_sound);
				previewPlaying = false;
				if (alarmItems == null || alarmItems.size() == 0) {
					alarmAdapter.clear();
					buildAlarmItems();
					alarmAdapter.addAll(alarmItems);
				}
				alarmItems.get(2)
						.setTime(alarm.description);
				alarmAdapter.notifyDataSetChanged();
				stopMediaServices();
			} else {
				pickRandomRingtone();
			}
		}
		copyFormToAlarm();
	}

	public String getSoundTitle(int position) {
		// position is not used. The name comes from the passed track's title through
		// MediaUtils.getTrackName.
		return MediaUtils.getTrackName(getActivity(), trackData.getTitle());
	}

	private void pickRandomRingtone()
	{
		// The ringtone list is read only below API 23, or when no storage permission is denied.
		// Otherwise the current default alarm ringtone is kept as it is.
		if(Build.VERSION.SDK_INT < 23
				|| !PermissionController.isAnyItemDenied(appContext, PermissionNames.STORAGE))
		{
			RingtoneManager ringtoneManager = new RingtoneManager(getActivity());
			Random ran = new Random(System.currentTimeMillis());
			int i = ringtoneManager.getCursor().getCount();
			// nextInt returns an index from 0 to count minus 1. That ringtone becomes the system
			// default alarm ringtone, which is read back below.
			int selectedRingtoneIndex = ran.nextInt(i);
			RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
					RingtoneManager.TYPE_ALARM, ringtoneManager.getRingtoneUri(selectedRingtoneIndex));
			RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
					RingtoneManager.TYPE_ALARM);
		}
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
				RingtoneManager.TYPE_ALARM);
		// The chosen URI becomes the sound path with the current volume. description and memo are
		// emptied so the sound is not taken for a track.
		ringtoneUri = uri.toString();
		alarm.label = ringtoneUri;
		alarm.priority = volume;
		alarm.description = "";
		alarm.memo = "";

	}

	@Override
	public void onTimeClick() {
		if (!dialogShowing) {
			// The flag is set before the dialog is built, so a second tap in the meantime does
			// nothing.
			dialogShowing = true;
			showTimePicker();
		}
	}

	@Override
	public void onOptionSelected(RepeatUtil.AlarmSetting setting) {
		AdvertisingHelper.hideKeyboard(getActivity());
		if (!dialogShowing) {
			// Repeat and AlarmRunTime always open their dialogs, and Snooze flips vibrate in
			// place. The snooze distance and count dialogs open only while snooze is on.
			if (setting == RepeatUtil.AlarmSetting.Repeat) {
				prepareOptions(RepeatUtil.AlarmSetting.Repeat);
				showRepeatDialog();
			} else if (setting == RepeatUtil.AlarmSetting.AlarmRunTime) {
				prepareOptions(RepeatUtil.AlarmSetting.AlarmRunTime);
				showRunTimeDialog();
			} else if (setting == RepeatUtil.AlarmSetting.Snooze) {
				if (alarm.vibrate) {
					alarm.vibrate = false;
				} else {
					alarm.vibrate = true;
				}
				if (alarmItems == null || alarmItems.size() == 0) {
					alarmAdapter.clear();
					buildAlarmItems();
					alarmAdapter.addAll(alarmItems);

				}
				alarmAdapter.notifyDataSetChanged();
			} else if (setting == RepeatUtil.AlarmSetting.SnoozeDic) {
				if (alarm.vibrate) {
					prepareOptions(RepeatUtil.AlarmSetting.SnoozeDic);
					showSnoozeDistanceDialog();
				}
			} else if (setting == RepeatUtil.AlarmSetting.SnoozeNumber) {
				if (alarm.vibrate) {
					prepareOptions(RepeatUtil.AlarmSetting.SnoozeNumber);
					showSnoozeNumberDialog();
				}
			}
		}
	}

	public void openLibraryPage() {
		// Parks the alarm before leaving. The main player resumes, the preview stops, the button
		// resets, temporary is set, the form is copied, and insertAlarm(true) writes the term copy
		// and its id preference so that onViewCreated can restore it on return.
		if (miniPlayerPausedByAlarm) {
			BaseActivity activity = (BaseActivity) getActivity();
			if (miniPlayerPausedByAlarm) {
				miniPlayerPausedByAlarm = false;
				PreferenceManager
						.getDefaultSharedPreferences(getActivity()).edit()
						.putBoolean("mini_player_stop_by_alarm", false)
						.commit();
				activity.playTrack();
			}
		}
		stopMediaServices();
		if (playButton != null && playText != null) {
			playButton
					.setBackgroundResource(R.drawable.icon_common_unit_tri_s);
			playText.setText(R.string.play_text);
		}
		alarm.temporary = true;
		copyFormToAlarm();
		insertAlarm(true);
		// key_from_alarm_ranking is cleared, and SoundActivity opens with key_value_select_page
		// set to 0.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("key_from_alarm_ranking", false).commit();
		Intent intent = new Intent(appContext, SoundActivity.class);
		intent.setAction("action_start_library_page");
		intent.putExtra("key_value_select_page", 0);
		startActivity(intent);
	}

	public void setAlarmId(long id) {
		alarmId = id;
	}

	@Override
	public void onSoundSelected(String option,
			RepeatUtil.AlarmSetting alarmSetting) {
		// Called as the user moves the selection. It parses the number before 分 or 回, with 無制限
		// counted as 1000, so "10分" in the snooze distance list sets snoozeDistance to 10. The
		// value reaches the alarm only on the dialog's positive button.
		if (alarmSetting == RepeatUtil.AlarmSetting.SnoozeDic) {
			snoozeDistance = Integer.parseInt(option.substring(0,
					option.indexOf("分")).trim());
		} else if (alarmSetting == RepeatUtil.AlarmSetting.SnoozeNumber) {
			if (option.equals("無制限")) {
				snoozeNumber = 1000;
			} else {
				snoozeNumber = Integer.parseInt(option.substring(0,
						option.indexOf("回")).trim());

			}
		} else if (alarmSetting == RepeatUtil.AlarmSetting.AlarmRunTime) {
			runTime = Integer.parseInt(option.substring(0, option.indexOf("分"))
					.trim());

		}

	}

	/**
	 * Converts weekday indices to adapter positions, from Monday at 0 to Sunday at 6, so weekday 0
	 * (Sunday) becomes position 6. It also overwrites the seven flags from source. This happens
	 * only when the repeatType field is RepeatSelectDay; otherwise the flags and selectedDays are
	 * cleared and an empty list is returned.
	 */
	public ArrayList<Integer> buildSelectedDays(Alarm source) {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		if (repeatType == RepeatType.RepeatSelectDay) {
			boolean daySelected = source.isWeekdaySelected(1);
			mondaySelected=daySelected;
			if (daySelected)
				positions.add(Integer.valueOf(0));
			daySelected = source.isWeekdaySelected(2);
			tuesdaySelected=daySelected;
			if (daySelected) {
				positions.add(Integer.valueOf(1));
			}
			daySelected = source.isWeekdaySelected(3);
			wednesdaySelected=daySelected;
			if (daySelected) {
				positions.add(Integer.valueOf(2));
			}
			daySelected = source.isWeekdaySelected(4);
			thursdaySelected=daySelected;
			if (daySelected) {
				positions.add(Integer.valueOf(3));
			}
			daySelected = source.isWeekdaySelected(5);
			fridaySelected=daySelected;
			if (daySelected) {
				positions.add(Integer.valueOf(4));
			}
			daySelected = source.isWeekdaySelected(6);
			saturdaySelected=daySelected;
			if (daySelected) {
				positions.add(Integer.valueOf(5));
			}
			daySelected = source.isWeekdaySelected(0);
			sundaySelected=daySelected;
			if (daySelected) {
				positions.add(Integer.valueOf(6));
			}
		} else {
			sundaySelected = false;
			mondaySelected = false;
			tuesdaySelected = false;
			wednesdaySelected = false;
			thursdaySelected = false;
			fridaySelected = false;
			saturdaySelected = false;
			if (selectedDays != null) {
				selectedDays.clear();
			}
		}

		return positions;
	}

	/**
	 * Same mapping, but without the repeat-type check and without touching the flags.
	 */
	public ArrayList<Integer> buildAllSelectedDays(Alarm source) {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		boolean daySelected = source.isWeekdaySelected(1);
		if (daySelected)
			positions.add(Integer.valueOf(0));
		daySelected = source.isWeekdaySelected(2);
		if (daySelected) {
			positions.add(Integer.valueOf(1));
		}
		daySelected = source.isWeekdaySelected(3);
		if (daySelected) {
			positions.add(Integer.valueOf(2));
		}
		daySelected = source.isWeekdaySelected(4);
		if (daySelected) {
			positions.add(Integer.valueOf(3));
		}
		daySelected = source.isWeekdaySelected(5);
		if (daySelected) {
			positions.add(Integer.valueOf(4));
		}
		daySelected = source.isWeekdaySelected(6);
		if (daySelected) {
			positions.add(Integer.valueOf(5));
		}
		daySelected = source.isWeekdaySelected(0);
		if (daySelected) {
			positions.add(Integer.valueOf(6));
		}
		return positions;
	}

	@Override
	public void onItemClick(View view) {
		// Preview toggle for the sound row, ignored while random ringtone is on. If the service
		// reports itself active, the preview is stopped and the main player resumed. Otherwise row
		// 2 is checked, shows the sound title and starts playback.
		if (!alarm.active) {
			playButton = view
					.findViewById(R.id.sub_sound_alarm_play);
			playText = (TextView) view
					.findViewById(R.id.sub_sound_alarm_play_text);
			try {
				if (mediaService.isActive()) {
					stopMediaServices();
					updateMiniPlayer(true);
				} else {
					try {
						if (alarmItems == null || alarmItems.size() == 0) {
							alarmAdapter.clear();
							buildAlarmItems();
							alarmAdapter.addAll(alarmItems);

						}
						AlarmItem alarmItem = alarmItems
								.get(2);
						alarmItem.setChecked(true);
						alarmItem.setTime(alarm.description);
						alarmAdapter.notifyDataSetChanged();
						playPreview();
					} catch (IllegalStateException e) {
						Logger.logWarningException(logTag,
								e);
					}
				}
			} catch (RemoteException e) {
				Logger.logWarningException(logTag, e);
			}
		}
	}

	public void setPagerListener(SoundPager.PagerListener listener) {
		pagerListener = listener;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A preview that onPause stopped restarts only once key_alarm_screen_sound_prepare_show is
		// false again, and the button switches to its stop look.
		if (!PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("key_alarm_screen_sound_prepare_show", false)
				&& previewResumePending) {
			playPreview();
			if (playButton != null && playText != null) {
				playButton
						.setBackgroundResource(R.drawable.icon_common_unit_tri_stop);
				playText.setText(R.string.stop_text);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// While that preference is true, a running preview is stopped, marked pending, and the
		// button is reset to play.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("key_alarm_screen_sound_prepare_show", false)) {
			if (previewPlaying) {
				previewResumePending = true;
				stopMediaServices();
				if (playButton != null && playText != null) {
					playButton
							.setBackgroundResource(R.drawable.icon_common_unit_tri_s);
					playText.setText(R.string.play_text);
				}
			}
		}
	}

	/**
	 * Rebuilds selectedDays from the alarm, then forces each position to match its flag, so the
	 * adapter shows the flags even when buildSelectedDays returned nothing. Does nothing until
	 * onDaySelected has created the list.
	 */
	public void refreshRepeatAdapter() {
		if (selectedDays != null) {
			selectedDays.clear();
			selectedDays = buildSelectedDays(alarm);
			if ((mondaySelected) && (!selectedDays.contains(0))) {
				selectedDays.add(Integer.valueOf(0));
			} else if ((!mondaySelected) && (selectedDays.contains(0))) {
				selectedDays.remove(Integer.valueOf(0));
			}
			if ((tuesdaySelected) && (!selectedDays.contains(1))) {
				selectedDays.add(Integer.valueOf(1));
			} else if ((!tuesdaySelected) && (selectedDays.contains(1))) {
				selectedDays.remove(Integer.valueOf(1));
			}
			if ((wednesdaySelected) && (!selectedDays.contains(2))) {
				selectedDays.add(Integer.valueOf(2));
			} else if ((!wednesdaySelected) && (selectedDays.contains(2))) {
				selectedDays.remove(Integer.valueOf(2));
			}
			if ((thursdaySelected) && (!selectedDays.contains(3))) {
				selectedDays.add(Integer.valueOf(3));
			} else if ((!thursdaySelected) && (selectedDays.contains(3))) {
				selectedDays.remove(Integer.valueOf(3));
			}
			if ((fridaySelected) && (!selectedDays.contains(4))) {
				selectedDays.add(Integer.valueOf(4));
			} else if ((!fridaySelected) && (selectedDays.contains(4))) {
				selectedDays.remove(Integer.valueOf(4));
			}
			if ((saturdaySelected) && (!selectedDays.contains(5))) {
				selectedDays.add(Integer.valueOf(5));
			} else if ((!saturdaySelected) && (selectedDays.contains(5))) {
				selectedDays.remove(Integer.valueOf(5));
			}
			if ((sundaySelected) && (!selectedDays.contains(6))) {
				selectedDays.add(Integer.valueOf(6));
			} else if ((!sundaySelected) && (selectedDays.contains(6))) {
				selectedDays.remove(Integer.valueOf(6));
			}
			repeatAdapter.setSelectedPositions((ArrayList) selectedDays);
			repeatAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCancelClick(View v) {
		if (miniPlayerPausedByAlarm) {
			BaseActivity activity = (BaseActivity) getActivity();
			if (miniPlayerPausedByAlarm) {
				miniPlayerPausedByAlarm = false;
				PreferenceManager
						.getDefaultSharedPreferences(getActivity()).edit()
						.putBoolean("mini_player_stop_by_alarm", false)
						.commit();
				activity.playTrack();
			}
		}
		stopMediaServices();
		// When opened with arguments, the screen returns to the alarm list and drops a parked term
		// copy if the alarm is still temporary. Otherwise the back stack is cleared and nothing is
		// deleted.
		if (getArguments() != null) {
			openAlarmList();
			if (alarm.temporary && alarmDatabase.getAlarmTerm(alarmId) != null) {
				alarmDatabase.deleteAlarmTerm(alarmId);
				PreferenceManager
						.getDefaultSharedPreferences(getActivity()).edit()
						.remove("alarm_detail_alarm_id").commit();
			}
		} else {
			clearBackStack();
		}
	}

	@Override
	public void onSoundSelectClick(View v) {
		openLibraryPage();
	}

	public void openAlarmList() {
		AlarmListFragment fragment = new AlarmListFragment();
		// pagerListener is passed on, so the list fragment uses the same pager callbacks.
		fragment.setPagerListener(pagerListener);
		addFragment(fragment);
	}

	/**
	 * With the initial defaultTrackId, the chain is loadTrackById, then loadMusic, then loadAlbums
	 * or loadTracksByType. Without it, a set trackId leads to loadRecommendedTrack, then
	 * loadTrackOfType, then loadAlbums. typeName is used only on the second path.
	 */
	protected void loadRecommendations(String typeName) {
		if (tracks != null) {
			// Earlier results are cleared and paging restarts at offset 0.
			tracks.clear();
		}
		setProgressVisible(true);
		trackOffset = 0;
		if (!TextUtils.isEmpty(defaultTrackId)) {
			loadTrackById();
		} else {
			if (!TextUtils.isEmpty(trackId)) {
				loadRecommendedTrack(typeName);
			} else {
				// With no id to start from, the spinner is just hidden.
				hideProgress();
			}
		}

	}

	protected void hideProgress() {
		// Posted to the UI thread because task handlers and other callers reach here as well.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressVisible(false);
			}
		});
	}

	/**
	 * Switches only between GONE and VISIBLE and reports whether anything changed; an INVISIBLE
	 * view is left alone.
	 */
	protected boolean setProgressVisible(boolean visible) {
		boolean changed = false;
		if (progressView != null) {
			if (visible) {
				if (progressView.getVisibility() == View.GONE) {
					progressView.setVisibility(View.VISIBLE);
					changed = true;
				}
			} else if (progressView.getVisibility() == View.VISIBLE) {
				progressView.setVisibility(View.GONE);
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Fetches defaultTrackId on a background thread, and onPostExecute continues on the main
	 * thread. A successful track sets recommend_first_finish, supplies music if none is known,
	 * sets trackId to the music id and calls loadMusic.
	 */
	private void loadTrackById() {
		AsyncTask task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				return fetchInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ApiResult) result);
			}

			protected ApiResult fetchInBackground(Void... params) {
				ApiResult result = null;
				// null is returned when there is no context or no id, and handleResult then takes
				// the failure branch.
				if ((appContext != null)
						&& (!TextUtils.isEmpty(defaultTrackId))) {
					TrackRequest request = new TrackRequest(
							appContext, defaultTrackId);
					result = AppFrontApiHelper.request(appContext,
							request);
				}
				return result;
			}

			protected void handleResult(ApiResult resultsTrackById) {
				if (!isDetached() && appContext != null) {
					setProgressVisible(true);
					if (resultsTrackById != null
							&& !(resultsTrackById instanceof ApiError)
							&& !(resultsTrackById instanceof FailureResponse)) {
						if ((resultsTrackById instanceof TrackResponse)) {
							Track2 loadedTrack = ((TrackResponse) resultsTrackById)
									.getTrack();
							if (loadedTrack != null) {
								SharedPreferences mPreferences;
								mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
								mPreferences.edit().putBoolean("recommend_first_finish", true).commit();
								track = loadedTrack;
								if ((music == null) && (track.music != null)) {
									music = track.music;
								}
								if (music != null) {
									trackId = music.id;
									applyTrack();
									// hasNoTelephony is true only when the device reports no
									// telephony.
									if (hasNoTelephony()) {
										hideProgress();
									}
									loadMusic();
								} else {
									hideProgress();
								}

							} else {
								hideProgress();
							}
						}
					} else {
						// On failure, the spinner is hidden when music or track is still unknown.
						// ApiError codes -10 and -9 go to ErrorResponseHandler; codes -5, -2 and
						// -1 only hide the spinner.
						if (music == null) {
							hideProgress();
						} else if (track == null) {
							hideProgress();
						}
						if ((resultsTrackById instanceof ApiError)) {
							ApiError apiError = (ApiError) resultsTrackById;
							int statusCode = apiError.getStatusCode();
							switch (statusCode) {
							case -10:
							case -9:
								if ((getActivity() instanceof BaseActivity)) {
									ErrorResponseHandler.handleResultCode(
											(BaseActivity) getActivity(),
											statusCode,
											apiError.getUrl(), null);
								}
								hideProgress();
								break;
							case -5:
							case -2:
							case -1:
								hideProgress();
								break;
							default:
								break;
							}
						}
					}
				}
			}
		};
		executeTask(task);
	}

	/**
	 * From API 11, tasks run on the thread pool and may overlap. Plain execute, used by the other
	 * loaders, runs them one after another on those versions.
	 */
	public void executeTask(AsyncTask<Void, Void, ApiResult> task) {
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	/**
	 * Hides the spinner and fills artistId from the track, but only when none is set yet.
	 */
	private void applyTrack() {
		if (!isDetached() && appContext != null) {
			if (track != null) {
				setProgressVisible(false);
				if ((TextUtils.isEmpty(artistId)) && (track.artist != null)
						&& (!TextUtils.isEmpty(track.artist.id))) {
					artistId = track.artist.id;
				}
			}
		}
	}

	private boolean hasNoTelephony() {
		return !AdvertisingHelper.hasTelephony(appContext);
	}

	/**
	 * Fetches the music entry for trackId. On success it applies the music, then loads albums when
	 * the current track is of type SINGLE, or loads the SINGLE track list otherwise.
	 */
	protected void loadMusic() {
		AsyncTask task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				return fetchInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ApiResult) result);
			}

			protected ApiResult fetchInBackground(Void... params) {
				ApiResult result = null;
				if ((appContext != null) && (!TextUtils.isEmpty(trackId))) {
					MusicDetailRequest request = new MusicDetailRequest(
							appContext, trackId);
					request
							.setSourceCode("5099010008");
					result = AppFrontApiHelper.request(appContext,
							request);
				}

				return result;
			}

			protected void handleResult(ApiResult resultMusic) {
				if (!isDetached() && appContext != null) {
					setProgressVisible(true);
					if (resultMusic != null
							&& !(resultMusic instanceof ApiError)
							&& !(resultMusic instanceof FailureResponse)) {
						if ((resultMusic instanceof MusicDetailResponse)) {
							Music2 loadedMusic = ((MusicDetailResponse) resultMusic)
									.getMusic();
							if (loadedMusic != null) {
								music = loadedMusic;
								applyMusic();
								if ((track != null)
										&& (TextUtils.equals("SINGLE",
												track.type))) {
									loadAlbums();
								} else {
									loadTracksByType("SINGLE");
								}

							} else {
								hideProgress();
							}
						}
					} else {
						hideProgress();
						if ((resultMusic instanceof ApiError)) {
							ApiError apiError = (ApiError) resultMusic;
							int statusCode = apiError.getStatusCode();
							switch (statusCode) {
							case -10:
							case -9:
								if ((getActivity() instanceof BaseActivity)) {
									ErrorResponseHandler.handleResultCode(
											(BaseActivity) getActivity(),
											statusCode,
											apiError.getUrl(), null);
								}
								break;
							default:
								break;
							}
						}
					}
				}
			}
		};
		task.execute(new Void[0]);
	}

	/**
	 * Copies the id and artist from the music entry, and sets hasSingle when any of its holds
	 * equals SINGLE.
	 */
	private void applyMusic() {
		if (!isDetached() && appContext != null && music != null) {
			setProgressVisible(false);
			trackId = music.id;
			if ((music.artist != null) && (music.artist.id != null)) {
				artistId = music.artist.id;
			}

			hasSingle = false;
			if ((music.holds != null) && (!music.holds.isEmpty())) {
				Iterator<String> iterator = music.holds.iterator();

				while (iterator.hasNext()) {
					if (TextUtils.equals("SINGLE", iterator.next()))
						hasSingle = true;
				}
			}
		}
	}

	/**
	 * Requests albums for trackId with the arguments 0 and 10. A non-empty list is kept in albums
	 * and the spinner hidden; results are dropped while alarmAdapter is null.
	 */
	private void loadAlbums() {
		AsyncTask task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				return fetchInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ApiResult) result);
			}

			protected ApiResult fetchInBackground(Void... params) {
				ApiResult result = null;
				if ((appContext != null) && (!TextUtils.isEmpty(trackId))) {
					MusicAlbumsRequest request = new MusicAlbumsRequest(
							appContext, trackId, 0, 10);
					result = AppFrontApiHelper.request(appContext,
							request);
				}
				return result;
			}

			protected void handleResult(ApiResult resultsAlbums) {
				if (!isDetached() && appContext != null
						&& resultsAlbums != null) {
					if ((resultsAlbums instanceof AlbumListResponse)) {
						if (alarmAdapter != null) {
							List<Album2> albumList = ((AlbumListResponse) resultsAlbums)
									.getAlbums();
							if ((albumList != null) && (albumList.size() > 0)) {
								albums = albumList;
								setProgressVisible(false);
							}
						}
					} else if ((resultsAlbums instanceof ApiError)) {
						hideProgress();
					} else if ((resultsAlbums instanceof FailureResponse)) {
						hideProgress();
					}
				}
			}
		};
		task.execute(new Void[0]);
	}

	private void loadTracksByType(String typeName) {
		// No explicit track id is given, so the request falls back to defaultTrackId.
		loadTracks(typeName, null);
	}

	/**
	 * Requests 11 tracks from trackOffset and keeps those of typeName other than the current
	 * track. They are appended only for types other than SINGLE, and RBT only when
	 * hasNoTelephony is false.
	 */
	private void loadTracks(final String typeName, final String trackID) {
		AsyncTask task = new AsyncTask() {

			@Override
			@SuppressLint("UseSparseArrays")
			protected Object doInBackground(Object[] params) {
				return fetchInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ApiResult) result);
			}

			@SuppressLint("UseSparseArrays")
			protected ApiResult fetchInBackground(Void... params) {
				ApiResult result = null;
				// The request carries the type and a track id: trackID when given, otherwise
				// defaultTrackId.
				if ((appContext != null) && (!TextUtils.isEmpty(trackId))) {
					MusicTracksRequest request = new MusicTracksRequest(
							appContext, trackId, trackOffset, 11);
					request.setType(typeName);
					if (TextUtils.isEmpty(trackID)) {
						if (!TextUtils.isEmpty(defaultTrackId)) {
							request.setTrackId(defaultTrackId);
						}
					} else {
						request.setTrackId(trackID);
					}
					result = AppFrontApiHelper.request(appContext,
							request);
				}
				return result;
			}

			protected void handleResult(ApiResult resultsTracks) {
				if (!isDetached() && appContext != null) {
					hideProgress();
					if (resultsTracks == null) {
						hideProgress();
					} else if ((resultsTracks instanceof TrackListResponse)) {
						// Tracks are kept when they match typeName and differ from the current
						// track; nothing is kept while track is null.
						List<Track2> otherTracks = null;
						List<Track2> trackList = ((TrackListResponse) resultsTracks)
								.getTracks();
						if ((trackList != null) && (trackList.size() > 0)) {
							String str = typeName;

							otherTracks = new ArrayList<Track2>();
							for (Track2 item : trackList) {
								if (TextUtils.equals(str, item.type)
										&& (track != null)
										&& (!TextUtils.equals(track.id,
												item.id))) {
									otherTracks.add(item);
								}
							}
						}

						// With typeName RBT on a device without telephony, the matches still
						// trigger loadAlbums but none are appended.
						if ((otherTracks != null) && (!otherTracks.isEmpty())) {
							if (!TextUtils.equals("SINGLE", typeName)
									&& (!TextUtils.equals("RBT", typeName)
											|| !hasNoTelephony())) {
								appendTracks(otherTracks);
							}
							loadAlbums();
						} else {
							setProgressVisible(false);
						}
					} else if ((resultsTracks instanceof ApiError)) {
						hideProgress();
					} else if ((resultsTracks instanceof FailureResponse)) {
						hideProgress();
					}
				}
			}
		};
		task.execute(new Void[0]);
	}

	/**
	 * Appends at most 10 tracks and advances trackOffset by the number added; if 11 tracks pass
	 * the filter, 10 are added and the offset grows by 10.
	 */
	private void appendTracks(List<Track2> newTracks) {
		if (!isDetached() && appContext != null) {
			if ((newTracks != null) && (newTracks.size() > 0)) {
				int count = newTracks.size();
				int maxCount = 10;
				if (count >= maxCount) {
					count = maxCount;
				}
				for (int j = 0; j < count; j++) {
					if (tracks == null) {
						tracks = new ArrayList<Track2>();
					}
					tracks.add(newTracks.get(j));
				}
				trackOffset += count;
			} else {
				hideProgress();
			}
		}
	}

	/**
	 * Fetches the music entry for trackId and sets recommend_first_finish on success. The track
	 * type is typeName, or, when that is empty, the first of SINGLE, VIDEO, RINGTONE, VOICE and
	 * RBT found in the music's holds. The music's typical track id is used only when its type
	 * matches; otherwise null is passed, and loadTrackOfType falls back to defaultTrackId.
	 */
	protected void loadRecommendedTrack(final String typeName) {
		AsyncTask task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				return fetchInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ApiResult) result);
			}

			protected ApiResult fetchInBackground(Void... params) {
				ApiResult result = null;
				if ((appContext != null) && (!TextUtils.isEmpty(trackId))) {
					MusicDetailRequest request = new MusicDetailRequest(
							appContext, trackId);
					request
							.setSourceCode("5099010006");
					result = AppFrontApiHelper.request(appContext,
							request);
				}
				return result;
			}

			protected void handleResult(ApiResult resultsRecommendedTrack) {
				String fallbackTrackId = null;
				if (!isDetached() && appContext != null) {
					hideProgress();
					if (resultsRecommendedTrack != null
							&& !(resultsRecommendedTrack instanceof ApiError)
							&& !(resultsRecommendedTrack instanceof FailureResponse)) {
						if ((resultsRecommendedTrack instanceof MusicDetailResponse)) {
							Music2 loadedMusic = ((MusicDetailResponse) resultsRecommendedTrack)
									.getMusic();
							if (loadedMusic != null) {
								SharedPreferences mPreferences;
								mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
								mPreferences.edit().putBoolean("recommend_first_finish", true).commit();
								music = loadedMusic;
								applyMusic();
								if (TextUtils.isEmpty(typeName)) {
									ArrayList<String> holds = music.holds;
									String str = typeName;
									if ((holds != null)
											&& (!holds.isEmpty())) {
										if (holds.contains("SINGLE")) {
											str = "SINGLE";
										} else if (holds.contains("VIDEO")) {
											str = "VIDEO";
										} else if (holds
												.contains("RINGTONE")) {
											str = "RINGTONE";
										} else if (holds.contains("VOICE")) {
											str = "VOICE";
										} else if (holds.contains("RBT")) {
											str = "RBT";
										}
									}
									String trackID = (TextUtils.equals(str,
											loadedMusic.typicalTrackType)) ? loadedMusic.typicalTrackId
											: fallbackTrackId;
									loadTrackOfType(str, trackID);
								} else {
									String trackID;
									trackID = (TextUtils.equals(typeName,
											loadedMusic.typicalTrackType)) ? loadedMusic.typicalTrackId
											: fallbackTrackId;
									loadTrackOfType(typeName, trackID);
								}

							} else {
								hideProgress();
							}
						}
					} else {
						hideProgress();
						if ((resultsRecommendedTrack instanceof ApiError)) {
							ApiError apiError = (ApiError) resultsRecommendedTrack;
							int statusCode = apiError.getStatusCode();
							switch (statusCode) {
							case -10:
							case -9:
								hideProgress();
								if ((getActivity() instanceof BaseActivity)) {
									ErrorResponseHandler.handleResultCode(
											(BaseActivity) getActivity(),
											statusCode,
											apiError.getUrl(), null);
								}
								break;
							case -5:
							case -2:
							case -1:
								hideProgress();
								break;
							default:
								break;
							}
						}
					}
				}
			}
		};
		executeTask(task);
	}

	/**
	 * Requests one track of the given type from offset 0. The first result becomes track, paging
	 * continues from offset 1 and albums are loaded; an empty typeName yields no track.
	 */
	private void loadTrackOfType(final String typeName, final String trackID) {
		AsyncTask task = new AsyncTask() {

			@Override
			@SuppressLint("UseSparseArrays")
			protected Object doInBackground(Object[] params) {
				return fetchInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ApiResult) result);
			}

			@SuppressLint("UseSparseArrays")
			protected ApiResult fetchInBackground(Void... params) {
				ApiResult result = null;
				if ((appContext != null) && (!TextUtils.isEmpty(trackId))) {
					MusicTracksRequest request = new MusicTracksRequest(
							appContext, trackId, 0, 1);
					request.setType(typeName);
					if (TextUtils.isEmpty(trackID)) {
						if (!TextUtils.isEmpty(defaultTrackId)) {
							request.setTrackId(defaultTrackId);
						}
					} else {
						request.setTrackId(trackID);
					}

					result = AppFrontApiHelper.request(appContext,
							request);
				}
				return result;
			}

			protected void handleResult(ApiResult resultsACtype) {
				if (!isDetached() && appContext != null) {
					hideProgress();
					if (resultsACtype != null
							&& !(resultsACtype instanceof ApiError)
							&& !(resultsACtype instanceof FailureResponse)) {
						if ((resultsACtype instanceof TrackListResponse)) {
							List<Track2> trackList = ((TrackListResponse) resultsACtype)
									.getTracks();
							Track2 firstTrack = null;
							if ((trackList != null) && (trackList.size() > 0)
									&& (!TextUtils.isEmpty(typeName)))
								firstTrack = trackList.get(0);
							trackOffset = 1;
							if (firstTrack != null) {
								track = firstTrack;
								applyTrack();
								loadAlbums();
							} else {
								setProgressVisible(false);
							}
						}
					} else if ((resultsACtype instanceof ApiError)) {
						setProgressVisible(false);
						ApiError apiError = (ApiError) resultsACtype;
						int statusCode = apiError.getStatusCode();
						switch (statusCode) {
						case -10:
						case -9:
							if ((getActivity() instanceof BaseActivity)) {
								ErrorResponseHandler.handleResultCode(
										(BaseActivity) getActivity(),
										statusCode,
										apiError.getUrl(), null);
							}
							break;
						case -5:
						case -2:
						case -1:
							hideProgress();
							break;
						default:
							break;
						}
					}
				}
			}
		};
		task.execute(new Void[0]);
	}

	@Override
	public void onRepeatSelected(String option,
			RepeatUtil.AlarmSetting alarmSetting) {
		// Only the day-select option acts here, switching from the repeat list to the day dialog.
		// Other options wait for the repeat dialog's positive button, which reads selectedRepeat.
		if (alarmSetting == RepeatUtil.AlarmSetting.Repeat) {
			selectedRepeat = option;
			if (selectedRepeat
					.equals(getString(R.string.radio_repeat_day_select))) {
				if (dialog != null) {
					dialogShowing = false;
					dialog.dismiss();
					dialog = null;
				}
				// If no stored chosen-days alarm exists, a half-week alarm keeps Monday and clears
				// Tuesday to Friday, and an every-day alarm keeps only Monday. If one exists and
				// the current alarm has any day set, positions come from the current alarm when
				// its day text differs from the stored one, and from the stored alarm otherwise.
				// If no day is set, the flags are cleared.
				Alarm alarm2 = alarmDatabase.getAlarm(alarmId);
				if ((alarm2 == null)
						|| (alarm2.repeatType != RepeatType.RepeatSelectDay)) {
					if (alarm.repeatType == RepeatType.RepeateHaflWeek) {
						alarm.setWeekdaySelected(1, true);
						alarm.setWeekdaySelected(2, false);
						alarm.setWeekdaySelected(3, false);
						alarm.setWeekdaySelected(4, false);
						alarm.setWeekdaySelected(5, false);
					} else if (alarm.repeatType == RepeatType.RepeatEveryDay) {
						alarm.setWeekdaySelected(1, true);
						alarm.setWeekdaySelected(2, false);
						alarm.setWeekdaySelected(3, false);
						alarm.setWeekdaySelected(4, false);
						alarm.setWeekdaySelected(5, false);
						alarm.setWeekdaySelected(6, false);
						alarm.setWeekdaySelected(0, false);
					}
				} else if ((alarm.isWeekdaySelected(1))
						|| (alarm.isWeekdaySelected(2))
						|| (alarm.isWeekdaySelected(3))
						|| (alarm.isWeekdaySelected(4))
						|| (alarm.isWeekdaySelected(5))
						|| (alarm.isWeekdaySelected(6))
						|| (alarm.isWeekdaySelected(0))) {
					String date_everyday = alarm.getRepeatDaysText(getActivity());
					String date_select = alarm2.getRepeatDaysText(getActivity());
					if (!date_everyday.equals(date_select))
						repeatAdapter.setSelectedPositions(buildSelectedDays(alarm));
					else
						repeatAdapter.setSelectedPositions(buildSelectedDays(alarm2));
					repeatAdapter.notifyDataSetChanged();
				} else {
					sundaySelected = false;
					mondaySelected = false;
					tuesdaySelected = false;
					wednesdaySelected = false;
					thursdaySelected = false;
					fridaySelected = false;
					saturdaySelected = false;
				}
				// The flags are written into the alarm and the type set to RepeatSelectDay.
				// prepareOptions then parks it as None with skipped before the day dialog opens.
				alarm.repeating = true;
				buildRepeatDaysText();
				alarm.repeatType = RepeatType.RepeatSelectDay;
				prepareOptions(RepeatUtil.AlarmSetting.RepeatTotalEveryDay);
				showRepeatDaysDialog();
			}
		}

	}

	/**
	 * position is an adapter position (0 Monday to 6 Sunday), not an Alarm weekday index. On first
	 * use, selectedDays is seeded from the alarm's stored flags regardless of repeat type.
	 */
	@Override
	public void onDaySelected(int position, boolean selected) {
		if (selectedDays == null) {
			selectedDays = buildAllSelectedDays(alarm);
		}
		// Maps the position to a flag, from 0 for Monday through 6 for Sunday.
		switch (position) {
		case 0:
			mondaySelected = selected;
			break;
		case 1:
			tuesdaySelected = selected;
			break;
		case 2:
			wednesdaySelected = selected;
			break;
		case 3:
			thursdaySelected = selected;
			break;
		case 4:
			fridaySelected = selected;
			break;
		case 5:
			saturdaySelected = selected;
			break;
		case 6:
			sundaySelected = selected;
			break;
		default:
			break;
		}
		// The list changes only on a real change, so a repeated event adds no duplicate position.
		if ((selected) && (!selectedDays.contains(position))) {
			selectedDays.add(Integer.valueOf(position));
		}else if ((!selected) && (selectedDays.contains(position))) {
			selectedDays.remove(Integer.valueOf(position));
		}
		repeatAdapter.setSelectedPositions((ArrayList) selectedDays);
		repeatAdapter.notifyDataSetChanged();
	}

	/**
	 * Lets another dialog open and stops any preview.
	 */
	public void resetDialogState() {
		dialogShowing = false;
		stopMediaServices();
	}

	@Override
	public void onVolumeChanged(int newVolume) {
		// alarm.duration holds the alarm stream volume that saveAlarm applies.
		alarm.duration = newVolume;

	}

	private void setPlayState(int state) {
		playState = state;
	}

	/**
	 * 0 shows the stop icon and text, 1 the play icon and text. The view part is skipped until
	 * onItemClick has found the row's button.
	 */
	public void onPlayStateChanged(int state) {
		setPlayState(state);
		if (playButton != null && playText != null) {
			switch (state) {
			case 0:
				playButton
						.setBackgroundResource(R.drawable.icon_common_unit_tri_stop);
				playText.setText(R.string.stop_text);
				break;
			case 1:
				playButton
						.setBackgroundResource(R.drawable.icon_common_unit_tri_s);
				playText.setText(R.string.play_text);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE starts TrialMediaService if needed. The binding uses the application
	 * context, which unbindMediaService also uses. A SecurityException leaves mediaService null.
	 */
	private void bindMediaService() {
		try {
			Context context = getActivity().getApplicationContext();
			context.bindService(new Intent(context,
					TrialMediaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
		}
	}

	/**
	 * The callback is unregistered before unbinding. An IllegalArgumentException from a connection
	 * that is not bound is ignored.
	 */
	private void unbindMediaService() {
		Context context = getActivity().getApplicationContext();
		unregisterMediaCallback();
		try {
			context.unbindService(serviceConnection);
		} catch (IllegalArgumentException ignore) {
		}
	}

	/**
	 * Registers mediaCallback with the connected service; a RemoteException is only logged.
	 */
	private void registerMediaCallback() {
		Logger.logDebug(logTag, "registerCallback");
		if (mediaService != null)
			try {
				mediaService
						.registerCallback(mediaCallback);
			} catch (RemoteException e) {
				Logger.logWarningException(logTag, e);
			}
	}

	private void unregisterMediaCallback() {
		Logger.logDebug(logTag, "unregisterCallback");
		if (mediaService != null)
			try {
				mediaService.unregisterCallback(mediaCallback);
			} catch (RemoteException e) {
				Logger.logWarningException(logTag, e);
			}
	}

	/**
	 * Hides the keyboard when a touch scroll starts (state 1, SCROLL_STATE_TOUCH_SCROLL), so
	 * dragging the list dismisses the message field's keyboard.
	 */
	private class ScrollStateListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view,
				int scrollState) {
			if (1 == scrollState)
				AdvertisingHelper.hideKeyboard(getActivity());
		}
	}

}
