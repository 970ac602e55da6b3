/*
 * Shows a list of string options as radio rows and marks the row whose text equals the first
 * element of the pair returned by AlarmReceiver.getSleepTimer. getView reuses rows through a view
 * holder kept in the view's tag. clear() detaches the adapter by dropping its context rather than
 * removing items, and after that getView stops binding rows.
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

import jp.alvono.android.store.R;
import jp.alvono.android.store.receiver.AlarmReceiver;

public class AlarmChoiceAdapter extends ArrayAdapter {

    /**
     * Set in the constructor and nulled only by clear(); getView checks it before doing anything
     * else.
     */
    private Context context;
    /**
     * The same layout id goes to the superclass and is used here to inflate each row.
     */
    private int layoutResId;

    static class AlarmChoiceViewHolder {
        RadioButton radioButton;
        TextView messageView;
    }

    @Override
    public Object getItem(int position) {
        // Routes through getStringItem so callers get the item already cast to String.
        return getStringItem(position);
    }

    public AlarmChoiceAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.layoutResId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Contextがなければ何もせずconvertViewを返す
        if (null == this.context) {
            return convertView;
        }

        AlarmChoiceViewHolder holder;

        // convertViewがなければInflate
        if (null == convertView) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            convertView = layoutInflater.inflate(layoutResId, null);

            holder = new AlarmChoiceViewHolder();
            holder.radioButton = (RadioButton)convertView.findViewById(R.id.radio_item);
            holder.messageView = (TextView)convertView.findViewById(R.id.text_message);
            convertView.setTag(holder);
        }

        // ViewHolderがあった場合には取得
        else {
            holder = (AlarmChoiceViewHolder)convertView.getTag();
        }

        // ListViewに表示するViewの設定
        String message = getStringItem(position);
        holder.messageView.setText(message);

        // Read again for every bound row, so a changed stored selection shows once the list
        // redraws. Selection works by text match: with items "15 min" and "30 min" and a stored
        // first of "30 min", only the second row is checked and given the selected drawable.
        Pair selectedAlarmUrlPair = AlarmReceiver.getSleepTimer(context);

        holder.radioButton.setButtonDrawable(R.drawable.radio_button);
        if (((String) selectedAlarmUrlPair.first).equals(message)) {
            holder.radioButton.setChecked(true);
            holder.radioButton.setButtonDrawable(R.drawable.radio_button_select);
        } else {
            holder.radioButton.setChecked(false);
            holder.radioButton.setButtonDrawable(R.drawable.radio_button);
        }

        return convertView;
    }

    public String getStringItem(int position) {
        return (String)super.getItem(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public void clear() {
        // Does not call super.clear(), so the items stay; only the context is dropped, which makes
        // getView return convertView as given.
        this.context = null;
    }
}
