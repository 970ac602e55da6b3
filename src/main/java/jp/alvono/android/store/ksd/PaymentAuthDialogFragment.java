/*
 * Shows a frameless dialog that asks the server for an authorization page, loads it in a WebView
 * and waits for a navigation to the configured return URL. onActivityCreated sends a
 * PaymentAuthorizeRequest built from the "type" argument, and onResponse either loads the returned
 * link or shows a toast and dismisses. AuthWebViewClient checks each navigation: a URL starting
 * with returnUrl is parsed for gk, cd and msg and passed to RegisterExtendIdDialog, URLs the
 * type's UrlChecker accepts go to the external browser, and all others load in place. For type 3,
 * loggedIn and sawLoginPage carry state between page loads so updateMessage can pick the header
 * text.
 */
package jp.alvono.android.store.ksd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.PaymentAuthorizeRequest;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RedirectLinkResponse;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.purchase.UrlChecker;
import jp.alvono.android.store.util.Logger;

/**
 * 各社認証ダイアログクラス.<br>
 */
public class PaymentAuthDialogFragment extends BaseDialogFragment
		implements View.OnClickListener, RequestListener {

	private static final String TAG = "PaymentAuthDialogFragment";

	/**
	 * Query parameter names read from the return URL; cd and msg carry an error code and message,
	 * and gk the value that RegisterExtendIdDialog needs to register.
	 */
	private static String PARAM_GK = "gk";
	private static String PARAM_ERROR_CODE = "cd";
	private static String PARAM_ERROR_MSG = "msg";

	private TextView messageView;
	private WebView webView;
	private ProgressBar progressBar;

	private BaseActivity activity;
	private Handler handler;

	private AppFrontApiHelper appFrontRequester;

	/**
	 * Prefix matched in shouldOverrideUrlLoading; it is read again in requestAuthorization, so the
	 * value sent to the server and the value matched are the same string.
	 */
	private String returnUrl;

	/**
	 * Set once the return URL is intercepted; from then on onPageFinished leaves the progress bar
	 * visible until this dialog is gone.
	 */
	private boolean returnedFromWeb = false;

	/**
	 * Used for type 3 only: the top-login URL or the show_config page sets it, the logout URL
	 * clears it, and the top page reads it to choose between msg_2 and msg_1.
	 */
	private boolean loggedIn;

	/**
	 * Starts true; the config init page clears it and the login page sets it again, so show_config
	 * shows msg_6 after passing through init and msg_9 (also setting loggedIn) otherwise.
	 */
	private boolean sawLoginPage = true;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = (BaseActivity) activity;
		// Handler on the main looper; loadUrl posts through it so WebView calls run on the UI
		// thread.
		handler = new Handler(this.activity.getMainLooper());

		appFrontRequester = new AppFrontApiHelper(this.activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_FRAME, 0);

		returnUrl = getString(R.string.ksd_payment_auth_return_url);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The window feature must be requested before the dialog gets its content view, which
		// happens after onCreateView returns this view.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		View convertView = inflater.inflate(R.layout.fragment_auth_webview_dialog, null);

		messageView = (TextView) convertView.findViewById(R.id.text_header_message);

		webView = (WebView) convertView.findViewById(R.id.web_view);
		progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);

		View closeButton = convertView.findViewById(R.id.close);
		closeButton.setOnClickListener(this);

		initWebView();

		return convertView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The request is sent only once the views exist, so loadUrl finds webView set when the
		// response arrives.
		requestAuthorization();
	}

	/**
	 * WebViewクライアント.<br>
	 */
	private class AuthWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			Logger.logDebug(TAG, "onPageStarted: " + url);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.logDebug(TAG, "onPageFinished: " + url);
			if (!returnedFromWeb) {
				progressBar.setVisibility(View.GONE);
			}
			// Only type 3 gets step-by-step header text, rechecked after every finished page.
			if (getArguments().getInt("type") == 3) {
				updateMessage(url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView handle the navigation itself.
			if (url == null) {
				return false;
			}

			// Prefix match, so a query string after the return URL still matches; e.g. returnUrl +
			// "?gk=abc" gives gk "abc" with cd and msg null.
			if (url.startsWith(returnUrl)) {
				// webViewから帰ってきた場合
				Logger.logDebug(TAG, "return from webview");
				Logger.logDebug(TAG, "url = " + url);
				Uri uri = Uri.parse(url);
				String gk = uri.getQueryParameter(PARAM_GK);
				String cd = uri.getQueryParameter(PARAM_ERROR_CODE);
				String msg = uri.getQueryParameter(PARAM_ERROR_MSG);
				Logger.logDebug(TAG, "gk=" + gk);
				Logger.logDebug(TAG, "cd=" + cd);
				Logger.logDebug(TAG, "msg=" + msg);
				returnedFromWeb = true;
				// Opens the registration dialog and closes this one; returning true keeps the
				// WebView from loading the return URL.
				showRegisterDialog(getArguments().getInt("type"), gk, cd, msg);
				return true;
			} else {
				// For each type, only URLs its UrlChecker accepts are opened outside the WebView;
				// anything else breaks out and reaches return false, so it loads in place.
				Uri uri = Uri.parse(url);
				switch (getArguments().getInt("type")) {
				case 1 :
					if (UrlChecker.isDocomoAllowedUri(uri)) {
						openUrl(url);
						return true;
					}

					break;
				case 2 :
					if (UrlChecker.isAuAllowedUri(uri)) {
						openUrl(url);
						return true;
					}

					break;
				case 3 :
					// The login and logout checks run before the allow check, so they update
					// loggedIn even when the URL is then opened in the browser.
					if (url != null) {
						if (url.contentEquals("https://my.softbank.jp/msb/d/topLogin")) {
							loggedIn = true;
						}

						if (url.contentEquals("https://my.softbank.jp/msb/d/auth/doLogout")) {
							loggedIn = false;
						}
					}
					if (UrlChecker.isSoftbankAllowedUri(uri)) {
						openUrl(url);
						return true;
					}

					break;
				default:
					break;
				}
			}

			return false;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new AuthWebViewClient());

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Gives the WebView focus on touch down or up if it lacks it; returning false leaves the
		// event to the WebView's own handling.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * 引数のURLをロードする.<br>
	 *
	 * @param url
	 */
	private void loadUrl(final String url) {
		// A response without a link, or a missing view, closes the dialog instead of loading.
		if (webView != null && url != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(url);
				}
			});
		} else {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			dismissAllowingStateLoss();
			break;

		default:
			break;
		}
	}

	/**
	 * 接続ID登録URL取得.<br>
	 */
	private void requestAuthorization() {
		String type = null;
		// Types 1 to 3 map to a carrier string for the request; any other value leaves it null and
		// the request is still sent.
		switch (getArguments().getInt("type")) {
		case 1:
			type = "DC_SUID";
			break;
		case 2:
			type = "AU_EZ_NUM";
			break;
		case 3:
			type = "SB_UID";
			break;
		default:
			break;
		}
		returnUrl = activity.getString(R.string.ksd_payment_auth_return_url);
		PaymentAuthorizeRequest request = new PaymentAuthorizeRequest(activity, type, returnUrl);
		// This fragment is the listener, so the result comes back through onResponse.
		appFrontRequester.execute(request, PaymentAuthDialogFragment.this);
	}

	private void showRegisterDialog(int type, String gk, String code, String msg) {
		RegisterExtendIdDialog dialog = RegisterExtendIdDialog.newInstance(type, gk, code, msg);
		// The next dialog is shown only while this fragment is resumed and attached; this one is
		// dismissed in every case, allowing state loss so the dismiss works after the state is
		// saved.
		if (isResumed() && getFragmentManager() != null) {
			dialog.show(getFragmentManager(), null);
		}
		dismissAllowingStateLoss();
	}

	@Override
	public void onRequestStart(HttpRequest request) {

	}

	@Override
	public void onResponse(HttpRequest request, ApiResult response) {
		// Four outcomes: a link is loaded; a failure shows its description; an ApiError shows the
		// generic connection message; any other result just closes the dialog.
		if (response instanceof RedirectLinkResponse) {
			RedirectLinkResponse linkResponse = (RedirectLinkResponse) response;
			loadUrl(linkResponse.getUrl());
		} else if (response instanceof FailureResponse) {
			FailureResponse failureResponse = (FailureResponse) response;
			showToast(failureResponse.getDescription());
			dismissAllowingStateLoss();
		} else if (response instanceof ApiError) {
			showToast(activity.getString(R.string.connect_error_message));
			dismissAllowingStateLoss();
		} else {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onRequestCancel(HttpRequest request) {

	}

	private void openUrl(String url) {
		// Hands the URL to the activity, so the page opens outside this dialog.
		activity.openBrowser(url);
	}

	private void updateMessage(String url) {
		// An empty or null URL hides the header.
		if (TextUtils.isEmpty(url)) {
			messageView.setVisibility(View.GONE);
			return;
		}

		messageView.setVisibility(View.VISIBLE);

		// Most pages are matched exactly with contentEquals; this one and the login page use
		// contains, so extra query text still matches, and any unmatched URL hides the header.
		if (url.contains("http://mb.softbank.jp/mb/information/details/mysbauth.html")) {
			messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_0);
		} else if (url.contentEquals("https://my.softbank.jp/msb/d/top")) {
			// E.g. after topLogin set loggedIn, the top page shows msg_2; without it, msg_1.
			if (loggedIn) {
				messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_2);
			} else {
				messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_1);
			}
		} else if (url.contentEquals("https://my.softbank.jp/msb/d/user/auth/top/top")) {
			messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_4);;
		} else if (url.contentEquals("https://my.softbank.jp/msb/d/user/auth/config/doInit")) {
			messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_5);
			sawLoginPage = false;
		} else if (url.contentEquals("https://id.my.softbank.jp/ucs/show_config.php")) {
			if (!sawLoginPage) {
				messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_6);
			} else {
				messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_9);
				loggedIn = true;
			}
		} else if (url.contentEquals("https://id.my.softbank.jp/ucs/confirm.php")) {
			messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_7);
		} else if (url.contentEquals("https://id.my.softbank.jp/ucs/end.php")) {
			messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_8);
		} else if (url.contains("https://my.softbank.jp/msb/d/auth/login")) {
			messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_1);
			sawLoginPage = true;
		} else if (url.contentEquals("https://id.my.softbank.jp/ucs/confirm.php")
				|| url.contentEquals("https://id.my.softbank.jp/config/detail.php")) {
			messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_2);
		} else if (url.contentEquals("https://id.my.softbank.jp/config/detail_end.php")) {
			messageView.setText(R.string.account_payment_mysoftbank_dialog_msg_3);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}
}
