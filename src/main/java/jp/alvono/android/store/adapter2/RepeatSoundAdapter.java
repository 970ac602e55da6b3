/*
 * Shows a list of repeat options with a selectable image and works in two modes chosen by the
 * AlarmSetting given to the constructor. With RepeatTotalEveryDay the images act as checkboxes,
 * and each row is checked when its position is in the list passed to setSelectedPositions. In any
 * other mode the list is single choice like a radio group: selectedPosition holds the chosen row,
 * row 0 is chosen by default, and each draw of the chosen row reports it to the DaySelectListener.
 */
package jp.alvono.android.store.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alvono.android.store.R;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.RepeatDialogView.DaySelectListener;
import jp.alvono.android.store.util.RepeatUtil.AlarmSetting;

public class RepeatSoundAdapter extends ArrayAdapter<String> {

    /**
     * Used only outside RepeatTotalEveryDay mode; -1 means no selection yet and becomes 0 when row
     * 0 is first drawn.
     */
    private int selectedPosition = -1;

    private Context context;

    /* layout id */
    private int layoutResId;

    private DaySelectListener listener;

    private AlarmSetting soundType;

    private Alarm alarm;

    /**
     * Positions that are checked in RepeatTotalEveryDay mode. setSelectedPositions must be called
     * before the rows are drawn in that mode; the list is read in place on each draw.
     */
    private ArrayList<Integer> selectedPositions;

    static class ViewHolder {
        public TextView titleView;

        public ImageView radioView;
    }

    public RepeatSoundAdapter(Context context, int layoutResId, String[] objects,
            DaySelectListener listener, AlarmSetting type, Alarm alarm) {
        super(context, layoutResId, objects);
        this.context = context;
        this.layoutResId = layoutResId;
        this.listener = listener;
        soundType = type;
        this.alarm = alarm;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Without a context no row is built and convertView is returned as given.
        if (context != null) {
            ViewHolder holder;
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                v = inflater.inflate(layoutResId, null);

                holder = new ViewHolder();
                holder.titleView = (TextView)v.findViewById(R.id.sound_title);
                holder.radioView = (ImageView)v.findViewById(R.id.radio_sound_item);
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
            }
            final String sound = getItem(position);

            holder.titleView.setText(sound);
            holder.titleView.setTag(soundType);

            // Multi-select mode: every row gets the checkbox background, and the image's tag
            // records 1 for checked and 0 for unchecked so that click handling can read the state.
            if (soundType == AlarmSetting.RepeatTotalEveryDay) {
                holder.radioView.setBackgroundResource(R.drawable.alarm_checkbox_black_state);
                holder.radioView.setTag(0);
                // contains boxes position to an Integer and compares by value, so the list must
                // hold the row positions themselves. Example: a list of [0, 4] checks the first
                // and fifth rows.
                if (selectedPositions.contains(position)) {
                    holder.radioView.setSelected(true);
                    holder.radioView.setTag(1);
                } else {
                    holder.radioView.setSelected(false);
                    holder.radioView.setTag(0);
                }
            } else {
                // Single-choice mode: while nothing is selected, drawing row 0 selects it and
                // reports it, so row 0 becomes the default.
                if (selectedPosition == -1 && position == 0) {
                    selectedPosition = position;

                    holder.radioView.setBackgroundResource(R.drawable.radio_button_old_selector);
                    holder.radioView.setSelected(true);

                    listener.onRepeatSelected(holder.titleView.getText().toString(),
                            (AlarmSetting)holder.titleView.getTag());
                } else if (selectedPosition != -1 && selectedPosition == position) {
                    holder.radioView.setBackgroundResource(R.drawable.radio_button_old_selector);
                    holder.radioView.setSelected(true);

                    // Like the default case, this runs on every draw of the selected row, so the
                    // listener may get the same option more than once.
                    listener.onRepeatSelected(holder.titleView.getText().toString(),
                            (AlarmSetting)holder.titleView.getTag());
                } else {
                    // Other rows are shown unselected, which clears any selected look left on a
                    // recycled view.
                    holder.radioView.setBackgroundResource(R.drawable.radio_button_old_selector);
                    holder.radioView.setSelected(false);
                }
            }

        }

        return v;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * The list is kept as given, so later changes to it by the caller show up on the next draw.
     */
    public void setSelectedPositions(ArrayList<Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;
    }
}
