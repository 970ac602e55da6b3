/*
 * Holds one alarm's settings as public fields, and turns a stored "hour:minute" time and a numeric
 * sound-type code into repeat settings before the alarm is saved and scheduled. The constructor
 * fills in defaults: the current hour and minute, -1 for ids and indexes, and status 1.
 * scheduleAll passes each alarm to applyAlarm. applyAlarm parses the time, sets the repeat mode,
 * repeat type, weekday flags and repeat values for the code, then calls save. save merges the
 * alarm with any stored row that has the same alarmId, and AlarmManagerHelper schedules the alarm
 * when it is enabled after that merge.
 */
package jp.alvono.android.store.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;

public class Alarm {

    private static final String TAG = Alarm.class.getSimpleName();

    /**
     * Starts at -1. save returns a row id but does not write it into this field.
     */
    public long rowId = -1;
    public int alarmId;
    public String title;
    public int hour;
    public int minute;
    public int alarmIndex;
    public int rowIndex;
    public int positionIndex;
    public int requestCode;
    public int repeatMode;
    public int snoozeCount;
    /**
     * Defaults to 8. save replaces it with the stored value when a row for this alarmId already
     * exists.
     */
    public int duration = 8;
    public int priority;
    public int status;
    public int snoozeInterval;
    public boolean repeating;
    public boolean saved = false;
    public boolean vibrate;
    public boolean enabled;
    public int volumeLevel;

    public String name;
    public String message;
    public String time;
    public String date;
    public String repeatDays;
    public String soundTitle = "";
    public String label = "";
    public boolean deleted;
    public boolean modified;
    public boolean skipped;
    public String description = "";
    public String memo = "";
    public int soundType;

    public boolean silent = false;
    public boolean active = true;
    public int dayOfMonth;

    /**
     * Seven day flags indexed Sunday first: 0 is Sunday, 1 is Monday and 6 is Saturday.
     * getRepeatDaysText and setRepeatDay both follow this order, and the array is reached only
     * through setWeekdaySelected and isWeekdaySelected.
     */
    private boolean[] weekdaySelected = new boolean[7];

    public Uri soundUri;

    /**
     * Ten slots. Sound-type code 4 fills all of them with 1 to 10. Code 6 fills them from the
     * front with sorted days, and slots it does not reach keep their earlier values, which are 0
     * if never set.
     */
    public int[] repeatValues = new int[10];

    public RepeatType repeatType;

    public boolean snoozeEnabled;

    public boolean alarmFlavor;
    public boolean nameDefault;
    public boolean nameIsRepeatTypeTerm;
    public int songPos;
    public int repeatPos;
    public int repeatCurrent;
    public String repeatTotal;
    public String note;
    public boolean temporary;
    public boolean soundLibraryOpened;
    public boolean ringing;

    /**
     * Hour and minute start from the device clock, and applyAlarm later overwrites them from the
     * time string. The value -1 marks an alarm id, request code or index that has not been
     * assigned yet.
     */
    public Alarm()
    {
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        alarmId = -1;
        requestCode = -1;
        soundTitle = "";
        saved = false;
        status = 1;
        label = "";
        priority = 0;
        title = "";
        deleted = false;
        modified = false;
        skipped = false;
        description = "";
        memo = "";
        active = true;
        alarmIndex = -1;
        rowIndex = -1;
        positionIndex = -1;
    }

    // index is 0 based.
    public void setWeekdaySelected(int index, boolean val)
    {
        // The index must be 0 to 6. Any other value throws ArrayIndexOutOfBoundsException.
        weekdaySelected[index] = val;
    }

    public boolean isWeekdaySelected(int index)
    {
        return weekdaySelected[index];
    }

    // index is 0 based.
    public void setRepeatValue(int index, int val)
    {
        // The index must be 0 to 9, matching the ten slots of repeatValues.
        repeatValues[index] = val;
    }

    public int getRepeatValue(int index)
    {
        return repeatValues[index];
    }

    /**
     * Always 10, the array length, not the number of slots that have been set.
     */
    public int getRepeatValueCount() { return repeatValues.length; }

    /**
     * Builds a comma-separated list of selected day labels, with no space after each comma, from
     * Monday through Saturday and Sunday last. count records whether a label is already present,
     * so a comma is only added before later entries. Example: Wednesday and Sunday selected gives
     * the Wednesday label, a comma, then the Sunday label. It returns an empty string when no day
     * is selected.
     */
    public String getRepeatDaysText(final Context context) {
        String totalText = "";
        boolean monSoundThumb = false;
        boolean tueSoundThumb = false;
        boolean wenSoundThumb = false;
        boolean thuSoundThumb = false;
        boolean friSoundThumb = false;
        boolean saturSoundThumb = false;
        boolean sunSoundThumb = false;
        int count = 0;

        // Flags 1 to 6 are Monday to Saturday, and flag 0 is Sunday, which is read here but
        // written last in the text.
        monSoundThumb = isWeekdaySelected(1);
        tueSoundThumb = isWeekdaySelected(2);
        wenSoundThumb = isWeekdaySelected(3);
        thuSoundThumb = isWeekdaySelected(4);
        friSoundThumb = isWeekdaySelected(5);
        saturSoundThumb = isWeekdaySelected(6);
        sunSoundThumb = isWeekdaySelected(0);

        if (monSoundThumb) {
            count += 1;
            totalText += context.getString(R.string.monday_sub_text);
        }

        if (tueSoundThumb) {
            if (count > 0) {
                totalText = totalText
                    + ","
                    + context.getString(R.string.tuesday_sub_text_screen);
            } else {
                totalText += context.getString(R.string.tuesday_sub_text_screen);
            }
            count += 1;
        }

        if (wenSoundThumb) {
            if (count > 0) {
                totalText = totalText
                    + ","
                    + context.getString(R.string.webday_sub_text_screen);
            } else {
                totalText += context.getString(R.string.webday_sub_text_screen);
            }
            count += 1;
        }

        if (thuSoundThumb) {
            if (count > 0) {
                totalText = totalText
                    + ","
                    + context.getString(R.string.thursday_sub_text_screen);
            } else {
                totalText += context.getString(R.string.thursday_sub_text_screen);
            }
            count += 1;
        }
        if (friSoundThumb) {
            if (count > 0) {
                totalText = totalText
                    + ","
                    + context.getString(R.string.friday_sub_text_screen);
            } else {
                totalText += context.getString(R.string.friday_sub_text_screen);
            }
            count += 1;
        }
        if (saturSoundThumb) {
            if (count > 0) {
                totalText = totalText
                    + ","
                    + context.getString(R.string.satday_sub_text_screen);
            } else {
                totalText += context.getString(R.string.satday_sub_text_screen);
            }
            count += 1;
        }

        if (sunSoundThumb) {
            if (count > 0) {
                totalText = totalText
                    + ","
                    + context.getString(R.string.sunday_sub_text_screen);
            } else {
                totalText += context.getString(R.string.sunday_sub_text_screen);
            }
            count += 1;
        }

        return totalText;
    }

    /**
     * Gets the alarm id.
     *
     * @return the alarm id
     */
    public int getAlarmId() {
        return alarmId;
    }

    /**
     * Sets the alarm id.
     *
     * @param id
     *            the new alarm id
     */
    public void setAlarmId(int id) {
        this.alarmId = id;
    }

    /**
     * Sets the title.
     *
     * @param title
     *            the new title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets the time.
     *
     * @return the time
     */
    public String getTime() {
        return time;
    }

    /**
     * Sets the time.
     *
     * @param time
     *            the new time
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Gets the repeat days.
     *
     * @return the repeat days
     */
    public String getRepeatDays() {

        return repeatDays;
    }

    /**
     * Sets the repeat days.
     *
     * @param repeatDays
     *            the new repeat days
     */
    public void setRepeatDays(String repeatDays) {
        this.repeatDays = repeatDays;
    }

    /**
     * Gets the sound title.
     *
     * @return the sound title
     */
    public String getSoundTitle() {
        return soundTitle;
    }

    /**
     * Sets the sound title.
     *
     * @param soundTitle
     *            the new sound title
     */
    public void setSoundTitle(String soundTitle) {
        this.soundTitle = soundTitle;
    }

    public int getSoundType() {
        return soundType;
    }

    public void setSoundType(int soundType) {
        this.soundType = soundType;
    }

    /**
     * Sends every alarm in the list through applyAlarm with no calendar. A null list only opens
     * and closes the database helper.
     */
    public void scheduleAll(List<Alarm> listAlarm, Context context) {
        AlarmDatabaseHelper db = AlarmDatabaseHelper.getInstance(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String soundUriStr = pref.getString("key_alarm_default_sound", "");
        if (listAlarm != null) {
            for (Alarm alarm : listAlarm) {
                applyAlarm(context, alarm, null);
            }
        }
        db.close();
    }

    /**
     * Requires time to hold two integers separated by a colon. A missing colon throws
     * ArrayIndexOutOfBoundsException, and text that is not a number throws NumberFormatException.
     */
    private void applyAlarm(Context context, Alarm alarm, Calendar calendar) {
        if (calendar == null) {
            String[] splits = alarm.getTime().split(":");
            final Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splits[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(splits[1]));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // Example: "07:30" gives hour 7 and minute 30, replacing the clock values set by the
        // constructor.
        String[] splits = alarm.getTime().split(":");
        alarm.hour = Integer.parseInt(splits[0]);
        alarm.minute = Integer.parseInt(splits[1]);

        int soundType = alarm.getSoundType();
        int[] iday;
        alarm.setRepeatDays(alarm.getRepeatDays());

        // Codes 0 to 6 each pick a repeat rule. Any other code leaves the repeat fields as they
        // are and goes straight on to saving.
        switch (soundType) {
            case 0:
                // Stores today as day/month/year. Calendar.MONTH counts from 0, hence the +1, and
                // day and month below 10 are zero-padded, so day 5 becomes "05".
                final Calendar c = Calendar.getInstance();
                int month = c.get(Calendar.MONTH) + 1;
                int day = c.get(Calendar.DAY_OF_MONTH);
                int year = c.get(Calendar.YEAR);

                String strDay = "";
                String strMonth = "";
                if (day < 10) {
                    strDay = "0" + day;
                } else {
                    strDay = day + "";
                }

                if (month < 10) {
                    strMonth = "0" + month;
                } else {
                    strMonth = month + "";
                }

                alarm.date = strDay + "/" + strMonth + "/" + year;
                alarm.repeatMode = 0;
                alarm.repeatType = RepeatType.Repeat4Day;
                break;

            case 1:
                alarm.repeatMode = 0;
                alarm.repeatType = RepeatType.RepeatEveryDay;
                break;

            // repeatDays must be comma-separated day numbers where Sunday is 1. For example, "2,4"
            // marks Monday and Wednesday. The first entry is also copied into dayOfMonth. Empty
            // entries or spaces make parseInt throw, and earlier flags are kept because none are
            // cleared.
            case 2: {
                alarm.repeatType = RepeatType.RepeatSelectDay;
                alarm.repeatMode = 1;
                alarm.repeating = true;

                String daySplits[] = alarm.getRepeatDays().split(",");
                iday = new int[daySplits.length];

                for (int i = 0; i < daySplits.length; i++) {
                    iday[i] = Integer.parseInt(daySplits[i]);
                    if (i == 0) {
                        alarm.dayOfMonth = Integer.parseInt(daySplits[i]);
                    }
                }
                for (int currentDay : iday) {
                    setRepeatDay(currentDay, alarm);
                }
            }
            break;

            case 3:
                // Monday to Friday (weekday indexes are 0 based, Sunday first)
                alarm.repeatMode = 0;
                alarm.repeating = true;
                alarm.setWeekdaySelected(1, true);
                alarm.setWeekdaySelected(2, true);
                alarm.setWeekdaySelected(3, true);
                alarm.setWeekdaySelected(4, true);
                alarm.setWeekdaySelected(5, true);
                alarm.repeatType = RepeatType.RepeateHaflWeek;
                break;

            case 4:
                // Fills all ten repeat slots with 1 to 10 and sets dayOfMonth to 0.
                for (int i = 0; i < 10; i++) {
                    alarm.setRepeatValue(i, i + 1);
                }
                alarm.repeatMode = 2;
                alarm.repeatType = RepeatType.RepeateBeginMonth;
                alarm.dayOfMonth = 0;
                break;

            case 5:
                final Calendar cale = Calendar.getInstance();
                // Takes the number of days in the current month minus 10. A 31-day month gives 21,
                // and a 28-day month gives 18.
                alarm.dayOfMonth = cale.getActualMaximum(Calendar.DAY_OF_MONTH) - 10;
                alarm.repeatMode = 2;
                alarm.repeatType = RepeatType.RepeateEndMonth;
                break;

            case 6:
                alarm.repeatMode = 2;
                alarm.repeatType = RepeatType.RepeatEveryMonth;

                // Parses repeatDays, sorts it and writes it into the first slots. For example,
                // "15,1,10" becomes 1, 10, 15 in slots 0 to 2. More than ten entries throws when
                // slot 10 is reached.
                String tempValues = alarm.getRepeatDays();
                String[] values = tempValues.split(",");
                int[] intValues = new int[values.length];
                for (int i = 0; i < values.length; i++) {
                    intValues[i] = Integer.parseInt(values[i]);
                }

                Arrays.sort(intValues);

                for (int i = 0; i < intValues.length; i++) {
                    alarm.setRepeatValue(i, intValues[i]);
                }
                break;
        }

        // Status is forced to 1 before saving. If a stored row exists, save then replaces enabled
        // and status with the stored values, so the check at the scheduling step uses the stored
        // enabled flag.
        if (alarm.enabled) {
            alarm.status = 1;
        }
        save(alarm, context);

        if (alarm.enabled) {
            AlarmManagerHelper.scheduleRankingNextOccurrence(context, alarm, true);
        }
    }

    // day is 1 based (Sunday = 1), the weekday index is 0 based.
    private void setRepeatDay(int day, Alarm alarm) {
        switch (day) {
            case 1:
                alarm.setWeekdaySelected(0, true);
                break;
            case 2:
                alarm.setWeekdaySelected(1, true);
                break;
            case 3:
                alarm.setWeekdaySelected(2, true);
                break;
            case 4:
                alarm.setWeekdaySelected(3, true);
                break;
            case 5:
                alarm.setWeekdaySelected(4, true);
                break;
            case 6:
                alarm.setWeekdaySelected(5, true);
                break;
            case 7:
                alarm.setWeekdaySelected(6, true);
                break;
        }
    }

    /**
     * Looks up the stored alarm with the same alarmId. If there is none, the alarm is inserted.
     * Otherwise the stored enabled, priority, description, memo, label, status, duration, date,
     * active and silent values overwrite the ones in the alarm before the update. Stored hour and
     * minute win only when the stored row is marked modified.
     */
    public long save(Alarm alarm, Context context) {
        long rowId;
        AlarmDatabaseHelper alarmDB = AlarmDatabaseHelper.getInstance(context);
        Alarm alarmFlavor = alarmDB.getAlarmFlavor(alarm.alarmId);
        if (alarmFlavor == null) {
            rowId = alarmDB.insertAlarm(alarm);
        } else {
            if (alarmFlavor.modified) {
                alarm.minute = alarmFlavor.minute;
                alarm.hour = alarmFlavor.hour;
                alarm.modified = alarmFlavor.modified;
            }
            alarm.enabled = alarmFlavor.enabled;
            alarm.priority = alarmFlavor.priority;
            alarm.description = alarmFlavor.description;
            alarm.memo = alarmFlavor.memo;
            alarm.label = alarmFlavor.label;
            alarm.status = alarmFlavor.status;
            alarm.duration = alarmFlavor.duration;
            alarm.date = alarmFlavor.date;
            alarm.active = alarmFlavor.active;
            alarm.silent = alarmFlavor.silent;
            alarm.status = alarmFlavor.status;
            alarmDB.close();
            rowId = alarmDB.updateAlarmFlavor(alarm);
        }
        return rowId;

    }

    /**
     * Uses the same lookup as save, but inserts or updates the alarm exactly as given, without
     * copying any stored values into it.
     */
    public long saveOrUpdate(Alarm alarm, Context context) {
        long rowId;
        AlarmDatabaseHelper alarmDB = AlarmDatabaseHelper.getInstance(context);
        Alarm alarmFlavor = alarmDB.getAlarmFlavor(alarm.alarmId);
        if (alarmFlavor == null) {
            rowId = alarmDB.insertAlarm(alarm);
        } else {
            alarmDB.close();
            rowId = alarmDB.updateAlarmFlavor(alarm);
        }
        return rowId;
    }
}
