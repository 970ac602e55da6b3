/*
 * Shows a no-title dialog that asks the user to log in, with HTML-formatted body and notice text.
 * Building the dialog records in the default shared preferences that it has been shown. The login
 * button starts the login flow through LoginLauncher and then closes the dialog; the close and
 * not-login buttons just close it. showToast posts its toast to a Handler on the main looper,
 * created in onAttach with the application context.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.login.LoginLauncher;

public class StoreLoginDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	private Context appContext;

	private Handler handler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
		// The Handler is bound to the main looper, so posted toasts run on the UI thread.
		handler = new Handler(appContext.getMainLooper());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		Window win = dialog.getWindow();
		win.requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_store_login);
		((TextView)dialog.findViewById(R.id.text_title)).setText(getString(R.string.store_login_dialog_title));
		dialog.findViewById(R.id.btn_close).setOnClickListener(this);
		dialog.findViewById(R.id.btn_login).setOnClickListener(this);
		dialog.findViewById(R.id.btn_not_login).setOnClickListener(this);
		((TextView)dialog.findViewById(R.id.text_message)).setText(Html.fromHtml(getString(R.string.store_login_dialog_body_main)));
		((TextView)dialog.findViewById(R.id.text_notice)).setText(Html.fromHtml(getString(R.string.store_login_dialog_body_notice)));
		// commit() writes synchronously, so the shown flag is saved before the dialog is returned;
		// it is written each time the dialog is built, not only the first time.
		PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putBoolean("key_store_login_dialog", true).commit();
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Show the toast.
	 *
	 * @param message String
	 */
	@Override
	protected void showToast(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_close:
			case R.id.btn_not_login:
				dismiss();
				break;
			case R.id.btn_login:
				// The host must be a BaseActivity, or the cast throws ClassCastException; the
				// dialog is dismissed after the login has been started.
				LoginLauncher.startLogin((BaseActivity)getActivity(), 5);
				dismiss();
				break;
			default:
				break;
		}
	}

}
