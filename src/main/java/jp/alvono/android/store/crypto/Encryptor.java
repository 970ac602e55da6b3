/*
 * Encrypts member-info and token strings for server requests. Each public method chooses a key
 * string by the server environment read from PreferenceStore, then encrypt applies Blowfish in ECB
 * mode with PKCS5 padding, Base64-encodes the bytes and replaces the characters that are not
 * URL-safe. Any failure is logged and turns into a null return instead of an exception.
 */
package jp.alvono.android.store.crypto;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.util.Logger;

import org.seasar.framework.util.Base64Util;

/**
 * 暗号化クラスです。
 */
public class Encryptor {

    /**
     * タグです。
     */
    private static final String TAG = Encryptor.class.getName();

    /**
     * 会員情報を暗号化します。
     *
     * @param context
     *            コンテキスト
     * @param linkId
     *            リンクID
     * @return 暗号化されたリンクID
     */
    public static String encryptMemberInfo(final Context context, final String linkId) {
        Logger.logDebug(TAG, "encryptMemberInfo");
        String key = null;
        // Develop is checked first, then stage; any other setting counts as production, and the
        // stage and production branches pick the same key string.
        if (PreferenceStore.isDevelopServer(context)) {
            key = "DEV_MEMBER_INFO_KEY";
        } else if (PreferenceStore.isStageServer(context)) {
            key = "MEMBER_INFO_KEY";
        } else {
            // 本番環境
            key = "MEMBER_INFO_KEY";
        }
        return encrypt(key, linkId);
    }

    /**
     * トークンを暗号化します。
     *
     * @param context
     *            コンテキスト
     * @param token
     *            トークン
     * @return 暗号化されたトークン
     */
    public static String encryptToken(final Context context, final String token) {
        Logger.logDebug(TAG, "encryptToken");
        String key = null;
        // Same environment order as encryptMemberInfo, but with the token keys.
        if (PreferenceStore.isDevelopServer(context)) {
            key = "DEV_TOKEN_KEY";
        } else if (PreferenceStore.isStageServer(context)) {
            key = "TOKEN_KEY";
        } else {
            // 本番
            key = "TOKEN_KEY";
        }
        return encrypt(key, token);
    }

    /**
     * 暗号化を行います。
     *
     * @param key
     *            キー
     * @param data
     *            暗号化対象文字列
     * @return 暗号化済み文字列
     */
    private static String encrypt(final String key, final String data) {
        Logger.logDebug(TAG, "encrypt");
        String result = null;
        try {
            // The key string's UTF-8 bytes are used directly as the Blowfish key, so their length
            // must be one the provider accepts or init throws and null is returned.
            byte[] keyData = key.getBytes("UTF-8");
            SecretKeySpec bfKey = new SecretKeySpec(keyData, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, bfKey);
            byte[] encrypted;
            // PKCS5 padding rounds the output up to whole 8-byte blocks; for example 10 input
            // bytes encrypt to 16, which Base64 turns into 24 characters.
            encrypted = cipher.doFinal(data.getBytes("UTF-8"));
            String str = Base64Util.encode(encrypted);
            result = toUrlSafe(str);
        } catch (Exception e) {
            Logger.logErrorException(TAG, e);
        }
        return result;
    }

    /**
     * 暗号化済み文字列をUrlSafeに対応させます。
     *
     * @param str
     *            暗号化済み文字列
     * @return 暗号化済み文字列(UrlSafe対応後)
     */
    private static String toUrlSafe(final String str) {
        // Maps '+', '/' and '=' to '-', '.' and '_' so the text needs no percent-escaping; for
        // example "ab+/c==" becomes "ab-.c__".
        return str.replace('+', '-').replace('/', '.').replace('=', '_');
    }
}
