/*
 * Normalizes Japanese text: one method widens runs of half-width katakana, the other narrows
 * full-width ASCII letters and digits. All other characters pass through unchanged.
 */
package jp.alvono.android.lib.recometalibrary.provider;

import java.text.Normalizer;

/**
 * 全角・半角の変換. null はそのまま null を返す.
 */
final class KatakanaConverter {

	private KatakanaConverter() {
	}

	/**
	 * 半角カタカナ(句読点・濁点・半濁点を含む U+FF61〜U+FF9F)を全角にする. 濁点・半濁点は前の文字と合成する(ｶﾞ → ガ).
	 */
	static String hankakuKatakanaToZenkakuKatakana(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		int start = -1;
		// The loop runs one index past the end, so a run that reaches the end of the string is
		// still flushed. Each run is normalized as a whole, which lets a voiced mark merge with
		// the letter before it.
		for (int i = 0; i <= str.length(); i++) {
			boolean hankaku = i < str.length() && isHankakuKatakana(str.charAt(i));
			if (hankaku && start < 0) {
				start = i;
			} else if (!hankaku && start >= 0) {
				sb.append(Normalizer.normalize(str.substring(start, i), Normalizer.Form.NFKC));
				start = -1;
			}
			if (!hankaku && i < str.length()) {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * 全角の英数字(Ａ〜Ｚ、ａ〜ｚ、０〜９)を半角にする.
	 */
	static String zenkakuAlphabetNumeralToHankaku(String str) {
		if (str == null) {
			return null;
		}
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if ((c >= '\uff10' && c <= '\uff19') || (c >= '\uff21' && c <= '\uff3a')
					|| (c >= '\uff41' && c <= '\uff5a')) {
				// Full-width forms sit 0xFEE0 above ASCII: Ａ (U+FF21) minus 0xFEE0 gives A
				// (U+0041).
				chars[i] = (char) (c - 0xfee0);
			}
		}
		return new String(chars);
	}

	private static boolean isHankakuKatakana(char c) {
		return c >= '\uff61' && c <= '\uff9f';
	}
}
