/*
 * Shows a description dialog for a mix playlist. The MixState under the "key_mix_state" argument
 * picks the title, message, image and right-button label. The right button carries the state as
 * its tag, so tapping it opens the my-artist list, starts a login, or opens the store page. Any
 * click on a wired button dismisses the dialog. The screen is tracked in onStart, and a
 * playlist-view event is sent while the dialog is built.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.login.LoginLauncher;

public class MixDescriptionDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = MixDescriptionDialogFragment.class.getSimpleName();

    /**
     * Chooses the content and the right-button action. STATE_MY_ARTIST_MIX_LOGIN shows
     * not-logged-in texts and starts a login instead of opening the list.
     */
    public enum MixState {
        STATE_MY_ARTIST_MIX,
        STATE_MY_ARTIST_MIX_LOGIN,
        STATE_TODAYS_MIX
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = new Dialog(getActivity());
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_app_home_mix_description);

        Bundle bundle = getArguments();
        // Without arguments, or with a value that is not a MixState, the dialog shows the layout
        // as is and no button listeners are set.
        if (bundle != null) {
            Serializable state = bundle.getSerializable("key_mix_state");
            if (state instanceof MixState) {
                MixState mixState = (MixState) state;

                TextView openingTitle = (TextView) dlg.findViewById(R.id.text_title);
                ImageView openingImage = (ImageView) dlg.findViewById(R.id.img_description);
                TextView openingPanel = (TextView) dlg.findViewById(R.id.text_message);
                Button closeButtonRight = (Button) dlg.findViewById(R.id.btn_dialog_right);
                // The tag carries the state to onClick, which needs no other field to choose the
                // action.
                closeButtonRight.setTag(mixState);
                closeButtonRight.setOnClickListener(this);
                dlg.findViewById(R.id.btn_dialog_left).setOnClickListener(this);
                dlg.findViewById(R.id.btn_close).setOnClickListener(this);

                // These my-artist texts are defaults. The default branch keeps them and only sets
                // the image.
                String openingTitleText = getString(R.string.mix_dialog_description_myartist_title);
                String openingPanelText = getString(R.string.mix_dialog_description_myartist);
                String closeButtonText = getString(R.string.mix_dialog_description_btn_msg_myartist);

                // Every branch of the switch below overwrites this 0 before it reaches
                // setImageResource.
                int drawableResId = 0;

                switch (mixState) {
                    case STATE_MY_ARTIST_MIX:
                        openingTitleText = getString(R.string.mix_dialog_description_myartist_title);
                        closeButtonText = getString(R.string.mix_dialog_description_btn_msg_myartist);
                        openingPanelText = getString(R.string.mix_dialog_description_myartist);
                        drawableResId = R.drawable.pl_myartist;
                        break;
                    case STATE_MY_ARTIST_MIX_LOGIN:
                        openingTitleText = getString(R.string.mix_dialog_description_myartist_title);
                        closeButtonText = getString(R.string.mix_dialog_description_btn_msg_myartist_not_login);
                        openingPanelText = getString(R.string.mix_dialog_description_myartist_not_login);
                        drawableResId = R.drawable.pl_myartist;
                        break;
                    case STATE_TODAYS_MIX:
                        openingTitleText = getString(R.string.mix_dialog_description_todays_title);
                        drawableResId = R.drawable.pl_todaysmix;
                        closeButtonText = getString(R.string.mix_dialog_description_btn_msg_todays);
                        openingPanelText = getString(R.string.mix_dialog_description_todays);
                        break;
                    default:
                        drawableResId = R.drawable.pl_myartist;
                        break;
                }
                // The title is tracked as the playlist name. For STATE_TODAYS_MIX it is the
                // today's-mix title.
                trackPlaylistView(openingTitleText);
                openingTitle.setText(openingTitleText);
                openingPanel.setText(openingPanelText);
                openingImage.setImageResource(drawableResId);
                closeButtonRight.setText(closeButtonText);
            }
        }
        return dlg;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen under the class's simple name.
        AnalyticsTracker.getInstance().trackScreen(TAG);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View view) {
        // Only the right button has an action. The left and close buttons fall straight through to
        // dismiss.
        switch (view.getId()) {
            case R.id.btn_dialog_right:
                // The tag is set only when the state argument was valid, so an untagged button
                // just dismisses.
                if (view.getTag() instanceof MixState) {
                    MixState mixType = (MixState) view.getTag();

                    switch (mixType) {
                        case STATE_MY_ARTIST_MIX:
                            Intent intent = new Intent(getActivity(), MyPageActivity.class);
                            intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                            startActivity(intent);
                            break;
                        case STATE_MY_ARTIST_MIX_LOGIN:
                            // The host activity is cast to BaseActivity, and 19 is passed as the
                            // login origin.
                            LoginLauncher.startLogin((BaseActivity) getActivity(), 19);
                            break;
                        case STATE_TODAYS_MIX:
                            Intent storeIntent = new Intent(getActivity(), StoreActivity.class);
                            // Page 0 is passed under "key_value_select_page" to choose the store's
                            // opening page.
                            storeIntent.putExtra("key_value_select_page", 0);
                            startActivity(storeIntent);
                            break;
                    }
                }
                break;
        }
        // Runs after every click, including after an activity or login was started.
        dismissAllowingStateLoss();
    }

    private void trackPlaylistView(final String playlistName) {
        // Empty names are skipped. The event is sent only when the inherited appManager is set,
        // with a value of 0.
        if (TextUtils.isEmpty(playlistName)) return;
        if ( appManager != null ) {
            appManager.trackEvent("Mix_Playlist", playlistName, "view", 0);
        }
    }
}
