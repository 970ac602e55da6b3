/*
 * Builds the rows of a lock-screen settings list, each one a title from the string list plus a
 * switch. Each row's switch and enabled state come from LockScreenPreferences, the API level and
 * the is_tablet resource flag. Position 0 holds the on/off switch, checked when the lock screen is
 * enabled. Position 1 holds a switch that is checked when the lock-screen type is the default, and
 * it can be used only when the lock screen is available. Positions 2 and up show no switch. The
 * constructor's checked-change listener is attached to each inflated switch, and each visible
 * switch is tagged with its row's title.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.Switch;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.remote.LockScreenPreferences;

public class LockScreenSettingAdapter extends ArrayAdapter<String> {

    private static final String TAG = LockScreenSettingAdapter.class.getSimpleName();

    private int layoutResId;

    private CompoundButton.OnCheckedChangeListener checkedListener;

    private Context context;

    /**
     * resource is the row layout that getView inflates, and it must contain the lock_screen_switch
     * and lock_screen_item_title views.
     */
    public LockScreenSettingAdapter(Context context, int resource, List<String> items,CompoundButton.OnCheckedChangeListener checkedListener) {
        super(context, resource, items);
        this.context = context;
        layoutResId = resource;
        this.checkedListener = checkedListener;
    }

    private static class LockScreenViewHolder {

        Switch switchView;

        TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LockScreenViewHolder holder;

        if (row == null) {
            row = LayoutInflater.from(context).inflate(layoutResId, null);
            holder = new LockScreenViewHolder();
            holder.switchView = (Switch) row.findViewById(R.id.lock_screen_switch);
            holder.switchView.setOnCheckedChangeListener(checkedListener);
            holder.title = (TextView) row.findViewById(R.id.lock_screen_item_title);
            row.setTag(holder);
        } else {
            holder = (LockScreenViewHolder) row.getTag();
        }

        String item = getItem(position);
        // Read on every call, so the rows follow the preference as it stands when the list
        // redraws.
        boolean isChecked = LockScreenPreferences.isLockScreenEnabled(context);
        holder.title.setText(item);
        // Hidden first so that a recycled view that held row 0 or 1 shows no switch at position 2
        // or later.
        holder.switchView.setVisibility(View.GONE);
        if (position < 2) {
            holder.switchView.setVisibility(View.VISIBLE);
            holder.title.setText(item);
            holder.switchView.setTag(item);
            if (position == 0) {
                holder.switchView.setEnabled(true);
                holder.switchView.setChecked(isChecked);
                row.setEnabled(true);
            } else {
                // This is the same test as isLockScreenAvailable: the lock screen is on, the
                // device is not a tablet, and the API level is ICE_CREAM_SANDWICH or newer. If any
                // part fails, the switch is disabled, but its checked state is still set below.
                if(isChecked && (!context.getResources().getBoolean(R.bool.is_tablet))) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        holder.switchView.setEnabled(true);
                    } else {
                        holder.switchView.setEnabled(false);
                    }
                } else {
                    holder.switchView.setEnabled(false);
                }
                holder.switchView.setChecked(LockScreenPreferences.isLockScreenTypeDefault(context));

                if (isChecked) {
                    row.setEnabled(true);
                } else {
                    row.setEnabled(false);
                }
            }
        } else if (isLockScreenAvailable(isChecked) && !LockScreenPreferences.isLockScreenTypeDefault(context)) {
            // Rows from position 2 on are enabled only when the lock screen is available and the
            // type is not the default, so the default type keeps them disabled even when the lock
            // screen is available.
            row.setEnabled(true);
        } else {
            row.setEnabled(false);
        }
        return row;
    }

    private boolean isLockScreenAvailable(boolean isChecked) {
        return isChecked && !context.getResources().getBoolean(R.bool.is_tablet) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
