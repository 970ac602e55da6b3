/*
 * Holds the library's fixed build settings and two process-wide log settings. The single Target
 * constant supplies the target name, provider authority and kana sort flag, and the static getters
 * here forward to it. The log flag and level start as off and WARN until a caller changes them.
 */
package jp.alvono.android.lib.recometalibrary;

import android.util.Log;

/**
 * ライブラリのビルド設定.<br>
 * ビルドターゲット(プロバイダのオーソリティ、アクション名の接頭辞、かなソート)、ライブラリのバージョン、ログ出力設定を保持する.
 */
public final class Build {

	/**
	 * ビルドターゲット.
	 */
	public enum Target {
		/**
		 * PLUS is the only constant and TARGET is fixed to it, so getTarget and getTargetName
		 * always answer from these three arguments, in the order targetName, authority,
		 * kanaSortEnable.
		 */
		PLUS("jp.alvono.android.store", "jp.alvono.android.store.medialibrary", true);

		private final String targetName;
		private final String authority;
		private final boolean kanaSortEnable;

		Target(String targetName, String authority, boolean kanaSortEnable) {
			this.targetName = targetName;
			this.authority = authority;
			this.kanaSortEnable = kanaSortEnable;
		}

		public String getTargetName() {
			return targetName;
		}

		public String getAuthority() {
			return authority;
		}

		public boolean isKanaSortEnable() {
			return kanaSortEnable;
		}
	}

	/** ライブラリ(データベース)のバージョン */
	private static final String LIBRARY_VERSION = "2.3.0";

	private static final Target TARGET = Target.PLUS;

	private static boolean logOutput = false;

	private static int logLevel = Log.WARN;

	private Build() {
	}

	public static Target getTarget() {
		return TARGET;
	}

	public static String getTargetName() {
		return TARGET.getTargetName();
	}

	public static String getLibraryVersion() {
		return LIBRARY_VERSION;
	}

	public static boolean isLogOutput() {
		return logOutput;
	}

	public static void setLogOutput(boolean output) {
		logOutput = output;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 * @param level android.util.Log のレベル(VERBOSE=2 〜 ERROR=6)。これ以上のレベルのログを出力する
	 */
	public static void setLogLevel(int level) {
		// The level is stored as given, with no range check.
		logLevel = level;
	}
}
