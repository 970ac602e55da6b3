/*
 * Base for API requests that run on an AsyncTask. execute() wraps the caller's listener in an
 * internal one and starts a RequestTask. That task fetches an access token if none is stored,
 * sends the request built from the subclass's getUrl, getMethod and getParser, and turns the
 * parsed status into a result or a LyrimoError. onPostExecute hands either one to the internal
 * listener. When the server reports 401 with an access-token error, that listener clears the token
 * and runs the task once more. The retry flag is never reset, so each instance retries at most
 * once over all its execute() calls.
 */
package jp.co.zennedor.lyrimokit;

import android.os.AsyncTask;
import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;

abstract class AbstractLyrimoClient implements LyrimoRequest {
  private static final String LOG_TAG = "Lyrimo API";
  protected AppInfo appInfo;
  protected LyrimoLyricsParam param;
  private RequestTask task;
  /**
   * One-shot guard for the token-expiry retry in onError.
   */
  private boolean retry = false;
  /**
   * Caller's listener, set via setLyrimoClientListener. lyrimoClientListener below is the internal
   * wrapper built in execute().
   */
  private LyrimoClientListener listener;
  private LyrimoClientListener lyrimoClientListener;

  protected AbstractLyrimoClient(LyrimoLyricsParam param) {
    this.param = param;
  }

  @Override
  public void execute() {
    lyrimoClientListener = new LyrimoClientListener() {
      @Override
      public void onCancelled() {
        if (listener != null) {
          listener.onCancelled();
        }
      }

      @Override
      public void onCompleted(Object values) {
        if (listener != null) {
          listener.onCompleted(values);
        }
      }

      @Override
      public void onError(LyrimoError e) {
        // Retries only when both the HTTP status and the API status signal an access-token error
        // and no retry has happened yet.
        if (e.getHttpStatusCode() == 401 &&
            e.getResultStatusCode() == RestResult.Head.RestStatusCode.ACCESS_TOKEN_ERROR.getStatusCode() &&
            !retry) {
          retry = true;
          // Storing an empty token makes the isEmpty check in doInBackground true, so the retried
          // task authenticates again before resending.
          appInfo.setAccessToken("");
          executeTask();
        } else
        if (listener != null) {
          listener.onError(e);
        }
      }
    };
    executeTask();
  }

  /**
   * A new RequestTask is needed for every run because an AsyncTask instance can be executed only
   * once.
   */
  private void executeTask() {
    task = new RequestTask();
    task.execute();
  }

  @Override
  public void cancel() {
    // Cancels any running task with interruption allowed. The caller's listener is told of the
    // cancellation whether or not a task existed.
    if (task != null) {
      task.cancel(true);
    }
    if (listener != null) {
      listener.onCancelled();
    }
    task = null;
  }

  @Override
  public LyrimoClientListener getLyrimoClientListener() {
    return lyrimoClientListener;
  }

  @Override
  public void setLyrimoClientListener(LyrimoClientListener listener) {
    this.listener = listener;
  }

  @Override
  public void setAppInfo(AppInfo appInfo) {
    this.appInfo = appInfo;
  }

  URL getConnectURL() throws MalformedURLException {
    // The query string includes the access token, so this has to be built after any authentication
    // in doInBackground.
    return new URL(getUrl() + HttpClient.bundle2UrlParams(getGetParams()));
  }

  abstract ResponseParser getParser();

  @Override
  public Bundle getGetParams() {
    Bundle b = HttpClient.getGetParamsBase(appInfo);
    // Reads the token at call time, so a token just stored by AuthenticationLoader is included.
    b.putString("access-token", appInfo.getAccessToken());
    return b;
  }

  @Override
  public Bundle getPostParams() {
    return HttpClient.getPostParamsBase(appInfo);
  }

  @Override
  public Bundle getUserAgent() {
    return HttpClient.getUserAgent(appInfo, param);
  }

  /**
   * Fields are written in doInBackground on a worker thread and read in onPostExecute on the main
   * thread.
   */
  private class RequestTask extends AsyncTask<Void, Void, Void> {
    private RestResult restResult;
    private LyrimoError lyrimoError;
    @Override
    protected Void doInBackground(Void... params) {
      // Clears the previous outcome, so onPostExecute reports only this run.
      restResult = null;
      lyrimoError = null;
      try {
        // Authenticates on the same worker thread. A failure throws LyrimoError, which skips the
        // request and is reported through onError.
        if (StringUtils.isEmpty(appInfo.getAccessToken())) {
          AuthenticationLoader loader = new AuthenticationLoader(param);
          loader.setAppInfo(appInfo);
          loader.authentication();
        }
        HttpResponse httpResponse = new HttpResponse();
        try {
          HttpClient httpClient = new HttpClient(
              getConnectURL(), getMethod(), getUserAgent(), getPostParams());
          httpClient.connect(httpResponse);
        } catch (MalformedURLException e) {
          throw new LyrimoError(e.getMessage(), e);
        }
        // A response with this HTTP status becomes an error right away, without its body being
        // parsed.
        if (httpResponse.getHttpResponseCode() == LyrimoError.RESOURCE_NOT_FOUND_ERROR) {
          throw new LyrimoError(RestResult.Head.RestStatusCode.RESOURCE_NOT_FOUND_ERROR.getMessage(),
              httpResponse.getHttpResponseCode(),
              RestResult.Head.RestStatusCode.RESOURCE_NOT_FOUND_ERROR.getStatusCode());
        }
        ResponseParser parser = getParser();
        try {
          parser.parse(httpResponse.getResponse());
        } catch (ResponseParseError e) {
          // Attaches the HTTP status to the parse error before rethrowing, so the listener can see
          // it.
          e.setHttpStatusCode(httpResponse.getHttpResponseCode());
          throw e;
        }
        RestResult res = parser.getResult();
        RestResult.Head.RestStatusCode statusCode = res.getHead().getStatusCode();
        LyrimoLog.i(LOG_TAG,
            String.format("Response: http status=%d, status-code=%d, " +
                "request-datetime=%s, request-token=%s",
                httpResponse.getHttpResponseCode(), statusCode.getStatusCode(),
                res.getHead().getRequestDatetime(),
                res.getHead().getRequestToken() != null ? "***" : null));
        switch (statusCode) {
          case SUCCESS: {
            // A token returned with a successful reply replaces the stored one for later requests.
            if (res.getHead().getRequestToken() != null) {
              appInfo.setAccessToken(res.getHead().getRequestToken());
            }
            setRestResult(res);
          }
          break;
          default:
            // Any status other than SUCCESS becomes a LyrimoError carrying both the HTTP and API
            // codes, which the retry check in onError inspects.
            throw new LyrimoError(statusCode.getMessage(), httpResponse.getHttpResponseCode(),
                statusCode.getStatusCode());
        }
      } catch (LyrimoError e) {
        setException(e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void v) {
      // Reports success only when no LyrimoError was recorded; restResult is passed as set in the
      // SUCCESS branch.
      if (lyrimoError == null) {
        lyrimoClientListener.onCompleted(restResult);
      } else {
        lyrimoClientListener.onError(lyrimoError);
      }
    }

    private void setRestResult(RestResult result) {
      restResult = result;
    }

    private void setException(LyrimoError e) {
      lyrimoError = e;
    }
  }

}
