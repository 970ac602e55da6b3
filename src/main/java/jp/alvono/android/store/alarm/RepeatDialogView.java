/*
 * Shows a list of repeat choices inside this layout using the adapter it is given, and handles row
 * clicks itself. A click reads the row's setting type from the tag on its title text, which
 * decides whether the row toggles on its own or moves the single selection. The result is sent to
 * the DaySelectListener passed to the constructor.
 */
package jp.alvono.android.store.alarm;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter2.RepeatSoundAdapter;
import jp.alvono.android.store.util.RepeatUtil;

/**
 * Rows of type RepeatTotalEveryDay toggle independently and report through onDaySelected. Every
 * other row is single-choice and reports through onRepeatSelected.
 */
public class RepeatDialogView extends LinearLayout implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /** ListView */
    private ListView listView;

    private boolean itemClicked = false;
    /** Sound Adapter */
    private RepeatSoundAdapter adapter;

    private DaySelectListener callback;

    /**
     * The adapter and listener are stored before initView, because initView binds the adapter to
     * the list. The listener is called on every click without a null check.
     */
    public RepeatDialogView(Context context, RepeatSoundAdapter adapter, DaySelectListener listener) {
        super(context);
        this.adapter = adapter;
        this.callback = listener;
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout to this view, so the list is found inside it.
        View view = inflater.inflate(R.layout.detail_alarm_dialog_layout_total,
                this, true);
        listView = (ListView) view.findViewById(R.id.dialog_number_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.v("TAG", "onScroll------onItemClick-----");
        itemClicked = true;
        TextView soundTitle = (TextView) view.findViewById(R.id.sound_title);
        // Expects the sound_title text of each row to carry an AlarmSetting tag. Any other tag
        // type throws ClassCastException.
        RepeatUtil.AlarmSetting sound_type = (RepeatUtil.AlarmSetting) soundTitle.getTag();
        ImageView soundView = (ImageView) view.findViewById(R.id.radio_sound_item);
        if (sound_type == RepeatUtil.AlarmSetting.RepeatTotalEveryDay) {
            // The toggle state is kept as an Integer tag of 1 or 0 on the image. A missing tag
            // throws, and any other number leaves the state unchanged, so the current selection is
            // reported as it is.
            if( ((Integer)soundView.getTag()).intValue() == 1) {
                soundView.setSelected(false);
                soundView.setTag(0);
            } else if( ((Integer)soundView.getTag()).intValue() == 0) {
                soundView.setSelected(true);
                soundView.setTag(1);
            }

            callback.onDaySelected(position, soundView.isSelected());

        } else {
            if (soundView.isSelected()) {
                soundView.setSelected(false);
            } else {
                soundView.setSelected(true);
            }
            // getChildAt counts only visible rows, so the first visible position is subtracted.
            // For example, selected position 12 with first visible position 10 gives child 2. The
            // result is null when the old row is off screen, and then the old row is not touched.
            View view1 = adapterView.getChildAt(adapter.getSelectedPosition() - adapterView.getFirstVisiblePosition());
            if (view1 != null) {
                ImageView old = (ImageView) view1.findViewById(R.id.radio_sound_item);
                old.setBackgroundResource(R.drawable.radio_button_old_selector);
                old.setSelected(false);
            }
            // The new position is stored in the adapter and the list is redrawn, then the clicked
            // row's image is marked selected, so the final state is always selected, whatever the
            // toggle just above did.
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
            soundView.setBackgroundResource(R.drawable.radio_button_old_selector);
            soundView.setSelected(true);

            // Reports the row's displayed title and its setting type.
            callback.onRepeatSelected(soundTitle.getText().toString(), (RepeatUtil.AlarmSetting)soundTitle.getTag());
        }
    }

    /**
     * Both scroll callbacks are empty. The view registers itself only because it implements the
     * interface.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    /**
     * onDaySelected serves the toggle rows, and onRepeatSelected serves the single-choice rows.
     */
    public interface DaySelectListener {
        public void onDaySelected(int position, boolean selected);
        public void onRepeatSelected(String sound_name, RepeatUtil.AlarmSetting sound_type);
    }

}
