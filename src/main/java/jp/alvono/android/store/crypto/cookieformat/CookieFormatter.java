/*
 * Prepares member and token values for Encryptor. formatMemberInfo joins member ID, nickname and
 * session key into one comma-separated line of double-quoted fields, doubling any embedded quotes,
 * before encrypting it. Both public methods return null for null input without calling Encryptor.
 */
package jp.alvono.android.store.crypto.cookieformat;

import android.content.Context;

import jp.alvono.android.store.crypto.Encryptor;
import jp.alvono.android.store.crypto.cookie.CookieMemberInfo;

/**
 * クッキー形式に変換します。
 */
public class CookieFormatter {

    /**
     * メンバー情報をクッキーと同じ形式に変更し、暗号化します。
     *
     * @param context
     *            コンテキスト
     * @param cookie
     *            クッキー
     * @return メンバー情報(クッキーと同じ形式)
     */
    public static String formatMemberInfo(final Context context, final CookieMemberInfo cookie) {
        if (cookie == null) {
            return null;
        }
        String delimiter = ",";
        String quote = "\"";
        StringBuilder sb = new StringBuilder();
        // Example: ID 12, nickname a"b and an empty session key give "12","a""b","" before
        // encryption.
        sb.append(quote).append(escapeQuotes(cookie.getMemberId())).append(quote);
        sb.append(delimiter).append(quote).append(escapeQuotes(cookie.getNickname())).append(quote);
        sb.append(delimiter).append(quote).append(escapeQuotes(cookie.getSessionKey())).append(quote);

        String linkId = sb.toString();

        // The result can still be null if encryption fails inside Encryptor.
        return Encryptor.encryptMemberInfo(context, linkId);
    }

    /**
     * トークンを暗号化します。
     *
     * @param context
     *            コンテキスト
     * @param cookieInfo
     *            クッキー
     * @return 暗号化済みトークン
     */
    public static String encryptToken(final Context context, final String cookieInfo) {
        // A null token returns null here; otherwise the value goes to Encryptor unchanged.
        if (cookieInfo == null) {
            return null;
        }
        return Encryptor.encryptToken(context, cookieInfo);
    }

    /**
     * クォートをエスケープします。
     *
     * @param str
     *            エスケープ対象文字列
     * @return エスケープ済み文字列
     */
    private static String escapeQuotes(final String str) {
        // Null, empty and whitespace-only values all become an empty string and so appear as "";
        // other values keep any surrounding spaces.
        if (str == null || "".equals(str.trim())) {
            return "";
        }
        // Doubling each quote keeps a value's quote from closing its field early, so "x" becomes
        // ""x"".
        return str.replaceAll("\"", "\"\"");
    }

}
