package jp.alvono.android.store.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.alvono.android.store.R;

/**
 * Text helpers for messages, search queries, library keys and dates. Several names are kept for
 * the same rule, as the screens call them.
 */
public class TextFormatter {

	private static final String ELLIPSIS = "…";

	/**
	 * Cuts text longer than maxLength characters to maxLength and appends "…". A surrogate pair
	 * counts as one character. Null gives "".
	 */
	public static String truncate(String text, int maxLength) {
		if (text == null) {
			return "";
		}
		if (maxLength < 0 || text.codePointCount(0, text.length()) <= maxLength) {
			return text;
		}
		return text.substring(0, text.offsetByCodePoints(0, maxLength)) + ELLIPSIS;
	}

	public static String format(String text, int maxLength) {
		return truncate(text, maxLength);
	}

	public static String ellipsize(String text, int maxLength) {
		return truncate(text, maxLength);
	}

	/**
	 * Text for display: line breaks and tabs become spaces and surrounding white space, the
	 * ideographic space included, is removed. Null stays null.
	 */
	public static String formatDisplayText(String text) {
		if (text == null) {
			return null;
		}
		return trim(text.replaceAll("[\\r\\n\\t]+", " "));
	}

	public static String format(String text) {
		return formatDisplayText(text);
	}

	public static String formatText(String text) {
		return formatDisplayText(text);
	}

	/**
	 * A search keyword: runs of white space (the ideographic space included) become one space,
	 * and the ends are trimmed. Null gives "".
	 */
	public static String normalize(String keyword) {
		if (keyword == null) {
			return "";
		}
		return trim(keyword.replaceAll("[\\s\u3000]+", " "));
	}

	public static String normalizeQuery(String query) {
		return normalize(query);
	}

	public static String normalizeKeyword(String keyword) {
		return normalize(keyword);
	}

	public static String formatQuery(String query) {
		return normalize(query);
	}

	/**
	 * True for null and for text of white space only.
	 */
	public static boolean isBlank(String text) {
		return text == null || trim(text).length() == 0;
	}

	/**
	 * A query can't be searched when it is blank or holds a control character.
	 */
	public static boolean isInvalidQuery(String query) {
		if (isBlank(query)) {
			return true;
		}
		for (int i = 0; i < query.length(); i++) {
			if (Character.isISOControl(query.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsInvalidChars(String query) {
		return isInvalidQuery(query);
	}

	public static boolean isInvalidSearchText(String query) {
		return isInvalidQuery(query);
	}

	/**
	 * Full-width letters, digits and symbols (U+FF01 to U+FF5E) become their ASCII forms, and the
	 * ideographic space a plain space.
	 */
	public static String normalizeText(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '\uFF01' && c <= '\uFF5E') {
				c = (char) (c - 0xFEE0);
			} else if (c == '\u3000') {
				c = ' ';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A library key reads kana the same in both scripts: katakana become hiragana.
	 */
	public static String convertKeyText(String text) {
		return toHiragana(text);
	}

	/**
	 * Keeps only letters and digits of a library key.
	 */
	public static String cleanKeyText(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Katakana (U+30A1 to U+30F6) become the matching hiragana; other characters stay. Null stays
	 * null.
	 */
	public static String toHiragana(String text) {
		return shiftKana(text, '\u30A1', '\u30F6', -0x60);
	}

	/**
	 * Hiragana (U+3041 to U+3096) become the matching katakana; other characters stay. Null stays
	 * null.
	 */
	public static String toKatakana(String text) {
		return shiftKana(text, '\u3041', '\u3096', 0x60);
	}

	public static String getHiragana(String text) {
		return toHiragana(text);
	}

	public static String getKatakana(String text) {
		return toKatakana(text);
	}

	public static String getFirstVariant(String text) {
		return toHiragana(text);
	}

	public static String getSecondVariant(String text) {
		return toKatakana(text);
	}

	public static String toSearchForm(String text) {
		return toHiragana(text);
	}

	public static String toAltSearchForm(String text) {
		return toKatakana(text);
	}

	/**
	 * The day of a calendar as shown on the alarm screens, e.g. "12月16日(水)".
	 */
	public static String formatDate(Calendar calendar, Context context) {
		return new SimpleDateFormat(context.getString(R.string.format_alarm_date), Locale.JAPAN)
				.format(calendar.getTime());
	}

	public static String formatCalendarDate(Calendar calendar, Context context) {
		return formatDate(calendar, context);
	}

	private static String shiftKana(String text, char first, char last, int offset) {
		if (text == null) {
			return null;
		}
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= first && chars[i] <= last) {
				chars[i] = (char) (chars[i] + offset);
			}
		}
		return new String(chars);
	}

	private static String trim(String text) {
		int start = 0;
		int end = text.length();
		while (start < end && Character.isWhitespace(text.charAt(start))) {
			start++;
		}
		while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		return text.substring(start, end);
	}
}
