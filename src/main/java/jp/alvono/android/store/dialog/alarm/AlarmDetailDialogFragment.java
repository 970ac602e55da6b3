/*
 * Edits one alarm in a dialog. It loads the alarm from AlarmDatabaseHelper by the id in the
 * arguments, or starts a new one, and shows its settings as an eight-row list under a time header.
 * Tapping a row opens one sub dialog at a time, built by prepareAdapter and then a show method.
 * Option picks arrive through onSoundSelected but reach the alarm and the row label only when that
 * sub dialog's OK is pressed. The alarm, the seven day flags, subDialog and dialogOpen are shared
 * by every handler, and the repeat row's label is where back, close and cancel read the weekday
 * selection back from. Saving persists the record and reschedules through AlarmManagerHelper.
 */
package jp.alvono.android.store.dialog.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences.Editor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter2.AlarmItemSimpleAdapter;
import jp.alvono.android.store.adapter2.RadioSoundAdapter;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.alarm.AlarmItem;
import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.alarm.DialogAlarmDetailHeaderView;
import jp.alvono.android.store.alarm.DialogAlarmDetailsFooterView;
import jp.alvono.android.store.alarm.SoundDialogView;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.RepeatUtil.AlarmSetting;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;
import jp.alvono.android.store.util.StoreDialogs;

/**
 * Acts as listener for the row adapter, the time header and the option dialog, so all their
 * callbacks land on the fields below. Rows are addressed by position: 0 message, 1 repeat, 2
 * sound, 3 manner mode, 4 snooze, 5 snooze interval, 6 snooze count, 7 run time. loadItems and
 * fillDefaultItems build them in that order, and the sub dialogs write labels back by those
 * indexes.
 */
public class AlarmDetailDialogFragment extends BaseDialogFragment implements AlarmItemSimpleAdapter.Listener, DialogAlarmDetailHeaderView.OnTimeClickListener, SoundDialogView.SoundSelectListener {

    /**
     * Simple class name, reported as the screen name to AnalyticsTracker in onStart.
     */
    public static final String TAG = AlarmDetailDialogFragment.class.getSimpleName();

    /**
     * Working copy that every handler edits; it is written to the store only by persistAlarm.
     */
    private Alarm alarm;
    private AlarmDatabaseHelper alarmStore;
    /**
     * Eight rows in the fixed order the index-based writers rely on; rebuilt by loadItems whenever
     * a handler finds the list empty.
     */
    private List<AlarmItem> rowItems;
    private AlarmItemSimpleAdapter rowAdapter;
    private DialogAlarmDetailHeaderView headerView;
    private DialogAlarmDetailsFooterView footerView;
    private ListView listView;
    /**
     * Id taken from the arguments, or -1 when there were none. It keys the stored-alarm lookups,
     * the alarm terms and deletion, and persistAlarm changes it only when called with select true.
     */
    private long alarmId;
    private Activity activity;
    private SoundDialogView soundDialog;
    /**
     * Labels behind the current option dialog, chosen by prepareAdapter per setting.
     */
    private String[] options;
    /**
     * Created by prepareAdapter; the restore paths inside showRepeatDaysDialog use it without a
     * null check because that dialog is always preceded by a prepareAdapter call.
     */
    private RadioSoundAdapter optionAdapter;
    /**
     * At most one sub dialog is referenced: each show method replaces it and returnToList clears
     * it. The main dialog's back key tells a sub dialog never opened (null) apart from one opened
     * and closed (not showing).
     */
    private Dialog subDialog;
    /**
     * Adapter positions for the day dialog, Monday at 0 to Sunday at 6; refreshSelectedDays acts
     * only while this list is non-null.
     */
    private List<Integer> selectedDays;
    /**
     * Repeat label last picked, or preset by findSelectedIndex; the repeat dialog's OK applies it
     * through applyRepeatOption.
     */
    private String repeatText;
    /**
     * Values parsed by onSoundSelected from the picked label and held until the matching dialog's
     * OK copies them into the alarm; each is 0 until a first pick.
     */
    private int snoozeMinutes;
    private int snoozeCount;
    private int runTimeMinutes;
    /**
     * Working weekday flags for the day dialog. daysOf and copyDaysFrom load them from an alarm,
     * parseDays from a label, and daysSummary writes them back into the alarm, where index 0 is
     * Sunday and 1 to 6 are Monday to Saturday.
     */
    private boolean sunday = false;
    private boolean monday = false;
    private boolean tuesday = false;
    private boolean wednesday = false;
    private boolean thursday = false;
    private boolean friday = false;
    private boolean saturday = false;
    private Button saveButton;
    private Button deleteButton;
    private Button cancelButton;
    /**
     * Last time confirmed in the time picker; it is also pushed to the header, which is where
     * applyFormToAlarm reads the time from.
     */
    private int hour;
    private int minute;
    /**
     * Last text from onMessageChanged; applyFormToAlarm copies it into alarm.title, so the title
     * always follows this field.
     */
    private String message;
    /**
     * Released and cleared by stopMedia, which save, delete and cancel each call first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True while a sub dialog is showing. onTimeClick, onOptionSelected and the main dialog's back
     * key check it, so no second sub dialog opens and back does not close the main dialog beneath
     * one.
     */
    private boolean dialogOpen = false;
    /**
     * Track passed in the arguments; when present it fills the alarm's sound fields and makes
     * returnToList reopen the alarm list for that track.
     */
    private MediaParcelable trackData;

    @Override
    public void onAttach(Activity activity) {
        // Kept for the database helper, the dialog builders and the keyboard service used from
        // onCreateDialog onward.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView, because a window feature cannot be
        // requested once content has been set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alarm_details);
        
        // Back handling for the main dialog. Every event other than key down is reported handled,
        // which also swallows the back key-up on which Dialog would otherwise cancel itself, so
        // only the handling below closes this dialog.
        dialog.setOnKeyListener(new OnKeyListener() {
            
            public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean result = false;
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return true;

                switch (keyCode)
                {
                case KeyEvent.KEYCODE_BACK:
                    Log.e("TAG", "BACK main dialog " + dialogOpen);
                    // While dialogOpen is set a sub dialog owns the screen, and back leaves the
                    // main dialog alone.
                    if (!dialogOpen) {
                    	// No sub dialog has been opened since the last reset, so the weekday
                    	// selection is restored from the repeat row before closing, as the close
                    	// button does.
                    	if (subDialog == null) {
	                    	// Row 1 holds the repeat label. applyRepeatOption reapplies its type
	                    	// (an every-day label selects all seven days again, for example) and
	                    	// returns it unchanged; a day-list label matches no option and leaves
	                    	// the type alone.
	                    	String tmpText = rowItems.get(1).getTime();
	                    	String val = applyRepeatOption(tmpText);
	                        // An empty label is what showRepeatDaysDialog leaves for a stored
	                        // select-day alarm with no day chosen: the flags are re-read from it,
	                        // written into the alarm by daysSummary, and a select-day type drops
	                        // back to None with skipped set.
	                        if (val.equals("")) {
	                            parseDays(tmpText);
	                            refreshSelectedDays();
	                            daysSummary();
	                            if (alarm.repeatType == RepeatType.RepeatSelectDay) {
	                                alarm.repeatType = RepeatType.None;
	                                alarm.skipped = true;
	                            }
	                        } else {
	                            // Otherwise the days come from the stored record. An alarm not yet
	                            // stored takes them from the
	                            // key_alarm_select_repeat_select_day_text preference, or clears
	                            // all seven when that text is empty; a stored select-day alarm
	                            // gets its stored days copied back. A stored alarm of another type
	                            // keeps the days applyRepeatOption gave it.
	                            Alarm alarmTmp = alarmStore.getAlarm(alarm.rowId);
	                            if (alarmTmp == null) {
	                                final String tmp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_alarm_select_repeat_select_day_text", "");
	                                if (!tmp.equals(""))
	                                {
	                                    parseDays(tmp);
	                                } else {
	                                    sunday = false;
	                                    monday = false;
	                                    tuesday = false;
	                                    wednesday = false;
	                                    thursday = false;
	                                    friday = false;
	                                    saturday = false;
	                                    alarm.setWeekdaySelected(1, monday);
	                                    alarm.setWeekdaySelected(2, tuesday);
	                                    alarm.setWeekdaySelected(3, wednesday);
	                                    alarm.setWeekdaySelected(4, thursday);
	                                    alarm.setWeekdaySelected(5, friday);
	                                    alarm.setWeekdaySelected(6, saturday);
	                                    alarm.setWeekdaySelected(0, sunday);
	                                }
	                                refreshSelectedDays();
	                                daysSummary();
	                                // optionAdapter is created by prepareAdapter, so it exists only
	                                // once a sub dialog has been prepared.
	                                if (optionAdapter != null)
	                                    optionAdapter.notifyDataSetChanged();
	                            } else if ((alarmTmp != null) && (alarmTmp.repeatType == RepeatType.RepeatSelectDay)) {
	                                // copyDaysFrom fills only the flags; refreshSelectedDays and
	                                // daysSummary then carry them into the adapter list and the
	                                // alarm.
	                                copyDaysFrom(alarmTmp);
	                                refreshSelectedDays();
	                                daysSummary();
	                                if (optionAdapter != null)
	                                    optionAdapter.notifyDataSetChanged();
	                            }
	                        }
	                        // Closes the window; returnToList then resets the sub dialog state and
	                        // dismisses the fragment or hands over to the list.
	                        dialog.dismiss();
	                        returnToList();
                    	} else if ((subDialog != null) && (!subDialog.isShowing())) {
                    		dialog.dismiss();
	                        returnToList();
                    	}
                    }
                    break;
            
                }
                // Key down is reported unhandled; the key-up that follows is the one reported
                // handled above.
                return result;
            }
        });
        
        listView = (ListView) dialog.findViewById(android.R.id.list);
        listView.setOnCreateContextMenuListener(null);
        listView.setFocusable(true);
        // alarmId stays -1 when there are no arguments. A bundle that lacks the id key gives 0
        // from getLong, which goes to the lookup below.
        alarmStore = AlarmDatabaseHelper.getInstance(activity);
        alarmId = -1;
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            alarmId = bundle.getLong("alarm_detail_id_dialog");
            trackData = bundle.getParcelable("alarm_detail_dialog_track_data");
            
        }

        // A new Alarm is used both for no id and for an id with no stored record, so the rest of
        // this method always has an alarm to work on.
        if (alarmId == -1) {
            alarm = new Alarm();
        } else {
            alarm = (alarmStore.getAlarm(alarmId) == null) ? new Alarm() : alarmStore.getAlarm(alarmId);
        }
        
        // A track handed in replaces the sound fields: its title goes to description, its file
        // path to label and its track id to memo. loadItems shows description as the sound only
        // when memo is set, and applyFormToAlarm keeps label on an inactive alarm only when memo
        // is set.
        if (trackData != null) {
        	alarm.description = trackData.getTitle();
        	alarm.label = trackData.getFilePath();
        	alarm.memo = trackData.getTrackId();
        }

        // Must run before the adapter is created, since rowItems is handed to it.
        loadItems();
  
        // The header shows and edits the time; it calls back onTimeClick and is read by
        // applyFormToAlarm. It is added as a non-selectable header, while the footer below is
        // selectable.
        headerView = new DialogAlarmDetailHeaderView(getActivity(), alarm, this);
        listView.addHeaderView(headerView, null, false);

        // Save persists and closes, delete removes the record, cancel closes without saving; each
        // stops media first.
        saveButton = (Button) dialog.findViewById(R.id.saveAlarm);
        deleteButton = (Button) dialog.findViewById(R.id.deleteAlarm);
        cancelButton = (Button) dialog.findViewById(R.id.cancelAlarm);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked(v);
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClicked(v);
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked(v);
            }
        });

        footerView = new DialogAlarmDetailsFooterView(getActivity());
        listView.addFooterView(footerView, null, true);
        // The adapter gets the alarm as well as the rows and reports option taps, toggles, message
        // and volume changes back to this fragment through its Listener.
        rowAdapter = new AlarmItemSimpleAdapter(getActivity(), R.layout.alarm_dialog_row_new, rowItems, this, alarm);
        listView.setAdapter(rowAdapter);

        // Always route hardware volume keys to the alarm stream
        getActivity().setVolumeControlStream(android.media.AudioManager.STREAM_ALARM);
        
        ((TextView) dialog.findViewById(R.id.text_title)).setText(R.string.fragment_alarm_title);
        // The close button runs the same weekday restore as back with no sub dialog opened, but
        // skips the dialogOpen check and leaves dismissing to returnToList.
        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
            	String tmpText = rowItems.get(1).getTime();
            	String val = applyRepeatOption(tmpText);
                if (val.equals("")) {
                    parseDays(tmpText);
                    refreshSelectedDays();
                    daysSummary();
                    if (alarm.repeatType == RepeatType.RepeatSelectDay) {
                        alarm.repeatType = RepeatType.None;
                        alarm.skipped = true;
                    }
                } else {
                    Alarm alarmTmp = alarmStore.getAlarm(alarm.rowId);
                    if (alarmTmp == null) {
                        final String tmp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_alarm_select_repeat_select_day_text", "");
                        if (!tmp.equals(""))
                        {
                            parseDays(tmp);
                        } else {
                            sunday = false;
                            monday = false;
                            tuesday = false;
                            wednesday = false;
                            thursday = false;
                            friday = false;
                            saturday = false;
                            alarm.setWeekdaySelected(1, monday);
                            alarm.setWeekdaySelected(2, tuesday);
                            alarm.setWeekdaySelected(3, wednesday);
                            alarm.setWeekdaySelected(4, thursday);
                            alarm.setWeekdaySelected(5, friday);
                            alarm.setWeekdaySelected(6, saturday);
                            alarm.setWeekdaySelected(0, sunday);
                        }
                        refreshSelectedDays();
                        daysSummary();
                        if (optionAdapter != null)
                            optionAdapter.notifyDataSetChanged();
                    } else if ((alarmTmp != null) && (alarmTmp.repeatType == RepeatType.RepeatSelectDay)) {
                        copyDaysFrom(alarmTmp);
                        refreshSelectedDays();
                        daysSummary();
                        if (optionAdapter != null)
                            optionAdapter.notifyDataSetChanged();
                    }
                }
                returnToList();
			}
		});
        return dialog;
    }

    /**
     * Builds the select-day label from the alarm's stored weekdays, Monday first and Sunday last,
     * comma-joined with no spaces; index 1 to 6 are Monday to Saturday and 0 is Sunday. With
     * Monday, Wednesday and Sunday set the result is the Monday text, ",", the Wednesday text,
     * ",", the Sunday text; with none set it is empty. Unlike daysSummary it neither reads nor
     * changes the day flags.
     */
    public String repeatDaysText() {
        String repeatDays = "";
        // dayCount decides whether a comma goes before the next name.
        int dayCount = 0;

        if (alarm.isWeekdaySelected(1)) {
            repeatDays += getActivity().getString(R.string.monday_sub_text);
            dayCount++;
        }
        if (alarm.isWeekdaySelected(2)) {
            if (dayCount > 0) {
                repeatDays += "," + getActivity().getString(R.string.tuesday_sub_text_screen);
            } else {
                repeatDays += getActivity().getString(R.string.tuesday_sub_text_screen);
            }
            dayCount++;
        }
        if (alarm.isWeekdaySelected(3)) {
            if (dayCount > 0) {
                repeatDays += "," + getActivity().getString(R.string.webday_sub_text_screen);
            } else {
                repeatDays += getActivity().getString(R.string.webday_sub_text_screen);
            }
            dayCount++;
        }
        if (alarm.isWeekdaySelected(4)) {
            if (dayCount > 0) {
                repeatDays += "," + getActivity().getString(R.string.thursday_sub_text_screen);
            } else {
                repeatDays += getActivity().getString(R.string.thursday_sub_text_screen);
            }
            dayCount++;
        }
        if (alarm.isWeekdaySelected(5)) {
            if (dayCount > 0) {
                repeatDays += "," + getActivity().getString(R.string.friday_sub_text_screen);
            } else {
                repeatDays += getActivity().getString(R.string.friday_sub_text_screen);
            }
            dayCount++;
        }
        if (alarm.isWeekdaySelected(6)) {
            if (dayCount > 0) {
                repeatDays += "," + getActivity().getString(R.string.satday_sub_text_screen);
            } else {
                repeatDays += getActivity().getString(R.string.satday_sub_text_screen);
            }
            dayCount++;
        }
        if (alarm.isWeekdaySelected(0)) {
            if (dayCount > 0) {
                repeatDays += "," + getActivity().getString(R.string.sunday_sub_text_screen);
            } else {
                repeatDays += getActivity().getString(R.string.sunday_sub_text_screen);
            }
            dayCount++;
        }

        return repeatDays;
    }

    /**
     * Resets the sub dialog state and closes this dialog. When opened with track data it also shows
     * the list. The isAdded check keeps the fragment manager from being used after detach.
     */
    protected void returnToList() {
        // Drop the reference to any sub dialog
        subDialog = null;
        // The reset happens before the isAdded check, so the state is cleared even when nothing is
        // dismissed or shown.
        dialogOpen = false;
        
        if (trackData != null) {
        	AlarmListDialogFragment frg = AlarmListDialogFragment.newInstance(trackData);
        	if (this.isAdded()) {
        		this.dismiss();
        		frg.show(this.getFragmentManager(), null);	
        	}
        } else if (this.isAdded()) {
            this.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Returns what the base class builds; the list, header, footer and buttons are set up in
        // onCreateDialog.
        final View view = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reported each time the fragment starts, so coming back to it counts again.
        AnalyticsTracker.getInstance().trackScreen(TAG);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	// Nothing extra on dismiss; media is stopped by the button handlers.
    	super.onDismiss(dialog);
    	
    }

    /**
     * Called by the option dialog when a label is picked. Numeric labels are read as the integer
     * before their unit, so "10分" gives 10 and "3回" gives 3, and the unlimited label maps to 1000,
     * the sentinel used for snooze count throughout. A label without the unit makes indexOf return
     * -1 and substring throw. Only fields are set here; the dialog's OK copies them into the
     * alarm.
     */
    @Override
    public void onSoundSelected(String soundTitle, AlarmSetting setting) {
        if (setting == AlarmSetting.SnoozeDic) {
            snoozeMinutes = Integer.parseInt(soundTitle.substring(0, soundTitle.indexOf("分")).trim());
        } else if (setting == AlarmSetting.SnoozeNumber) {
            if (soundTitle.equals("無制限")) {
                snoozeCount = 1000;
            } else {
                snoozeCount = Integer.parseInt(soundTitle.substring(0, soundTitle.indexOf("回")).trim());
            }
        } else if (setting == AlarmSetting.AlarmRunTime) {
            runTimeMinutes = Integer.parseInt(soundTitle.substring(0, soundTitle.indexOf("分")).trim());
        } else if (setting == AlarmSetting.Repeat) {
            // Every repeat pick is kept in repeatText; only the day-select label acts at once,
            // swapping the repeat dialog for the day dialog.
            repeatText = soundTitle;
            if (repeatText.equals(getString(R.string.radio_repeat_day_select))) {
                // The repeat dialog is closed first so that only one sub dialog is referenced.
                if (subDialog != null) {
                    dialogOpen = false;
                    subDialog.dismiss();
                    subDialog = null;
                }

                // For an alarm stored as select-day: with no weekday set the flags are cleared;
                // otherwise the adapter preselects the alarm's days when their label differs from
                // the stored one, and the stored days when they match. daysOf also loads the flags
                // from whichever alarm it reads.
                Alarm alarmTmp = alarmStore.getAlarm(alarmId);
                if ((alarmTmp != null) && (alarmTmp.repeatType == RepeatType.RepeatSelectDay)) {
                    if (!alarm.isWeekdaySelected(1) && !alarm.isWeekdaySelected(2) && !alarm.isWeekdaySelected(3) && !alarm.isWeekdaySelected(4)
                            && !alarm.isWeekdaySelected(5) && !alarm.isWeekdaySelected(6) && !alarm.isWeekdaySelected(0)) {
                        sunday = false;
                        monday = false;
                        tuesday = false;
                        wednesday = false;
                        thursday = false;
                        friday = false;
                        saturday = false;
                    } else {
                        if (!alarm.getRepeatDaysText(getActivity()).equals(alarmTmp.getRepeatDaysText(getActivity()))) {
                            optionAdapter.setSelectedPositions(daysOf(alarm));
                        } else {
                            optionAdapter.setSelectedPositions(daysOf(alarmTmp));
                        }
                        optionAdapter.notifyDataSetChanged();
                    }
                } else if (alarm.repeatType == RepeatType.RepeateHaflWeek) {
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

                // applyFormToAlarm runs before the type switch, so an alarm still of type None
                // gets today's date stamped. The day dialog then edits a select-day alarm, and
                // prepareAdapter preselects its days and loads the flags from it through daysOf.
                alarm.repeating = true;
                applyFormToAlarm();
                alarm.repeatType = RepeatType.RepeatSelectDay;
                prepareAdapter(AlarmSetting.RepeatTotalEveryDay);
                showRepeatDaysDialog();
            }
        }
    }

    @Override
    public void onTimeClick() {
        // dialogOpen is set before the picker shows, so a second tap meanwhile opens nothing.
        if (!dialogOpen) {
            dialogOpen = true;
            showTimePickerDialog();
        }
    }

    /**
     * Keeps the text in three places: the message field (which applyFormToAlarm later copies into
     * the title), the alarm title right away, and row 0's path so the row redraws with it. The
     * activity window's soft input is then set to hidden.
     */
    @Override
    public void onMessageChanged(String message) {
        this.message = message;
        alarm.title = this.message;
        rowAdapter.getAlarm(0).setPath(this.message);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The snooze switch is stored in alarm.vibrate, which onOptionSelected checks before opening
     * the interval and count dialogs; the manner-mode switch goes to alarm.silent. Only the snooze
     * toggle redraws the list. applyFormToAlarm then refreshes time, title and date from the form.
     */
    @Override
    public void onOptionToggled(AlarmSetting setting, boolean isChecked) {
        if (setting == AlarmSetting.Snooze) {
            alarm.vibrate = isChecked;
            rowAdapter.notifyDataSetChanged();

        } else if (setting == AlarmSetting.AlarmManage) {
            alarm.silent = isChecked;
        }

        applyFormToAlarm();
    }

    /**
     * Hides the keyboard from whichever view has focus, then opens at most one sub dialog. Each
     * adapter is prepared first because the show methods display the soundDialog that
     * prepareAdapter builds. Rows not handled here, such as message and sound, do nothing in this
     * method.
     */
    @Override
    public void onOptionSelected(AlarmSetting setting) {
        final View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            final InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (!dialogOpen) {
            if (setting == AlarmSetting.Repeat) {
                prepareAdapter(AlarmSetting.Repeat);
                showRepeatDialog();
            } else if (setting == AlarmSetting.AlarmRunTime) {
                prepareAdapter(AlarmSetting.AlarmRunTime);
                showRunTimeDialog();
            } else if (setting == AlarmSetting.Snooze) {
                // Tapping the snooze row flips the same flag as its switch.
                if (alarm.vibrate) {
                    alarm.vibrate = false;
                } else {
                    alarm.vibrate = true;
                }

                // Rows are rebuilt when the list has been emptied, so later writes by index find
                // all eight.
                if (rowItems == null || rowItems.size() == 0) {
                    rowAdapter.clear();
                    loadItems();
                    rowAdapter.addAll(rowItems);
                }
                rowAdapter.notifyDataSetChanged();
            } else if (setting == AlarmSetting.SnoozeDic) {
                // Interval and count can be chosen only while snooze is on.
                if (alarm.vibrate) {
                    prepareAdapter(AlarmSetting.SnoozeDic);
                    showSnoozeDistanceDialog();
                }

            } else if (setting == AlarmSetting.SnoozeNumber) {
                if (alarm.vibrate) {
                    prepareAdapter(AlarmSetting.SnoozeNumber);
                    showSnoozeCountDialog();
                }
            }
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
        // The volume level is kept in alarm.duration and saved with the record.
        alarm.duration = volume;
    }

    public void onSaveClicked(View v) {
        stopMedia();
        // vibrate is cleared before saveAlarm, so this path stores the record with it false.
        alarm.vibrate = false;
        saveAlarm();
        // A plain dismiss, not returnToList, so no list is reopened for track data after saving.
        dismiss();
    }

    public void onDeleteClicked(View v) {
        stopMedia();
        // deleteAlarm ends in returnToList, which closes the dialog.
        deleteAlarm();
    }

    public void onCancelClicked(View v) {
        stopMedia();
        // Nothing is saved on cancel; with snooze on, an alarm term stored under alarmId is
        // removed before closing.
        if (alarm.vibrate) {
            if (alarmStore.getAlarmTerm(alarmId) != null) {
                alarmStore.deleteAlarmTerm(alarmId);
            }
        }
        returnToList();
    }

    /**
     * Default rows for when there is no alarm, in the same order as loadItems; the interval, count
     * and run-time rows show the first entry of their arrays.
     */
    public void fillDefaultItems() {
        rowItems = new ArrayList<AlarmItem>();
        rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_msg), "",
                AlarmSetting.Msg, getString(R.string.alarm_msg_hint)));
        rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_repeat), "繰り返ししない",
                AlarmSetting.Repeat, ""));

        final String soundTitle = getString(R.string.default_sound);
        rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_sound), soundTitle,
                AlarmSetting.Sound, "オススメ試聴ファイル"));

        rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_alarm_manage),
                getString(R.string.alarm_settings_recommend), AlarmSetting.AlarmManage, "マナーモード中も鳴動"));
        rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_alarm_snooze),
                getString(R.string.alarm_settings_recommend), AlarmSetting.Snooze, ""));
        String[] snoozeDistance = getResources().getStringArray(R.array.snooze_distance);
        String snoozeDistanceTmp = snoozeDistance[0];
        rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_alarm_snooze_dic), snoozeDistanceTmp,
                AlarmSetting.SnoozeDic, ""));
        String[] snoozeNumber = getResources().getStringArray(R.array.snooze_number);
        String snoozeNumberTmp = snoozeNumber[0];
        rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_alarm_snooze_num), snoozeNumberTmp,
                AlarmSetting.SnoozeNumber, ""));
        String[] runTimeDistance = getResources().getStringArray(R.array.runtime_distance);
        String runTimeDistanceTmp = runTimeDistance[0];
        rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_alarm_runTime), runTimeDistanceTmp,
                AlarmSetting.AlarmRunTime, ""));
    }

    /**
     * Builds the eight rows from the alarm and writes defaults into the alarm where its values are
     * empty or zero, so rows and alarm agree before editing starts.
     */
    public void loadItems() {
        rowItems = new ArrayList<AlarmItem>();

        // Fall back to the default rows when there is no alarm
        if (alarm == null) {
            fillDefaultItems();
        } else {
            rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_msg), "",
                    AlarmSetting.Msg, ""));

            // Set default label if necessary
            if (alarm.title.equals("")) {
                alarm.deleted = true;
                int defaultNameNumber = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("key_alarm_name_default_number", 0);
                // First use: the hint text becomes the title and the counter starts at 1.
                if (defaultNameNumber == 0) {
                    alarm.title = getString(R.string.alarm_msg_hint);
                    final Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putInt("key_alarm_name_default_number", 1).commit();
                } else {
                    String defaultNameIsUse = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_alarm_name_default_isuse", "");
                    int number = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("key_alarm_name_default_number", 0);

                    if (!defaultNameIsUse.equals("")) {
                        // The state text splits on "-": "3-1" gives number_old 3 and status 1. A
                        // text without a second part makes nextElement throw.
                        StringTokenizer st = new StringTokenizer(defaultNameIsUse, "-");
                        int number_old = Integer.parseInt(st.nextElement().toString());
                        int status = Integer.parseInt(st.nextElement().toString());
                        // If the counter's name was saved, the next number is used and counted:
                        // counter 3 with "3-1" gives title number 4 and counter 4. Otherwise, as
                        // with "3-0" or "2-1", number 3 is offered again and the counter stays.
                        if (status == 1 && number == number_old) {
                            alarm.title = getString(R.string.settings_title_alarm) + " " + (number + 1);
                            final Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putInt("key_alarm_name_default_number", number + 1).commit();
                        } else {
                            alarm.title = getString(R.string.settings_title_alarm) + " " + number;
                            final Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putInt("key_alarm_name_default_number", number).commit();
                        }
                    } else {
                        // Counter set but no state text yet: the hint text becomes the title.
                        alarm.title = getString(R.string.alarm_msg_hint);
                    }
                }
            } else {
                if (!alarm.deleted) {
                    alarm.deleted = false;
                }
            }

            final String label = alarm.note;
            if (label != null && label.equals("")) {
            }
            String repeatLabel = "";
            // An alarm with no repeat type becomes a one-shot for today. The date is stored day
            // first as "dd/MM/yyyy", day and month padded to two digits, so day 7 of month 3
            // starts "07/03/".
            if (alarm.repeatType == null) {
                alarm.repeatType = RepeatType.None;
                Calendar c = Calendar.getInstance(); // 本日を含む現在の日時を基準とするカレンダー
                int month = c.get(Calendar.MONTH) + 1; // 1月は0で表現されるため1加算する
                int day = c.get(Calendar.DATE);
                int year = c.get(Calendar.YEAR);
                String strDay = day < 10 ? "0" + day : day + "";
                String strMonth = month < 10 ? "0" + month : month + "";
                alarm.date = strDay + "/" + strMonth + "/" + year;
                repeatLabel = "繰り返ししない";
            } else {
                // A select-day alarm shows its day list, any other type the label of that type.
                if (alarm.repeatType == RepeatType.RepeatSelectDay) {
                    repeatLabel = repeatDaysText();
                } else {
                    repeatLabel = repeatLabel(alarm.repeatType);
                }
            }

            rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_repeat), repeatLabel, AlarmSetting.Repeat, ""));
            // The stored title is shown only when memo holds a track id; otherwise the default
            // sound name is used.
            String description = alarm.description;
            if (description == null || description.equals("")) {
                description = getString(R.string.default_sound);
            } else {
                if (alarm.memo == null || alarm.memo.equals(""))
                    description = getString(R.string.default_sound);
            }

            final String soundTitle = description;
            rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_sound), soundTitle,
                    AlarmSetting.Sound, "オススメ試聴ファイル"));

            rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_alarm_manage),
                    getString(R.string.alarm_settings_recommend), AlarmSetting.AlarmManage, "マナーモード中も鳴動"));
            rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_alarm_snooze),
                    getString(R.string.alarm_settings_recommend), AlarmSetting.Snooze, ""));

            String[] snoozeDistance = getResources().getStringArray(R.array.snooze_distance);
            // alarm.snoozeCount backs the interval row in minutes. Zero means unset: the first
            // snooze_distance entry is shown and its leading number stored, so that entry must
            // read as a number followed by 分.
            String snoozeDistanceTmp = String.valueOf(alarm.snoozeCount) + "分";
            if (alarm.snoozeCount == 0) {
                snoozeDistanceTmp = snoozeDistance[0];
                alarm.snoozeCount = Integer.parseInt(snoozeDistanceTmp.substring(0, snoozeDistanceTmp.indexOf("分"))
                        .trim());
            }
            rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_alarm_snooze_dic),
                    snoozeDistanceTmp, AlarmSetting.SnoozeDic, ""));

            String[] snoozeNumber = getResources().getStringArray(R.array.snooze_number);
            // alarm.snoozeInterval backs the count row, and 1000 shows the unlimited label. Zero
            // means unset: the label becomes the first snooze_number entry while the stored value
            // becomes 1000.
            String snoozeNumberTmp = String.valueOf(alarm.snoozeInterval) + "回";
            if (alarm.snoozeInterval == 1000) {
                snoozeNumberTmp = "無制限";
            }
            if (alarm.snoozeInterval == 0) {
                snoozeNumberTmp = snoozeNumber[0];
                alarm.snoozeInterval = 1000;
            }
            rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_alarm_snooze_num),
                    snoozeNumberTmp, AlarmSetting.SnoozeNumber, ""));

            String[] runTimeDistance = getResources().getStringArray(R.array.runtime_distance);
            // alarm.status backs the run-time row in minutes; zero is replaced by the first
            // runtime_distance entry, as for the interval.
            String runTimeDistanceTmp = String.valueOf(alarm.status) + "分";
            if (alarm.status == 0) {
                runTimeDistanceTmp = runTimeDistance[0];
                alarm.status = Integer.parseInt(runTimeDistanceTmp.substring(0, runTimeDistanceTmp.indexOf("分")).trim());
            }
            rowItems.add(AlarmItem.create(getString(R.string.alarm_settings_alarm_runTime),
                    runTimeDistanceTmp, AlarmSetting.AlarmRunTime, ""));
        }
    }

    /**
     * Maps a repeat type to its radio label; any other type yields an empty string. A null type
     * makes the enum switch throw NullPointerException, and loadItems sets a null type to None
     * first.
     */
    public String repeatLabel(RepeatType repeatType) {
        String result = "";
        switch (repeatType) {
            case None:
                result = getString(R.string.radio_repeat_none);
                break;
            case RepeatEveryDay:
                result = getString(R.string.radio_repeat_every_day);
                break;
            case RepeateHaflWeek:
                result = getString(R.string.radio_repeat_hafl_week);
                break;
            case RepeatSelectDay:
                result = getString(R.string.radio_repeat_day_select);
                break;
            case RepeateBeginMonth:
                result = getString(R.string.radio_repeat_begin_month);
                break;
            case RepeateEndMonth:
                result = getString(R.string.radio_repeat_end_month);
                break;
        }
        return result;
    }

    public void stopMedia() {
        // Stops playback if running, then resets and releases the player and drops it, so a later
        // call does nothing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        } else if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The form is applied first so the stored record has the header time. After the write this
     * alarm's registration is replaced and the other alarms are scheduled again. Passing false
     * keeps alarmId unchanged.
     */
    public void saveAlarm() {
        applyFormToAlarm();

        // The returned id is not used here; a new record's id remains in alarm.rowId.
        persistAlarm(false);

        if (alarmStore.getAlarmTerm(alarmId) != null) {
            alarmStore.deleteAlarmTerm(alarmId);
        }

        AlarmManagerHelper.updateAlarmsAfterChange(activity, true, alarm);
    }

    /**
     * Names an untitled alarm, records whether a generated name is being saved, gives a new alarm
     * a row id and then inserts or updates it. Returns the insert's result for a new record and
     * alarmId for an update; with select true a new record's rowId also becomes alarmId.
     */
    public long persistAlarm(boolean select) {
        long id = alarmId;
        if (alarm != null && alarm.title.equals("")) {
            // deleted set means loadItems already generated a name: the current counter is used
            // and "N-1" stored, so the next new alarm moves on to N+1. Counter 3 gives title
            // number 3 and state "3-1".
            if (alarm.deleted) {
                int dNumber = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("key_alarm_name_default_number", 0);
                alarm.title = getString(R.string.settings_title_alarm) + " " + dNumber;
                final Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putInt("key_alarm_name_default_number", dNumber).commit();

                final Editor editor_u = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor_u.putString("key_alarm_name_default_isuse", dNumber + "-1").commit();
            } else {
                // Otherwise the name is generated here by the same rules as loadItems.
                alarm.deleted = true;

                int defaultNameNumber = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("key_alarm_name_default_number", 0);
                if (defaultNameNumber == 0) {
                    alarm.title = getString(R.string.alarm_msg_hint);
                    final Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putInt("key_alarm_name_default_number", 1).commit();
                } else {
                    String defaultNameIsUse = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_alarm_name_default_isuse", "");
                    int number = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("key_alarm_name_default_number", 0);

                    if (!defaultNameIsUse.equals("")) {
                        StringTokenizer st = new StringTokenizer(defaultNameIsUse, "-");
                        int number_old = Integer.parseInt(st.nextElement().toString());
                        int status = Integer.parseInt(st.nextElement().toString());

                        if (status == 1 && number == number_old) {
                            alarm.title = getString(R.string.settings_title_alarm) + " " + (number + 1);
                            final Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putInt("key_alarm_name_default_number", number + 1).commit();
                        } else {
                            alarm.title = getString(R.string.settings_title_alarm) + " " + number;
                            final Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putInt("key_alarm_name_default_number", number).commit();
                        }
                    } else {
                        alarm.title = getString(R.string.alarm_msg_hint);
                    }
                }
            }
        } else {
            // A titled alarm records the counter with state 1 when its name was generated and 0
            // when not; loadItems moves to the next number only on state 1 with a matching
            // counter.
            int defaultNameNumber = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("key_alarm_name_default_number", 0);

            if (alarm.deleted) {
                final Editor editor_u = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor_u.putString("key_alarm_name_default_isuse", defaultNameNumber + "-1").commit();
            } else {
                final Editor editor_u = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor_u.putString("key_alarm_name_default_isuse", defaultNameNumber + "-0").commit();
            }
        }

        // A rowId of -1 marks an alarm not yet stored. The new id is one more than the larger of
        // the stored count and the last issued id (key_from_alarm_old_id, which the other alarm
        // editors share): 3 stored alarms give 4, or 8 when 7 was issued last; none gives 1. The
        // issued id is saved back, so ids keep rising after deletions shrink the count.
        if (alarm.rowId == -1) {
            List<Alarm> alarmList = alarmStore.getAlarms();
            if (alarmList != null && alarmList.size() > 0) {
                alarm.rowId = Math.max(alarmList.size(), PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("key_from_alarm_old_id", -1)) + 1;
            } else {
                if (alarmList == null || alarmList.size() == 0) {
                    alarm.rowId = 1;
                }
            }
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("key_from_alarm_old_id", alarm.rowId).commit();
        }

        // Insert when no record has this rowId, otherwise update the existing one.
        if (alarmStore.getAlarm(alarm.rowId) == null) {
            id = alarmStore.insertAlarm(alarm);
            if (select) {
                alarmId = alarm.rowId;
            }
        } else {
            alarmStore.updateAlarm(alarm);
            id = alarmId;
        }
        return id;
    }

    /**
     * Shows the repeat options built by prepareAdapter(Repeat). OK applies repeatText through
     * applyRepeatOption, writes it as row 1's label and clears skipped; cancel, back and the last
     * listener only close. Every path clears dialogOpen, which is set once the dialog shows.
     */
    protected void showRepeatDialog() {
        if (subDialog != null)
            subDialog = null;

        subDialog = StoreDialogs.buildDialog(activity, soundDialog,
                R.string.dialog_title_alarm_repeat, getString(R.string.settings),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	subDialog.dismiss();
                        // repeatText holds either the picked label or, when nothing was picked,
                        // the current one preset by findSelectedIndex.
                        final String tmpText = applyRepeatOption(repeatText);
                        if (rowItems == null || rowItems.size() == 0) {
                            rowAdapter.clear();
                            loadItems();
                            rowAdapter.addAll(rowItems);
                        }
                        final AlarmItem item = rowItems.get(1);
                        alarm.skipped = false;
                        item.setTime(tmpText);
                        rowAdapter.notifyDataSetChanged();
                        dialogOpen = false;
                    }
                }, getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                }, new OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Every key is reported handled; only back on key down closes the dialog.
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            switch (keyCode)
                            {
                                case KeyEvent.KEYCODE_BACK:
                                    dialogOpen = false;
                                    dialog.dismiss();
                                    break;

                            }
                        }
                        return true;
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                });

        subDialog.show();
        dialogOpen = true;

    }

    /**
     * Calendar.DAY_OF_WEEK runs from SUNDAY to SATURDAY and is mapped to weekday indexes 0 to 6.
     * Only today's day is set; days already selected stay set.
     */
    public void selectToday() {
        int todayIs = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        switch (todayIs) {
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
        }
    }

    /**
     * Applies the type named by a repeat label to the alarm and returns the label unchanged, so
     * callers can test or display it. A label matching no option, such as a day list or an empty
     * text, leaves the alarm as it is.
     */
    protected String applyRepeatOption(String option) {
        // None makes a one-shot for today: the date is stamped and today's weekday added.
        if (option.equals(getString(R.string.radio_repeat_none))) {
            alarm.repeatType = RepeatType.None;
            Calendar c = Calendar.getInstance(); // 本日を含む現在の日時を基準とするカレンダー
            int month = c.get(Calendar.MONTH) + 1; // 1月は0で表現されるため1加算する
            int day = c.get(Calendar.DATE);
            int year = c.get(Calendar.YEAR);
            String strDay = day < 10 ? "0" + day : day + "";
            String strMonth = month < 10 ? "0" + month : month + "";
            alarm.date = strDay + "/" + strMonth + "/" + year;
            selectToday();
        } else if (option.equals(getString(R.string.radio_repeat_every_day))) {
            // Every day selects all seven weekdays and marks the alarm repeating.
            alarm.repeatType = RepeatType.RepeatEveryDay;
            alarm.repeating = true;
            alarm.setWeekdaySelected(1, true);
            alarm.setWeekdaySelected(2, true);
            alarm.setWeekdaySelected(3, true);
            alarm.setWeekdaySelected(4, true);
            alarm.setWeekdaySelected(5, true);
            alarm.setWeekdaySelected(6, true);
            alarm.setWeekdaySelected(0, true);
        } else if (option.equals(getString(R.string.radio_repeat_hafl_week))) {
            // A stored half-week alarm has its own days preselected in the option adapter, once a
            // sub dialog has prepared one. Coming from every-day or select-day clears Saturday and
            // Sunday first. In both cases Monday to Friday are set afterwards.
            Alarm alarmTmp = alarmStore.getAlarm(alarmId);
            if ((alarmTmp != null) && (alarmTmp.repeatType == RepeatType.RepeateHaflWeek)) {
                if (optionAdapter != null) {
                    optionAdapter.setSelectedPositions(daysOf(alarmTmp));
                    optionAdapter.notifyDataSetChanged();
                }
            } else if ((alarm.repeatType == RepeatType.RepeatEveryDay)
                    || (alarm.repeatType == RepeatType.RepeatSelectDay)) {
                alarm.setWeekdaySelected(6, false);
                alarm.setWeekdaySelected(0, false);
            }

            alarm.repeatType = RepeatType.RepeateHaflWeek;
            alarm.repeating = true;
            alarm.setWeekdaySelected(1, true);
            alarm.setWeekdaySelected(2, true);
            alarm.setWeekdaySelected(3, true);
            alarm.setWeekdaySelected(4, true);
            alarm.setWeekdaySelected(5, true);

        } else if (option.equals(getString(R.string.radio_repeat_begin_month))) {
            // Beginning and end of month change only the type; applyFormToAlarm fills their repeat
            // values and day of month.
            alarm.repeatType = RepeatType.RepeateBeginMonth;
        } else if (option.equals(getString(R.string.radio_repeat_end_month))) {
            alarm.repeatType = RepeatType.RepeateEndMonth;
        }

        return option;
    }

    /**
     * Day-of-week dialog, opened from onSoundSelected after its adapter is prepared. OK turns the
     * flags into the alarm's days and row 1's label; cancel, back and the last listener restore
     * the days from row 1's label just as the main dialog's back key does.
     */
    protected void showRepeatDaysDialog() {
        optionAdapter.notifyDataSetChanged();

        if (subDialog != null)
            subDialog = null;

        subDialog = StoreDialogs.buildDialog(activity, soundDialog,
                R.string.dialog_title_alarm_repeat_day, getString(R.string.settings),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tmpText = "";
                        // No day chosen: a select-day alarm falls back to its stored type and
                        // label, or to None for a new alarm. A stored select-day alarm keeps its
                        // type and gets an empty label, which the restore paths read as "no days".
                        // Any other type keeps its own label.
                        if (!sunday && !monday && !tuesday && !wednesday && !thursday && !friday && !saturday) {
                            if (alarm.repeatType == RepeatType.RepeatSelectDay) {
                                Alarm alarmTmp = alarmStore.getAlarm(alarm.rowId);
                                if (alarmTmp != null) {
                                    if (alarmTmp.repeatType != RepeatType.RepeatSelectDay) {
                                        alarm.repeatType = alarmTmp.repeatType;
                                        tmpText = repeatLabel(alarm.repeatType);
                                    }
                                } else {
                                    alarm.repeatType = RepeatType.None;
                                    tmpText = getString(R.string.radio_repeat_none);
                                }
                            } else {
                                tmpText = repeatLabel(alarm.repeatType);
                            }
                        } else {
                            // With at least one day chosen, the row label becomes the day list,
                            // which the restore paths read back through parseDays, and the alarm
                            // repeats on those days.
                            tmpText = daysSummary();
                            alarm.repeatType = RepeatType.RepeatSelectDay;
                        }

                        // Row 1's new label is what later back, close and cancel handling reads to
                        // restore the days.
                        final AlarmItem item = rowItems.get(1);
                        item.setTime(tmpText);
                        rowAdapter.notifyDataSetChanged();
                        dialogOpen = false;
                        subDialog.dismiss();

                    }
                }, getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // applyRepeatOption first reapplies the type named by the unchanged label,
                        // then the days are restored as at the main dialog's back key.
                        String tmpText = rowItems.get(1).getTime();
                        tmpText = applyRepeatOption(tmpText);
                        if (tmpText.equals("")) {
                            parseDays(tmpText);
                            refreshSelectedDays();
                            daysSummary();
                            if (alarm.repeatType == RepeatType.RepeatSelectDay) {
                                alarm.repeatType = RepeatType.None;
                                alarm.skipped = true;
                            }
                        } else {
                            Alarm alarmTmp = alarmStore.getAlarm(alarm.rowId);
                            if (alarmTmp == null) {
                                final String tmp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_alarm_select_repeat_select_day_text", "");
                                if (!tmp.equals(""))
                                {
                                    parseDays(tmp);
                                } else {
                                    sunday = false;
                                    monday = false;
                                    tuesday = false;
                                    wednesday = false;
                                    thursday = false;
                                    friday = false;
                                    saturday = false;
                                    alarm.setWeekdaySelected(1, monday);
                                    alarm.setWeekdaySelected(2, tuesday);
                                    alarm.setWeekdaySelected(3, wednesday);
                                    alarm.setWeekdaySelected(4, thursday);
                                    alarm.setWeekdaySelected(5, friday);
                                    alarm.setWeekdaySelected(6, saturday);
                                    alarm.setWeekdaySelected(0, sunday);
                                }
                                refreshSelectedDays();
                                daysSummary();
                                // Redrawn so the dialog shows the restored days before it closes.
                                optionAdapter.notifyDataSetChanged();
                            } else if ((alarmTmp != null) && (alarmTmp.repeatType == RepeatType.RepeatSelectDay)) {
                                copyDaysFrom(alarmTmp);
                                refreshSelectedDays();
                                daysSummary();
                                optionAdapter.notifyDataSetChanged();
                            }
                        }
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                }, new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back on key down restores like cancel and closes; every key is reported
                        // handled.
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            switch (keyCode)
                            {
                                case KeyEvent.KEYCODE_BACK:

                                    String tmpText = rowItems.get(1).getTime();
                                    tmpText = applyRepeatOption(tmpText);

                                    if (tmpText.equals("")) {
                                        parseDays(tmpText);
                                        refreshSelectedDays();
                                        daysSummary();
                                        if (alarm.repeatType == RepeatType.RepeatSelectDay) {
                                            alarm.repeatType = RepeatType.None;
                                            alarm.skipped = true;
                                        }
                                    } else {
                                        Alarm alarmTmp = alarmStore.getAlarm(alarm.rowId);
                                        if (alarmTmp == null) {
                                            final String tmp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_alarm_select_repeat_select_day_text", "");
                                            if (!tmp.equals(""))
                                            {
                                                parseDays(tmp);
                                            } else {
                                                sunday = false;
                                                monday = false;
                                                tuesday = false;
                                                wednesday = false;
                                                thursday = false;
                                                friday = false;
                                                saturday = false;
                                                alarm.setWeekdaySelected(1, monday);
                                                alarm.setWeekdaySelected(2, tuesday);
                                                alarm.setWeekdaySelected(3, wednesday);
                                                alarm.setWeekdaySelected(4, thursday);
                                                alarm.setWeekdaySelected(5, friday);
                                                alarm.setWeekdaySelected(6, saturday);
                                                alarm.setWeekdaySelected(0, sunday);
                                            }
                                            refreshSelectedDays();
                                            daysSummary();
                                            optionAdapter.notifyDataSetChanged();
                                        } else if ((alarmTmp != null) && (alarmTmp.repeatType == RepeatType.RepeatSelectDay)) {
                                            copyDaysFrom(alarmTmp);
                                            refreshSelectedDays();
                                            daysSummary();
                                            optionAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    dialogOpen = false;
                                    dialog.dismiss();
                                    break;

                            }
                        }
                        return true;
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last listener restores and closes exactly like cancel.
                        String tmpText = rowItems.get(1).getTime();
                        tmpText = applyRepeatOption(tmpText);

                        if (tmpText.equals("")) {
                            parseDays(tmpText);
                            refreshSelectedDays();
                            daysSummary();
                            if (alarm.repeatType == RepeatType.RepeatSelectDay) {
                                alarm.repeatType = RepeatType.None;
                                alarm.skipped = true;
                            }
                        } else {
                            Alarm alarmTmp = alarmStore.getAlarm(alarm.rowId);
                            if (alarmTmp == null) {
                                final String tmp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_alarm_select_repeat_select_day_text", "");
                                if (!tmp.equals(""))
                                {
                                    parseDays(tmp);
                                } else {
                                    sunday = false;
                                    monday = false;
                                    tuesday = false;
                                    wednesday = false;
                                    thursday = false;
                                    friday = false;
                                    saturday = false;
                                    alarm.setWeekdaySelected(1, monday);
                                    alarm.setWeekdaySelected(2, tuesday);
                                    alarm.setWeekdaySelected(3, wednesday);
                                    alarm.setWeekdaySelected(4, thursday);
                                    alarm.setWeekdaySelected(5, friday);
                                    alarm.setWeekdaySelected(6, saturday);
                                    alarm.setWeekdaySelected(0, sunday);
                                }
                                refreshSelectedDays();
                                daysSummary();
                                optionAdapter.notifyDataSetChanged();
                            } else if ((alarmTmp != null) && (alarmTmp.repeatType == RepeatType.RepeatSelectDay)) {
                                copyDaysFrom(alarmTmp);
                                refreshSelectedDays();
                                daysSummary();
                                optionAdapter.notifyDataSetChanged();
                            }
                        }
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                });

        subDialog.show();
        dialogOpen = true;
    }

    /**
     * Does nothing while selectedDays is null. Otherwise the list is rebuilt from the alarm's days
     * through daysOf, which also reloads the seven flags from the alarm; each position is then
     * added or removed to agree with its flag, and the list goes to the option adapter, which is
     * redrawn.
     */
    public void refreshSelectedDays() {
        if (selectedDays != null) {
            selectedDays.clear();
            selectedDays = daysOf(alarm);

            if (monday && !selectedDays.contains(0)) {
                selectedDays.add(0);
            } else if (!monday && selectedDays.contains(0)) {
                selectedDays.remove(Integer.valueOf(0));
            }
            if (tuesday && !selectedDays.contains(1)) {
                selectedDays.add(1);
            } else if (!tuesday && selectedDays.contains(1)) {
                selectedDays.remove(Integer.valueOf(1));
            }
            if (wednesday && !selectedDays.contains(2)) {
                selectedDays.add(2);
            } else if (!wednesday && selectedDays.contains(2)) {
                selectedDays.remove(Integer.valueOf(2));
            }
            if (thursday && !selectedDays.contains(3)) {
                selectedDays.add(3);
            } else if (!thursday && selectedDays.contains(3)) {
                selectedDays.remove(Integer.valueOf(3));
            }
            if (friday && !selectedDays.contains(4)) {
                selectedDays.add(4);
            } else if (!friday && selectedDays.contains(4)) {
                selectedDays.remove(Integer.valueOf(4));
            }
            if (saturday && !selectedDays.contains(5)) {
                selectedDays.add(5);
            } else if (!saturday && selectedDays.contains(5)) {
                selectedDays.remove(Integer.valueOf(5));
            }
            if (sunday && !selectedDays.contains(6)) {
                selectedDays.add(6);
            } else if (!sunday && selectedDays.contains(6)) {
                selectedDays.remove(Integer.valueOf(6));
            }

            // The cast holds because daysOf returns an ArrayList.
            optionAdapter.setSelectedPositions((ArrayList<Integer>) selectedDays);
            optionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads only the seven flags from another alarm; daysSummary then writes them into this alarm.
     */
    public void copyDaysFrom(Alarm alarm2) {
        monday = alarm2.isWeekdaySelected(1);
        tuesday = alarm2.isWeekdaySelected(2);
        wednesday = alarm2.isWeekdaySelected(3);
        thursday = alarm2.isWeekdaySelected(4);
        friday = alarm2.isWeekdaySelected(5);
        saturday = alarm2.isWeekdaySelected(6);
        sunday = alarm2.isWeekdaySelected(0);
    }

    /**
     * Sets each flag by whether its day name occurs anywhere in the text, so order and separators
     * do not matter. Every flag is overwritten, not merged with its old value.
     */
    private void parseDays(String s) {
        if (s.contains(getString(R.string.monday_sub_text_screen))) {
            monday = true;
        } else {
            monday = false;
        }
        if (s.contains(getString(R.string.tuesday_sub_text_screen))) {
            tuesday = true;
        } else {
            tuesday = false;
        }
        if (s.contains(getString(R.string.webday_sub_text_screen))) {
            wednesday = true;
        } else {
            wednesday = false;
        }
        if (s.contains(getString(R.string.thursday_sub_text_screen))) {
            thursday = true;
        } else {
            thursday = false;
        }
        if (s.contains(getString(R.string.friday_sub_text_screen))) {
            friday = true;
        } else {
            friday = false;
        }
        if (s.contains(getString(R.string.satday_sub_text_screen))) {
            saturday = true;
        } else {
            saturday = false;
        }
        if (s.contains(getString(R.string.sunday_sub_text_screen))) {
            sunday = true;
        } else {
            sunday = false;
        }
    }

    /**
     * OK copies the last run-time pick into alarm.status and row 7 as minutes with 分;
     * runTimeMinutes is 0 when nothing was picked since the fragment was created.
     */
    protected void showRunTimeDialog() {
        if (subDialog != null)
            subDialog = null;

        subDialog = StoreDialogs.buildDialog(activity, soundDialog,
                R.string.dialog_title_alarm_run_time, getString(R.string.settings),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alarm.status = runTimeMinutes;
                        if (rowItems == null || rowItems.size() == 0) {
                            rowAdapter.clear();
                            loadItems();
                            rowAdapter.addAll(rowItems);
                        }
                        final AlarmItem item = rowItems.get(7);
                        item.setTime(runTimeMinutes + "分");
                        rowAdapter.notifyDataSetChanged();
                        dialogOpen = false;
                        subDialog.dismiss();

                    }

                }, getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                }, new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            switch (keyCode)
                            {
                                case KeyEvent.KEYCODE_BACK:
                                	dialogOpen = false;
                                    dialog.dismiss();
                                    break;

                            }
                        }
                        return true;
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogOpen = false;
                        subDialog.dismiss();

                    }
                });

        subDialog.show();
        dialogOpen = true;
    }

    protected void showSnoozeCountDialog() {
        if (subDialog != null)
            subDialog = null;

        subDialog = StoreDialogs.buildDialog(activity, soundDialog,
                R.string.dialog_title_alarm_snooze_num, getString(R.string.settings),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK stores the count in alarm.snoozeInterval and shows it in row 6; 1000
                        // shows the unlimited label and any other value is shown with 回.
                        alarm.snoozeInterval = snoozeCount;
                        if (rowItems == null || rowItems.size() == 0) {
                            rowAdapter.clear();
                            loadItems();
                            rowAdapter.addAll(rowItems);
                        }
                        final AlarmItem item = rowItems.get(6);
                        if (snoozeCount == 1000) {
                            item.setTime("無制限");
                        } else {
                            item.setTime(snoozeCount + "回");
                        }
                        rowAdapter.notifyDataSetChanged();
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                }, getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                }, new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            switch (keyCode)
                            {
                                case KeyEvent.KEYCODE_BACK:
                                	dialogOpen = false;
                                    dialog.dismiss();
                                    break;

                            }
                        }
                        return true;
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogOpen = false;
                        subDialog.dismiss();

                    }
                });

        subDialog.show();
        dialogOpen = true;
    }

    protected void showSnoozeDistanceDialog() {
        if (subDialog != null)
            subDialog = null;

        subDialog = StoreDialogs.buildDialog(activity, soundDialog,
                R.string.dialog_title_alarm_snooze_dic, getString(R.string.settings),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK stores the interval in alarm.snoozeCount and shows it in row 5 with
                        // 分.
                        alarm.snoozeCount = snoozeMinutes;
                        if (rowItems == null || rowItems.size() == 0) {
                            rowAdapter.clear();
                            loadItems();
                            rowAdapter.addAll(rowItems);
                        }
                        final AlarmItem item = rowItems.get(5);
                        item.setTime(snoozeMinutes + "分");
                        rowAdapter.notifyDataSetChanged();
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                }, getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                }, new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            switch (keyCode)
                            {
                                case KeyEvent.KEYCODE_BACK:
                                	dialogOpen = false;
                                    dialog.dismiss();
                                    break;

                            }
                        }
                        return true;
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                });

        subDialog.show();
        dialogOpen = true;
    }

    /**
     * Writes the seven flags into the alarm's weekdays (0 Sunday to 6 Saturday) and returns them
     * as a comma-joined label, Monday first and Sunday last, empty when no flag is set. Several
     * callers ignore the label and call it only for that write.
     */
    public String daysSummary() {
        int dayCount = 0;
        String summary = "";

        alarm.setWeekdaySelected(0, sunday);
        alarm.setWeekdaySelected(1, monday);
        alarm.setWeekdaySelected(2, tuesday);
        alarm.setWeekdaySelected(3, wednesday);
        alarm.setWeekdaySelected(4, thursday);
        alarm.setWeekdaySelected(5, friday);
        alarm.setWeekdaySelected(6, saturday);

        if (monday) {
            summary += getActivity().getString(R.string.monday_sub_text);
            dayCount++;
        }
        if (tuesday) {
            if (dayCount > 0) {
                summary += "," + getActivity().getString(R.string.tuesday_sub_text_screen);
            } else {
                summary += getActivity().getString(R.string.tuesday_sub_text_screen);
            }
            dayCount++;
        }
        if (wednesday) {
            if (dayCount > 0) {
                summary += "," + getActivity().getString(R.string.webday_sub_text_screen);
            } else {
                summary += getActivity().getString(R.string.webday_sub_text_screen);
            }
            dayCount++;
        }
        if (thursday) {
            if (dayCount > 0) {
                summary += "," + getActivity().getString(R.string.thursday_sub_text_screen);
            } else {
                summary += getActivity().getString(R.string.thursday_sub_text_screen);
            }
            dayCount++;
        }
        if (friday) {
            if (dayCount > 0) {
                summary += "," + getActivity().getString(R.string.friday_sub_text_screen);
            } else {
                summary += getActivity().getString(R.string.friday_sub_text_screen);
            }
            dayCount++;
        }
        if (saturday) {
            if (dayCount > 0) {
                summary += "," + getActivity().getString(R.string.satday_sub_text_screen);
            } else {
                summary += getActivity().getString(R.string.satday_sub_text_screen);
            }
            dayCount++;
        }
        if (sunday) {
            if (dayCount > 0) {
                summary += "," + getActivity().getString(R.string.sunday_sub_text_screen);
            } else {
                summary += getActivity().getString(R.string.sunday_sub_text_screen);
            }
            dayCount++;
        }
        return summary;
    }

    /**
     * Copies the header's time and the message into the alarm and fills the fields that depend on
     * the repeat type. It runs after edits that should take effect and before each save, and
     * always leaves the alarm enabled.
     */
    private void applyFormToAlarm() {
        alarm.minute = headerView.getMinute();
        alarm.hour = headerView.getHour();

        // Title follows the message field, whatever alarm.title held before.
        alarm.title = message;

        if (alarm.repeatType == RepeatType.None) {
            Calendar c = Calendar.getInstance(); // 本日を含む現在の日時を基準とするカレンダー
            int month = c.get(Calendar.MONTH) + 1; // 1月は0で表現されるため1加算する
            int day = c.get(Calendar.DATE);
            int year = c.get(Calendar.YEAR);
            String strDay = day < 10 ? "0" + day : day + "";
            String strMonth = month < 10 ? "0" + month : month + "";
            alarm.date = strDay + "/" + strMonth + "/" + year;
        }

        // Clear the sound path of an inactive alarm that has no track
        if (!alarm.active && (alarm.memo == null || alarm.memo.equals(""))) {
            alarm.label = "";
        }

        // Beginning of month: repeat slots 0 to 9 get 1 to 10, so slot 0 holds 1 and slot 9 holds
        // 10, and dayOfMonth is 0.
        if (alarm.repeatType == RepeatType.RepeateBeginMonth) {
            for (int i = 0; i < 10; i++) {
                alarm.setRepeatValue(i, i + 1);
            }
            alarm.dayOfMonth = 0;
        } else {
            // End of month: dayOfMonth is the current month's length minus 10, so 31 gives 21, 30
            // gives 20 and 28 gives 18.
            if (alarm.repeatType == RepeatType.RepeateEndMonth) {
                Calendar c = Calendar.getInstance(); // 本日を含む現在の日時を基準とするカレンダー
                int lastDateInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                lastDateInMonth = lastDateInMonth - 10;
                alarm.dayOfMonth = lastDateInMonth;
            }
        }
        alarm.enabled = true;
    }

    /**
     * Picks the labels for a setting, builds the radio adapter with the current value selected and
     * wraps it in the SoundDialogView that the next show method displays. A setting not listed
     * keeps the previous options array.
     */
    public void prepareAdapter(AlarmSetting setting) {

        if (setting == AlarmSetting.SnoozeDic) {
            options = getResources().getStringArray(R.array.snooze_distance);
        } else if (setting == AlarmSetting.SnoozeNumber) {
            options = getResources().getStringArray(R.array.snooze_number);
        } else if (setting == AlarmSetting.AlarmRunTime) {
            options = getResources().getStringArray(R.array.runtime_distance);
        } else if (setting == AlarmSetting.Repeat) {
            options = getResources().getStringArray(R.array.total_repeat);
        } else if (setting == AlarmSetting.RepeatTotalEveryDay) {
            options = getResources().getStringArray(R.array.total_repeat_everyday);
        }
        optionAdapter = new RadioSoundAdapter(getActivity(), R.layout.adapter_setting_alarm_sound,
                options, this, setting, alarm);
        optionAdapter.setSelectedPosition(findSelectedIndex(options, setting));
        if (setting == AlarmSetting.RepeatTotalEveryDay) {
            // The day dialog selects several rows at once; daysOf supplies them and at the same
            // time loads the flags from the alarm.
            optionAdapter.setSelectedPositions(daysOf(alarm));
        }
		soundDialog = new SoundDialogView(getActivity(), optionAdapter, this);
    }

    /**
     * Returns the index of the option whose value equals the alarm's current one, or 0 when none
     * matches. Numeric labels are compared by their leading number: with options "1分" and "5分", a
     * status of 5 gives 1.
     */
    public int findSelectedIndex(String[] options, AlarmSetting settings) {
        for (int i = 0; i < options.length; i++) {
            if (settings == AlarmSetting.SnoozeNumber) {
                int sValueSnooze = 1000;
                // The unlimited label counts as 1000, matching the stored sentinel.
                if (!options[i].equals("無制限")) {
                    sValueSnooze = Integer.parseInt(options[i].substring(0, options[i].indexOf("回")).trim());
                }
                if (alarm.snoozeInterval == sValueSnooze) {
                    return i;
                }
            } else if (settings == AlarmSetting.AlarmRunTime) {
                int sValueRunTime = Integer.parseInt(options[i].substring(0, options[i].indexOf("分")).trim());
                if (alarm.status == sValueRunTime) {
                    return i;
                }
            } else if (settings == AlarmSetting.SnoozeDic) {
                int sValueDic = Integer.parseInt(options[i].substring(0, options[i].indexOf("分")).trim());
                if (alarm.snoozeCount == sValueDic) {
                    return i;
                }
            } else if (settings == AlarmSetting.Repeat) {
                String repeatLabel = repeatLabel(alarm.repeatType);
                if (repeatLabel.equals(options[i])) {
                    repeatText = repeatLabel;
                    return i;
                }
            } else if (settings == AlarmSetting.RepeatTotalEveryDay) {
                String repeatLabel = repeatLabel(alarm.repeatType);
                if (repeatLabel.equals(options[i])) {
                    repeatText = repeatLabel;
                    return -1;
                }

            }
        }
        return 0;
    }

    /**
     * For a known id, all scheduled alarms are cancelled, and the record is deleted and the rest
     * rescheduled only when it exists. The alarm term under alarmId is removed whether or not the
     * id was known, and the dialog then closes through returnToList.
     */
    private void deleteAlarm() {
        if (alarmId != -1) {
            AlarmManagerHelper.cancelAllAlarms(getActivity());
            if (alarmStore.getAlarm(alarmId) != null) {
                alarmStore.deleteAlarm(alarmId);
                AlarmManagerHelper.scheduleAllAlarms(getActivity(), false, false);
            }

        }
        if (alarmStore.getAlarmTerm(alarmId) != null) {
            alarmStore.deleteAlarmTerm(alarmId);
        }
        returnToList();
    }

    protected void showTimePickerDialog() {

        final LayoutInflater mInflater = LayoutInflater.from(getActivity());
        final View datepickerView = mInflater.inflate(R.layout.detail_alarm_timepicker_dialog_layout,
                null);

        final TimePicker timePicker = (TimePicker) datepickerView.findViewById(R.id.alarm_timePicker);
		// The 24-hour picker starts at the current time of day, not the alarm's time.
		timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(Calendar.getInstance().get(Calendar.MINUTE));
        if (subDialog != null)
            subDialog = null;

        subDialog = StoreDialogs.buildDialog(activity, datepickerView,
                R.string.dialog_title_alarm_time, getString(R.string.settings),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pick goes to hour and minute and to the header; applyFormToAlarm
                        // then reads it back from the header into the alarm.
                        hour = timePicker.getCurrentHour();
                        minute = timePicker.getCurrentMinute();
                        headerView.setTime(hour, minute);
                        applyFormToAlarm();
                        dialogOpen = false;
                        subDialog.dismiss();

                    }
                }, getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                }, new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Events other than key down are reported handled. Back on key down closes
                        // the picker only while it is marked open and showing, and is reported
                        // unhandled.
                        boolean result = false;
                        if (event.getAction() != KeyEvent.ACTION_DOWN)
                            return true;
                        
                        switch (keyCode)
                        {
                        case KeyEvent.KEYCODE_BACK:
                        	Log.e("TAG", "BACK dialog " + dialogOpen);
                            if (dialogOpen && subDialog.isShowing()) {
                                dialogOpen = false;
                                subDialog.dismiss();
                            }
                            break;
                    
                        }
                        return result;
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogOpen = false;
                        subDialog.dismiss();
                    }
                });

        subDialog.show();
        dialogOpen = true;

    }

    /**
     * Returns the alarm's selected days as adapter positions, Monday 0 to Sunday 6, and overwrites
     * the seven flags with that alarm's days. Monday and Sunday set give [0, 6]; no day set gives
     * an empty list.
     */
    public ArrayList<Integer> daysOf(Alarm alarm) {
        ArrayList<Integer> days = new ArrayList<Integer>();
        monday = alarm.isWeekdaySelected(1);
        tuesday = alarm.isWeekdaySelected(2);
        wednesday = alarm.isWeekdaySelected(3);
        thursday = alarm.isWeekdaySelected(4);
        friday = alarm.isWeekdaySelected(5);
        saturday = alarm.isWeekdaySelected(6);
        sunday = alarm.isWeekdaySelected(0);
        if (monday)
            days.add(0);
        if (tuesday)
            days.add(1);
        if (wednesday)
            days.add(2);
        if (thursday)
            days.add(3);
        if (friday)
            days.add(4);
        if (saturday)
            days.add(5);
        if (sunday)
            days.add(6);
        return days;
    }
}
