package jp.co.zennedor.lyrimokit;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; every call is dropped while enabled is false. enabled is
 * package-visible and starts true. Callers still build their message strings when logging is off,
 * because arguments are evaluated before the check.
 */
final class LyrimoLog {

	static boolean enabled = true;

	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (enabled) {
			Log.d(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (enabled) {
			Log.e(tag, msg, tr);
		}
	}

	/**
	 * Send an INFO log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void i(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Send an INFO log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void i(String tag, String msg, Throwable tr) {
		if (enabled) {
			Log.i(tag, msg, tr);
		}
	}

	public static void v(String tag, String msg) {
		if (enabled) {
			Log.v(tag, msg);
		}
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (enabled) {
			Log.v(tag, msg, tr);
		}
	}

	/**
	 * Send a WARN log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param tr
	 *            An exception to log
	 */
	public static void w(String tag, Throwable tr) {
		// This overload logs only the throwable, with no message text.
		if (enabled) {
			Log.w(tag, tr);
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (enabled) {
			Log.w(tag, msg, tr);
		}
	}

	public static void w(String tag, String msg) {
		if (enabled) {
			Log.w(tag, msg);
		}
	}

}
