/*
 * Lets the user edit one alarm tied to a ranking track, using a list with a time header, three
 * setting rows (sound, manner mode, run time) and a save/cancel footer, all of which edit the
 * single Alarm held in `alarm`. onViewCreated works out the alarm's key from the arguments or a
 * stored preference and loads the alarm from AlarmDatabaseHelper's term or flavor records. The
 * setting, dialog and header callbacks then change that object, and applyPickedTime copies the
 * header time into it. Saving copies the fields onto matching flavor records, drops the term
 * record and reschedules through AlarmManagerHelper, while opening the sound library first writes
 * a term record through persistAlarm so the edit can be reloaded. A MediaPlayer previews the
 * chosen sound on the alarm stream and pauses the app's mini player, and onCreateView can start a
 * chain of background API calls that fills the track, music, album and artist fields and drives
 * the progress view.
 */
package jp.alvono.android.store.fragment.alarm.ranking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter2.RadioSoundAdapter;
import jp.alvono.android.store.alarm.adapter.AlarmSettingAdapter;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.alarm.AlarmDetailHeaderView;
import jp.alvono.android.store.alarm.AlarmDetailsFooterView;
import jp.alvono.android.store.alarm.AlarmItem;
import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.alarm.SoundActivity;
import jp.alvono.android.store.alarm.SoundDialogView;
import jp.alvono.android.store.alarm.ranking.AlarmRankingScreenActivity;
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
import jp.alvono.android.store.fragment.alarm.SoundPager;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.util.StoreDialogs;
import jp.alvono.android.store.util.RepeatUtil.AlarmSetting;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Receives callbacks from four sources: the setting rows (AlarmSettingAdapter), the time header,
 * the save/cancel/delete footer and the radio dialog (SoundDialogView). Each callback edits the
 * shared `alarm` object or the preview player.
 */
public class AlarmRankingDetailFragment extends BaseListFragment implements AlarmSettingAdapter.AlarmSettingListener,
        AlarmDetailHeaderView.OnTimeClickListener, AlarmDetailsFooterView.OnFooterActionListener,
        SoundDialogView.SoundSelectListener {

    /**
     * Used as the log tag in showTimePicker and as the screen name reported to AnalyticsTracker in
     * onStart.
     */
    public static final String TAG = AlarmRankingDetailFragment.class.getSimpleName();

    /**
     * Copied into alarm.title by applyPickedTime on every call.
     */
    private String alarmId;

    private Activity hostActivity;

    /**
     * Key of the edited alarm in both the term and the flavor tables. It comes from the arguments,
     * but the "alarm_detail_alarm_rank_id" preference overrides it when set, and -1 means a
     * brand-new Alarm is created.
     */
    private long alarmRankId;

    private AlarmSettingAdapter adapter;
    private ListView listView;

    /**
     * Working copy that every callback edits. Nothing reaches the database until saveAlarm,
     * updateAlarmDb or persistAlarm runs.
     */
    private Alarm alarm;

    private AlarmDetailHeaderView headerView;

    private AlarmDetailsFooterView footerView;

    /**
     * Rows are kept in a fixed order: 0 is sound, 1 is manner mode, 2 is run time. Code elsewhere
     * updates rows by these indexes (get(0), get(2)), so the order must not change.
     */
    private List<AlarmItem> settingItems;

    /**
     * True while this fragment has paused the mini player for a preview. The
     * "mini_player_stop_by_alarm" preference mirrors it, and save, cancel, delete and
     * openSoundLibrary each resume playback and clear it.
     */
    private boolean miniPlayerStopped = false;

    /**
     * Stops a second dialog from opening. showTimePicker and showRunTimeDialog set it, and each of
     * their close paths clears it.
     */
    private boolean pickerShowing = false;
    /**
     * Holds whichever dialog is open; the time picker and the run-time dialog share it.
     */
    private Dialog dialog;

    /**
     * Last hour confirmed in the time picker. applyPickedTime reads the header rather than this
     * field, so the header must be updated first.
     */
    private int pickedHour;

    private int pickedMinute;

    private String ringtoneUri;

    /**
     * True from startPreview until stopPreview or a failed start. onPause checks it to decide
     * whether to restart the preview in onResume.
     */
    public boolean previewPlaying = false;

    /**
     * At most one player exists. Every stop path calls reset and release and then sets this to
     * null, so a non-null value means an instance not yet released.
     */
    private MediaPlayer player;

    /**
     * Written into alarm.duration by pickRandomRingtone.
     */
    private int ringtoneIndex;

    private int soundSettings;

    /**
     * Track picked in the sound library, read from the arguments by loadSettingItems. When it is
     * non-null, its id, title and file path replace the alarm's memo, description and label.
     */
    private MediaParcelable trackData;
    /**
     * Play control from the row whose play button was last clicked. It is kept so the lifecycle
     * and library callbacks can switch its icon back to the play state.
     */
    private View playButton;
    private TextView playText;

    /**
     * Minutes last reported by onSoundSelected. The run-time dialog copies it into alarm.status
     * only when its Settings button is pressed.
     */
    private int runTimeMinutes;
    private RadioSoundAdapter settingAdapter;

    /**
     * Radio list built by prepareSelection, so prepareSelection must run before showRunTimeDialog
     * shows it.
     */
    private SoundDialogView selectionList;
    private String[] runTimeOptions;

    /**
     * Passed on to each AlarmRankingListFragment created by showRankingList.
     */
    private SoundPager.PagerListener pagerListener;

    private AlarmDatabaseHelper alarmDatabase;

    protected String musicId;
    /**
     * Track id for loadRankingTracks, and the fallback track id in the tracks requests. While it
     * is non-empty, loadTracks takes the ranking route and never uses musicId.
     */
    protected String defaultRankingId = "30424099";
    /**
     * List filled by appendTracks and cleared at the start of loadTracks.
     */
    protected List<Track2> tracks;
    protected Music2 music;
    protected Track2 track;
    protected String artistId;
    protected List<Album2> albums;
    protected boolean hasSingle;
    /**
     * Paging cursor for MusicTracksRequest. loadTracks resets it to 0, appendTracks advances it by
     * the number of tracks kept, and loadTrackOfType sets it to 1.
     */
    protected int offset = 0;
    /**
     * Loading indicator inside the inflated layout, shown and hidden only through
     * setLoadingVisible.
     */
    protected View progressView;

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_alarm_ranking_screen_title);
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

    /**
     * Packs the track data, sound settings, alarm id and rank id into the arguments. Having
     * arguments at all later decides whether save, cancel and delete go to the ranking list or pop
     * the back stack.
     */
    public static final AlarmRankingDetailFragment newInstance(MediaParcelable trackData, int soundSettings, long id, String alarmId) {
        Bundle args = new Bundle();
        args.putParcelable("alarm_detail_track_data", trackData);
        args.putInt("alarm_detail_sound_settings", soundSettings);
        args.putString("alarm_detail_alarm_id", alarmId);
        args.putLong("alarm_detail_alarm_rank_id", id);
        AlarmRankingDetailFragment fragment = new AlarmRankingDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the activity and its application context. The async callbacks and onDestroy test
        // and clear appContext, which is how results that arrive late are dropped.
        hostActivity = activity;
        appContext = activity.getApplicationContext();
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root.
        View view = inflater.inflate(R.layout.activity_alarm_ranking_details, null);
        progressView = view.findViewById(R.id.detail_progress);

        // The load runs until a successful ranking or music-detail response stores
        // "recommend_first_finish" as true; after that, new views skip it.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("recommend_first_finish", false)) {
            loadTracks("SINGLE");
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedinstanceState) {
        super.onActivityCreated(savedinstanceState);
        // Styles the list with a thin coloured divider and an empty StateListDrawable selector, so
        // rows show no press highlight, and turns off the context menu.
        getListView().setDivider(new ColorDrawable(appContext.getResources().getColor(R.color.alarm_timer_col)));
        getListView().setDividerHeight(appContext.getResources().getDimensionPixelSize(R.dimen.minimum_dp));
        getListView().setSelector(new StateListDrawable());
        getListView().setOnCreateContextMenuListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstaceState) {
        super.onViewCreated(view, savedInstaceState);
        getListView().setFocusable(false);
        getActivity().setTheme(R.style.Theme_RecoCommonNonTransparent);

        // Rank id resolution: an argument value is replaced by the preference when that preference
        // is not -1. For example, an argument of 5 with a stored 7 gives 7.
        Bundle args = getArguments();
        alarmDatabase = AlarmDatabaseHelper.getInstance(hostActivity);
        if (args != null) {
            alarmRankId = args.getLong("alarm_detail_alarm_rank_id");
        }
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("alarm_detail_alarm_rank_id", -1) != -1) {
            alarmRankId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("alarm_detail_alarm_rank_id", -1);
        }
        // If neither source ran, the field keeps its default of 0 or a value given earlier through
        // setAlarmRankId. That is the only way the flavor branch below can be reached.
        if (alarmRankId == -1) {
            alarm = new Alarm();
        } else if (getArguments() == null && PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("alarm_detail_alarm_rank_id", -1) == -1) {
            alarm = (alarmDatabase.getAlarmFlavor(alarmRankId) == null) ? new Alarm() : alarmDatabase.getAlarmFlavor(alarmRankId);
        } else {
            // A non-null preference or argument key loads the term record, which persistAlarm
            // writes before the sound library opens.
            alarm = alarmDatabase.getAlarmTerm(alarmRankId);
        }

        // Must be created before loadSettingItems, which calls footerView.setSaveEnabled.
        footerView = new AlarmDetailsFooterView(appContext);

        // Besides building the rows, this may overwrite alarm.memo, description and label from the
        // arguments' track data or from the flavor record.
        loadSettingItems();

        listView = getListView();
        listView.setOnScrollListener(new ScrollIdleListener());
        headerView = new AlarmDetailHeaderView(appContext, alarm, this);
        // The header and footer are added as non-selectable list items. The delete button is
        // hidden because this screen only creates or replaces an alarm.
        listView.addHeaderView(headerView, null, false);
        footerView.setDeleteVisible(false);
        footerView.setmListener(this);
        listView.addFooterView(footerView, null, false);

        // Replaces a null returned by getAlarmTerm before the adapter, which edits this object, is
        // built.
        if (alarm == null) {
            alarm = new Alarm();
        }
        adapter = new AlarmSettingAdapter(hostActivity, R.layout.alarm_ranking_row_new, settingItems, this, alarm);

        setListAdapter(adapter);
        // Makes the hardware volume keys adjust the alarm stream, the same stream the preview
        // plays on.
        hostActivity.setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter before the view goes away. Any exception from getListView during
        // teardown is ignored, so destruction still continues.
        try {
            if (getListView() != null) {
                getListView().setAdapter(null);
            }
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing appContext makes every pending API callback skip its result, because each one
        // checks appContext != null.
        appContext = null;
        stopPreview();
    }

    /**
     * Handles the three toggles. Turning Sound off restores a stored sound, Manner mode sets
     * alarm.silent, and the random-sound box sets alarm.active and picks or clears a ringtone.
     * Every toggle ends with applyPickedTime, so the time and label rules are applied again.
     */
    @Override
    public void onSettingToggled(AlarmSetting setting, boolean isChecked) {
        AdvertisingHelper.hideKeyboard(getActivity());
        // Only turning Sound off changes anything. The sound comes first from the term record if
        // it has a description, then from the flavor record if it has one, and otherwise falls
        // back to the default (empty label, duration 0, default_sound text).
        if (setting == AlarmSetting.Sound) {
            if (!isChecked) {
                Alarm ranking = alarmDatabase.getAlarmTerm(alarmRankId);
                Alarm dbAlarm = alarmDatabase.getAlarmFlavor(alarmRankId);
                if (ranking != null) {
                    if (ranking.description == null || ranking.description.equals("")) {
                        if (dbAlarm != null) {
                            if (dbAlarm.description == null || dbAlarm.description.equals("")) {

                                alarm.label = "";
                                alarm.duration = 0;
                                alarm.description = getString(R.string.default_sound);
                            } else {
                                alarm.label = dbAlarm.label;
                                alarm.duration = dbAlarm.duration;
                                alarm.description = dbAlarm.description;
                            }
                        } else {
                            alarm.label = "";
                            alarm.duration = 0;
                            alarm.description = getString(R.string.default_sound);
                        }
                    } else {
                        // A track chosen in the library (trackData) outranks the term record, so
                        // the alarm keeps that choice.
                        if (trackData == null) {
                            alarm.label = ranking.label;
                            alarm.duration = ranking.duration;
                            alarm.description = ranking.description;
                        }
                    }
                } else {
                    if (dbAlarm != null) {
                        if (dbAlarm.description == null || dbAlarm.description.equals("")) {

                            alarm.label = "";
                            alarm.duration = 0;
                            alarm.description = getString(R.string.default_sound);
                        } else {
                            alarm.label = dbAlarm.label;
                            alarm.duration = dbAlarm.duration;
                            alarm.description = dbAlarm.description;
                        }
                    } else {
                        alarm.label = "";
                        alarm.duration = 0;
                        alarm.description = getString(R.string.default_sound);
                    }
                }
            }
        } else if (setting == AlarmSetting.AlarmManage) {
            alarm.silent = isChecked;
        } else if (setting == AlarmSetting.SoundRandon) {
            // alarm.active stores the random-sound choice. Checking the box enables Save;
            // unchecking it disables Save only when no library track id is stored in alarm.memo.
            alarm.active = isChecked;
            if (isChecked) {
                footerView.setSaveEnabled(true);
                stopPreview();
            } else {
                if (alarm.memo == null || alarm.memo.equals("")) {
                    footerView.setSaveEnabled(false);
                }
            }
            // stopPreview just above clears previewPlaying whenever isChecked is true, so in
            // practice the else branch runs only when the box is unchecked.
            if (isChecked && !previewPlaying) {
                pickRandomRingtone();
            } else {
                // Falls back to the default sound and updates the text of row 0 to match.
                alarm.label = "";
                alarm.duration = 0;
                alarm.description = getString(R.string.default_sound);
                previewPlaying = false;

                // Rebuilds the rows when the list is empty, because row 0 is read by index next.
                if (settingItems == null || settingItems.size() == 0) {
                    adapter.clear();
                    loadSettingItems();
                    adapter.addAll(settingItems);
                }
                AlarmItem item = settingItems.get(0);
                item.setTime(alarm.description);
                adapter.notifyDataSetChanged();
                // Releases any preview player. stop is called only while it is playing.
                if (player != null && player.isPlaying()) {
                    player.stop();
                    player.reset();
                    player.release();
                    player = null;
                } else if (player != null) {
                    player.reset();
                    player.release();
                    player = null;
                }
            }
        }
        // Applied after every toggle. With active false and an empty memo, it also clears
        // alarm.label.
        applyPickedTime();
    }

    /**
     * Returns the row text for the library track through MediaUtils.getTrackName; it needs
     * trackData to be non-null.
     */
    public String getSoundTitle(int soundSettings) {
        return MediaUtils.getTrackName(getActivity(), trackData.getTitle());
    }

    /**
     * play=true resumes the mini player only if this fragment paused it. play=false pauses it if
     * the session is playing and records that in the field and the preference.
     */
    public void updateMiniPlayerState(boolean play) {
        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (play) {
                if (miniPlayerStopped) {
                    miniPlayerStopped = false;
                    baseActivity.playTrack();

                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("mini_player_stop_by_alarm", false).commit();
                }
            } else {
                if (SessionState.isPlaying()) {
                    baseActivity.pauseTrack();
                    miniPlayerStopped = true;

                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("mini_player_stop_by_alarm", true).commit();
                } else {
                    // When nothing was playing, the pause record is cleared. The exception is a
                    // preview restarted in onResume: that one consumes resumePreview and keeps the
                    // earlier record, so the mini player still resumes later.
                    if (!resumePreview) {
                        miniPlayerStopped = false;
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("mini_player_stop_by_alarm", false).commit();
                    } else {
                        resumePreview = false;
                    }
                }
            }
        }
    }

    /**
     * Plays alarm.label as a URI, looping, on the alarm stream, after releasing any earlier
     * player. A failure at any step releases the player, clears previewPlaying and resumes the
     * mini player.
     */
    protected void startPreview() {
        previewPlaying = true;
        if (player != null && player.isPlaying()) {
            player.stop();
            player.reset();
            player.release();

            // Resumes the mini player for the preview being replaced; the new start below pauses
            // it again.
            updateMiniPlayerState(true);
            player = null;
        } else if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            // alarm.label holds either the default alarm ringtone URI from pickRandomRingtone or
            // the file path of the library track.
            player.setDataSource(getActivity(), Uri.parse(alarm.label));
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            // prepare is synchronous, so it blocks the calling UI thread until the source is
            // ready.
            player.prepare();
            player.start();
            updateMiniPlayerState(false);
        } catch (Exception e) {
            previewPlaying = false;
            // stop on a player that never reached the prepared state throws IllegalStateException,
            // which is ignored so that reset and release still run.
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.reset();
            player.release();
            updateMiniPlayerState(true);
            player = null;
        }
    }

    /**
     * Saving resumes the mini player, fixes the time and repeat fields, copies them onto matching
     * flavor records, drops the term record, then reschedules and leaves the screen.
     */
    public void saveAlarm() {
        if (miniPlayerStopped) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (miniPlayerStopped) {
                miniPlayerStopped = false;
                baseActivity.playTrack();

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("mini_player_stop_by_alarm", false).commit();
            }
        }
        applyPickedTime();
        alarm.saved = true;
        // rowId becomes -1 before updateAlarmDb, so that method updates the flavor records whose
        // rowId is -1 and whose alarmId equals alarm.alarmId.
        if (alarm.rowId != -1) {
            alarm.rowId = -1;
        }
        applyRepeatSettings(alarm);
        updateAlarmDb(false);
        // Removes the term record and its remembered key, so the next onViewCreated does not
        // reopen this edit.
        if (alarmDatabase.getAlarmTerm(alarmRankId) != null) {
            alarmDatabase.deleteAlarmTerm(alarmRankId);

            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("alarm_detail_alarm_rank_id").commit();
        }
        alarmDatabase.getAlarmFlavor(alarm.alarmId);
        // Cancels the notification only when the stored notification id is this alarm's id.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("key_alarm_id_show_notification", -1) == alarm.alarmId) {
            AlarmManagerHelper.cancelNotifications(getActivity());
        }
        AlarmManagerHelper.scheduleRankingAlarmsAfterChange(hostActivity, alarm, true, false);
        // A fragment built by newInstance returns to the ranking list; one built without arguments
        // pops the back stack.
        if (getArguments() != null) {
            showRankingList();
        } else {
            clearBackStack();
        }
    }

    /**
     * Scans every flavor record and, for each one matching both rowId and alarmId, copies the
     * editable fields and calls saveOrUpdate. Title, repeat type, repeatMode and dayOfMonth are
     * not copied.
     */
    public void updateAlarmDb(boolean recommend) {
        List<Alarm> all = alarmDatabase.getAlarmFlavors();
        for (Alarm temp : all) {
            Log.v("TAG", "ranking alarm update - saveAlarmDb --- " + temp.alarmId + "------ " + temp.enabled);
            if (temp.rowId == alarm.rowId && temp.alarmId == alarm.alarmId) {
                temp.enabled = alarm.enabled;
                temp.saved = alarm.saved;
                temp.duration = alarm.duration;
                temp.description = alarm.description;
                temp.memo = alarm.memo;
                temp.label = alarm.label;
                temp.date = alarm.date;
                temp.active = alarm.active;
                temp.silent = alarm.silent;
                temp.status = alarm.status;
                temp.minute = alarm.minute;
                temp.hour = alarm.hour;
                temp.modified = alarm.modified;
                temp.saveOrUpdate(temp, appContext);
            }
        }
    }

    // Assigns a row id to a new alarm, remembers it in the preferences and inserts or updates the alarm.
    public void persistAlarm(boolean updateRankId) {
        // New row id example: with 3 stored alarms and a remembered id of 7, 7 > 3 gives 8. A
        // remembered 2 gives 3 + 1 = 4, and no remembered id also gives 4. An empty or null list
        // gives 1, and each result is stored as the new remembered id.
        if (alarm.rowId == -1) {
            List<Alarm> list = alarmDatabase.getAlarms();
            if (list != null && list.size() > 0) {
                long oldId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("key_from_alarm_old_id", -1);
                if (oldId != -1) {
                    if (oldId > list.size()) {
                        alarm.rowId = oldId + 1;
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("key_from_alarm_old_id", alarm.rowId).commit();
                    } else {
                        alarm.rowId = list.size() + 1;
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("key_from_alarm_old_id", alarm.rowId).commit();
                    }
                } else {
                    alarm.rowId = list.size() + 1;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("key_from_alarm_old_id", alarm.rowId).commit();
                }
            } else if (list == null || list.size() == 0) {
                alarm.rowId = 1;
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("key_from_alarm_old_id", alarm.rowId).commit();
            }
        }
        // Remembering the row id lets a fragment recreated after the sound library load this term
        // record in onViewCreated.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("alarm_detail_alarm_rank_id", alarm.rowId).commit();
        // Inserts the term record the first time and updates it afterwards. With updateRankId
        // true, alarmRankId becomes the id returned by the insert.
        if (alarmDatabase.getAlarmTerm(alarm.rowId) == null) {
            long insertedId = alarmDatabase.insertAlarmTerm(alarm);
            if (updateRankId) {
                alarmRankId = insertedId;
            }
        } else {
            alarmDatabase.updateAlarmTerm(alarm);
        }
    }

    /**
     * Builds an hour wheel (0-23) and a minute wheel (0-59), starting from the alarm's time, or
     * from the current clock when there is no alarm. The chosen time goes to the header only when
     * Settings is pressed.
     */
    protected void showTimePicker() {

        Logger.logDebug(TAG, "showTimePicker()");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.detail_alarm_timepicker_dialog_layout, null);
        final NumberPicker hourPicker = (NumberPicker) view.findViewById(R.id.alarm_numberPicker_hour);
        final NumberPicker minutePicker = (NumberPicker) view.findViewById(R.id.alarm_numberPicker_minute);
        // Carry the hour over when the minute wheel wraps around.
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Examples: hour 7 with minutes 59→0 moves to 8; hour 23 wraps to 0; hour 0 with
                // minutes 0→59 moves back to 23.
                if (newVal == 0 && oldVal == 59) {
                    if (hourPicker.getValue() < 23) {
                        hourPicker.setValue(hourPicker.getValue() + 1);
                    } else {
                        hourPicker.setValue(0);
                    }
                } else if (newVal == 59 && oldVal == 0) {
                    if (hourPicker.getValue() > 0) {
                        hourPicker.setValue(hourPicker.getValue() - 1);
                    } else {
                        hourPicker.setValue(23);
                    }
                }
            }
        });
        // Maximum values are set before the setValue calls below, so a stored hour or minute falls
        // inside the wheel's range.
        hourPicker.setMaxValue(23);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(NumberPicker.getTwoDigitFormatter());

        if (alarm != null) {
            int distinctHour = alarm.hour;
            hourPicker.setValue(distinctHour);
            minutePicker.setValue(alarm.minute);
        } else {
            hourPicker.setValue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            minutePicker.setValue(Calendar.getInstance().get(Calendar.MINUTE));
        }

        if (dialog != null) {
            dialog = null;
        }

        // Passes the content view, title, a Settings listener, a Cancel listener, a key listener
        // and one more close listener. Every close path clears pickerShowing before dismissing.
        dialog = StoreDialogs.buildDialog(
                hostActivity,
                view,
                R.string.dialog_title_alarm_time,
                appContext.getString(R.string.settings),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // clearFocus commits any value being typed into the picker's text field
                        // before getValue reads it.
                        hourPicker.clearFocus();
                        minutePicker.clearFocus();
                        pickedHour = hourPicker.getValue();
                        pickedMinute = minutePicker.getValue();

                        // The header is updated before applyPickedTime, because that method reads
                        // the hour and minute from the header.
                        headerView.setTime(pickedHour, pickedMinute);
                        alarm.modified = true;
                        applyPickedTime();
                        pickerShowing = false;
                        dialog.dismiss();
                    }
                },
                appContext.getString(R.string.cancel),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        pickerShowing = false;
                        dialog.dismiss();
                    }

                }, new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent arg2) {
                        boolean result = false;
                        // Only the back key is consumed; it closes the dialog.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            pickerShowing = false;
                            dialog.dismiss();
                            result = true;
                        }
                        return result;
                    }

                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        pickerShowing = false;
                        dialog.dismiss();
                    }

                });

        dialog.show();
        // onTimeClick already set this flag, but setting it here also covers direct calls.
        pickerShowing = true;
    }

    /**
     * For the run-time setting, loads the choices, preselects the one matching alarm.status, and
     * wraps the list in the SoundDialogView that showRunTimeDialog displays.
     */
    public void prepareSelection(AlarmSetting item) {

        if (item == AlarmSetting.AlarmRunTime) {
            runTimeOptions = getResources().getStringArray(R.array.runtime_distance);
        }

        settingAdapter = new RadioSoundAdapter(getActivity(), R.layout.adapter_setting_alarm_sound, runTimeOptions, this, item, alarm);
        settingAdapter.setSelectedPosition(getSelectionIndex(runTimeOptions, item));
        selectionList = new SoundDialogView(getActivity(), settingAdapter, this);

    }

    /**
     * Reads each option's number from the text before 分 and matches it against alarm.status. For
     * example, "10分" gives 10, and a status of 10 selects that index. With no match the result is
     * 0, the first option; an option without 分 or a number makes substring or parseInt throw.
     */
    public int getSelectionIndex(String[] items, AlarmSetting item) {
        int result = 0;

        for (int i = 0; i < items.length; i++) {
            if (item == AlarmSetting.AlarmRunTime) {
                String minutes = String.valueOf(items[i].substring(0, items[i].indexOf("分")).trim());
                int time = Integer.parseInt(minutes);
                if (alarm.status == time) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The radio list must already be built by prepareSelection. Pressing Settings stores the
     * chosen minutes and updates the text of row 2.
     */
    protected void showRunTimeDialog() {

        if (dialog != null) {
            dialog = null;

        }
        dialog = StoreDialogs.buildDialog(hostActivity, selectionList, R.string.dialog_title_alarm_run_time, appContext.getString(R.string.settings),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // For example, picking "15分" earlier made runTimeMinutes 15, so status
                        // becomes 15 and row 2 shows "15分".
                        alarm.status = runTimeMinutes;
                        if (settingItems == null || settingItems.size() == 0) {
                            adapter.clear();
                            loadSettingItems();
                            adapter.addAll(settingItems);
                        }
                        AlarmItem item = null;

                        item = settingItems.get(2);
                        item.setTime(runTimeMinutes + "分");

                        adapter.notifyDataSetChanged();

                        pickerShowing = false;
                        dialog.dismiss();
                    }
                }, appContext.getString(R.string.cancel), new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        pickerShowing = false;
                        dialog.dismiss();
                    }

                }, new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent arg2) {
                        // Returns true for every key, so all key events are consumed while the
                        // dialog is open, and only back closes it.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            pickerShowing = false;
                            dialog.dismiss();
                        }
                        return true;
                    }

                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        pickerShowing = false;
                        dialog.dismiss();
                    }

                });

        dialog.show();
        pickerShowing = true;
    }

    /**
     * Copies the header time and alarmId into the alarm, clears the label when neither random
     * sound nor a library track is set, fills in month-based repeat fields, and marks the alarm
     * enabled.
     */
    private void applyPickedTime() {
        alarm.minute = headerView.getMinute();
        alarm.hour = headerView.getHour();
        alarm.title = alarmId;

        if (!alarm.active) {
            if (alarm.memo == null || alarm.memo.equals("")) {
                alarm.label = "";
            }
        }

        // Begin-month repeat stores values 1 through 10 at indexes 0 through 9 and sets dayOfMonth
        // to 0.
        if (alarm.repeatType == RepeatType.RepeateBeginMonth) {
            for (int i = 0; i < 10; i++) {
                alarm.setRepeatValue(i, i + 1);

            }
            alarm.dayOfMonth = 0;

        } else if (alarm.repeatType == RepeatType.RepeateEndMonth) {
            // End-month repeat uses the current month's length minus 10: a 31-day month gives 21,
            // a 28-day month gives 18.
            Calendar c = Calendar.getInstance();
            int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            int day = daysInMonth - 10;
            alarm.dayOfMonth = day;
        }
        alarm.enabled = true;
    }

    /**
     * Saves the alarm, after stopping the preview and clearing the library flag.
     */
    @Override
    public void onSaveClick(View view) {
        stopPreview();
        alarm.soundLibraryOpened = false;
        saveAlarm();
    }

    /**
     * Cancelling resumes the mini player and stops the preview. The term record is deleted only
     * when the sound library was opened, because persistAlarm created it then.
     */
    @Override
    public void onCancelClick(View view) {
        if (miniPlayerStopped) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (miniPlayerStopped) {
                miniPlayerStopped = false;
                baseActivity.playTrack();

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("mini_player_stop_by_alarm", false).commit();
            }
        }
        stopPreview();
        if (getArguments() != null) {
            showRankingList();
            if (alarm.soundLibraryOpened && alarmDatabase.getAlarmTerm(alarmRankId) != null) {
                alarmDatabase.deleteAlarmTerm(alarmRankId);

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("alarm_detail_alarm_rank_id").commit();
            }
        } else {
            clearBackStack();
        }
    }

    @Override
    public void onDeleteClick(View view) {
        showDeleteConfirm();
    }

    /**
     * Request code 444 matches the one passed by showDeleteConfirm; on this callback the alarm is
     * deleted and the dialog closed.
     */
    @Override
    public void onNegative(DialogFragment fragment, Bundle params, int requestCode) {
        super.onNegative(fragment, params, requestCode);
        switch (requestCode) {
            case 444:
                stopPreview();
                deleteAlarm();
                dismissDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the alarm: it resumes the mini player, cancels every ranking alarm, removes the
     * flavor record, reschedules the rest, deletes any term record and then leaves the screen.
     */
    private void deleteAlarm() {
        if (miniPlayerStopped) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (miniPlayerStopped) {
                miniPlayerStopped = false;
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("mini_player_stop_by_alarm", false).commit();
                baseActivity.playTrack();
            }
        }
        if (alarmRankId != -1) {
            // Ranking alarms are cancelled whenever the key is set. Rescheduling happens only when
            // a flavor record existed and was removed.
            AlarmManagerHelper.cancelRankingAlarms(appContext);
            Alarm flavor = alarmDatabase.getAlarmFlavor(alarmRankId);
            if (flavor != null) {
                // A flavor that is ringing also has its pending screen service cancelled.
                if (flavor.ringing) {
                    cancelRankingScreenService();
                }
                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("key_alarm_rankig_id_show_notification", -1) == alarmRankId) {
                    AlarmManagerHelper.cancelNotifications(getActivity());
                }
                alarmDatabase.deleteAlarmFlavor(alarmRankId);
                AlarmManagerHelper.scheduleAllRankingAlarms(appContext, false, false);
            }
        }
        if (alarmDatabase.getAlarmTerm(alarmRankId) != null) {
            alarmDatabase.deleteAlarmTerm(alarmRankId);
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("alarm_detail_alarm_rank_id").commit();
        }
        if (getArguments() != null) {
            showRankingList();
        } else {
            clearBackStack();
        }
    }

    /**
     * Builds a PendingIntent from the stored screen intent with request code 0.
     * AlarmManager.cancel removes a scheduled one only when an equal PendingIntent is given; the
     * static intent is then cleared.
     */
    private void cancelRankingScreenService() {
        if (AlarmRankingScreenActivity.screenIntent != null) {
            PendingIntent service = PendingIntent.getService(getActivity(), 0, AlarmRankingScreenActivity.screenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE)).cancel(service);
            AlarmRankingScreenActivity.screenIntent = null;
        }
    }

    /**
     * Clears the flag and releases any player; stop is called only while playing. With no player,
     * only the flag changes.
     */
    public void stopPreview() {
        previewPlaying = false;
        if (player != null && player.isPlaying()) {
            player.stop();
            player.reset();
            player.release();
            player = null;

        } else if (player != null) {
            player.reset();
            player.release();
            player = null;
        }

    }

    /**
     * On API levels below M, or when WRITE_SETTINGS is not denied, picks a random entry from
     * RingtoneManager's cursor and makes it the device's default alarm sound. In every case the
     * current default alarm URI becomes the alarm's sound.
     */
    private void pickRandomRingtone() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !PermissionController.isAnyItemDenied(appContext, PermissionNames.WRITE_SETTINGS)) {

            RingtoneManager mRingtoneManager = new RingtoneManager(getActivity());

            // The index falls in [0, count). An empty cursor makes nextInt throw.
            long rndRingtoneId = new Random(System.currentTimeMillis()).nextInt(mRingtoneManager.getCursor().getCount());

            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, mRingtoneManager.getRingtoneUri((int) rndRingtoneId));
            RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM);
        }
        ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM).toString();
        alarm.label = ringtoneUri;
        // memo and description are emptied, so no library track is shown. label keeps the URI
        // because active is true, and applyPickedTime clears label only when active is false.
        alarm.duration = ringtoneIndex;
        alarm.description = "";
        alarm.memo = "";
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().trackScreen(TAG);
    }

    /**
     * Builds the three rows and picks the sound row's text, letting argument track data and then
     * the flavor record fill the alarm's sound fields. It also sets the footer's Save state; this
     * method relies on footerView already existing.
     */
    public void loadSettingItems() {
        settingItems = new ArrayList<>();

        if (alarm == null) {
            loadDefaultSettingItems();
        } else {
            String description = alarm.description;
            // A stored description is shown only when a library track id (memo) is also present;
            // otherwise the default sound text is used.
            if (description == null || description.equals("")) {
                description = getString(R.string.default_sound);
            } else {
                if (alarm.memo == null || alarm.memo.equals("")) {
                    description = getString(R.string.default_sound);
                }
            }
            Bundle args = getArguments();
            if (args != null) {
                trackData = args.getParcelable("alarm_detail_track_data");
                soundSettings = args.getInt("alarm_detail_sound_settings");
                if (trackData != null) {
                    description = getSoundTitle(soundSettings);
                    alarm.memo = trackData.getTrackId();
                    alarm.description = description;
                    alarm.label = trackData.getFilePath();
                }
            }
            // Save stays enabled when a real sound is set or random sound is on. For example, a
            // flavor with no description and active false leaves Save disabled.
            if (description.equals("") || description.equals(getString(R.string.default_sound))) {
                if (alarm.description == null || alarm.description.equals("")) {
                    Alarm flavor = alarmDatabase.getAlarmFlavor(alarmRankId);
                    if (flavor != null) {
                        alarm.memo = flavor.memo;
                        alarm.description = flavor.description;
                        alarm.label = flavor.label;
                        description = flavor.description;
                        if (flavor.description == null || flavor.description.equals("")) {
                            description = getString(R.string.default_sound);
                            if (!flavor.active) {
                                footerView.setSaveEnabled(false);
                            } else {
                                footerView.setSaveEnabled(true);
                            }
                        } else {
                            footerView.setSaveEnabled(true);
                        }
                    } else if (alarm != null) {
                        if (!alarm.active) {
                            footerView.setSaveEnabled(false);
                        } else {
                            footerView.setSaveEnabled(true);
                        }
                    } else {
                        footerView.setSaveEnabled(false);
                    }
                } else {
                    description = alarm.description;

                    if (description.equals(getString(R.string.default_sound))) {
                        if (!alarm.active) {
                            footerView.setSaveEnabled(false);
                        } else {
                            footerView.setSaveEnabled(true);
                        }
                    } else {
                        footerView.setSaveEnabled(true);
                    }
                }
            }
            settingItems.add(AlarmItem.create(appContext.getString(R.string.alarm_settings_sound), description, AlarmSetting.Sound, "オススメ試聴ファイル"));
            settingItems.add(AlarmItem.create(appContext.getString(R.string.alarm_settings_alarm_manage),
                    appContext.getString(R.string.alarm_settings_recommend), AlarmSetting.AlarmManage, "マナーモード中も鳴動"));

            String[] distance_array = getResources().getStringArray(R.array.runtime_distance);
            String runtime = String.valueOf(alarm.status) + "分";

            // A status of 0 is replaced by the first run-time option. For example, "5分" sets
            // status to 5 and shows "5分".
            if (alarm.status == 0) {

                runtime = distance_array[0];
                alarm.status = Integer.parseInt(runtime.substring(0, runtime.indexOf("分")).trim());
            }

            settingItems.add(AlarmItem.create(appContext.getString(R.string.alarm_settings_alarm_runTime), runtime, AlarmSetting.AlarmRunTime, ""));
        }

    }

    /**
     * Only the Repeat4Day type is changed: the date becomes today as day/month/year, with a
     * leading zero added to a single-digit day or month, and repeatMode is set to 0.
     * Calendar.MONTH counts from 0, hence the +1.
     */
    protected void applyRepeatSettings(Alarm alarm) {
        switch (alarm.repeatType) {
            case Repeat4Day:
                Calendar c = Calendar.getInstance();
                int month = c.get(Calendar.MONTH) + 1;
                int monthDate = c.get(Calendar.DAY_OF_MONTH);
                int year = c.get(Calendar.YEAR);
                String dateTime = ((monthDate < 10) ? "0" + monthDate : monthDate) + "/" + ((month < 10) ? "0" + month : month) + "/" + year;

                alarm.date = String.valueOf(dateTime);
                alarm.repeatMode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Rows used when there is no alarm: default sound text, the manner-mode row and the first
     * run-time option.
     */
    public void loadDefaultSettingItems() {
        settingItems = new ArrayList<>();
        String description = getString(R.string.default_sound);

        settingItems.add(AlarmItem.create(appContext.getString(R.string.alarm_settings_sound), description, AlarmSetting.Sound, "オススメ試聴ファイル"));
        settingItems.add(AlarmItem.create(appContext.getString(R.string.alarm_settings_alarm_manage),
                appContext.getString(R.string.alarm_settings_recommend), AlarmSetting.AlarmManage, "マナーモード中も鳴動"));

        String[] distance_array = getResources().getStringArray(R.array.runtime_distance);
        String runtime = distance_array[0];

        settingItems.add(AlarmItem.create(appContext.getString(R.string.alarm_settings_alarm_runTime), runtime, AlarmSetting.AlarmRunTime, ""));

    }

    /**
     * The flag is set before showing the dialog, so a second tap while it opens does nothing.
     */
    @Override
    public void onTimeClick() {
        if (!pickerShowing) {
            pickerShowing = true;
            showTimePicker();
        }
    }

    @Override
    public void onRepeatModeChanged(AlarmSetting setting) {
        AdvertisingHelper.hideKeyboard(getActivity());
        // Opens the run-time dialog only when no other dialog is showing; the other settings are
        // ignored here.
        if (!pickerShowing && setting == AlarmSetting.AlarmRunTime) {
            prepareSelection(AlarmSetting.AlarmRunTime);
            showRunTimeDialog();
        }
    }

    /**
     * Uses request code 444, which onNegative checks, with an alert icon and the Cancel and Delete
     * labels.
     */
    private void showDeleteConfirm() {
        showCommonDialogWithArgs(
                444,
                Integer.valueOf(android.R.drawable.ic_dialog_alert),
                appContext.getString(R.string.alarm_delete_confirm_dialog_title),
                appContext.getString(R.string.alarm_delete_confirm_dialog_msg),
                new String[] {
                        appContext.getString(R.string.cancel),
                        appContext.getString(R.string.delete)
                }, null);
    }

    /**
     * Resumes the mini player, stops the preview and resets the play control. It then writes the
     * edit as a term record and opens SoundActivity on its first library page. The
     * "key_from_alarm_ranking" preference is set before the activity starts.
     */
    public void openSoundLibrary() {

        if (miniPlayerStopped) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (miniPlayerStopped) {
                miniPlayerStopped = false;
                baseActivity.playTrack();

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("mini_player_stop_by_alarm", false).commit();
            }
        }
        stopPreview();
        if (playButton != null && playText != null) {
            playButton.setBackgroundResource(R.drawable.icon_common_unit_tri_s);
            playText.setText(R.string.play_text);
        }
        alarm.soundLibraryOpened = true;
        applyPickedTime();
        // updateRankId true makes alarmRankId the id of the inserted term record, which cancel and
        // save later delete.
        persistAlarm(true);

        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("key_from_alarm_ranking", true).commit();
        Intent intent = new Intent(appContext, SoundActivity.class);
        intent.setAction("action_start_library_page");
        intent.putExtra("key_value_select_page", 0);
        startActivity(intent);
    }

    /**
     * onViewCreated uses this value only when there are no arguments and the rank-id preference is
     * -1.
     */
    public void setAlarmRankId(long alarmId) {
        alarmRankId = alarmId;
    }

    @Override
    public void onSoundSelected(String soundName, AlarmSetting setting) {
        // The option text is expected to start with a number followed by 分; for example, "30分"
        // sets 30.
        if (setting == AlarmSetting.AlarmRunTime) {
            String runTime = String.valueOf(soundName.substring(0, soundName.indexOf("分")).trim());
            runTimeMinutes = Integer.parseInt(runTime);
        }
    }

    /**
     * Play/stop toggle for the sound row, active only while random sound is off. A playing preview
     * is stopped. An idle player is rebuilt and the preview started. With no player, the preview
     * starts only when both a library track id and a sound path are stored.
     */
    @Override
    public void onSoundPlayClick(View view) {
        playButton = view.findViewById(R.id.sub_sound_alarm_play);
        playText = (TextView) view.findViewById(R.id.sub_sound_alarm_play_text);
        if (view != null && !alarm.active) {
            if (player != null && player.isPlaying()) {
                player.stop();
                player.reset();
                player.release();
                player = null;
                previewPlaying = false;
                updateMiniPlayerState(true);
                playButton.setBackgroundResource(R.drawable.icon_common_unit_tri_s);
                playText.setText(R.string.play_text);
            } else {
                if (player != null) {
                    stopPreview();
                    try {
                        if (settingItems == null || settingItems.size() == 0) {
                            adapter.clear();
                            loadSettingItems();
                            adapter.addAll(settingItems);
                        }

                        AlarmItem item = settingItems.get(0);
                        item.setChecked(true);
                        item.setTime(alarm.description);
                        adapter.notifyDataSetChanged();
                        startPreview();
                        playButton.setBackgroundResource(R.drawable.icon_common_unit_tri_stop);
                        playText.setText(R.string.stop_text);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    // The stop icon is applied again after the try, so the control shows stop even
                    // when the restart threw IllegalStateException.
                    playButton.setBackgroundResource(R.drawable.icon_common_unit_tri_stop);
                    playText.setText(R.string.stop_text);
                } else if (player == null && (alarm.memo != null && !alarm.memo.equals("")) && (alarm.label != null && !alarm.label.equals(""))) {
                    playButton.setBackgroundResource(R.drawable.icon_common_unit_tri_stop);
                    playText.setText(R.string.stop_text);
                    startPreview();
                }
            }
        }
    }

    public void setPagerListener(SoundPager.PagerListener pagerListener) {
        this.pagerListener = pagerListener;
    }

    /**
     * Set by onPause when it stops a running preview; onResume restarts the preview and clears it.
     */
    public boolean resumePreview = false;

    @Override
    public void onResume() {
        super.onResume();
        // onPause stops the preview only while "key_alarm_screen_sound_prepare_show" is true, and
        // the restart here happens only once that preference reads false.
        if (!(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("key_alarm_screen_sound_prepare_show", false))) {
            if (resumePreview) {
                startPreview();
                resumePreview = false;
                if (playButton != null && playText != null) {
                    playButton.setBackgroundResource(R.drawable.icon_common_unit_tri_stop);
                    playText.setText(R.string.stop_text);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("key_alarm_screen_sound_prepare_show", false)) {
            if (previewPlaying) {
                resumePreview = true;
                stopPreview();

                if (playButton != null && playText != null) {
                    playButton.setBackgroundResource(R.drawable.icon_common_unit_tri_s);
                    playText.setText(R.string.play_text);
                }
            }
        }
    }

    @Override
    public void onSoundSelectClick(View view) {
        openSoundLibrary();
    }

    /**
     * Hides the soft keyboard when the user starts a touch scroll; other scroll states are
     * ignored.
     */
    private class ScrollIdleListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_TOUCH_SCROLL:
                    AdvertisingHelper.hideKeyboard(getActivity());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Opens a new ranking list fragment, handing it the stored pager callback.
     */
    public void showRankingList() {
        AlarmRankingListFragment fragment = new AlarmRankingListFragment();
        fragment.setPagerCallback(pagerListener);
        addFragment(fragment);
    }

    /**
     * Clears earlier tracks, resets paging and shows the spinner, then loads by ranking id if one
     * is set, else by musicId. type is used only on the musicId route.
     */
    protected void loadTracks(String type) {

        if (tracks != null) {
            tracks.clear();
        }
        setLoadingVisible(true);
        offset = 0;
        if (!TextUtils.isEmpty(defaultRankingId)) {
            loadRankingTracks();
        } else if (!TextUtils.isEmpty(musicId)) {
            loadRecommendedTrack(type);
        } else {
            hideLoading();
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread; it needs getActivity() to be
     * non-null.
     */
    protected void hideLoading() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setLoadingVisible(false);
            }
        });
    }

    /**
     * Returns true only when the visibility actually changed. It switches only between GONE and
     * VISIBLE, so an INVISIBLE view is left as it is.
     */
    protected boolean setLoadingVisible(boolean visible) {
        boolean result = false;
        if (progressView != null) {
            if (visible) {
                if (progressView.getVisibility() == View.GONE) {
                    progressView.setVisibility(View.VISIBLE);
                    result = true;
                }
            } else {
                if (progressView.getVisibility() == View.VISIBLE) {
                    progressView.setVisibility(View.GONE);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Fetches the track for defaultRankingId in the background. On success it stores the track and
     * its music, sets musicId and artistId, and continues with loadMusicDetail.
     */
    private void loadRankingTracks() {
        executeTask(new AsyncTask<Void, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult response = null;
                // With no context or id the request is skipped and null is returned, which
                // handleResult treats as a failure.
                if (appContext != null && !TextUtils.isEmpty(defaultRankingId)) {
                    TrackRequest request = new TrackRequest(appContext, defaultRankingId);
                    response = AppFrontApiHelper.request(appContext, request);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                handleResult(result);
            }

            protected void handleResult(ApiResult result) {
                // Results are dropped once the fragment is detached or destroyed, since onDestroy
                // sets appContext to null.
                if (!isDetached() && appContext != null) {
                    setLoadingVisible(true);

                    // Failures hide the spinner when music or track is still missing. Codes -10
                    // and -9 also go to ErrorResponseHandler, codes -5, -2 and -1 only hide the
                    // spinner, and other codes fall through with no further action.
                    if (result == null || result instanceof ApiError || result instanceof FailureResponse) {
                        if (music == null) {
                            hideLoading();
                        } else if (track == null) {
                            hideLoading();
                        }

                        if (result instanceof ApiError) {
                            ApiError error = (ApiError) result;
                            int code = error.getStatusCode();
                            switch (code) {
                                case -10:
                                case -9:
                                    if (getActivity() instanceof BaseActivity) {
                                        ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(), code, error.getUrl(), null);
                                    }
                                    hideLoading();
                                    break;
                                case -5:
                                case -2:
                                case -1:
                                    hideLoading();
                                    break;
                            }
                        }
                    } else if (result instanceof TrackResponse) {

                        Track2 track = ((TrackResponse) result).getTrack();
                        if (track != null) {
                            // A track result marks the first load as finished, so later
                            // onCreateView calls skip loadTracks.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(
                                    "recommend_first_finish", true).commit();
                            AlarmRankingDetailFragment.this.track = track;
                            if (music == null && AlarmRankingDetailFragment.this.track.music != null) {
                                music = AlarmRankingDetailFragment.this.track.music;
                            }
                            if (music != null) {
                                musicId = music.id;
                                applyArtistId();
                                // The spinner is hidden early only when isNetworkAvailable returns
                                // true; the music detail load runs either way.
                                if (isNetworkAvailable()) {
                                    hideLoading();
                                }
                                loadMusicDetail();
                            } else {
                                hideLoading();
                            }
                        } else {
                            hideLoading();
                        }
                    }
                }
            }
        });
    }

    /**
     * From Honeycomb on, the task runs on the thread pool so it does not wait behind other
     * AsyncTasks; the other loaders here call execute() directly.
     */
    public void executeTask(AsyncTask<Void, Void, ApiResult> task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Sets artistId from the current track only when it is still empty, and hides the spinner.
     */
    private void applyArtistId() {
        if (!isDetached() && appContext != null && track != null) {
            setLoadingVisible(false);
            if (TextUtils.isEmpty(artistId)) {
                if (track.artist != null && !TextUtils.isEmpty(track.artist.id)) {
                    artistId = track.artist.id;
                }
            }
        }
    }

    /**
     * Returns true when AdvertisingHelper.hasTelephony reports false.
     */
    private boolean isNetworkAvailable() {
        return !(AdvertisingHelper.hasTelephony(appContext));
    }

    /**
     * Fetches music details for musicId. On success it stores the music and then loads albums when
     * the current track is a SINGLE, or the SINGLE tracks otherwise. A missing music object hides
     * the spinner.
     */
    protected void loadMusicDetail() {
        new AsyncTask<Void, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult response = null;
                if (appContext != null && !TextUtils.isEmpty(musicId)) {
                    MusicDetailRequest request = new MusicDetailRequest(appContext, musicId);
                    request.addAffiliate("5099010008");
                    response = AppFrontApiHelper.request(appContext, request);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                handleResult(result);
            }

            protected void handleResult(ApiResult result) {
                if (!isDetached() && appContext != null) {
                    setLoadingVisible(true);

                    if (result == null || result instanceof ApiError || result instanceof FailureResponse) {
                        hideLoading();

                        if (result instanceof ApiError) {
                            ApiError error = (ApiError) result;
                            int code = error.getStatusCode();
                            switch (code) {
                                case -10:
                                case -9:
                                    if (getActivity() instanceof BaseActivity) {
                                        ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(), code, error.getUrl(), null);
                                    }
                                    break;
                            }
                        }
                    } else if (result instanceof MusicDetailResponse) {
                        Music2 music = ((MusicDetailResponse) result).getMusic();
                        if (music != null) {
                            AlarmRankingDetailFragment.this.music = music;
                            applyMusicInfo();
                            // For a SINGLE track, the album list follows directly; otherwise the
                            // SINGLE tracks are requested, and their handler loads albums in turn.
                            if (track != null && TextUtils.equals("SINGLE", track.type)) {
                                loadAlbums();
                            } else {
                                loadTracksForType("SINGLE");
                            }
                        } else {
                            hideLoading();
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Unlike applyArtistId, this overwrites artistId whenever the music names an artist. hasSingle
     * becomes true when any entry in holds equals "SINGLE".
     */
    private void applyMusicInfo() {
        if (!isDetached() && appContext != null && music != null) {
            setLoadingVisible(false);
            musicId = music.id;
            if (music.artist != null) {
                if (music.artist.id != null) {
                    artistId = music.artist.id;
                }
            }
            hasSingle = false;
            if (music.holds != null && !music.holds.isEmpty()) {
                for (String type : music.holds) {
                    if (TextUtils.equals("SINGLE", type)) {
                        hasSingle = true;
                    }
                }
            }
        }
    }

    /**
     * Requests the first 10 albums. They are stored, and the spinner hidden, only when the adapter
     * exists and the list is non-empty; ApiError and FailureResponse only hide the spinner.
     */
    private void loadAlbums() {
        new AsyncTask<Void, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult response = null;
                if (appContext != null && !TextUtils.isEmpty(musicId)) {
                    MusicAlbumsRequest request = new MusicAlbumsRequest(appContext, musicId, 0, 10);
                    response = AppFrontApiHelper.request(appContext, request);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                handleResult(result);
            }

            protected void handleResult(ApiResult result) {
                if (!isDetached() && appContext != null) {

                    if (result != null) {
                        if (result instanceof AlbumListResponse) {
                            if (adapter != null) {

                                List<Album2> albums = ((AlbumListResponse) result).getAlbums();
                                if (albums != null && albums.size() > 0) {
                                    AlarmRankingDetailFragment.this.albums = albums;
                                    setLoadingVisible(false);
                                }
                            }
                        } else if (result instanceof ApiError) {
                            hideLoading();
                        } else if (result instanceof FailureResponse) {
                            hideLoading();
                        }
                    }
                }
            }
        }.execute();
    }

    private void loadTracksForType(String type) {
        loadTracksForType(type, null);
    }

    /**
     * Requests one more track than the page of 10 that appendTracks keeps, starting at offset.
     * trackId falls back to defaultRankingId when empty.
     */
    private void loadTracksForType(final String type, final String trackId) {
        new AsyncTask<Void, Void, ApiResult>() {

            @SuppressLint("UseSparseArrays")
            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult response = null;
                if (appContext != null && !TextUtils.isEmpty(musicId)) {
                    MusicTracksRequest request = new MusicTracksRequest(appContext, musicId, offset, 10 + 1);
                    request.setType(type);
                    if (TextUtils.isEmpty(trackId)) {
                        if (!TextUtils.isEmpty(defaultRankingId)) {
                            request.setTrackId(defaultRankingId);
                        }
                    } else {
                        request.setTrackId(trackId);
                    }
                    response = AppFrontApiHelper.request(appContext, request);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                handleResult(result);
            }

            protected void handleResult(ApiResult result) {
                if (!isDetached() && appContext != null) {
                    hideLoading();

                    if (result == null) {
                        hideLoading();
                    } else if (result instanceof TrackListResponse) {
                        List<Track2> tracks = null;

                        List<Track2> responseTracks = ((TrackListResponse) result).getTracks();
                        if (responseTracks != null && responseTracks.size() > 0) {
                            tracks = new ArrayList<Track2>();
                            // Keeps tracks of the requested type other than the current track. If
                            // this.track is null, nothing is kept.
                            for (Track2 track : responseTracks) {
                                if (TextUtils.equals(type, track.type) && AlarmRankingDetailFragment.this.track != null
                                        && !TextUtils.equals(AlarmRankingDetailFragment.this.track.id, track.id)) {
                                    tracks.add(track);
                                }
                            }
                        }

                        if (tracks != null && !tracks.isEmpty()) {
                            // SINGLE tracks are never appended, and RBT tracks are skipped when
                            // isNetworkAvailable is true. Albums load in both cases when any track
                            // was kept.
                            if (!TextUtils.equals("SINGLE", type) && !("RBT".equals(type) && isNetworkAvailable())) {
                                appendTracks(tracks);
                            }
                            loadAlbums();
                        } else {
                            setLoadingVisible(false);
                        }
                    } else if (result instanceof ApiError) {
                        hideLoading();
                    } else if (result instanceof FailureResponse) {
                        hideLoading();
                    }
                }
            }

        }.execute();
    }

    /**
     * Adds at most 10 tracks and advances the paging offset by that count. For example, 11 tracks
     * add 10 and offset grows by 10, while 4 tracks add 4. The local offset hides the field, so
     * the field is written as this.offset.
     */
    private void appendTracks(List<Track2> list) {
        if (!isDetached() && appContext != null) {
            if (list != null && list.size() > 0) {
                int offset = 10;
                int size = list.size();
                if (size < offset) {
                    offset = size;
                }
                for (int i = 0; i < offset; i++) {
                    if (tracks == null) {
                        tracks = new ArrayList<>();
                    }
                    tracks.add(list.get(i));
                }
                this.offset += offset;
            } else {
                hideLoading();
            }
        }
    }

    /**
     * Fetches music details for musicId and picks a track type: firstType if given, otherwise the
     * first of SINGLE, VIDEO, RINGTONE, VOICE, RBT found in holds. It then loads one track of that
     * type.
     */
    protected void loadRecommendedTrack(final String firstType) {
        executeTask(new AsyncTask<Void, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult response = null;
                if (appContext != null && !TextUtils.isEmpty(musicId)) {
                    MusicDetailRequest request = new MusicDetailRequest(appContext, musicId);
                    request.addAffiliate("5099010006");
                    response = AppFrontApiHelper.request(appContext, request);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                handleResult(result);
            }

            protected void handleResult(ApiResult result) {
                if (!isDetached() && appContext != null) {
                    hideLoading();

                    if (result == null || result instanceof ApiError || result instanceof FailureResponse) {
                        hideLoading();

                        if (result instanceof ApiError) {
                            ApiError error = (ApiError) result;
                            int code = error.getStatusCode();
                            switch (code) {
                                case -10:
                                case -9:
                                    hideLoading();
                                    if (getActivity() instanceof BaseActivity) {
                                        ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(), code, error.getUrl(), null);
                                    }
                                    break;
                                case -5:
                                case -2:
                                case -1:
                                    hideLoading();
                                    break;
                            }
                        }
                    } else if (result instanceof MusicDetailResponse) {
                        Music2 resultMusic = ((MusicDetailResponse) result).getMusic();
                        if (resultMusic != null) {
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("recommend_first_finish", true).commit();
                            music = resultMusic;

                            applyMusicInfo();

                            // If holds is empty or lists none of these types, type stays empty,
                            // and loadTrackOfType then stores no track.
                            String type = firstType;
                            if (TextUtils.isEmpty(type)) {
                                ArrayList<String> holds = music.holds;
                                if (holds != null && !holds.isEmpty()) {
                                    if (holds.contains("SINGLE")) {
                                        type = "SINGLE";
                                    } else if (holds.contains("VIDEO")) {
                                        type = "VIDEO";
                                    } else if (holds.contains("RINGTONE")) {
                                        type = "RINGTONE";
                                    } else if (holds.contains("VOICE")) {
                                        type = "VOICE";
                                    } else if (holds.contains("RBT")) {
                                        type = "RBT";
                                    }
                                }
                                // music.typicalTrackId is passed only when its type equals the
                                // chosen one; otherwise loadTrackOfType falls back to
                                // defaultRankingId.
                                loadTrackOfType(type, (TextUtils.equals(type, music.typicalTrackType) ? music.typicalTrackId : null));
                            } else {
                                loadTrackOfType(type, (TextUtils.equals(type, music.typicalTrackType) ? music.typicalTrackId : null));
                            }
                        } else {
                            hideLoading();
                        }
                    }
                }
            }
        });
    }

    /**
     * Requests a single track of the given type. The first result becomes the current track,
     * artistId is filled in and albums are loaded; with no result the spinner is hidden.
     */
    private void loadTrackOfType(final String type, final String trackId) {
        new AsyncTask<Void, Void, ApiResult>() {

            @SuppressLint("UseSparseArrays")
            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult response = null;
                if (appContext != null && !TextUtils.isEmpty(musicId)) {
                    MusicTracksRequest request = new MusicTracksRequest(appContext, musicId, 0, 1);
                    request.setType(type);
                    if (TextUtils.isEmpty(trackId)) {
                        if (!TextUtils.isEmpty(defaultRankingId)) {
                            request.setTrackId(defaultRankingId);
                        }
                    } else {
                        request.setTrackId(trackId);
                    }
                    response = AppFrontApiHelper.request(appContext, request);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                handleResult(result);
            }

            protected void handleResult(ApiResult result) {
                if (!isDetached() && appContext != null) {
                    hideLoading();

                    if (result == null || result instanceof ApiError || result instanceof FailureResponse) {
                        if (result instanceof ApiError) {
                            setLoadingVisible(false);

                            ApiError error = (ApiError) result;
                            int code = error.getStatusCode();
                            switch (code) {
                                case -10:
                                case -9:
                                    if (getActivity() instanceof BaseActivity) {
                                        ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(), code, error.getUrl(), null);
                                    }
                                    break;
                                case -5:
                                case -2:
                                case -1:
                                    hideLoading();
                                    break;
                            }
                        }
                    } else if (result instanceof TrackListResponse) {
                        List<Track2> response2 = ((TrackListResponse) result).getTracks();

                        Track2 track = null;
                        // An empty type never yields a track, even when the response has one.
                        if (response2 != null && response2.size() > 0 && !TextUtils.isEmpty(type)) {
                            track = response2.get(0);
                        }

                        // Marks the one fetched track as consumed, so a later page request starts
                        // after it.
                        offset = 1;

                        if (track != null) {
                            AlarmRankingDetailFragment.this.track = track;
                            applyArtistId();

                            loadAlbums();
                        } else {
                            setLoadingVisible(false);
                        }
                    }
                }
            }

        }.execute();
    }

    /**
     * Clears the dialog guard and stops any preview.
     */
    public void resetPreview() {
        pickerShowing = false;
        stopPreview();
    }

    @Override
    public void onVolumeChanged(int volume) {
        // The volume reported by the sound dialog is stored in alarm.duration.
        alarm.duration = volume;
    }

    /**
     * Resets the saved play control to its play icon and text, if one has been captured.
     */
    public void resetPlayButton() {

        if (playButton != null && playText != null) {
            playButton.setBackgroundResource(R.drawable.icon_common_unit_tri_s);
            playText.setText(R.string.play_text);
        }
    }

}
