package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MusicPlayerActivity;
import jp.alvono.android.store.R;

/**
 * プレイヤー画面用のダイアログの親ダイアログ.
 */
public class PlayerCommonDialogFragment extends BaseDialogFragment implements android.content.DialogInterface.OnKeyListener, BaseDialogFragment.DialogCallback {
    /** Context. */
    private Context mContext;
    /** 表示中のダイアログ. */
    private DialogFragment mDialog;

    /**
     * The application context is kept rather than the activity, so resources can be resolved for
     * the lifetime of this fragment. It is set only here, so the message helpers must not run
     * before attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Sherlock_Dialog);
    }

    /**
     * Subclasses override these callbacks. The tag passed to showCommonDialog identifies which
     * dialog the result came from.
     */
    @Override
    public void onPositive(DialogFragment fragment, Bundle data, int tag) {
        // do nothing
    }

    @Override
    public void onNegative(DialogFragment fragment, Bundle data, int tag) {
        // do nothing
    }

    @Override
    public void onNeutral(DialogFragment fragment, Bundle data, int tag) {
        // do nothing
    }

    @Override
    public void onDismissed(DialogFragment fragment, Bundle data, int tag) {
        // do nothing
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The host must be MusicPlayerActivity or a BaseActivity. Any other activity type makes
        // the cast below throw ClassCastException.
        FragmentActivity activity = getActivity();
        if (activity instanceof MusicPlayerActivity) {
            ((MusicPlayerActivity) activity).onKeyDown(keyCode, event);
        } else {
            ((BaseActivity) activity).onKeyDown(keyCode, event);
        }
        // dialog and activity both handle the key event.
        return false;
    }

    /**
     * ダイアログを閉じる.
     */
    protected void dismissCurrentDialog() {
        if (mDialog != null) {
            // Any exception from dismiss is swallowed so that showing the next dialog still goes
            // ahead.
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * ダイアログを表示する.
     *
     * @param dialog
     *            ダイアログ Fragment
     */
    protected void showDialog(DialogFragment dialog) {
        // getFragmentManager needs an attached fragment. When detached, the request is dropped and
        // the current dialog is left open.
        if (isAdded()) {
            // At most one child dialog is tracked: the previous one is closed before the new one
            // replaces it.
            dismissCurrentDialog();
            mDialog = dialog;
            mDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Show dialog message.
     *
     * @param tag
     *            tag number
     * @param messageId
     *            message id
     */
    protected void showMessage(int tag, Integer messageId) {
        showMessageWithResources(tag, null, null, messageId, null);
    }

    /**
     * Show dialog message by message id.
     *
     * @param tag
     *            tag number
     * @param iconId
     *            the id of icon
     * @param titleId
     *            the id of title
     * @param messageId
     *            the id of message
     * @param buttonIds
     *            list of button ids
     */
    protected void showMessageWithResources(int tag, Integer iconId, Integer titleId, Integer messageId, Integer[] buttonIds) {
        String title = titleId != null ? mContext.getString(titleId) : null;
        String message = messageId != null ? mContext.getString(messageId) : null;
        // A null id array gives a null label array. Otherwise the length is kept and each null id
        // stays null, e.g. {ok, null} becomes {"<ok text>", null}.
        String[] buttons = buttonIds == null ? null : new String[buttonIds.length];
        if (buttons != null) {
            for (int index = 0; index < buttonIds.length; ++index) {
                buttons[index] = buttonIds[index] != null ? mContext.getString(buttonIds[index]) : null;
            }
        }
        showCommonDialog(tag, iconId, title, message, buttons);
    }

    /**
     * Show common dialog.
     *
     * @param tag
     *            tag number
     * @param iconId
     *            the id of icon
     * @param title
     *            the title of dialog
     * @param message
     *            the message of dialog
     * @param buttons
     *            list of button labels
     */
    protected void showCommonDialog(int tag, Integer iconId, String title, String message, String[] buttons) {
        CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(iconId, title, message, buttons);
        dialogFragment.setCallback(this, tag);
        showDialog(dialogFragment);
    }

}
