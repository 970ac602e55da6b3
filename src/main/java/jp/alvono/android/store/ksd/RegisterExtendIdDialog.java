/*
 * Shows a progress dialog while it registers a device with the gk value taken from the return URL.
 * onCreateDialog starts registration once on a background thread when gk is present; otherwise it
 * logs the error code and message, shows the message as a toast and closes. On success the thread
 * sets key_payment_authorize_completed in the default shared preferences and replaces this dialog
 * with RegisterExtendIdCompleteDialog; on failure it shows the helper's last error title or a
 * default text. Results reach the UI through runOnUiThread on the current activity.
 */
package jp.alvono.android.store.ksd;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.Logger;

public class RegisterExtendIdDialog extends BaseDialogFragment {

	/**
	 * Application context, which stays valid for the background thread after the activity is
	 * recreated.
	 */
	private Context context;

	/** Set when the registration starts; it stays set when the retained fragment makes its dialog again. */
	private boolean registering;

	/**
	 * cd is stored under "error_code" and msg under "error_msg", the keys onCreateDialog reads
	 * back.
	 */
	public static final RegisterExtendIdDialog newInstance(int type, String gk, String cd, String msg) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("gk", gk);
		args.putString("error_code", cd);
		args.putString("error_msg", msg);
		RegisterExtendIdDialog fragment = new RegisterExtendIdDialog();
		fragment.setArguments(args);
		// Retained, so a registration running through a configuration change reports to the new activity.
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity.getApplicationContext();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = null;

		Bundle args = getArguments();
		int type = args.getInt("type");

		// Type 1 and unknown types leave title null, so the progress dialog has no title.
		switch (type) {
			case 2:
				title = context.getString(R.string.device_register_kddi);
				break;
			case 3:
				title = context.getString(R.string.device_register_sb);
				break;
			default:
				break;
		}

		String code = args.getString("error_code");
		String msg = args.getString("error_msg");
		String gk = args.getString("gk");

		if (registering) {
			// Made again after a configuration change: the registration already running reports here.
		} else if (!TextUtils.isEmpty(gk)) {
			registering = true;
			registerDevice(type, gk, code, msg);
		} else {
			Logger.logError("RegisterExtendIdDialog", "cd : " + code + "  :, msg : " + msg);
			showErrorToast(msg);
		}

		// The progress dialog is returned in every branch; in the error branch the posted
		// showErrorToast run dismisses it.
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(title);
		dialog.setMessage(context.getString(R.string.device_register_content));
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	private void registerDevice(final int type, final String gk, final String code, final String msg) {

		new Thread() {
			public void run() {

				String carrier;
				// Same type-to-carrier mapping as the authorization request; an unknown type gives
				// null.
				switch (type) {
					case 1:
						carrier = "DC_SUID";
						break;
					case 2:
						carrier = "AU_EZ_NUM";
						break;
					case 3:
						carrier = "SB_UID";
						break;
					default:
						carrier = null;
						break;
				}

				LoginHelper loginHelper = new LoginHelper(context);
				String internalId = PreferenceStore.getFrontSession(context);
				// Only LoginResult.SUCCESS counts as registered; every other result takes the
				// error path.
				boolean isRegister = loginHelper.register(internalId, null, gk, carrier) == LoginHelper.LoginResult.SUCCESS;
				if (isRegister) {
					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putBoolean("key_payment_authorize_completed", true).commit();
					showCompleteDialog();
				} else {
					String errorMessage = null;

					LoginHelper.ErrorInfo error = loginHelper.getLastError();
					if (error != null) {
						errorMessage = error.errorTitle;
					}

					// Used when there is no last error or its title is null.
					if (errorMessage == null) {
						errorMessage = context.getString(R.string.device_register_fail_content);
					}

					showErrorToast(errorMessage);
				}

			}

		}.start();
	}

	private void showCompleteDialog() {
		// Without an attached activity nothing is posted, so neither the complete dialog nor the
		// dismiss happens from this call.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The complete dialog is shown before this progress dialog dismisses itself.
					new RegisterExtendIdCompleteDialog().show(getFragmentManager(), "auth_device_update_complete");
					dismissAllowingStateLoss();
				}
			});
		}
	}

	private void showErrorToast(final String message) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null or empty message skips the toast but still closes the dialog.
					if (!TextUtils.isEmpty(message)) {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}

					dismissAllowingStateLoss();
				}
			});
		}
	}
}
