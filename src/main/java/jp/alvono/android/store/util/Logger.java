/*
 * Wraps android.util.Log: each method prefixes the tag with a fixed string and writes only when
 * DEBUG is false.
 */
package jp.alvono.android.store.util;

import android.util.Log;

import jp.alvono.android.store.BuildType;

/**
 * ロガー
 */
public class Logger {

	/**
	 * DEBUG is the inverse of BuildType.isDevelop(), so output appears only when isDevelop()
	 * returns true.
	 */
	public static final boolean DEBUG = !BuildType.isDevelop();

	public static void logErrorWithTrace(String tag, String message, Exception e) {
		if (!DEBUG) {
			Log.e("Plusmuse--" + tag, message, e);
		}
	}

	public static void logError(String tag, String message) {
		if (!DEBUG) {
			Log.e("Plusmuse--" + tag, message);
		}
	}

	public static void logWarning(String tag, String message) {
		if (!DEBUG) {
			Log.w("Plusmuse--" + tag, message);
		}
	}

	public static void logDebug(String tag, String message) {
		if (!DEBUG) {
			Log.d("Plusmuse--" + tag, message);
		}
	}

	public static void logInfo(String tag, String message) {
		if (!DEBUG) {
			Log.i("Plusmuse--" + tag, message);
		}
	}

	public static void logVerbose(String tag, String message) {
		if (!DEBUG) {
			Log.v("Plusmuse--" + tag, message);
		}
	}

	public static void logErrorException(String tag, Exception e) {
		if (!DEBUG) {
			// The exception variants use e.getMessage() as the message, which may be null, and
			// pass e so the stack trace is printed.
			Log.e("Plusmuse--" + tag, e.getMessage(), e);
		}
	}
	
	public static void logWarningException(String tag, Exception e) {
		if (!DEBUG) {
			Log.w("Plusmuse--" + tag, e.getMessage(), e);
		}
	}
	
	public static void logDebugException(String tag, Exception e) {
		if (!DEBUG) {
			Log.d("Plusmuse--" + tag, e.getMessage(), e);
		}
	}
}
