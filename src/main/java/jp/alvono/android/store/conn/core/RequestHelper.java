/*
 * Runs one HttpRequest at a time over HttpURLConnection. execute sends it on a new worker thread
 * and reports through listener callbacks; executeSync sends it on the caller's thread. Subclasses
 * supply the Cookie header, cookie storage and the network check. Both paths reset state and go
 * through sendRequest into performRequest, which opens the connection under a lock, connects,
 * hands response cookies to storeCookies, and lets the request's response factory parse the
 * result. Failures come back as ApiError values rather than thrown exceptions. The lock guards
 * connection and cancelled so cancel can close an in-flight connection from another thread.
 */
package jp.alvono.android.store.conn.core;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.util.Logger;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * {@link HttpRequest}を行うヘルパー
 * 
 */
public abstract class RequestHelper {

    /**
     * Current request. notifyCancelled sets it to null, which also blocks any later response
     * notification for it.
     */
    protected HttpRequest request;

    /**
     * Guarded by lock and nulled by closeConnection. performRequest keeps its own local copy for
     * the parts that run outside the lock.
     */
    private HttpURLConnection connection;
    private boolean cancelled;
    private RequestListener listener;
    /**
     * volatile so a running thread's worker == this check sees a newer execute. Each execute
     * replaces it, so results from older threads are dropped.
     */
    private volatile RequestThread worker;

    /** コネクションオブジェクト同期のロックオブジェクト */
    private Object lock = new Object();

    /** コネクションタイムアウト時間 */
    private int connectTimeout = 1000 * 30;

    /** 読み取りタイムアウト時間 */
    private int readTimeout = 1000 * 30;

    /** 非同期実行ステータス */
    private boolean async;

    /** コネクションをキープするかどうか */
    private boolean keepAlive;

    public RequestHelper() {
    }

    /**
     * @param connectTimeout コネクションタイムアウト時間
     * @param readTimeout 読み取りタイムアウト時間
     */
    public RequestHelper(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Send a {@link jp.alvono.android.store.conn.request.HttpRequest}<br>
     * 非同期リクエスト実行
     * 
     * @param params {@link HttpRequest}
     * @param listener {@link RequestListener}
     */
    public void execute(final HttpRequest params, final RequestListener listener) {
        // Cleared first so a thread still running from an earlier execute fails its worker == this
        // check.
        worker = null;
        // Closes any previous connection and clears cancelled, so a cancel aimed at an earlier
        // request does not stop this one.
        resetState();
        async = true;
        this.request = params;
        this.listener = listener;
        worker = new RequestThread();
        worker.start();
    }

    /**
     * Send a {@link jp.alvono.android.store.conn.request.HttpRequest}<br>
     * 同期リクエスト実行
     * 
     * @param params {@link HttpRequest}
     * @return レスポンス情報
     */
    protected ApiResult executeSync(final HttpRequest params) {
        resetState();
        async = false;
        // No listener in sync mode, and the notify methods also skip callbacks while async is
        // false.
        this.listener = null;
        this.request = params;
        // Runs on the caller's thread. A cancel from another thread before the connection opens
        // makes this return null.
        ApiResult result = sendRequest();
        return result;
    }

    /**
     * Cancel to access.
     */
    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            // onRequestCancel runs while the lock is held, before the connection is closed.
            notifyCancelled();
            closeConnection();
        }
    }

    /**
     * コネクションを終了
     */
    public void disconnect() {
        closeConnection();
    }

    /**
     * Initialize.Cancel an attempt to access and reset internal state.
     */
    private void resetState() {
        closeConnection();
        cancelled = false;
    }

    /**
     * Notify the Start to listener
     */
    private void notifyStart(final HttpRequest request) {
        if (request == null) {
            return;
        }

        log(request.toString());

        if (async) {
            if (listener != null) {
                listener.onRequestStart(request);
            }
        }
    }

    /**
     * Notify the Cancel to listener
     */
    private void notifyCancelled() {
        if (async) {
            if (listener != null && request != null) {
                listener.onRequestCancel(request);
                // Clearing request makes onRequestCancel fire at most once and makes a late
                // notifyResponse() drop the result.
                request = null;
            }
        }
    }

    /**
     * Notify the Response to listener
     * 
     * @param result
     */
    private void notifyResponse(final ApiResult result) {
        if (result == null) {
            return;
        }
        if (async) {
            if (listener == null || cancelled || request == null) {
                return;
            }
            listener.onResponse(request, result);
        }
    }

    /**
     * Close the connection for the internal request.
     */
    private void closeConnection() {
        synchronized (lock) {
            // Disconnect errors are only logged. connection is set to null either way, so repeated
            // closes do nothing.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.logWarningException("RequestHelper", e);
                }
                connection = null;
            }
        }
    }

    /**
     * Does nothing by default; subclasses can override it to receive request descriptions and
     * status-code lines.
     */
    protected void log(final String logString) {

    };

    /**
     * Access the server.
     * 
     * @return result
     */
    protected ApiResult sendRequest() {
        // Both execution paths reach performRequest through here, so a subclass can override this
        // to wrap or replace the default call with the current request.
        return performRequest(request);
    }

    /**
     * サーバー接続を行って応答を取得
     * 
     * @param requestObject サーバーアクセス用の情報を格納
     * @return レスポンス情報
     */
    protected ApiResult performRequest(final HttpRequest requestObject) {
        // Logs the request and, in async mode, reports the start before any network work begins.
        notifyStart(requestObject);

        // 応答のCookieを受け取るCookieManager
        // It is this request's own, not the process-wide default, so its store holds only the
        // cookies of this request's response.
        CookieManager cookieManager = new CookieManager();

        String cookieString = "";
        HttpURLConnection opened = null;

        try {
            URL requestUrl = new URL(requestObject.getUrl());
            // The subclass builds the Cookie header for the request URI, and the request's
            // openConnection receives it.
            cookieString = getCookieHeader(requestUrl.toURI());

            synchronized (lock) {
                // Checked under the same lock that cancel takes, so a cancel before this point
                // prevents opening. The null result is ignored by notifyResponse.
                if (cancelled) {
                    return (ApiResult) null;
                }
                connection = requestObject.openConnection(cookieString);
                // Local copy, because cancel or closeConnection may set connection to null from
                // another thread; the finally block disconnects through this copy.
                opened = connection;
                opened.setConnectTimeout(connectTimeout);
                opened.setReadTimeout(readTimeout);
            }

            // Checked after opening but before connecting. It returns ApiError(-5), and the
            // finally block still runs.
            if (!isNetworkAvailable()) {
                return new ApiError(-5);
            }
            try {
                // A SocketTimeoutException here returns ApiError(-2), the same code as the outer
                // ConnectTimeoutException path. A SocketTimeoutException raised later reaches the
                // outer catch and returns -1.
                opened.connect();
            } catch (SocketTimeoutException e) {
                Logger.logWarningException("RequestHelper", e);
                return new ApiError(-2);
            }

            // Cookieを保存
            URI responseUri = connection.getURL().toURI();
            // The response's cookies are passed on with the connection's current URL. An empty
            // store skips storeCookies().
            cookieManager.put(responseUri, connection.getHeaderFields());
            List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
            if (!cookies.isEmpty()) {
                storeCookies(responseUri, cookies);
            }

            // The status code is read only for logging. A first failure is retried once; a second
            // failure falls to the outer generic catch.
            int responseCode = 0;
            try {
                // responseCodeを取得
                responseCode = connection.getResponseCode();
            } catch (Exception e) {
                // responseCodeの取得、Exceptionの場合は1回リトライ
                responseCode = connection.getResponseCode();
            }
            log("http status code : " + responseCode);

            // Parsing belongs to the request's response factory, which reads the response from the
            // shared connection field.
            return requestObject.getResponseFactory().parse(requestObject, connection);

        } catch (SocketTimeoutException e) {
            Logger.logWarningException("RequestHelper", e);
            return new ApiError(-1);
        } catch (ConnectTimeoutException e) {
            Logger.logWarningException("RequestHelper", e);
            return new ApiError(-2);
        } catch (Exception e) {
            // Any other exception, including a failed retry of getResponseCode, becomes
            // ApiError(-99) carrying that exception.
            Logger.logWarningException("RequestHelper", e);
            return new ApiError(-99, e);
        } finally {
            // Runs on every exit, including the cancelled null return and the error returns; the
            // two exception types consumeEntity may throw are swallowed.
            if (requestObject != null) {
                try {
                    requestObject.consumeEntity();
                } catch (UnsupportedOperationException e) {
                    // この例外を無視して何もしない.
                } catch (IOException e) {
                    // この例外を無視して何もしない.
                }
            }
            // With keepAlive the connection is left open. enableKeepAlive has no reset, so it
            // applies to every later request on this helper.
            if (!keepAlive && opened != null) {
                opened.disconnect();
            }
        }
    }

    /**
     * コネクションを即時切断
     */
    public void disconnectNow() {
        // Unlike closeConnection, this takes no lock and leaves connection set.
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * コネクションキープフラグを有効化
     */
    public void enableKeepAlive() {
        keepAlive = true;
    }

    /**
     * リクエスト時に送るCookieヘッダの取得
     * 
     * @param uri リクエスト先のUri
     */
    protected abstract String getCookieHeader(final URI uri);

    /**
     * storing cookie.
     * 
     * @param uri リクエスト先のUri
     */
    protected abstract void storeCookies(final URI uri, final List<HttpCookie> cookies);

    /**
     * ネットワークの接続が可能になっているかの判断
     * 
     * @return boolean 可能 true 不可能 false
     */
    protected abstract boolean isNetworkAvailable();

    /**
     * {@link RequestHelper}用コールバック
     */
    public interface RequestListener {
        public void onRequestStart(HttpRequest request);

        public void onResponse(HttpRequest request, ApiResult response);

        public void onRequestCancel(HttpRequest request);
    }

    class RequestThread extends Thread {
        public RequestThread() {
        }

        @Override
        public void run() {
            ApiResult result = sendRequest();
            synchronized (lock) {
                // The result is delivered only when no cancel happened and no newer execute
                // replaced this thread. Checking under the lock keeps cancel and delivery from
                // interleaving.
                if (!cancelled && worker == this) {
                    notifyResponse(result);
                }
            }
        }
    }
}
