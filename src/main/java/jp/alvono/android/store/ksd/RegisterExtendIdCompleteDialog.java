/*
 * Tells the user that connection ID registration is complete, with a single close button.
 */
package jp.alvono.android.store.ksd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import jp.alvono.android.store.R;
import jp.alvono.android.store.dialog.BaseDialogFragment;

/**
 * 接続ID登録完了ダイアログクラス.<br>
 */
public class RegisterExtendIdCompleteDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder;

		// Honeycomb and later use the Holo dark alert theme; older releases wrap the activity in
		// the app's own dialog style instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		} else {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
					R.style.Theme_Dialog_Login_Ksd));
		}

		builder.setMessage(R.string.ksd_update_account_payment_dialog_msg);
		builder.setPositiveButton(R.string.dialog_label_close, this);
		return builder.create();
	}

	/**
	 * Nothing to do here: the AlertDialog closes itself after the button click, and this listener
	 * only fills setPositiveButton.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
