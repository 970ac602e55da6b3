/*
 * Shows a login dialog with a saved mail address, a password field, an extend-login checkbox, help
 * links, a browser-login button and a close button. Every tap goes through one click listener,
 * which reports to the host's LoginListener and, for login and close, dismisses the dialog. The
 * login button stays disabled until the password field has text. Fragment arguments can set the
 * browser-login origin and show a failed-password notice. A cancel is passed to the cancel
 * listener only when no button was used first.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.login.MemberUrlProvider;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

public class LoginDialogFragment extends BaseDialogFragment {

	/**
	 * Callbacks the host registers through setListener. onLoginRequested receives the trimmed
	 * password and whether the extend box is checked.
	 */
	public interface LoginListener {
		void onLoginRequested(String password, boolean extend);
		void onLoginComplete();

        void onBrowserLoginRequested();
	}

	private static final String TAG = "LoginDialogFragment";
	/**
	 * Argument key read as a boolean. When it is true, onCreateView makes the failed-login notice
	 * visible.
	 */
	private static final String KEY_PASSWORD_FAILED = "password_failed";

	/**
	 * Argument key for an int that is passed to LoginLauncher.startLogin as the origin of a
	 * browser login. onCreate falls back to 1 when it is absent.
	 */
	public static final String KEY_BROWSER_LOGIN_FROM = "browser_login_from";

	/**
	 * Application context taken in onAttach. It is used for preferences, URL launches and toasts,
	 * so it must be set before onCreateView runs.
	 */
	private Context appContext;
	private Handler handler;
	private LoginListener listener;
    private ProgressDialogFragment progressDialog;
	private DialogInterface.OnCancelListener cancelListener = null;

	/**
	 * Set by every button handler and reset in onCreate. While it is true, onCancel does not
	 * forward to cancelListener.
	 */
	private boolean actionTaken = false;

	private int browserLoginFrom = 1;

	private EditText passwordField;
	private CheckBox extendCheckBox;
    private Button browserLoginButton;
	private Button loginButton;

	/**
	 * Single handler for every view wired in onCreateView, chosen by view id.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Set before dispatch, so a cancel that follows any tap is not reported as a user
			// cancel.
			actionTaken = true;
			switch (view.getId()) {
			case R.id.btn_close:
				dismissAllowingStateLoss();
				break;
			case R.id.login_extend_notice:
				openUrl(ExternalUrls.getLoginExtendNoticeUrl(appContext));
				break;
			case R.id.login_btn:
				if (listener != null) {
					// The password is trimmed, so "  abc " is sent as "abc". The dialog is
					// dismissed even when no listener is set.
					listener.onLoginRequested(passwordField.getText().toString().trim(), extendCheckBox.isChecked());
				}
				dismissAllowingStateLoss();
				break;
			case R.id.login_reminder:
				openUrl(ExternalUrls.getLoginPasswordReminderUrl(appContext));
				break;
            case R.id.browser_login_btn:
				// LoginLauncher needs a BaseActivity. With any other host only the listener is
				// told. This branch leaves the dialog open.
				if (getActivity() instanceof BaseActivity) {
					LoginLauncher.startLogin((BaseActivity) getActivity(), browserLoginFrom);
				}
				if (listener != null) {
					listener.onBrowserLoginRequested();
				}
                break;
			}
		}

	};

	private TextWatcher passwordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The length is checked before trimming, so a password of only spaces enables the
			// button, and the listener then receives an empty string.
			if (s == null || s.toString().length() <= 0) {
				loginButton.setEnabled(false);
			} else {
				loginButton.setEnabled(true);
			}
		}
	};

	/**
	 * When the member URL flow finishes, any progress dialog is closed first, then this dialog,
	 * and only then is the listener told of completion.
	 */
	private MemberUrlProvider.FinishListener loginFlowCallback = new MemberUrlProvider.FinishListener() {
		@Override
		public void onFinished() {
			dismissProgress();
			dismissAllowingStateLoss();
			if (listener != null) {
				listener.onLoginComplete();
			}
		}
	};

	private android.content.DialogInterface.OnClickListener dialogClickListener = new android.content.DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			actionTaken = true;
			// Before API 14 the positive and negative buttons are swapped
			if (isLegacyVersion()) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					which = DialogInterface.BUTTON_POSITIVE;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					which = DialogInterface.BUTTON_NEGATIVE;
					break;
				default:
					break;
				}
			}

			// After the mapping above, negative only logs. Positive sends the same request as the
			// login button, but does not dismiss the dialog.
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				Logger.logDebug(TAG, "negative");

				break;
			case DialogInterface.BUTTON_POSITIVE:
				Logger.logDebug(TAG, "positive");
				if (listener != null) {
					listener.onLoginRequested(passwordField.getText().toString().trim(), extendCheckBox.isChecked());
				}
				break;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
		// Bound to the main looper so showToast can be called from any thread.
		handler = new Handler(appContext.getMainLooper());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionTaken = false;
		setStyle(STYLE_NORMAL, R.style.Theme_Sherlock_Dialog);
		if (getArguments() != null) {
			browserLoginFrom = getArguments().getInt(KEY_BROWSER_LOGIN_FROM, 1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so the title bar is removed
		// here, before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_login, null);
		((TextView) view.findViewById(R.id.text_title)).setText(R.string.login_dialog_title);
		((TextView) view.findViewById(R.id.login_mail_address)).setText(getSavedMailAddress());

		// Without arguments, or with the flag false, the notice keeps the visibility set in the
		// layout.
		if (getArguments() != null && getArguments().getBoolean(KEY_PASSWORD_FAILED, false)) {
			view.findViewById(R.id.login_failed_notice).setVisibility(View.VISIBLE);
		}

		passwordField = (EditText) view.findViewById(R.id.login_password);
		passwordField.addTextChangedListener(passwordWatcher);
		extendCheckBox = (CheckBox) view.findViewById(R.id.login_extend);

		view.findViewById(R.id.login_extend_notice).setOnClickListener(buttonClickListener);
		loginButton = (Button) view.findViewById(R.id.login_btn);
		// Starts disabled because the field starts empty. passwordWatcher enables it once text is
		// typed.
		loginButton.setEnabled(false);
		loginButton.setOnClickListener(buttonClickListener);
		view.findViewById(R.id.login_reminder).setOnClickListener(buttonClickListener);
		browserLoginButton = (Button) view.findViewById(R.id.browser_login_btn);
		browserLoginButton.setOnClickListener(buttonClickListener);
		view.findViewById(R.id.btn_close).setOnClickListener(buttonClickListener);
		return view;
	}

	public void setListener(LoginListener listener) {
		this.listener = listener;
	}

	@Override
	public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// A tap already handled the dialog, so the cancel is not reported.
		if (actionTaken) {
			return;
		}
		if (cancelListener != null) {
			cancelListener.onCancel(dialog);
		}
	}

	private void openUrl(String url) {
		// A null URL is ignored. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
		// from the application context and not from an activity. If no app can open the URL, the
		// error is only logged.
		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			try {
				appContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.logWarningException(TAG, e);
			}
		}
	}

	private boolean isLegacyVersion() {
		int deviceVersion = Build.VERSION.SDK_INT;
		// True below API 14, where the dialog listener swaps the two button codes.
		return deviceVersion < 14;
	}

	@Override
	protected void showToast(final String message) {
		// Posts to the main-looper handler because a Toast must be shown from a thread with a
		// looper.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores requestCode and resultCode
		Logger.logDebug(TAG, "onActivityResult" + getActivity());
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismissAllowingStateLoss();
		}
	}

	private String getSavedMailAddress() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
		// Returns null when no address was saved, so the label shows no text.
		String mailAddress = sharedPref.getString("key_alvono_member_mail_address", null);
		return mailAddress;
	}

	/**
	 * ログインダイアログを閉じる.
	 * @param fm {@link FragmentManager}
	 */
	public static void dismissLoginDialog(final FragmentManager fm) {
		// Finds the dialog only when it was shown with the tag "login_dialog_fragment". An
		// IllegalStateException from dismissing is logged and not passed on.
		if (fm != null) {
			final Fragment fragment = fm.findFragmentByTag("login_dialog_fragment");
			if (fragment instanceof LoginDialogFragment) {
				try {
					((LoginDialogFragment) fragment).dismissAllowingStateLoss();
				} catch (IllegalStateException e) {
					Logger.logWarningException(TAG, e);
				}
			}
		}
	}
}
