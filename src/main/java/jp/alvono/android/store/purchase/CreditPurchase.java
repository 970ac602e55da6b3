/*
 * Runs a card purchase in the web purchase flow, first asking the server for the saved payment
 * setting so that a registered card can be confirmed before any order is created. startPurchase
 * stores the content identifiers and sends code 9. With a session it fetches the setting through
 * creditResponseListener; without one, or when no setting comes back, it goes straight to
 * startCreditPurchase. For a registered card a confirmation dialog is shown, and onSecureChoice
 * later creates the order with the 3-D Secure flag set. That flag drives getPurchaseType, so it
 * must be set before startCreditPurchase builds the order request.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.request.PaymentSettingRequest;
import jp.alvono.android.store.conn.appfront.v2.request.PurchaseCreateRequest;
import jp.alvono.android.store.conn.appfront.v2.response.BalanceResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.PaymentSetting;
import jp.alvono.android.store.conn.core.RequestHelper.RequestListener;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.ConfirmPurchaseDialogFragment;

/**
 * Keeps the identifiers of the current purchase so that the dialog callbacks can create the order
 * for the same content later.
 */
public class CreditPurchase extends WebPurchase {
    /**
     * 3Dセキュア判定用
     */
    private Boolean is3DSecure;

    /**
     * Copied in startPurchase and reused when onSecureChoice or the no-card path builds the order.
     */
    private String contentType;
    private String contentId;
    private String albumId;

    /**
     * The dialog hosting the flow. Its fragment manager shows the confirmation, and it receives
     * lookup results this class does not handle, so it must be non-null before the lookup answers.
     */
    public PurchaseDialogFragment dialogFragment = null;

    /**
     * Handles only the payment-setting lookup. The order request reports to this object's
     * onResponse, inherited from WebPurchase.
     */
    private RequestListener creditResponseListener = new RequestListener() {
        @Override
        public void onRequestStart(HttpRequest req) {
        }

        @Override
        public void onRequestCancel(HttpRequest req) {
        }

        @Override
        public void onResponse(HttpRequest req, ApiResult response) {
            // Any other result, such as an error from the lookup, goes to the dialog and not to
            // the purchase listener.
            if (response instanceof BalanceResponse) {
                List<PaymentSetting> paymentSettings = ((BalanceResponse) response).getPaymentSettings();
                if(paymentSettings != null && paymentSettings.size() > 0) {
                    // Only the first setting is used; with two settings, the second is ignored.
                    PaymentSetting paymentSetting = paymentSettings.get(0);
                    String registInfo = paymentSetting.status;
                    String cardNumber = paymentSetting.cardNumber;
                    String cardExpiry  = paymentSetting.expiryDate;

                    // Only the exact status REGISTERED opens the confirmation. Any other status
                    // goes to handleResponse(null), which reports code 2 with a null bundle.
                    if(registInfo.equals("REGISTERED")) {
                        ConfirmPurchaseDialogFragment confirmPurchaseDialogFragment
                                = ConfirmPurchaseDialogFragment.newInstance(CreditPurchase.this);
                        confirmPurchaseDialogFragment.setCardNumber(cardNumber);
                        confirmPurchaseDialogFragment.setExpiry(cardExpiry);
                        // No order is sent on this path. The order request is built later, for
                        // example by onSecureChoice.
                        confirmPurchaseDialogFragment.show(dialogFragment.getFragmentManager(), "confirm_purchase_dialog");
                    } else {
                        handleResponse(null);
                    }
                } else {
                    // カード情報が取得できない場合
                    is3DSecure = false;
                    // With no stored card, the order is created without 3-D Secure.
                    startCreditPurchase(contentType, contentId, albumId);
                }
            } else {
                dialogFragment.handleResponse(response);
            }
        }
    };

    /**
     * コンストラクタ
     *
     * @param context          コンテキスト
     * @param purchaseListener 購入フローのイベントを受け取るリスナー
     * @param fragment         購入フローで表示されるfragment
     */
    public CreditPurchase(Context context, PurchaseListener purchaseListener, PurchaseDialogFragment fragment) {
        super(context, purchaseListener);
        this.dialogFragment = fragment;
    }

    @Override
    public void startPurchase(String contentType, String contentId, String releaseId) {
        this.contentType = contentType;
        this.contentId = contentId;
        this.albumId = releaseId;

        // Code 9 goes out before any network call, on both the session and the no-session path.
        if (listener != null)
            listener.onPurchaseResult(9, this, null);

        if (hasSession()) {
            // Asks for the S_CREDIT setting with the session token. The answer goes to
            // creditResponseListener, not to onResponse.
            final PaymentSettingRequest paymentSettingRequest = new PaymentSettingRequest(context, null, getSessionToken(), "S_CREDIT", true);
            client.execute(paymentSettingRequest, creditResponseListener);
        } else {
            // セッショントークンが存在しない場合はカード情報を取得せず購入フローを始める
            is3DSecure = false;
            startCreditPurchase(contentType, contentId, releaseId);
        }
    }

    @Override
    public void resumePurchase(String contentType, String contentId, String releaseId,
                               boolean finished) {
        // finished true skips the card lookup and creates the order at once with the current flag;
        // false repeats the lookup from the start.
        if (finished) {
            // 購入処理を再開
            startCreditPurchase(contentType, contentId, releaseId);
        } else {
            // 購入フローを最初から始める
            startPurchase(contentType, contentId, releaseId);
        }
    }

    @Override
    boolean shouldHandleUrl(Uri uri) {
        // With false, no page is taken out of the WebView, so every URL except the return URL
        // loads in place.
        return false;
    }

    /**
     * カスタムスキーマのURIを返す
     */
    private String getCreditReturnUrl() {
        return context.getString(R.string.purchase_return_url);
    }

    @Override
    public String getPurchaseType() {
        // is3DSecure must be set before this runs, since it starts unset and unboxing null throws
        // a NullPointerException.
        return is3DSecure ? "S_CREDIT" : "S_CREDIT_NOT_3D_SECURE";
    }

    @Override
    public void onRequestStart(HttpRequest req) {
    }

    @Override
    public void onRequestCancel(HttpRequest req) {
    }

    @Override
    public String getPurchaseTypeLabel() {
        return context.getString(R.string.purchase_type_credit);
    }

    /**
     * Returns the release id stored by startPurchase; it is null before the first call.
     */
    public String getReturnUrl() {
        return albumId;
    }

    /**
     * true passes a null view click to the dialog, sets the flag and creates a 3-D Secure order.
     * false only reports code 11 and sends no request.
     */
    public void onSecureChoice(boolean isSecure) {
        // 3dセキュアの選択
        if (isSecure) {
            dialogFragment.delegateViewClick(null);
            is3DSecure = true;
            startCreditPurchase(contentType, contentId, albumId);
        } else {
            // クレジットカード3Dセキュア取り止め
            if (listener != null) {
                listener.onPurchaseResult(11, this, null);
            }
        }
    }

    /**
     * 受け取った view を購入ダイアログに渡す
     */
    public void attachDialogView(View view) {
        dialogFragment.bindItemInfo(view);
    }

    public void dismissDialog() {
        dialogFragment.dismissAllowingStateLoss();
    }

    /**
     * Unlike WebPurchase.startPurchase, this sends no code 9. Without a session it passes the
     * client id together with whatever getSessionToken returns.
     */
    public void startCreditPurchase(String contentType, String contentId, String releaseId) {
        String clientId = null;

        if (!hasSession()) {
            clientId = getClientId();
        }

        PurchaseCreateRequest currentRequest = new PurchaseCreateRequest(context, clientId, getSessionToken(), getPurchaseType(), contentType, contentId);
        // An album with a non-empty release id gets discount CMA and the release id as its price.
        // Unlike WebPurchase, this applies with or without a session.
        if (TextUtils.equals("ALBUM", contentType)
                && !TextUtils.isEmpty(releaseId)) {
            currentRequest.setDiscount("CMA");
            currentRequest.setPrice(releaseId);
        }
        // This is the same resource string that PurchaseWebViewClient matches to detect the return
        // to the app.
        currentRequest.setReturnUrl(getCreditReturnUrl());
        currentRequest.addAffiliate("5099010025");
        // The result goes to onResponse, inherited from WebPurchase, which handles success,
        // redirect and failure.
        client.execute(currentRequest, this);
    }
}
