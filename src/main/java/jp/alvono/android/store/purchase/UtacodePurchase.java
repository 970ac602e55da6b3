/*
 * Prepaid code payment that collects a code in an inline form and sends it to the purchase-create
 * API instead of using a web page. startPurchase stores the order and item ids and reports code 4;
 * createView builds the form once and reuses it afterwards. Typing enables the send button only
 * for 8 to 20 ASCII letters or digits, and the button or resumePurchase sends the current code.
 * onResponse reports code 1 with the Purchase on a SUCCESS status and hands everything else to
 * handleResponse.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.request.PurchaseCreateRequest;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.Logger;

/**
 * UTAコード用の処理.
 */
public class UtacodePurchase extends PurchaseBase implements TextWatcher, View.OnClickListener {

    private View view;
    private EditText input;
    private Button button;

    /**
     * Blocks a second send from repeated taps; reset on each createView call, though the button
     * itself stays as it was.
     */
    private boolean sending = false;

    private ImageLoader resourceLoader;
    /**
     * Set by startPurchase and read by submitCode, so startPurchase has to run before a code is
     * sent.
     */
    private String orderId;
    private String itemId;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param listener 購入通知
     * @param resourceLoader 画像ローダー
     */
    public UtacodePurchase(final Context context, final PurchaseListener listener,
            final ImageLoader resourceLoader) {
        super(context, listener);
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void startPurchase(String orderId, String itemId, String price) {
        this.orderId = orderId;
        this.itemId = itemId;
        listener.onPurchaseResult(4, this, null);
    }

    @Override
    public void resumePurchase(String orderId, String itemId, String price, boolean isSave) {
        // Reads the current field text, so createView must have run first or input is null; price
        // and isSave are not used.
        submitCode(input.getText().toString());
    }

    private void submitCode(final String code) {
        if (listener != null) {
            // Code 9 goes to the listener before the request is built.
            listener.onPurchaseResult(9, this, null);
        }
        final String clientId, token;
        // With a session the token is sent and the client id left null; without one the client id
        // is sent and the token left null.
        if (hasSession()) {
            clientId = null;
            token = getSessionToken();
        } else {
            clientId = getClientId();
            token = null;
        }
        PurchaseCreateRequest request = new PurchaseCreateRequest(context, clientId, token,
                getPurchaseType(), orderId, itemId);
        request.setPrepaidCode(code);
        // The affiliate value is the same fixed string for every code purchase.
        request.addAffiliate("5099010025");
        client.execute(request, this);
    }

    /**
     * 入力用のUIを生成する
     *
     * @param info 内容
     * @return View
     */
    @Override
    public View createView(final PurchaseItemInfo info) {
        // Views are inflated and wired only on the first call; later calls reuse them, so item
        // info is applied from the first call's argument only.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.include_purchase_utacode, null);
            info.setInfoToView(view, resourceLoader);
            input = (EditText) view.findViewById(R.id.purchase_utacode_input);
            input.addTextChangedListener(this);
            button = (Button) view.findViewById(R.id.purchase_utacode_go);
            button.setOnClickListener(this);
            button.setEnabled(false);
        }
        sending = false;
        return view;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                  final int after) {
        // 処理なし
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
                              final int count) {
        // 処理なし

    }

    @Override
    public void afterTextChanged(final Editable s) {
        final String text = s.toString();
        // 8～20文字の英数字のみ送信可能
        if (text == null || text.length() < 8 || text.length() > 20) {
            button.setEnabled(false);
            return;
        }
        // The pattern allows ASCII letters and digits only, so "abcd-1234" stays disabled even at
        // a valid length.
        button.setEnabled(text.matches("^[a-zA-Z0-9]+$"));
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.purchase_utacode_go:
                // キーボードを閉じる
                final InputMethodManager manager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden on every tap, even when a send is already under way.
                if (manager != null) {
                    manager.hideSoftInputFromWindow(input.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                if (!sending) {
                    sending = true;
                    v.setEnabled(false);
                    submitCode(input.getText().toString());
                }

                // The analytics event is recorded on every tap, not only on the one that sends.
                AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "click_buy_utacode_dialog_send", 0);
                Logger.logDebug("buy_select-item_click", "click_buy_utacode_dialog_send");
                break;
            default:
                break;
        }
    }

    @Override
    public void onResponse(final HttpRequest request, final ApiResult result) {
        final Bundle extra;
        if (result instanceof PurchaseResponse) {
            final Purchase purchase = ((PurchaseResponse) result).getPurchase();
            // A non-SUCCESS status is passed on as a null result, while any result that is not a
            // PurchaseResponse is passed on unchanged.
            if ("SUCCESS".equals(purchase.status)) {
                if (listener != null) {
                    extra = new Bundle();
                    extra.putParcelable("purchase", purchase);
                    listener.onPurchaseResult(1, this, extra);
                }
            } else {
                handleResponse((ApiResult) null);
            }
        } else {
            handleResponse(result);
        }
    }

    @Override
    public void onRequestStart(final HttpRequest request) {
        // NOP
    }

    @Override
    public void onRequestCancel(final HttpRequest request) {
        // NOP
    }

    @Override
    public String getPurchaseType() {
        return "UTACODE";
    }

    @Override
    public String getPurchaseTypeLabel() {
        return context.getString(R.string.purchase_type_utacode);
    }
}
