package jp.alvono.android.store.fragment.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

/**
 * Hosts the alarm web page in a WebView. Links leave the WebView unless isWhitelistedUrl accepts
 * them, and each navigation decision calls notifyForward.
 */
public class AlarmScreenWebFragment extends BaseFragment {

	/** タグ. */
	private static final String TAG = "AlarmScreenWebFragment";

	/** BaseActivity. */
	protected BaseActivity activity;

	/** Main thread handler. */
	private Handler mainHandler;

	/** ロード前のアドレス. */
	protected String deferredUrl;

	/** Web View. */
	protected WebView webView;

	/**
	 * Fragment#onAttach()のオーバーライド.
	 *
	 * @param activity
	 *            アクティビティ
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must be a BaseActivity; any other Activity throws ClassCastException here.
		this.activity = (BaseActivity) activity;
		mainHandler = new Handler(activity.getMainLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alarm_screen_web, container, false);
		webView = (WebView) view.findViewById(R.id.alarm_webview);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Settings, clients and the User-Agent are set before loadInitialPage starts the first
		// load, so that load already uses them.
		setupWebView();
		loadInitialPage();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs the page's onForward() script every time the fragment stops.
		notifyForward();
	}

	@Override
	public boolean isChecked() {
		return true;
	}

	@Override
	public String getMemberId() {
		return getActivity().getString(R.string.store);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		WebSettings settings = webView.getSettings();
		// Enable JavaScript.
		settings.setJavaScriptEnabled(true);
		// Enable auto-adjust to device size.
		if(Build.VERSION.SDK_INT >= 19) {
			WebSettings.LayoutAlgorithm layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING;
			settings.setLayoutAlgorithm(layoutAlgorithm);
		}
		// Set a custom web view client.
		webView.setWebViewClient(webViewClient);
		// Set a chrome client intercepting some events.
		webView.setWebChromeClient(webChromeClient);

		// Replace device model and OS version in User-Agent.
		if(!DeviceInfo.isCreated()) {
			DeviceInfo.createInstance2(getActivity());
		}
		DeviceInfo.DeviceParams params = DeviceInfo.getInstance2().getParams();
		String userAgent = params.getUserAgent();
		Logger.logDebug(TAG, "Original userAgent = " + userAgent);
		// Each replace runs only when the value differs, and String.replace swaps every occurrence
		// in the agent, e.g. model "AB1" becomes "XY2" wherever "AB1" appears.
		if(!params.getDeviceId(appContext).equals(android.os.Build.MODEL)) {
			userAgent = userAgent.replace(android.os.Build.MODEL, params.getDeviceId(appContext));
		}
		if(!params.getOsVersion(appContext).equals(android.os.Build.VERSION.RELEASE)) {
			userAgent = userAgent.replace(android.os.Build.VERSION.RELEASE, params.getOsVersion(appContext));
		}
		Logger.logDebug(TAG, "Final userAgent = " + userAgent);
		settings.setUserAgentString(userAgent);

		// Change touch focus mode.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taking focus on touch down and up lets the WebView receive key input. Returning
				// false still passes the touch to the WebView's own handling.
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if(!v.hasFocus()) {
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

	/** 初期ページを読み込む. */
	protected void loadInitialPage() {
		// Load top page.
		Uri uri = Uri.parse(ExternalUrls.getAlarmScreenUrl(getActivity()));
		// Append t parameter.
		if(BuildType.isDevelop()) {
			// In debug builds only, and only for the stage web store host, t is added with "00"
			// appended to the stored value, e.g. "1234" becomes t=123400.
			String host = Uri.parse(getActivity().getString(R.string.external_stage_web_store_alvono_com)).getHost();
			String t = PreferenceStore.getTParameter(getActivity());
			if(uri.getHost().equals(host) && !TextUtils.isEmpty(t)) {
				t = t + "00";
				uri = uri.buildUpon().appendQueryParameter("t", t).build();
			}
		}
		Logger.logDebug(TAG, "load initial page: " + uri);
		// Offline, the URL is kept in deferredUrl and not loaded.
		if(!AdvertisingHelper.isNetworkAvailable((Context) getActivity())) {
			deferredUrl = uri.toString();
		} else {
			Logger.logDebug(TAG, "loadInitialPage(), topPage = " + uri.toString());
			// Loads with member headers built fresh for this request.
			webView.loadUrl(uri.toString(), buildHeaders());
			// Statistics are sent only when the page actually loads, not when it is deferred.
			sendStatistics("5099010083");
		}
	}

	/*
	 * 統計送信.
	 *
	 * @param statisticCode
	 *            統計コード
	 */
	protected void sendStatistics(final String statisticCode) {
		// Each call starts a new thread, so the login call stays off the main thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				LoginHelper helper = new LoginHelper(activity);
				helper.loginWithCredential(statisticCode);
			}
		};
		thread.start();
	}

	/**
	 * 会員情報の追加ヘッダーを作成する.
	 *
	 * @return 追加ヘッダー
	 */
	protected HashMap<String, String> buildHeaders() {
		// Both headers are always present. x-reco-member-status is "member" or "nomember".
		// x-reco-member-nickname is the URI-encoded stored nickname for members, otherwise an
		// empty string.
		final HashMap<String, String> extraHeaders = new HashMap<String, String>();

		boolean isMember;
		isMember = LoginHelper.isLoggedIn(activity);
		String member = isMember ? "member" : "nomember";
		extraHeaders.put("x-reco-member-status", member);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String nickname = preferences.getString("key_alvono_member_nick_name", null);
		// Example: nickname "a b" is sent as "a%20b".
		String encodedNickname = TextUtils.isEmpty(nickname) ? null : Uri.encode(nickname);
		String header = (isMember && !TextUtils.isEmpty(encodedNickname)) ? encodedNickname : "";
		extraHeaders.put("x-reco-member-nickname", header);

		Logger.logDebug(TAG, "Header:");
		for(Map.Entry<String, String> entry : extraHeaders.entrySet()) {
			Logger.logDebug(TAG, entry.getKey() + "=" + entry.getValue());
		}

		return extraHeaders;
	}

	/**
	 * タイトル変更時の処理.
	 */
	protected void onTitleChanged(WebView view, String title) {
	}

	/**
	 * megaplusスキームのURLを処理する.
	 *
	 * @param url
	 *            URL
	 *
	 * @return 処理した場合はtrue、そうでない場合はfalse
	 */
	protected boolean handleMegaplusUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = activity.getString(R.string.scheme_megaplus);
		String host = activity.getString(R.string.host_megaplus_loadurl);
		// A URL is not handled unless both its scheme and its host match the megaplus resources.
		if(!scheme.equals(uri.getScheme()) || !host.equals(uri.getHost())) {
			return false;
		}
		// Append t parameter.
		if(BuildType.isDevelop()) {
			String t = PreferenceStore.getTParameter(activity);
			if(!TextUtils.isEmpty(t)) {
				t = t + "00";
				uri = uri.buildUpon().appendQueryParameter("t", t).build();
			}
		}
		String path = uri.getPath();
		// getQueryParameter returns the first t, so a t already in the URL wins over the one
		// appended above.
		String t = uri.getQueryParameter("t");
		if(!TextUtils.isEmpty(path)) {
			// Example: path "/foo/bar" loads the web store URL followed by "/foo/bar", with "?t=12" in a
			// debug build with t=12.
			if(path.startsWith("/")) {
				path = path.substring(1);
			}
			path = Uri.parse(ExternalUrls.getWebStoreUrl2(activity)).buildUpon().appendEncodedPath(path).build().toString();
			if(BuildType.isDevelop() && !TextUtils.isEmpty(t)) {
				path = path + "?t=" + t;
			}
			Logger.logDebug(TAG, "loadUrl: " + path);
			if(!AdvertisingHelper.isNetworkAvailable((Context) activity)) {
				deferredUrl = path;
			} else {
				view.loadUrl(path, buildHeaders());
			}
			// Reports handled whenever a path exists, even if the load was deferred while offline.
			return true;
		}
		return false;
	}

	/**
	 * WebViewClient.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// true keeps the WebView from loading the URL itself. Only allowed http(s) URLs set it
			// to false.
			boolean returnVal = true;

			Logger.logDebug(TAG, "load: " + url);

			// With an empty URL or a detached fragment this returns true, so nothing loads.
			if(!TextUtils.isEmpty(url) && getActivity() != null) {
				if(!URLUtil.isNetworkUrl(url)) {
					if(!handleMegaplusUrl(view, url)) {
						// Non-network schemes that are not megaplus go to the activity's intent
						// handling, with no action set.
						Intent intent = new Intent(null, Uri.parse(url));
						activity.handleIntent(intent, false);
					}
					notifyForward();
				} else { // HTTP or HTTPS
					if(isWhitelistedUrl(url)) {
						notifyForward();
						returnVal = false;
					} else {
						notifyForward();
						// Other http(s) URLs open in an external app via ACTION_VIEW.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						activity.startActivity(intent);
					}
				}
			}
			return returnVal;
		}

		/**
		 * アプリ内で開く許可されたURLか否かを判定する.
		 *
		 * @param url
		 *            URL
		 *
		 * @return アプリ内で開く許可する場合はtrue、そうでない場合はfalse
		 */
		private boolean isWhitelistedUrl(String url) {
			// Allowed: the production store host only on the pickup top path; any path on the
			// member stage or develop hosts; and on the stage or develop web store hosts only the
			// exact paths below, trailing slash included.
			boolean returnVal = false;
			if(!URLUtil.isNetworkUrl(url)) {
				return false;
			}
			Uri uri = Uri.parse(url);

			Uri webStageUri = Uri.parse(activity.getString(R.string.server_member_stage));
			Uri webDevelopUri = Uri.parse(activity.getString(R.string.server_member_develop));
			Uri webUri = Uri.parse(activity.getString(R.string.external_stage_web_store_alvono_com));
			Uri webDevUri = Uri.parse(activity.getString(R.string.external_develop_web_store_alvono_com));
			Uri webProdUri = Uri.parse(ExternalUrls.getWebStoreUrl2(activity));
			String host = uri.getHost();
			String path = uri.getPath();
			Logger.logDebug(TAG, "host: " + host);
			Logger.logDebug(TAG, "path: " + path);
			if(host != null) {
				if(host.equals(webProdUri.getHost()) && path != null && path.equals("/" + activity.getString(R.string.internal_store_pickup_web_top))) {
					returnVal = true;
				} else if(host.equals(webStageUri.getHost())) {
					returnVal = true;
				} else if(host.equals(webDevelopUri.getHost())) {
					returnVal = true;
				} else if((host.equals(webUri.getHost()) || host.equals(webDevUri.getHost())) && path != null) {
					// Paths must match exactly, so "/aid2" without the trailing slash is refused.
					if("/fpg/not_auth/".equals(path) || "/fpg/login_auth/".equals(path)) {
						returnVal = true;
					} else if("/aid2/".equals(path)) {
						returnVal = true;
					} else if("/special/1101/".equals(path)) {
						returnVal = true;
					}
				}
			}
			return returnVal;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.logDebug(TAG, "error:" + errorCodeToString(errorCode));
			Logger.logDebug(TAG, "description: " + description);
			Logger.logDebug(TAG, "failingUrl:" + failingUrl);
			// Clears the error page the WebView would otherwise show.
			view.clearView();
		}
	};

	/**
	 * エラーコードを文字列に変換する.
	 *
	 * @param errorCode
	 *            エラーコード
	 *
	 * @return エラーコードに対応する文字列
	 */
	public static String errorCodeToString(int errorCode) {
		// Maps WebViewClient ERROR_* codes to their names for logging. Unknown codes come back as
		// the number itself.
		switch(errorCode) {
		case -1:
			return "ERROR_UNKNOWN";
		case -2:
			return "ERROR_HOST_LOOKUP";
		case -3:
			return "ERROR_UNSUPPORTED_AUTH_SCHEME";
		case -4:
			return "ERROR_AUTHENTICATION";
		case -5:
			return "ERROR_PROXY_AUTHENTICATION";
		case -6:
			return "ERROR_CONNECT";
		case -7:
			return "ERROR_IO";
		case -8:
			return "ERROR_TIMEOUT";
		case -9:
			return "ERROR_REDIRECT_LOOP";
		case -10:
			return "ERROR_UNSUPPORTED_SCHEME";
		case -11:
			return "ERROR_FAILED_SSL_HANDSHAKE";
		case -12:
			return "ERROR_BAD_URL";
		case -13:
			return "ERROR_FILE";
		case -14:
			return "ERROR_FILE_NOT_FOUND";
		case -15:
			return "ERROR_TOO_MANY_REQUESTS";
		default:
			return String.valueOf(errorCode);
		}
	}

	/**
	 * WebChromeClient.
	 */
	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// The dialog is shown only while resumed, because showing a fragment after state is
			// saved throws. The try keeps any such failure inside this callback.
			if(isResumed()) {
				try {
					// Display a dialog.
					CommonDialogFragment.newInstance(0, getActivity().getString(R.string.dialog_title_confirm), message,
								new String[] {
									getActivity().getString(R.string.close)
							}).show(getFragmentManager(), null);
				} catch(Exception e) {
					Logger.logWarningException(TAG, e);
				}
			}

			// The alert is always confirmed, even when no dialog was shown, so the page's script
			// does not stay blocked.
			result.confirm();
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			onTitleChanged(view, title);
		}
	};

	/**
	 * WebViewのonForward()を呼び出す.
	 */
	public void notifyForward() {
		// Skipped when no view has been created yet.
		if(webView == null) {
			return;
		}
		// Calls a global onForward() that the loaded page must define.
		webView.loadUrl("javascript:onForward();");
	}
}
