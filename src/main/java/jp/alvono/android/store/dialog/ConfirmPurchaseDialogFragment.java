/*
 * Shows a credit-card purchase confirmation with the masked card number, expiry and price, and
 * reports the user's choice to the CreditPurchase passed to newInstance. setCardNumber and
 * setExpiry must run before the view is built, because onCreateView only reads the cardNumber,
 * expiry and expired fields they fill. The cancel and purchase buttons mark the dialog confirmed
 * and pass false or true to onSecureChoice. The close button leaves it unconfirmed, so onDismiss
 * calls dismissDialog instead.
 */
package jp.alvono.android.store.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.purchase.CreditPurchase;
import jp.alvono.android.store.util.Logger;

public class ConfirmPurchaseDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	private CreditPurchase purchaseInfo;
	private Context context;

	/** true 確定 , false 保留 */
	private boolean confirmed = false;

	/**
	 * Display values filled by the setters: the last four card characters and the expiry as
	 * month/four-digit year. expired turns the expiry text red.
	 */
	private String cardNumber = null;
	private String expiry = null;
	private boolean expired = false;

	/**
	 * インスタンス生成
	 */
	public static ConfirmPurchaseDialogFragment newInstance(CreditPurchase purchase) {
		ConfirmPurchaseDialogFragment fragment = new ConfirmPurchaseDialogFragment();
		fragment.purchaseInfo = purchase;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Dialog);
		context = getAppContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.dialog_confirm_purchase, null);
		TextView titleView = (TextView) contentView.findViewById(R.id.text_title);
		titleView.setText(R.string.purchase_type_credit);
		TextView messageView1 = (TextView) contentView.findViewById(R.id.message_1);
		messageView1.setText(R.string.purchase_confirm_message);

		// If a setter was not called, string concatenation shows the word null after the colon.
		String formattedCardNo = "：" + cardNumber;
		String formattedExpiry = "：" + expiry;
		TextView cardnumView = (TextView) contentView.findViewById(R.id.tv_cardnum);
		cardnumView.setText(formattedCardNo);

		TextView descExpiryView = (TextView) contentView.findViewById(R.id.tv_desc_expiry_date);
		TextView expiryView = (TextView) contentView.findViewById(R.id.tv_expiryDate);
		TextView descCreditView = (TextView) contentView.findViewById(R.id.tv_detail_credit);

		if (expired) {
			descExpiryView.setTextColor(getResources().getColor(R.color.expiry_date_font_color_red));
			expiryView.setTextColor(getResources().getColor(R.color.expiry_date_font_color_red));
		} else {
			descExpiryView.setTextColor(getResources().getColor(R.color.expiry_date_font_color_black));
			expiryView.setTextColor(getResources().getColor(R.color.expiry_date_font_color_black));
		}

		expiryView.setText(formattedExpiry);
		descCreditView.setText(context.getString(R.string.message_credit_detail));

		contentView.findViewById(R.id.store_track_comment_layout).setVisibility(View.GONE);
		contentView.findViewById(R.id.product_album_more).setVisibility(View.GONE);
		purchaseInfo.attachDialogView(contentView);

		// 価格表示
		String priceText = purchaseInfo.getReturnUrl();
		TextView priceTextView = (TextView) contentView.findViewById(R.id.tv_price);
		priceTextView.setText(context.getString(R.string.purchase_select_price, priceText));

		contentView.findViewById(R.id.btn_close).setOnClickListener(this);
		contentView.findViewById(R.id.tv_cancel).setOnClickListener(this);
		contentView.findViewById(R.id.tv_purchase).setOnClickListener(this);

		AnalyticsTracker.getInstance().trackEvent("buy_select", "view", "view_buy_creditcard_dialog", 0);
		Logger.logDebug("buy_select-view", "view_buy_creditcard_dialog");
		return contentView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!confirmed) {
			purchaseInfo.dismissDialog();
		}
		// Cleared on every dismissal, so a reused instance needs both setters called again before
		// its view is rebuilt.
		cardNumber = null;
		expiry = null;
		expired = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			// 閉じるボタン
			confirmed = false;
			dismissAllowingStateLoss();

			AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "click_buy_creditcard_dialog_close", 0);
			Logger.logDebug("buy_select-item_click", "click_buy_creditcard_dialog_close");
			break;
		case R.id.tv_cancel:
			confirmed = true;
			purchaseInfo.onSecureChoice(false);

			AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "click_buy_creditcard_dialog_cancel", 0);
			Logger.logDebug("buy_select-item_click", "click_buy_creditcard_dialog_cancel");
			dismissAllowingStateLoss();
			break;
		case R.id.tv_purchase:
			confirmed = true;
			purchaseInfo.onSecureChoice(true);
			dismissAllowingStateLoss();

			AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "click_buy_creditcard_dialog_ok", 0);
			Logger.logDebug("buy_select-item_click", "click_buy_creditcard_dialog_ok");
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps only the last four characters, so "1234567812345678" gives "5678"; four or fewer
	 * characters are kept whole. The argument must not be null, since lastFourDigits calls length
	 * on it.
	 */
	public void setCardNumber(String cardNumber) {
		this.cardNumber = lastFourDigits(cardNumber);
	}

	/**
	 * The last two characters become the year and the rest the month, so "1130" gives "11" and
	 * "30". Null or empty input leaves expiry unchanged. Input of one character makes substring
	 * throw.
	 */
	public void setExpiry(String expiry) {
		if (!TextUtils.isEmpty(expiry)) {
			String firstPart = expiry.substring(0, expiry.length() - 2);

			String secondPart = expiry.substring(expiry.length() - 2, expiry.length());
			this.expiry = formatExpiry(firstPart, secondPart);
		}
	}

	private String formatExpiry(String month, String year) {
		String expiry = "";
		try {

			// Non-lenient parsing makes a month of 13 throw ParseException. SimpleDateFormat
			// expands the two-digit yy year into the window from 80 years before to 20 years after
			// now.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/yy");
			dateFormatter.setLenient(false);
			Date d = dateFormatter.parse(month + "/" + year);
			Calendar c = Calendar.getInstance();
			c.setTime(d);

			StringBuilder expiryBuilder = new StringBuilder();
			// The month keeps its original text, while the year is the parsed four-digit Calendar
			// year.
			expiryBuilder.append(month).append("/").append(c.get(Calendar.YEAR));
			expiry = expiryBuilder.toString();
			expired = isExpired(c);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return expiry;
	}

	/**
	 * Compares only year and month with today. A later current year means expired and an earlier
	 * one does not. In the same year the card counts as expired once the current month reaches the
	 * expiry month, so month 05 is already expired in May.
	 */
	private boolean isExpired(Calendar expiracy) {
		Calendar today = Calendar.getInstance();
		return today.get(Calendar.YEAR) > expiracy.get(Calendar.YEAR) ? true : today.get(Calendar.YEAR) == expiracy.get(Calendar.YEAR) ? today.get(Calendar.MONTH) >= expiracy.get(Calendar.MONTH) ? true : false : false;
	}

	private String lastFourDigits(String cardNumber) {
		return cardNumber.length() > 4 ? cardNumber.substring(cardNumber.length() - 4, cardNumber.length()) : cardNumber;
	}

}
