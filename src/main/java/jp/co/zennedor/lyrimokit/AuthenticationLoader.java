/*
 * Fetches an access token synchronously. authentication() POSTs to the authentication path on the
 * custom URL or the configured server, parses the XML reply into this loader's
 * AuthenticationResult and, on SUCCESS, stores the token in AppInfo. setAppInfo must be called
 * first, because getUrl and the parameter builders read appInfo. Of the LyrimoClient methods,
 * cancel and the listener accessors do nothing and execute() throws, so authentication() is the
 * only working entry point.
 */
package jp.co.zennedor.lyrimokit;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;

class AuthenticationLoader implements LyrimoClient, LyrimoRequest {
  private static final String LOG_TAG = "Lyrimo API";
  private AppInfo appInfo;
  /**
   * Filled by the parser from getParser and read by authentication() after parsing.
   */
  private AuthenticationResult result = new AuthenticationResult();
  /**
   * True while the parser is inside a HEAD element, which routes text to the result's head.
   */
  private boolean isHead = false;
  private LyrimoLyricsParam param;

  public AuthenticationLoader(LyrimoLyricsParam param) {
    super();
    this.param = param;
  }

  @Override
  public String getUrl() {
    // A custom URL in param takes precedence over the configured server. Either way the
    // authentication path is appended.
    if (param != null && param.getCustomUrl() != null) {
      return param.getCustomUrl() + appInfo.getString(R.string.API_URI_AUTHENTICATION);
    }
    return appInfo.getAccessServer() + appInfo.getString(R.string.API_URI_AUTHENTICATION);
  }

  @Override
  public Bundle getGetParams() {
    return HttpClient.getGetParamsBase(appInfo);
  }

  @Override
  public Bundle getPostParams() {
    return HttpClient.getPostParamsBase(appInfo);
  }

  @Override
  public Bundle getUserAgent() {
    return HttpClient.getUserAgent(appInfo, param);
  }

  @Override
  public void setAppInfo(AppInfo applicationContext) {
    appInfo = applicationContext;
  }

  @Override
  public RequestMethod getMethod() {
    return RequestMethod.POST;
  }

  HttpClient getHttpClient() throws MalformedURLException {
    // setup url with params
    URL url = new URL(getUrl() + HttpClient.bundle2UrlParams(getGetParams()));
    return new HttpClient(url, getMethod(), getUserAgent(), getPostParams());
  }

  @Override
  public void execute() {
    throw new IllegalAccessError();
  }

  public void authentication() throws LyrimoError {
    HttpResponse httpResponse = new HttpResponse();
    try {
      HttpClient httpClient = getHttpClient();
      httpClient.connect(httpResponse);
    } catch (MalformedURLException e) {
      throw new LyrimoError(e.getMessage(), e);
    }
    ResponseParser parser = getParser();
    try {
      parser.parse(httpResponse.getResponse());
    } catch (ResponseParseError e) {
      e.setHttpStatusCode(httpResponse.getHttpResponseCode());
      throw e;
    }
    // Reads from the result field directly, which is the same object the parser's getResult
    // returns.
    RestResult.Head.RestStatusCode statusCode = result.getHead().getStatusCode();
    LyrimoLog.i(LOG_TAG,
        String.format("Response: http status=%d, status-code=%d, " +
            "request-datetime=%s, request-token=%s",
            httpResponse.getHttpResponseCode(), statusCode.getStatusCode(),
            result.getHead().getRequestDatetime(),
            result.getHead().getRequestToken() != null ? "***" : null));
    switch (statusCode) {
      case SUCCESS:
        // The token goes into preferences, where AbstractLyrimoClient reads it when building its
        // request.
        appInfo.setAccessToken(result.getAccessToken());
        break;
      default:
        // A non-SUCCESS status becomes a LyrimoError with both codes, which propagates to the
        // caller of authentication().
        throw new LyrimoError(statusCode.getMessage(), httpResponse.getHttpResponseCode(),
            statusCode.getStatusCode());
    }
  }

  @Override
  public void cancel() {
  }

  @Override
  public LyrimoClientListener getLyrimoClientListener() {
    return null;
  }

  @Override
  public void setLyrimoClientListener(LyrimoClientListener listener) {
  }

  public ResponseParser getParser() {
    return new XmlResponseParser() {
      @Override
      protected boolean onStartTag(String tag) throws ResponseParseError {
        // Tag names are compared case-insensitively by upper-casing them.
        if ("HEAD".equals(tag.toUpperCase())) {
          isHead = true;
        }
        return false;
      }

      @Override
      protected boolean onText(String tag, String value) throws ResponseParseError {
        // Text inside HEAD is copied onto the head object; all other text is copied onto the
        // result itself.
        if (isHead) {
          copyProperty(result.getHead(), tag, value);
        } else {
          copyProperty(result, tag, value);
        }
        return false;
      }

      @Override
      protected boolean onEndTag(String tag) throws ResponseParseError {
        if ("HEAD".equals(tag.toUpperCase())) {
          isHead = false;
        }
        return false;
      }

      @Override
      public RestResult getResult() {
        return result;
      }
    };
  }
}
