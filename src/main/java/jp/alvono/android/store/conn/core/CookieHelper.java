/*
 * Bridges cookies between the app's HTTP code and the WebView cookie store. getCookie reads the
 * cookie string that the WebView CookieManager holds for a URI's host. syncCookies copies the
 * first cookie whose domain equals that host into the same store and flushes it right away. Both
 * methods first make sure a CookieSyncManager exists for the given context, because its
 * getInstance throws IllegalStateException until createInstance has run.
 */
package jp.alvono.android.store.conn.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.HttpCookie;
import java.util.List;

import jp.alvono.android.store.util.Logger;

/**
 * cookie処理のヘルパークラス
 */
public class CookieHelper {

    /** CLASS_NAME */
    private static final String TAG = CookieHelper.class.getSimpleName();

    /**
     * Cookieの取得
     * 
     * @param context アクティビティコンテキスト
     * @param currentCookieResponseUrl Cookieの取得対象URI
     *
     * @return result cookieの文字列
     */
    public static final String getCookie(final Context context, final Uri currentCookieResponseUrl) {

        // Cookieの初期化
        try {
            // Called only for its exception: when no instance exists, the catch creates one with
            // the caller's context before CookieManager is touched.
            CookieSyncManager.getInstance();
        } catch (IllegalStateException e) {
            // CookieSyncManagerがまだ初期化されていない場合、指定したContextで初期化を行う
            CookieSyncManager.createInstance(context);
        }
        // CookieManagerインスタンスの取得
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie使用を許可する
        cookieManager.setAcceptCookie(true);
        // 有効期限が過ぎたクッキーを削除する
        cookieManager.removeExpiredCookie();

        // ホスト名に対応するcookieを取得
        return cookieManager.getCookie(currentCookieResponseUrl.getHost());
    }

    /**
     * URIのホストとドメインが一致するCookieをWebView側のCookieManagerに反映させるためのメソッド<br>
     * 反映されるクッキーは<code>name=値; domain=ドメイン名</code>の形
     * 
     * @param context アクティビティコンテキスト
     * @param currentCookieResponseUrl Cookieの取得対象URI
     * @param cookies 反映候補のCookie一覧
     */
    public static final void syncCookies(final Context context, final Uri currentCookieResponseUrl,
            final List<HttpCookie> cookies) {

        // Stays null unless some cookie matches, and the null check below then skips all WebView
        // work.
        HttpCookie targetCookie = null;
        // 反映するcookie文字列
        String tmpCookie = "";

        if (!cookies.isEmpty()) {
            // cookieを列記
            for (int i = 0; i < cookies.size(); i++) {
                // A null list entry logs "cookies : null" and is skipped by the match test. Cookie
                // values are never logged.
                HttpCookie logCookie = cookies.get(i);
                // 値は出力せず名前とドメインのみ出力する
                Logger.logDebug(TAG, "cookies : "
                        + (logCookie != null ? logCookie.getName() + "; domain=" + logCookie.getDomain() : null));
                // ドメインごとのcookies
                if (cookies.get(i) != null && cookies.get(i).getDomain() != null
                        && currentCookieResponseUrl.getHost().contentEquals(cookies.get(i).getDomain())) {
                    // The match is exact string equality, so a cookie domain ".example.com" does
                    // not match host "example.com". Only the first match is used, and the loop
                    // stops there.
                    targetCookie = cookies.get(i);
                    // Example: name "sid", value "abc" and domain "example.com" give "sid=abc;
                    // domain=example.com".
                    tmpCookie = targetCookie.getName() + "=" + targetCookie.getValue() +
                            "; domain=" + targetCookie.getDomain();
                    break; // 取得中断
                }
            }
        }

        // 対象のCookieがあればCookieManagerに反映する
        if (targetCookie != null) {
            try {
                // When an instance exists this passes on to setCookie. When none exists, the catch
                // creates one, logs a warning and still continues to setCookie and sync.
                if (CookieSyncManager.getInstance() == null) {
                    Logger.logWarning(TAG, "CookieSyncManager is null");
                    return;
                }
            } catch (IllegalStateException e) {
                // CookieSyncManagerがまだ初期化されていない場合、指定したContextで初期化を行う
                CookieSyncManager.createInstance(context);
                Logger.logWarning(TAG, "CookieSyncManager.createInstance done.");
            }
            // CookieManagerに対象のドメインのCookieの値を設定する
            CookieManager.getInstance().setCookie(targetCookie.getDomain(), tmpCookie);
            // Cookieをすぐに同期する
            CookieSyncManager.getInstance().sync();
        }
    }
}
