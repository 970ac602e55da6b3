/*
 * Shows a single-choice list of sounds using the adapter it is given. A click moves the marker
 * shown by each row's image from the old row to the clicked one. It stores the clicked position in
 * the adapter and reports the row's title and setting type to the SoundSelectListener.
 */
package jp.alvono.android.store.alarm;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter2.RadioSoundAdapter;
import jp.alvono.android.store.util.RepeatUtil;

/**
 *Sound Dialog View
 */
public class SoundDialogView extends LinearLayout implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /** ListView */
    private ListView listView;
    /** Sound Adapter */
    private RadioSoundAdapter adapter;

    private SoundSelectListener callback;

    public SoundDialogView(Context context, RadioSoundAdapter adapter, SoundSelectListener listener) {
        super(context);
        this.adapter = adapter;
        this.callback = listener;
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.detail_alarm_dialog_layout,
                this, true);
        // The inflated layout must contain a ListView with the id android.R.id.list.
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        TextView soundTitle = (TextView) view.findViewById(R.id.sound_title);
        RepeatUtil.AlarmSetting sound_type = (RepeatUtil.AlarmSetting) soundTitle.getTag();
        ImageView soundView = (ImageView) view.findViewById(R.id.radio_sound_item);
        // The image's pressed state is used as the selection marker. It is toggled here, but it
        // always ends up pressed after the adapter is updated below.
        if (soundView.isPressed()) {
            soundView.setPressed(false);
        } else {
            soundView.setPressed(true);
        }
        // The stored selected position is used directly as the visible-child index. The result is
        // null when no child has that index, and then no old marker is cleared.
        View view1 = adapterView.getChildAt(adapter.getSelectedPosition());
        if (view1 != null) {
            ImageView old = (ImageView) view1.findViewById(R.id.radio_sound_item);
            old.setBackgroundResource(R.drawable.radio_button_old_selector);
            old.setPressed(false);
        }
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
        soundView.setBackgroundResource(R.drawable.radio_button_old_selector);
        soundView.setPressed(true);

        // The listener is called without a null check, so it must be given to the constructor.
        callback.onSoundSelected(soundTitle.getText().toString(), (RepeatUtil.AlarmSetting)soundTitle.getTag());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        System.out.println("-------");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // On every scroll state change, the list's saved state is taken and restored straight
        // away.
        Parcelable p = listView.onSaveInstanceState();
        listView.onRestoreInstanceState(p);
        System.out.println("--------");
    }


    public interface SoundSelectListener {
        public void onSoundSelected(String sound_name, RepeatUtil.AlarmSetting sound_type);
    }

}
