/*
 * Payment flow that puts a confirmation screen in front of the shared web purchase. startPurchase
 * only stores the order values and reports result code 4 to the listener; the web request starts
 * when the confirm button is pressed, which disables the button and swaps the confirm container
 * for the WebView. If WebPurchase.goBack does not consume a back press while the WebView is
 * showing, the request is cancelled and the confirm screen comes back. shouldHandleUrl answers by
 * host for links loaded in the WebView.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.WazaBe.HoloEverywhere.ProgressBar;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.Logger;

/**
 * 楽天用の処理.
 */
public class RakutenPurchase extends WebPurchase implements View.OnClickListener {

    private View container;
    private ImageButton confirmButton;
    private String orderId;
    private String itemName;
    private String price;
    /**
     * Prevents starting the web purchase twice; set on confirm, cleared by initView and by back
     * navigation.
     */
    private boolean inProgress = false;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param listener リスナー
     */
    public RakutenPurchase(final Context context, final PurchaseListener listener) {
        super(context, listener);
    }

    @Override
    public void startPurchase(final String orderId, final String itemName, final String price) {
        this.orderId = orderId;
        this.itemName = itemName;
        this.price = price;
        // Unlike onClick, this does not call the superclass startPurchase, so no request starts
        // until the confirm button is pressed.
        listener.onPurchaseResult(4, this, null);
    }

    @Override
    protected void initView() {
        // Each call inflates a new layout, so the lock is reset along with the views it guards.
        inProgress = false;
        rootView = LayoutInflater.from(context).inflate(R.layout.include_purchase_rakuten, null);
        container = rootView.findViewById(R.id.rakuten_confirm);
        confirmButton = (ImageButton) rootView.findViewById(R.id.rakuten_confirm_next);
        confirmButton.setOnClickListener(this);
        rootView.findViewById(R.id.rakuten_confirm_notice).setOnClickListener(this);
        final ProgressBar loadView = (ProgressBar) rootView.findViewById(R.id.loading);
        loadView.setVisibility(View.GONE);
        webView = (WebView) rootView.findViewById(R.id.webview);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Requests focus for the WebView on touch down and up when it lacks it; returning false
        // leaves the touch to the WebView's own handling.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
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
        configureWebView(webView, loadView);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.rakuten_confirm_next:
                if (!inProgress) {
                    inProgress = true;
                    confirmButton.setEnabled(false);
                    // The stored values reach WebPurchase.startPurchase only here, after the lock
                    // is set and the button disabled, so repeated taps start a single request.
                    super.startPurchase(orderId, itemName, price);
                    showWebView();
                } else {
                    Logger.logDebug("RakutenPurchase", "next button locked.");
                }
                break;
            case R.id.rakuten_confirm_notice:
                if (listener != null) {
                    final Bundle data = new Bundle();
                    // The notice page is not opened here; its URL goes to the listener in a Bundle
                    // with result code 3.
                    data.putString("url", context.getString(R.string.external_store_purchase_rakuten_notice));
                    listener.onPurchaseResult(3, this, data);
                }
                break;
            default:
                break;
        }
    }

    private void getReturnUrl() {
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    private void showWebView() {
        container.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean goBack() {
        // Only when the superclass did not handle back and the confirm container is hidden does
        // this fall back to the confirm screen: the lock is cleared, the request cancelled, the
        // button re-enabled, and true returned so back counts as handled.
        boolean processed = super.goBack();
        if (!processed) {
            if (container.getVisibility() != View.VISIBLE) {
                getReturnUrl();
                inProgress = false;
                cancelRequest();
                confirmButton.setEnabled(true);
                processed = true;
            }
        }
        return processed;
    }

    @Override
    boolean shouldHandleUrl(final Uri uri) {
        // A null uri or host gives true. A host containing the store's payment domain gives false;
        // the listed provider hosts, and any host ending in the faq suffix, give true; every other
        // host gives false. Exact hosts use contentEquals, so a subdomain of a listed host falls
        // to false.
        if (uri != null) {
            final String host = uri.getHost();
            uri.getPath();
            if (host != null) {
                if (host.contains("payment.alvono.jp")) {
                    return false;
                } else if (host.contentEquals("www.rakuten.co.jp")
                        || host.contentEquals("checkout.rakuten.co.jp")
                        || host.contentEquals("help.rakuten.co.jp")
                        || host.contentEquals("privacy.rakuten.co.jp")
                        || host.endsWith("faq.rakuten.co.jp")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String getPurchaseType() {
        return "S_RAKUTEN";
    }

    @Override
    public String getPurchaseTypeLabel() {
        return context.getString(R.string.purchase_type_rakuten);
    }
}
