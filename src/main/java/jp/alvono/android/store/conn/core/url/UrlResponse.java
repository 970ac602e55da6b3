/*
 * Adapts an open HttpURLConnection into the Response type: the header map goes to the base class
 * at construction, and every other accessor reads live from the held connection. Reading the
 * status or the stream can start the network exchange, and disconnect releases it, so values
 * should be read before disconnecting.
 */
package jp.alvono.android.store.conn.core.url;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.Response;

/**
 * Urlレスポンス
 *
 */
public class UrlResponse extends Response {
	private HttpURLConnection connection;

	/**
	 * connectionからレスポンスを生成
	 *
	 * @param connection
	 */
	public UrlResponse(final HttpURLConnection connection) {
		// getHeaderFields makes the connection send the request and read the response headers if
		// that has not happened yet.
		super(connection.getHeaderFields());
		this.connection = connection;
	}

	public String getContentType() {
		return (connection.getContentType() != null) ? connection.getContentType() : null;
	}

	public int getStatusCode() {
		// An IOException while reading the status line is printed and reported as -1 rather than
		// thrown, so callers must treat -1 as a failure.
		try {
			return connection.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public InputStream getInputStream() throws IllegalStateException, IOException {
		// HttpURLConnection throws IOException here for error statuses, whose body is on the error
		// stream instead.
		return connection.getInputStream();
	}

	public long getContentLength() {
		// Gives -1 when the server sent no usable length, as with chunked responses.
		return connection.getContentLength();
	}

	public void disconnect() throws IOException {
		connection.disconnect();
	}

	public Map<String, List<String>> getHeaderFields() {
		return connection.getHeaderFields();
	}

	public HttpURLConnection getConnection() {
		return connection;
	}
}
