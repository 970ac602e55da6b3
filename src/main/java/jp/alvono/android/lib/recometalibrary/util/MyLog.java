/*
 * Wraps android.util.Log so that every tag gets TAG_PREFIX and every call passes the build gate in
 * isLogOutput before anything is written. The String, StringBuffer and Exception overloads exist
 * at all five levels, while the message-plus-Exception form exists only for e and w.
 */
package jp.alvono.android.lib.recometalibrary.util;

import android.util.Log;

import jp.alvono.android.lib.recometalibrary.Build;

/**
 * ログ出力用ユーティリティクラス.<br>
 */
public final class MyLog {

	/** タグの接頭辞 */
	private static final String TAG_PREFIX = "Plusmuse--";

	/**
	 * コンストラクタ.
	 */
	private MyLog() {
		// nop
	}

	/**
	 * Logs only when Build.isLogOutput() is true and the call's level is at or above
	 * Build.getLogLevel(). With the Log constants, a build level of WARN (5) lets e (6) and w (5)
	 * through but drops d (3).
	 */
	private static boolean isLogOutput(int logLevel) {
		boolean isOutputLog = Build.isLogOutput();
		int buildLogLevel = Build.getLogLevel();

		return isOutputLog && buildLogLevel <= logLevel;
	}

	/**
	 * Log.eのラッパ.
	 * 
	 * @param className
	 *            タグの接頭辞に続けて出力される名前
	 * @param message
	 *            ログ出力メッセージ
	 */
	public static void e(String className, String message) {
		if (isLogOutput(Log.ERROR)) {
			Log.e(TAG_PREFIX + className, message);
		}
	}

	/**
	 * Log.wのラッパ.
	 * 
	 * @param className
	 *            タグの接頭辞に続けて出力される名前
	 * @param message
	 *            ログ出力メッセージ
	 */
	public static void w(String className, String message) {
		if (isLogOutput(Log.WARN)) {
			Log.w(TAG_PREFIX + className, message);
		}
	}

	public static void d(String className, String message) {
		if (isLogOutput(Log.DEBUG)) {
			Log.d(TAG_PREFIX + className, message);
		}
	}

	public static void i(String className, String message) {
		if (isLogOutput(Log.INFO)) {
			Log.i(TAG_PREFIX + className, message);
		}
	}

	public static void v(String className, String message) {
		if (isLogOutput(Log.VERBOSE)) {
			Log.v(TAG_PREFIX + className, message);
		}
	}

	/**
	 * Converts the buffer with toString() only after the level check passes.
	 */
	public static void e(String className, StringBuffer message) {
		if (isLogOutput(Log.ERROR)) {
			Log.e(TAG_PREFIX + className, message.toString());
		}
	}

	public static void w(String className, StringBuffer message) {
		if (isLogOutput(Log.WARN)) {
			Log.w(TAG_PREFIX + className, message.toString());
		}
	}

	public static void d(String className, StringBuffer message) {
		if (isLogOutput(Log.DEBUG)) {
			Log.d(TAG_PREFIX + className, message.toString());
		}
	}

	public static void i(String className, StringBuffer message) {
		if (isLogOutput(Log.INFO)) {
			Log.i(TAG_PREFIX + className, message.toString());
		}
	}

	public static void v(String className, StringBuffer message) {
		if (isLogOutput(Log.VERBOSE)) {
			Log.v(TAG_PREFIX + className, message.toString());
		}
	}

	/**
	 * Passes the exception as the throwable, so its stack trace is logged, with getMessage() as
	 * the text.
	 */
	public static void e(String className, Exception e) {
		if (isLogOutput(Log.ERROR)) {
			Log.e(TAG_PREFIX + className, e.getMessage(), e);
		}
	}

	/**
	 * Uses the throwable-only form of Log.w, so no separate message is given.
	 */
	public static void w(String className, Exception e) {
		if (isLogOutput(Log.WARN)) {
			Log.w(TAG_PREFIX + className, e);
		}
	}

	/**
	 * Logs only toString(), without a stack trace; the same holds for i and v below.
	 */
	public static void d(String className, Exception e) {
		if (isLogOutput(Log.DEBUG)) {
			Log.d(TAG_PREFIX + className, e.toString());
		}
	}

	public static void i(String className, Exception e) {
		if (isLogOutput(Log.INFO)) {
			Log.i(TAG_PREFIX + className, e.toString());
		}
	}

	public static void v(String className, Exception e) {
		if (isLogOutput(Log.VERBOSE)) {
			Log.v(TAG_PREFIX + className, e.toString());
		}
	}

	public static void e(String className, String message, Exception e) {
		if (isLogOutput(Log.ERROR)) {
			Log.e(TAG_PREFIX + className, message, e);
		}
	}

	public static void w(String className, String message, Exception e) {
		if (isLogOutput(Log.WARN)) {
			Log.w(TAG_PREFIX + className, message, e);
		}
	}
}
