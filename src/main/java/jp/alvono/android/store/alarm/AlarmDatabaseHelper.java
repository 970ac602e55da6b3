/*
 * Stores Alarm objects in a SQLite database with two tables of almost the same shape. The alarm
 * table holds plain alarms, marked by an alarm_flavor_id of -1, and flavor rows grouped by
 * alarm_flavor_id and sorted by alarm_flavor_order. The alarm_term table has the same data in
 * columns with a _term suffix. Each table has two private converters, one from a Cursor row to an
 * Alarm and one from an Alarm to ContentValues, and every public insert, update, get and delete
 * uses them. Weekdays and repeat values are saved as comma-terminated strings and split again on
 * read, and all public access goes through one synchronized helper from getInstance.
 */
package jp.alvono.android.store.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.util.RepeatUtil;

/**
 * SQLiteOpenHelper opens alarmclock.db on the first getReadableDatabase or getWritableDatabase
 * call, and runs onCreate or onUpgrade at that point.
 */
public class AlarmDatabaseHelper extends SQLiteOpenHelper {

    public AlarmDatabaseHelper(Context context) {
        // Schema version 6: a file with a lower version goes through onUpgrade on first open.
        super(context, "alarmclock.db", null, 6);
    }

    /**
     * Runs when the database file does not exist yet, or from onUpgrade after both tables are
     * dropped. In alarm, _id is the autoincrement key and the rowid. alarm_id holds Alarm.rowId
     * and is the column that updateAlarm, getAlarm and deleteAlarm match on, but the schema does
     * not require it to be unique.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 目覚ましマスター.
        db.execSQL("CREATE TABLE alarm ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT," + "hour INTEGER," + "alarm_id INTEGER,"
                + "minute INTEGER," + "days TEXT," + "weekly BOOLEAN,"
                + "tone TEXT," + "alarm_url TEXT," + "snooze BOOLEAN,"
                + "is_recommend BOOLEAN," + "is_manner_mode BOOLEAN,"
                + "sound_random BOOLEAN,"  + "is_alarm_flavor BOOLEAN,"
                + "is_alarm_ranking_user_edit BOOLEAN,"
                + "is_alarm_name_is_repeat_type_term BOOLEAN,"
                + "is_alarm_name_default BOOLEAN,"
                + "snooze_dic INTEGER," + "alarm_flavor_id INTEGER,"
                + "alarm_flavor_order INTEGER," + "alarm_flavor_button_text TEXT,"
                + "snooze_num INTEGER," + "run_time INTEGER," + "song_pos INTEGER,"
                + "is_alarm_ranking_type_setting INTEGER,"
                + "song_title TEXT," + "alarm_flavor_time TEXT,"
                + "repeat_total TEXT," + "is_alarm_snooze_date_current TEXT,"
                + "alarm_flavor_repeat_detail TEXT,"
                + "repeat_pos INTEGER," + "month TEXT," + "song_track_id TEXT,"
                + "repeat_typel INTEGER," + "repeat_current INTEGER,"
                + "is_current_volume INTEGER," + "is_alarm_snooze_hour INTEGER,"
                + "is_alarm_snooze_minute INTEGER," + "is_alarm_number_done INTEGER,"  +"alarm_current_date TEXT,"
                + "enabled BOOLEAN" + " )");

        // alarm_id_term is the INTEGER PRIMARY KEY, so it is also the SQLite rowid, and two term
        // rows cannot share one value. This table has no snooze hour, snooze minute, number-done
        // or snooze-date columns.
        db.execSQL("CREATE TABLE alarm_term ("
                + "alarm_id_term INTEGER PRIMARY KEY ,"
                + "name_term TEXT," + "hour_term INTEGER,"
                + "minute_term INTEGER," + "days_term TEXT,"
                + "weekly_term BOOLEAN," + "tone_term TEXT,"
                + "alarm_url_term TEXT," + "snooze_term BOOLEAN,"
                + "is_recommend_term BOOLEAN," + "is_manner_mode_term BOOLEAN,"
                + "sound_random_term BOOLEAN," + "is_alarm_flavor_term BOOLEAN,"
                + "is_alarm_ranking_user_edit_term BOOLEAN,"
                + "is_alarm_name_is_repeat_type_term_term BOOLEAN,"
                + "is_alarm_name_default_term BOOLEAN,"
                + "alarm_flavor_id_term INTEGER,"
                + "alarm_flavor_order_term INTEGER,"
                + "alarm_flavor_button_text_term TEXT,"
                + "snooze_dic_term INTEGER,"
                + "is_alarm_ranking_type_setting_term INTEGER,"
                + "snooze_num_term INTEGER," + "run_time_term INTEGER,"
                + "song_pos_term INTEGER," + "song_title_term TEXT,"
                + "alarm_flavor_repeat_detail_term TEXT,"
                + "repeat_total_term TEXT," + "repeat_pos_term INTEGER,"
                + "month_term TEXT," + "song_track_id_term TEXT,"
                + "repeat_typel_term INTEGER," + "repeat_current_term INTEGER,"
                + "is_current_volume_term INTEGER," + "alarm_current_date_term TEXT," + "alarm_flavor_time_term TEXT,"
                + "enabled_term BOOLEAN" + " )");
    }

    /**
     * Any version increase discards every stored alarm and term row. Nothing is migrated; onCreate
     * rebuilds both tables empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS alarm");
        db.execSQL("DROP TABLE IF EXISTS alarm_term");
        onCreate(db);
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved it onto an alarm row.
     * Column names and field names often differ: snooze feeds vibrate, sound_random feeds active
     * and run_time feeds status. Any change here must be matched in alarmToValues, which writes
     * the same pairs. Columns are found by name, so their order in the SELECT does not matter.
     */
    private Alarm cursorToAlarm(Cursor cursor) {
        Alarm alarm = new Alarm();

        alarm.rowId = cursor.getLong(cursor.getColumnIndex("alarm_id"));
        alarm.title = cursor.getString(cursor.getColumnIndex("name"));
        alarm.hour = cursor.getInt(cursor.getColumnIndex("hour"));
        alarm.repeatMode = cursor.getInt(cursor.getColumnIndex("is_alarm_ranking_type_setting"));
        alarm.minute = cursor.getInt(cursor.getColumnIndex("minute"));
        alarm.alarmId = cursor.getInt(cursor.getColumnIndex("alarm_flavor_id"));
        alarm.priority = cursor.getInt(cursor.getColumnIndex("alarm_flavor_order"));
        // An empty text value becomes null here. A SQL NULL also gives null, because getString
        // returns null and the equals test fails. For example, an alarm_flavor_button_text of ""
        // gives a null soundTitle.
        alarm.soundTitle = ("".equals(cursor.getString(cursor.getColumnIndex("alarm_flavor_button_text"))))?null:cursor.getString(cursor.getColumnIndex("alarm_flavor_button_text"));

        // SQLite keeps BOOLEAN as an integer, so any non-zero value reads as true.
        alarm.repeating = cursor.getInt(cursor.getColumnIndex("weekly")) != 0;
        // alarmToValues writes "" when soundUri is null, so this check restores null instead of
        // parsing an empty Uri.
        alarm.soundUri = ("".equals(cursor.getString(cursor.getColumnIndex("tone"))))?null:Uri.parse(cursor.getString(cursor.getColumnIndex("tone")));
        alarm.enabled = cursor.getInt(cursor.getColumnIndex("enabled")) != 0;
        alarm.alarmFlavor = cursor.getInt(cursor.getColumnIndex("is_alarm_flavor")) != 0;
        alarm.vibrate = cursor.getInt(cursor.getColumnIndex("snooze")) != 0;
        alarm.nameDefault = cursor.getInt(cursor.getColumnIndex("is_alarm_name_default")) != 0;
        alarm.modified = cursor.getInt(cursor.getColumnIndex("is_alarm_ranking_user_edit")) != 0;
        alarm.nameIsRepeatTypeTerm = cursor.getInt(cursor.getColumnIndex("is_alarm_name_is_repeat_type_term")) != 0;
        alarm.silent = cursor.getInt(cursor.getColumnIndex("is_manner_mode")) != 0;
        alarm.active = cursor.getInt(cursor.getColumnIndex("sound_random")) != 0;


        alarm.label = ("".equals(cursor.getString(cursor.getColumnIndex("alarm_url"))))?null:cursor.getString(cursor.getColumnIndex("alarm_url"));
        alarm.memo = ("".equals(cursor.getString(cursor.getColumnIndex("song_track_id"))))?null:cursor.getString(cursor.getColumnIndex("song_track_id"));

        // This column and the text columns up to alarm_flavor_time are read as they are, with no
        // empty-to-null step, so a stored "" stays an empty string.
        alarm.date = cursor.getString(cursor.getColumnIndex("alarm_current_date"));

        alarm.name = cursor.getString(cursor.getColumnIndex("is_alarm_snooze_date_current"));

        alarm.repeatDays = cursor.getString(cursor.getColumnIndex("alarm_flavor_repeat_detail"));
        alarm.time = cursor.getString(cursor.getColumnIndex("alarm_flavor_time"));

        alarm.snoozeCount = cursor.getInt(cursor.getColumnIndex("snooze_dic"));

        alarm.duration = cursor.getInt(cursor.getColumnIndex("is_current_volume"));
        alarm.repeatCurrent = cursor.getInt(cursor.getColumnIndex("repeat_current"));


        alarm.alarmIndex = cursor.getInt(cursor.getColumnIndex("is_alarm_snooze_hour"));

        alarm.rowIndex = cursor.getInt(cursor.getColumnIndex("is_alarm_snooze_minute"));

        alarm.positionIndex = cursor.getInt(cursor.getColumnIndex("is_alarm_number_done"));

        alarm.snoozeInterval = cursor.getInt(cursor.getColumnIndex("snooze_num"));
        alarm.status = cursor.getInt(cursor.getColumnIndex("run_time"));
        alarm.songPos = cursor.getInt(cursor.getColumnIndex("song_pos"));
        alarm.repeatPos = cursor.getInt(cursor.getColumnIndex("repeat_pos"));

        alarm.description = ("".equals(cursor.getString(cursor.getColumnIndex("song_title"))))?null:cursor.getString(cursor.getColumnIndex("song_title"));
        alarm.repeatTotal = ("".equals(cursor.getString(cursor.getColumnIndex("repeat_total"))))?null:cursor.getString(cursor.getColumnIndex("repeat_total"));

        // repeat_typel is written only when repeatType is non-null. After an update with a null
        // repeatType, this column still holds the value from an earlier write.
        alarm.repeatType = RepeatUtil.fromValue(cursor.getInt(cursor.getColumnIndex("repeat_typel")));

        // Rows written by alarmToValues always have seven entries here, such as
        // "true,false,false,false,false,false,false,". split drops the trailing empty part, which
        // leaves seven tokens. A NULL days column would throw at this call.
        String[] days = cursor.getString(cursor.getColumnIndex("days"))
                .split(",");
        for (int i = 0; i < days.length; i++) {
            // Only the exact text false clears a weekday. Any other token, including true, selects
            // it.
            alarm.setWeekdaySelected(i, !days[i].equals("false"));
        }

        // month holds one integer per entry, each followed by a comma. For example, months 1, 5
        // and 12 are stored as "1,5,12,", which splits to three parts. Each non-empty part must
        // parse as an int.
        String[] months = cursor.getString(
                cursor.getColumnIndex("month")).split(",");
        // j follows the token position, so an empty token leaves its slot unset and does not shift
        // the values after it.
        for (int j = 0; j < months.length; j++) {
            if (!months[j].isEmpty()) {
                alarm.setRepeatValue(j,Integer.parseInt(months[j]));
            }
        }
        return alarm;
    }

    /**
     * Does the same as cursorToAlarm for alarm_term, pairing each _term column with the same Alarm
     * field. The table has no columns for alarmIndex, rowIndex, positionIndex and name, so those
     * fields stay as new Alarm() sets them.
     */
    private Alarm cursorToAlarmTerm(Cursor cursor) {
        Alarm alarmTerm = new Alarm();
        // rowId comes from the primary key, so it equals the value insertAlarmTerm returned for
        // this row.
        alarmTerm.rowId = cursor.getLong(cursor.getColumnIndex("alarm_id_term"));
        alarmTerm.title = cursor.getString(cursor.getColumnIndex("name_term"));
        alarmTerm.hour = cursor.getInt(cursor.getColumnIndex("hour_term"));
        alarmTerm.repeatMode = cursor.getInt(cursor.getColumnIndex("is_alarm_ranking_type_setting_term"));
        alarmTerm.minute = cursor.getInt(cursor.getColumnIndex("minute_term"));
        alarmTerm.repeating = cursor.getInt(cursor.getColumnIndex("weekly_term")) != 0;
        alarmTerm.soundUri = ("".equals(cursor.getString(cursor.getColumnIndex("tone_term"))))?null:Uri.parse(cursor.getString(cursor.getColumnIndex("tone_term")));
        alarmTerm.enabled = cursor.getInt(cursor.getColumnIndex("enabled_term")) != 0;

        alarmTerm.repeatDays = cursor.getString(cursor.getColumnIndex("alarm_flavor_repeat_detail_term"));
        alarmTerm.alarmId = cursor.getInt(cursor.getColumnIndex("alarm_flavor_id_term"));
        alarmTerm.priority = cursor.getInt(cursor.getColumnIndex("alarm_flavor_order_term"));
        alarmTerm.soundTitle = ("".equals(cursor.getString(cursor.getColumnIndex("alarm_flavor_button_text_term"))))?null:cursor.getString(cursor.getColumnIndex("alarm_flavor_button_text_term"));

        alarmTerm.vibrate = cursor.getInt(cursor.getColumnIndex("snooze_term")) != 0;
        alarmTerm.modified = cursor.getInt(cursor.getColumnIndex("is_alarm_ranking_user_edit_term")) != 0;
        alarmTerm.nameIsRepeatTypeTerm = cursor.getInt(cursor.getColumnIndex("is_alarm_name_is_repeat_type_term_term")) != 0;
        alarmTerm.nameDefault = cursor.getInt(cursor.getColumnIndex("is_alarm_name_default_term")) != 0;
        alarmTerm.alarmFlavor = cursor.getInt(cursor.getColumnIndex("is_alarm_flavor_term")) != 0;
        alarmTerm.silent = cursor.getInt(cursor.getColumnIndex("is_manner_mode_term")) != 0;
        alarmTerm.active = cursor.getInt(cursor.getColumnIndex("sound_random_term")) != 0;


        alarmTerm.time = cursor.getString(cursor.getColumnIndex("alarm_flavor_time_term"));
        alarmTerm.label = ("".equals(cursor.getString(cursor.getColumnIndex("alarm_url_term"))))?null:cursor.getString(cursor.getColumnIndex("alarm_url_term"));
        alarmTerm.memo = ("".equals(cursor.getString(cursor.getColumnIndex("song_track_id_term"))))?null:cursor.getString(cursor.getColumnIndex("song_track_id_term"));

        alarmTerm.date = cursor.getString(cursor.getColumnIndex("alarm_current_date_term"));

        alarmTerm.snoozeCount = cursor.getInt(cursor.getColumnIndex("snooze_dic_term"));
        alarmTerm.duration = cursor.getInt(cursor.getColumnIndex("is_current_volume_term"));

        alarmTerm.repeatCurrent = cursor.getInt(cursor.getColumnIndex("repeat_current_term"));

        alarmTerm.snoozeInterval = cursor.getInt(cursor.getColumnIndex("snooze_num_term"));
        alarmTerm.status = cursor.getInt(cursor.getColumnIndex("run_time_term"));
        alarmTerm.songPos = cursor.getInt(cursor.getColumnIndex("song_pos_term"));
        alarmTerm.repeatPos = cursor.getInt(cursor.getColumnIndex("repeat_pos_term"));

        alarmTerm.description = ("".equals(cursor.getString(cursor.getColumnIndex("song_title_term"))))?null:cursor.getString(cursor.getColumnIndex("song_title_term"));
        alarmTerm.repeatTotal = ("".equals(cursor.getString(cursor.getColumnIndex("repeat_total_term"))))?null:cursor.getString(cursor.getColumnIndex("repeat_total_term"));

        alarmTerm.repeatType = RepeatUtil.fromValue(cursor.getInt(cursor.getColumnIndex("repeat_typel_term")));

        // Uses the same seven-token format, and the same rule that only "false" clears a day, as
        // days in cursorToAlarm.
        String[] days_term = cursor.getString(cursor.getColumnIndex("days_term")).split(",");

        for (int i = 0; i < days_term.length; i++) {
          alarmTerm.setWeekdaySelected(i, !days_term[i].equals("false"));
        }

        String[] months_term = cursor.getString(cursor.getColumnIndex("month_term")).split(",");

        for (int j = 0; j < months_term.length; j++) {
            if (!months_term[j].isEmpty()) {
                alarmTerm.setRepeatValue(j,Integer.parseInt(months_term[j]));
            }
        }
        return alarmTerm;
    }

    /**
     * Builds every alarm column for both insert and update, so an update overwrites each column it
     * puts with the Alarm's current state. Only soundUri and label turn null into "". Other
     * strings such as description or soundTitle go in as given; a null becomes SQL NULL, which
     * cursorToAlarm also reads back as null.
     */
    private ContentValues alarmToValues(Alarm alarm) {
        ContentValues values = new ContentValues();

        values.put("alarm_id", alarm.rowId);
        values.put("name", alarm.title);

        values.put("hour", alarm.hour);
        values.put("minute", alarm.minute);
        values.put("weekly", alarm.repeating);
        // An empty string stands for a missing Uri. The null check on label below does the same,
        // and both match the empty checks in cursorToAlarm.
        values.put("tone", (alarm.soundUri==null)?"":alarm.soundUri.toString());
        values.put("alarm_url", (alarm.label==null)?"":alarm.label.toString());

        values.put("enabled", alarm.enabled);


        values.put("snooze", alarm.vibrate);
        values.put("snooze_dic", alarm.snoozeCount);
        values.put("snooze_num", alarm.snoozeInterval);
        values.put("run_time", alarm.status);
        values.put("song_pos", alarm.songPos);
        values.put("song_title",alarm.description);
        values.put("alarm_flavor_time",alarm.time);
        values.put("is_alarm_flavor",alarm.alarmFlavor);
        values.put("is_alarm_ranking_user_edit",alarm.modified);
        values.put("is_alarm_name_default",alarm.nameDefault);
        values.put("is_alarm_snooze_hour",alarm.alarmIndex);
        values.put("is_alarm_snooze_minute",alarm.rowIndex);
        values.put("is_alarm_number_done",alarm.positionIndex);
        values.put("is_alarm_name_is_repeat_type_term",alarm.nameIsRepeatTypeTerm);
        values.put("is_alarm_ranking_type_setting",alarm.repeatMode);
        values.put("repeat_pos",alarm.repeatPos);
        values.put("alarm_flavor_repeat_detail",alarm.repeatDays);
        values.put("repeat_total",alarm.repeatTotal);
        // With a null repeatType the column is left out of the values. An insert then stores NULL
        // there, and an update keeps the column's old value.
        if (alarm.repeatType != null) {
            values.put("repeat_typel",alarm.repeatType.getValue());
        }
        values.put("repeat_current", alarm.repeatCurrent);
        values.put("song_track_id",  alarm.memo);
        values.put("sound_random",  alarm.active);
        values.put("is_manner_mode",  alarm.silent);
        values.put("alarm_flavor_id", alarm.alarmId);
        values.put("alarm_flavor_order", alarm.priority);
        values.put("alarm_flavor_button_text", alarm.soundTitle);
        values.put("is_current_volume", alarm.duration);
        values.put("alarm_current_date", alarm.date);
        values.put("is_alarm_snooze_date_current", alarm.name);

        String dayList = "";
        // Always writes seven booleans, each followed by a comma. For example, only index 0
        // selected gives "true,false,false,false,false,false,false,".
        for (int i = 0; i < 7; i++) {
            dayList += alarm.isWeekdaySelected(i) + ",";
        }
        values.put("days", dayList);


        String monthList = "";
        // Writes getMonthCount() entries. An Alarm with no months gives "", which cursorToAlarm
        // reads back as no months.
        for (int i = 0; i < alarm.getRepeatValueCount(); i++) {
            monthList += alarm.getRepeatValue(i) + ",";
        }
        values.put("month", monthList);

        return values;
    }

    /**
     * Does the same for alarm_term as alarmToValues does for alarm, except that it leaves out
     * alarmIndex, rowIndex, positionIndex and name, which have no columns there. alarm_id_term
     * takes rowId, and that column is the primary key, so inserting an Alarm whose rowId already
     * has a term row fails.
     */
    private ContentValues alarmTermToValues(Alarm alarm) {
        ContentValues values = new ContentValues();

        values.put("alarm_id_term", alarm.rowId);
        values.put("name_term", alarm.title);
        values.put("hour_term", alarm.hour);
        values.put("minute_term", alarm.minute);

        values.put("weekly_term", alarm.repeating);
        values.put("tone_term", (alarm.soundUri==null)?"":alarm.soundUri.toString());
        values.put("alarm_url_term", (alarm.label==null)?"":alarm.label.toString());
        values.put("enabled_term", alarm.enabled);
        values.put("snooze_term", alarm.vibrate);

        values.put("alarm_flavor_id_term", alarm.alarmId);
        values.put("alarm_flavor_order_term", alarm.priority);
        values.put("alarm_flavor_button_text_term", alarm.soundTitle);
        values.put("snooze_dic_term", alarm.snoozeCount);
        values.put("snooze_num_term", alarm.snoozeInterval);
        values.put("run_time_term", alarm.status);
        values.put("song_pos_term", alarm.songPos);
        values.put("song_title_term", alarm.description);
        values.put("alarm_flavor_time_term", alarm.time);
        values.put("is_alarm_ranking_user_edit_term", alarm.modified);
        values.put("is_alarm_name_default_term", alarm.nameDefault);
        values.put("is_alarm_name_is_repeat_type_term_term", alarm.nameIsRepeatTypeTerm);
        values.put("is_alarm_ranking_type_setting_term", alarm.repeatMode);
        values.put("alarm_flavor_repeat_detail_term", alarm.repeatDays);
        values.put("is_alarm_flavor_term", alarm.alarmFlavor);
        values.put("repeat_pos_term", alarm.repeatPos);
        values.put("repeat_total_term", alarm.repeatTotal);

        // As in alarmToValues, a null repeatType leaves repeat_typel_term unchanged on update.
        if (alarm.repeatType != null) {
            values.put("repeat_typel_term", alarm.repeatType.getValue());
        }

        values.put("repeat_current_term", alarm.repeatCurrent);
        values.put("song_track_id_term", alarm.memo);
        values.put("sound_random_term",  alarm.active);
        values.put("is_manner_mode_term",  alarm.silent);
        values.put("is_current_volume_term", alarm.duration);
        values.put("alarm_current_date_term", alarm.date);

        String dayList = "";
        for (int i = 0; i < 7; i++) {
            dayList += alarm.isWeekdaySelected(i) + ",";
        }
        values.put("days_term", dayList);

        String monthList = "";
        for (int i = 0; i < alarm.getRepeatValueCount(); i++) {
            monthList += alarm.getRepeatValue(i) + ",";
        }
        values.put("month_term", monthList);

        return values;
    }

    // One helper serves every thread, and its reads close the database: each use holds the helper,
    // as close() and getReadableDatabase() do, so one thread cannot close the database under another.
    public synchronized long insertAlarm(Alarm alarm) {
        // Returns the new row's _id, which is its rowid, or -1 if SQLite rejects the insert. The
        // return value is not alarm.rowId, which goes into alarm_id.
        ContentValues values = alarmToValues(alarm);
        return this.getWritableDatabase().insert("alarm", null, values);
    }

    /**
     * alarm_id_term is the INTEGER PRIMARY KEY, so on success the returned row ID equals
     * alarm.rowId. If a row with that id already exists, insert returns -1.
     */
    public synchronized long insertAlarmTerm(Alarm alarm) {
        ContentValues values = alarmTermToValues(alarm);
        return this.getWritableDatabase().insert("alarm_term", null, values);
    }

    /**
     * Matches on alarm_id, not _id, so both plain and flavor rows with that value are rewritten
     * with the whole Alarm. Returns the number of changed rows widened to long, which is 0 when no
     * row has that alarm_id.
     */
    public synchronized long updateAlarm(Alarm alarm) {
        ContentValues values = alarmToValues(alarm);
        return this.getWritableDatabase().update("alarm", values,
                "alarm_id = ?",
                new String[] { String.valueOf(alarm.rowId) });

    }

    /**
     * Every row with alarm.alarmId gets the same values, including alarm_id, alarm_flavor_order
     * and name. If a flavor group has several rows, they all end up identical to this Alarm.
     */
    public synchronized long updateAlarmFlavor(Alarm alarm) {
        ContentValues values = alarmToValues(alarm);

        return this.getWritableDatabase().update("alarm", values,
                "alarm_flavor_id = ?",
                new String[] { String.valueOf(alarm.alarmId) });

    }

    /**
     * Matches the primary key, so at most one row changes.
     */
    public synchronized long updateAlarmTerm(Alarm alarmTerm) {
        ContentValues values = alarmTermToValues(alarmTerm);

        return this.getWritableDatabase().update("alarm_term", values,
                "alarm_id_term = ?",
                new String[] { String.valueOf(alarmTerm.rowId) });

    }

    /**
     * Only plain alarms match, because alarm_flavor_id must be -1; a flavor row with the same
     * alarm_id is not found. Returns the first matching row, or null when none matches.
     */
    public synchronized Alarm getAlarm(long id) {
        Alarm alarm = null;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM alarm WHERE alarm_flavor_id = -1 "+" and alarm_id = " + id, null);
        if (cursor.moveToNext()) {
            alarm = cursorToAlarm(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }

        return alarm;
    }

    /**
     * Takes an alarm_flavor_id, not an alarm_id, and returns the row with the lowest
     * alarm_flavor_order in that group, or null if the group is empty. For example, rows with
     * orders 2, 0 and 1 under id 5 give the order-0 row.
     */
    public synchronized Alarm getAlarmFlavor(long id) {
        Alarm alarm = null;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM alarm"
        + " WHERE "
        + " alarm_flavor_id "
        + " = "
        + id
        + " order by alarm_flavor_order;";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToNext()) {
            alarm = cursorToAlarm(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }

        return alarm;
    }
    /**
     * Returns the term row with that primary key, or null. The database is closed only when a row
     * was found. Every method here gets the database again from the helper, which reopens it, so
     * the closed handle is never used again.
     */
    public synchronized Alarm getAlarmTerm(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Alarm alarmTerm = null;
        String sql = "SELECT * FROM alarm_term"
        + " WHERE alarm_id_term = " + id;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToNext()) {
            alarmTerm = cursorToAlarmTerm(cursor);

            if (db != null) {
                db.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return alarmTerm;
    }




    /**
     * Returns every plain alarm, with alarm_flavor_id of -1, in no stated order. When there are
     * none it returns null rather than an empty list, so callers must test for null.
     */
    public synchronized List<Alarm> getAlarms() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM alarm WHERE alarm_flavor_id = -1 ", null);

        List<Alarm> alarms = new ArrayList<Alarm>();

        while (cursor != null && cursor.moveToNext()) {
            alarms.add(cursorToAlarm(cursor));
        }
        // The database is closed only when rows were found. When there are none, only the cursor
        // is closed and the list is replaced by null.
        if(!alarms.isEmpty()) {

            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }else {
            if (cursor != null) {
                cursor.close();
            }
            alarms = null;
        }
        return alarms;
    }

    /**
     * Deletes by alarm_id, so flavor rows with the same value are removed as well. Returns the
     * number of deleted rows.
     */
    public synchronized int deleteAlarm(long id) {

        return this.getWritableDatabase().delete("alarm", "alarm_id = ?", new String[] { String.valueOf(id) });

    }

    /** Deletes the flavor rows (ranking alarms) of this alarm_flavor_id, as getAlarmFlavor finds them. */
    public synchronized int deleteAlarmFlavor(long id) {

        // Returns the number of deleted rows. Passing -1 removes every plain alarm, because they
        // all have that alarm_flavor_id.
        return this.getWritableDatabase().delete("alarm", "alarm_flavor_id = ?", new String[] { String.valueOf(id) });

    }
    /**
     * Removes at most one row, since alarm_id_term is the primary key.
     */
    public synchronized int deleteAlarmTerm(long id) {

        return this.getWritableDatabase().delete("alarm_term", "alarm_id_term = ?", new String[] { String.valueOf(id) });

    }

    /**
     * A null where clause removes every row of alarm_term and leaves the alarm table unchanged.
     */
    public synchronized int deleteAllAlarmTerms() {

        return this.getWritableDatabase().delete("alarm_term", null, null);

    }

    /**
     * Returns the flavor rows of every group, sorted only by alarm_flavor_order, so rows from
     * different groups are mixed together by order. For example, group 5 with orders 0 and 2 and
     * group 7 with order 1 come back as 5/0, 7/1, 5/2. Returns null when there are no flavor rows.
     */
    public synchronized List<Alarm> getAlarmFlavors() {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sqlStringBuilder = new StringBuilder();

        sqlStringBuilder.append("SELECT * FROM alarm").append(" where alarm_flavor_id <> -1 ").append("order by alarm_flavor_order;");
        String sql = sqlStringBuilder.toString();
        Cursor cursor = db.rawQuery(sql, null);

        List<Alarm> alarms = new ArrayList<Alarm>();

        while (cursor.moveToNext()) {
            alarms.add(cursorToAlarm(cursor));
        }

        // Unlike getAlarms, this method closes the database on both the empty and the non-empty
        // path.
        if (!alarms.isEmpty()) {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        } else {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            alarms = null;
        }

        return alarms;
    }

    /**
     * The single shared helper that getInstance creates. The synchronized access methods all lock
     * on this object.
     */
    public static AlarmDatabaseHelper instance;

    /**
     * The lock is on the class, so two threads calling this at the same time still create only one
     * helper. The application context is stored instead of the caller's context, so the helper
     * does not keep an Activity alive.
     */
    public static synchronized AlarmDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }
}
