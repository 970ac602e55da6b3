/*
 * Replaces Thumbnail's image download for URIs that begin with either of the two appfront2
 * authority strings from resources. For those, it builds the URL (possibly adding a test query
 * parameter), opens its own HTTP or HTTPS connection, adds device and account headers, unwraps
 * gzip when the server reports it, and decodes the stream. Other URIs go to the inherited
 * download. Any exception is logged and gives a null bitmap, and the connection and streams are
 * released in finally.
 */
package jp.alvono.android.store.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;

/**
 * 画像縮小化対象の非同期画像がＣＭＳの場合
 */
public class ReducedSizeImageLoader extends Thumbnail {

	/** コンテキストを保持する */
	private Context context;

	public ReducedSizeImageLoader(Context context, Bitmap bitmap) {
		super(bitmap);
		this.context = context;
	}

	@Override
	protected Bitmap downloadBitmap(Uri params) {
		// Declared outside the try so that the finally block can disconnect and close whatever was
		// opened.
		HttpURLConnection connLow = null;
		InputStream input = null;
		InputStream xnInput = null;
		android.graphics.Bitmap bitmap = null;
		URL url = null;
		try {
			String authority = null;
			String authorityNoSecure = null;

			authority = context.getString(R.string.server_appfront2_authority);
			authorityNoSecure = context
					.getString(R.string.server_appfront2_authority_nosecure);
			// A plain prefix match on the full URI string; either authority variant sends the
			// request through this custom path.
			if (params.toString().startsWith(authority)
					|| params.toString().startsWith(authorityNoSecure)) {
				String url_nosecure = params.toString();
				String urlStr = buildUrl(context, url_nosecure);
				url = null;
				try {
					url = new URL(urlStr);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				try {
					if (url.getProtocol().toLowerCase().equals("https")) {
						connLow = (HttpsURLConnection) url.openConnection();
					} else {
						connLow = (HttpURLConnection) url.openConnection();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Headers must be added before getInputStream, because that call sends the
				// request.
				applyRequestHeaders(connLow);
				input = connLow.getInputStream();
				String encoding = connLow.getContentEncoding();
				// Because Accept-Encoding is set by hand in applyRequestHeaders, the body is
				// decompressed here only when the response's Content-Encoding mentions gzip.
				if (!TextUtils.isEmpty(encoding) && encoding.contains("gzip")) {
					xnInput = new SkippingInputStream(
							new GZIPInputStream(input));
				} else {
					xnInput = new SkippingInputStream(input);
				}
				bitmap = decodeStream(xnInput);			
			} else {
				// Any other host is handled by Thumbnail's own download.
				bitmap = super.downloadBitmap(params);
			}
		} catch (Exception e) {
			Logger.logWarning("CmsReducedSizeImageLoader", "Load image failed." + params);
			Logger.logWarningException("CmsReducedSizeImageLoader", e);
			return null;
		} finally {
			// Disconnects first, then closes the wrapping stream before the raw one; IOException
			// from closing is ignored.
			if (connLow != null)
				connLow.disconnect();
			try {
				if (xnInput != null) {
					xnInput.close();
					xnInput = null;
				}
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (IOException e) {
				// なにもしない。
			}
		}

		return bitmap;
	}

	/**
	 * Returns the URL unchanged unless this is a develop build pointing at the develop or stage
	 * server and a t parameter is stored. In that case it appends t with "00" added, so a stored
	 * "12" gives "...?t=1200".
	 */
	private String buildUrl(Context context, String urlStr) {
	    Uri uri = Uri.parse(urlStr);
	    Uri.Builder builder = uri.buildUpon();

	    if (BuildType.isDevelop() && (PreferenceStore.isDevelopServer(this.context) || PreferenceStore.isStageServer(this.context))) {
	        String param = PreferenceStore.getTParameter(context);
	        if (!TextUtils.isEmpty(param)) {
	            builder.appendQueryParameter("t", param + "00");
	          }
	    }
	    return builder.build().toString();
	}

	private void applyRequestHeaders(URLConnection conn) {
		String userAgent;
		String registrationId;

		Context context = this.context;
		// Without a context no headers are added and the request goes out bare.
		if (null == context) {
			return;
		}

		DeviceInfo.DeviceParams params = DeviceInfo.getInstance().getParams();

		// HTTP通信時の基本情報を設定
		conn.addRequestProperty("Accept-Encoding", "gzip");
		conn.addRequestProperty("X-Reco-Service", "rcmgplus");
		conn.addRequestProperty("X-Reco-Device-Id", params.getImei(context));
		conn.addRequestProperty("X-Reco-Device-Name", params.getDeviceId(context));
		conn.addRequestProperty("X-Reco-Os-Version", params.getOsVersion(context));
		conn.addRequestProperty("X-Reco-Ap-Version", params.getAppVersion());

		userAgent = params.getUserAgent();
		Logger.logDebug("CmsReducedSizeImageLoader", "Original userAgent = " + userAgent);
		// When a switcher device id is stored, the real model name in the user agent is replaced
		// by params.getDeviceId, and the OS version is treated the same way below; String.replace
		// swaps every occurrence.
		if (!TextUtils.isEmpty(PreferenceStore.getSwitcherDeviceId(this.context))) {
			userAgent = userAgent.replace(Build.MODEL, params.getDeviceId(this.context));
		}

		if (!TextUtils.isEmpty(PreferenceStore
				.getSwitcherDeviceOsVersion(this.context))) {
			userAgent = userAgent.replace(Build.VERSION.RELEASE,
					params.getOsVersion(this.context));
		}
		Logger.logDebug("CmsReducedSizeImageLoader", "Final userAgent = " + userAgent);
		conn.addRequestProperty("User-Agent", userAgent);

		// The access token and registration id headers are sent only when a non-empty value is
		// stored.
		String ezwebToken = PreferenceStore.getAppFront2Token(context);
		if (!TextUtils.isEmpty(ezwebToken)) {
			conn.addRequestProperty("X-Reco-Access-Token", ezwebToken);
		}

		registrationId = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("key_alvono_member_registration_id",
						null);
		if (!TextUtils.isEmpty(registrationId)) {
			conn.addRequestProperty("X-Reco-Alvono-Id", registrationId);
		}
	}
	
	/**
	 * Releases only the context reference.
	 */
	@Override
	public void clearCache() {	
		// コンテキスト解放
		context = null;
	}
}
