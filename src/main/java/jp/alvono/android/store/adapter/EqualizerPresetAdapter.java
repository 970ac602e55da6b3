/*
 * Lists equalizer presets as name and flag pairs, with a radio button on each row, and tracks a
 * single selection by position. The constructor takes the first pair whose flag is true as the
 * initial selection. After that, a click on the row or on its radio button moves the selection,
 * redraws the list and reports the new index to the listener. The arrow icon reports its own
 * position separately and leaves the selection unchanged. The arrow's image depends on whether the
 * preset name matches the "off" or "custom" string resource.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;

public class EqualizerPresetAdapter extends ArrayAdapter<Pair<String, Boolean>> {

    private static final String TAG = EqualizerPresetAdapter.class.getSimpleName();
    /**
     * -1 means nothing is selected. The value is set by the constructor scan and then by
     * updateSelection.
     */
    private int selectedPosition = -1;
    private EqualizerPresetListener listener;
    /**
     * Kept so that getView can inflate the same layout that was given to the base adapter.
     */
    private int layoutResId;

    public EqualizerPresetAdapter(Context context, int layoutResId,
                                  List<Pair<String, Boolean>> objects) {
        super(context, layoutResId, objects);
        this.layoutResId = layoutResId;
        // Scans the adapter's items and stops at the first true flag, so only the first flagged
        // preset counts. For example, flags of false, true, true give position 1, and no true flag
        // leaves -1.
        for (int index = 0; index < objects.size(); ++index) {
            Pair<String, Boolean> pair = getItem(index);
            if (pair.second) {
                selectedPosition = index;
                break;
            }
        }
    }

    public void setListener(EqualizerPresetListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResId, null);
        } else {
            view = convertView;
        }

        final Pair<String, Boolean> item = getItem(position);

        final TextView titleText = (TextView) view.findViewById(R.id.equalizer_name);
        titleText.setText(item.first);

        final ImageView arrowImage = (ImageView) view.findViewById(R.id.equalizer_image_arrow);
        // The arrow listener captures this bind's position and is attached again on every bind. It
        // only notifies the listener and does not touch the selection.
        arrowImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onArrowClicked(position);
                }
            }
        });

        // Matches the preset name against string resources. The "off" preset gets a transparent
        // image and an invisible arrow, which keeps its space. "Custom" and every other preset get
        // their own visible selectors.
        if (TextUtils.equals(item.first, getContext().getText(R.string.equalizer_preset_off))) {
            arrowImage.setImageResource(R.drawable.trans);
            arrowImage.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals(item.first,
                getContext().getText(R.string.equalizer_preset_custom))) {
            arrowImage.setImageResource(R.drawable.equalizer_list_custom_selector);
            arrowImage.setVisibility(View.VISIBLE);
        } else {
            arrowImage.setImageResource(R.drawable.equalizer_list_selector);
            arrowImage.setVisibility(View.VISIBLE);
        }

        final RadioButton radioButton = (RadioButton) view.findViewById(R.id.equalizer_radio);
        radioButton.setChecked(item.second);

        // The checked state comes from selectedPosition, so after any rebind exactly one row is
        // checked, or none while the value is -1.
        radioButton.setChecked(position == selectedPosition);
        // The radio button and the whole row share the same handling. Both call updateSelection
        // first, so the index they report is this row's position.
        radioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelection(item, position);
                if (listener != null) {
                    listener.onPresetSelected(selectedPosition);
                }
            }
        });

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelection(item, position);
                if (listener != null) {
                    listener.onPresetSelected(selectedPosition);
                }
            }
        });

        return view;
    }

    /**
     * selectedPosition may still be -1, in which case there is no previous selection to clear.
     * The stored pairs are never replaced, so selection lives only in selectedPosition.
     */
    private void updateSelection(Object item, int position) {
        if (selectedPosition >= 0) {
            Pair<String, Boolean> oldItem = getItem(selectedPosition);
            oldItem = Pair.create(oldItem.first, false);
        }

        Pair<String, Boolean> newItem = getItem(position);
        newItem = Pair.create(newItem.first, true);

        selectedPosition = position;
        // Rebinding every visible row moves the checked radio to the new position. Clicking the
        // row that is already selected still notifies observers and reports it again.
        notifyDataSetChanged();
    }

    /**
     * onPresetSelected receives the newly selected position. onArrowClicked receives the position
     * of the row whose arrow was tapped.
     */
    public interface EqualizerPresetListener {
        public void onPresetSelected(int index);

        public void onArrowClicked(int index);
    }
}
