/*
 * Supplies the payment-type code, display label and URL filter for one kind of web purchase built
 * on WebPurchase. shouldHandleUrl starts from true and turns it to false in two cases: a host
 * containing one of the two connect domains whose path is not on the allowed list, or a host
 * containing the store's payment domain.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.net.Uri;

import jp.alvono.android.store.R;

/**
 * au簡単ログイン認証を担当するクラス.
 */
public class AuEasyAuthenticator extends WebPurchase {

    /**
     * コンストラクタ.
     *
     * @param context コンテキストオブジェクト
     * @param purchaseListener 購入処理Listener
     */
    public AuEasyAuthenticator(final Context context, final PurchaseBase.PurchaseListener purchaseListener) {
        super(context, purchaseListener);
    }

    /**
     * 支払い種別を取得する.
     *
     * @return 支払い種別
     */
    @Override
    public String getPurchaseType() {
        return "AUEASY";
    }

    @Override
    boolean shouldHandleUrl(final Uri uri) {
        // A null URI, or one with no host, keeps this default and returns true.
        boolean proceedCallbackUrl = true;

        if (uri != null) {
            final String host = uri.getHost();
            final String path = uri.getPath();
            final String id = uri.getQueryParameter("ID");

            if (host != null) {
                if (host.contains("connect.auone.jp") || host.contains("connect.au.com")) {
                    // The first and third tests are substring matches, but the middle one needs
                    // the exact path plus an ID query value of ENET0063. For example,
                    // /net/id/sp/help/faq on connect.au.com returns true, and
                    // /net/mvw/mpl_eu_net/cca?ID=ENET0063 returns true. The same cca path with any
                    // other ID, or with no ID, returns false.
                    if (!(path != null && (path.contains("/net/id/sp/help/") ||
                            (path.contentEquals("/net/mvw/mpl_eu_net/cca") && id != null && id.contentEquals("ENET0063")) ||
                            path.contains("/net/id/pc/assign/")))) {
                        proceedCallbackUrl = false;
                    }
                } else if (host.contains("payment.store.example")) {
                    proceedCallbackUrl = false;
                }
            }
        }
        return proceedCallbackUrl;
    }

    @Override
    public String getPurchaseTypeLabel() {
        return context.getString(R.string.purchase_type_aueasy);
    }

}
