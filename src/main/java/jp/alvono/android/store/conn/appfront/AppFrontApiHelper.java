/*
 * Adapts the generic request helper to the app front API through an Android Context. Connectivity
 * checks go through ConnectivityManager, cookies go through CookieHelper, and logging goes through
 * Logger. The static request methods build a fresh helper per call and run the request with
 * executeSync. sendRequest adds token recovery: after the base send, a FailureResponse with either
 * checked error code on an AppFrontRequest triggers a TokenRequest. The new token is saved to
 * PreferenceStore, and unless an update flag intervenes, the original request is refreshed and
 * sent once more.
 */
package jp.alvono.android.store.conn.appfront;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.conn.appfront.v2.request.AppFrontRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TokenRequest;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.UpdateResponse;
import jp.alvono.android.store.conn.core.CookieHelper;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestHelper;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.util.Logger;

public class AppFrontApiHelper extends RequestHelper {

    private final static String TAG = "AppFrontApiHelper";

    /**
     * Every override below dereferences this, so it must be non-null.
     */
    private Context context;

    public AppFrontApiHelper(Context context) {
        this.context = context;
    }

    public AppFrontApiHelper(Context context, int connectTimeout, int readTimeout) {
        super(connectTimeout, readTimeout);
        this.context = context;
    }

    @Override
    public void execute(HttpRequest request, RequestListener listener) {
        super.execute(request, listener);
    }

    /**
     * The one-argument constructor calls the no-argument super constructor, so this uses the base
     * class default timeouts.
     */
    public static final ApiResult request(Context context, HttpRequest request) {
        AppFrontApiHelper helper = new AppFrontApiHelper(context);
        return helper.executeSync(request);
    }

    public static final ApiResult request(Context context, HttpRequest request, int connectTimeout, int readTimeout) {
        AppFrontApiHelper helper = new AppFrontApiHelper(context, connectTimeout, readTimeout);
        return helper.executeSync(request);
    }

    @Override
    protected boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so that case is checked
        // first. A network that exists but is not yet connected counts as unavailable.
        return info != null && info.isConnected();
    }

    @Override
    protected void storeCookies(URI uri, List<HttpCookie> cookies) {
        // The java.net.URI is turned into an android.net.Uri through its string form because
        // CookieHelper takes the Android type.
        CookieHelper.syncCookies(context, Uri.parse(uri.toString()), cookies);
    }

    @Override
    protected String getCookieHeader(URI uri) {
        return CookieHelper.getCookie(context, Uri.parse(uri.toString()));
    }

    @Override
    protected void log(String message) {
        Logger.logDebug(TAG, message);
    }

    @Override
    protected ApiResult sendRequest() {
        ApiResult result = super.sendRequest();
        // トークンエラー時はトークンを再発行して元のリクエストを再送する
        if (result instanceof FailureResponse) {
            FailureResponse failureResponse = (FailureResponse) result;
            // Only these two failure codes start a reissue. Any other FailureResponse, or a
            // request that is not an AppFrontRequest, is returned unchanged.
            if (failureResponse.isError10503() || failureResponse.isError10501()) {
                if (request instanceof AppFrontRequest) {
                    AppFrontRequest originalRequest = (AppFrontRequest) request;
                    Logger.logDebug(TAG, "-----reissue token-----");
                    // The token request copies the guest or member flag of the failed request, so
                    // a guest call refreshes only the guest token.
                    TokenRequest tokenRequest = new TokenRequest(context, originalRequest.isGuestRequest());
                    // If this does not yield an UpdateResponse, the token call's result replaces
                    // the original failure and is returned as is.
                    result = performRequest(tokenRequest);
                    if (result instanceof UpdateResponse) {
                        UpdateResponse updateRes = (UpdateResponse) result;
                        if (tokenRequest.isGuestRequest()) {
                            System.out.println("------- get Token ----isGuestRequest ");
                            PreferenceStore.saveAppFront2GuestToken(context, updateRes.getAccessToken());
                        } else {
                            System.out.println("------- get Token ----MemberToken ");
                            PreferenceStore.saveAppFront2Token(context, updateRes.getAccessToken());
                        }

                        // An update flag stops the resend. A forced update returns code -9 and an
                        // unconfirmed optional update returns -10, both carrying getUrl.
                        if (updateRes.isUpdate()) {
                            if (updateRes.isForce()) {
                                return new ApiError(-9, null, updateRes.getUrl());
                            } else if (!BaseActivity.isOptionalUpdateConfirmed(context)) {
                                return new ApiError(-10, null, updateRes.getUrl());
                            }
                        }

                        // The refresh must happen before the resend, or the request goes out again
                        // with the stale token. Assigning request keeps the inherited field
                        // pointing at the retried request.
                        originalRequest.refreshAccessToken();
                        request = originalRequest;
                        // There is a single retry here: whatever this call returns becomes the
                        // method's result.
                        result = performRequest(originalRequest);
                    }
                }
            }
        }
        return result;
    }
}
