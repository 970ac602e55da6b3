/*
 * Fills a ListView with one row per Alarm, showing its time, title, repeat description and an
 * on/off toggle, and passes row clicks and toggle changes to an AlarmListListener. getView
 * inflates a row or reuses one through an AlarmViewHolder kept in the view's tag. It then calls
 * bindAlarm to write the texts and colors, and attaches fresh listeners bound to the alarm now in
 * that row. The toggle is a Switch on API 14 (ICE_CREAM_SANDWICH) and later and a CheckBox below
 * that, both under the same view id, so every toggle step appears twice. applyEnabledState
 * repaints a row as soon as its toggle changes, without waiting for the list to rebind it.
 */
package jp.alvono.android.store.alarm.adapter;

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

/**
 * Raw ArrayAdapter over the alarm list; getItem and getAlarm cast each element back to Alarm, so
 * the list passed in must hold only Alarm objects.
 */
public class AlarmListAdapter extends ArrayAdapter {

    /**
     * Callbacks for the hosting screen. onAlarmToggled receives the id read from the toggle's tag,
     * the new checked state and, as its third argument, the row position.
     */
    public interface AlarmListListener {
        void onAlarmClick(long alarmId);

        void onAlarmToggled(long alarmId, boolean enabled, int id);
    }

    /**
     * Used for string lookups and text colors; the inflater in getView is built from
     * ArrayAdapter's getContext() instead.
     */
    private Context context;
    /**
     * Row layout inflated in getView; it must contain every id looked up there, with
     * alarm_item_toggle a Switch on API 14 and later and a CheckBox below, or the casts fail.
     */
    private int layoutId;
    private AlarmListListener listener;

    /**
     * Views of one row, found once when the row is inflated and then kept in the row's tag. Only
     * one of toggleSwitch and toggleCheckBox is set, depending on the API level; the other stays
     * null.
     */
    static class AlarmViewHolder {
        TextView time;
        TextView name;
        TextView repeatType;
        /**
         * Holds the comma-separated list of chosen days, shown in place of repeatType when the
         * alarm repeats on selected days.
         */
        TextView monday;
        RelativeLayout toggleLayout;
        Switch toggleSwitch;
        CheckBox toggleCheckBox;
    }

    /**
     * AlarmListAdapter constructor.
     *
     * @param context  The current context.
     * @param layoutId The resource ID of the layout used for each row
     * @param alarms   The alarms to display
     * @param listener Receives clicks and toggles on the rows
     */
    @SuppressWarnings("unchecked")
    public AlarmListAdapter(final Context context, int layoutId, List<Alarm> alarms, AlarmListListener listener) {
        super(context, layoutId, alarms);

        this.context = context;
        this.layoutId = layoutId;
        this.listener = listener;
    }

    /**
     * Returns the same Alarm object as getAlarm, typed as Object for ArrayAdapter.
     */
    @Override
    public Object getItem(int position) {
        return getAlarm(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View recycle = convertView;
        final AlarmViewHolder holder;

        // ListViewの各ビューの初期処理
        if (recycle == null) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            recycle = inflater.inflate(layoutId, parent, false);

            holder = new AlarmViewHolder();
            holder.time = (TextView) recycle.findViewById(R.id.alarm_item_time);
            holder.name = (TextView) recycle.findViewById(R.id.alarm_item_name);
            holder.repeatType = (TextView) recycle.findViewById(R.id.alarm_item_repeatType);
            holder.monday = (TextView) recycle.findViewById(R.id.alarm_item_monday);
            holder.toggleLayout = (RelativeLayout) recycle.findViewById(R.id.alarm_item_toggle_layout);
            // Same API test as the binding code below, so the holder field read there is the one
            // filled here.
            if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                holder.toggleSwitch = (Switch) recycle.findViewById(R.id.alarm_item_toggle);
            } else {
                holder.toggleCheckBox = (CheckBox) recycle.findViewById(R.id.alarm_item_toggle);
            }

            // Kept on the view so that a recycled convertView skips the findViewById lookups.
            recycle.setTag(holder);
        } else {
            holder = (AlarmViewHolder) recycle.getTag();
        }

        // 位置に対応したアイテムを参照
        final Alarm alarm = getAlarm(position);

        // 参照したアイテムをビューにバインドする
        bindAlarm(alarm, holder);

        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            // Clearing the listener first matters for recycled rows: setChecked would otherwise
            // fire the listener from the previous bind and report a toggle for the alarm that used
            // to occupy this row.
            holder.toggleSwitch.setOnCheckedChangeListener(null);
            holder.toggleSwitch.setChecked(alarm.enabled);
            // The tag holds the alarm id, as a Long, for the callback.
            holder.toggleSwitch.setTag((long) alarm.alarmId);
            // A new listener on each bind captures this row's alarm, holder and position.
            holder.toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    applyEnabledState(holder, isChecked, alarm);
                    listener.onAlarmToggled((Long) buttonView.getTag(), isChecked, position);
                }
            });
            // Tapping the area around the toggle flips it. setChecked fires the change listener
            // above, which repaints the row and calls onAlarmToggled; applyEnabledState then runs
            // a second time with the same state.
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
        } else {
            // Pre-4.0 path: the same steps as the Switch branch, applied to the CheckBox.
            holder.toggleCheckBox.setOnCheckedChangeListener(null);
            holder.toggleCheckBox.setChecked(alarm.enabled);
            holder.toggleCheckBox.setTag((long) alarm.alarmId);
            holder.toggleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    applyEnabledState(holder, isChecked, alarm);
                    listener.onAlarmToggled((Long) buttonView.getTag(), isChecked, position);
                }
            });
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
        }
        // Each bind of an enabled alarm sends this event in addition to the one sent from
        // bindAlarm. Scrolling an enabled row back into view therefore counts it again.
        if (alarm.enabled) {
            AnalyticsTracker.getInstance().trackEvent("Alarm", "Setting_Ranking", "on", 0);
        }
        // Clicks on the rest of the row report the alarm id rather than the position.
        recycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAlarmClick(alarm.alarmId);
            }
        });

        return recycle;
    }

    /**
     * Repaints time and title for the new checked state without rebinding the row. For alarms that
     * repeat on chosen days, it also rebuilds and colors the day list as bindAlarm does. For other
     * repeat types, only the repeatType label is recolored and the visibilities set by bindAlarm
     * stay as they are.
     */
    public void applyEnabledState(AlarmViewHolder holder, boolean isChecked, Alarm alarm) {
        AdvertisingHelper.setTextColorByState(holder.time, isChecked, context);
        AdvertisingHelper.setTextColorByState(holder.name, isChecked, context);
        if (alarm.repeatType != RepeatType.RepeatSelectDay) {
            AdvertisingHelper.setTextColorByState(holder.repeatType, isChecked, context);
        } else {
            holder.repeatType.setVisibility(View.GONE);
            holder.monday.setVisibility(View.VISIBLE);
            AdvertisingHelper.setTextColorByState(holder.monday, isChecked, context);

            // Counts the days written so far; any value above zero makes the next day start with a
            // comma. Example: Monday, Wednesday and Sunday selected give the Monday text, then ","
            // plus Wednesday, then "," plus Sunday.
            int isFirstAddDay = 0;
            String getAddText = "";

            if (alarm.isWeekdaySelected(1)) {
                isFirstAddDay++;
                getAddText += context.getString(R.string.monday_sub_text);
            }

            if (alarm.isWeekdaySelected(2)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.tuesday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.tuesday_sub_text_screen);
                    isFirstAddDay++;
                }
            }
            if (alarm.isWeekdaySelected(3)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.webday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.webday_sub_text_screen);
                    isFirstAddDay++;
                }
            }
            if (alarm.isWeekdaySelected(4)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.thursday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.thursday_sub_text_screen);
                    isFirstAddDay++;
                }
            }

            if (alarm.isWeekdaySelected(5)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.friday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.friday_sub_text_screen);
                    isFirstAddDay++;
                }
            }

            if (alarm.isWeekdaySelected(6)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.satday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.satday_sub_text_screen);
                    isFirstAddDay++;
                }
            }

            // Sunday has index 0 but is tested last, so it ends the text.
            if (alarm.isWeekdaySelected(0)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.sunday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.sunday_sub_text_screen);
                    isFirstAddDay++;
                }
            }

            // With no day selected the text is empty.
            holder.monday.setText(getAddText);

        }
    }

    /**
     * holder のビューに alarm を貼り付ける
     *
     * @param alarm 貼り付けるalarm
     * @param holder view holder
     */
    public void bindAlarm(final Alarm alarm, final AlarmViewHolder holder) {
        // Hour unpadded and minute padded to two digits: hour 7 and minute 5 give "7 : 05".
        holder.time.setText(String.format("%d : %02d", alarm.hour, alarm.minute));
        holder.name.setText(alarm.title);

        // Colors follow alarm.enabled here; applyEnabledState later recolors these views from the
        // toggle's state.
        AdvertisingHelper.setTextColorByState(holder.time, alarm.enabled, context);
        AdvertisingHelper.setTextColorByState(holder.name, alarm.enabled, context);
        // Chosen-days alarms show the day list in the monday view, and every other repeat type
        // shows its label in repeatType. Both branches set both visibilities because a recycled
        // view may come from a row of the other kind.
        if (alarm.repeatType == RepeatType.RepeatSelectDay) {
            holder.repeatType.setVisibility(View.GONE);
            holder.monday.setVisibility(View.VISIBLE);

            int isFirstAddDay = 0;
            String getAddText = "";

            // Days are tested from Monday (1) to Saturday (6) and then Sunday (0), so display
            // order differs from index order.
            if (alarm.isWeekdaySelected(1)) {
                isFirstAddDay++;
                getAddText += context.getString(R.string.monday_sub_text);
            }

            if (alarm.isWeekdaySelected(2)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.tuesday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.tuesday_sub_text_screen);
                    isFirstAddDay++;
                }
            }
            if (alarm.isWeekdaySelected(3)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.webday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.webday_sub_text_screen);
                    isFirstAddDay++;
                }
            }
            if (alarm.isWeekdaySelected(4)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.thursday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.thursday_sub_text_screen);
                    isFirstAddDay++;
                }
            }

            if (alarm.isWeekdaySelected(5)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.friday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.friday_sub_text_screen);
                    isFirstAddDay++;
                }
            }

            if (alarm.isWeekdaySelected(6)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.satday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.satday_sub_text_screen);
                    isFirstAddDay++;
                }
            }

            if (alarm.isWeekdaySelected(0)) {
                if (isFirstAddDay > 0) {
                    getAddText += "," + context.getString(R.string.sunday_sub_text_screen);
                    isFirstAddDay++;
                } else {
                    getAddText += context.getString(R.string.sunday_sub_text_screen);
                    isFirstAddDay++;
                }
            }

            holder.monday.setText(getAddText);
            AdvertisingHelper.setTextColorByState(holder.monday, alarm.enabled, context);
        } else {
            holder.repeatType.setVisibility(View.VISIBLE);
            // RepeatUtil turns the repeat type into its display label.
            holder.repeatType.setText(RepeatUtil.getLabel(alarm.repeatType, context));
            AdvertisingHelper.setTextColorByState(holder.repeatType, alarm.enabled, context);
            holder.monday.setVisibility(View.GONE);
        }
        // Sent on every bind of an enabled alarm, including rebinds caused by scrolling.
        if (alarm.enabled) {
            AnalyticsTracker.getInstance().trackEvent("Alarm", "setting", "on", 0);
        }

    }

    /**
     * Casts the element at position back to Alarm; a list element of any other type throws
     * ClassCastException here.
     */
    public Alarm getAlarm(int position) {
        return (Alarm) super.getItem(position);
    }

    /**
     * Delegates to ArrayAdapter, so the row count equals the size of the alarm list.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }
}
