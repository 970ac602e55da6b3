/*
 * Hosts a WebView that shows the store pickup page and connects it to the native app.
 * loadInitialPage builds the page URL from the web store base URL and a top-page path, then loads
 * it with member headers from buildHeaders; with no network it shows an in-fragment error panel
 * instead. The WebViewClient routes navigations: non-network schemes go to handleMegaplusLoadUrl,
 * handleHelpUrl or the activity's intent handling, network URLs accepted by isInternalUrl stay in
 * the WebView, and other URLs open in another app. When the top page finishes loading, the member
 * token and recent search words are pushed into it through JavaScript calls. onAttach must run
 * first because most methods dereference mActivity, and onStart reloads the page when the login
 * state or the stored member token has changed.
 */
package jp.alvono.android.store.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.Button;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.KpiRequest;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.ksd.KsdDatabaseHelper;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

/**
 * WebViewを表示するためのFragmentです。
 */
public class StorePickUpWebFragment extends BaseFragment implements View.OnClickListener {

    /** TAG */
    private static final String TAG = "StorePickUpWebFragment";

    /** 最後にWebViewをロードした時のログイン状態 */
    private static boolean lastLoginState = false;

    // Views
    protected WebView mWebView;
    /**
     * Set in onAttach, so code that reads it relies on the fragment being attached;
     * shouldOverrideUrlLoading checks it for null before use.
     */
    protected BaseActivity mActivity;

    /**
     * Bound to the main looper in onAttach; onClick uses it to hide the error panel.
     */
    private Handler mHandler;
    /**
     * Shown in onPageStarted and hidden in onPageFinished, so it is visible only while a page is
     * loading.
     */
    private ProgressBar mProgressBar;

    /** エラー画面のView */
    private View mErrorView;
    /** エラー画面のメッセージ(上段) */
    private TextView mErrorSubMessage;
    /** エラー画面のエラーコード */
    private TextView mErrorCodeText;
    /** エラー画面のFAQボタン */
    private Button mFaqButton;

    // Values
    /** WebViewの状態。0の場合はonStartで再読み込みを行います。 */
    protected int mLoadState = 0;
    /**
     * Snapshot taken in onCreateView. isMemberTokenChanged compares it with the stored token and
     * replaces it, and onPageFinished passes it to the page's setMemberInfo.
     */
    protected String mMemberAuthToken;
    /**
     * Holds the initial URL only when loadInitialPage found no network. The error button loads it
     * once and then clears it; while it is empty the button reloads the current page instead.
     */
    protected String mPageUrl;
    /**
     * Affiliate code held back when the initial load happened offline; the error button sends it
     * once and then clears it.
     */
    private String mPendingAffiliateCode;

    private WebViewClient mWebViewClient = new WebViewClient() {

        // Returning true cancels the WebView's own load and returning false lets it load the URL.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logDebug(TAG, "load: " + url);

            /* url check */
            if (TextUtils.isEmpty(url) || mActivity == null) {
                // An empty URL or a detached fragment cancels the navigation and opens nothing.
                return true;
            }

            boolean result = false;
            // A non-network URL never loads in the WebView. It is tried as a loadurl link, then as
            // a help link, and only if both decline is it passed to the activity as an intent.
            if (!URLUtil.isNetworkUrl(url)) {
                // Megaplusスキームの読み込み
                if (!handleMegaplusLoadUrl(view, url) && !handleHelpUrl(url)) {
                    // The intent has no action, only the URL as its data, and is passed to the
                    // activity's handleIntent with false.
                    final Intent intent = new Intent(null, Uri.parse(url));
                    mActivity.handleIntent(intent, false);
                }
                // notifyForward runs in all three branches, so the page's onForward hook runs
                // before any navigation the WebView is asked about.
                notifyForward();
                result = true;
            } else {
                /* 内部URLかのチェック */
                if (isInternalUrl(url)) {
                    notifyForward();
                    // Internal URLs load inside this WebView.
                    result = false;
                } else {
                    notifyForward();
                    /* 別アプリで開く */
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // External network URLs are handed to another app through ACTION_VIEW, and the
                    // WebView stays on the current page.
                    mActivity.startActivity(intent);
                    result = true;
                }
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 読み込み開始
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // Pushes data into the page only when the finished URL is the store top page. That page is
        // matched on the web store host plus the path "/" followed by the top-page string, the
        // same test isInternalUrl uses for its first case.
        @Override
        public void onPageFinished(WebView view, String url) {
            // 読み込み完了
            mProgressBar.setVisibility(View.GONE);

            if (url == null) {
                return;
            }

            final Uri loadUri = Uri.parse(url);
            final Uri previewUri = Uri.parse(ExternalUrls.getWebStoreUrl(mActivity));
            final String loadHost = loadUri.getHost();
            final String loadPath = loadUri.getPath();

            if (loadHost != null) {
                if (loadHost.equals(previewUri.getHost())
                        && ("/" + mActivity.getString(R.string.internal_store_pickup_web_top))
                                .equals(loadPath)) {
                    // setMemberInfo is called only when a token is present. setHistoryWord is then
                    // always called, with the comma-joined words from buildSearchWords or an empty
                    // string.
                    if (!TextUtils.isEmpty(mMemberAuthToken)) {
                        view.loadUrl("javascript: setMemberInfo('" + mMemberAuthToken + "');");
                    }

                    // 検索履歴をセットします。
                    view.loadUrl("javascript: setHistoryWord('" + buildSearchWords() + "');");
                }
            }
        }

        // A load error blanks the page and shows the error panel with the constant's name from
        // getErrorName. connectError is false, so the FAQ button is visible.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            Logger.logDebug(TAG, "error:" + getErrorName(errorCode));
            Logger.logDebug(TAG, "description: " + description);
            Logger.logDebug(TAG, "failingUrl:" + failingUrl);
            view.clearView();
            showErrorView(false, getErrorName(errorCode));
        }

    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The dialog is shown only while the fragment is resumed, and any failure to show it
            // is logged. result.confirm() runs either way, so the page's alert() returns at once,
            // and returning true stops the WebView from showing its own dialog.
            if (isResumed()) {
                try {
                    CommonDialogFragment
                            .newInstance(
                                    0,
                                    mActivity.getString(R.string.dialog_title_confirm),
                                    message,
                                    new String[] { mActivity.getString(R.string.close) })
                            .show(getFragmentManager(), null);
                } catch (Exception e) {
                    Logger.logWarningException(TAG, e);
                }
            }
            // アラートを閉じる
            result.confirm();
            // trueフラグを返す
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Forwards to onTitleReceived, which does nothing here and exists for subclasses to
            // override.
            onTitleReceived(view, title);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must be a BaseActivity, otherwise this cast throws ClassCastException.
        mActivity = (BaseActivity) activity;

        mHandler = new Handler(activity.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views that the WebView callbacks and the error panel use.
        View view = inflater.inflate(R.layout.fragment_store_pickup_web, container, false);

        mWebView = (WebView) view.findViewById(R.id.store_pickup_webview);

        mProgressBar = (ProgressBar) view.findViewById(R.id.store_pickup_loading);

        // Error view
        mErrorView = view.findViewById(R.id.store_pickup_error);
        mErrorView.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_color_white));
        // The retry button and the FAQ button both route to onClick, which tells them apart by
        // view id.
        view.findViewById(R.id.error_button).setOnClickListener(this);
        mErrorSubMessage = (TextView) view.findViewById(R.id.error_text_message_sub);
        mErrorCodeText = (TextView) view.findViewById(R.id.error_text_message_code);
        mFaqButton = (Button) view.findViewById(R.id.error_faq_button);
        mFaqButton.setOnClickListener(this);

        // The token read here is the baseline that isMemberTokenChanged compares against in
        // onStart.
        mMemberAuthToken = PreferenceStore.getMemberAuthToken(mActivity);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setupWebView must run before the first load, so the clients, JavaScript and user agent
        // are already in place for the initial page.
        setupWebView();

        loadInitialPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        Logger.logInfo(TAG, "onStart"); // $NON-NLS-1$
        // Only on the stage server, the current login state is compared with lastLoginState. That
        // field is static, so every instance shares it, and only loadInitialPage sets it, in
        // develop builds on the stage host. Posting the reload queues it to run after the current
        // lifecycle work on the UI thread.
        if (PreferenceStore.isStageServer(appContext)) {
            final boolean isLoggedIn = LoginHelper.isLoggedIn(appContext);
            if (isLoggedIn != lastLoginState) {
                Logger.logInfo(TAG,
                        "Reload StorePickup webview because login state changed");
                // リロード処理
                mWebView.post(new Runnable() {

                    @Override
                    public void run() {
                        loadInitialPage();
                    }
                });
            }
        }
        // mLoadState is only initialized to 0 in this class. isMemberTokenChanged both tests and
        // updates the token, so the order of this condition matters: when mLoadState is nonzero
        // the stored baseline is not updated. mWebView is null after handleBackPressed has
        // destroyed it.
        if (mLoadState == 0 && isMemberTokenChanged() && mWebView != null) {
            mWebView.clearView();
            mWebView.reload();
        }
    }

    /**
     * 保存されている会員トークンが変わった場合はtrueが返ります。
     * @return 会員トークンが変わった場合はtrue
     */
    protected boolean isMemberTokenChanged() {
        // TextUtils.equals treats two nulls as equal. On a change the new token replaces the
        // field, so a second call returns false until the token changes again. Example: field "A"
        // and stored "B" gives true and the field becomes "B"; calling again gives false.
        boolean result = false;
        if (mActivity != null
                && !TextUtils.equals(mMemberAuthToken,
                        PreferenceStore.getMemberAuthToken(mActivity))) {
            mMemberAuthToken = PreferenceStore.getMemberAuthToken(mActivity);
            result = true;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        // Lets the page run its onForward hook whenever the fragment stops.
        super.onStop();
        notifyForward();
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        return mActivity.getString(R.string.store);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {

        WebSettings settings = mWebView.getSettings();
        // JavaScript is needed for the setMemberInfo, setHistoryWord and onForward calls made
        // through javascript: URLs.
        settings.setJavaScriptEnabled(true);

        // setMixedContentMode exists only from API 21 (Lollipop), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);

        // user agent 変更
        if (!DeviceInfo.isCreated()) {
            // DeviceInfo is created lazily on first use, so getInstance below has an instance to
            // return.
            DeviceInfo.createInstance(getActivity());
        }
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        DeviceInfo.DeviceParams params = deviceInfo.getParams();
        String userAgent = params.getUserAgent();
        Logger.logDebug(TAG, "Original userAgent = " + userAgent);
        // Rewrites the default user agent so it carries the app's device id and OS version
        // wherever those differ from the Build values. String.replace changes every occurrence.
        // Example: with Build.MODEL "X1" and device id "Y2", "... X1 Build/..." becomes "... Y2
        // Build/...".
        if (!params.getDeviceId(appContext).equals(Build.MODEL)) {
            userAgent = userAgent.replace(Build.MODEL, params.getDeviceId(appContext));
        }
        if (!params.getOsVersion(appContext).equals(Build.VERSION.RELEASE)) {
            userAgent = userAgent.replace(Build.VERSION.RELEASE, params.getOsVersion(appContext));
        }
        Logger.logDebug(TAG, "Final userAgent = " + userAgent);
        settings.setUserAgentString(userAgent);

        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the WebView's normal handling. Down and up
                // events only make the WebView request focus when it does not already hold it.
                boolean result = false;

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
                return result;
            }
        });
    }

    protected void loadInitialPage() {
        // The top-page path is appended already encoded to the web store base URL from
        // ExternalUrls.
        Uri uri = Uri.parse(ExternalUrls.getWebStoreUrl(mActivity)).buildUpon()
                .appendEncodedPath(mActivity.getString(R.string.internal_store_pickup_web_top))
                .build();

        // Developの場合は、tパラメータとCookieを設定する。
        if (BuildType.isDevelop()) {
            // In develop builds, and only when the URL's host equals the stage web store host, the
            // stored t parameter gets "00" appended and is added as the query parameter t. The
            // advertising cookie is also set, and the login state used is recorded for onStart.
            // Example: a stored "abc" becomes t=abc00; an empty one adds no parameter.
            String host = Uri.parse(
                    mActivity.getString(R.string.external_stage_web_store_alvono_com))
                    .getHost();
            String clientParam = PreferenceStore.getTParameter(mActivity);

            if (uri.getHost().equals(host)) {
                if (!TextUtils.isEmpty(clientParam)) {
                    clientParam += "00";
                    uri = uri.buildUpon().appendQueryParameter("t", clientParam).build();
                }
                // とりあえずdevelopはcookieつけます
                boolean isLoggedIn = LoginHelper.isLoggedIn(appContext);
                AdvertisingHelper.setCookieForWebview(appContext, isLoggedIn);
                lastLoginState = isLoggedIn;
            }
        }

        Logger.logInfo(TAG, "load initial page: " + uri);
        // When offline, the URL and any "aff" argument from an ACTION_VIEW launch are saved for
        // the retry button, and the connect-error panel is shown. When online, the affiliate code
        // is sent right away and the page loads with the headers.
        if (!AdvertisingHelper.isNetworkAvailable(mActivity)) {
            mPageUrl = uri.toString();
            if (getArguments() != null
                    && Intent.ACTION_VIEW.equals(getArguments().getString("key_action"))) {
                mPendingAffiliateCode = getArguments().getString("aff");
            }
            showErrorView(true, null);
        } else {
            if (getArguments() != null
                    && Intent.ACTION_VIEW.equals(getArguments().getString("key_action"))) {
                String affiliateCode = getArguments().getString("aff");
                if (affiliateCode != null) {
                    sendAffiliateRequest(affiliateCode);
                }
            }
            mWebView.loadUrl(uri.toString(), buildHeaders());
        }
    }

    protected HashMap<String, String> buildHeaders() {
        // Builds five headers. When logged out, the nickname and mail address headers are empty
        // strings, and the nickname is URI-encoded while the mail address is sent as stored.
        HashMap<String, String> map = new HashMap<String, String>();

        boolean isLoggedIn = LoginHelper.isLoggedIn(mActivity);
        map.put("x-reco-member-status", isLoggedIn ? "member" : "nomember");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String nickName = prefs.getString("key_alvono_member_nick_name", null);
        map.put("x-reco-member-nickname",
                (isLoggedIn && !TextUtils.isEmpty(nickName)) ? Uri.encode(nickName) : "");
        // メールアドレス
        String mailAddress = prefs.getString("key_alvono_member_mail_address", null);
        map.put("x-reco-member-mailaddress",
                (isLoggedIn && !TextUtils.isEmpty(mailAddress)) ? mailAddress : "");
        // 履歴（あり：1/なし：0）
        int countAvailableTracks = KsdDatabaseHelper.countAvailableTracks(mActivity);
        // Sends "1" when at least one available track exists in the local database, otherwise "0".
        map.put("x-reco-purchase-history", countAvailableTracks > 0 ? "1" : "0");
        // IMEI
        final String imei = DeviceInfo.getInstance().getParams().getImei(mActivity);
        map.put("x-reco-device-imei", (TextUtils.isEmpty(imei)) ? "" : imei);

        Logger.logDebug(TAG, "Header:");
        for (Map.Entry<String, String> e : map.entrySet()) {
            Logger.logDebug(TAG, e.getKey() + "=" + e.getValue());
        }
        return map;
    }

    private String buildSearchWords() {
        // Queries the search suggestion provider for at most 6 entries, with a single empty
        // selection argument.
        final Uri.Builder builder = new Uri.Builder()
                .scheme("content")
                .authority("jp.alvono.android.store.search.suggestions")
                .appendPath("search_suggest_query")
                .appendQueryParameter("limit", String.valueOf(6)); // 最大6件取得する

        Cursor c = null;
        try {
            c = mActivity.getContentResolver().query(builder.build(), null, null,
                    new String[] { "" }, null);
            if (c == null) {
                return ""; // $NON-NLS-1$
            }
            if (!c.moveToFirst()) {
                return ""; // $NON-NLS-1$
            }

            final StringBuilder result = new StringBuilder();
            do {
                // Empty entries are skipped. Each kept entry is URI-encoded, and the quote is also
                // changed to %27 because Uri.encode leaves it alone and the result is placed
                // inside a single-quoted JavaScript string. Example: rows "a b" and "c" give
                // "a%20b,c".
                final String item = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                if (!TextUtils.isEmpty(item)) {
                    result.append(Uri.encode(item).replace("'", "%27"));

                    // The comma is decided by the cursor position, not by whether more words
                    // follow, so an empty last row can leave a trailing comma.
                    if (!c.isLast()) {
                        result.append(',');
                    }
                }
            } while (c.moveToNext());
            return (result.length() > 0) ? result.toString() : ""; // $NON-NLS-1$

        } finally {
            // The cursor is closed on every path, including the early returns for a null or empty
            // cursor.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Backキーハンドラ WebView画面が戻れる場合は戻る。戻れない場合はWebViewを破棄してfalseを返す
     */
    public boolean handleBackPressed() {
        // Goes back in the WebView only when it has history and the error panel is hidden.
        // Otherwise the WebView is destroyed and nulled, and false is returned; after that,
        // notifyForward, onStart and onClick skip their WebView work because of their null checks.
        boolean result = false;

        // 通常のback操作
        if (mWebView != null && mWebView.canGoBack() && mErrorView.getVisibility() != View.VISIBLE) {
            mWebView.goBack();
            result = true;

        } else {
            if (mWebView != null) {
                mWebView.destroy();
                mWebView = null;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // エラー画面のボタン
            case R.id.error_button:
                // The retry does nothing without network or after the WebView has been destroyed,
                // so the error panel stays visible.
                if (!AdvertisingHelper.isNetworkAvailable(mActivity) || mWebView == null) {
                    break;
                }
                mWebView.clearView();
                // When the first load never happened, the saved URL loads once with fresh headers;
                // otherwise, as after onReceivedError, the current page reloads.
                if (!TextUtils.isEmpty(mPageUrl)) {
                    Logger.logDebug(TAG, "reload: " + mPageUrl);
                    mWebView.loadUrl(mPageUrl, buildHeaders());
                    mPageUrl = null;
                } else {
                    mWebView.reload();
                }

                if (!TextUtils.isEmpty(mPendingAffiliateCode)) {
                    sendAffiliateRequest(new String(mPendingAffiliateCode));
                    mPendingAffiliateCode = null;
                }

                // Hiding the panel is posted to the main-thread handler, so it runs after this
                // click has been handled.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mErrorView.setVisibility(View.GONE);
                    }
                });
                break;
            case R.id.error_faq_button:
                // The FAQ button opens the same help screen as a help-scheme link.
                mActivity.openHelpUrl(false);
                break;
        }
    }

    /**
     * エラー画面を表示します。
     * @param connectError
     *            接続エラーの場合はtrueを指定します。それ以外はfalseを指定します。
     * @param code
     *            メッセージ本文に設定するエラーコードです。
     */
    protected void showErrorView(boolean connectError, String code) {
        // A connect error shows the connect message, hides the FAQ button and sets the code text
        // INVISIBLE, which keeps its layout space. Any other error puts the code, such as
        // "ERROR_TIMEOUT", into the upper message, shows the error text and shows the FAQ button;
        // a null code becomes an empty string.
        mErrorView.setVisibility(View.VISIBLE);

        if (connectError) {
            mErrorSubMessage.setText(R.string.store_pickup_web_error_connect_message);
            mErrorCodeText.setText(R.string.error_server_code);
            mErrorCodeText.setVisibility(View.INVISIBLE);
            mFaqButton.setVisibility(View.GONE);
        } else {
            mErrorSubMessage.setText(mActivity.getString(R.string.store_pickup_web_error_code,
                    TextUtils.isEmpty(code) ? "" : code));
            mErrorCodeText.setText(R.string.store_pickup_web_error_message);
            mErrorCodeText.setVisibility(View.VISIBLE);
            mFaqButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty hook, called from onReceivedTitle, for subclasses to react to page titles.
     */
    protected void onTitleReceived(WebView view, String title) {

    }

    // Protocol Handlers

    /**
     * Megaplus loadurlが呼び出された際に呼び出されます。
     * @param view WebView
     * @param url URL
     * @return 新しい画面を開いた場合はtrue、それ以外はfalse
     */
    protected boolean handleMegaplusLoadUrl(WebView view, String url) {
        // Accepts only URLs whose scheme and host match the loadurl resources. One leading slash
        // is stripped from the path, which then opens a StoreFeatureWebFragment. Example: path
        // "/a/b" opens "a/b". An empty path returns false, so the caller falls through to
        // handleHelpUrl.
        boolean result = false;
        final Uri uri = Uri.parse(url);
        final String scheme = mActivity.getString(R.string.scheme_megaplus);
        final String host = mActivity.getString(R.string.host_megaplus_loadurl);
        if (scheme.equals(uri.getScheme()) && host.equals(uri.getHost())) {
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path)) {
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                Logger.logDebug(TAG, "loadUrl: " + path);
                final StoreFeatureWebFragment loadFragmet = StoreFeatureWebFragment
                        .newInstance(path);
                addFragment(loadFragmet);
                result = true;
            }
        }
        return result;
    }

    // Help
    /**
     * MegaplusのhelpのURLの場合はヘルプを表示します。
     * @param url URL
     * @return ヘルプを表示した場合はtrue
     */
    private boolean handleHelpUrl(String url) {
        // Matches the same scheme with the help host; any path is ignored, and help is opened
        // through the activity.
        boolean result = false;
        final Uri uri = Uri.parse(url);
        final String scheme = mActivity.getString(R.string.scheme_megaplus);
        final String host = mActivity.getString(R.string.host_megaplus_help);
        if (scheme.equals(uri.getScheme()) && host.equals(uri.getHost())) {
            Logger.logDebug(TAG, "show help");
            // Helpは共通処理を表示する。
            mActivity.openHelpUrl(false);
            result = true;
        }
        return result;
    }

    // レコチョクサーバへのリクエストかの判定
    /**
     * 引数のurlがWebView内で開く内部URLかどうかを判定します。
     * @param url URL
     * @return trueの場合は内部URLです。falseの場合は外部URLです。
     */
    private boolean isInternalUrl(String url) {
        // A network URL is internal in four cases: the store top page, a host of either member
        // server, an exact path on the stage or develop web store host, or a URL that
        // ExternalUrls.isWizyUrl accepts. A URL whose host cannot be parsed is external.
        boolean result = false;
        Logger.logDebug(TAG, "checkUrl(), url = " + url);
        if (URLUtil.isNetworkUrl(url)) {
            final Uri uri = Uri.parse(url);
            final Uri megaplusUriStage = Uri.parse(mActivity
                    .getString(R.string.server_member_stage));
            final Uri megaplusUriDevelop = Uri.parse(mActivity
                    .getString(R.string.server_member_develop));
            final Uri webstoreUriStage = Uri.parse(mActivity
                    .getString(R.string.external_stage_web_store_alvono_com));
            final Uri webstoreUriDevelop = Uri.parse(mActivity
                    .getString(R.string.external_develop_web_store_alvono_com));
            final Uri webstoreUri = Uri.parse(ExternalUrls.getWebStoreUrl(mActivity));
            final String host = uri.getHost();
            final String path = uri.getPath();
            Logger.logDebug(TAG, "host: " + host);
            Logger.logDebug(TAG, "path: " + path);
            if (host != null) {
                if (host.equals(webstoreUri.getHost())
                        && (path != null && path.equals("/"
                                + mActivity.getString(R.string.internal_store_pickup_web_top)))) {
                    // 1.ストアTOP画面のurl
                    result = true;
                } else if (host.equals(megaplusUriStage.getHost())
                        || host.equals(megaplusUriDevelop.getHost())) {
                    // 2.メガプラスurl
                    result = true;
                } else if (host.equals(webstoreUriStage.getHost())
                        || host.equals(webstoreUriDevelop.getHost())) {
                    // 3.ウェブストアの特定パスのurl
                    if (path != null && ("/fpg/not_auth/".equals(path)
                            || "/fpg/login_auth/".equals(path) || "/aid2/".equals(path)
                            || "/special/1101/".equals(path))) {
                        // Paths must match exactly, including the trailing slash, so "/aid2"
                        // without it does not qualify and opens in another app.
                        result = true;
                    }
                } else if (ExternalUrls.isWizyUrl(appContext, url)) {
                    // 他の紐付いているwizyurl
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * アフィリエイトコード送信リクエストを送ります。
     * @param affiliateCode アフィリエイトコード
     */
    protected void sendAffiliateRequest(final String affiliateCode) {
        // Fire-and-forget: the request runs on a new background thread with a null second argument
        // to execute, and the caller gets no result.
        new Thread() {
            @Override
            public void run() {
                final AppFrontApiHelper mAppfrontConn = new AppFrontApiHelper(mActivity);
                final KpiRequest request = new KpiRequest(mActivity);
                request.addAffiliate(affiliateCode);
                mAppfrontConn.execute(request, null);
            }
        }.start();
    }

    /**
     * Maps WebViewClient error constants to their names for logs and the error panel. Any other
     * code is returned as its decimal string; for example, 5 gives "5".
     */
    public static String getErrorName(int errorCode) {
        String s;
        switch (errorCode) {
            case WebViewClient.ERROR_AUTHENTICATION:
                s = "ERROR_AUTHENTICATION";
                break;
            case WebViewClient.ERROR_BAD_URL:
                s = "ERROR_BAD_URL";
                break;
            case WebViewClient.ERROR_CONNECT:
                s = "ERROR_CONNECT";
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                s = "ERROR_FAILED_SSL_HANDSHAKE";
                break;
            case WebViewClient.ERROR_FILE:
                s = "ERROR_FILE";
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                s = "ERROR_FILE_NOT_FOUND";
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                s = "ERROR_HOST_LOOKUP";
                break;
            case WebViewClient.ERROR_IO:
                s = "ERROR_IO";
                break;
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                s = "ERROR_PROXY_AUTHENTICATION";
                break;
            case WebViewClient.ERROR_REDIRECT_LOOP:
                s = "ERROR_REDIRECT_LOOP";
                break;
            case WebViewClient.ERROR_TIMEOUT:
                s = "ERROR_TIMEOUT";
                break;
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                s = "ERROR_TOO_MANY_REQUESTS";
                break;
            case WebViewClient.ERROR_UNKNOWN:
                s = "ERROR_UNKNOWN";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                s = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                s = "ERROR_UNSUPPORTED_SCHEME";
                break;
            default:
                s = String.valueOf(errorCode);
        }

        return s;
    }

    /**
     * WebViewのonForward()を呼び出します。
     */
    public void notifyForward() {
        // Runs the page's onForward function. It does nothing once handleBackPressed has destroyed
        // the WebView.
        if (mWebView != null) {
            mWebView.loadUrl("javascript:onForward();");
        }
    }

}
