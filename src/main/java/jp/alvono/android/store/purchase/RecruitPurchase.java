/*
 * Web payment variant that adds only its type code, its label and a host rule for shouldHandleUrl;
 * the flow itself comes from WebPurchase. The host rule returns false for the provider's
 * settlement and point hosts, two payment front hosts and the store's payment domain, and true for
 * every other host, as well as for a null uri or host.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.net.Uri;

import jp.alvono.android.store.R;

/**
 * リクルート用の決済.
 */
public class RecruitPurchase extends WebPurchase {

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param listener リスナー
     */
    public RecruitPurchase(final Context context, final PurchaseListener listener) {
        super(context, listener);
    }

    @Override
    public String getPurchaseType() {
        return "S_RECRUIT";
    }

    @Override
    boolean shouldHandleUrl(final Uri uri) {
        if (uri != null) {
            final String host = uri.getHost();
            if (host != null) {
                if (host.contentEquals("settle.point.recruit.co.jp")) {
                    return false;
                } else if (host.contentEquals("pdev1-settle.point.etc.x.recruit.co.jp")
                    || host.contentEquals("dev239-front.apf.e.recruit.co.jp")
                    || host.contentEquals("pdev1-settle.point.etc.x.recruit.co.jp")) {
                    return false;
                } else if (host.contentEquals("stbfep.sps-system.com")
                    || host.contentEquals("fep.sps-system.com")) {
                    return false;
                } else if (host.contains("point.recruit.co.jp")) {
                    return false;
                } else if (host.contains("payment.alvono.jp")) {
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
        return context.getString(R.string.purchase_type_recruit);
    }
}
