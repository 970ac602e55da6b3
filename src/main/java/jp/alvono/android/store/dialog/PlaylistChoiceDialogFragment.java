/*
 * Lists the given playlists in a themed AlertDialog so the user can pick one to add tracks to. The
 * list and the click listener come only through the constructor and are not saved in any Bundle. A
 * fragment that the system recreates with the empty constructor therefore closes itself in
 * onCreate instead of building the dialog. Row clicks go straight to the caller's listener, so the
 * caller decides what happens and whether the dialog closes.
 */
package jp.alvono.android.store.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.PlaylistAddTrackAdapter;
import jp.alvono.android.store.media.MediaParcelable;

/**
 * トラック追加先のプレイリストを選択するダイアログ.
 */
public class PlaylistChoiceDialogFragment extends BaseDialogFragment {

    private static final String TAG = PlaylistChoiceDialogFragment.class.getSimpleName();

    /**
     * Null whenever the empty constructor was used. The loop in onCreateDialog depends on it being
     * set.
     */
    private List<MediaParcelable> tracks;

    /**
     * Handed directly to the ListView. Its position argument is the index into the tracks list.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Constructor.
     *
     * @param tracks
     *            the list of playlists to choose from
     * @param clickListener
     *            the listener
     */
    public PlaylistChoiceDialogFragment(List<MediaParcelable> tracks, AdapterView.OnItemClickListener clickListener) {
        this.tracks = tracks;
        this.itemClickListener = clickListener;
    }

    /**
     * Constructor used by the system when the fragment is recreated.
     */
    public PlaylistChoiceDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has neither its list nor its listener, so it closes.
        if (tracks == null) {
            // Turning off showsDialog keeps DialogFragment from calling onCreateDialog, which
            // would otherwise call size() on the null list. The state-loss variant lets this run
            // while state may already be saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getAppContext();
        AlertDialog.Builder builder;
        LayoutInflater inflater;
        // Android 3.0以降の場合、テーマを指定できるようにする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API 11, the builder takes the Holo dark theme, and the inflater uses the
            // builder's themed context so the custom layout matches it.
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
            inflater = LayoutInflater.from(builder.getContext());
        } else {
            builder = new AlertDialog.Builder(getActivity());
            // Before API 11, the builder cannot take a theme, so only the inflated layout gets the
            // style, through a ContextThemeWrapper.
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_Dialog_Login_Ksd);
            inflater = LayoutInflater.from(contextThemeWrapper);
        }
        builder.setTitle(R.string.playlist_add_track_message);

        PlaylistAddTrackAdapter adapter = new PlaylistAddTrackAdapter(context, R.layout.adapter_playlist_add_track_choice_item);
        // Items are added in list order, so row n maps to tracks.get(n).
        for (int i = 0; i < tracks.size(); i++) {
            adapter.add(tracks.get(i));
        }

        View layout = inflater.inflate(R.layout.dialog_playlist_add_track_choice, null);
        ListView listview = (ListView) layout.findViewById(android.R.id.list);
        listview.setAdapter(adapter);
        listview.setScrollingCacheEnabled(false);
        listview.setOnItemClickListener(itemClickListener);

        builder.setView(layout);

        // The only button sits in the positive slot but is labeled cancel. It just closes the
        // dialog and sends no result.
        builder.setPositiveButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
