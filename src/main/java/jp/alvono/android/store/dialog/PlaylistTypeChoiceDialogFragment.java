/*
 * Lets the user choose whether tracks or videos go into a playlist, in a themed AlertDialog with a
 * two-row list. Row clicks go straight to the listener passed to the constructor. That listener is
 * not saved, so after system recreation through the empty constructor the list still shows but
 * clicks reach nothing. The dialog has no buttons and does not close itself on a click.
 */
package jp.alvono.android.store.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;

/**
 * プレイリストに追加する種別（トラック/ビデオ）を選択するダイアログ.
 */
public class PlaylistTypeChoiceDialogFragment extends BaseDialogFragment {

    private static final String TAG = PlaylistTypeChoiceDialogFragment.class.getSimpleName();

    /**
     * Null when the framework recreated the fragment, in which case setOnItemClickListener below
     * installs no handler.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Constructor.
     *
     * @param listener
     *            the listener for item selection
     */
    public PlaylistTypeChoiceDialogFragment(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Constructor used by the framework when the fragment is re-created.
     */
    public PlaylistTypeChoiceDialogFragment() {
    }

    @SuppressLint("InlinedApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getAppContext();
        AlertDialog.Builder builder;
        LayoutInflater inflater;

        // Android 3.0以降の場合、テーマを指定できるようにする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
            inflater = LayoutInflater.from(builder.getContext());
        } else {
            builder = new AlertDialog.Builder(getActivity());
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_Dialog_Login_Ksd);
            inflater = LayoutInflater.from(contextThemeWrapper);
        }
        builder.setTitle(R.string.playlist_add_video_type_choice);

        // The order fixes the positions the listener sees: 0 means track and 1 means video.
        List<String> contents = new ArrayList<String>();
        contents.add(getString(R.string.playlist_add_video_type_track));
        contents.add(getString(R.string.playlist_add_video_type_video));

        View layout = inflater.inflate(R.layout.dialog_playlist_type_choice, null);

        ListView listview = (ListView) layout.findViewById(android.R.id.list);

        // The base adapter inflates the row and fills android.R.id.text1. This override only
        // recolors that text.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.adapter_playlist_type_choice_item, contents) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the row view
                View view = super.getView(position, convertView, parent);

                // Get the TextView of the row
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                // White text is forced because the rows are inflated with the application context,
                // not the dark dialog theme.
                textView.setTextColor(Color.WHITE);

                return textView;
            }
        };

        listview.setAdapter(adapter);

        listview.setScrollingCacheEnabled(false);

        // Clicks go only to the caller's listener, so the caller must dismiss the dialog itself if
        // needed.
        listview.setOnItemClickListener(itemClickListener);

        builder.setView(layout);

        return builder.create();
    }
}
