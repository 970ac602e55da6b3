/*
 * Login dialog that signs a member in with email and password. On success it reads the front
 * session from preferences and registers it with the base and return URLs from oauthParams. The
 * login button starts loginTask on a new thread only when the one-permit semaphore is free, and
 * the task releases the permit in finally, so only one attempt runs at a time. Failures become
 * host-activity dialogs posted to the main thread; retry dialogs answer through dismissListener,
 * which starts another attempt under the same lock. A full success toasts, calls the finish
 * listener if one is set, and dismisses the dialog.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.concurrent.Semaphore;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.ProgressDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.MemberUrlProvider;
import jp.alvono.android.store.util.ExternalUrls;

public class SocialLoginFragment extends BaseDialogFragment implements View.OnClickListener
{
    private EditText emailEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private Button backButton;
    private ProgressDialogFragment progressDialog;
    private CheckBox rememberCheckBox;
    private LoginHelper loginManager;
    private MemberUrlProvider.FinishListener oauthCallback;
    private MemberUrlProvider oauthParams;
    /**
     * One permit, held from a successful tryAcquire until loginTask's finally releases it; taps
     * during an attempt are dropped, not queued.
     */
    private Semaphore lock = new Semaphore(1);

    private Context context;
    /**
     * Bound to the main looper in onAttach, because loginTask runs on a worker thread and must
     * post its dialog work to the UI thread.
     */
    private Handler handler;

    private AnalyticsTracker analytics;

    /**
     * Runs off the UI thread. Every failure path dismisses the progress dialog before reporting.
     */
    private Runnable loginTask = new Runnable() {
        public void run() {
            try {
                String email = emailEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // Passes the state of the remember box to signIn; the login type is the fixed
                // "MAILADDRESS" value.
                LoginHelper.LoginResult result = loginManager.signIn(email, password, "MAILADDRESS", rememberCheckBox.isChecked());

                // A sign-in failure passes along the helper's last error, so server-provided text
                // can appear in the dialog.
                if (result != LoginHelper.LoginResult.SUCCESS) {
                    dismissProgress();
                    showLoginError(result, loginManager.getLastError());
                } else {
                    String sessionId = PreferenceStore.getFrontSession(context);
                    result = loginManager.register(
                            sessionId, oauthParams.getBaseUrl(), null, oauthParams.getReturnUrl()
                    );

                    // Progress is dismissed before either register outcome is reported.
                    dismissProgress();

                    // A failed register only shows a toast and keeps this dialog open.
                    if (result != LoginHelper.LoginResult.SUCCESS) {
                        showToast(context.getString(R.string.sns_oauth_failure));
                    } else {
                        showToast(context.getString(R.string.sns_oauth_success));
                        if (oauthCallback != null) {
                            oauthCallback.onFinished();
                        }
                        // Allows the dismiss even after the host has saved its state.
                        dismissAllowingStateLoss();
                    }
                }
            } catch (Exception e) {
                // unexpected failures are reported as a generic error
                dismissProgress();
                showLoginError(LoginHelper.LoginResult.ERROR_EXCEPTION, null);
            } finally {
                // Release happens on every path, exceptions included; without it, no later tap or
                // retry could acquire the lock.
                if (lock != null) {
                    lock.release();
                }
            }
        }
    };

    /**
     * Given to the timeout and offline dialogs. A positive answer retries the login under the same
     * lock; the other answers do nothing.
     */
    private DialogCallback dismissListener = new DialogCallback() {
        public void onPositive(DialogFragment df, Bundle args, int id) {
            if (lock.tryAcquire()) {
                new Thread(loginTask).start();
            }
        }

        public void onNegative(DialogFragment df, Bundle args, int id) {
        }

        public void onNeutral(DialogFragment df, Bundle args, int id) {
        }

        public void onDismissed(DialogFragment df, Bundle args, int id) {
        }
    };

    /**
     * {@inheritDoc}
     */
    public void onAttach(Activity hostActivity) {
        super.onAttach(hostActivity);

        context = hostActivity.getApplicationContext();
        // Posted work runs on the UI thread, whichever thread posts it.
        handler = new Handler(context.getMainLooper());
    }

    /**
     * {@inheritDoc}
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.Theme_Dialog_Login
        );

        // Created in onCreate, before the view exists, so it is ready before any click can start
        // loginTask.
        loginManager = new LoginHelper(getActivity());
        analytics = AnalyticsTracker.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(
                R.layout.fragment_login_sns,
                container,
                false
        );

        emailEdit = (EditText) view.findViewById(R.id.login_sns_input_email);
        passwordEdit = (EditText) view.findViewById(R.id.login_sns_input_password);
        loginButton = (Button) view.findViewById(R.id.login_btn_sns_login);
        backButton = (Button) view.findViewById(R.id.login_btn_back);

        loginButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        final View resetButton = view.findViewById(R.id.login_btn_sns_reminder);
        resetButton.setOnClickListener(this);

        final View closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        // Prefills the saved address; a null value leaves the field empty.
        emailEdit.setText(getSavedEmail());

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn_back:
            case R.id.close: {
                dismissAllowingStateLoss();
                break;
            }

            case R.id.login_btn_sns_login: {
                // tryAcquire returns at once; while an attempt is running, the tap has no effect.
                if (lock.tryAcquire()) {
                    new Thread(loginTask).start();
                }
                break;
            }

            case R.id.login_btn_sns_reminder: {
                // After opening the reminder page, control falls through to the empty default.
                openReminder();
            }

            default: {
            }
        }
    }

    /**
     * Reads the address kept under "key_alvono_member_mail_address" in the default shared
     * preferences.
     */
    private String getSavedEmail() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "key_alvono_member_mail_address", null);
    }

    /**
     * Only a BaseActivity host can open the browser; any other host does nothing.
     */
    private void openReminder() {
        final FragmentActivity activity = getActivity();

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).openBrowser(ExternalUrls.getLoginPasswordReminderUrl(activity));
        }
    }

    /**
     * Does nothing when no progress dialog is set.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Called from the worker thread. It takes the host once, then posts the choice of dialog to
     * the main thread. Dialogs that show server text are skipped when info is null, so a failure
     * without error info shows nothing for those result types.
     */
    private void showLoginError(final LoginHelper.LoginResult result, final LoginHelper.ErrorInfo info) {
        // The cast is unchecked, so the host must be a BaseActivity or this throws
        // ClassCastException; a detached fragment gives null and skips everything.
        final BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {
            handler.post(new Runnable() {
                public void run() {
                    switch (result) {
                        case ERROR_CONNECTION_TIMEOUT: {
                            // Timeout, socket timeout and offline are the only cases wired to
                            // dismissListener, so only they offer a retry.
                            activity.showTimeoutDialog(dismissListener);
                            break;
                        }
                        case ERROR_SOCKET_TIMEOUT: {
                            activity.showSocketTimeoutDialog(dismissListener);
                            break;
                        }
                        case ERROR_OFFLINE: {
                            activity.showOfflineDialog(dismissListener);
                            break;
                        }
                        case ERROR_BUSY: {
                            activity.showServerBusyDialog();
                            break;
                        }
                        case ERROR_SERVER_RESPONSE: {
                            if (info != null) {
                                activity.showConnectionErrorDialog(info.errorMessage);
                            }
                            break;
                        }
                        case ERROR_SYSTEM_MAINTENANCE: {
                            if (info != null) {
                                activity.showMaintenanceDialog(info.errorMessage, info.errorDetail);
                            }
                            break;
                        }
                        case ERROR_FORCE_UPDATE: {
                            if (info != null) {
                                activity.showForceUpdateDialog(info.errorMessage, info.errorDetail);
                            }
                            break;
                        }
                        case ERROR_OPTIONAL_UPDATE: {
                            if (info != null) {
                                activity.showOptionalUpdateDialog(info.errorMessage, info.errorDetail);
                            }
                            break;
                        }
                        case ERROR_UNSUPPORTED_OS_VERSION: {
                            if (info != null) {
                                activity.showOsVersionErrorDialog(info.errorMessage);
                            }
                            break;
                        }
                        case ERROR_UNSUPPORTED: {
                            if (info != null) {
                                activity.showUnsupportedDeviceFaqDialog(info.errorMessage);
                            }
                            break;
                        }
                        case ERROR_UNSUPPORTED_EXCEPTED: {
                            if (info != null) {
                                activity.showExceptedDeviceDialog(info.errorMessage);
                            }
                            break;
                        }
                        case ERROR_EXCEPTION: {
                            activity.showOtherErrorDialog();
                            break;
                        }
                        case ERROR_ACCOUNT_FAILED: {
                            activity.showLoginFailedDialog();
                            break;
                        }
                        // Any other result, SUCCESS included, shows no dialog.
                        default: {}
                    }
                }
            });
        }
    }
}
