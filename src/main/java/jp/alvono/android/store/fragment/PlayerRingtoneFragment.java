/*
 * Lets the user set the session track as the phone ringtone, the notification sound or both, and
 * shows which sounds are set now. onCreateView inflates the layout and initViews binds every
 * widget and listener. initViews uses the application context that onAttach stored, so onAttach
 * must run first. onViewCreated then fills the views: a video track gets a separate layout, while
 * an audio track copies its path and title from SessionState. Submitting hands the path and both
 * checkbox states to RingtoneHelper, reports the outcome in a toast and closes the dialog;
 * onDestroyView drops listeners and view references.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.dialog.PlayerCommonDialogFragment;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.RingtoneHelper;
import jp.alvono.android.store.util.SessionState;

public class PlayerRingtoneFragment extends PlayerCommonDialogFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    public static final String logTag = PlayerRingtoneFragment.class.getSimpleName();

    /**
     * Both stay empty unless updateLayoutByFileType finds a non-video track; submit passes
     * trackPath to RingtoneHelper as it is.
     */
    private String trackTitle = "";
    private String trackPath = "";

    private ImageButton closeButton;
    private Button cancelButton;

    private Button submitButton;

    private LinearLayout mainLayout;
    private LinearLayout videoLayout;
    private TextView titleView;
    private TextView messageView;
    private TextView titleText;
    private TextView melodyText;
    private TextView noticeText;

    private CheckBox melodyCheckBox;
    private CheckBox noticeCheckBox;

    private TextView unsupportedText;

    private Context appContext;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        View view = inflater.inflate(R.layout.fragment_player_ringtone, container, false);
        initViews(view);
        return view;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshRingtoneView();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mainLayout is null when the inflated layout lacked that view; refreshRingtoneView has
        // already shown the retry toast by now, and the dialog closes.
        if (mainLayout == null) {
            dismiss();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // Listeners are cleared before the references are dropped, so the widgets no longer call
        // back into this fragment once its view is gone.
        if (melodyCheckBox != null) {
            melodyCheckBox.setOnCheckedChangeListener(null);
            melodyCheckBox = null;
        }
        if (noticeCheckBox != null) {
            noticeCheckBox.setOnCheckedChangeListener(null);
            noticeCheckBox = null;
        }
        if (submitButton != null) {
            submitButton.setOnClickListener(null);
            submitButton = null;
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
            cancelButton = null;
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
            closeButton = null;
        }
        mainLayout = null;
        videoLayout = null;
        titleText = null;
        messageView = null;
        melodyText = null;
        noticeText = null;
        unsupportedText = null;
        super.onDestroyView();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.player_ringtone_button_submit:
            boolean success;
            try {
                RingtoneHelper ringtone = new RingtoneHelper(appContext);
                // The checkbox states pick the targets; submit is only enabled while at least one
                // of them is checked.
                success = ringtone.setRingtoneByPath(trackPath, melodyCheckBox.isChecked(), noticeCheckBox.isChecked());
                if (success) {
                    showToast(appContext.getString(R.string.ringtone_message_saved));
                    // After a save, the labels are reloaded from RingtoneHelper so they show what
                    // is now set.
                    String[] ringtoneTitles = loadRingtoneNames();
                    melodyText.setText(MediaUtils.getTrackName(appContext, ringtoneTitles[0]));
                    noticeText.setText(MediaUtils.getTrackName(appContext, ringtoneTitles[1]));
                } else {
                    showToast(appContext.getString(R.string.ringtone_message_failed));
                }
            } catch (IllegalArgumentException e) {
                Logger.logWarningException(logTag, e);
                showToast(appContext.getString(R.string.ringtone_message_device_not_support));
            }

            // $FALL-THROUGH$
        case R.id.player_ringtone_button_cancel:
        default:
            // Submit falls through to here, so the dialog closes after every outcome, as it does
            // for cancel, close and any other view.
            dismiss();
            break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Submit is enabled while either box is checked: unchecking the last box disables it, and
        // checking either box enables it.
        if (!melodyCheckBox.isChecked() && !noticeCheckBox.isChecked()) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    /**
     * initialize ui components
     */
    private void initViews(View view) {
        closeButton = (ImageButton) view.findViewById(R.id.btn_close);
        titleView = (TextView) view.findViewById(R.id.text_title);
        titleView.setText(appContext.getString(R.string.fragment_ringtone_title));
        mainLayout = (LinearLayout) view.findViewById(R.id.player_ringtone_layout_main);
        videoLayout = (LinearLayout) view.findViewById(R.id.player_ringtone_layout_video);
        titleText = (TextView) view.findViewById(R.id.player_ringtone_title);
        messageView = (TextView) view.findViewById(R.id.player_ringtone_message);
        melodyText = (TextView) view.findViewById(R.id.player_ringtone_text_melody);
        noticeText = (TextView) view.findViewById(R.id.player_ringtone_text_notice);
        melodyCheckBox = (CheckBox) view.findViewById(R.id.player_ringtone_checkbox_melody);
        noticeCheckBox = (CheckBox) view.findViewById(R.id.player_ringtone_checkbox_notice);
        unsupportedText = (TextView) view.findViewById(R.id.player_ringtone_text_unsupported);
        submitButton = (Button) view.findViewById(R.id.player_ringtone_button_submit);
        cancelButton = (Button) view.findViewById(R.id.player_ringtone_button_cancel);
        // Without telephony, the melody box is disabled and greyed and the unsupported notice
        // appears, which leaves only the notification box usable.
        if (!AdvertisingHelper.hasTelephony(appContext)) {
            unsupportedText.setVisibility(View.VISIBLE);
            melodyCheckBox.setEnabled(false);
            melodyCheckBox.setTextColor(getResources().getColor(R.color.player_ringtone_text_unsupport));
            melodyText.setTextColor(getResources().getColor(R.color.player_ringtone_text_unsupport));
        }
        // Submit starts disabled, and only onCheckedChanged enables it, once a box is checked.
        submitButton.setEnabled(false);
        melodyCheckBox.setOnCheckedChangeListener(this);
        noticeCheckBox.setOnCheckedChangeListener(this);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // This class does not list OnKeyListener itself, so it gets that type from its parent; the
        // dialog's key events go there.
        getDialog().setOnKeyListener(this);
    }

    private void refreshRingtoneView() {
        // A missing main layout means the views cannot be filled; the retry toast is shown and
        // onActivityCreated then closes the dialog.
        if (mainLayout == null) {
            showToast(appContext.getString(R.string.ringtone_message_retry));
        } else {
            // This runs first because it sets trackTitle, which the title label below reads; for a
            // video, trackTitle stays empty.
            updateLayoutByFileType();
            String[] ringtoneTitles = loadRingtoneNames();
            // Index 0 is shown as the melody and index 1 as the notification sound.
            melodyText.setText(MediaUtils.getTrackName(appContext, ringtoneTitles[0]));
            noticeText.setText(MediaUtils.getTrackName(appContext, ringtoneTitles[1]));
            titleText.setText(MediaUtils.getTrackName(appContext, trackTitle));
            messageView.setText(appContext.getString(R.string.ringtone_message_setting));
        }
    }

    /**
     * Returns the titles from RingtoneHelper with each null or empty entry replaced by the silent
     * label, so no label shows blank.
     */
    private String[] loadRingtoneNames() {
        RingtoneHelper ringtone = new RingtoneHelper(appContext);
        String[] ringtoneTitles = ringtone.getRingtoneTitles();
        for (int ii = 0; ii < ringtoneTitles.length; ii++) {
            if (TextUtils.isEmpty(ringtoneTitles[ii])) {
                ringtoneTitles[ii] = appContext.getString(R.string.ringtone_silent);
            }
        }
        return ringtoneTitles;
    }

    private void updateLayoutByFileType() {
        boolean video = false;
        String id = SessionState.getTrackId();
        // Any failure in the id parse or the lookup, such as a non-numeric id, is swallowed and
        // leaves video false, so the track is treated as audio.
        try {
            if (!TextUtils.isEmpty(id)) {
                MediaParcelable mp = MediaFileRemover.findMediaById(appContext, Long.valueOf(id).longValue());
                // file type 16 is a video
                video = Long.valueOf(16L).equals(mp.getFileType());
            }
        } catch (Exception e) {
            // Ignore exception.
        }
        // Only the audio branch copies the path and title from the session; a video leaves both
        // empty and shows the video layout instead of the checkboxes.
        if (video) {
            mainLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
            trackPath = SessionState.getTrackPath();
            trackTitle = SessionState.getTrackTitle();
        }
    }
}
