/*
 * Shows an artist's title and description in a custom Dialog without a title bar, where either
 * close button dismisses it. The texts passed to the constructor are written out in
 * onSaveInstanceState and read back in onCreateDialog, so an instance the system recreates through
 * the empty constructor still shows them.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import jp.alvono.android.store.R;

public class ArtistDescriptionDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * タグです。
     */
    public static final String TAG = ArtistDescriptionDialogFragment.class.getSimpleName();

    private String title;

    private String description;

    private static final String KEY_TITLE = "title";

    private static final String KEY_DESCRIPTION = "description";

    /**
     * Constructor used by the system when the fragment is recreated.
     */
    public ArtistDescriptionDialogFragment() {
    }

    /**
     * Keeps the texts in fields for onCreateDialog; after recreation the saved Bundle supplies
     * them instead.
     */
    public ArtistDescriptionDialogFragment(Activity activity, String aTitle, String aDescription) {
        title = aTitle;
        description = aDescription;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // When saved state exists it overwrites the fields, so a recreated instance gets its texts
        // only from here.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(KEY_TITLE);
            description = savedInstanceState.getString(KEY_DESCRIPTION);
        }
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature has to come before setContentView, because requesting a window feature
        // after content is added throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_artist_description);
        TextView textTitle = (TextView) dialog.findViewById(R.id.text_title);
        textTitle.setText(title);
        // The layout must define text_title, artist_description, btn_close and btn_dialog_close,
        // or the lookups return null and the calls on them throw.
        TextView textDetail = (TextView) dialog.findViewById(R.id.artist_description);
        textDetail.setText(description);
        dialog.findViewById(R.id.btn_close).setOnClickListener(this);
        dialog.findViewById(R.id.btn_dialog_close).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onCreateDialog, or the texts are lost after
        // recreation.
        outState.putString(KEY_TITLE, title);
        outState.putString(KEY_DESCRIPTION, description);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(final View v) {
        // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
        // state, where a committed dismissal could throw.
        dismissAllowingStateLoss();
    }
}
