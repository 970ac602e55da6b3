/*
 * Runs a help request against the app-front API and routes the outcome to the screen: a URL goes
 * to the caller's Callback, and failures become dialogs, some of which can retry. requestInquiry
 * remembers its argument in query and starts the request. requestListener posts every event onto
 * handler, so dialog and activity work happens on the looper of the thread that built this object.
 * onRequestStart shows a shared progress dialog that each response branch dismisses.
 * dialogListener is the retry path: the button types it checks call requestInquiry(query) again,
 * which runs the whole cycle anew.
 */
package jp.alvono.android.store.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.HelpRequest;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.UrlResponse;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;

/**
 * お問い合わせ依頼機能ヘルパークラス
 * 
 */
public class InquiryHelper {

	/**
	 * Application context taken from the activity, used for strings, the token lookup and the API
	 * client; the progress dialog is built on the activity instead.
	 */
	private Context context;
	/**
	 * Progress dialog, created on the first request start and reused on later ones; it is only
	 * touched inside handler posts.
	 */
	private Dialog dialog;
	/**
	 * Created in the constructor, so it posts to the looper of the constructing thread, which must
	 * have a looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Argument of the last requestInquiry call, replayed by the retry dialogs.
	 */
	private String query = null;
	private AppFrontApiHelper client;
	private BaseActivity activity;
	private Callback callback;

	// ------------------------------------------------------------
	// Object Lifecycle
	// ------------------------------------------------------------

	/**
	 * 
	 * @param activity
	 *            呼び出し元のActivity
	 */
	public InquiryHelper(BaseActivity activity, Callback callback) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.callback = callback;
		client = new AppFrontApiHelper(context);
	}

	/**
	 * お問い合わせ依頼の実行
	 * 
	 * @param emailAddress
	 *            リトライ時にも使用する引数
	 * @return 常に true
	 */
	public boolean requestInquiry(String emailAddress) {

		this.query = emailAddress;
		// The request is built from the stored member token; emailAddress is not sent and is only
		// kept for retries.
		final String token = PreferenceStore.getMemberAuthToken(context);

		client.execute(new HelpRequest(context, null, token, "0"), requestListener);

		return true;
	}

	private Dialog createProgressDialog() {
		// Built on the activity rather than the application context because a dialog window needs
		// an activity token.
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(context.getString(R.string.dialog_message_loading2));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The back button may cancel the spinner, but touches outside it do not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				new Thread() {
					public void run() {

					}
				}.start();
			}
		});
		return dialog;
	}

	/**
	 * APIリクエストリスナー
	 */
	private RequestListener requestListener = new RequestListener() {
		@Override
		public void onResponse(HttpRequest request, ApiResult result) {
			// Results are dispatched by their runtime class; the UrlResponse branch leaves the
			// activity checks to notifyCallback.
			if (result instanceof UrlResponse) {
				final String data = ((UrlResponse) result).getUrl();

				handler.post(new Runnable() {
					@Override
					public void run() {
						// The dialog is dismissed but the reference is kept, so onRequestStart reuses
						// the same instance on a retry.
						if (dialog != null)
							dialog.dismiss(); // プログレス表示消去

						notifyCallback(data, null); // コールバック通知
					}
				});
			} else if (result instanceof FailureResponse) {
				final FailureResponse failure = (FailureResponse) result;
				// Local url holds the failure code and status holds its URL; handleServerCode
				// receives code, description and URL in that order.
				final String url = failure.getCode();
				final String message = failure.getDescription();
				final String status = failure.getUrl();

				handler.post(new Runnable() {
					@Override
					public void run() {
						// A finishing activity gets no dialog from this branch.
						if (activity == null || activity.isFinishing())
							return;
						if (context == null)
							return;

						if (dialog != null)
							dialog.dismiss(); // プログレス表示消去

						// A false return means the code was not handled there, so the help-load
						// error with its reload button is shown instead.
						if (!ErrorResponseHandler.handleServerCode(activity, url, message, status))
							showHelpLoadError();
					}
				});
			} else if (result instanceof ApiError) {
				final ApiError error = (ApiError) result;

				// エラーダイアログの表示
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Unlike the failure branch, the spinner is dismissed before the activity
						// check.
						if (dialog != null)
							dialog.dismiss(); // プログレス表示消去

						if (activity != null && !activity.isFinishing()) {

							if (context == null)
								return;

							// Negative status codes map to activity dialogs; -10 and -9 pass the
							// error's URL to the update dialogs, and any code not listed falls to
							// the generic error dialog.
							switch (error.getStatusCode()) {
							case -10:
								// 任意アップデート
								activity.showOptionalUpdateDialog(
										activity.getString(R.string.dialog_message_error_optional_update), error.getUrl());
								break;
							case -9:
								// 強制アップデート
								activity.showForceUpdateDialog(
										activity.getString(R.string.dialog_message_error_force_update), error.getUrl());
								break;
							case -8:
								activity.showServerBusyDialog();
								break;
							// -5, -2 and -1 hand dialogListener to their dialogs, so a positive
							// press there can re-run the request through onPositive.
							case -5:
								activity.showSocketTimeoutDialog(dialogListener);
								break;
							case -2:
								activity.showOfflineDialog(dialogListener);
								break;
							case -1:
								activity.showTimeoutDialog(dialogListener);
								break;
							default:
								activity.showOtherErrorDialog();
								break;
							}
						}
					}
				});
			} else {
				// Any other result type, including a null result, ends here as a generic error.
				handler.post(new Runnable() {
					@Override
					public void run() {

						if (dialog != null)
							dialog.dismiss(); // プログレス表示消去

						if (activity == null || activity.isFinishing())
							return;
						if (context == null)
							return;

						// Help＆Feedback シート表示失敗通知
						showGenericError();
					}
				});
			}
		}

		@Override
		public void onRequestCancel(HttpRequest request) {
		}

		@Override
		public void onRequestStart(HttpRequest request) {
			// Posted like the responses, so dialog creation and show happen on the handler's
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null && !activity.isFinishing()) {
						if (dialog == null)
							dialog = createProgressDialog();
						// The isShowing check stops a retry from showing the reused dialog twice.
						if (!dialog.isShowing())
							dialog.show();
					}
				}
			});
		}

	};

	/**
	 * ダイアログ
	 */
	private BaseDialogFragment.DialogCallback dialogListener = new BaseDialogFragment.DialogCallback() {
		@Override
		public void onPositive(DialogFragment fragment, Bundle args, int type) {
			// 1006, 1007, 1008 and 1012 are retry types: each call reuses the stored query and
			// shows the progress dialog again.
			switch (type) {
			case 1006:
			case 1007:
			case 1008:
			case 1012:
				// APIリトライ
				requestInquiry(query);
				break;
			}
		}

		@Override
		public void onNegative(DialogFragment fragment, Bundle args, int type) {
			// Type 3001 is set on the help-load error dialog, whose reload button is its negative
			// one, so reload resends with the stored query.
			switch (type) {
			case 3001:
				// APIリトライ
				requestInquiry(query);
				break;
			}
		}

		@Override
		public void onNeutral(DialogFragment fragment, Bundle args, int type) {
		}

		@Override
		public void onDismissed(DialogFragment fragment, Bundle args, int type) {
		}
	};

	/**
	 * 汎用的エラー表示
	 */
	private void showGenericError() {
		activity.showOtherErrorDialog();
	}

	/**
	 * コールバック通知
	 * 
	 * @param url
	 *            URL
	 */
	private void notifyCallback(String url, String name) {
		// Drops the result when the activity is finishing or no callback was given; name is always
		// null from the success branch.
		if (activity == null
				|| activity.isFinishing() || callback == null)
			return;

		callback.onResult(url, name);
	}

	public interface Callback {
		/**
		 * API成功時コールバック
		 * 
		 * @param url
		 *            URL
		 * @param name
		 *            名前
		 */
		void onResult(String url, String name);
	}

	/**
	 * ヘルプ取得エラーダイアログを表示する
	 */
	private void showHelpLoadError() {
		// Skips the dialog for a finishing activity; an IllegalStateException from show, such as
		// after state is saved, is logged as a warning and not thrown.
		try {
			if (!activity.isFinishing() && activity.getSupportFragmentManager() != null) {

				// ダイアログインスタンス取得
				final CommonDialogFragment dialog = CommonDialogFragment.newInstance(
						android.R.drawable.ic_dialog_alert,
						context.getString(R.string.dialog_title_error),
						context.getString(R.string.dialog_message_error_help_load_failed),
						new String[] {
								// [ダイアログボタンラベル]
								context.getString(R.string.dialog_label_close),
								context.getString(R.string.dialog_label_reload)
						});

				// Type 3001 routes this dialog's reload button to the retry in
				// dialogListener.onNegative.
				dialog.setCallback(dialogListener, 3001);
				dialog.show(activity.getSupportFragmentManager(), "help_load_error");
			}
		} catch (IllegalStateException e) {
			Logger.logWarningException("InquiryHelper", e);
		}
	}

}
