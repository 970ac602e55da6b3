/*
 * Web payment variant whose shouldHandleUrl rule mixes exact host checks with substring checks on
 * the whole URL. Login hosts return false, and the auth-agency host returns true only for its two
 * auth pages. Other URLs are matched in order against path prefixes, where a narrower prefix
 * checked earlier wins over a broader one below it; anything unmatched, and a null uri or host,
 * returns true.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.net.Uri;

import jp.alvono.android.store.R;

/**
 * ソフトバンク用の決済.
 */
public class SoftbankPurchase extends WebPurchase {

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param listener リスナー
     */
    public SoftbankPurchase(final Context context, final PurchaseListener listener) {
        super(context, listener);
    }

    @Override
    public String getPurchaseType() {
        return "SOFTBANK";
    }

    @Override
    boolean shouldHandleUrl(final Uri uri) {
        boolean result = false;
        if (uri == null || uri.getHost() == null) {
            return true;
        }
        final String host = uri.getHost();
        if (host.contentEquals("id.my.softbank.jp")
                || host.endsWith("purchase.id.my.softbank.jp")
                || host.contentEquals("entitlement.l.softbank.ne.jp")) {
            // ログインシーケンスはWebViewの内部に遷移
            return false;
        } else if (host.contentEquals("po.id.my.softbank.jp")) {
            // 認証AGURL処理
            final String lastPathSegment = uri.getLastPathSegment();
            // A null last segment, e.g. the bare host with no path, yields false, as does any page
            // other than the two named ones.
            result = (lastPathSegment != null
                    && (lastPathSegment.contentEquals("authagency_mob.html") || lastPathSegment
                    .contentEquals("authagency_pc.html")));
            return result;
        } else {
            // These tests run on the full URI string, so a pattern matches anywhere, including in
            // the query. Order matters: a URL under the msb d/top path returns true because that
            // group is checked before the general msb prefix, which returns false; moving the
            // broad test up would turn such URLs into false.
            if ((uri.toString()).contains("my.softbank.jp/msb/d/webLink/doSend/CAS010003")) {
                return false;
            } else if ((uri.toString()).contains("my.softbank.jp/msb/d/webLink/doSend/CAS010007")) {
                return false;
            } else if ((uri.toString()).contains("my.softbank.jp/msb/d/webLink/") ||
                    (uri.toString()).contains("my.softbank.jp/msb/d/user/info/") ||
                    (uri.toString()).contains("my.softbank.jp/msb/d/menu/") ||
                    (uri.toString()).contains("my.softbank.jp/msb/d/doc/") ||
                    (uri.toString()).contains("my.softbank.jp/msb/d/top")) {
                return true;
            } else if ((uri.toString()).contains("my.softbank.jp/msb/")) {
                return false;
            } else if ((uri.toString()).contains("mb.softbank.jp/mb/index_i") ||
                    (uri.toString()).contains("mb.softbank.jp/mb/aboutwebsite/") ||
                    (uri.toString()).contains("mb.softbank.jp/mb/support/") ||
                    (uri.toString()).contains("mb.softbank.jp/mb/sitemap/") ||
                    (uri.toString()).contains("mb.softbank.jp/mb/service/") ||
                    (uri.toString()).contains("mb.softbank.jp/mb/r/mysoftbank/auth/") ||
                    (uri.toString()).contains("mb.softbank.jp/mb/mysoftbank/")) {
                return true;
            } else if ((uri.toString()).contains("mb.softbank.jp/mb/")) {
                return false;
            } else if ((uri.toString()).contains("faq.mb.softbank.jp/")) {
                return true;
            } else if ((uri.toString()).contains("payment.alvono.jp")) {
                return false;
            } else if ((uri.toString()).contains("www.softbank.jp/mobile/")) {
                return true;
            } else {
                return true;
            }
        }
    }

    @Override
    public String getPurchaseTypeLabel() {
        return context.getString(R.string.purchase_type_softbank);
    }

}
