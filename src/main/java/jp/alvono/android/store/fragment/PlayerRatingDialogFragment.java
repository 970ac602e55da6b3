/*
 * Shows a star rating for the session track and writes a changed rating back to the media library.
 * onAttach keeps the application context. onViewCreated reads the track id from SessionState and
 * loads the stored rating into the bar. The save button stores the bar's value and records success
 * in ratingSaved. onDismiss reads that flag, so the save must happen before the dismissal it
 * triggers, and the flag is cleared on every dismissal.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.R;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.SessionState;

/**
 * Dialog for rating the track whose id SessionState.getTrackId() holds. The callback hears about it
 * only when a save succeeded.
 */
public class PlayerRatingDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String logTag = PlayerRatingDialogFragment.class.getSimpleName();
    /**
     * Set only by a successful save in onClick, and read and reset in onDismiss; it decides
     * whether notifyDismissed runs.
     */
    private boolean ratingSaved = false;
    private RatingBar ratingBar;
    private String trackId;

    private Context appContext;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onViewCreated and onClick use this context for the library lookup and update; onAttach
        // runs before either of them.
        appContext = activity.getApplicationContext();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_player_rating_dialog, container, false);

        return view;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView txtAlert = (TextView) view.findViewById(R.id.text_title);
        txtAlert.setText(R.string.rating);
        ratingBar = (RatingBar) view.findViewById(R.id.player_ratingbar);
        trackId = SessionState.getTrackId();

        // With no track id there is nothing to rate, so the dialog closes at once and no button
        // listeners are set.
        if (TextUtils.isEmpty(trackId)) {
            dismissAllowingStateLoss();
        } else {
            MediaParcelable media = MediaFileRemover.findMediaById(appContext, Long.valueOf(trackId).longValue());
            // The stored rating is truncated to an int before it is shown, so the bar starts on a
            // whole star.
            ratingBar.setRating(media.getRating().intValue());
            view.findViewById(R.id.btn_close).setOnClickListener(this);
            view.findViewById(R.id.btn_dialog_save).setOnClickListener(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // ratingBar is null when the view was never created; without a successful save the
        // dismissal passes no result.
        if (ratingBar != null && ratingSaved) {
            float score = ratingBar.getRating();
            Bundle args = new Bundle();
            // The float rating is truncated, not rounded: 3.5 gives 3 under key_rating, the same
            // value onClick stored.
            int intscore = Float.valueOf(score).intValue();
            args.putInt("key_rating", intscore);
            notifyDismissed(args);
        }
        ratingSaved = false;
        super.onDismiss(dialog);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_dialog_save:
            if (!TextUtils.isEmpty(trackId) && appContext != null && ratingBar != null) {
                float score = ratingBar.getRating();
                // updateRating's result becomes ratingSaved. dismissAllowingStateLoss below then
                // runs onDismiss, which reports the score only when this is true. If the guard
                // fails, ratingSaved stays false and nothing is reported.
                ratingSaved = MediaLibraryHelper.updateRating(appContext, Integer.parseInt(trackId), Float.valueOf(score)
                        .intValue());
            }
            dismissAllowingStateLoss();
            break;
        case R.id.btn_close:
            dismissAllowingStateLoss();
            break;
        // Any other clicked view also closes the dialog without saving.
        default:
            dismissAllowingStateLoss();
            break;
        }
    }
}
