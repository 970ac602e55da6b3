/*
 * Sends one HTTP request and records its progress, status code and body text in a caller-supplied
 * HttpResponse. connect() opens the connection, sets timeouts and headers, and writes a
 * URL-encoded form body for output methods. It then reads the whole success or error stream as
 * UTF-8, moving the status through CONNECT, POST_REQUEST (output methods only), RESPONSE and
 * DISCONNECT. Other I/O failures become a LyrimoError whose two status codes are both 99. Static
 * helpers build the form parameters and header bundles from AppInfo and LyrimoLyricsParam.
 */
package jp.co.zennedor.lyrimokit;

import android.os.Build;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

class HttpClient {
	
	
	private final static String LOG_TAG = "Lyrimo Http Client";

	static enum Status {
		IDLE,
		CONNECT,
		POST_REQUEST,
		RESPONSE,
		DISCONNECT
	}
	
	
	private final static Config config = new Config();

	/**
	 * Fixed settings for every request: 30 second connect and read timeouts, UTF-8 for body and
	 * parameters, a read buffer of 8192 chars, and caching turned off for output requests.
	 */
	private static class Config {
		final boolean useCacheIsEnabled = false;
		final boolean defaultUseCacheIsEnabled = false;
		final int connectTimeout = 30000;
		final int readTimeout = 30000;
		final String encode = "UTF-8";
		final int bufSize = 8192;
	}
	

	private URL connectUrl;
	private RequestMethod method;
	private Bundle requestHeader;
	private Bundle postParams;
	/**
	 * Kept as fields so the finally block in connect can close whichever of them was opened on any
	 * exit path.
	 */
	private BufferedReader reader;
	private BufferedWriter writer;
	
	public HttpClient(URL url, RequestMethod method, Bundle requestHeader) {
		this(url, method, requestHeader, null);
	}

	public HttpClient(URL url,RequestMethod  method, Bundle requestHeader, Bundle postParams) {
		this.connectUrl = url;
		this.method = method;
		this.requestHeader = requestHeader;
		this.postParams = postParams;
	}
	
    /**
     * The result must not be null, and requestHeader must not be null because its keys are
     * iterated directly. A null postParams only gives an empty form body.
     */
    public void connect(HttpResponse result) throws LyrimoError {
    	
    	HttpURLConnection urlConnection = null;
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try {
			urlConnection = (HttpURLConnection) openConnection();
			try {
				result.setStatus(Status.CONNECT);
				urlConnection.setRequestMethod(method.name());
				urlConnection.setConnectTimeout(config.connectTimeout);
				urlConnection.setReadTimeout(config.readTimeout);
				for (String key :requestHeader.keySet()) {
					urlConnection.setRequestProperty(key, requestHeader.getString(key));
				}
				// Output methods send form-encoded data; chunk length 0 asks HttpURLConnection for
				// its default chunk size, so the body length need not be known beforehand.
				if (method.isOutput()) {
					urlConnection.setRequestProperty(
							"Content-Type", "application/x-www-form-urlencoded");
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(config.useCacheIsEnabled);
					urlConnection.setDefaultUseCaches(config.defaultUseCacheIsEnabled);
					urlConnection.setChunkedStreamingMode(0);
				}
				disableConnectionReuseIfNecessary();
				if (method.isOutput()) {
					result.setStatus(Status.POST_REQUEST);
					// Produces "" when postParams is null or empty, so an empty body is still
					// written.
					String postData = bundle2UrlParams(postParams);
					OutputStream os = urlConnection.getOutputStream();
					OutputStreamWriter osw = new OutputStreamWriter(os, config.encode);
					writer = new BufferedWriter(osw);
					writer.write(postData);
					writer.flush();
					// Logs the character count, which differs from the byte count once UTF-8
					// encodes non-ASCII characters.
					LyrimoLog.i(LOG_TAG, "POST DATA length:" + postData.length());
				} 
				// Has no effect if getOutputStream already opened the connection.
				urlConnection.connect();
				int code = urlConnection.getResponseCode();
				result.setStatus(Status.RESPONSE);
				result.setHttpResponseCode(code);
				// Any code other than 200 reads the error stream instead, which may be null; the
				// body is then stored as "".
				if (code == HttpURLConnection.HTTP_OK) {
					is = urlConnection.getInputStream();
				} else {
					is = urlConnection.getErrorStream();
				}
				if (is != null) {
					InputStreamReader isr = new InputStreamReader(is, config.encode);
					reader = new BufferedReader(isr);
					// The body is read in chunks, so line terminators are kept as sent.
					char[] buf = new char[config.bufSize];
					int n;
					while ((n = reader.read(buf)) != -1) {
						sb.append(buf, 0, n);
					}
				}
				result.setResponse(sb.toString());
			} catch (FileNotFoundException e) {
				// Recovers from a FileNotFoundException raised during the exchange by reading the
				// status code and error stream anyway. If there is no error stream, the response
				// text is left as it was.
				if (urlConnection != null) {
					try {
						int code = urlConnection.getResponseCode();
						result.setStatus(Status.RESPONSE);
						result.setHttpResponseCode(code);
						is = urlConnection.getErrorStream();
						if (is != null) {
							sb = new StringBuilder();
							InputStreamReader isr = new InputStreamReader(is, config.encode);
							reader = new BufferedReader(isr);
							char[] buf = new char[config.bufSize];
							int n;
							while ((n = reader.read(buf)) != -1) {
								sb.append(buf, 0, n);
							}
							result.setResponse(sb.toString());
						}
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException ignored) { }
						}
					}
				}
			} catch (IOException e) {
				// Both status fields are set to 99, so callers cannot read the real HTTP code from
				// this error. Status is not advanced to DISCONNECT.
				throw new LyrimoError(e.getMessage(), e, LyrimoError.UNKOWN_ERROR, LyrimoError.UNKOWN_ERROR);
			}
		} catch (FileNotFoundException e) {
			// no connection was opened, so there is no response to read
		} catch (IOException e) {
			// Catches openConnection failures and IOExceptions raised while reading the error
			// stream in the recovery block above.
			throw new LyrimoError(e.getMessage(), e, LyrimoError.UNKOWN_ERROR, LyrimoError.UNKOWN_ERROR);
		} finally {
			// Runs on every path, including when a LyrimoError is thrown, so streams and the
			// connection are released.
			StringUtils.closeReader(reader);
			StringUtils.closeWriter(writer);
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// Reached only when no LyrimoError was thrown.
		result.setStatus(Status.DISCONNECT);
		
    }
    
    
    URLConnection openConnection() throws IOException {
    	// Logs only the path and query of the URL, not the host.
    	LyrimoLog.i(LOG_TAG, "Connect To:" + connectUrl.getFile());
    	return connectUrl.openConnection();
    }
    
    /**
     * The property is process-wide, so on API 7 and below it also affects later connections made
     * elsewhere in the app.
     */
    private void disableConnectionReuseIfNecessary() {
        // Work around pre-Froyo bugs in HTTP connection reuse.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            System.setProperty("http.keepAlive", "false");
        }
    }


    
	/**
	 * Joins the pairs in keySet iteration order, form-encoding each key and value. For example,
	 * {a:"x y", b:null} becomes "a=x+y&b=".
	 */
	static String bundle2UrlParams(Bundle params) {
		if (params == null || params.isEmpty()) return "";
		StringBuilder url = new StringBuilder();
		for(String key:params.keySet()) {
			String value = params.getString(key);
			if (url.length() > 0) {
				url.append("&");
			}
			url.append(encode(key)).append("=").append(encode(value));
		}
		return url.toString();
	}
	/**
	 * Uses form encoding, so a space becomes '+'. Null returns "".
	 */
	static String encode(String value) {
		if (value == null) return "";
		try {
			return URLEncoder.encode(value, config.encode);
		} catch (UnsupportedEncodingException ignored) { }
		return "";
	}
	/**
	 * A null AppInfo gives an empty bundle with no user id.
	 */
	static Bundle getGetParamsBase(AppInfo ai) {
		Bundle bundle = new Bundle();
		if (ai != null) {
			bundle.putString("user-id", ai.getUUID());
		}
		return bundle;
	}
	
	static Bundle getPostParamsBase(AppInfo ai) {
		Bundle bundle = new Bundle();
		if (ai != null) {
			bundle.putString("service-key", ai.getServiceKey());
		}
		return bundle;
	}

	/**
	 * Builds the custom x- request headers. Client name and version default to "" when param is
	 * null or the value is empty, so both headers are always present.
	 */
	static Bundle getUserAgent(AppInfo ai,LyrimoLyricsParam param) {
		Bundle bundle = new Bundle();
		bundle.putString("x-os", "Android");
		bundle.putString("x-os-version", Build.VERSION.RELEASE);
		if (ai != null) {
			bundle.putString("x-career", ai.getCarrierName());
		}
		String clientName = "";
		String clientAppVersion = "";
		if (param != null) {
			if (!StringUtils.isEmpty(param.getClientName())) clientName = param.getClientName();
			if (!StringUtils.isEmpty(param.getClientAppVersion())) clientAppVersion = param.getClientAppVersion();
		}
		bundle.putString("x-client", clientName);
		bundle.putString("x-client-version", clientAppVersion);
		return bundle;
	}
}
