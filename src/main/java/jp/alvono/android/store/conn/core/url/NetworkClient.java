/*
 * Supplies the Android-specific hooks that RequestHelper declares: a connectivity check through
 * the system ConnectivityManager, and cookie reading and saving routed through CookieHelper with
 * the held Context. The public execute method passes a request straight to the inherited
 * synchronous path.
 */
package jp.alvono.android.store.conn.core.url;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import jp.alvono.android.store.conn.core.CookieHelper;
import jp.alvono.android.store.conn.core.RequestHelper;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiResult;

/**
 * ネットワーククライアント
 *
 */
public class NetworkClient extends RequestHelper {
	/**
	 * Kept for the life of the client and used both for the system service lookup and as the
	 * cookie store handle.
	 */
	private Context context;

	/**
	 * クライアントを生成
	 *
	 * @param context
	 */
	public NetworkClient(final Context context) {
		super(600000, 600000);
		this.context = context;
	}

	@Override
	protected boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when there is no default network, so both a missing
		// network and one that is not yet connected count as unavailable.
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		return false;
	}

	@Override
	protected void storeCookies(final URI uri, final List<HttpCookie> cookies) {
		// CookieHelper works with android.net.Uri, so the java.net.URI is converted through its
		// string form before syncing.
		CookieHelper.syncCookies(context, Uri.parse(uri.toString()), cookies);
	}

	@Override
	protected String getCookieHeader(final URI uri) {
		return CookieHelper.getCookie(context, Uri.parse(uri.toString()));
	}

	/**
	 * 同期
	 *
	 * @param context
	 * @param request
	 * @return Api結果
	 */
	public ApiResult execute(final Context context, final HttpRequest request) {
		// Runs the request on the calling thread through the inherited executeSync and returns its
		// result unchanged.
		return executeSync(request);
	}
}
