/*
 * A web purchase of type D_PAY whose shouldHandleUrl decides which payment pages stay in the
 * WebView. A URL goes to the listener as code 3 unless its host is one of the listed payment
 * hosts; for two of those hosts, this applies only while the path lacks the expected segment.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.net.Uri;

import jp.alvono.android.store.R;

public class DPayPurchase extends WebPurchase {

    public DPayPurchase(Context context, PurchaseListener purchaseListener) {
        super(context, purchaseListener);
    }

    @Override
    boolean shouldHandleUrl(Uri uri) {
        // Starts as true, so a null URI, a null host or an unlisted host is passed out of the
        // WebView.
        boolean handled = true;
        if (uri != null) {
            String host = uri.getHost();
            if (host != null) {
                if (host.contentEquals("payment1.spmode.ne.jp")) {
                    // A path containing /html/ keeps true and leaves the WebView. For example,
                    // /x/html/a goes to the listener, while /x/a or a null path stays in place.
                    if (uri.getPath() == null || !uri.getPath().contains("/html/")) {
                        // /html/以外はWebView内で処理させる
                        // {@link WebPurchase.PurchaseWebViewClient#shouldOverrideUrlLoading}の判定に使われる
                        handled = false;
                    }
                } else if (host.contentEquals("id.smt.docomo.ne.jp")) {
                    handled = false;
                } else if (host.contentEquals("cfg.smt.docomo.ne.jp")) {
                    handled = false;
                } else if (host.contentEquals("payment2.smt.docomo.ne.jp")) {
                    // The same rule with /smph/html/ applies on this host.
                    if (uri.getPath() == null || !uri.getPath().contains("/smph/html/")) {
                        // /smph/html/以外はWebView内で処理させる
                        // {@link WebPurchase.PurchaseWebViewClient#shouldOverrideUrlLoading}の判定に使われる
                        handled = false;
                    }
                } else if (uri.toString().contains("payment.musicstore.example")) {
                    // ワンクリック画面(リダイレクトしたページ)
                    handled = false;
                }
            }
        }

        return handled;
    }

    @Override
    public String getPurchaseType() {
        return "D_PAY";
    }

    @Override
    public String getPurchaseTypeLabel() {
        return context.getString(R.string.purchase_type_d_pay);
    }
}
