/*
 * Edits one alarm on a list screen: a header shows the time, eight setting rows sit in the middle,
 * and a footer offers save, delete and cancel. onViewCreated chooses the alarm id, loads or
 * creates the Alarm, lays any passed track over its sound fields and builds the rows from it.
 * Every later edit is written straight into that one Alarm object. A row tap goes through
 * onOptionSelected to openChooser, which prepares an option adapter and dialog body, and then to a
 * show…Dialog method. That dialog's confirm button copies a pending value into the alarm and
 * rewrites the row at a fixed index. Saving runs updateAlarmFromViews, then saveAlarm, which names
 * the alarm from preference counters, assigns a row id and inserts or updates it, and then
 * scheduling is refreshed.
 */
package jp.alvono.android.store.dialog.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter2.AlarmItemSimpleAdapter;
import jp.alvono.android.store.adapter2.RadioSoundAdapter;
import jp.alvono.android.store.adapter2.RepeatSoundAdapter;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.alarm.AlarmDetailHeaderView;
import jp.alvono.android.store.alarm.AlarmDetailsFooterView;
import jp.alvono.android.store.alarm.AlarmItem;
import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.alarm.RepeatDialogView;
import jp.alvono.android.store.alarm.SoundDialogView;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.fragment.BaseListFragment;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.RepeatUtil.AlarmSetting;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;
import jp.alvono.android.store.util.StoreDialogs;

import net.simonvt.numberpicker.NumberPicker;

/**
 * The fragment implements the header, footer, sound-dialog, day-dialog and list-row callbacks, so
 * each user action on the screen and in its dialogs arrives as a method call on this one object
 * and acts on the shared alarm and day state below.
 */
public class AlarmDetailFromDialogFragment extends BaseListFragment implements AlarmDetailHeaderView.OnTimeClickListener, AlarmDetailsFooterView.OnFooterActionListener, SoundDialogView.SoundSelectListener, RepeatDialogView.DaySelectListener, AlarmItemSimpleAdapter.Listener {
    /**
     * クラス名
     */
    public static final String TAG = AlarmDetailFromDialogFragment.class
            .getSimpleName();

    /**
     * Host activity captured in onAttach; used as the context for building dialogs and for getting
     * the alarm database helper.
     */
    private Activity activity;

    /**
     * Database helper obtained in onViewCreated. Besides the normal alarm rows it keeps a separate
     * term row per id, read with getAlarmTerm and removed when the screen saves, deletes, or
     * cancels an alarm still marked temporary.
     */
    private AlarmDatabaseHelper alarmStore;

    /**
     * The alarm under edit. Every dialog confirm, toggle and header change writes into this
     * object, and saveAlarm is the only method here that inserts or updates it in the database.
     */
    private Alarm alarm;

    protected String trackingId = "30424099";

    protected int pageOffset = 0;

    /**
     * Pending weekday choices for the day dialog, shared with the six fields below.
     * getSelectedDaysText writes them into the alarm at index 0 for Sunday through 6 for Saturday,
     * while onDaySelected and selectedDays number positions from 0 for Monday to 6 for Sunday.
     */
    private boolean sunday = false;

    private boolean monday = false;

    private boolean tuesday = false;

    private boolean wednesday = false;

    private boolean thursday = false;

    private boolean friday = false;

    private boolean saturday = false;

    /**
     * The one dialog most recently built by a show…Dialog method. Each builder overwrites it, and
     * the button listeners dismiss through this field, so they act on whichever dialog was built
     * last.
     */
    private Dialog dialog;

    /**
     * Uri string of the ringtone chosen by pickRandomRingtone; it is copied into alarm.label.
     */
    private String ringtoneUri;

    /**
     * Option strings of the last chooser opened by openChooser. A type that has no array of its
     * own leaves the previous array in place.
     */
    private String[] options;

    /**
     * Selected day positions, 0 for Monday through 6 for Sunday, handed to repeatAdapter. It stays
     * null until onDaySelected first builds it, and refreshDayList does nothing while it is null.
     */
    private List<Integer> selectedDays;

    /**
     * Rows in a fixed order that the dialogs address by index: 0 message, 1 repeat, 2 sound, 3
     * manage, 4 snooze, 5 snooze distance, 6 snooze count, 7 run time. Adding or reordering rows
     * means changing every settingItems.get(n) call to match.
     */
    private List<AlarmItem> settingItems;

    private AlarmItemSimpleAdapter settingsAdapter;

    /**
     * Holds the displayed hour and minute; updateAlarmFromViews reads the time back from it rather
     * than from pickedHour and pickedMinute.
     */
    private AlarmDetailHeaderView headerView;

    private int pickedMinute;

    /**
     * Title typed in the message row. It stays null until onMessageChanged runs; while it is null
     * updateAlarmFromViews leaves alarm.title as it is.
     */
    private String alarmName;

    /**
     * Id of the alarm being edited, also the key for its term row. A value of -1 makes
     * onViewCreated create a fresh Alarm and makes deleteAlarm skip removing a stored row.
     */
    private long alarmId;
    private int pickedHour;

    /**
     * Player for a sound preview; stopPreview and the random-sound toggle release it and set it
     * back to null.
     */
    private MediaPlayer previewPlayer;

    /**
     * Track passed in the arguments. When present, its title, file path and track id replace the
     * alarm's sound fields, and turning the sound toggle off does not restore sound from the term
     * row over it.
     */
    private MediaParcelable trackData;

    /**
     * Dialog body shared by the run time, snooze count and snooze distance choosers; openChooser
     * builds a new one for each of those types.
     */
    private SoundDialogView choiceView;

    private RadioSoundAdapter soundAdapter;

    /**
     * Dialog body shared by the repeat chooser and the day chooser, built by openChooser for
     * Repeat and RepeatTotalEveryDay.
     */
    private RepeatDialogView repeatChoiceView;

    private RepeatSoundAdapter repeatAdapter;

    /**
     * Repeat label chosen in the repeat dialog. findSelectedIndex sets it to the alarm's current
     * label, onRepeatSelected to the user's pick, and the repeat dialog's confirm hands it to
     * applyRepeatLabel.
     */
    private String selectedRepeatLabel;

    /**
     * Fragment-level repeat mode, kept apart from alarm.repeatType. collectDaysWithSync reads only
     * this field, so day positions are loaded from an alarm only while it equals RepeatSelectDay.
     */
    public RepeatType repeatType;

    /**
     * Pending run time in minutes, held between onSoundSelected and the run time confirm, which
     * stores it in alarm.status.
     */
    private int runTime;

    /**
     * Pending snooze count; the count confirm stores it in alarm.snoozeInterval, where 1000 is the
     * value used for the 無制限 option.
     */
    private int snoozeCount;

    /**
     * Pending snooze distance in minutes; the distance confirm stores it in alarm.snoozeCount.
     */
    private int snoozeDistance;

    private ListView settingListView;

    private AlarmDetailsFooterView footerView;

    /**
     * True while a preview is treated as playing; it decides whether turning random sound on picks
     * a new ringtone.
     */
    private boolean previewing;

    private int ringtoneLevel;

    /**
     * Keeps onTimeClick and onOptionSelected from opening a second dialog while one is shown; each
     * dismiss path sets it back to false.
     */
    private boolean dialogShowing = false;

    /**
     * Progress view looked up in onCreateView.
     */
    protected View progressView;

    public AlarmDetailFromDialogFragment() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return appContext
                .getString(R.string.fragment_alarm_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasTitle() {
        return false;
    }

    /**
     * Both arguments go into one Bundle under the keys that onViewCreated reads back. The id key
     * is the same string as the stored preference id, and onViewCreated lets that preference
     * override the argument.
     */
    public static final AlarmDetailFromDialogFragment newInstance(long alarmId, MediaParcelable alarmMedia) {
        final Bundle args = new Bundle();
        args.putParcelable("alarm_detail_dialog_track_data", alarmMedia);
        args.putLong("alarm_detail_id_dialog", alarmId);
        final AlarmDetailFromDialogFragment frag = new AlarmDetailFromDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Stores the host activity and sets the inherited appContext and handler here, because
     * onCreateView, onActivityCreated and onViewCreated use them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        appContext = activity.getApplicationContext();
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflating with a null parent means the root's XML layout parameters are not resolved
        // against the container.
        final View rootview = inflater.inflate(R.layout.activity_alarm_details, null);
        progressView = rootview.findViewById(R.id.detail_progress);
        return rootview;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Styling only: a colored divider of minimum_dp height, an empty StateListDrawable so rows
        // show no pressed highlight, and no context menu on the list.
        getListView().setDivider(
                new ColorDrawable(appContext.getResources().getColor(
                        R.color.alarm_timer_col)));
        getListView()
                .setDividerHeight(
                        appContext.getResources().getDimensionPixelSize(
                                R.dimen.minimum_dp));
        getListView().setSelector(new StateListDrawable());
        getListView().setOnCreateContextMenuListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setFocusable(false);
        getActivity().setTheme(R.style.Theme_RecoCommonNonTransparent);

        Bundle bundle = getArguments();
        alarmStore = AlarmDatabaseHelper.getInstance(activity);

        if (bundle != null) {
            // alarmId starts at 0 and Bundle.getLong returns 0 for a missing key, so -1 only
            // arrives when passed explicitly or from the preference below.
            alarmId = bundle.getLong("alarm_detail_id_dialog");
            trackData = (MediaParcelable) bundle.getParcelable("alarm_detail_dialog_track_data");
        }
        // A stored alarm id takes precedence over the one from the arguments.
        final long tempId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("alarm_detail_id_dialog", -1);
        // The preference is read a second time to assign it; -1 is the default returned when no id
        // has been stored.
        if (tempId != -1)
            alarmId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("alarm_detail_id_dialog", -1);

        if (alarmId==-1) alarm = new Alarm();
        else {
            // An id with no stored row also falls back to a new Alarm, so a missing row yields an
            // empty alarm rather than null.
            alarm = alarmStore.getAlarm(alarmId) == null ? new Alarm() :
                alarmStore.getAlarm(alarmId);
        }

        // A passed track replaces the sound: description gets its title, label its file path and
        // memo its track id. buildSettingItems shows description on the sound row only when both
        // description and memo are non-empty.
        if (trackData!=null) {
            alarm.description = trackData.getTitle();
            alarm.label = trackData.getFilePath();
            alarm.memo = trackData.getTrackId();
        }
        // buildSettingItems reads the alarm and writes defaults back into it, and it must run
        // before the adapter below receives settingItems.
        footerView = new AlarmDetailsFooterView(appContext);
        buildSettingItems();
        settingListView = getListView();
        settingListView.setOnScrollListener(new ScrollListener());

        headerView = new AlarmDetailHeaderView(appContext, alarm,
                this);
        // Header and footer are added before setAdapter, the order older ListView versions
        // require, and both are added as not selectable.
        settingListView.addHeaderView(headerView, null, false);
        footerView.setDeleteVisible(true);
        // Delete is shown only for an alarm that already has a stored row; a new alarm with rowId
        // -1, or an id whose row is missing, hides it.
        if (alarm.rowId == -1)
            footerView.setDeleteVisible(false);
        else {
            if (alarmStore.getAlarm(alarm.rowId) == null)
                footerView.setDeleteVisible(false);
            else footerView.setDeleteVisible(true);
        }
        footerView.setmListener(this);
        settingListView.addFooterView(footerView, null, false);

        if (alarm == null) {
            alarm = new Alarm();
        }

        // Copies the alarm's repeat mode into the fragment field that collectDaysWithSync checks.
        repeatType = alarm.repeatType;
        settingsAdapter = new AlarmItemSimpleAdapter(getActivity(),
                R.layout.alarm_dialog_row_new, settingItems,
                this, alarm);
        settingListView.setAdapter(settingsAdapter);
        // Hardware volume keys adjust the alarm stream while this screen is shown.
        getActivity().setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    protected void showTimePicker() {
        Logger.logDebug(TAG, "showTimePicker()");

        View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.detail_alarm_timepicker_dialog_layout, null);
        final NumberPicker hour = (NumberPicker) v
                .findViewById(R.id.alarm_numberPicker_hour);
        final NumberPicker minute = (NumberPicker) v
                .findViewById(R.id.alarm_numberPicker_minute);
        // Carries minute wraparound into the hour: scrolling from 59 to 0 adds an hour, so 10:59
        // becomes 11:00 and 23:59 becomes 0:00; scrolling from 0 to 59 subtracts one, so 0:00
        // becomes 23:59. Other changes leave the hour alone.
        minute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if ((newVal == 0) && (oldVal == 59)) {
                    if (hour.getValue() < 23) {
                        hour.setValue(hour.getValue() + 1);
                    } else {
                        hour.setValue(0);
                    }
                } else if ((newVal == 59) && (oldVal == 0)) {
                    if (hour.getValue() > 0) {
                        hour.setValue(hour.getValue() - 1);
                    } else {
                        hour.setValue(23);
                    }
                }
            }
        });
        // Hours range up to 23 and minutes up to 59 from the picker's default minimum; minutes are
        // shown as two digits.
        hour.setMaxValue(23);
        minute.setMaxValue(59);
        minute.setFormatter(NumberPicker.getTwoDigitFormatter());
        // Starts from the alarm's stored time; the current clock time is used only when there is
        // no alarm.
        if (alarm != null) {
            hour.setValue(alarm.hour);
            minute.setValue(alarm.minute);
        } else {
            hour.setValue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            minute.setValue(Calendar.getInstance().get(Calendar.MINUTE));
        }

        if (dialog != null) {
            dialog = null;
        }
        // StoreDialogs.buildDialog receives the body view, a title, a confirm label and listener,
        // a cancel label and listener, a key listener and one more click listener. In this builder
        // call and in every later one, that last listener only dismisses the dialog.
        dialog = StoreDialogs.buildDialog(activity, v,
                R.string.dialog_title_alarm_time, appContext
                        .getString(R.string.settings),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clearing focus first lets a value still being typed into a picker be
                        // committed before getValue is read.
                        hour.clearFocus();
                        minute.clearFocus();
                        pickedHour = hour.getValue();
                        pickedMinute = minute.getValue();
                        // The header is updated before updateAlarmFromViews because that method
                        // reads the time back from the header.
                        headerView.setTime(pickedHour, pickedMinute);
                        updateAlarmFromViews();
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
                }, new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // Only the back key is consumed and closes the dialog; any other key
                        // returns false and keeps its default handling.
                        boolean eventResult = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialogShowing = false;
                            dialog.dismiss();
                            eventResult = true;
                        }

                        return eventResult;
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogShowing = false;
                        dialog.dismiss();
                    }
                });

        dialog.show();
        dialogShowing = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start of the fragment reports a screen view under the class's simple name.
        AnalyticsTracker.getInstance().trackScreen(TAG);
    }

    /**
     * Init setting items.
     */
    public void buildDefaultSettingItems() {
        // Used only when buildSettingItems finds no alarm. Rows follow the same fixed order, and
        // the first entry of each option array is shown as the initial snooze distance, count and
        // run time.
        settingItems = new ArrayList<AlarmItem>();
        settingItems.add(AlarmItem.create(
                getString(R.string.alarm_settings_msg), "",
                AlarmSetting.Msg, getString(R.string.alarm_msg_hint)));
        settingItems.add(AlarmItem.create(
                getString(R.string.alarm_settings_repeat), "繰り返ししない",
                AlarmSetting.Repeat, ""));
        String soundSetting = getString(R.string.default_sound);
        settingItems.add(AlarmItem.create(
                getString(R.string.alarm_settings_sound), soundSetting,
                AlarmSetting.Sound, "オススメ試聴ファイル"));
        settingItems.add(AlarmItem.create(
                getString(R.string.alarm_settings_alarm_manage), getString(R.string.alarm_settings_recommend),
                AlarmSetting.AlarmManage, "マナーモード中も鳴動"));
        settingItems.add(AlarmItem.create(
                getString(R.string.alarm_settings_alarm_snooze), getString(R.string.alarm_settings_recommend),
                AlarmSetting.Snooze, ""));

        String[] snooze_distance = getResources().getStringArray(
                R.array.snooze_distance);
        String snoozeDistanceText = snooze_distance[0];
        settingItems.add(AlarmItem.create(
                getString(R.string.alarm_settings_alarm_snooze_dic), snoozeDistanceText,
                AlarmSetting.SnoozeDic, ""));

        String[] snooze_number = getResources().getStringArray(
                R.array.snooze_number);
        String snoozeNumberText = snooze_number[0];
        settingItems.add(AlarmItem.create(
                getString(R.string.alarm_settings_alarm_snooze_num), snoozeNumberText,
                AlarmSetting.SnoozeNumber, ""));

        String[] runtime_distance = getResources().getStringArray(
                R.array.runtime_distance);
        String runTimeText = runtime_distance[0];
        settingItems.add(AlarmItem.create(
                getString(R.string.alarm_settings_alarm_runTime), runTimeText,
                AlarmSetting.AlarmRunTime, ""));
    }

    public void buildSettingItems() {
        // Builds the rows from the alarm and also writes into it: an untitled alarm gets a
        // generated title, a null repeat type becomes None, and zero snooze and run-time values
        // are replaced by defaults.
        settingItems = new ArrayList<AlarmItem>();
        if (alarm == null) {
            buildDefaultSettingItems();
        } else {
            // メッセージ
            settingItems.add(AlarmItem.create(
                    getString(R.string.alarm_settings_msg), "",
                    AlarmSetting.Msg, ""));
            // An empty title gets a generated one. key_alarm_name_default_number is a running
            // counter, and key_alarm_name_default_isuse holds "counter-flag" as last written by
            // saveAlarm. With counter 0 the hint text is used and the counter becomes 1. deleted
            // is set to true here, which makes saveAlarm later record the flag as 1.
            if (alarm.title.equals("")) {
                alarm.deleted = true;
                if (PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getInt("key_alarm_name_default_number", 0)==0){
                    alarm.title = getString(R.string.alarm_msg_hint);
                    PreferenceManager
                            .getDefaultSharedPreferences(getActivity()).edit()
                            .putInt("key_alarm_name_default_number", 1).commit();
                }
                else {
                    String sisUse = PreferenceManager
                            .getDefaultSharedPreferences(getActivity())
                            .getString("key_alarm_name_default_isuse", "");
                    int seNumber = PreferenceManager
                            .getDefaultSharedPreferences(getActivity())
                            .getInt("key_alarm_name_default_number", 0);
                    // With an isuse value recorded and at least one alarm stored, the value is
                    // split on "-". Example: isuse "3-1" with counter 3 and no stored row gives
                    // settings_title_alarm followed by 4 and moves the counter to 4; counter 5
                    // with the same isuse gives the title ending in 5 and keeps 5. A flag of 0
                    // also gives the title ending in the counter. An alarm that already has a row
                    // keeps its stored title.
                    if (!sisUse.equals("")) {
                        if ((alarmStore.getAlarms()!=null) && (alarmStore.getAlarms().size()>0)) {
                            // The value must hold two integers joined by "-": a single token makes
                            // nextElement throw NoSuchElementException, and non-digits make
                            // parseInt throw NumberFormatException.
                            StringTokenizer st = new StringTokenizer(sisUse, "-");
                            int num1 = Integer.parseInt(st.nextElement()
                                    .toString());
                            int num2 = Integer.parseInt(st.nextElement()
                                    .toString());
                            if (num2 == 1) {
                                if (seNumber == num1) {
                                    Alarm storedAlarm = alarmStore.getAlarm(alarm.rowId);
                                    if (storedAlarm == null) {
                                        alarm.title = getString(R.string.settings_title_alarm)
                                                + (seNumber + 1);
                                        PreferenceManager
                                                .getDefaultSharedPreferences(getActivity()).edit()
                                                .putInt("key_alarm_name_default_number",
                                                        (seNumber + 1)).commit();
                                    } else alarm.title = storedAlarm.title;
                                } else {
                                    Alarm storedAlarm = alarmStore.getAlarm(alarm.rowId);
                                    if (storedAlarm == null) {
                                        alarm.title = getString(R.string.settings_title_alarm)
                                                + seNumber;
                                        PreferenceManager
                                                .getDefaultSharedPreferences(getActivity()).edit()
                                                .putInt("key_alarm_name_default_number",
                                                        (seNumber)).commit();
                                    } else alarm.title = storedAlarm.title;
                                }
                            } else {
                                Alarm storedAlarm = alarmStore.getAlarm(alarm.rowId);
                                if (storedAlarm == null) {
                                    alarm.title = getString(R.string.settings_title_alarm)
                                            + seNumber;
                                    PreferenceManager
                                            .getDefaultSharedPreferences(getActivity()).edit()
                                            .putInt("key_alarm_name_default_number",
                                                    (seNumber)).commit();
                                } else alarm.title = storedAlarm.title;
                            }
                        } else {
                            // When no alarms are stored the naming restarts: the hint text becomes
                            // the title, the counter becomes 1 and isuse becomes "1-1".
                            alarm.title = getString(R.string.alarm_msg_hint);
                            PreferenceManager
                                    .getDefaultSharedPreferences(getActivity()).edit()
                                    .putInt("key_alarm_name_default_number", 1).commit();
                            PreferenceManager
                                    .getDefaultSharedPreferences(getActivity()).edit()
                                    .putString("key_alarm_name_default_isuse", "1-1").commit();
                        }
                    }
                    else {
                        // Without an isuse value the hint text is used and the counter is not
                        // changed.
                        alarm.title = getString(R.string.alarm_msg_hint);
                    }
                }
            } else {
                if (!alarm.deleted)
                    alarm.deleted = false;
            }
            String memo = alarm.note;
            if (memo != null) {
                if (memo.equals("")) {
                }
            }

            // Repeat.

            String repeatTime;
            // A missing repeat type becomes None and stamps today's date as dd/MM/yyyy, padding a
            // day or month below 10 with a zero, so day 7 and month 3 are written as 07 and 03.
            if (alarm.repeatType == null) {
                repeatTime = "繰り返ししない";
                alarm.repeatType = RepeatType.None;
                Calendar calendar = Calendar.getInstance();
                int calMonth = calendar.get(Calendar.MONTH) + 1;
                int calDay = calendar.get(Calendar.DAY_OF_MONTH);
                int calYear = calendar.get(Calendar.YEAR);
                alarm.date = ((calDay < 10 ? "0" + calDay : calDay) + "/"
                        + (calMonth < 10 ? "0" + calMonth : calMonth) + "/" + calYear);
            } else {
                // Day-select mode shows the comma-joined day names from the alarm's flags; every
                // other mode shows its radio label.
                if (alarm.repeatType == RepeatType.RepeatSelectDay) {
                    repeatTime = getRepeatDaysText();
                } else {
                    repeatTime = repeatLabelOf(alarm.repeatType);
                }
            }
            settingItems.add(AlarmItem.create(
                    getString(R.string.alarm_settings_repeat), repeatTime,
                    AlarmSetting.Repeat, ""));

            // The sound row shows alarm.description only when description and memo are both
            // non-empty; a null or empty value in either one falls back to the default_sound text.
            String soundSetting = alarm.description;
            if (soundSetting != null) {
                if (soundSetting.equals("")) {
                    soundSetting = getString(R.string.default_sound);
                } else {
                    if (alarm.memo == null) {
                        soundSetting = getString(R.string.default_sound);
                    } else if (alarm.memo.equals("")) {
                        soundSetting = getString(R.string.default_sound);
                    }
                }
            } else {
                soundSetting = getString(R.string.default_sound);
            }

            settingItems.add(AlarmItem.create(
                    getString(R.string.alarm_settings_sound), soundSetting,
                    AlarmSetting.Sound, "オススメ試聴ファイル"));

            settingItems.add(AlarmItem.create(
                    getString(R.string.alarm_settings_alarm_manage), getString(R.string.alarm_settings_recommend),
                    AlarmSetting.AlarmManage, "マナーモード中も鳴動"));
            settingItems.add(AlarmItem.create(
                    getString(R.string.alarm_settings_alarm_snooze), getString(R.string.alarm_settings_recommend),
                    AlarmSetting.Snooze, ""));

            String[] snooze_distance = getResources().getStringArray(
                    R.array.snooze_distance);
            // alarm.snoozeCount carries the snooze distance in minutes and is shown with the 分
            // suffix. Zero takes the first snooze_distance entry and parses the number before 分;
            // if that entry read "5 分", snoozeCount would become 5. The entry must contain 分, or
            // substring throws.
            String snoozeText = alarm.snoozeCount + "分";
            if (alarm.snoozeCount == 0) {
                snoozeText = snooze_distance[0];
                alarm.snoozeCount = Integer.parseInt(snoozeText.substring(0,
                        snoozeText.indexOf("分")).trim());
            }
            settingItems.add(AlarmItem.create(
                    getString(R.string.alarm_settings_alarm_snooze_dic), snoozeText,
                    AlarmSetting.SnoozeDic, ""));

            String[] snooze_number = getResources().getStringArray(
                    R.array.snooze_number);
            // alarm.snoozeInterval carries the snooze count: 1000 is shown as 無制限 and other values
            // get the 回 suffix. Zero shows the first snooze_number entry while the stored value
            // becomes 1000.
            String snoozeNumberText = alarm.snoozeInterval + "回";
            if (alarm.snoozeInterval == 1000) {
                snoozeNumberText = "無制限";
            }
            if (alarm.snoozeInterval == 0) {
                snoozeNumberText = snooze_number[0];
                alarm.snoozeInterval = 1000;
            }
            settingItems.add(AlarmItem.create(
                    getString(R.string.alarm_settings_alarm_snooze_num), snoozeNumberText,
                    AlarmSetting.SnoozeNumber, ""));

            String[] runtime_distance = getResources().getStringArray(
                    R.array.runtime_distance);
            // alarm.status carries the run time in minutes, defaulted from the first
            // runtime_distance entry in the same way as the snooze distance.
            String runTimeText = alarm.status + "分";
            if (alarm.status == 0) {
                runTimeText = runtime_distance[0];
                alarm.status = Integer.parseInt(runTimeText.substring(0,
                        runTimeText.indexOf("分")).trim());
            }
            settingItems.add(AlarmItem.create(
                    getString(R.string.alarm_settings_alarm_runTime), runTimeText,
                    AlarmSetting.AlarmRunTime, ""));
        }
    }

    /**
     * Must run before the matching show…Dialog method, which uses the adapter and view built here.
     * Repeat and day choosers get a RepeatSoundAdapter inside a RepeatDialogView; run time and
     * snooze choosers get a RadioSoundAdapter inside a SoundDialogView. Either adapter is
     * preselected with findSelectedIndex.
     */
    public void openChooser(AlarmSetting type) {

        if (type == AlarmSetting.SnoozeDic) {
            options = getResources().getStringArray(R.array.snooze_distance);
        } else if (type == AlarmSetting.SnoozeNumber) {
            options = getResources().getStringArray(R.array.snooze_number);
        } else if (type == AlarmSetting.AlarmRunTime) {
            options = getResources().getStringArray(R.array.runtime_distance);
        } else if (type == AlarmSetting.Repeat) {
            options = getResources().getStringArray(R.array.total_repeat);
        } else if (type == AlarmSetting.RepeatTotalEveryDay) {
            options = getResources().getStringArray(R.array.total_repeat_everyday);
        }
        if (type == AlarmSetting.Repeat || type == AlarmSetting.RepeatTotalEveryDay) {
            repeatAdapter = new RepeatSoundAdapter(getActivity(),
                    R.layout.adapter_setting_alarm_sound, options, this, type,
                    alarm);
            repeatAdapter.setSelectedPosition(findSelectedIndex(options, type));
        } else {
            soundAdapter = new RadioSoundAdapter(getActivity(),
                    R.layout.adapter_setting_alarm_sound, options, this, type,
                    alarm);
            int index = findSelectedIndex(options, type);
            soundAdapter.setSelectedPosition(index);
        }
        // Opening the day chooser sets the alarm to None with skipped set; that pair marks a day
        // selection in progress, and saveAndExit turns it back into RepeatSelectDay. The adapter
        // is preselected from collectDaysWithSync, which checks the fragment's repeatType, not the
        // alarm's.
        if (type == AlarmSetting.RepeatTotalEveryDay) {
            alarm.repeatType = RepeatType.None;
            alarm.skipped = true;
            repeatAdapter.setSelectedPositions(collectDaysWithSync(alarm));
        }

        if (type == AlarmSetting.Repeat || type == AlarmSetting.RepeatTotalEveryDay) {
            repeatChoiceView = new RepeatDialogView(getActivity(),
                    repeatAdapter, this);
        } else {
            choiceView = new SoundDialogView(getActivity(), soundAdapter, this);
        }
    }

    /**
     * Returns the position of the option that matches the alarm's current value, or 0 when nothing
     * matches, so an unknown value highlights the first option. The Repeat and RepeatTotalEveryDay
     * cases also set selectedRepeatLabel as a side effect.
     */
    public int findSelectedIndex(String[] options, AlarmSetting type) {
        for (int i = 0; i < options.length; i++) {
            // 無制限 maps to 1000, the value used for it everywhere in this class; other options must
            // start with a number followed by 回. Example: with options "1回", "3回", "無制限" and
            // snoozeInterval 1000 the result is 2.
            if (type == AlarmSetting.SnoozeNumber) {
                int temp = 1000;
                if (!options[i].equals("無制限")){
                    temp = Integer.parseInt(options[i]
                            .substring(0, options[i].indexOf("回"))
                            .trim());
                }
                if (alarm.snoozeInterval == temp) {
                    return i;
                }
            } else if (type == AlarmSetting.AlarmRunTime) {
                // Run time and snooze distance options must contain 分 with a number before it;
                // without 分, indexOf gives -1 and substring(0, -1) throws.
                int temp = Integer.parseInt(options[i]
                        .substring(0, options[i].indexOf("分"))
                        .trim());
                if (alarm.status==temp)
                    return i;
            } else if (type == AlarmSetting.SnoozeDic) {
                int temp = Integer.parseInt(options[i]
                        .substring(0, options[i].indexOf("分")).trim());
                if (alarm.snoozeCount == temp) {
                    return i;
                }
            } else if (type == AlarmSetting.Repeat) {
                // A day-select alarm is mapped to the none label, so the none option is
                // highlighted instead of the day-select one.
                String label = repeatLabelOf(alarm.repeatType);
                if (label.equals(getString(R.string.radio_repeat_day_select))) {
                    label = getString(R.string.radio_repeat_none);
                }

                if (label.equals(options[i])) {
                    selectedRepeatLabel = label;
                    return i;
                }
            } else if (type == AlarmSetting.RepeatTotalEveryDay) {
                // The day chooser has no single selected radio: a match returns -1, and no match
                // falls through to 0.
                String label = repeatLabelOf(alarm.repeatType);
                if (label.equals(options[i])) {
                    selectedRepeatLabel = label;
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Maps a repeat mode to its radio label; any constant not listed leaves the empty string. A
     * null argument throws in the switch, so callers handle null first, as buildSettingItems does.
     */
    public String repeatLabelOf(RepeatType repeatType) {
        String value = "";
        switch (repeatType) {
            case None:
                value = getString(R.string.radio_repeat_none);
                break;
            case RepeatEveryDay:
                value = getString(R.string.radio_repeat_every_day);
                break;
            case RepeateHaflWeek:
                value = getString(R.string.radio_repeat_hafl_week);
                break;
            case RepeatSelectDay:
                value = getString(R.string.radio_repeat_day_select);
                break;
            case RepeateBeginMonth:
                value = getString(R.string.radio_repeat_begin_month);
                break;
            case RepeateEndMonth:
                value = getString(R.string.radio_repeat_end_month);
                break;
        }
        return value;
    }

    /**
     * Stops the player only if it is playing, then resets and releases it either way and clears
     * the reference, so a later call with no player only clears previewing.
     */
    public void stopPreview() {
        previewing = false;
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;
        } else if (previewPlayer != null) {
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    /**
     * The order matters: the header time and title are copied in first, the day-selection marker
     * is converted back, the row is saved before the term row is removed and scheduling is
     * refreshed, and only then does the screen close.
     */
    public void saveAndExit() {

        updateAlarmFromViews();

        // None with skipped set is the marker left by the day chooser; it becomes RepeatSelectDay
        // before saving.
        if (alarm.repeatType == RepeatType.None && alarm.skipped) {
            alarm.repeatType = RepeatType.RepeatSelectDay;
        }
        // alarm.vibrate holds the snooze toggle; when it is on, any pending notification for this
        // row id is cancelled.
        if (alarm.vibrate)
            AdvertisingHelper.cancelAlarmNotification(alarm.rowId,
                    getActivity());
        // active holds the random-sound toggle; it is set to false before saving, so the saved row
        // always has active false.
        alarm.active = false;
        saveAlarm(false);
        // The term row is looked up by alarmId, not rowId. Once saved, it and the stored id
        // preference are removed, so a later onViewCreated takes its id from the arguments again.
        Alarm termAlarm = alarmStore.getAlarmTerm(alarmId);
        // The shown notification is cancelled only when the preference says it belongs to this
        // alarm id.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getLong("key_alarm_id_show_notification", -1) == alarmId) {
            AlarmManagerHelper.cancelNotifications(getActivity());
        }
        if (termAlarm != null) {
            alarmStore.deleteAlarmTerm(alarmId);
            PreferenceManager
                    .getDefaultSharedPreferences(getActivity()).edit()
                    .remove("alarm_detail_id_dialog").commit();
        }

        AlarmManagerHelper.updateAlarmsAfterChange(activity,
                true, alarm);

        getActivity().onBackPressed();
    }

    /**
     * Resolves a title, assigns a row id to a new alarm, then inserts or updates it.
     * createNewInstance only decides whether a newly inserted row id is copied into alarmId;
     * saveAndExit passes false.
     */
    protected void saveAlarm(boolean createNewInstance) {

        // An empty title with deleted already set: an alarm without a stored row gets
        // settings_title_alarm plus the current counter and records isuse as "counter-1"; an alarm
        // with a stored row gets its stored title back.
        if (alarm != null && alarm.title.equals("")) {
            if (alarm.deleted) {
                Alarm storedAlarm = alarmStore.getAlarm(alarm.rowId);
                if (storedAlarm == null) {
                    int seNumber = PreferenceManager
                            .getDefaultSharedPreferences(getActivity())
                            .getInt("key_alarm_name_default_number", 0);
                    alarm.title = getString(R.string.settings_title_alarm)
                            + seNumber;
                    PreferenceManager
                            .getDefaultSharedPreferences(getActivity()).edit()
                            .putInt("key_alarm_name_default_number",
                                    seNumber).commit();
                    PreferenceManager
                            .getDefaultSharedPreferences(getActivity()).edit()
                            .putString("key_alarm_name_default_isuse",
                                    seNumber + "-1").commit();
                }
                else
                    alarm.title = storedAlarm.title;
            }
            else {
                // An empty title without deleted follows the same counter rules as
                // buildSettingItems, except that it does not check whether any alarms are stored,
                // so it never resets to counter 1 with isuse "1-1".
                alarm.deleted = true;
                if (PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getInt("key_alarm_name_default_number", 0)==0){
                    alarm.title = getString(R.string.alarm_msg_hint);
                    PreferenceManager
                            .getDefaultSharedPreferences(getActivity()).edit()
                            .putInt("key_alarm_name_default_number", 1).commit();
                }
                else {
                    String sisUse = PreferenceManager
                            .getDefaultSharedPreferences(getActivity())
                            .getString("key_alarm_name_default_isuse", "");
                    int seNumber = PreferenceManager
                            .getDefaultSharedPreferences(getActivity())
                            .getInt("key_alarm_name_default_number", 0);
                    if (!sisUse.equals("")) {
                        StringTokenizer st = new StringTokenizer(sisUse, "-");
                        int num1 = Integer.parseInt(st.nextElement()
                                .toString());
                        int num2 = Integer.parseInt(st.nextElement()
                                .toString());
                        if (num2 == 1) {
                            if (seNumber == num1) {
                                Alarm storedAlarm = alarmStore.getAlarm(alarm.rowId);
                                if (storedAlarm == null) {
                                    alarm.title = getString(R.string.settings_title_alarm)
                                            + (seNumber + 1);

                                    PreferenceManager
                                            .getDefaultSharedPreferences(getActivity()).edit()
                                            .putInt("key_alarm_name_default_number",
                                                    (seNumber + 1)).commit();
                                } else {
                                    alarm.title = storedAlarm.title;
                                }
                            } else {
                                Alarm storedAlarm = alarmStore.getAlarm(alarm.rowId);
                                if (storedAlarm == null) {
                                    alarm.title = getString(R.string.settings_title_alarm)
                                            + seNumber;
                                    PreferenceManager
                                            .getDefaultSharedPreferences(getActivity()).edit()
                                            .putInt("key_alarm_name_default_number",
                                                    (seNumber)).commit();

                                } else {
                                    alarm.title = storedAlarm.title;
                                }
                            }
                        } else {
                            Alarm storedAlarm = alarmStore.getAlarm(alarm.rowId);
                            if (storedAlarm == null) {
                                alarm.title = getString(R.string.settings_title_alarm)
                                        + seNumber;
                                PreferenceManager
                                        .getDefaultSharedPreferences(getActivity()).edit()
                                        .putInt("key_alarm_name_default_number",
                                                (seNumber)).commit();
                            } else {
                                alarm.title = storedAlarm.title;
                            }
                        }
                    } else {
                        alarm.title = getString(R.string.alarm_msg_hint);
                    }
                }
            }
        } else {
            // A non-empty title only records the counter in isuse, with flag 1 when deleted is set
            // and 0 otherwise. buildSettingItems later adds one to the counter only when that flag
            // is 1 and the counter still matches.
            int seNumber = PreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .getInt("key_alarm_name_default_number", 0);
            if (alarm.deleted) {
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit()
                        .putString("key_alarm_name_default_isuse",
                                seNumber + "-1").commit();
            } else {
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit()
                        .putString("key_alarm_name_default_isuse",
                                seNumber + "-0").commit();
            }
        }
        // A new alarm (rowId -1) gets an id from key_from_alarm_old_id, the last id issued.
        // Example: 3 stored alarms and last id 5 give 6; 3 stored and last id 2 give 4; no stored
        // alarms give 1. The issued id is always written back to the preference.
        if (alarm.rowId == -1) {
            final List<Alarm> storedAlarms = alarmStore.getAlarms();
            if (storedAlarms != null && storedAlarms.size() > 0) {
                long lastIssuedId = PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).getLong(
                                "key_from_alarm_old_id",
                                -1);
                if (lastIssuedId != -1) {
                    if (lastIssuedId > storedAlarms.size()) {
                        alarm.rowId = lastIssuedId + 1;
                        PreferenceManager
                                .getDefaultSharedPreferences(getActivity()).edit()
                                .putLong("key_from_alarm_old_id",
                                        alarm.rowId).commit();
                    } else {
                        alarm.rowId = storedAlarms.size() + 1;
                        PreferenceManager
                                .getDefaultSharedPreferences(getActivity()).edit()
                                .putLong("key_from_alarm_old_id",
                                        alarm.rowId).commit();
                    }
                } else {
                    alarm.rowId = storedAlarms.size() + 1;
                    PreferenceManager
                            .getDefaultSharedPreferences(getActivity()).edit()
                            .putLong("key_from_alarm_old_id",
                                    alarm.rowId).commit();
                }
            }
            else if (storedAlarms == null || storedAlarms.size() == 0) {
                alarm.rowId = 1;
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit()
                        .putLong("key_from_alarm_old_id",
                                alarm.rowId).commit();
            }
        }
        // Existence is checked by rowId, and a missing row means insert. An existing row is
        // updated after its three index fields are reset to -1 and name is stamped with today's
        // dd/MM/yyyy.
        if (alarmStore.getAlarm(alarm.rowId) == null) {
            alarmStore.insertAlarm(alarm);
            if (createNewInstance) {
                alarmId = alarm.rowId;
            }
        } else {
            alarm.alarmIndex = -1;
            alarm.rowIndex = -1;
            alarm.positionIndex = -1;
            Calendar calendar = Calendar.getInstance();
            int calMonth = calendar.get(Calendar.MONTH) + 1;
            int calDay = calendar.get(Calendar.DAY_OF_MONTH);
            int calYear = calendar.get(Calendar.YEAR);
            alarm.name = ((calDay < 10 ? "0" + calDay : calDay) + "/" + (calMonth < 10 ? "0"
                    + calMonth : calMonth) + "/" + calYear);
            alarmStore.updateAlarm(alarm);
        }

    }

    /**
     * Needs openChooser(AlarmSetting.Repeat) first, for repeatAdapter and repeatChoiceView. The
     * confirm applies selectedRepeatLabel, writes the returned label into row 1, clears the day
     * flags unless the mode is now day-select, syncs the fragment repeatType and clears skipped.
     */
    protected void showRepeatDialog() {
        repeatAdapter.notifyDataSetChanged();
        if (dialog != null) {
            dialog = null;
        }
        dialog = StoreDialogs.buildDialog(activity, repeatChoiceView,
                R.string.dialog_title_alarm_repeat, appContext
                        .getString(R.string.settings),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // applyRepeatLabel returns the label it applied, or an empty string for a
                        // label it does not match, in which case row 1 is left blank.
                        String display = applyRepeatLabel(selectedRepeatLabel);
                        // settingItems is rebuilt only when it is empty, and the adapter is
                        // cleared and refilled so that it holds the same row objects edited below.
                        if (settingItems == null || settingItems.size() == 0) {
                            settingsAdapter.clear();
                            buildSettingItems();
                            settingsAdapter.addAll(settingItems);
                        }
                        AlarmItem options = (AlarmItem) settingItems.get(1);
                        if (display != null) {
                            options.setTime(display);
                        } else {
                            String selectDay = getSelectedDaysText();
                            options.setTime(selectDay);
                        }

                        if (alarm.repeatType != RepeatType.RepeatSelectDay) {
                            sunday = false;
                            monday = false;
                            tuesday = false;
                            wednesday = false;
                            thursday = false;
                            friday = false;
                            saturday = false;
                        }
                        repeatType = alarm.repeatType;

                        alarm.skipped = false;

                        settingsAdapter.notifyDataSetChanged();
                        dialogShowing = false;
                    }
                }, appContext.getString(R.string.cancel),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogShowing = false;
                        dialog.dismiss();
                    }
                }, new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // Every key is consumed; only the back key closes the dialog.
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
                });

        dialog.show();
        dialogShowing = true;
    }

    /**
     * Selects only today's weekday, mapping Calendar.SUNDAY through SATURDAY (1 to 7) to alarm
     * index 0 to 6; the other days keep their flags.
     */
    public void setTodayRepeat() {
        Calendar day = Calendar.getInstance();
        int daytime = day.get(Calendar.DAY_OF_WEEK);
        switch (daytime) {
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
        }
    }

    /**
     * Applies a repeat label to the alarm and returns it. Any other text, such as a comma-joined
     * day list or the day-select label, returns an empty string, and commitSelectedDays relies on
     * that to tell a day list from a mode label.
     */
    protected String applyRepeatLabel(String label) {

        // None stamps today's date and selects today's weekday, leaving any other set weekdays in
        // place.
        if (label.equals(getString(R.string.radio_repeat_none))) {
            alarm.repeatType = RepeatType.None;
            Calendar calendar = Calendar.getInstance();
            int calMonth = calendar.get(Calendar.MONTH) + 1;
            int calDay = calendar.get(Calendar.DAY_OF_MONTH);
            int calYear = calendar.get(Calendar.YEAR);
            alarm.date = ((calDay < 10 ? "0" + calDay : calDay) + "/"
                    + (calMonth < 10 ? "0" + calMonth : calMonth) + "/" + calYear);
            setTodayRepeat();
        } else if (label.equals(getString(R.string.radio_repeat_every_day))) {
            // Every day sets the repeating flag and all seven weekday flags.
            alarm.repeatType = RepeatType.RepeatEveryDay;
            alarm.repeating = true;
            alarm.setWeekdaySelected(1, true);
            alarm.setWeekdaySelected(2, true);
            alarm.setWeekdaySelected(3, true);
            alarm.setWeekdaySelected(4, true);
            alarm.setWeekdaySelected(5, true);
            alarm.setWeekdaySelected(6, true);
            alarm.setWeekdaySelected(0, true);
        } else if (label.equals(getString(R.string.radio_repeat_hafl_week))) {
            // Half week keeps Monday to Friday on. Coming from every day or day select, it first
            // turns Saturday and Sunday off; when the stored alarm is already half week, the day
            // adapter is preselected from it instead and the weekend flags are left as they are.
            Alarm al = alarmStore.getAlarm(alarmId);
            if (al!=null) {
                if (al.repeatType==RepeatType.RepeateHaflWeek) {
                    repeatAdapter.setSelectedPositions(collectDaysWithSync(al));
                    repeatAdapter.notifyDataSetChanged();
                }
                else if (alarm.repeatType==RepeatType.RepeatEveryDay) {
                    alarm.setWeekdaySelected(6, false);
                    alarm.setWeekdaySelected(0, false);
                } else if (alarm.repeatType==RepeatType.RepeatSelectDay) {
                    alarm.setWeekdaySelected(6, false);
                    alarm.setWeekdaySelected(0, false);
                }
            }
            else {
                if (alarm.repeatType==RepeatType.RepeatEveryDay) {
                    alarm.setWeekdaySelected(6, false);
                    alarm.setWeekdaySelected(0, false);
                } else if (alarm.repeatType==RepeatType.RepeatSelectDay) {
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
        } else if (label.equals(getString(R.string.radio_repeat_begin_month))) {
            // The month modes only set the type here; updateAlarmFromViews fills in their day
            // values.
            alarm.repeatType = RepeatType.RepeateBeginMonth;
        } else if (label.equals(getString(R.string.radio_repeat_end_month))) {
            alarm.repeatType = RepeatType.RepeateEndMonth;
        } else {
            label = "";
        }
        return label;
    }

    /**
     * Has the same effects as applyRepeatLabel but takes the enum. The None case leaves repeatType
     * unchanged; the day dialog's confirm calls this with alarm.repeatType, which is already set.
     */
    protected void applyRepeatType(RepeatType repeatType) {
        switch (repeatType) {
            case None:

                Calendar calendar = Calendar.getInstance();
                int calMonth = calendar.get(Calendar.MONTH) + 1;
                int calDay = calendar.get(Calendar.DAY_OF_MONTH);
                int calYear = calendar.get(Calendar.YEAR);
                alarm.date = ((calDay < 10 ? "0" + calDay : calDay) + "/"
                        + (calMonth < 10 ? "0" + calMonth : calMonth) + "/" + calYear);
                setTodayRepeat();
                break;
            case RepeatEveryDay:
                alarm.repeatType = RepeatType.RepeatEveryDay;
                alarm.repeating = true;
                alarm.setWeekdaySelected(1, true);
                alarm.setWeekdaySelected(2, true);
                alarm.setWeekdaySelected(3, true);
                alarm.setWeekdaySelected(4, true);
                alarm.setWeekdaySelected(5, true);
                alarm.setWeekdaySelected(6, true);
                alarm.setWeekdaySelected(0, true);
                break;
            case RepeateHaflWeek:
                Alarm al = alarmStore.getAlarm(alarmId);
                if (al!=null) {
                    if (al.repeatType==RepeatType.RepeateHaflWeek) {
                        repeatAdapter.setSelectedPositions(collectDaysWithSync(al));
                        repeatAdapter.notifyDataSetChanged();
                    } else if (alarm.repeatType==RepeatType.RepeatEveryDay) {
                        alarm.setWeekdaySelected(6, false);
                        alarm.setWeekdaySelected(0, false);
                    } else if (alarm.repeatType==RepeatType.RepeatSelectDay) {
                        alarm.setWeekdaySelected(6, false);
                        alarm.setWeekdaySelected(0, false);
                    }
                }
                else {
                    if (alarm.repeatType==RepeatType.RepeatEveryDay) {
                        alarm.setWeekdaySelected(6, false);
                        alarm.setWeekdaySelected(0, false);
                    } else if (alarm.repeatType==RepeatType.RepeatSelectDay) {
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
                break;
            case RepeatSelectDay:
                 // Only the side effect is used: getSelectedDaysText writes the weekday fields
                 // into the alarm.
                 getSelectedDaysText();
                break;
            case RepeateBeginMonth:
                alarm.repeatType = RepeatType.RepeateBeginMonth;
                break;
            case RepeateEndMonth:
                alarm.repeatType = RepeatType.RepeateEndMonth;
                break;
        }
    }

    /**
     * Needs openChooser(AlarmSetting.RepeatTotalEveryDay) first. Confirm with at least one day
     * builds the day text, saves it under key_alarm_select_repeat_select_day_text and leaves the
     * None-plus-skipped marker; confirm with no day returns to the stored alarm's mode or to None.
     * Cancel, back and the last listener restore the previous state with commitSelectedDays and
     * reopen the repeat chooser.
     */
    protected void showRepeatDayDialog() {
        repeatAdapter.notifyDataSetChanged();
        if (dialog != null) {
            dialog = null;
        }
        dialog = StoreDialogs.buildDialog(activity, repeatChoiceView,
                R.string.dialog_title_alarm_repeat_day, appContext
                .getString(R.string.settings),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String display = "";
                        if ((sunday || monday || tuesday || wednesday || thursday || friday || saturday)) {
                            display = getSelectedDaysText();
                            PreferenceManager
                                    .getDefaultSharedPreferences(getActivity()).edit()
                                    .putString("key_alarm_select_repeat_select_day_text", display)
                                    .commit();
                            if (alarm.repeatType==RepeatType.RepeatSelectDay) {
                                alarm.repeatType = RepeatType.None;
                                alarm.skipped = true;
                            }
                        } else {
                            // With no day chosen, a stored alarm in another mode gets that mode
                            // back, with its label and weekday effects applied again, and an alarm
                            // with no stored row falls back to None. A stored alarm that is itself
                            // day-select leaves display empty.
                            if (alarm.repeatType == RepeatType.RepeatSelectDay) {
                                Alarm al = alarmStore.getAlarm(alarm.rowId);
                                if (al!=null) {
                                    if (al.repeatType!=RepeatType.RepeatSelectDay) {
                                        alarm.repeatType = al.repeatType;
                                        display = repeatLabelOf(alarm.repeatType);
                                        applyRepeatType(alarm.repeatType);
                                    }
                                }
                                else {
                                    alarm.repeatType = RepeatType.None;
                                    alarm.skipped = false;
                                    display = getString(R.string.radio_repeat_none);
                                }
                            } else {
                                // This is the usual path, because openChooser already set the type
                                // to None: the row shows that mode's label and the skipped marker
                                // is cleared.
                                display = repeatLabelOf(alarm.repeatType);
                                alarm.skipped = false;
                                alarm.repeatType = RepeatType.None;
                            }
                        }
                        AlarmItem options = (AlarmItem) settingItems.get(1);
                        // The fragment field is set to day select in every case, so the next
                        // collectDaysWithSync reloads positions from the alarm's flags.
                        repeatType = RepeatType.RepeatSelectDay;
                        options.setTime(display);
                        settingsAdapter.notifyDataSetChanged();

                        dialogShowing = false;
                        dialog.dismiss();
                    }
                }, appContext.getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel drops the unconfirmed day toggles by working out the state again
                        // from row 1, which still holds the last confirmed text.
                        commitSelectedDays();
                        dialogShowing = false;
                        dialog.dismiss();
                        // Reopen the repeat dialog once this one has closed.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                openChooser(AlarmSetting.Repeat);
                                showRepeatDialog();
                            }

                        }, 500);
                    }
                }, new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        boolean eventResult = false;
                        // Key-up and other non-down events are consumed without action; only a
                        // back key-down restores state and reopens the repeat chooser, so one back
                        // press triggers it once.
                        if (event.getAction() != KeyEvent.ACTION_DOWN)
                            eventResult = true;
                        else {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                commitSelectedDays();
                                dialogShowing = false;
                                dialog.dismiss();
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        openChooser(AlarmSetting.Repeat);
                                        showRepeatDialog();
                                    }

                                }, 500);
                            }
                        }
                        return eventResult;
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commitSelectedDays();
                        dialogShowing = false;
                        dialog.dismiss();
                        // This path reopens the repeat chooser at once, without the 500 ms delay
                        // the other two use.
                        openChooser(AlarmSetting.Repeat);
                        showRepeatDialog();
                    }
                });

        dialog.show();
        dialogShowing = true;
    }

    /**
     * Restores the day state from row 1, the last confirmed text. applyRepeatLabel runs first and
     * already applies a known mode; an empty result means the row holds a day list, which is
     * parsed back into the flags.
     */
    private void commitSelectedDays() {
        String label = settingItems.get(1).getTime();
        String display = applyRepeatLabel(label);
        if (display.equals("")) {
            updateDaysFromText(label);
            refreshDayList();
            getSelectedDaysText();
            // Parsed days leave the None-plus-skipped marker, as a confirmed day selection does.
            if (alarm.repeatType==RepeatType.RepeatSelectDay) {
                alarm.repeatType = RepeatType.None;
                alarm.skipped = true;
            }
        } else {
            // For a mode label: an alarm without a stored row clears every day; a stored
            // day-select alarm reloads its days; any other stored alarm clears the days and
            // selectedDays.
            Alarm al = alarmStore.getAlarm(alarm.rowId);
            if (al==null) {
                sunday = false;
                monday = false;
                tuesday = false;
                wednesday = false;
                thursday = false;
                friday = false;
                saturday = false;
                alarm.skipped = false;
                alarm.setWeekdaySelected(1, monday);
                alarm.setWeekdaySelected(2, tuesday);
                alarm.setWeekdaySelected(3, wednesday);
                alarm.setWeekdaySelected(4, thursday);
                alarm.setWeekdaySelected(5, friday);
                alarm.setWeekdaySelected(6, saturday);
                alarm.setWeekdaySelected(0, sunday);
                refreshDayList();
                getSelectedDaysText();
                repeatAdapter.notifyDataSetChanged();
            }
            else if (al!=null){
                if (al.repeatType==RepeatType.RepeatSelectDay) {
                    loadDaysFrom(al);
                    refreshDayList();
                    getSelectedDaysText();
                    repeatAdapter.notifyDataSetChanged();
                } else {
                    sunday = false;
                    monday = false;
                    tuesday = false;
                    wednesday = false;
                    thursday = false;
                    friday = false;
                    saturday = false;
                    alarm.skipped = false;
                    if (selectedDays != null) {
                        if (selectedDays.size() > 0)
                            selectedDays.clear();
                    }
                    getSelectedDaysText();
                    repeatAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets each day flag by whether the text contains that day's short name, so the order of names
     * in the text does not matter.
     */
    private void updateDaysFromText(String text) {
        if (text.contains(getString(R.string.monday_sub_text_screen))){
            monday = true;
        } else {
            monday = false;
        }
        if (text.contains(getString(R.string.tuesday_sub_text_screen))){
            tuesday = true;
        } else {
            tuesday = false;
        }
        if (text.contains(getString(R.string.webday_sub_text_screen))){
            wednesday = true;
        } else {
            wednesday = false;
        }
        if (text.contains(getString(R.string.thursday_sub_text_screen))){
            thursday = true;
        } else {
            thursday = false;
        }
        if (text.contains(getString(R.string.friday_sub_text_screen))){
            friday = true;
        } else {
            friday = false;
        }
        if (text.contains(getString(R.string.satday_sub_text_screen))){
            saturday = true;
        } else {
            saturday = false;
        }
        if (text.contains(getString(R.string.sunday_sub_text_screen))){
            sunday = true;
        } else {
            sunday = false;
        }

    }

    /**
     * Show RunTime dialog.
     */
    protected void showRunTimeDialog() {
        // Seeds the pending value from alarm.status, so confirming without a new pick keeps the
        // current run time. Confirm stores it and row 7 shows it with 分.
        runTime = alarm.status;
        if (dialog != null) {
            dialog = null;
        }
        dialog = StoreDialogs.buildDialog(activity, choiceView,
                R.string.dialog_title_alarm_run_time, appContext
                        .getString(R.string.settings),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alarm.status = runTime;
                        if (settingItems == null || settingItems.size() == 0) {
                            settingsAdapter.clear();
                            buildSettingItems();
                            settingsAdapter.addAll(settingItems);
                        }
                        AlarmItem rTime = (AlarmItem) settingItems.get(7);
                        rTime.setTime(runTime + "分");
                        settingsAdapter.notifyDataSetChanged();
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
                }, new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // As in the other chooser dialogs, every key is consumed and only back
                        // closes the dialog.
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
                });

        dialog.show();
        dialogShowing = true;
    }

    /**
     * Show SnoozeCount dialog.
     */

    protected void showSnoozeCountDialog() {
        // Seeds from alarm.snoozeInterval; confirm stores the pending count back there, and row 6
        // shows 無制限 for 1000 or the number followed by 回.
        snoozeCount = alarm.snoozeInterval;
        if (dialog != null) {
            dialog = null;
        }
        dialog = StoreDialogs.buildDialog(activity, choiceView,
                R.string.dialog_title_alarm_snooze_num, appContext
                        .getString(R.string.settings),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alarm.snoozeInterval = snoozeCount;
                        if (settingItems == null || settingItems.size() == 0) {
                            settingsAdapter.clear();
                            buildSettingItems();
                            settingsAdapter.addAll(settingItems);
                        }
                        AlarmItem rCount = (AlarmItem) settingItems.get(6);
                        if (snoozeCount == 1000)
                            rCount.setTime("無制限");
                        else
                            rCount.setTime(snoozeCount + "回");
                        settingsAdapter.notifyDataSetChanged();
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
                }, new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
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
                });

        dialog.show();
        dialogShowing = true;
    }

    /**
     * Show SnoozeDistance dialog.
     */
    protected void showSnoozeDistanceDialog() {
        // Seeds from alarm.snoozeCount; confirm stores the pending minutes back there, and row 5
        // shows them followed by 分.
        snoozeDistance = alarm.snoozeCount;
        if (dialog != null) {
            dialog = null;
        }
        dialog = StoreDialogs.buildDialog(activity, choiceView,
                R.string.dialog_title_alarm_snooze_dic, appContext
                        .getString(R.string.settings),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alarm.snoozeCount = snoozeDistance;
                        if (settingItems == null || settingItems.size() == 0) {
                            settingsAdapter.clear();
                            buildSettingItems();
                            settingsAdapter.addAll(settingItems);
                        }
                        AlarmItem rDis = (AlarmItem) settingItems.get(5);
                        rDis.setTime(snoozeDistance + "分");
                        settingsAdapter.notifyDataSetChanged();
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
                }, new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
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
                });

        dialog.show();
        dialogShowing = true;
    }

    /**
     * Applies the selected day flags to the alarm and builds their display text.
     */
    public String getSelectedDaysText() {

        // The pending flags go into the alarm first, at index 0 for Sunday through 6 for Saturday,
        // so some callers use this method only to sync the alarm and ignore the text.
        alarm.setWeekdaySelected(0, sunday);
        alarm.setWeekdaySelected(1, monday);
        alarm.setWeekdaySelected(2, tuesday);
        alarm.setWeekdaySelected(3, wednesday);
        alarm.setWeekdaySelected(4, thursday);
        alarm.setWeekdaySelected(5, friday);
        alarm.setWeekdaySelected(6, saturday);

        // rebuild the text
        String daysSelectedText = "";
        // Builds a comma-joined list from Monday to Sunday, where only the first name has no comma
        // before it. Example: Tuesday and Friday give the Tuesday short name, a comma, then the
        // Friday short name. Monday's name comes from monday_sub_text, the others from their
        // _screen strings.
        int daysSelected = 0;
        if (monday) {
            daysSelected = 1;
            daysSelectedText = getActivity().getString(
                    R.string.monday_sub_text);
        }

        if (tuesday) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.tuesday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.tuesday_sub_text_screen);
            }
            daysSelected++;
        }

        if (wednesday) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.webday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.webday_sub_text_screen);
            }
            daysSelected++;
        }

        if (thursday) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.thursday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.thursday_sub_text_screen);
            }
            daysSelected++;
        }

        if (friday) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.friday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.friday_sub_text_screen);
            }
            daysSelected++;
        }

        if (saturday) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.satday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.satday_sub_text_screen);
            }
            daysSelected++;
        }

        if (sunday) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.sunday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.sunday_sub_text_screen);
            }
            daysSelected++;
        }

        return daysSelectedText;
    }

    /**
     * Copies the given alarm's weekday flags into the fields without touching selectedDays or the
     * adapter.
     */
    public void loadDaysFrom(Alarm alarm) {
        monday = alarm.isWeekdaySelected(1);
        tuesday = alarm.isWeekdaySelected(2);
        wednesday = alarm.isWeekdaySelected(3);
        thursday = alarm.isWeekdaySelected(4);
        friday = alarm.isWeekdaySelected(5);
        saturday = alarm.isWeekdaySelected(6);
        sunday = alarm.isWeekdaySelected(0);
    }

    /**
     * Gives the same text as getSelectedDaysText but reads it from the alarm's flags and leaves
     * the fields alone; the result is empty when no day is set.
     */
    public String getRepeatDaysText() {
        String daysSelectedText = "";
        int daysSelected = 0;
        if (alarm.isWeekdaySelected(1)) {
            daysSelected = 1;
            daysSelectedText = getActivity().getString(
                    R.string.monday_sub_text);
        }

        if (alarm.isWeekdaySelected(2)) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.tuesday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.tuesday_sub_text_screen);
            }
            daysSelected++;
        }

        if (alarm.isWeekdaySelected(3)) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.webday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.webday_sub_text_screen);
            }
            daysSelected++;
        }

        if (alarm.isWeekdaySelected(4)) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.thursday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.thursday_sub_text_screen);
            }
            daysSelected++;
        }

        if (alarm.isWeekdaySelected(5)) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.friday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.friday_sub_text_screen);
            }
            daysSelected++;
        }

        if (alarm.isWeekdaySelected(6)) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.satday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.satday_sub_text_screen);
            }
            daysSelected++;
        }

        if (alarm.isWeekdaySelected(0)) {
            if (daysSelected > 0) {
                daysSelectedText += ","
                        + getActivity().getString(
                                R.string.sunday_sub_text_screen);
            } else {
                daysSelectedText += getActivity().getString(
                        R.string.sunday_sub_text_screen);
            }
            daysSelected++;
        }

        return daysSelectedText;
    }

    /**
     * Does nothing until onDaySelected has created selectedDays. The list is replaced by
     * collectDaysWithSync, which in any mode other than day select clears the fields and returns
     * an empty list, and then each day adds or removes its position to match its field.
     */
    public void refreshDayList() {
        if (selectedDays != null) {
            selectedDays.clear();
            selectedDays = collectDaysWithSync(alarm);

            if (monday && !selectedDays.contains(0)) {
                selectedDays.add(0);
            } else if (monday == false && selectedDays.contains(0)) {
                selectedDays.remove((Object) 0);
            }

            if (tuesday && !selectedDays.contains(1)) {
                selectedDays.add(1);
            } else if (tuesday == false && selectedDays.contains(1)) {
                selectedDays.remove((Object) 1);
            }

            if (wednesday && !selectedDays.contains(2)) {
                selectedDays.add(2);
            } else if (wednesday == false && selectedDays.contains(2)) {
                selectedDays.remove((Object) 2);
            }

            if (thursday && !selectedDays.contains(3)) {
                selectedDays.add(3);
            } else if (thursday == false && selectedDays.contains(3)) {
                selectedDays.remove((Object) 3);
            }

            if (friday && !selectedDays.contains(4)) {
                selectedDays.add(4);
            } else if (friday == false && selectedDays.contains(4)) {
                selectedDays.remove((Object) 4);
            }

            if (saturday && !selectedDays.contains(5)) {
                selectedDays.add(5);
            } else if (saturday == false && selectedDays.contains(5)) {
                selectedDays.remove((Object) 5);
            }

            if (sunday && !selectedDays.contains(6)) {
                selectedDays.add(6);
            } else if (sunday == false && selectedDays.contains(6)) {
                selectedDays.remove((Object) 6);
            }

            // The cast holds because collectDaysWithSync always returns an ArrayList.
            repeatAdapter.setSelectedPositions((ArrayList<Integer>) selectedDays);
            repeatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter before teardown; any exception from getListView is ignored so that
        // super.onDestroyView still runs.
        try {
            if (getListView() != null) {
                getListView().setAdapter(null);
            }
        } catch (Exception ignore) {

        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appContext = null;
    }

    /**
     * temporary is cleared before saveAndExit, so the saved alarm is no longer treated as
     * temporary.
     */
    @Override
    public void onSaveClick(View v) {
        stopPreview();
        alarm.temporary = false;
        saveAndExit();
    }

    @Override
    public void onDeleteClick(View v) {
        showDeleteConfirm();
    }

    @Override
    public void onNegative(DialogFragment dialog, Bundle args, int messageType) {
        super.onNegative(dialog, args, messageType);
        switch (messageType) {
            // 444 is the message type that showDeleteConfirm passes, so this callback deletes
            // after that dialog's negative reply; other types go to the base class.
            case 444: {
                stopPreview();
                deleteAlarm();
                dismissDialog();
                break;
            }
            default: {
                super.onNegative(dialog, args, messageType);
            }
        }

    }

    private void showDeleteConfirm() {

        // Button labels in order cancel then delete, shown with message type 444 so that
        // onNegative can recognise the reply.
        final String[] message = new String[] {
                appContext
                        .getString(R.string.cancel),
                        appContext
                        .getString(R.string.delete) };

        showCommonDialogWithArgs(444,
                android.R.drawable.ic_dialog_alert,
                appContext
                        .getString(R.string.alarm_delete_confirm_dialog_title),
                appContext
                        .getString(R.string.alarm_delete_confirm_dialog_msg),
                message, null);

    }

    /**
     * With an id other than -1, all scheduled alarms are cancelled; if the row exists, its
     * notifications are cancelled, a toast names it, it is deleted and the rest are rescheduled.
     * The term row and stored id preference are removed even for id -1, and the screen closes in
     * every case.
     */
    private void deleteAlarm() {
        if (alarmId!=-1) {
            AlarmManagerHelper.cancelAllAlarms(appContext);
            Alarm storedAlarm = alarmStore.getAlarm(alarmId);
            if (storedAlarm != null) {
                if (storedAlarm.vibrate)
                    AdvertisingHelper.cancelAlarmNotification(storedAlarm.rowId,
                            getActivity());
                showToast(appContext.getString(
                        R.string.format_remove_success, storedAlarm.title));
                if (PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getLong("key_alarm_id_show_notification",
                                -1) == alarmId) {
                    AlarmManagerHelper.cancelNotifications(getActivity());
                }
                alarmStore.deleteAlarm(alarmId);
                AlarmManagerHelper.rescheduleAllAlarms(
                        appContext, false, true);
            }
        }

        Alarm termAlarm = alarmStore.getAlarmTerm(alarmId);
        if (termAlarm != null) {
            alarmStore.deleteAlarmTerm(alarmId);
            PreferenceManager
                    .getDefaultSharedPreferences(getActivity()).edit()
                    .remove("alarm_detail_id_dialog").commit();
        }

        getActivity().onBackPressed();
    }

    /**
     * alarm title change.
     */
    @Override
    public void onMessageChanged(String msg) {
        // Keeps the title in alarmName so updateAlarmFromViews applies it again, mirrors it into
        // row 0's path, and hides the soft keyboard.
        alarmName = msg;
        alarm.title = alarmName;
        settingsAdapter.getAlarm(0).setPath(alarmName);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onOptionToggled(AlarmSetting setting, boolean toggled) {
        // Every toggle hides the keyboard first and ends with updateAlarmFromViews, so the header
        // time is copied into the alarm on each toggle.
        AdvertisingHelper.hideKeyboard(getActivity());

        if (setting == AlarmSetting.Snooze) {
            alarm.vibrate = toggled;
            settingsAdapter.notifyDataSetChanged();
        }
        else if (setting == AlarmSetting.Sound) {
            // Turning sound off restores a sound source in order: the term row if its description
            // is set (skipped entirely when a track was passed), then the stored alarm if its
            // description is set, otherwise the default sound with an empty label and priority 0.
            if (!toggled) {
                Alarm termAlarm = alarmStore
                        .getAlarmTerm(alarmId);
                Alarm storedAlarm = alarmStore
                        .getAlarm(alarmId);
                if (termAlarm != null) {
                    if (termAlarm.description != null && !termAlarm.description.equals("")) {
                        if (trackData==null) {
                            alarm.label = termAlarm.label;
                            alarm.priority = termAlarm.priority;
                            alarm.description = termAlarm.description;
                        }
                    } else {
                        if (storedAlarm != null) {
                            if (storedAlarm.description != null && !storedAlarm.description.equals("")) {
                                alarm.label = storedAlarm.label;
                                alarm.priority = storedAlarm.priority;
                                alarm.description = storedAlarm.description;
                            } else {
                                alarm.label = "";
                                alarm.priority = 0;
                                alarm.description = getString(R.string.default_sound);
                            }
                        } else {
                            alarm.label = "";
                            alarm.priority = 0;
                            alarm.description = getString(R.string.default_sound);
                        }
                    }
                } else {
                    if (storedAlarm != null) {
                        if (storedAlarm.description != null && !storedAlarm.description.equals("")) {
                            alarm.label = storedAlarm.label;
                            alarm.priority = storedAlarm.priority;
                            alarm.description = storedAlarm.description;
                        } else {
                            alarm.label = "";
                            alarm.priority = 0;
                            alarm.description = getString(R.string.default_sound);
                        }
                    } else {
                        alarm.label = "";
                        alarm.priority = 0;
                        alarm.description = getString(R.string.default_sound);
                    }
                }
            }
        }
        else if (setting == AlarmSetting.AlarmManage) {
            // The manage toggle is stored in alarm.silent.
            alarm.silent = toggled;
        }
        else if (setting == AlarmSetting.SoundRandon) {
            // active records the random-sound toggle. Turning it on enables save; turning it off
            // disables save when memo holds no track id.
            alarm.active = toggled;
            if (toggled) {
                footerView.setSaveEnabled(true);
                stopPreview();
            } else if (alarm.memo == null || alarm.memo.equals("")) {
                footerView.setSaveEnabled(false);
            }

            // Only turning on while not previewing picks a random ringtone; turning off, or
            // turning on while previewing, resets the sound to the default, updates row 2 and
            // releases the player.
            if (toggled && !previewing) {
                pickRandomRingtone();
            } else {
                alarm.label = "";
                alarm.priority = 0;
                alarm.description = getString(R.string.default_sound);
                previewing = false;
                if (settingItems == null || settingItems.size() == 0) {
                    settingsAdapter.clear();
                    buildSettingItems();
                    settingsAdapter.addAll(settingItems);
                }
                AlarmItem soundItem = (AlarmItem) settingItems.get(2);
                soundItem.setTime(alarm.description);
                settingsAdapter.notifyDataSetChanged();
                if (previewPlayer != null && previewPlayer.isPlaying()) {
                    previewPlayer.stop();
                    previewPlayer.reset();
                    previewPlayer.release();
                    previewPlayer = null;
                } else if (previewPlayer != null) {
                    previewPlayer.reset();
                    previewPlayer.release();
                    previewPlayer = null;
                }
            }
        }
        updateAlarmFromViews();
    }

    /**
     * Picks a random index in [0, count) from the RingtoneManager cursor, makes that ringtone the
     * device's default alarm ringtone and reads the default back into alarm.label. An empty cursor
     * makes nextInt throw IllegalArgumentException. description and memo are emptied, so the sound
     * row later shows the default_sound text.
     */
    private void pickRandomRingtone() {
        RingtoneManager ringtoneManager = new RingtoneManager(
                getActivity());
        int index = new Random(
                System.currentTimeMillis())
                .nextInt(ringtoneManager.getCursor().getCount());

        RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                RingtoneManager.TYPE_ALARM, ringtoneManager.getRingtoneUri(index));
        RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
                RingtoneManager.TYPE_ALARM);
        ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
                RingtoneManager.TYPE_ALARM).toString();
        alarm.label = ringtoneUri;
        alarm.priority = ringtoneLevel;
        alarm.description = "";
        alarm.memo = "";
    }

    @Override
    public void onTimeClick() {
        // dialogShowing is set before showTimePicker runs, so a second tap while the dialog is
        // being built is ignored.
        if(!dialogShowing) {
            dialogShowing = true;
            showTimePicker();
        }
    }

    @Override
    public void onOptionSelected(AlarmSetting type) {
        // Row taps are ignored while a dialog is open. The snooze row toggles alarm.vibrate, and
        // the snooze distance and count choosers open only while it is on.
        AdvertisingHelper.hideKeyboard(getActivity());

        if (!dialogShowing) {
            if (type == AlarmSetting.Repeat) {
                openChooser(AlarmSetting.Repeat);
                showRepeatDialog();

            } else if (type == AlarmSetting.AlarmRunTime) {
                openChooser(AlarmSetting.AlarmRunTime);
                showRunTimeDialog();

            } else if (type == AlarmSetting.Snooze) {
                if (!alarm.vibrate) {
                    alarm.vibrate = true;
                }
                else {
                    alarm.vibrate = false;
                }
                if (settingItems == null || settingItems.size() == 0) {
                    settingsAdapter.clear();
                    buildSettingItems();
                    settingsAdapter.addAll(settingItems);
                }
                settingsAdapter.notifyDataSetChanged();

            } else if (type == AlarmSetting.SnoozeDic) {
                if (alarm.vibrate) {
                    openChooser(AlarmSetting.SnoozeDic);
                    showSnoozeDistanceDialog();
                }

            } else if (type == AlarmSetting.SnoozeNumber) {
                if (alarm.vibrate) {
                    openChooser(AlarmSetting.SnoozeNumber);
                    showSnoozeCountDialog();
                }
            }
        }

    }

    @Override
    public void onSoundSelected(String val, AlarmSetting type) {

        // Stores the pick only as a pending value, which the dialog's confirm applies. Parsing
        // matches findSelectedIndex: 無制限 means 1000, and other strings must have a number before 回
        // or 分.
        if (type == AlarmSetting.SnoozeDic) {
            snoozeDistance = Integer.parseInt(val.substring(0,
                    val.indexOf("分")).trim());
        } else if (type == AlarmSetting.SnoozeNumber) {
            if (val.equals("無制限")) snoozeCount = 1000;
            else snoozeCount = Integer.parseInt(val.substring(0,
                    val.indexOf("回")).trim());
        } else if ((type == AlarmSetting.AlarmRunTime)) {
            runTime = Integer.parseInt(val.substring(0,
                    val.indexOf("分")).trim());
        }

    }

    /**
     * Leaves first, then removes the term row, but only for an alarm still marked temporary.
     * onSaveClick clears that mark before saving.
     */
    @Override
    public void onCancelClick(View v) {
        stopPreview();
        // Without arguments the screen just closes, and the term row is removed only when
        // arguments exist.
        if (getArguments() != null) {
            getActivity().onBackPressed();
            if (alarm.temporary) {
                Alarm termAlarm = alarmStore.getAlarmTerm(alarmId);
                if (termAlarm != null) {
                    alarmStore.deleteAlarmTerm(alarmId);
                    PreferenceManager
                            .getDefaultSharedPreferences(getActivity()).edit()
                            .remove("alarm_detail_id_dialog").commit();
                }
            }
        } else
            getActivity().onBackPressed();
    }

    @Override
    public void onVolumeChanged(int vol) {
        // The volume chosen in the sound view is kept in alarm.duration.
        alarm.duration = vol;
    }

    @Override
    public void onRepeatSelected(String value, AlarmSetting type) {
        // Only the day-select label acts here; any other pick waits for the repeat dialog's
        // confirm, which reads selectedRepeatLabel.
        if (type == AlarmSetting.Repeat) {
            selectedRepeatLabel = value;

            if (selectedRepeatLabel
                    .equals(getString(R.string.radio_repeat_day_select))) {
                // The repeat dialog is closed and its reference cleared before the day dialog
                // takes its place.
                if (dialog != null) {
                    dialogShowing = false;
                    dialog.dismiss();
                    dialog = null;
                }
                // For a stored day-select alarm with some day set, the adapter shows the edited
                // days if their text differs from the stored text, otherwise the stored days; with
                // no day set the fields are cleared. From half week or every day, the alarm's
                // flags are set to Monday on and Tuesday to Friday off, and every day also clears
                // the weekend.
                Alarm al = alarmStore.getAlarm(alarmId);
                if (al != null) {
                    if (al.repeatType == RepeatType.RepeatSelectDay){
                        if ((alarm.isWeekdaySelected(1) || alarm.isWeekdaySelected(2) ||
                                alarm.isWeekdaySelected(3) || alarm.isWeekdaySelected(4) ||
                                alarm.isWeekdaySelected(5) || alarm.isWeekdaySelected(6) ||
                                alarm.isWeekdaySelected(0))) {
                            String editedDaysText = alarm.getRepeatDaysText(getActivity());
                            String storedDaysText = al.getRepeatDaysText(getActivity());
                            if (!editedDaysText.equals(storedDaysText))
                                repeatAdapter.setSelectedPositions(collectDaysWithSync(
                                        alarm));
                            else {
                                repeatAdapter.setSelectedPositions(collectDaysWithSync(
                                        al));
                            }
                            repeatAdapter.notifyDataSetChanged();
                        }
                        else {
                            sunday = false;
                            monday = false;
                            tuesday = false;
                            wednesday = false;
                            thursday = false;
                            friday = false;
                            saturday = false;
                        }
                    }
                    else if (alarm.repeatType == RepeatType.RepeateHaflWeek){
                        alarm.setWeekdaySelected(1, true);
                        alarm.setWeekdaySelected(2, false);
                        alarm.setWeekdaySelected(3, false);
                        alarm.setWeekdaySelected(4, false);
                        alarm.setWeekdaySelected(5, false);
                    }
                    else if (alarm.repeatType == RepeatType.RepeatEveryDay){
                        alarm.setWeekdaySelected(1, true);
                        alarm.setWeekdaySelected(2, false);
                        alarm.setWeekdaySelected(3, false);
                        alarm.setWeekdaySelected(4, false);
                        alarm.setWeekdaySelected(5, false);
                        alarm.setWeekdaySelected(6, false);
                        alarm.setWeekdaySelected(0, false);
                    }
                }
                else {
                    if (alarm.repeatType == RepeatType.RepeateHaflWeek){
                        alarm.setWeekdaySelected(1, true);
                        alarm.setWeekdaySelected(2, false);
                        alarm.setWeekdaySelected(3, false);
                        alarm.setWeekdaySelected(4, false);
                        alarm.setWeekdaySelected(5, false);
                    }
                    else if (alarm.repeatType == RepeatType.RepeatEveryDay){
                        alarm.setWeekdaySelected(1, true);
                        alarm.setWeekdaySelected(2, false);
                        alarm.setWeekdaySelected(3, false);
                        alarm.setWeekdaySelected(4, false);
                        alarm.setWeekdaySelected(5, false);
                        alarm.setWeekdaySelected(6, false);
                        alarm.setWeekdaySelected(0, false);
                    }
                }
                    alarm.repeating = true;
                // getSelectedDaysText writes the day fields over the alarm's flags; then the mode
                // becomes day select, and openChooser changes it at once to the None-plus-skipped
                // marker while opening the day chooser.
                getSelectedDaysText();
                alarm.repeatType = RepeatType.RepeatSelectDay;
                openChooser(AlarmSetting.RepeatTotalEveryDay);
                showRepeatDayDialog();
            }
        }
    }

    @Override
    public void onDaySelected(int day, boolean selected) {

        // Positions run from 0 for Monday to 6 for Sunday. The list is created from the alarm's
        // flags on first use; each call sets the matching field and adds or removes the position
        // without duplicates before refreshing the adapter.
        if (selectedDays == null) {
            selectedDays = collectDays(alarm);
        } else if (selectedDays.size() == 0) {

        }

        switch (day) {
        // MONDAY
        case 0:
            monday = selected;
            break;

        // TUESDAY
        case 1:
            tuesday = selected;
            break;

        // WEDNESDAY
        case 2:
            wednesday = selected;
            break;

        // THURSDAY
        case 3:
            thursday = selected;
            break;

        // FRIDAY
        case 4:
            friday = selected;
            break;

        // SATURDAY
        case 5:
            saturday = selected;
            break;

        // SUNDAY
        case 6:
            sunday = selected;
            break;
        }

        if (selected && !selectedDays.contains(day)) {
            selectedDays.add(day);
        } else if (!selected && selectedDays.contains(day)) {
            selectedDays.remove((Object) day);
        }

        repeatAdapter.setSelectedPositions((ArrayList<Integer>) selectedDays);
        repeatAdapter.notifyDataSetChanged();
    }

    /**
     * Build Integer ArrayList selected for the current list of selected days.
     * @return Integer ArrayList selected for the current list of selected days
     */
    public ArrayList<Integer> collectDays(Alarm alarm) {
        // Converts the alarm's weekday index, 0 for Sunday, to list positions, 0 for Monday:
        // Monday's index 1 becomes 0 and Sunday's index 0 becomes 6. The local names shadow the
        // fields, which stay untouched.
        ArrayList<Integer> calendarDays = new ArrayList<Integer>();

        boolean monday = alarm.isWeekdaySelected(1);
        boolean tuesday = alarm.isWeekdaySelected(2);
        boolean wednesday = alarm.isWeekdaySelected(3);
        boolean thursday = alarm.isWeekdaySelected(4);
        boolean friday = alarm.isWeekdaySelected(5);
        boolean saturday = alarm.isWeekdaySelected(6);
        boolean sunday = alarm.isWeekdaySelected(0);

        if (monday) {
            calendarDays.add(0);
        }
        if (tuesday) {
            calendarDays.add(1);
        }
        if (wednesday) {
            calendarDays.add(2);
        }
        if (thursday) {
            calendarDays.add(3);
        }
        if (friday) {
            calendarDays.add(4);
        }
        if (saturday) {
            calendarDays.add(5);
        }
        if (sunday) {
            calendarDays.add(6);
        }

        return calendarDays;
    }

    public ArrayList<Integer> collectDaysWithSync(Alarm alarm) {
        ArrayList<Integer> calendarDays = new ArrayList<Integer>();
        // In day-select mode, judged by the fragment's repeatType, this loads the fields from the
        // alarm and returns positions in the same way as collectDays; in any other mode it clears
        // the fields and selectedDays and returns an empty list.
        if (repeatType == RepeatType.RepeatSelectDay) {
            monday = alarm.isWeekdaySelected(1);
            tuesday = alarm.isWeekdaySelected(2);
            wednesday = alarm.isWeekdaySelected(3);
            thursday = alarm.isWeekdaySelected(4);
            friday = alarm.isWeekdaySelected(5);
            saturday = alarm.isWeekdaySelected(6);
            sunday = alarm.isWeekdaySelected(0);

            if (monday) {
                calendarDays.add(0);
            }
            if (tuesday) {
                calendarDays.add(1);
            }
            if (wednesday) {
                calendarDays.add(2);
            }
            if (thursday) {
                calendarDays.add(3);
            }
            if (friday) {
                calendarDays.add(4);
            }
            if (saturday) {
                calendarDays.add(5);
            }
            if (sunday) {
                calendarDays.add(6);
            }
        } else {
            sunday = false;
            monday = false;
            tuesday = false;
            wednesday = false;
            thursday = false;
            friday = false;
            saturday = false;

            if(selectedDays != null) {
                selectedDays.clear();
            }
        }

        return calendarDays;
    }

    /**
     * Copies the header time and alarmName into the alarm and works out the date fields. alarmName
     * is set only by onMessageChanged, and once set, this copy overwrites alarm.title with it. enabled is
     * set on every call.
     */
    private void updateAlarmFromViews() {
        alarm.minute = headerView.getMinute();
        alarm.hour = headerView.getHour();
        if (alarmName != null)
            alarm.title = alarmName;
        // None and every-day alarms get today's dd/MM/yyyy date on every update.
        if (alarm.repeatType==RepeatType.None || alarm.repeatType==RepeatType.RepeatEveryDay) {
            Calendar calendar = Calendar.getInstance();
            int calMonth = calendar.get(Calendar.MONTH) + 1;
            int calDay = calendar.get(Calendar.DAY_OF_MONTH);
            int calYear = calendar.get(Calendar.YEAR);
            alarm.date = ((calDay < 10 ? "0" + calDay : calDay) + "/"
                    + (calMonth < 10 ? "0" + calMonth : calMonth) + "/" + calYear);
        }

        // When random sound is off and memo holds no track id, the sound label is cleared.
        if (!alarm.active) {
            if (alarm.memo == null || alarm.memo.equals(""))
                alarm.label = "";
        }
        // Begin-of-month sets repeat values 0 to 9 to days 1 to 10 and dayOfMonth to 0;
        // end-of-month sets dayOfMonth to the month's last day minus 10, for example 21 for a
        // 31-day month and 18 for a 28-day one.
        if (alarm.repeatType==RepeatType.RepeateBeginMonth){
            for (int i = 0; i < 10; i++) {
                alarm.setRepeatValue(i, i + 1);
            }
            alarm.dayOfMonth =0;
        }
        else if (alarm.repeatType==RepeatType.RepeateEndMonth){
            Calendar calendar = Calendar.getInstance();
            int calDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 10;
            alarm.dayOfMonth =calDay;
        }
            alarm.enabled = true;
    }

    /**
     * Hides the soft keyboard as soon as the user starts dragging the list; the other scroll
     * callbacks do nothing.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                AdvertisingHelper.hideKeyboard(getActivity());
            }
        }
    }
}
