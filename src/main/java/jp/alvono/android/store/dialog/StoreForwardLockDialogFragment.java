/*
 * Shows a no-title notice dialog. Its first message line is replaced with an album text when the
 * "key_type" argument is 1; any other value, or no arguments, keeps the layout's text. onAttach
 * captures the application context and a Handler on the main looper. showToast posts its toast
 * through that Handler, so the toast runs on the main thread whoever calls it. Both close buttons
 * dismiss the dialog.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import jp.alvono.android.store.R;

public class StoreForwardLockDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Application context taken in onAttach and set to null in onDestroy; onCreateDialog and the
	 * queued toasts read it.
	 */
	private Context appContext;

	private Handler handler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
		handler = new Handler(appContext.getMainLooper());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Without arguments the key type stays 0, the default message.
		int keyType = 0;
		if (args != null) {
			keyType = args.getInt("key_type", 0);
		}
		Dialog dialog = new Dialog(getActivity());
		Window win = dialog.getWindow();
		win.requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_store_forward_lock);
		((TextView)dialog.findViewById(R.id.text_title)).setText(getString(R.string.forward_lock_dialog_title));
		dialog.findViewById(R.id.btn_close).setOnClickListener(this);
		dialog.findViewById(R.id.btn_dialog_close).setOnClickListener(this);
		TextView messageText1 = (TextView)dialog.findViewById(R.id.text_message_1);
		if (keyType == 1) {
			messageText1.setText(appContext.getString(R.string.forward_lock_message_album));
		}
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		appContext =  null;
	}

	/**
	 * Show the toast.
	 *
	 * @param message String
	 */
	@Override
	protected void showToast(final String message) {
		// Posting lets a background caller show a toast; appContext is read when the Runnable
		// runs, not when it is posted.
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
			case R.id.btn_dialog_close:
			case R.id.btn_close:
				dismiss();
				break;
			default:
				break;
		}
	}

}
