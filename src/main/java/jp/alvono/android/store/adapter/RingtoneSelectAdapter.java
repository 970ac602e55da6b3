/*
 * A single-choice list of ringtone names, where each item pairs a name with a flag saying whether
 * it starts out selected. The constructor takes the first flagged item as the selection. Taps on
 * either the radio or the row move the selection and redraw the list, so at most one radio is
 * checked.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;

public class RingtoneSelectAdapter extends ArrayAdapter<Pair<String, Boolean>> {

    private static final String TAG = RingtoneSelectAdapter.class.getSimpleName();
    /**
     * -1 means nothing is selected; with [(A,false),(B,true),(C,true)] the constructor stops at B
     * and stores 1.
     */
    private int selectedPosition = -1;

    public RingtoneSelectAdapter(Context context, int resource, List<Pair<String, Boolean>> objects) {
        super(context, resource, objects);
        // pair.second is unboxed, so every flag must be non-null.
        for (int i = 0; i < objects.size(); i++) {
            Pair<String, Boolean> pair = getItem(i);
            if (pair.second) {
                selectedPosition = i;
                break;
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_ringtone_item, null);

        Pair<String, Boolean> name = getItem(position);

        TextView title = (TextView) convertView.findViewById(R.id.ringtone_name);
        title.setText(name.first);

        final Object item = name;
        RadioButton rad = (RadioButton) convertView.findViewById(R.id.ringtone_radio);
        rad.setChecked(name.second);
        // The stored index sets the final checked state, so rows follow selectedPosition rather
        // than the pairs' flags.
        rad.setChecked(position == selectedPosition);

        // Both the radio and the whole row select the item, so a tap on either has the same
        // result.
        rad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRingtone(item, position);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRingtone(item, position);
            }
        });

        return convertView;
    }

    private void selectRingtone(Object item, int position) {
        if (selectedPosition >= 0) {
            Pair.create(getItem(selectedPosition).first, false);
        }
        Pair.create(getItem(position).first, true);
        // Storing the index and notifying redraws every visible row; tapping C in the example
        // moves the check from B to C.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

}
