/*
 * A base for purchases completed in an embedded WebView. It creates an order, loads the redirect
 * page the server returns, watches each URL the page navigates to, and on return to the app's
 * return URL fetches the final result by order number. startPurchase sends the create request, and
 * onResponse either reports success or, on REDIRECT, posts the redirect URL to the WebView on the
 * main thread. PurchaseWebViewClient reads the order number or error from the return URL's query,
 * stores the number with setReturnUrl and calls startRedirectRequest, whose result comes back to
 * onResponse. Subclasses supply the purchase type, the label and, through shouldHandleUrl, which
 * URLs go to the listener as code 3.
 */
package jp.alvono.android.store.purchase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.WazaBe.HoloEverywhere.ProgressBar;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.request.AppFrontRequest;
import jp.alvono.android.store.conn.appfront.v2.request.CloudRightsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.PurchaseCreateRequest;
import jp.alvono.android.store.conn.appfront.v2.request.PurchaseDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RightListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.util.Logger;

public abstract class WebPurchase extends PurchaseBase {
    /**
     * Holds the order number taken from the return URL. Once it is set, resumePurchase fetches the
     * result instead of creating a new order.
     */
    private String returnUrl = null;
    private PurchaseCreateRequest currentRequest;
    private String redirectUrl;

    /**
     * Created in initView during construction, so it exists before any subclass constructor body
     * runs.
     */
    protected WebView webView;
    protected View rootView;

    public WebPurchase(Context context, PurchaseListener purchaseListener) {
        super(context, purchaseListener);

        // initView runs inside this constructor, before subclass fields are initialised, so
        // overrides of initView or configureWebView must not depend on subclass fields.
        initView();
    }

    @Override
    public void startPurchase(String contentType, String contentId, String releaseId) {
        if (listener != null)
            listener.onPurchaseResult(9, this, null);

        // With a session the token is sent and album discounts apply. Without one the client id is
        // sent and no discount is set.
        if (hasSession()) {
            currentRequest = new PurchaseCreateRequest(context, null, getSessionToken(),
                    getPurchaseType(), contentType, contentId);

            // For example, contentType ALBUM with releaseId r1 sets discount CMA and price r1. An
            // empty releaseId or any other type sends a plain order.
            if (TextUtils.equals("ALBUM", contentType)
                    && !TextUtils.isEmpty(releaseId)) {
                currentRequest.setDiscount("CMA");
                currentRequest.setPrice(releaseId);
            }
        } else {
            currentRequest = new PurchaseCreateRequest(context, getClientId(), null,
                    getPurchaseType(), contentType, contentId);
        }

        // This is the same string that handleWebViewUrl later matches with startsWith.
        currentRequest.setReturnUrl(getReturnUrl());
        currentRequest.addAffiliate("5099010025");
        client.execute(currentRequest, this);
    }

    @Override
    public void resumePurchase(String contentType, String contentId, String releaseId,
                               boolean finished) {
        // A stored order number means the payment page already returned, so only the result is
        // fetched; finished is ignored here.
        if (!TextUtils.isEmpty(returnUrl)) {
            // 既に注文番号取得済
            startRedirectRequest(returnUrl);
        } else {
            startPurchase(contentType, contentId, releaseId);
        }
    }

    /**
     * 戻り先のカスタムスキーマのURIを返す
     */
    private String getReturnUrl() {
        return context.getString(R.string.purchase_return_url);
    }

    /**
     * WebViewの内部ブラウザの設定を行う
     *
     * @param webView
     * @param progressBar
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView(final WebView webView, ProgressBar progressBar) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The client is built during construction and captures this object and the listener at
        // that point. URL checks then use the subclass's shouldHandleUrl.
        webView.setWebViewClient(new PurchaseWebViewClient(this, listener, progressBar));
    }

    /**
     * A static nested class, so it reaches the purchase only through the reference it is given.
     */
    static class PurchaseWebViewClient extends WebViewClient {
        private WebPurchase webPurchase;
        private PurchaseListener listener;
        private ProgressBar progressBar;

        public PurchaseWebViewClient(WebPurchase webPurchase,
                                     PurchaseListener listener,
                                     ProgressBar progressBar) {
            this.webPurchase = webPurchase;
            this.listener = listener;
            this.progressBar = progressBar;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logDebug("CarrierPurchase", url);
            // true stops the WebView from loading the URL; false lets it load.
            return handleWebViewUrl(url);
        }

        /**
         * 戻り先URL・WebView外で扱うURLを判定し処理する
         *
         * @param url WebViewより読み込まれたURL
         * @return true: 処理した false: 処理しなかった
         */
        public boolean handleWebViewUrl(String url) {
            boolean handled = true;
            if (url != null) {
                // This calls WebPurchase's private getReturnUrl, which subclasses cannot override,
                // so a subclass method of the same name has no effect here. The return check comes
                // before shouldHandleUrl, so the subclass never sees this URL.
                if (url.startsWith(webPurchase.getReturnUrl())) {
                    // RECO UI完了の場合
                    Logger.logDebug("CarrierPurchase", "return from webview.");
                    handleReturnUri(Uri.parse(url));
                } else if (webPurchase.shouldHandleUrl(Uri.parse(url))) {
                    // キャリア決済ページ内リンクの場合
                    Bundle res = new Bundle();
                    res.putString("url", url);

                    // Code 3 carries the URL under the key url. The WebView does not load it,
                    // because true is returned.
                    listener.onPurchaseResult(3, webPurchase,
                            res);
                } else {
                    handled = false;
                }
            } else {
                handled = false;
            }
            return handled;
        }

        private void handleReturnUri(Uri uri) {
            // cd, msg and odno are read from the query; any that are absent are null.
            String errorCode = uri.getQueryParameter("cd");
            String errorMessage = uri
                    .getQueryParameter("msg");
            String finalUrl = uri.getQueryParameter("odno");

            Logger.logDebug("CarrierPurchase", "orderNumber: " + finalUrl);
            Logger.logDebug("CarrierPurchase", "errorCode  : " + errorCode);
            Logger.logDebug("CarrierPurchase", "errorMsg   : " + errorMessage);

            // Success needs an order number and no error code. For example, ?odno=123 fetches the
            // result, while ?odno=123&cd=E1 reports an error.
            if (!TextUtils.isEmpty(finalUrl) && TextUtils.isEmpty(errorCode)) {
                webPurchase.setReturnUrl(finalUrl);
                webPurchase.startRedirectRequest(finalUrl);
            } else if (listener != null) {
                Bundle res = new Bundle();
                res.putString("server_error_code", errorCode);
                res.putString("server_error_message", errorMessage);

                // With PurchaseBase's isRecoverableError, which returns true, this reports 6; code
                // 2 needs an override that returns false.
                if (webPurchase.isRecoverableError(errorCode)) {
                    listener.onPurchaseResult(6,
                            webPurchase, res);
                } else {
                    listener.onPurchaseResult(2, webPurchase, res);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The bar is visible from page start to page finish, and it may be null.
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    protected void initView() {
        // Inflated without a parent; createView returns this same instance on every call.
        rootView = LayoutInflater.from(context).inflate(R.layout.webview, null);

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
        progressBar.setVisibility(View.GONE);

        webView = ((WebView) rootView.findViewById(R.id.webview));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Requests focus on press and release when the view lacks it. Returning false still lets
        // the WebView handle the touch.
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
                }
                return false;
            }
        });

        // Runs last, after the progress bar is found, so the client can toggle it.
        configureWebView(webView, progressBar);
    }

    @Override
    public View createView(PurchaseItemInfo item) {
        return rootView;
    }

    /**
     * WebViewで読み込まず、リスナーに渡すべきURLかどうかを返す
     * {@link PurchaseWebViewClient#shouldOverrideUrlLoading(WebView, String)} の判定に使われる
     */
    abstract boolean shouldHandleUrl(Uri uri);

    /**
     * 指定されたURLをWebViewのロードを開始する。
     *
     * @param url
     */
    protected void loadRedirectUrl(final String url) {
        // Posted to the main-thread handler because this is called from onResponse, whose thread
        // depends on the client, and WebView calls must run on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // クレジットカード決済のみ対応する
                    if (getPurchaseType().contains("S_CREDIT")) {
                        DeviceInfo.DeviceParams deviceParams = DeviceInfo.getInstance().getParams();
                        String userAgent = deviceParams.getUserAgent();
                        Logger.logDebug("CarrierPurchase", "Original userAgent = " + userAgent);

                        // The model and OS release in the agent string are replaced by
                        // DeviceInfo's values when they differ. For example, model A1 reported as
                        // B2 turns "x A1 y" into "x B2 y".
                        if (!deviceParams.getDeviceId(context).equals(Build.MODEL)) {
                            userAgent = userAgent.replace(Build.MODEL, deviceParams.getDeviceId(context));
                        }
                        if (!deviceParams.getOsVersion(context).equals(Build.VERSION.RELEASE)) {
                            userAgent = userAgent.replace(Build.VERSION.RELEASE, deviceParams.getOsVersion(context));
                        }

                        Logger.logDebug("CarrierPurchase", "Final userAgent = " + userAgent);
                        webView.getSettings().setUserAgentString(userAgent);
                    }
                    webView.loadUrl(url);
                }
            }
        });
    }

    /**
     * 注文番号で購入結果を取得するリクエストを別スレッドで実行する
     *
     * @param finalUrl 注文番号
     */
    private void startRedirectRequest(String finalUrl) {
        AppFrontRequest request;
        // With a session the rights list is fetched by order number; without one the purchase
        // detail is fetched with the client id.
        if (hasSession()) {
            request = new CloudRightsRequest(context, getSessionToken(), finalUrl);
        } else {
            request = new PurchaseDetailRequest(context, getClientId(), null,
                    finalUrl);
        }

        final AppFrontRequest finalRequest = request;
        // Runs on a new thread and reports to onResponse, so this method returns before the
        // request completes.
        new Thread() {
            @Override
            public void run() {
                client.execute(finalRequest, WebPurchase.this);
            }
        }.start();
    }

    @Override
    public void onResponse(HttpRequest req, ApiResult response) {
        // Three results count as success: a create or detail response with status SUCCESS, or a
        // rights list that has a first right. Anything else ends in handleResponse.
        if (response instanceof PurchaseResponse) {
            Purchase purchase = ((PurchaseResponse) response).getPurchase();

            // The type is saved before the listener gets code 1 and the purchase under the key
            // purchase.
            if ("SUCCESS".equals(purchase.status)) {
                // SUCCESS Return
                savePurchaseType(purchase);

                if (listener != null) {
                    Bundle res = new Bundle();
                    res.putParcelable("purchase", purchase);
                    listener.onPurchaseResult(1, this, res);
                }
            } else if ("REDIRECT".equals(purchase.status)) {
                // キャリア詳細へリダイレクト
                redirectUrl = purchase.link.get("redirect");

                // The redirect page loads only when a listener exists. Code 4 is sent with no
                // bundle, before the load is posted.
                if (listener != null) {
                    Bundle res = new Bundle();
                    res.putString("url", redirectUrl);
                    listener.onPurchaseResult(4,
                            this, null);

                    // WebViewでリダイレクトURLからキャリア詳細をロードする
                    loadRedirectUrl(redirectUrl);
                }
            } else {
                // Any other status, including a null one, reports code 2 through
                // handleResponse(null).
                handleResponse(null);
            }
        } else if (response instanceof PurchaseDetailResponse) {
            Purchase purchase = ((PurchaseDetailResponse) response).getPurchase();
            if (purchase != null) {
                if ("SUCCESS".equals(purchase.status)) {
                    // SUCCESS Return
                    savePurchaseType(purchase);

                    if (listener != null) {
                        Bundle res = new Bundle();
                        res.putParcelable("purchase", purchase);
                        listener.onPurchaseResult(1, this, res);
                    }
                } else {
                    handleResponse(null);
                }
            } else {
                // A detail response without a purchase counts as a failure.
                handleResponse(null);
            }
        } else if (response instanceof RightListResponse) {
            // Only the first right is used.
            Right2 right2 = ((RightListResponse) response).getFirstRight();
            if (right2 != null) {
                savePurchaseType(right2);

                if (listener != null) {
                    Bundle res = new Bundle();
                    res.putParcelable("purchase_right", right2);
                    listener.onPurchaseResult(1, this, res);
                }
            } else {
                handleResponse(null);
            }
        } else {
            // Failure and network-error results land here, as does any other type, and are mapped
            // to code 12, 6 or 2.
            handleResponse(response);
        }
    }

    @Override
    public void onRequestStart(HttpRequest req) {
    }

    @Override
    public void onRequestCancel(HttpRequest req) {
    }

    /**
     * 購入再開時に使う注文番号を設定する。
     *
     * @param returnUrl 注文番号
     */
    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    /**
     * 戻る処理
     *
     * @return true: 戻ることができた
     * false: 戻ることができなかった
     */
    public boolean goBack() {
        // Walks back from the entry before the current one, skipping entries on the store payment
        // host, and jumps to the first other page in a single step.
        boolean handled = false;
        if (webView != null && webView.canGoBack()) {
            int backItemIndex = 0;
            int currentIndex = -1;
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            currentIndex = backForwardList.getCurrentIndex();
            // backItemIndex counts the steps back. For example, current index 4 with entries 3 and
            // 2 on the store host and entry 1 elsewhere gives -3, so goBackOrForward(-3) lands on
            // entry 1.
            for (int i = currentIndex - 1; i >= 0; i--) {
                backItemIndex--;
                WebHistoryItem item = backForwardList.getItemAtIndex(i);
                String url = item.getUrl();
                // An entry with a null URL or null host is skipped but still counted in the step
                // offset.
                if (url != null) {
                    Uri parse = Uri.parse(url);
                    if (parse.getHost() != null
                            && !parse.getHost().contains("payment.musicstore.example")) {
                        if (webView.canGoBackOrForward(backItemIndex)) {
                            webView.goBackOrForward(backItemIndex);
                            handled = true;
                            break;
                        }
                        // If that jump is not possible, the loop keeps searching further back.
                        Logger.logDebug("CarrierPurchase", "can not go back");
                    } else {
                        Logger.logDebug("CarrierPurchase", "skip goback(" + backItemIndex + ")");
                    }
                }
            }
        }
        // false means no jump was made, for example when every earlier entry is on the store host.
        return handled;
    }
}
