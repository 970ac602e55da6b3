/*
 * Shows an OK-only confirmation AlertDialog with a standard message and a custom view holding a
 * checkbox. When OK is pressed, the checkbox state is read and passed to notifyPositive as a
 * boolean under "result_key".
 */
package jp.alvono.android.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.alvono.android.store.R;

/**
 * プレイリスト確認ダイアログ.
 */
public class PlaylistMixConfirmDialogFragment extends BaseDialogFragment {

    private static final String TAG = PlaylistMixConfirmDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getAppContext();

        // The view is inflated with the application context and gets no dialog theme, so the label
        // is forced to white below to stay readable.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.dialog_playlist_mix_confirm, null);

        final TextView tv = (TextView) view.findViewById(R.id.mix_playlist_textview);
        // White text is set by hand for the label inside the inflated view.
        tv.setTextColor(Color.WHITE);

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(R.string.dialog_title_confirm);

        builder.setMessage(R.string.playlist_add_newlist_message);
        builder.setView(view);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The checkbox is looked up and read when OK is pressed, so the value reflects the
                // user's last toggle.
                CheckBox chkBox = (CheckBox) view.findViewById(R.id.mix_playlist_checkbox);
                Bundle data = new Bundle();
                data.putBoolean("result_key", chkBox.isChecked());
                notifyPositive(data);
            }
        });

        return builder.create();
    }

}
