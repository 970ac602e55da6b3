/*
 * Web payment variant whose shouldHandleUrl rule returns true on the two payment hosts only for
 * their html paths, false for those hosts elsewhere, false for two account and configuration hosts
 * and for any URL containing the store's payment domain, and true for everything else.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.net.Uri;

import jp.alvono.android.store.R;

/**
 * SPモード用の決済.
 */
public class SpmodePurchase extends WebPurchase {

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param listener リスナー
     */
    public SpmodePurchase(final Context context, final PurchaseListener listener) {
        super(context, listener);
    }

    @Override
    public String getPurchaseType() {
        return "SPMODE";
    }

    @Override
    boolean shouldHandleUrl(final Uri uri) {
        if (uri != null) {
            final String host = uri.getHost();
            if (host != null) {
                if (host.contentEquals("payment1.spmode.ne.jp")) {
                    // E.g. path /html/x returns true, while /api or a null path returns false; the
                    // other payment host needs the longer smph html path.
                    if (uri.getPath() != null && uri.getPath().contains("/html/")) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (host.contentEquals("i.mydocomo.com")) {
                    return false;
                } else if (host.contentEquals("cfg.smt.docomo.ne.jp")) {
                    return false;
                } else if (host.contentEquals("payment1.smt.docomo.ne.jp")) {
                    if (uri.getPath() != null && uri.getPath().contains("/smph/html/")) {
                        return true;
                    } else {
                        return false;
                    }
                } else if ((uri.toString()).contains("payment.alvono.jp")) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public String getPurchaseTypeLabel() {
        return context.getString(R.string.purchase_type_spmode);
    }

}
