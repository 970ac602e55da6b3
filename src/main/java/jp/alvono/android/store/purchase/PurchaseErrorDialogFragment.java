/*
 * Builds an error alert from a title, message and code that the caller must place in the arguments
 * bundle under the dialog_error_* keys before showing it. The fragment is its own button listener:
 * the FAQ button asks the host BaseActivity to open the help URL, and the close button does
 * nothing beyond the default dismissal. When the message or the code is missing, the dialog shows
 * only the title and the buttons.
 */
package jp.alvono.android.store.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.dialog.BaseDialogFragment;

/**
 * 購入画面でエラーダイアログを生成するクラス.
 */
public class PurchaseErrorDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final AlertDialog.Builder builder;

        // Honeycomb and later get the dark Holo theme; older versions use the activity's default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        final View customTitle = LayoutInflater.from(getActivity()).inflate(
                R.layout.include_purchase_error_dialog, null);

        final String dialogErrorMessage = getArguments().getString("dialog_error_message");
        final String dialogErrorCode = getArguments().getString("dialog_error_code");

        // Both message and code must be non-empty for either text to be set. If either is missing,
        // neither is filled, and both labels and both fields are hidden.
        if (!TextUtils.isEmpty(dialogErrorMessage) && !TextUtils.isEmpty(dialogErrorCode)) {
            ((TextView)customTitle.findViewById(R.id.error_message))
                    .setText(dialogErrorMessage);
            ((TextView)customTitle.findViewById(R.id.error_code))
                    .setText(dialogErrorCode);
        } else {
            customTitle.findViewById(R.id.label_error_message).setVisibility(View.GONE);
            customTitle.findViewById(R.id.label_error_code).setVisibility(View.GONE);
            customTitle.findViewById(R.id.error_message).setVisibility(View.GONE);
            customTitle.findViewById(R.id.error_code).setVisibility(View.GONE);
        }

        // The title is not checked, so a missing title key simply gives the dialog no title text.
        builder.setTitle(getArguments().getString("dialog_error_title"));
        builder.setView(customTitle);
        builder.setPositiveButton(R.string.dialog_label_faq, this);
        builder.setNegativeButton(R.string.dialog_label_close, this);
        return builder.create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // The instanceof test also returns false when getActivity() is null, such as after the
            // fragment is detached, so no cast is attempted then.
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity)getActivity()).openHelpUrl(false);
            }
            break;
        // Close needs no handling here, because clicking an AlertDialog button dismisses it.
        case DialogInterface.BUTTON_NEGATIVE:
            break;
        default:
            break;
        }
    }
}
