/*
 * Web payment type whose shouldHandleUrl returns false for three fixed hosts and true for every
 * other host, or when the URI or its host is null. It also supplies its own type code and label.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.net.Uri;

import jp.alvono.android.store.R;

public class WebMoneyPurchase extends WebPurchase {

	public WebMoneyPurchase(Context context, PurchaseBase.PurchaseListener listener) {
		super(context, listener);
	}

	@Override
	boolean shouldHandleUrl(Uri uri) {
		if (uri != null) {
			String host = uri.getHost();
			if (host != null) {
				// Host names are matched exactly, so a subdomain of a listed host still returns
				// true.
				if (host.contentEquals("www.webmoney.ne.jp")) {
					return false;
				} else if (host.contentEquals("stbfep.sps-system.com") || host.contentEquals("fep.sps-system.com")) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String getPurchaseType() {
		return "S_WEBMONEY";
	}

	@Override
	public String getPurchaseTypeLabel() {
		return context.getString(R.string.purchase_type_webmoney);
	}
}
