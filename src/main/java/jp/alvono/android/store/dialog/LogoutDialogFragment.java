/*
 * Asks the user to confirm logout in a dialog whose HTML message shows the saved mail address, or
 * the registration id, together with a notice link. On confirm, it reads the session key, logs out
 * through LoginHelper and calls checkAccount with the old key on a background thread. It then
 * refreshes the host's information icon, notifies the LogoutListener and shows a toast. The button
 * order depends on the API level, and onClick maps the codes back so that logout is always handled
 * as BUTTON_NEGATIVE. Dismissal is forwarded to an optional listener.
 */
package jp.alvono.android.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

public class LogoutDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
	private static final String TAG = "LogoutDialogFragment";
	private Context appContext;
	private LogoutListener logoutListener;
	private DialogInterface.OnDismissListener dismissListener;

	public interface LogoutListener {
		void onLogoutConfirmed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity() must be non-null here, so the fragment has to be attached before onCreate.
		appContext = getActivity().getApplicationContext();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder;
		// On API 11 and up the dark Holo theme is used. Older devices get the default builder, and
		// the text is forced to white below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		} else {
			builder = new AlertDialog.Builder(getActivity());
		}
		builder.setTitle(R.string.logout_dialog_title);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
		String mailAddress = sharedPref.getString("key_alvono_member_mail_address", null);
		// Falls back to the registration id when no mail address is stored. The "" default keeps a
		// null out of the message.
		if (TextUtils.isEmpty(mailAddress)) {
			SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(appContext);
			mailAddress = sharedPref2.getString("key_alvono_member_registration_id", "");
		}
		// The address and the notice URL are formatted into an HTML string resource. It is shown
		// with Html.fromHtml, and LinkMovementMethod makes its links tappable.
		String html = appContext.getString(R.string.logout_dialog_message, mailAddress, ExternalUrls.getLogoutNoticeUrl(appContext));
		Logger.logDebug(TAG, "html: " + html);

		TextView textView;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			textView = new TextView(builder.getContext());

		} else {
			textView = new TextView(getActivity());
			textView.setTextColor(Color.WHITE);
		}
		textView.setGravity(Gravity.CENTER);
		textView.setText(Html.fromHtml(html));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setFocusable(false);
		builder.setView(textView);
		// On API 14 and up, logout is the positive button. Below that it is the negative button.
		if (isIceCreamSandwichOrLater()) {
			builder.setPositiveButton(R.string.logout_dialog_label_logout, this);
			builder.setNegativeButton(R.string.logout_dialog_label_cancel, this);
		} else {
			builder.setPositiveButton(R.string.logout_dialog_label_cancel, this);
			builder.setNegativeButton(R.string.logout_dialog_label_logout, this);
		}
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// From API 14 the logout button is the positive one, so map it back to negative
		if (isIceCreamSandwichOrLater()) {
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

		// Logout branch. The session key is read before LoginHelper.logout runs, so the background
		// request uses the key held before logout.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			final String sessionKey = PreferenceStore.getFrontSession(appContext);
			LoginHelper.logout(appContext);
			requestLogout(sessionKey);
			if (getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).refreshInformationIcon();
			}

			if (logoutListener != null) {
				logoutListener.onLogoutConfirmed();
			}
			Toast.makeText(getActivity(), R.string.logout_toast_message, Toast.LENGTH_SHORT).show();
		}
	}

	private void requestLogout(final String sessionKey) {
		// checkAccount runs off the main thread. Its result is only logged, and no outcome reaches
		// the UI.
		Thread thread = new Thread() {
			@Override
			public void run() {
				final LoginHelper loginHelper = new LoginHelper(appContext);
				Object result = loginHelper.checkAccount(sessionKey);
				Logger.logDebug(TAG, "logout result: " + result);
			}
		};
		thread.start();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dismissListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The dismiss listener is optional and is called after the base class has handled the
		// dismiss.
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	private boolean isIceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public void setCallback(LogoutListener callback) {
		logoutListener = callback;
	}
}
