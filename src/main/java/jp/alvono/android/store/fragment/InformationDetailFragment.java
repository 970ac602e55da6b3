/*
 * Shows one notice in detail, from an Information passed in through setInformation or from a
 * push-only id that loadPushInformation resolves later through InformationLoader. Both values are
 * mirrored into the arguments bundle so that onCreate can restore them after the fragment is
 * recreated. showInformation picks the widget by kind: a TextView for text, a WebView for html
 * markup or url pages. setupWebView installs webViewClient, which keeps stage links inside the
 * view, sends custom-scheme links to MenuActivity, loads links accepted by ExternalUrls.isWizyUrl
 * in place and opens the rest in a browser. The viewCreated flag and synchronized(this) let
 * onViewCreated and loadPushInformation run in either order, with whichever runs second doing the
 * rendering.
 */
package jp.alvono.android.store.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.information.Information;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

/**
 * お知らせ詳細画面の表示をおこないます。
 *
 */
public class InformationDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set to this fragment in onCreate; webViewClient uses it to call clearBackStack after a link
     * has been handed to another activity.
     */
    private InformationDetailFragment self;

    private Context appContext;

    /**
     * A non-null pushInformationId marks a push-only item, and isPushInformation reports this.
     * information is what showInformation renders, so it must be non-null before that method runs.
     */
    private String pushInformationId;
    private Information information;

    /**
     * Four-digit year with month and day not zero-padded.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d");

    private TextView titleView;
    private TextView dateView;
    private TextView bodyTextView;
    private ScrollView scrollView;
    private WebView webView;
    private View errorView;
    private ProgressBar progressBar;
    private Button reloadButton;

    // onViewCreatedよりも先にお知らせの読み込みが完了した場合の対処用
    private boolean viewCreated = false;

    @Override
    public String getTitle() {
        return appContext.getString(R.string.information);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    /**
     * The application context is kept so later calls don't hold the Activity; getTitle and
     * every later use of appContext depend on onAttach having run first.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
    }

    /**
     * Information を設定します。
     * @param information 表示する Information
     */
    public void setInformation(final Information information) {
        this.information = information;

        // FragmentManagerによってFragmentが再構成された際にInformationを失わないために
        // もう一度ここにInformationを格納しておく。
        Bundle args = new Bundle();
        args.putParcelable("information", information);
        // setArguments replaces the whole bundle, so whichever of setInformation and
        // setPushInformationId runs last decides what onCreate restores.
        setArguments(args);
    }

    /**
     * プッシュのみで通知した情報IDを設定します。
     * @param informationId 情報ID
     */
    public void setPushInformationId(String informationId) {
        this.pushInformationId = informationId;

        // Stored for the same reason as in setInformation, so that onCreate gets the id back after
        // recreation.
        Bundle args = new Bundle();
        args.putString("push_information_id", informationId);
        setArguments(args);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores whatever the bundle holds. loadPushInformation may have added the loaded
        // Information to this same bundle, so a recreated push item can come back with both values
        // and be shown directly by onViewCreated.
        if (getArguments() != null) {
            pushInformationId = getArguments().getString("push_information_id");
            information = getArguments().getParcelable("information");
        }

        self = this;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information_detail, container, false);

        titleView = (TextView) view.findViewById(R.id.information_title);
        dateView = (TextView) view.findViewById(R.id.information_date);
        bodyTextView = (TextView) view.findViewById(R.id.text_detail);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        webView = (WebView) view.findViewById(R.id.webview);
        errorView = view.findViewById(R.id.information_detail_error);
        progressBar = (ProgressBar) view.findViewById(R.id.loading);
        reloadButton = (Button) view.findViewById(R.id.error_reload);
        reloadButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Shares its lock with loadPushInformation. If loading finished first, information is set
        // and is rendered here. Otherwise a blank loading state with the spinner is shown, and
        // loadPushInformation renders once viewCreated is true.
        synchronized (this) {
            viewCreated = true;

            if (information != null) {
                showInformation();
            } else if (pushInformationId != null) {
                titleView.setText("");
                dateView.setText("");
                bodyTextView.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A push item that still has no Information when the fragment stops switches to the error
        // view. showErrorView does this only while the spinner is visible.
        if (isPushInformation() && information == null) {
            showErrorView();
        }
    }

    /**
     * Requires the views from onCreateView and a non-null information. The text kind uses the
     * TextView inside the ScrollView, html and url use the WebView after setupWebView, and any
     * other kind throws IllegalArgumentException.
     */
    private void showInformation() {
        titleView.setText(information.title);
        dateView.setText(dateFormat.format(new Date(information.sendDate)));

        if ("text".equals(information.kind)) {
            // お知らせの本文欄はWebkitではなくTextViewに表示します
            bodyTextView.setVisibility(View.VISIBLE);
            bodyTextView.setText(information.body);
            scrollView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else if ("html".equals(information.kind)) {
            bodyTextView.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            setupWebView();

            // The body is passed as UTF-8 HTML with no base URL. webViewClient's page callbacks
            // show and hide the spinner during loading.
            webView.loadDataWithBaseURL(null, information.body, "text/html", "utf-8", null);
        } else if ("url".equals(information.kind)) {
            // URL表示ではタイトルと日付を表示しません
            titleView.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
            bodyTextView.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            setupWebView();

            // The URL changes only in develop builds; see addTrackingParameter.
            final String url = addTrackingParameter(information.body);
            Logger.logDebug("InformationDetailFragment", "loadUrl: " + url);
            webView.loadUrl(url);
        } else {
            throw new IllegalArgumentException("Unknown body kind: " + information.kind);
        }
    }

    /**
     * Must run before any load, because it installs webViewClient (link routing, error view,
     * spinner) and the user agent built from DeviceInfo.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // WebViewをセットアップします
        final WebSettings webSettings = webView.getSettings();

        // JavaScriptの有効化
        webSettings.setJavaScriptEnabled(true);

        // WebViewClientをWebViewにセット
        webView.setWebViewClient(webViewClient);

        // UAを取得して差し替え
        if (!DeviceInfo.isCreated()) {
            // DeviceInfo is a singleton; it is created here from the Activity if it does not exist
            // yet.
            DeviceInfo.createInstance(getActivity());
        }
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        DeviceInfo.DeviceParams params = deviceInfo.getParams();

        String userAgent = params.getUserAgent();
        Logger.logDebug("InformationDetailFragment", "Original userAgent = " + userAgent);
        // The stock user agent contains Build.MODEL and Build.VERSION.RELEASE. When DeviceParams
        // reports a different device id or OS version, every occurrence is replaced by
        // String.replace; when they match, the string is kept as is.
        if (!params.getDeviceId(appContext).equals(Build.MODEL)) {
            userAgent = userAgent.replace(Build.MODEL, params.getDeviceId(appContext));
        }
        if (!params.getOsVersion(appContext).equals(Build.VERSION.RELEASE)) {
            userAgent = userAgent.replace(Build.VERSION.RELEASE, params.getOsVersion(appContext));
        }
        Logger.logDebug("InformationDetailFragment", "Final userAgent = " + userAgent);
        webSettings.setUserAgentString(userAgent);

        // WebView Cache無効
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 画面にタッチした際に強制的にフォーカスを要求します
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
                // Returning false passes the event on to the WebView, so scrolling and link taps
                // still work; the listener only adds the focus request.
                return false;
            }
        });
    }

    /**
     * Returns url unchanged unless all of these hold: a develop build, a non-empty network URL, a
     * non-empty stored T parameter, and a host equal to the stage web store host. In that case t
     * is appended with the stored value plus "00"; for example, a stored "abc" gives ...?t=abc00.
     */
    private String addTrackingParameter(final String url) {
        String urlWithTracking = url;

        // デバッグ・ステージ環境の場合のみ、パラメータを付加
        if (BuildType.isDevelop()) {
            if (!TextUtils.isEmpty(url) && URLUtil.isNetworkUrl(url)) {
                final String tParameter = PreferenceStore.getTParameter(appContext);
                if (!TextUtils.isEmpty(tParameter)) {
                    final Uri parsedUrl = Uri.parse(url);
                    Uri stageUri = Uri.parse(appContext.getString(R.string.external_stage_web_store_alvono_com));
                    final String stageHost = stageUri.getHost();
                    if (stageHost != null && stageHost.equals(parsedUrl.getHost())) {
                        final String appendedUrl = tParameter + "00";
                        urlWithTracking = parsedUrl.buildUpon().appendQueryParameter("t", appendedUrl).toString();
                    }
                }
            }
        }

        return urlWithTracking;
    }

    /**
     * Stays true even after loadPushInformation has filled in information.
     */
    public boolean isPushInformation() {
        return pushInformationId != null;
    }

    /**
     * Holds the same lock as onViewCreated, so rendering and viewCreated are checked consistently.
     * The item is looked up by pushInformationId through a fresh InformationLoader.
     */
    public void loadPushInformation() {
        synchronized (this) {
            final InformationLoader informationManager = new InformationLoader(appContext);
            information = informationManager.getInformation(pushInformationId);
            // Added to the existing bundle so that a recreated fragment gets the loaded
            // Information back in onCreate.
            if (getArguments() != null) {
                getArguments().putParcelable("information", information);
            }

            if (information != null) {
                // Custom-scheme URL items are not displayed here. They start MenuActivity with the
                // affiliate-tagged URI as data, and with no data when that URI is a member or
                // information URI.
                informationManager.markAsRead(pushInformationId);
                if ("url".equals(information.kind) && InformationListFragment.isMegaplusUrl(appContext, information.body)) {
                    Intent intent = new Intent(appContext, MenuActivity.class);

                    try {
                        final Uri biz = InformationListFragment.addAffiliateParameter(Uri.parse(information.body), information.informationId);

                        if (!InformationListFragment.isMemberUri(appContext, biz) && !InformationListFragment.isInformationUri(appContext, biz)) {
                            intent.setData(biz);
                        }
                    } catch (Exception e) {
                        Logger.logWarningException("InformationDetailFragment", e);
                    }

                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).startActivity(intent);
                    }
                } else {
                    // Without a view, nothing is drawn now; onViewCreated renders this Information
                    // later under the same lock.
                    if (viewCreated) {
                        showInformation();
                    }
                }
            } else {
                Logger.logDebug("InformationDetailFragment", "information not found.");

                // progressBar stays null until onCreateView has run.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                showToast(appContext.getString(R.string.information_loading_failed));
            }
        }
    }

    /**
     * エラーメッセージを表示します。
     */
    public void showErrorView() {
        // Acts only while the spinner is visible, that is, while a load is still pending. A
        // finished page, or a fragment with no view yet, is left as it is.
        boolean errorFlg = false;

        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            errorFlg = true;
        }
        if (errorFlg) {
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 処理の切替を行います。
     * @param v ビュー
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.error_reload:
            // A push item that never loaded asks ConnectionService to fetch information again;
            // anything else reloads its body in the WebView, as markup for html items or as a URL.
            if (isPushInformation() && information == null) {
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                // Blanks the previous content before the new request.
                webView.clearView();

                Intent intent = new Intent(appContext, ConnectionService.class);
                // The reload is handed to ConnectionService through this action string; the
                // fragment keeps showing the spinner in the meantime.
                intent.setAction("action_request_information");
                appContext.startService(intent);
            } else {
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                webView.clearView();

                // Only html is reloaded as markup; every other kind passes its body to loadUrl.
                if ("html".equals(information.kind)) {
                    webView.loadDataWithBaseURL(null, information.body, "text/html", "utf-8", null);
                } else {
                    webView.loadUrl(information.body);
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Same steps as InformationListFragment.addAffiliateParameter, but takes the id from this
     * fragment's information. Any existing affiliate pairs are dropped and a new one is appended;
     * for example, ?a=1&affiliate=9 with id "12" becomes ?a=1&affiliate=5007020012.
     */
    private Uri buildAffiliateUri(final String url) {
        Uri uri = Uri.parse(url);
        boolean hasAffili = false;
        try {
            // getQueryParameter throws on opaque URIs; the URI is then returned untouched.
            hasAffili = uri.getQueryParameter("affiliate") != null;
        } catch (Exception e) {
            return uri;
        }

        Uri.Builder builder = uri.buildUpon();
        try {
            if (hasAffili) {
                String query = uri.getEncodedQuery();
                // The query is cleared and every pair not starting with affiliate= is re-added.
                // Each pair is decoded first so that appendQueryParameter encodes it only once. A
                // pair without '=' makes tokens[1] throw, and the catch returns the original uri.
                builder.query(null);

                if (query != null) {
                    final String[] params = query.split("&");
                    for (int i = 0; i < params.length; i++) {
                        if (!params[i].startsWith("affiliate=")) {
                            final String[] tokens = params[i].split("=", 2);
                            builder.appendQueryParameter(Uri.decode(tokens[0]), Uri.decode(tokens[1]));
                        }
                    }
                }
            }

            // The id is zero-padded to four digits after the fixed prefix; ids longer than four
            // digits are printed in full. A null information or a non-numeric id throws, which the
            // catch turns into the original uri.
            builder.appendQueryParameter("affiliate", String.format("500702%04d", Integer.valueOf(information.informationId)));
        } catch (Exception e) {
            Logger.logWarningException("InformationDetailFragment", e);
            return uri;
        }

        return builder.build();
    }

    /**
     * Returns true for any network URL on the stage member host, and for the stage web store host
     * only on the four exact paths listed. Every other URL, and any non-network URL, returns
     * false.
     */
    private boolean isStageUrl(final String url) {
        Logger.logDebug("InformationDetailFragment", "checkStageUrl(), url = " + url);

        if (URLUtil.isNetworkUrl(url)) {
            final Uri parsedUrl = Uri.parse(url);
            final Uri stageMegaplusUrl = Uri.parse(appContext.getString(R.string.server_member_stage));
            final Uri stageWebStoreUrl = Uri.parse(appContext.getString(R.string.external_stage_web_store_alvono_com));

            final String host = parsedUrl.getHost();
            if (host != null) {
                if (host.equals(stageMegaplusUrl.getHost())) {
                    return true;
                } else if (host.equals(stageWebStoreUrl.getHost())) {
                    final String path = parsedUrl.getPath();
                    Logger.logDebug("InformationDetailFragment", "path: " + path);
                    if (path != null && (path.equals("/fpg/not_auth/") || path.equals("/fpg/login_auth/")
                            || path.equals("/aid2/") || path.equals("/special/1101/"))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 外部アプリを使用するかを判定する処理を追加したWebViewClientです。
     */
    private WebViewClient webViewClient = new WebViewClient() {

        // Any load error hides the WebView and shows the error view with its reload button.
        @Override
        // ページの読み込みが正常に行えなかった場合
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only stage URLs return false, which lets the WebView navigate on its own. Every
            // other URL, null included, returns true and is handled in the branches below, so the
            // WebView itself does not follow it.
            Logger.logDebug("InformationDetailFragment", "start : " + url);
            if (url != null) {
                if (isStageUrl(url)) {
                    return false;
                } else if (InformationListFragment.isMegaplusUrl(appContext, url)) {
                    Intent intent = new Intent(appContext, MenuActivity.class);
                    // The affiliate-tagged URI becomes the intent data unless it is a member URI.
                    final Uri biz = buildAffiliateUri(url);

                    if (!InformationListFragment.isMemberUri(appContext, biz)) {
                        intent.setData(biz);
                    }

                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).startActivity(intent);
                    }
                    // clearBackStack is called only after the link has been handed to
                    // MenuActivity.
                    if (self != null) {
                        self.clearBackStack();
                    }
                } else if (ExternalUrls.isWizyUrl(appContext, url)) {
                    // Loaded explicitly because returning true below stops the WebView's own
                    // navigation.
                    view.loadUrl(url);
                } else {
                    Logger.logDebug("InformationDetailFragment", "start Browser.");
                    final Intent intent = new Intent(Intent.ACTION_VIEW, buildAffiliateUri(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // appContext is not an Activity, so starting an activity from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        appContext.startActivity(intent);
                        if (self != null) {
                            self.clearBackStack();
                        }
                    } catch (ActivityNotFoundException e) {
                        // ブラウザアプリがインストールされていない場合は何もしない
                    }
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The spinner follows every page load, including navigations to stage links inside the
            // view.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }
    };
}
