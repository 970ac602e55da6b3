/*
 * Shows SNS account rows: a name with an icon picked by comparing the name to four category
 * strings, and a login-state line. Each item pairs a name with a nullable flag. True or false
 * shows the logged-in or not-logged-in text, and null hides the state line.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;

public class SnsAccountAdapter extends ArrayAdapter<Pair<String, Boolean>> {

    private static final String TAG = SnsAccountAdapter.class.getSimpleName();

    /**
     * Used only for the category string lookups; inflation goes through getContext().
     */
    private Context context;
    private int layoutResId;

    /**
     * ViewHolderパターン
     */
    private static class SnsAccountViewHolder {
        TextView nameView;
        TextView stateView;
    }

    public SnsAccountAdapter(Context context, int resource, List<Pair<String, Boolean>> objects) {
        super(context, resource, objects);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated from the constructor's resource id with no parent.
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
            SnsAccountViewHolder holder = new SnsAccountViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.sns_name);
            holder.stateView = (TextView) convertView.findViewById(R.id.sns_state);
            convertView.setTag(holder);
        }

        SnsAccountViewHolder holder = (SnsAccountViewHolder) convertView.getTag();

        final Pair<String, Boolean> account = getItem(position);

        holder.nameView.setText(account.first);
        // Matching is by exact text against string resources, so a name must equal the localized
        // category string. A name that matches none of them leaves the view's compound drawables
        // as they were.
        if (TextUtils.equals(account.first, context.getString(R.string.sns_category_twitter))) {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_common_twitter, 0, 0, 0);
        } else if (TextUtils.equals(account.first, context.getString(R.string.sns_category_facebook))) {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_common_facebook, 0, 0, 0);
        } else if (TextUtils.equals(account.first, context.getString(R.string.sns_category_mixi))) {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_common_mixi, 0, 0, 0);
        } else if (TextUtils.equals(account.first, context.getString(R.string.sns_category_line))) {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_common_line, 0, 0, 0);
        }
        // Hiding with INVISIBLE rather than GONE keeps the row height the same whether or not a
        // state is shown; the text is also cleared.
        if (account.second != null) {
            holder.stateView.setVisibility(View.VISIBLE);
            holder.stateView.setText(account.second ? R.string.sns_status_login
                    : R.string.sns_status_non_login);
        } else {
            holder.stateView.setVisibility(View.INVISIBLE);
            holder.stateView.setText(null);
        }

        return convertView;
    }
}
