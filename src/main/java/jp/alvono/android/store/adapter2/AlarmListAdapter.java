/*
 * Builds one list row per Alarm in the adapter's list, showing its time, title, repeat text and an
 * on/off control, and passes row taps and toggles to an AlarmItemListener. getView inflates or
 * reuses a row, caches its child views in a ViewHolder, fills the text through bindAlarm and then
 * wires the toggle. On API 14 and above the toggle is a Switch, below that a CheckBox with the
 * same id. When a toggle changes, applyEnabledState recolors the row and rebuilds the weekday
 * text, and the listener gets the alarm's row id, the new state and the position.
 */
package jp.alvono.android.store.adapter2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;

public class AlarmListAdapter extends ArrayAdapter {

    /**
     * Receives both toggle changes and row taps; getView calls it without a null check, so the
     * constructor needs a non-null listener.
     */
    private AlarmItemListener listener;

    private Context context;

    /* layout id */
    private int layoutResId;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById. Exactly one
     * of toggleSwitch and toggleCheckBox is filled, chosen by API level, and getView reads only
     * that one.
     */
    static class ViewHolder {
        public TextView timeView;
        public TextView nameView;
        public TextView repeatTypeView;
        public TextView repeatDaysView;
        public Switch toggleSwitch;
        public CheckBox toggleCheckBox;
        public RelativeLayout toggleLayout;
    }

    /**
     * textViewResourceId is the whole row layout: it goes to ArrayAdapter and is also kept in
     * layoutResId, which getView inflates.
     */
    public AlarmListAdapter(Context context, int textViewResourceId,
            List<Alarm> objects, AlarmItemListener listener) {
        super(context, textViewResourceId, objects);
        this.context = context;
        layoutResId = textViewResourceId;
        this.listener = listener;
    }

    /**
     * Returns the Alarm through getAlarm, which casts ArrayAdapter's own item, so callers get an
     * Alarm without casting it themselves.
     */
    @Override
    public Object getItem(int position) {
        return getAlarm(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * The lint suppression covers the Switch calls, which run only behind the SDK_INT check.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        // A new row is inflated into the parent without attaching it, and its holder is stored as
        // the view tag; a recycled row brings its holder back in the else branch.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            holder.timeView = (TextView)view.findViewById(R.id.alarm_item_time);
            holder.nameView = (TextView)view.findViewById(R.id.alarm_item_name);
            holder.repeatTypeView = (TextView)view.findViewById(R.id.alarm_item_repeatType);
            holder.repeatDaysView = (TextView)view.findViewById(R.id.alarm_item_monday);
            holder.toggleLayout = (RelativeLayout)view.findViewById(R.id.alarm_item_toggle_layout);

            // The layout must hold a Switch under alarm_item_toggle on API 14 and above and a
            // CheckBox below it, because the cast follows the API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                holder.toggleSwitch = (Switch)view.findViewById(R.id.alarm_item_toggle);
            } else {
                holder.toggleCheckBox = (CheckBox)view.findViewById(R.id.alarm_item_toggle);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        // The alarm is final so the click and toggle listeners made below can capture it; each
        // bind replaces all of them, so a recycled row never acts on the alarm it showed before.
        final Alarm alarm = getAlarm(position);
        bindAlarm(alarm, holder);
        // The old change listener is removed before setChecked, or restoring the saved state on a
        // recycled row would fire the previous alarm's listener and report a toggle the user never
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            holder.toggleSwitch.setOnCheckedChangeListener(null);
            holder.toggleSwitch.setChecked(alarm.enabled);
            // The row id goes on the control itself, and onCheckedChanged reads it back from
            // buttonView.
            holder.toggleSwitch.setTag(Long.valueOf(alarm.rowId));
            // Tapping anywhere in the toggle area flips the Switch. setChecked then also fires the
            // change listener set below, which recolors the row and notifies the listener, so the
            // tap is reported as a normal toggle.
            holder.toggleLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (holder.toggleSwitch.isChecked()) {
                        holder.toggleSwitch.setChecked(false);
                        applyEnabledState(holder, false, alarm);
                    } else {
                        holder.toggleSwitch.setChecked(true);
                        applyEnabledState(holder, true, alarm);
                    }
                }
            });

            // Set last, after the checked state has been restored, so only later user changes
            // reach the listener. Example: switching on the alarm with row id 12 at position 3
            // calls onToggleChanged(12, true, 3).
            holder.toggleSwitch
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            applyEnabledState(holder, isChecked, alarm);
                            listener.onToggleChanged(
                                    ((Long)buttonView.getTag()).longValue(), isChecked, position);
                        }
                    });
        } else {
            // Same flow as the Switch branch for the CheckBox used below API 14.
            holder.toggleCheckBox.setOnCheckedChangeListener(null);
            holder.toggleCheckBox.setChecked(alarm.enabled);
            holder.toggleCheckBox.setTag(Long.valueOf(alarm.rowId));
            holder.toggleLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (holder.toggleCheckBox.isChecked()) {
                        holder.toggleCheckBox.setChecked(false);
                        applyEnabledState(holder, false, alarm);
                    } else {
                        holder.toggleCheckBox.setChecked(true);
                        applyEnabledState(holder, true, alarm);
                    }
                }
            });

            holder.toggleCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            applyEnabledState(holder, isChecked, alarm);
                            listener.onToggleChanged(
                                    ((Long)buttonView.getTag()).longValue(), isChecked, position);
                        }
                    });
        }
        // The row id for a tap comes from the tag that bindAlarm put on nameView, so bindAlarm
        // must run before any tap.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onAlarmItemClick(((Long)holder.nameView.getTag()).longValue());
            }
        });
        // Returning true consumes the long press, so no long-click or context-menu handling
        // further up sees it.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        return view;
    }

    /**
     * Fills the cached views from the alarm: time, title, colors for enabled or disabled, and
     * either the weekday list or a repeat label. It also stores the row id in nameView's tag for
     * the row-click handler.
     */
    public void bindAlarm(Alarm alarm, ViewHolder holder) {
        // The minute is padded to two digits and the hour is not; hour 7, minute 5 gives "7 : 05".
        holder.timeView.setText(String.format("%d : %02d", alarm.hour, alarm.minute));

        holder.nameView.setText(alarm.title);
        holder.nameView.setTag(alarm.rowId);

        AdvertisingHelper.setTextColorByState(holder.timeView, alarm.enabled, context);
        AdvertisingHelper.setTextColorByState(holder.nameView, alarm.enabled, context);
        // Select-day alarms show the list of chosen days in place of the repeat type label, so one
        // of the two views is hidden.
        if (alarm.repeatType == RepeatType.RepeatSelectDay) {
            holder.repeatTypeView.setVisibility(View.GONE);
            holder.repeatDaysView.setVisibility(View.VISIBLE);
            // j starts at 1 and goes up once per day added, so j > 1 means text is already present
            // and the next day needs a comma before it.
            int j = 1;
            String listRepeatSup = "";
            // Days are added Monday (index 1) through Saturday (6), then Sunday (0), so Sunday
            // comes last. Example: indices 1, 3 and 0 give the Monday label, a comma, the
            // Wednesday label, a comma and the Sunday label.
            if (alarm.isWeekdaySelected(1)) {
                listRepeatSup = (listRepeatSup + context.getString(R.string.monday_sub_text));
                j++;
            }
            if (alarm.isWeekdaySelected(2)) {
                if (j > 1) {
                    listRepeatSup = listRepeatSup + ","
                            + context.getString(R.string.tuesday_sub_text_screen);
                } else {
                    listRepeatSup = listRepeatSup
                            + context.getString(R.string.tuesday_sub_text_screen);
                }

                j++;
            }
            if (alarm.isWeekdaySelected(3)) {
                if (j > 1) {
                    listRepeatSup = listRepeatSup + ","
                            + context.getString(R.string.webday_sub_text_screen);
                } else {
                    listRepeatSup = listRepeatSup
                            + context.getString(R.string.webday_sub_text_screen);
                }

                j++;
            }
            if (alarm.isWeekdaySelected(4)) {
                if (j > 1) {
                    listRepeatSup = listRepeatSup + ","
                            + context.getString(R.string.thursday_sub_text_screen);
                } else {
                    listRepeatSup = listRepeatSup
                            + context.getString(R.string.thursday_sub_text_screen);
                }

                j++;
            }
            if (alarm.isWeekdaySelected(5)) {
                if (j > 1) {
                    listRepeatSup = listRepeatSup + ","
                            + context.getString(R.string.friday_sub_text_screen);
                } else {
                    listRepeatSup = listRepeatSup
                            + context.getString(R.string.friday_sub_text_screen);
                }

                j++;
            }
            if (alarm.isWeekdaySelected(6)) {
                if (j > 1) {
                    listRepeatSup = listRepeatSup + ","
                            + context.getString(R.string.satday_sub_text_screen);
                } else {
                    listRepeatSup = listRepeatSup
                            + context.getString(R.string.satday_sub_text_screen);
                }
                j++;
            }
            if (alarm.isWeekdaySelected(0)) {
                if (j > 1) {
                    listRepeatSup = listRepeatSup + ","
                            + context.getString(R.string.sunday_sub_text_screen);
                } else {
                    listRepeatSup = listRepeatSup
                            + context.getString(R.string.sunday_sub_text_screen);
                }

                j++;
            }
            // With no weekday selected the text stays empty and the view is still visible.
            holder.repeatDaysView.setText(listRepeatSup);
            AdvertisingHelper.setTextColorByState(holder.repeatDaysView, alarm.enabled, context);
        } else {
            // For every other repeat type RepeatUtil supplies the label, and the day list is
            // hidden.
            holder.repeatTypeView.setVisibility(View.VISIBLE);
            holder.repeatTypeView.setText(RepeatUtil.getLabel(alarm.repeatType, context));
            AdvertisingHelper.setTextColorByState(holder.repeatTypeView, alarm.enabled, context);
            holder.repeatDaysView.setVisibility(View.GONE);
        }

        // Runs on every bind of an enabled alarm, including rebinding a recycled row while
        // scrolling, so the event is sent once per bind and not once per alarm.
        if (alarm.enabled) {
            AnalyticsTracker.getInstance().trackEvent("Alarm", "setting", "on", 0);
        }
    }

    /**
     * Changes only the row's look for the new state; the Alarm object is left untouched and saving
     * the state is up to the AlarmItemListener. It is called from both the tap handler and the
     * change listener.
     */
    public void applyEnabledState(ViewHolder holder, boolean isChecked, Alarm alarm) {
        AdvertisingHelper.setTextColorByState(holder.timeView, isChecked, context);
        AdvertisingHelper.setTextColorByState(holder.nameView, isChecked, context);
        // Outside select-day mode only the label color changes; the label's text and visibility
        // are left as bindAlarm set them.
        if (alarm.repeatType != RepeatType.RepeatSelectDay) {
            AdvertisingHelper.setTextColorByState(holder.repeatTypeView, isChecked, context);
        } else {
            // In select-day mode the day text is rebuilt with the same order and comma rule as
            // bindAlarm, and its visibility is set again.
            holder.repeatTypeView.setVisibility(View.GONE);
            holder.repeatDaysView.setVisibility(View.VISIBLE);
            AdvertisingHelper.setTextColorByState(holder.repeatDaysView, isChecked, context);
            int j = 1;
            String listRepeatSup = "";
            if (alarm.isWeekdaySelected(1)) {
                listRepeatSup += context.getString(R.string.monday_sub_text);
                j++;
            }
            if (alarm.isWeekdaySelected(2)) {
                if (j > 1) {
                    listRepeatSup += "," + context.getString(R.string.tuesday_sub_text_screen);
                } else {
                    listRepeatSup += context.getString(R.string.tuesday_sub_text_screen);
                }

                j++;
            }
            if (alarm.isWeekdaySelected(3)) {
                if (j > 1) {
                    listRepeatSup += "," + context.getString(R.string.webday_sub_text_screen);
                } else {
                    listRepeatSup += context.getString(R.string.webday_sub_text_screen);
                }

                j++;
            }
            if (alarm.isWeekdaySelected(4)) {
                if (j > 1) {
                    listRepeatSup += "," + context.getString(R.string.thursday_sub_text_screen);
                } else {
                    listRepeatSup += context.getString(R.string.thursday_sub_text_screen);
                }

                j++;
            }
            if (alarm.isWeekdaySelected(5)) {
                if (j > 1) {
                    listRepeatSup += "," + context.getString(R.string.friday_sub_text_screen);
                } else {
                    listRepeatSup += context.getString(R.string.friday_sub_text_screen);
                }

                j++;
            }
            if (alarm.isWeekdaySelected(6)) {
                if (j > 1) {
                    listRepeatSup += "," + context.getString(R.string.satday_sub_text_screen);
                } else {
                    listRepeatSup += context.getString(R.string.satday_sub_text_screen);
                }
                j++;
            }
            if (alarm.isWeekdaySelected(0)) {
                if (j > 1) {
                    listRepeatSup += "," + context.getString(R.string.sunday_sub_text_screen);
                } else {
                    listRepeatSup += context.getString(R.string.sunday_sub_text_screen);
                }

                j++;
            }
            holder.repeatDaysView.setText(listRepeatSup);
        }
    }

    /**
     * Casts ArrayAdapter's item to Alarm; an index outside 0 to getCount() - 1 fails inside
     * ArrayAdapter.
     */
    public Alarm getAlarm(int index) {
        return (Alarm)super.getItem(index);
    }

    /**
     * onToggleChanged receives the row id, the new state and the adapter position. onAlarmItemClick
     * receives the row id of the tapped row.
     */
    public static interface AlarmItemListener {

        public void onToggleChanged(long id, boolean isEnable, int position);

        public void onAlarmItemClick(long rowId);
    }
}
