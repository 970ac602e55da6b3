/*
 * Web payment type whose shouldHandleUrl returns false for a fixed set of login, cart and gateway
 * hosts and true for any other, or null, URI or host. It also supplies its own type code and
 * label.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.net.Uri;

import jp.alvono.android.store.R;

public class YahooWalletPurchase extends WebPurchase {

	public YahooWalletPurchase(Context context, PurchaseBase.PurchaseListener listener) {
		super(context, listener);
	}

	@Override
	public String getPurchaseType() {
		return "S_YAHOO_WALLET";
	}

	@Override
	boolean shouldHandleUrl(Uri uri) {
		if (uri != null) {
			String host = uri.getHost();
			if (host != null) {
				// These hosts match only by exact name; the checks below match by substring.
				if (host.contentEquals("auth.login.yahoo.co.jp") || host.contentEquals("account.edit.yahoo.co.jp")
						|| host.contentEquals("tcard.yahoo.co.jp") || host.contentEquals("test-cart.order.yahoo.co.jp")
						|| host.contentEquals("test-wgw.cntr.oa.yahoo.co.jp") || host.contentEquals("cart.order.yahoo.co.jp")
						|| host.contentEquals("wgw.cntr.oa.yahoo.co.jp")) {
					return false;
				} else if (host.contains("login.yahoo.co.jp")) {
					return false;
				} else if (host.contentEquals("stbfep.sps-system.com") || host.contentEquals("fep.sps-system.com")) {
					return false;
				} else if (host.contains("payment.musicstore.example")) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String getPurchaseTypeLabel() {
		return context.getString(R.string.purchase_type_yahoowallet);
	}
}
