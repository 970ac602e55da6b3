/*
 * Shows a list of sound names with a radio-style image, one of which is selected, and reports the
 * selected name together with the adapter's AlarmSetting to a SoundSelectListener. The selection
 * lives in selectedPosition, where -1 means nothing is chosen yet; while it is -1, drawing
 * position 0 selects that row. The listener is called each time the selected row is drawn, so a
 * caller that moves the selection through setSelectedPosition and then redraws gets the new name
 * through the same callback.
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
import jp.alvono.android.store.alarm.SoundDialogView.SoundSelectListener;
import jp.alvono.android.store.util.RepeatUtil.AlarmSetting;

public class RadioSoundAdapter extends ArrayAdapter<String> {

    /**
     * -1 means no selection yet; getView changes it to 0 the first time row 0 is drawn in that
     * state.
     */
    private int selectedPosition = -1;

    private Context context;

    /* layout id */
    private int layoutResId;

    private SoundSelectListener listener;

    /**
     * Set on every title view's tag and passed back to the listener, so the listener can tell
     * which setting the chosen sound belongs to.
     */
    private AlarmSetting soundType;

    private Alarm alarm;

    private ArrayList<Integer> selectedPositions;

    static class ViewHolder {
        public TextView titleView;

        public ImageView radioView;
    }

    public RadioSoundAdapter(Context context, int layoutResId, String[] objects,
            SoundSelectListener listener, AlarmSetting type, Alarm alarm) {
        super(context, layoutResId, objects);
        this.context = context;
        this.layoutResId = layoutResId;
        this.listener = listener;
        soundType = type;
        this.alarm = alarm;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Without a context no row is built and convertView is returned as given.
        if (context != null) {
            ViewHolder holder;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated without a parent, so layout parameters from the row's root element are
                // not applied.
                view = inflater.inflate(layoutResId, null);

                holder = new ViewHolder();
                holder.titleView = (TextView)view.findViewById(R.id.sound_title);
                holder.radioView = (ImageView)view.findViewById(R.id.radio_sound_item);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            final String sound = getItem(position);

            holder.titleView.setText(sound);
            holder.titleView.setTag(soundType);

            // While nothing is selected, drawing row 0 selects it and reports it. Row 0 becomes
            // the default without any tap.
            if (selectedPosition == -1 && position == 0) {
                selectedPosition = position;

                holder.radioView.setBackgroundResource(R.drawable.radio_button_old_selector);
                // The pressed state on both the image and the view makes the selector drawable
                // show the selected radio image.
                holder.radioView.setImageState(new int[] { android.R.attr.state_pressed }, true);
                holder.radioView.setPressed(true);
                holder.radioView.refreshDrawableState();

                // Called on every draw of the selected row, not only when the selection changes,
                // so the listener must accept the same name more than once.
                listener.onSoundSelected(holder.titleView.getText().toString(),
                        (AlarmSetting)holder.titleView.getTag());
            } else if (selectedPosition != -1 && selectedPosition == position) {
                holder.radioView.setBackgroundResource(R.drawable.radio_button_old_selector);
                holder.radioView.setImageState(new int[] { android.R.attr.state_pressed }, true);
                holder.radioView.setPressed(true);
                holder.radioView.refreshDrawableState();

                listener.onSoundSelected(holder.titleView.getText().toString(),
                        (AlarmSetting)holder.titleView.getTag());
            } else {
                // Any other row gets an empty state set and is unpressed, which clears the
                // selected look that a recycled view may still show.
                holder.radioView.setBackgroundResource(R.drawable.radio_button_old_selector);
                holder.radioView.setImageState(new int[0], true);
                holder.radioView.setPressed(false);
                holder.radioView.refreshDrawableState();
            }

        }

        return view;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The new value shows only on the next getView; the listener hears about it when the newly
     * selected row is drawn.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedPositions(ArrayList<Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;
    }
}
