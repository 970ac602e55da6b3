/*
 * Runs a purchase paid from a stored prepaid balance. startPurchase records the item, parses the
 * price from the albumId argument and requests the payment settings. The BalanceResponse that
 * comes back sets the balance from the first setting and notifies the listener. createView then
 * shows balance, price and remainder, and shows either the buy controls or the
 * insufficient-balance message. Pressing buy calls requestPayment, which sends the purchase on a
 * new thread; onResponse passes a SUCCESS purchase to the listener and sends anything else to
 * handleResponse.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.request.PaymentSettingRequest;
import jp.alvono.android.store.conn.appfront.v2.request.PurchaseCreateRequest;
import jp.alvono.android.store.conn.appfront.v2.response.BalanceResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.PaymentSetting;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.Logger;

public class PrepaidCardPurchase extends PurchaseBase implements View.OnClickListener {

	/**
	 * Image loader passed to purchaseItemInfo.setInfoToView, only when the view is first inflated.
	 */
	private ImageLoader itemInfo;

	private String mediaType;
	private String itemId;
	private String albumId;
	/**
	 * balanceText keeps the raw string from the server; balance holds its parsed value, which is 0
	 * when the string is missing, empty or not an integer.
	 */
	private String balanceText = "0";
	private int balance = 0;
	private int price;
	/**
	 * Set by requestPayment and cleared by startPurchase; resumePurchase uses it to choose between
	 * sending the payment again and reloading the balance.
	 */
	private boolean purchasing = false;
	/**
	 * Blocks a second buy tap from sending a second payment; createView clears it each time the
	 * view is shown again.
	 */
	private boolean buyInProgress = false;

	private View rootView;
	private TextView balanceCurrentView;
	private TextView priceView;
	private TextView balancePaidView;
	private Button chargeButton;
	private Button chargeCancelButton;
	private Button buyButton;
	private Button cancelButton;

	public PrepaidCardPurchase(Context context, PurchaseListener listener, ImageLoader imageInfo) {
		super(context, listener);
		itemInfo = imageInfo;
	}

	public Button getBuyButton() {
		return buyButton;
	}

	@Override
	public void startPurchase(String mediaType, String code, String albumId) {
		this.mediaType = mediaType;
		itemId = code;
		this.albumId = albumId;
		// The price is parsed from albumId: "300" gives 300, while null or "abc" gives 0, which
		// makes any balance sufficient.
		setPrice(this.albumId);
		purchasing = false;
		if (listener != null) {
			// The listener gets code 9 before the request goes out, as it does in requestPayment.
			listener.onPurchaseResult(9, this, null);
		}
		PaymentSettingRequest request = new PaymentSettingRequest(context, null, getSessionToken(), getPurchaseType(), true);
		// The answer arrives in onResponse as a BalanceResponse, which fills balance and then
		// reports code 4.
		client.execute(request, this);
	}

	@Override
	public void resumePurchase(String mediaType, String code, String albumId, boolean redonwload) {
		if (purchasing) {
			// 決済に進む
			requestPayment();
		} else {
			startPurchase(mediaType, code, albumId);
		}
	}

	// 決済
	private synchronized void requestPayment() {
		// Set before the request is built, so a resumePurchase call during or after payment goes
		// back to requestPayment rather than reloading the balance.
		purchasing = true;
		if (listener != null) {
			listener.onPurchaseResult(9, this, null);
		}
		final PurchaseCreateRequest request = new PurchaseCreateRequest(context, null, getSessionToken(), getPurchaseType(), mediaType, itemId);
		request.addAffiliate("5099010025");
		// Only ALBUM purchases with a non-empty albumId carry the discount code and the albumId as
		// the price; other types send just the media type and item id.
		if (TextUtils.equals("ALBUM", mediaType) && !TextUtils.isEmpty(albumId)) {
			request.setDiscount("CMA");
			request.setPrice(albumId);
		}
		// The request runs on a new thread, and its result comes back through onResponse on this
		// object.
		new Thread() {
			public void run() {
				client.execute(request, PrepaidCardPurchase.this);
			}
		}.start();
	}

	@Override
	public String getPurchaseType() {
		return "WALLET";
	}

	@Override
	public View createView(PurchaseItemInfo purchaseItemInfo) {
		// Inflation, view lookup and click wiring happen only on the first call; later calls reuse
		// the same views and just refresh the texts and visibility below.
		if (rootView == null) {
			rootView = LayoutInflater.from(context).inflate(R.layout.include_purchase_prepaid, null);
			purchaseItemInfo.setInfoToView(rootView, itemInfo);

			balanceCurrentView = (TextView) rootView.findViewById(R.id.purchase_prepaid_balance_current);
			priceView = (TextView) rootView.findViewById(R.id.purchase_prepaid_price);
			balancePaidView = (TextView) rootView.findViewById(R.id.purchase_prepaid_balance_paid);
			chargeButton = (Button) rootView.findViewById(R.id.purchase_prepaid_charge_btn);
			chargeCancelButton = (Button) rootView.findViewById(R.id.purchase_prepaid_charge_cancel);
			buyButton = (Button) rootView.findViewById(R.id.purchase_prepaid_btn);
			cancelButton = (Button) rootView.findViewById(R.id.purchase_prepaid_cancel);

			chargeButton.setOnClickListener(this);
			chargeCancelButton.setOnClickListener(this);
			buyButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}
		String yen = context.getString(R.string.yen);
		balanceCurrentView.setText(String.valueOf(balance)+yen);
		priceView.setText(String.valueOf(price)+yen);
		// The remainder is balance minus price: 500 and 300 show "200", while 100 and 300 show
		// "-200" and take the insufficient branch.
		balancePaidView.setText(getRemainder()+yen);
		if(isInsufficient()) {
			rootView.findViewById(R.id.purchase_prepaid_title).setVisibility(View.GONE);
			rootView.findViewById(R.id.purchase_prepaid_insufficient_message).setVisibility(View.VISIBLE);
			balancePaidView.setTextColor(context.getResources().getColor(R.color.font_color_pink));
			buyButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.purchase_prepaid_title).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.purchase_prepaid_insufficient_message).setVisibility(View.GONE);
			balancePaidView.setTextColor(context.getResources().getColor(R.color.font_color_black));
			rootView.findViewById(R.id.purchase_prepaid_charge).setVisibility(View.GONE);
			buyButton.setEnabled(true);
		}

		// Cleared here so the buy button, re-enabled above, can send a payment again after the
		// view is rebuilt.
		buyInProgress = false;

		return rootView;
	}

	// -------------------------------------------------------------------------
	// onClick
	// -------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// チャージ
		case R.id.purchase_prepaid_charge_btn:
			// チャージするボタン
			// チャージするとき
			if (listener != null) {
				Bundle data = new Bundle();
				// The charge page URL goes to the listener under "url" with code 3, followed by
				// code 11, which both cancel buttons also send.
				data.putString("url", ExternalUrls.getPrepaidChargeUrl(context));
				listener.onPurchaseResult(3, this, data);
				listener.onPurchaseResult(11, this, null);
			}
			AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click",
					"click_prepaidcard_dialog_add", 0);
			Logger.logDebug("buy_select-item_click", "click_prepaidcard_dialog_add");
			break;
		// チャージキャンセル
		case R.id.purchase_prepaid_charge_cancel:
			// キャンセルするボタン
			// キャンセルするとき
			if (listener != null) {
				listener.onPurchaseResult(11, this, null);
			}
			AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click",
					"click_prepaidcard_dialog_cancel", 0);
			Logger.logDebug("buy_select-item_click", "click_prepaidcard_dialog_cancel");
			break;
		// 購入
		case R.id.purchase_prepaid_btn:
			// 購入するボタン
			// 購入するとき
			 AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click",
					"click_prepaidcard_dialog_available_buy", 0);
			 Logger.logDebug("buy_select-item_click",
					"click_prepaidcard_dialog_available_buy");
			// Uses the same lock as the synchronized requestPayment, so the check and set of
			// buyInProgress is atomic and two quick taps send only one request.
			synchronized (this) {
				if (!buyInProgress) {
					buyInProgress = true;
					v.setEnabled(false);
					requestPayment();
				}
			}
			break;
		// キャンセル
		case R.id.purchase_prepaid_cancel:
			// キャンセルするボタン
			// キャンセルするとき
			if (listener != null) {
				listener.onPurchaseResult(11, this, null);
			}
			AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click",
					"click_prepaidcard_dialog_available_cancel", 0);
			Logger.logDebug("buy_select-item_click", "click_prepaidcard_dialog_available_cancel");
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestStart(HttpRequest request) {
	}

	@Override
	public void onResponse(HttpRequest request, ApiResult result) {
		if (result instanceof BalanceResponse) {
			List<PaymentSetting> list = ((BalanceResponse) result).getPaymentSettings();
			if (list != null && list.size() > 0) {
				// Only the first payment setting is used; a null or empty list resets the balance
				// to 0 and "0".
				PaymentSetting info = list.get(0);
				balanceText = info.balance;
				setBalance(balanceText);
			} else {
				balanceText = "0";
				balance = 0;
			}
			if (listener != null) {
				listener.onPurchaseResult(4, this, null);
			}
			return;
		}

		if (result instanceof PurchaseResponse) {
			Purchase purchase = ((PurchaseResponse) result).getPurchase();
			// On SUCCESS the purchase type is saved before the listener gets code 1 with the
			// purchase under "purchase"; any other status goes to handleResponse with no result.
			if ("SUCCESS".equals(purchase.status)) {
				savePurchaseType(purchase);
				if (listener != null) {
					Bundle data = new Bundle();
					data.putParcelable("purchase", purchase);
					listener.onPurchaseResult(1, this, data);
				}
			} else {
				handleResponse(null);
			}
			return;
		}

		// エラー処理
		handleResponse(result);
	}
	
	/**
	 * Any parse failure, such as "1,000" or an empty string, leaves balance at 0.
	 */
	private void setBalance (String str) {
		try {
			if (str != null) {
				balance = Integer.valueOf(str);
			} else {
				balance = 0;
			}
		} catch (Exception e) {
			balance = 0;
		}
	}
	
	private void setPrice (String str) {
		try {
			if (str != null) {
				price = Integer.valueOf(str);
			} else {
				price = 0;
			}
		} catch (Exception e) {
			price = 0;
		}
	}
	private String getRemainder() {
		return String.valueOf(balance - price);
	}

	/**
	 * Only a strictly smaller balance counts: 300 against a price of 300 is enough and leaves a
	 * remainder of 0.
	 */
	private boolean isInsufficient() {
		if(balance < price) {
			return true;
		} else  {
			return false;
		}
	}

	@Override
	public void onRequestCancel(HttpRequest request) {
	}

	@Override
	public String getPurchaseTypeLabel() {
		return context.getString(R.string.purchase_type_prepaid);
	}
}
