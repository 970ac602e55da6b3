/*
 * Builds and opens an HttpURLConnection for one call, gathering headers, form params, a raw body
 * or multipart parts in lazily created fields. openConnection dispatches on the method string:
 * POST writes a payload into the request body, while DELETE and GET append params to the URL
 * query. Subclasses supply the URL and the ResponseParser used afterwards. The multipart entity is
 * shared by consumeEntity and toString under a private lock; the other fields are not guarded.
 */
package jp.alvono.android.store.conn.request;

import android.net.Uri;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.result.ResponseParser;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public abstract class HttpRequest {

	/**
	 * Compared case-insensitively in openConnection; anything other than DELETE or POST ends up as
	 * GET.
	 */
	protected String method;
	/**
	 * Charset name used only by encodeParams for URLEncoder.
	 */
	protected String encoding;
	/** リクエストボディ */
	protected String body;
	/** ヘッダ */
	protected HashMap<String, String> headers;
	/** パラメータ */
	protected HashMap<String, String> params;
	/**
	 * Guards multipartEntity between consumeEntity and toString so one cannot see it cleared
	 * halfway.
	 */
	private Object lock = new Object();
	/** リクエスト用マルチパートフォームボディ */
	protected MultipartEntity multipartEntity;

	private static final String METHOD_POST = "POST";

	/**
	 * Taken from the application when each request is built; the open methods fetch the
	 * application's manager again rather than reading this field.
	 */
	public CookieManager cookieManager = RecoApplication.getInstance().getCookieManager();

	protected HttpRequest(final String method, final String encoding) {
		this.method = method;
		this.encoding = encoding;
	}

	protected HttpRequest() {
		// Default is POST, with "UTF-8" as the charset name passed to URLEncoder when form
		// parameters are encoded.
		this(METHOD_POST, "UTF-8");
	}

	/**
	 * パラメータを追加（値がnullの場合は追加しない）
	 *
	 * @param key
	 * @param value
	 */
	protected void addParam(final String key, final String value) {
		// The map is created even when the value is null, so params becomes non-null and then
		// selects the form branch in openPostConnection.
		if (params == null) {
			params = new HashMap<String, String>();
		}
		if (value != null)
			params.put(key, value);
	}

	protected void addFilePart(final String key, final File file) {
		// As with addParam, the entity exists after the first call even if the file is null.
		if (multipartEntity == null)
			multipartEntity = new MultipartEntity();
		if (file != null)
			multipartEntity.addPart(key, new FileBody(file));
	}

	/**
	 * StringBody can throw UnsupportedEncodingException, which is passed on to the caller.
	 */
	protected void addStringPart(final String name, final String value) throws UnsupportedEncodingException {
		if (multipartEntity == null)
			multipartEntity = new MultipartEntity();
		if (value != null)
			multipartEntity.addPart(name, new StringBody(value));
	}

	protected void setBody(final String body) {
		this.body = body;
	}

	/**
	 * Releases the multipart content and clears the field, so a later POST from this object no
	 * longer sends the parts.
	 */
	public void consumeEntity() throws UnsupportedOperationException, IOException {
		synchronized (lock) {
			if (multipartEntity != null) {
				multipartEntity.consumeContent();
				multipartEntity = null;
			}
		}
	}

	/**
	 * ヘッダを追加（値がnullの場合は追加しない）
	 *
	 * @param key
	 * @param value
	 */
	protected void addHeader(final String key, final String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		if (value != null) {
			headers.put(key, value);
		}
	}

	/**
	 * Matching is exact and case-sensitive; the iterator's remove is used so the key set can be
	 * changed while walking it.
	 */
	protected void removeHeader(final String key) {
		if (headers == null || key == null)
			return;
		final Iterator<String> it = headers.keySet().iterator();
		while (it.hasNext()) {
			if (key.equals(it.next()))
				it.remove();
		}
	}

	/**
	 * POSTリクエスト用の接続を開き、ボディを書き込む
	 *
	 * @param cookie
	 * @return 接続
	 *
	 * @throws URISyntaxException
	 * @throws UnsupportedEncodingException
	 */
	private HttpURLConnection openPostConnection(final String cookie) throws UnsupportedEncodingException,
			URISyntaxException, IOException {
		DataOutputStream writer = null;
		HttpURLConnection conn = null;
		OutputStream out = null;
		// URI.create throws IllegalArgumentException for a malformed URL string, before any
		// connection is opened.
		final URI aUri = URI.create(getUrl());
		final URL url = aUri.toURL();
		final String urlStr = url.toString();
		final DeviceInfo.DeviceParams deviceParams = DeviceInfo.getInstance().getParams();
		// Installs the application's cookie manager as the process-wide default handler, affecting
		// every URLConnection opened afterwards, not just this one.
		CookieHandler.setDefault(RecoApplication.getInstance().getCookieManager());
		try {
			final URL uurl = new URL(urlStr);
			if (uurl.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection) uurl.openConnection();
			} else {
				conn = (HttpURLConnection) uurl.openConnection();
			}
			// Both timeouts are in milliseconds, so connecting and each read wait at most 30
			// seconds.
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setRequestMethod("POST");
			conn.addRequestProperty("User-Agent", deviceParams.getUserAgent());
			if (headers != null) {
				final Set<String> keys = headers.keySet();
				for (final String key : keys) {
					// setRequestProperty replaces earlier values, so a caller header named
					// User-Agent overrides the one added above.
					conn.setRequestProperty(key, headers.get(key));
				}
			}
			// An empty cookie string sets no header.
			if (cookie != null && cookie.length() != 0) {
				conn.setRequestProperty("Cookie", cookie);
			}

			// Payload priority is body, then params, then multipart; only the first present kind
			// is sized and sent.
			int size = 0;
			if (!TextUtils.isEmpty(body)) {
				conn.addRequestProperty("Content-type", "text/xml; charset=utf-8");
				conn.setRequestProperty("Accept", "application/xml");
				// getBytes uses the platform default charset, so size counts encoded bytes, not
				// characters.
				size += body.getBytes().length;
			} else if (params != null) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				final String formIndex = encodeParams(params);
				size += formIndex.getBytes().length;
			} else if (multipartEntity != null) {
				size += multipartEntity.getContentLength();
				conn.addRequestProperty(multipartEntity.getContentType().getName(),
						multipartEntity.getContentType().getValue());
			}
			// The declared length is 0 when no payload kind is present.
			conn.addRequestProperty("Content-length", size + "");
			conn.setDoOutput(true);
			// 0 selects the connection's default chunk length, so the body is streamed in chunks
			// rather than buffered.
			conn.setChunkedStreamingMode(0);
			conn.setDoInput(true);
			if (body != null) {
				if (out == null) {
					out = conn.getOutputStream();
				}
				out.write(body.getBytes());
				out.flush();
			} else if (params != null) {
				// The form string is encoded again here; with unchanged params the HashMap yields
				// the same order and the same string.
				final String formIndex = encodeParams(params);
				if (out == null) {
					out = conn.getOutputStream();
				}
				writer = new DataOutputStream(out);
				writer.writeBytes(formIndex);
			} else if (multipartEntity != null) {
				if (out == null) {
					out = conn.getOutputStream();
				}
				multipartEntity.writeTo(out);
			}

			// The DataOutputStream wraps out, so it is flushed and closed first, and closing out
			// afterwards finishes the request body.
			if (writer != null) {
				writer.flush();
				writer.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (final IOException e) {
			// On an I/O failure the connection is released and the error is passed on, so a
			// timeout keeps its own error code.
			e.printStackTrace();
			if (conn != null) {
				conn.disconnect();
			}
			throw e;
		}
		// The request body has been written but no response is read yet; reading the status or
		// stream completes the exchange.
		return conn;
	}

	/**
	 * Joins pairs with & in HashMap iteration order, and URLEncoder turns spaces into plus signs,
	 * so {q: "a b"} gives "q=a+b". If the charset is unknown, the pair is printed and left out.
	 */
	private String encodeParams(final HashMap<String, String> params) {
		final StringBuilder encodedParams = new StringBuilder();
		boolean firstParam = true;
		for (final String key : params.keySet()) {
			if (firstParam) {
				firstParam = false;
			} else {
				encodedParams.append("&");
			}
			try {
				encodedParams.append(URLEncoder.encode(key, encoding)).append("=")
						.append(URLEncoder.encode(params.get(key), encoding));

			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return encodedParams.toString();
	}

	/**
	 * Params go into the query string; an IOException is only printed, so the result can be null
	 * when opening failed.
	 */
	private HttpURLConnection openDeleteConnection(final String cookie) {
		HttpURLConnection conn = null;
		final Uri.Builder builder = Uri.parse(getUrl()).buildUpon();
		if (params != null) {
			for (final String key : params.keySet()) {
				builder.appendQueryParameter(key, params.get(key));
			}
		}
		final DeviceInfo.DeviceParams deviceParams = DeviceInfo.getInstance().getParams();
		try {
			final URL uurl = new URL(builder.toString());
			if (uurl.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection) uurl.openConnection();
			} else {
				conn = (HttpURLConnection) uurl.openConnection();
			}
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setRequestMethod("DELETE");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.addRequestProperty("User-Agent", deviceParams.getUserAgent());
			if (headers != null) {
				final Set<String> keys = headers.keySet();
				for (final String key : keys) {
					conn.setRequestProperty(key, headers.get(key));
				}
			}
			if (cookie != null && cookie.length() != 0) {
				conn.setRequestProperty("Cookie", cookie);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Like the DELETE path but also installs the default cookie handler; URL and I/O errors are
	 * printed, not thrown, and conn may come back null.
	 */
	private HttpURLConnection openGetConnection(final String cookie) throws UnsupportedEncodingException,
			URISyntaxException, MalformedURLException {
		HttpURLConnection conn = null;
		final Uri.Builder builder = Uri.parse(getUrl()).buildUpon();
		final DeviceInfo.DeviceParams deviceParams = DeviceInfo.getInstance().getParams();
		if (params != null) {
			for (final String key : params.keySet()) {
				builder.appendQueryParameter(key, params.get(key));
			}
		}
		CookieHandler.setDefault(RecoApplication.getInstance().getCookieManager());
		try {
			final URL uurl = new URL(builder.toString());
			if (uurl.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection) uurl.openConnection();
			} else {
				conn = (HttpURLConnection) uurl.openConnection();
			}
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.addRequestProperty("User-Agent", deviceParams.getUserAgent());
			if (headers != null) {
				final Set<String> keys = headers.keySet();
				for (final String key : keys) {
					conn.setRequestProperty(key, headers.get(key));
				}
			}
			if (cookie != null && cookie.length() != 0) {
				conn.setRequestProperty("Cookie", cookie);
			}
		} catch (final MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * equalsIgnoreCase returns false for null, so a null method opens a GET.
	 */
	public HttpURLConnection openConnection(final String cookie) throws UnsupportedEncodingException,
			IOException, URISyntaxException {
		if ("DELETE".equalsIgnoreCase(method)) {
			return openDeleteConnection(cookie);
		} else if (METHOD_POST.equalsIgnoreCase(method)) {
			return openPostConnection(cookie);
		}
		return openGetConnection(cookie);
	}

	public abstract String getUrl();

	public abstract ResponseParser getResponseFactory();

	/**
	 * Produces a boxed multi-line dump of the method, URL, encoding, headers, params and multipart
	 * entity for logging.
	 */
	@Override
	public String toString() {
		final StringBuilder buff = new StringBuilder();
		buff.append("+--<").append(getClass().getSimpleName()).append(">---").append("\n");
		buff.append("| ").append("METHOD  :").append(method).append("\n");
		buff.append("| ").append("HTTP URL:").append(getUrl()).append("\n");
		buff.append("| ").append("Encoding:").append(encoding).append("\n");
		Set<String> keys;
		if (headers != null) {
			buff.append("|---Headers").append("\n");
			keys = headers.keySet();
			for (final String key : keys) {
				buff.append("| ").append(key + "=" + headers.get(key)).append("\n");
			}
		}
		if (params != null) {
			buff.append("|---Params").append("\n");
			keys = params.keySet();
			for (final String key : keys) {
				buff.append("| ").append(key + "=" + params.get(key)).append("\n");
			}
		}
		// Read under the lock so a concurrent consumeEntity cannot clear the entity between the
		// null check and its use.
		synchronized (lock) {
			if (multipartEntity != null) {
				buff.append("|---MultipartEntity").append("\n");
				buff.append("| ").append(multipartEntity).append("\n");
			}
		}
		buff.append("+-------------------");
		return buff.toString();
	}
}
