/*
 * Shows an array of title strings in a list whose row styling depends on position: the last row
 * gets a bottom spacer, a bottom divider and an out-link icon, the first row gets a top spacer,
 * and the rest only an arrow. Row views are inflated once, their children cached in a ViewHolder
 * tag, and reused whenever convertView is supplied.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;

public class TitleAdapter extends ArrayAdapter {

    private int layoutId;

    private static class ViewHolder {
        TextView title;
        View topDivider;
        View bottomDivider;
        LinearLayout topBlank;
        LinearLayout bottomBlank;
    }

    /**
     * Returns the same string as getTitle, typed as Object.
     */
    @Override
    public Object getItem(int position) {
        return getTitle(position);
    }

    public TitleAdapter(Context context, int resourceId, String[] objects) {
        super(context, resourceId, objects);

        // Layout inflated by getView for new rows.
        layoutId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(layoutId, null);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) v.findViewById(R.id.text_title);
            holder.topDivider = v.findViewById(R.id.item_top_divier);
            holder.bottomDivider = v.findViewById(R.id.item_bottom_divier);
            holder.topBlank = (LinearLayout) v.findViewById(R.id.item_top_blank);
            holder.bottomBlank = (LinearLayout) v.findViewById(R.id.item_bottom_blank);
            v.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) v.getTag();

        String title = getTitle(position);
        holder.title.setText(title);

        // Every row starts from the same state because convertView may carry styling from another
        // position.
        holder.topDivider.setVisibility(View.VISIBLE);
        holder.bottomDivider.setVisibility(View.GONE);
        holder.topBlank.setVisibility(View.GONE);
        holder.bottomBlank.setVisibility(View.GONE);

        // The last-row check comes first, so in a one-item list row 0 gets the bottom spacer and
        // out-link icon and no top spacer.
        if (position + 1 == getCount()) {
            holder.bottomBlank.setVisibility(View.VISIBLE);
            holder.bottomDivider.setVisibility(View.VISIBLE);
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_prd_outlink_bl, 0);
        }
        else if (position == 0) {
            holder.topBlank.setVisibility(View.VISIBLE);
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_common_arrow_bl, 0);
        }
        else {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_common_arrow_bl, 0);
        }

        return v;
    }

    /**
     * Casts the backing array element, which the constructor supplies as a String.
     */
    public String getTitle(int position) {
        return (String)super.getItem(position);
    }
}
