/*
 * Static checks, one per carrier billing site, that decide whether a URL loaded during payment is
 * passed out of the WebView (true) or left to load in place (false), in the same sense as
 * shouldHandleUrl. Each method tests the host first, then path or whole-URL substrings in a fixed
 * order, and the first matching branch decides. The first two methods default to true and clear
 * the flag for known in-flow pages. The third defaults to false and sets it for listed pages,
 * while a null URI or host gives true.
 */
package jp.alvono.android.store.purchase;

import android.net.Uri;

public class UrlChecker {

    /**
     * docomo用のURL判定
     */
    public static boolean isDocomoAllowedUri(Uri uri) {
        // Follows the same rules as DPayPurchase.shouldHandleUrl except for two hosts. A null URI
        // or host returns true.
        boolean handled = true;

        if (uri != null) {
            String host = uri.getHost();

            if (host != null) {
                if (host.contentEquals("payment1.spmode.ne.jp")) {
                    // Only a path containing /html/ keeps true; a null path is treated as an
                    // in-flow page.
                    if (uri.getPath() == null || !uri.getPath().contains("/html/")) {
                        // /html/以外はWebView内で処理させる
                        // {@link WebPurchase.PurchaseWebViewClient#shouldOverrideUrlLoading}の判定に使われる
                        handled = false;
                    }
                }  else if (host.contentEquals("i.mydocomo.com")) {
                    handled = false;
                } else if (host.contentEquals("cfg.smt.docomo.ne.jp")) {
                    handled = false;
                } else if (host.contentEquals("payment1.smt.docomo.ne.jp")) {
                    // The same rule with /smph/html/ applies on this host.
                    if (uri.getPath() == null || !uri.getPath().contains("/smph/html/")) {
                        // /smph/html/以外はWebView内で処理させる
                        // {@link WebPurchase.PurchaseWebViewClient#shouldOverrideUrlLoading}の判定に使われる
                        handled = false;
                    }
                } else if (uri.toString().contains("payment.musicstore.example")) {
                    // ワンクリック画面(リダイレクトしたページ)
                    handled = false;
                }
            }
        }

        return handled;
    }

    /**
     * au用のURL判定
     */
    public static boolean isAuAllowedUri(Uri uri) {
        // Defaults to true, so other hosts and a null URI or host leave the WebView.
        boolean handled = true;

        if (uri != null) {
            String host = uri.getHost();
            String path = uri.getPath();
            // Read up front, but it matters only for the single cca page check below.
            String query = uri.getQueryParameter("ID");

            if (host != null) {
                // Uses contains rather than equality, so any host whose name includes either login
                // host also matches.
                if (host.contains("connect.auone.jp") || host.contains("connect.au.com")) {
                    // ヘルプ・CCA・割り当てページ以外はWebView内で処理させる
                    if (path == null || (!path.contains("/net/id/sp/help/")
                            && !(path.contentEquals("/net/mvw/mpl_eu_net/cca") && query != null && query.contentEquals("ENET0063"))
                            && !path.contains("/net/id/pc/assign/"))) {
                        // Reached for a null path, or for any path that is none of the help pages,
                        // the assign pages, or the exact cca path with ID ENET0063. For example,
                        // the cca path with ID OTHER stays in the WebView.
                        handled = false;
                    }
                } else if (host.contains("payment.musicstore.example")) {
                    // リダイレクトしたページ
                    handled = false;
                }
            }
        }

        return handled;
    }

    /**
     * softbank用のURL判定
     */
    public static boolean isSoftbankAllowedUri(Uri uri) {
        // Defaults to false, unlike the other two checkers; only the branches below set it to
        // true.
        boolean handled = false;

        if (uri != null && uri.getHost() != null) {
            String host = uri.getHost();

            // The two login hosts are excluded first and return false whatever their path.
            if (!host.contentEquals("id.my.softbank.jp") && !host.endsWith("purchase.id.my.softbank.jp")) {
                // On this host only the two auth agency pages return true; every other page
                // returns false.
                if (host.contentEquals("po.id.my.softbank.jp")) {
                    String lastPath = uri.getLastPathSegment();
                    if (lastPath != null && lastPath.contentEquals("authagency_mob.html")) {
                        // モバイルブラウザ用
                        handled = true;
                    } else if (lastPath != null && lastPath.contentEquals("authagency_pc.html")) {
                        // PCブラウザ用
                        handled = true;
                    }
                } else if (!uri.toString().contains("my.softbank.jp/msb/d/webLink/doSend/CAS010003")
                        && !uri.toString().contains("my.softbank.jp/msb/d/webLink/doSend/CAS010007")) {
                    // マイソフトバンク
                    if (uri.toString().contains("my.softbank.jp/msb/d/webLink/")) {
                        // Reached only when the URL contains neither excluded doSend path; URLs
                        // containing either one return false.
                        handled = true;
                    } else if (uri.toString().contains("my.softbank.jp/msb/d/user/info/")) {
                        handled = true;
                    } else if (uri.toString().contains("my.softbank.jp/msb/d/menu/")) {            // サブメニュー
                        handled = true;
                    } else if (uri.toString().contains("my.softbank.jp/msb/d/doc/")) {
                        handled = true;
                    } else if (uri.toString().contains("my.softbank.jp/msb/d/top")) {              // TOP
                        handled = true;
                    } else if (!uri.toString().contains("my.softbank.jp/msb/")) {                 // それ以外のマイソフトバンク
                        // マイソフトバンクMobile
                        if (uri.toString().contains("mb.softbank.jp/mb/index_i")) {
                            // Reached only for URLs without the account path prefix tested just
                            // above. A URL with that prefix that matches none of the listed pages
                            // returns false.
                            handled = true;
                        } else if (uri.toString().contains("mb.softbank.jp/mb/aboutwebsite/")) {  // WEBサービスについて
                            handled = true;
                        } else if (uri.toString().contains("mb.softbank.jp/mb/support/")) {       // サポート
                            handled = true;
                        } else if (uri.toString().contains("mb.softbank.jp/mb/sitemap/")) {       // サイトマップ
                            handled = true;
                        } else if (uri.toString().contains("mb.softbank.jp/mb/service/")) {       // サービス紹介
                            handled = true;
                        } else if (uri.toString().contains("mb.softbank.jp/mb/r/mysoftbank/auth/")) {
                            handled = true;
                        } else if (uri.toString().contains("mb.softbank.jp/mb/mysoftbank/")) {
                            handled = true;
                        } else if (!uri.toString().contains("mb.softbank.jp/mb/")) {              // それ以外のMB
                            // Reached only when the URL lacks the mobile site prefix. Prefix URLs
                            // outside the listed pages return false.
                            if (uri.toString().contains("faq.mb.softbank.jp/")) {                 // FAQ
                                handled = true;
                            } else if (!uri.toString().contains("payment.musicstore.example")) {
                                // Both outcomes give true, so any URL reaching this point returns
                                // true. A URL containing the store payment host skips this and
                                // stays false.
                                if (uri.toString().contains("www.softbank.jp/mobile/")) {
                                    handled = true;
                                } else {
                                    handled = true;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // A null URI or host returns true.
            handled = true;
        }

        return handled;
    }
}
