/*
 * A shared base for purchase types. It holds the listener, the context, a main-looper Handler and
 * the request client, and it maps server or network results to listener result codes. Subclasses
 * build requests, pass themselves as the RequestListener, and call handleResponse for results that
 * are not a success. Whether a session token is stored in PreferenceStore decides if requests
 * carry the token or the device client id. After a success, the last purchased type is written to
 * the default shared preferences.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import jp.alvono.android.store.conn.appfront.PurchaseApiHelper;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestHelper.RequestListener;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;

/**
 * 個々の課金処理はこれを継承する
 */
public abstract class PurchaseBase implements RequestListener {
    /**
     * Each call site in this class checks it for null before calling it.
     */
    protected PurchaseListener listener;
    protected Context context;
    protected PurchaseApiHelper client;
    protected Handler handler;

    /**
     * 購入処理完了、キャンセル等のイベントを受け取るリスナー
     */
    public interface PurchaseListener {
        /**
         * 購入処理から結果を返す
         */
        void onPurchaseResult(int resultCode, PurchaseBase purchaseBase, Bundle res);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param purchaseListener 購入処理のイベントを受け取るリスナー
     */
    public PurchaseBase(Context context, PurchaseListener purchaseListener) {
        this.listener = purchaseListener;
        this.context = context;
        // Bound to the main looper, so posted work such as loading a WebView URL runs on the UI
        // thread.
        handler = new Handler(context.getMainLooper());
        client = new PurchaseApiHelper(context);
    }

    /**
     * セッショントークンが存在するか
     */
    protected final boolean hasSession() {
        // Any non-empty stored token counts as a session; null and empty both count as none.
        String sessionToken = PreferenceStore.getFrontSession(context);
        if (!TextUtils.isEmpty(sessionToken)) {
            return true;
        }
        return false;
    }

    /**
     * セッショントークンの文字列
     */
    protected final String getSessionToken() {
        return PreferenceStore.getFrontSession(context);
    }

    /**
     * 端末のクライアントIDの文字列
     */
    protected final String getClientId() {
        // Comes from DeviceInfo's getImei. Requests use it when there is no session.
        return DeviceInfo.getInstance().getParams().getImei(context);
    }

    /**
     * 各レスポンスからのPurchaseListenerへのステータス変化を抽象化。
     *
     * @param response ApiResult
     */
    protected void handleResponse(ApiResult response) {
        // Stays null unless the response is a FailureResponse or an ApiError, so a null response
        // or another type reports code 2 with no bundle.
        Bundle res = null;

        if (response instanceof FailureResponse) {
            // サーバーエラー
            FailureResponse errorResponse = (FailureResponse) response;

            res = new Bundle();
            res.putString("server_error_code", errorResponse.getCode());
            res.putString("server_error_message", errorResponse.getMessage());
            res.putString("server_error_description", errorResponse.getDescription());
            res.putString("url", errorResponse.getUrl());

            // The card check comes first, so one of the listed codes reports 12 even though the
            // recoverable check would also accept it.
            if (isCardErrorCode(errorResponse.getCode())) {
                if (listener != null)
                    listener.onPurchaseResult(12, this, res);
                return;
            }

            // The base isRecoverableError returns true, so here every other server error reports 6
            // and returns. Only an override returning false lets a server error fall through to
            // code 2.
            if (isRecoverableError(errorResponse.getCode())) {
                if (listener != null)
                    listener.onPurchaseResult(6, this, res);
                return;
            }

        } else if (response instanceof ApiError) {
            // 通信エラー
            ApiError apiError = (ApiError) response;

            res = new Bundle();
            // Network errors carry the HTTP status code and the URL, then fall through to code 2.
            res.putInt("error_response_code", apiError.getStatusCode());
            res.putString("url", apiError.getUrl());
        }

        if (listener != null)
            listener.onPurchaseResult(2, this, res);
    }

    /**
     * Both callers pass an error code. Returning true makes every non-card failure recoverable
     * unless a subclass overrides this.
     */
    protected boolean isRecoverableError(String url) {
        return true;
    }

    /**
     * 購入できたコンテンツの種類を保存
     */
    protected void savePurchaseType(Purchase purchase) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // commit writes synchronously, so the type is stored before the caller goes on to notify
        // the listener.
        prefs.edit().putString("key_last_purchased_type", purchase.purchaseType).commit();
    }

    /**
     * Uses the same key as the Purchase overload, so the most recent success overwrites the
     * earlier value.
     */
    protected void savePurchaseType(Right2 right) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putString("key_last_purchased_type", right.purchaseType).commit();
    }

    public abstract View createView(PurchaseItemInfo purchaseItemInfo);

    /**
     * 購入種別の文字列を返す
     */
    public abstract String getPurchaseType();

    /**
     * 購入処理を呼び出すリクエストの生成
     *
     * @param contentType
     * @param contentId
     * @param releaseId
     */
    public abstract void startPurchase(String contentType, String contentId,
                                       String releaseId);

    /**
     * 購入処理再開
     *
     * @param contentType
     * @param contentId
     * @param releaseId
     * @param finished
     */
    public abstract void resumePurchase(String contentType, String contentId,
                                        String releaseId, boolean finished);

    /**
     * 画面などに表示するためのラベル
     */
    public abstract String getPurchaseTypeLabel();

    /**
     * API Helper を実行中か
     */
    public boolean isRequestInProgress() {
        // Returns whatever the client's resetState reports, and false when there is no client.
        return client != null && client.resetState();
    }

    /**
     * リクエストのキャンセル
     */
    public void cancelRequest() {
        // Does nothing if there is no client.
        if (client != null)
            client.notifyCancelled();
    }

    /**
     * 与えられたエラーコードがクレジットカード関連のものか判定
     * @return true: クレジットカード関連のエラーコードの場合
     */
    protected boolean isCardErrorCode(String errorCode) {
        // The list is rebuilt on every call. A null or unlisted code gives false.
        ArrayList<String> cardErrorCode = new ArrayList<String>();
        cardErrorCode.add("ACMCPAY10404");
        cardErrorCode.add("ACMCPAY10405");
        cardErrorCode.add("ACMCPAY10406");
        cardErrorCode.add("ACMCPAY10407");
        return cardErrorCode.contains(errorCode);
    }
}
