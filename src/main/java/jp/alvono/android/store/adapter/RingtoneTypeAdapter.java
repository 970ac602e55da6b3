/*
 * Lists ringtone types as pairs of a name and a preset text, greying a row when it is not enabled
 * or when setDisabled(true) has been called. Row 0 is enabled only when
 * AdvertisingHelper.hasTelephony reports telephony; every other row is always enabled. The
 * layout's original text colors are cached so greyed rows can be restored when reused.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;

public class RingtoneTypeAdapter extends ArrayAdapter<Pair<String, String>> {

    private static final String TAG = RingtoneTypeAdapter.class.getSimpleName();

    private boolean disabled;

    /**
     * Captured from the first inflated row so that recycled, greyed rows can get the layout's
     * original color lists back.
     */
    private ColorStateList titleColors;
    private ColorStateList presetsColors;

    public RingtoneTypeAdapter(Context context, int resource, List<Pair<String, String>> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_ringtonetype_item, null);
            // Read only once; later inflations reuse the same lists.
            if (titleColors == null) {
                titleColors = ((TextView) convertView.findViewById(R.id.ringtone_name)).getTextColors();
                presetsColors = ((TextView) convertView.findViewById(R.id.ringtone_presets)).getTextColors();
            }
        }

        final Pair<String, String> item = getItem(position);

        TextView title = (TextView) convertView.findViewById(R.id.ringtone_name);
        title.setText(item.first);

        TextView presets = (TextView) convertView.findViewById(R.id.ringtone_presets);
        presets.setText(item.second);

        // Both text views are set in each branch because rows are recycled and a greyed row may be
        // reused for an enabled item.
        if (!isEnabled(position) || disabled) {
            title.setTextColor(getContext().getResources().getColor(R.color.ringtone_text_unsupport));
            presets.setTextColor(getContext().getResources().getColor(R.color.ringtone_text_unsupport));
        } else if (titleColors != null) {
            title.setTextColor(titleColors);
            presets.setTextColor(presetsColors);
        }
        return convertView;
    }

    public void setDisabled(boolean dis) {
        this.disabled = dis;
    }

    @Override
    public boolean isEnabled(int position) {
        // Checked on each call: on a device without telephony, row 0 is reported disabled, so
        // ListView does not treat it as clickable.
        if (position != 0) {
            return true;
        } else {
            return AdvertisingHelper.hasTelephony(getContext());
        }
    }

}
