package jp.alvono.android.store.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.AlertDialog;
import com.WazaBe.HoloEverywhere.ProgressBar;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.crypto.cookieformat.CookieFormatter;
import jp.alvono.android.store.crypto.cookie.CookieMemberInfo;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

/**
 * WishList fragment
 */
public class WishListFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Static, so it is shared by every instance. trackItemClick sets it to true, and nothing in
     * this class sets it back to false.
     */
    public static boolean isItemClicked = false;

    /**
     * Activity
     */
    protected BaseActivity baseActivity;

    private WebView webView;

    private ProgressBar progressBar;

    private View guestLayout;

    private Button loginButton;

    private TextView usageWatchView;

    private View titleView;

    private boolean isBanner = false;

    private View errorView;

    private Button errorButton;

    private String url;

    private static final String tag = "WishListFragment";

    @Override
    public boolean isChecked() {
        return true;
    }

    private Context context;

    private boolean specialPageLoaded = false;

    private boolean pageLoadError = false;

    @Override
    public String getMemberId() {
        // Before onAttach sets context, this falls back to a fixed literal instead of the
        // resource.
        return context != null ? context.getString(R.string.wishlist) : "気になるリスト";
    }

    /**
     * Shows JavaScript confirm and alert dialogs.
     */
    WebChromeClient chromeClient = new WebChromeClient() {
        // Both dialogs are built on baseActivity, so they depend on onAttach having run.
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                final JsResult result) {
            new AlertDialog.Builder(baseActivity)
                    .setIcon(getResources().getDrawable(
                            android.R.drawable.ic_dialog_alert))
                    .setTitle("確認")
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(
                            getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            }).setCancelable(false).create().show();

            // Returning true tells the WebView that this code handles the confirm. The dialog
            // cannot be cancelled, so only the two buttons resolve the JsResult.
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                final JsResult result) {
            new AlertDialog.Builder(baseActivity)
                    .setIcon(getResources().getDrawable(
                            android.R.drawable.ic_dialog_alert))
                    .setTitle("確認")
                    .setMessage(message)
                    .setNeutralButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            }).create().show();

            result.cancel();
            return true;
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            Logger.logDebug(tag, "onReceivedError()");
            pageLoadError = true;
            // Only the web view is hidden here. The progress bar and error view are left as they
            // are.
            view.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.logDebug(tag, "onPageStarted(), url = " + url);
            pageLoadError = false;

            // Every page start hides the web view, and onPageFinished shows it again. This keeps
            // the page out of sight until the hiding script has been queued.
            progressBar.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
            // A login URL replaces the spinner with the guest layout and title.
            if (url.contains("auth/login/")) {
                progressBar.setVisibility(View.GONE);
                guestLayout.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
            } else if(url.contains("special/11366271/")) {
                // onCandidatesChanged reads this flag to decide whether to open the wish list
                // screen.
                specialPageLoaded = true;
                titleView.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logDebug(tag, "load: " + url);

            // Returning false lets the WebView load the URL itself. This also covers the case
            // where the fragment is detached.
            if (TextUtils.isEmpty(url) || baseActivity == null
                    || !isAdded()) {
                return false;
            }

            // URLs that are not network URLs never load in the web view. A megaplus loadurl link
            // opens a new web fragment, and any other link goes to the activity's intent handling.
            if (!URLUtil.isNetworkUrl(url)) {
                if (!handleMegaPlusUrl(url)) {
                    trackItemClick(url);

                    // Handle with BaseActivity.handleIntent().
                    Intent intent = new Intent(null, Uri.parse(url));
                    baseActivity.handleIntent(intent, false);
                }
                notifyForward();
            } else if (isWishListUrl(url)) {
                notifyForward();
                return false;
            } else if (url.contains("lapap/appwishlist/")
                    || url.contains("auth/login/")
                    || url.contains("special/11366271/")) {
                return false;
            } else {
                baseActivity.openBrowser(url);
            }
            // true means the WebView does not load the URL.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.logDebug(tag, "onPageFinished(), url=" + url);

            // The network is checked when each page finishes. When offline, the error view
            // replaces both the page and the guest layout.
            if (isNetworkConnected() && !pageLoadError) {
                if (!url.contains("auth/login/")) {
                    // The script hides the first element with class bcn and the first with class
                    // int. It is not run on the login page.
                    String js =
                            "javascript:(function() { "
                            + "document.getElementsByClassName('bcn')[0]"
                            + ".style.display='none'; "
                            + "document.getElementsByClassName('int')[0].style.display='none'; "
                            + "})()";
                    view.loadUrl(js);
                    // The view is made visible only after the hiding script is queued.
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                guestLayout.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);
            // The cookie value is logged only as a masked marker.
            String cookie = CookieManager.getInstance().getCookie(url);
            Logger.logDebug(tag, "Cookies=" + (TextUtils.isEmpty(cookie) ? "" : "***"));
        }

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        // The cast requires the host activity to be a BaseActivity.
        baseActivity = (BaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment needs an arguments bundle. wishlist_banner chooses the about page instead
        // of the list page.
        isBanner = getArguments().getBoolean("wishlist_banner", false);
        if (isBanner) {
            url = ExternalUrls.getWishlistAboutUrl(context);
        } else {
            url = ExternalUrls.getWishlistPageUrl(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_wish_list, container,
                false);

        webView = (WebView) rootView.findViewById(R.id.webview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading);

        guestLayout = (View) rootView.findViewById(R.id.wishlist_guest_layout);
        loginButton = (Button) rootView.findViewById(R.id.wishlist_btn_login);
        usageWatchView = (TextView) rootView
                .findViewById(R.id.wishlist_usage_watch);
        loginButton.setOnClickListener(this);
        usageWatchView.setOnClickListener(this);

        // Stays hidden until a page finishes, or until a login check makes it visible.
        webView.setVisibility(View.GONE);

        errorView = rootView.findViewById(R.id.wishlist_error_view);
        errorButton = (Button) errorView.findViewById(R.id.error_button);
        errorButton.setOnClickListener(this);

        titleView =  rootView.findViewById(R.id.wishlist_title);
        if (isBanner) {
            titleView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Picks one of three states: offline error, logged-in web view, or guest layout.
        synchronized (this) {
            if (url != null) {
                if (!isNetworkConnected()) {
                    // Cannot use the internet service
                    guestLayout.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);

                } else if (LoginHelper.isLoggedIn(context)) {
                    guestLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    initWebView();
                    // Get Data to set session
                    String sessionKey = PreferenceStore.getFrontSession(context);
                    String token = PreferenceStore.getMemberAuthToken(context);
                    String alvonoId = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .getString("key_alvono_member_registration_id",
                                    null);
                    String nickname = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .getString("key_alvono_member_nick_name",
                                    null);
                    Logger.logDebug(tag, "token=" + (TextUtils.isEmpty(token) ? "" : "***"));
                    Logger.logDebug(tag, "alvonoId=" + alvonoId);
                    Logger.logDebug(tag, "nickname=" + nickname);
                    Logger.logDebug(tag, "sessionKey=" + (TextUtils.isEmpty(sessionKey) ? "" : "***"));

                    if (!(TextUtils.isEmpty(sessionKey)
                        || TextUtils.isEmpty(token)
                        || TextUtils.isEmpty(alvonoId) || TextUtils
                            .isEmpty(nickname))) {
                        CookieMemberInfo doCookieInfo = new CookieMemberInfo();

                        doCookieInfo.setMemberId(alvonoId);
                        doCookieInfo.setNickname(nickname);
                        doCookieInfo.setSessionKey(sessionKey);

                        String crtkt = CookieFormatter.formatMemberInfo(context,
                                doCookieInfo);
                        String crntk = CookieFormatter.encryptToken(context,
                                token);

                        String cookie = createCookie(crtkt, crntk);

                        Logger.logDebug(tag, "Cookie=" + (TextUtils.isEmpty(cookie) ? "" : "***"));

                        String domain = ExternalUrls.getWebStoreUrl2(context);
                        CookieManager cookieManager = CookieManager.getInstance();
                        // The cookie is set for the web store URL before loadUrl, so the first
                        // request already carries it.
                        for (String c : cookie.split("; ")) {
                            cookieManager.setCookie(domain, c);
                        }
                        webView.loadUrl(url);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        webView.setVisibility(View.GONE);
                        guestLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    guestLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Init web view
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        Logger.logDebug(tag, "initWebView()");

        // Enable the JavaScript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        // Adjust the userAgent using DeviceInfo Class
        if (!DeviceInfo.isCreated()) {
            DeviceInfo.createInstance2(getActivity());
        }
        DeviceInfo.DeviceParams params = DeviceInfo.getInstance2().getParams();
        String originalUserAgent = params.getUserAgent();
        Logger.logDebug(tag, "Original userAgent = " + originalUserAgent);

        // String.replace changes every occurrence. If MODEL is "AB1" and the device id is "CD2",
        // each "AB1" in the user agent becomes "CD2". The OS version is handled the same way.
        if (!params.getDeviceId(context).equals(Build.MODEL)) {
            originalUserAgent = originalUserAgent.replace(Build.MODEL, params.getDeviceId(context));
        }

        if (!params.getOsVersion(context).equals(Build.VERSION.RELEASE)) {
            originalUserAgent = originalUserAgent.replace(Build.VERSION.RELEASE, 
                    params.getOsVersion(context));
        }
        Logger.logDebug(tag, "Final userAgent = " + originalUserAgent);

        // Apply the adjusted userAgent to the webview
        webSettings.setUserAgentString(originalUserAgent);

        // Every load goes to the network and ignores the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Request focus for the web view on touch.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is requested on press and release so the page can receive key input.
                // Returning false still lets the WebView handle the touch.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wishlist_btn_login:
                // for Login
                LoginLauncher.startLogin((BaseActivity) getActivity(), 21);
                break;
            case R.id.wishlist_usage_watch:
                Logger.logDebug(tag, "mUrl:" + url);
                guestLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Hiding the title and setting specialPageLoaded together make onCandidatesChanged
                // open the wish list screen afterwards.
                titleView.setVisibility(View.GONE);
                specialPageLoaded = true;
                initWebView();
                webView.loadUrl(ExternalUrls.getWishlistAboutUrl(context));
                break;
            case R.id.error_button:
                if (isNetworkConnected()) {
                    webView.setVisibility(View.VISIBLE);

                    Logger.logDebug(tag, "mUrl:" + url);
                    // Detaching and reattaching rebuilds the view, so onViewCreated runs the
                    // network and login checks again.
                    getFragmentManager().beginTransaction().detach(this)
                            .attach(this).commit();
                }
                break;
        }
    }

    /**
     * Builds "CRTKT001=<crtkt>; CRNTK001=<crnkt>; ", which ends with a separator.
     */
    private String createCookie(final String crtkt, final String crnkt) {
        Logger.logDebug(tag, "createCookie");
        StringBuilder sb = new StringBuilder();
        sb.append("CRTKT001").append('=').append(crtkt);
        sb.append("; ");
        sb.append("CRNTK001").append('=').append(crnkt);
        sb.append("; ");
        return sb.toString();
    }

    public void notifyForward() {
        if (webView != null) {
            // Calls onForward in the page. It does nothing before onCreateView has set webView.
            webView.loadUrl("javascript:onForward();");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void updateMember(final Member member, final boolean isFromApp) {
        super.updateMember(member, isFromApp);
        Logger.logDebug(tag, "onUpdateMemberState()");
        // A member change rebuilds the view, so the login state and session cookie are read again.
        getFragmentManager().beginTransaction().detach(this).attach(this)
                .commit();
    }

    private void trackItemClick(String url) {
        // Only type=music and type=album URLs send an event. Other URLs leave isItemClicked
        // unchanged.
        if (url.contains("type=music")) {
            AnalyticsTracker.getInstance().trackEvent("song_click", "item_click", "song_click_wishlist", 0);
            Logger.logDebug(tag, "song_click_wishlist");
            isItemClicked = true;
        } else if (url.contains("type=album")) {
            AnalyticsTracker.getInstance().trackEvent("album_click", "item_click", "album_click_wishlist", 0);
            Logger.logDebug(tag, "album_click_wishlist");
            isItemClicked = true;
        }
    }

    /**
     * Handles a URL with the megaplus scheme and the loadurl host
     *
     * @param url
     * @return boolean
     */
    protected boolean handleMegaPlusUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = baseActivity.getString(R.string.scheme_megaplus);
        String host = baseActivity.getString(R.string.host_megaplus_loadurl);
        // Scheme and host must both match, and the path must be non-empty. For example, path
        // "/a/b" with query "x=1" becomes "a/b?x=1".
        if (scheme.equals(uri.getScheme()) && host.equals(uri.getHost())) {
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path)) {
                if (path.startsWith("/")) {
                    // Remove heading "/"
                    path = path.substring(1);
                }
                String query = uri.getQuery();
                if (!TextUtils.isEmpty(query)) {
                    path += "?" + query;
                }
                Logger.logDebug(tag, "loadUrl: " + path);

                // New webview page on this fragment
                addFragment(StoreFeatureWebFragment.newInstance(path));

                return true;
            }
        }
        return false;
    }

    private boolean isWishListUrl(String url) {
        Logger.logDebug(tag, "checkUrl(), url = " + url);

        boolean isWishListUrl = false;

        // Only the stage or develop web store hosts qualify. The path must match exactly,
        // including the trailing slash.
        if (URLUtil.isNetworkUrl(url)) {
            Uri uriLoaded = Uri.parse(url);
            Uri uriWishListStage = Uri.parse(baseActivity
                    .getString(R.string.external_stage_web_store_alvono_com));
            Uri uriWishListDevelop = Uri
                    .parse(baseActivity
                            .getString(R.string.external_develop_web_store_alvono_com));

            String host = uriLoaded.getHost();
            String path = uriLoaded.getPath();
            Logger.logDebug(tag, "host: " + host);
            Logger.logDebug(tag, "path: " + path);

            if (host != null
                    && (host.equals(uriWishListStage.getHost()) || host
                            .equals(uriWishListDevelop.getHost()))) {
                if (path != null) {
                    if ("/fpg/not_auth/".equals(path)
                            || "/fpg/login_auth/".equals(path)
                            || "/aid2/".equals(path)
                            || "/special/1101/".equals(path)) {
                        isWishListUrl = true;
                    }
                }
            }
        }
        return isWishListUrl;
    }

    /**
     * Whether an active network connection is available
     *
     * @return
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (connectivity == null) {
            return false;

        } else if (connectivity.getActiveNetworkInfo() != null
                && connectivity.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the wish list in MyPageActivity when the special page was shown
     * without the title.
     *
     * @return true if MyPageActivity was started
     */
    public boolean onCandidatesChanged() {
        boolean isChecked = false;
        // Both conditions are required: the title must be hidden and the special or usage page
        // must have been loaded.
        if (titleView.getVisibility() == View.GONE && specialPageLoaded) {
            Intent intent = new Intent(baseActivity, MyPageActivity.class);
            intent.setAction("jp.alvono.android.store.MyPageActivity.START_WISHLIST");
            baseActivity.startActivity(intent);
            isChecked = true;
        }
        return isChecked;
    }
}
