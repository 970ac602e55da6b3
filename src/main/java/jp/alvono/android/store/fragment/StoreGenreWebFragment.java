/*
 * Hosts a store page in a WebView and intercepts every link the page follows. Each link is loaded
 * in place, opened as a genre tab fragment, pushed as a feature web fragment, sent to help, or
 * handed to the activity as an intent. Lifecycle methods configure the WebView before its first
 * load and reload it when the login token or the stage-server login state changes. They also tear
 * the WebView down on destroy. Scroll position and last login state are static, so every instance
 * shares them. A load error swaps in an error panel whose retry button reloads the last saved URL.
 */
package jp.alvono.android.store.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.Arrays;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.KpiRequest;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.RankingGenre;
import jp.alvono.android.store.util.StoreGenre;

/**
 * ストア画面内のWebView 機能のあるFragment.
 */
public class StoreGenreWebFragment extends BaseFragment implements View.OnClickListener {

    /** ログ用のTAG */
    private static final String TAG = "StoreGenreWebFragment";

    /** アタッチ先のActivity. */
    protected BaseActivity baseActivity;

    /** WebViewコンポーネント */
    protected WebView webView;

    /** プログレスバー */
    private ProgressBar progressBar;

    /** エラーエリア */
    private View errorView;

    /** Error Message 詳細メッセージ */
    private TextView errorSubText;

    /** Error Message Text エラーコード */
    private TextView errorCodeText;

    /** FAQへ遷移するボタン */
    private Button faqButton;

    /** AppFront KPI送信用パス. */
    private String pendingPath;

    /** 現在ロード中のURL. */
    protected String currentUrl;

    /** セッションキー. */
    protected String sessionKey;

    /** ハンドラ. */
    private Handler handler;

    /** {@code false} のとき、ページ読み込み完了時に履歴を削除する. */
    private boolean historyClearPending = true;

    /** 現在の保存しているスクロール位置. */
    private static int savedScrollY = 0;

    /** 前回URLを読み込んだときのログイン状態. */
    private static boolean lastLoginState = false;

    /** ジャンル名一覧. */
    private List<String> genreKeys;

    /**
     * Activity へアタッチ
     * 
     * @param activity {@link Activity}
     * @see android.support.v4.app.Fragment#onAttach(Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is cast without a check, so this fragment may only be attached to a
        // BaseActivity subclass.
        baseActivity = (BaseActivity) activity;
        // Bound to the main looper so the retry button's runnable can hide the error panel on the
        // UI thread.
        handler = new Handler(activity.getMainLooper());
        // Titles matched here in shouldOverrideUrlLoading decide whether a link opens a genre tab
        // fragment instead of loading in place.
        genreKeys = Arrays.asList(getResources().getStringArray(R.array.genre_list_array));
    }

    /**
     * 画面生成.
     * 
     * @param inflater {@link LayoutInflater}
     * @param container {@link ViewGroup}
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // レイアウトを生成
        View root = inflater.inflate(R.layout.fragment_store_pickup_web, container, false);
        webView = (WebView) root.findViewById(R.id.store_pickup_webview);
        // 背景色を設定
        webView.setBackgroundColor(getResources().getColor(R.color.bg_color_gray));
        // ローディング
        progressBar = (ProgressBar) root.findViewById(R.id.store_pickup_loading);
        // エラー表示
        errorView = (View) root.findViewById(R.id.store_pickup_error);
        // The error panel gets a white background over the gray WebView, so the page content does
        // not show through it.
        errorView.setBackgroundColor(baseActivity.getResources().getColor(R.color.bg_color_white));
        root.findViewById(R.id.error_button).setOnClickListener(this);
        errorSubText = (TextView) root.findViewById(R.id.error_text_message_sub);
        errorCodeText = (TextView) root.findViewById(R.id.error_text_message_code);
        faqButton = (Button) root.findViewById(R.id.error_faq_button);
        faqButton.setOnClickListener(this);
        // Snapshot of the auth token; isLoginStateChanged compares against it and replaces it on
        // each change.
        sessionKey = PreferenceStore.getMemberAuthToken(baseActivity);
        return root;
    }

    /**
     * アクティビティ生成.
     * 
     * @param saveInstanceState {@link Bundle}
     * @see android.support.v4.app.Fragment#onActivityCreated(Bundle)
     */
    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        Logger.logInfo(TAG, "onActivityCreated");
        super.onActivityCreated(saveInstanceState);
        // setupWebView must run first so the clients, JavaScript and User-Agent are in place
        // before loadInitialUrl starts the first load.
        setupWebView();
        loadInitialUrl();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logInfo(TAG, "onStart");
        // Only on the stage server: if LoginHelper's state differs from what loadInitialUrl last
        // recorded, the initial URL is reloaded, which also resets the cookies.
        if (PreferenceStore.isStageServer(appContext)) {
            // ログイン/ログアウト状態が前回の読み込み時から変化した場合は再読み込み
            boolean isLoggedIn = LoginHelper.isLoggedIn(appContext);
            if (isLoggedIn != lastLoginState) {
                Logger.logInfo(TAG, "Reload Genre webview because login state changed");
                // Posted to the WebView's queue, so the reload runs after onStart returns.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadInitialUrl();
                    }
                });
            }
        }
        // Independent of the stage check; a changed auth token reloads the current page. On the
        // stage server, both reloads can run in one onStart.
        if (isLoginStateChanged() && webView != null) {
            webView.clearView();
            webView.reload();
        }
    }

    /**
     * Fragment が表示しなくなったときに一度呼ばれる.
     * 
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        // Lets the page run its onForward script each time this fragment stops.
        notifyForward();
    }

    /**
     * 終了処理.
     * 
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only tab-hosted instances use the shared scroll position, so only they reset it for the
        // next instance.
        if (getParentFragment() instanceof StoreGenreTabFragment) {
            savedScrollY = 0;
        }
        if (webView != null) {
            // The page is blanked and stopped, and both clients are cleared before destroy, so
            // late callbacks no longer reach this fragment's listeners. The field is nulled so
            // notifyForward and the back handler become no-ops.
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * ログイン/ログアウト状態変更チェック.
     * 
     * @return 前回の呼び出し時から、ログイン/ログアウトの状態が変化したらtrueを返す。
     */
    protected boolean isLoginStateChanged() {
        boolean isChangedToLogin = false;
        // TextUtils.equals treats two nulls as equal, so a missing token on both sides is no
        // change. The stored key is updated, so one change reports true only once.
        if ((baseActivity != null) && !TextUtils.equals(sessionKey, PreferenceStore.getMemberAuthToken(baseActivity))) {
            sessionKey = PreferenceStore.getMemberAuthToken(baseActivity);
            isChangedToLogin = true;
        }
        return isChangedToLogin;
    }

    /**
     * WebViewの初期化.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);

        // HTTPS中のHTTP画像表示許可
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only API 21 and up expose mixed-content modes; compatibility mode lets HTTP images
            // show inside HTTPS pages.
            webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // 遷移制御のためoverrideする
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        DeviceInfo deviceInfo = null;
        // DeviceInfo is a lazily created singleton; it is built here if no earlier caller made it.
        if (!DeviceInfo.isCreated()) {
            DeviceInfo.createInstance(getActivity());
        }
        deviceInfo = DeviceInfo.getInstance();
        DeviceInfo.DeviceParams deviceParams = deviceInfo.getParams();
        String userAgent = deviceParams.getUserAgent();
        Logger.logDebug(TAG, "Original userAgent = " + userAgent);
        // 端末情報の差し替えが設定されている場合はUser-Agentを変更.
        if (!TextUtils.isEmpty(PreferenceStore.getSwitcherDeviceId(appContext))) {
            // String.replace swaps every occurrence. For example, a User-Agent containing "ModelX"
            // with device id "Y1" ends up with "Y1" in each place "ModelX" stood.
            userAgent = userAgent.replace(Build.MODEL, deviceParams.getDeviceId(appContext));
        }
        if (!TextUtils.isEmpty(PreferenceStore.getSwitcherDeviceOsVersion(appContext))) {
            // Same substitution for the OS release string, applied only when an override OS
            // version is stored.
            userAgent = userAgent.replace(Build.VERSION.RELEASE, deviceParams.getOsVersion(appContext));
        }
        Logger.logDebug(TAG, "Final userAgent = " + userAgent);
        webViewSettings.setUserAgentString(userAgent);

        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Focus is requested on press and release; returning false below still
                        // lets the WebView handle the touch itself.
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
     * 初期化URLロード処理.
     */
    private void loadInitialUrl() {
        Bundle args = getArguments();
        if (args != null) {
            // Does nothing when there are no arguments. Otherwise currentUrl becomes the argument
            // URL, so onHiddenChanged can later tell whether navigation has moved away from it.
            currentUrl = "";
            String url = args.getString("key_url");
            Logger.logInfo(TAG, "initView loadUrl: " + url);
            currentUrl = url;

            if (PreferenceStore.isStageServer(appContext)) {
                boolean isLoggedIn = LoginHelper.isLoggedIn(appContext);
                // On the stage server, cookies are set from the login state before loading, and
                // that state is stored for onStart's comparison.
                AdvertisingHelper.setCookieForWebview(appContext, isLoggedIn);
                lastLoginState = isLoggedIn;
            }
            webView.loadUrl(url);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On being shown again, if the page has moved off the argument URL, it returns to it.
        // Setting historyClearPending to false makes onPageFinished clear the history, so back
        // cannot return to the old pages. After a retry, currentUrl is null, so this reset is
        // skipped until the next navigation saves a URL.
        if (!hidden) {
            String url = getArguments().getString("key_url");
            // メインURLから変化していたら、URLが変化した場合はクリア
            if (!TextUtils.isEmpty(currentUrl) && !currentUrl.equals(url)) {
                historyClearPending = false;
                webView.stopLoading();
                webView.clearView();
                loadInitialUrl();
            }
        }
    }

    /**
     * 画面タイトル取得.
     * 
     * @return 画面タイトル
     */
    @Override
    public String getTitle() {
        // Tab-hosted instances show the genre title; any other parent gets the general store
        // title.
        return getParentFragment() instanceof StoreGenreTabFragment ? StoreGenreWebFragment.this.appContext
            .getString(R.string.store_genre) : StoreGenreWebFragment.this.appContext.getString(R.string.store);
    }

    /**
     * 選択されたか? .
     * 
     * @return true : 選択された場合, false : 選択されなかった場合
     */
    @Override
    public boolean hasTitle() {
        return true;
    }

    /**
     * Web画面をひとつ戻る.
     * 
     * @return true : Browserの状態が変わった場合, false : それ以外
     */
    public boolean handleBackPressed() {
        boolean consumed = false;
        // Back is not consumed while the error panel is showing, even if history exists, so the
        // panel is not left over a different page.
        if (webView != null && webView.canGoBack() && errorView.getVisibility() != View.VISIBLE) {
            webView.goBack();
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_button:
                // With no network, the tap does nothing and the panel stays.
                if (AdvertisingHelper.isNetworkAvailable(baseActivity)) {
                    if (webView != null) {
                        webView.clearView();

                        // A saved URL is loaded once and then forgotten; with none saved, the
                        // current page is reloaded.
                        if (!TextUtils.isEmpty(currentUrl)) {
                            Logger.logDebug(TAG, "reload: " + currentUrl);
                            webView.loadUrl(currentUrl);
                            currentUrl = null;
                        } else {
                            webView.reload();
                        }
                        // A pending KPI path is sent once and cleared, so repeated retries do not
                        // resend it.
                        if (!TextUtils.isEmpty(pendingPath)) {
                            requestAppFront(new String(pendingPath));
                            pendingPath = null;
                        }
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                errorView.setVisibility(View.GONE);
                            }
                        });
                        // This break is reached only when the WebView still exists; otherwise
                        // control falls to the outer break.
                        break;
                    }
                }
                break;
            case R.id.error_faq_button:
                baseActivity.openHelpUrl(false);
                break;
            default:
                break;
        }
    }

    /**
     * エラー情報の更新.
     * 
     * @param connection サーバ接続エラーの場合は、{@code true}
     * @param code エラーコード
     */
    protected void showError(boolean connection, String code) {
        // Only called with connection false here, from onReceivedError. In the connection case,
        // the code line is INVISIBLE rather than GONE, so it keeps its layout space.
        errorView.setVisibility(View.VISIBLE);
        if (connection) {
            errorSubText.setText(R.string.store_pickup_web_error_connect_message);
            errorCodeText.setText(R.string.error_server_code);
            errorCodeText.setVisibility(View.INVISIBLE);
            faqButton.setVisibility(View.GONE);
        } else {
            // The error code is formatted into the sub-message; a null or empty code is formatted
            // as an empty string.
            errorSubText.setText(baseActivity.getString(R.string.store_pickup_web_error_code, TextUtils.isEmpty(code)
                ? ""
                : code));
            errorCodeText.setText(R.string.store_pickup_web_error_message);
            errorCodeText.setVisibility(View.VISIBLE);
            faqButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * WebViewを起動する.
     * 
     * @param url URL
     */
    private void startWebView(String url) {
        Logger.logDebug(TAG, "startWebView: " + url);
        // The URL opens in a new StoreFeatureWebFragment pushed on top, not in this WebView.
        addFragment(StoreFeatureWebFragment.newInstance(url));
    }

    /**
     * WebViewでのURLロード時のオーバーライド処理.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 画面を一つ戻ったときの再現のため、遷移直前にスクロール位置を保存するようにする。
            if (getParentFragment() instanceof StoreGenreTabFragment) {
                // The shared scroll position is saved before any navigation, and onPageFinished
                // restores it for tab-hosted instances.
                savedScrollY = webView.getScrollY();
            }

            String normalized = normalizeUrl(url);
            // An empty URL or a detached activity skips all handling, but true is still returned,
            // so nothing loads.
            if (!TextUtils.isEmpty(normalized) && StoreGenreWebFragment.this.baseActivity != null) {
                boolean isWeb = URLUtil.isNetworkUrl(normalized);
                // Non-http(s) URLs, including the relative strings normalizeUrl produces, try the
                // two custom handlers first. Anything left is passed to the activity as an intent.
                if (!isWeb) {
                    if (!handleMegaplusUrl(view, normalized) && !handleHelpUrl(normalized)) {
                        Intent intent = new Intent(null, Uri.parse(normalized));
                        StoreGenreWebFragment.this.baseActivity.handleIntent(intent, false);
                    }
                } else {
                    Uri uri = Uri.parse(normalized);
                    String title = AdvertisingHelper.getGenreTitle(appContext, uri.getPath());
                    String key = StoreGenre.getGenreKey(appContext, title);
                    // displayType is 0 when StoreGenre knows the title and 1 when the key falls
                    // back to RankingGenre.
                    int displayType = 0;
                    if (TextUtils.isEmpty(key)) {
                        key = RankingGenre.getGenreKey(appContext, title);
                        displayType = 1;
                    }
                    // For the by-age title, handleMegaplusUrl can only match the http development
                    // host, since this branch is for network URLs. Other URLs load in place.
                    if (TextUtils.equals(title, getString(R.string.store_genre_by_age_hits))) {
                        if (!handleMegaplusUrl(view, normalized)) {
                            loadUrlAndSave(uri.toString());
                        }
                    } else if (genreKeys.contains(title)) {
                        // Outside a tab parent, a StoreGenreTabFragment is pushed. It gets this
                        // fragment's arguments plus the title, display type, genre key and link.
                        // Inside one, the parent is reconfigured and the page loads in place.
                        if (!(getParentFragment() instanceof StoreGenreTabFragment)) {
                            StoreGenreTabFragment instance = new StoreGenreTabFragment();
                            Bundle args = new Bundle();
                            args.putAll(getArguments());
                            args.putString("key_title", title);
                            args.putInt("key_display_type", displayType);
                            args.putString("key_genre", key);
                            args.putString("key_link", uri.toString());
                            instance.setArguments(args);
                            addFragment(instance);
                        } else {
                            ((StoreGenreTabFragment) getParentFragment()).configure(title, displayType, key);
                            loadUrlAndSave(uri.toString());
                        }
                    } else {
                        loadUrlAndSave(uri.toString());
                    }
                }
            }
            // Every intercepted link fires onForward, and true means the WebView never navigates
            // by itself.
            notifyForward();
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);

            // Set to false only by onHiddenChanged, so history is cleared once after that reset
            // load and then re-armed.
            if (!historyClearPending) {
                webView.clearHistory();
                historyClearPending = true;
            }
            // スクロール位置の復帰
            if (getParentFragment() instanceof StoreGenreTabFragment) {
                webView.scrollTo(0, savedScrollY);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.logDebug(TAG, "error:" + errorCodeToName(errorCode));
            Logger.logDebug(TAG, "description: " + description);
            Logger.logDebug(TAG, "failingUrl:" + failingUrl);
            view.clearView();
            // The error code's name, for example "ERROR_TIMEOUT", becomes the code shown in the
            // panel.
            showError(false, errorCodeToName(errorCode));
        }
    };

    /**
     * Megaplus用URLを処理する.
     * 
     * @param view WebView
     * @param url URL
     * @return 処理した場合は{@code true}
     */
    private boolean handleMegaplusUrl(WebView view, String url) {
        boolean handled = false;
        Uri uri = Uri.parse(url);
        String schemeMegaplus = baseActivity.getString(R.string.scheme_megaplus);
        String loadUrlHost = baseActivity.getString(R.string.host_megaplus_loadurl);
        String schemeHttp = baseActivity.getString(R.string.scheme_http);
        // Both scheme and host must match. The path minus its leading slash is treated as a full
        // URL for a new feature fragment, and an empty path is left unhandled.
        if (schemeMegaplus.equals(uri.getScheme()) && loadUrlHost.equals(uri.getHost())) {
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path)) {
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                startWebView(path);
                handled = true;
            }
        } else if (schemeHttp.equals(uri.getScheme()) && "web-front.dev.musicstore.example".equals(uri.getHost())) {
            startWebView(uri.toString());
            handled = true;
        }

        return handled;
    }

    /**
     * ヘルプ画面起動処理.
     * 
     * @param url URL
     * @return 画面を表示した場合は{@code true}
     */
    private boolean handleHelpUrl(String url) {
        boolean handled = false;
        Uri uri = Uri.parse(url);
        String schemeMegaplus = baseActivity.getString(R.string.scheme_megaplus);
        String loadUrlHost = baseActivity.getString(R.string.host_megaplus_help);
        // Any path on the help host opens help; the path itself is ignored.
        if (schemeMegaplus.equals(uri.getScheme()) && loadUrlHost.equals(uri.getHost())) {
            Logger.logDebug(TAG, "show help");
            baseActivity.openHelpUrl(false);
            handled = true;
        }
        return handled;
    }

    /**
     * Megaplusで利用するURLを正規化する.
     * 
     * @param url URL
     * @return 正規化して変換したURL
     */
    private String normalizeUrl(String url) {
        String normalized = url;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String megaplusLoadUrl = baseActivity.getString(R.string.host_megaplus_loadurl);
            String genreKey = baseActivity.getString(R.string.genre_key);
            String rankingKey = baseActivity.getString(R.string.genre_ranking_key);
            // 特定のURLのみ変換する.
            if (uri.getHost() != null && megaplusLoadUrl.contains(uri.getHost())
                && (uri.getPath().contains(genreKey) || uri.getPath().contains(rankingKey))) {
                String path = uri.getPath();
                if (!TextUtils.isEmpty(path)) {
                    normalized = path;
                    if (normalized.startsWith("/")) {
                        // The leading slash is dropped, so the result has no scheme and is not a
                        // network URL. shouldOverrideUrlLoading then hands it to the activity as
                        // an intent.
                        normalized = normalized.substring(1);
                    }
                    // 末尾が U+FFFD の場合は区切り文字に置き換える
                    if (normalized.endsWith("\uFFFD")) {
                        normalized = normalized.substring(0, normalized.length() - 1) + "/";
                    } else if (!normalized.endsWith("/")) {
                        normalized = normalized + "/";
                    }

                    String queryString = uri.getQuery();
                    if (!TextUtils.isEmpty(queryString)) {
                        normalized = normalized + "?" + queryString;
                    }
                }
            }
        }
        return normalized;
    }

    /**
     * WebView用URLを保存しつつロードします.
     * 
     * @param url 保存しておくURL
     */
    private void loadUrlAndSave(String url) {
        // The URL is saved first, so the retry button and onHiddenChanged see the latest in-page
        // navigation.
        currentUrl = url;
        webView.loadUrl(url);
    }

    /**
     * アラート表示とタイトル受信用の WebChromeClient.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The dialog is shown only while resumed, and any exception from showing it is logged
            // rather than thrown.
            if (StoreGenreWebFragment.this.isResumed()) {
                try {
                    CommonDialogFragment.newInstance(0, baseActivity.getString(R.string.dialog_title_confirm), message,
                        new String[] { baseActivity.getString(R.string.close) }).show(getFragmentManager(), null);
                } catch (Exception e) {
                    Logger.logWarningException(TAG, e);
                }
            }
            // The alert is confirmed immediately, whether or not a dialog appeared, so the page's
            // script is not left waiting.
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Forwards to the empty hook, which subclasses may override to use page titles.
            StoreGenreWebFragment.this.onTitleReceived(view, title);
        }
    };

    /**
     * Webから渡されたタイトルを受け取る.
     * 
     * @param view WebView
     * @param title ページタイトル
     */
    protected void onTitleReceived(WebView view, String title) {
    }

    /**
     * KPIをAppFrontからリクエストして送信する.
     * 
     * @param path KPIで送信するURLパス(ドメイン以下）
     */
    protected void requestAppFront(final String path) {
        // The KPI request runs on a new background thread, keeping the call off the UI thread. Its
        // result is not used.
        Thread t = new Thread() {

            @Override
            public void run() {
                AppFrontApiHelper apiHelper = new AppFrontApiHelper(baseActivity);
                KpiRequest kpiRequest = new KpiRequest(baseActivity);
                kpiRequest.setCode(path);
                apiHelper.execute(kpiRequest, null);
            }
        };
        t.start();
    }

    /**
     * WebViewのエラーコードを名前に変換する.
     * 
     * @param errorCode エラーコード
     * @return エラーコード名
     */
    public static String errorCodeToName(int errorCode) {
        // Codes without a case fall back to their decimal text; for example, 42 becomes "42".
        String name = String.valueOf(errorCode);
        switch (errorCode) {
            case WebViewClient.ERROR_AUTHENTICATION:
                name = "ERROR_AUTHENTICATION";
                break;
            case WebViewClient.ERROR_BAD_URL:
                name = "ERROR_BAD_URL";
                break;
            case WebViewClient.ERROR_CONNECT:
                name = "ERROR_CONNECT";
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                name = "ERROR_FAILED_SSL_HANDSHAKE";
                break;
            case WebViewClient.ERROR_FILE:
                name = "ERROR_FILE";
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                name = "ERROR_FILE_NOT_FOUND";
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                name = "ERROR_HOST_LOOKUP";
                break;
            case WebViewClient.ERROR_IO:
                name = "ERROR_IO";
                break;
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                name = "ERROR_PROXY_AUTHENTICATION";
                break;
            case WebViewClient.ERROR_REDIRECT_LOOP:
                name = "ERROR_REDIRECT_LOOP";
                break;
            case WebViewClient.ERROR_TIMEOUT:
                name = "ERROR_TIMEOUT";
                break;
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                name = "ERROR_TOO_MANY_REQUESTS";
                break;
            case WebViewClient.ERROR_UNKNOWN:
                name = "ERROR_UNKNOWN";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                name = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                name = "ERROR_UNSUPPORTED_SCHEME";
                break;

            default:
                break;
        }
        return name;
    }

    /**
     * Webに対して画面遷移通知をするメッセージを送信する.
     */
    public void notifyForward() {
        if (webView != null) {
            // Calls the page's onForward function through a javascript: URL. It does nothing once
            // onDestroy has nulled the WebView.
            webView.loadUrl("javascript:onForward();");
        }
    }
}
