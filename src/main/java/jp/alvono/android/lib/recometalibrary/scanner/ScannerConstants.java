/*
 * Holds the file extensions and internal media directory name used by the scanner package, plus a
 * check of external storage state.
 */
package jp.alvono.android.lib.recometalibrary.scanner;

import android.os.Environment;

public class ScannerConstants {

	private static final String TAG = "ScannerConst";

	static final String EXTENSION_MP3 = ".mp3";
	static final String EXTENSION_MP4 = ".mp4";
	static final String EXTENSION_OGG = ".ogg";

	static final String EXTENSION_3GPP = ".3gp";
	static final String EXTENSION_M4A = ".m4a";
	static final String EXTENSION_WAV = ".wav";
	static final String EXTENSION_FLAC = ".flac";
	static final String EXTENSION_FL = ".fl";

	static final String EXTENSION_M3U = ".m3u";
	static final String EXTENSION_M3U8 = ".m3u8";

	static final String INTERNAL_MEDIA_DIR = "media";

	/**
	 * Private so the class is never instantiated.
	 */
	private ScannerConstants() {

	}

	/**
	 * Returns true only for MEDIA_MOUNTED; read-only media and every other state fall through to
	 * false.
	 */
	static boolean isExternalStrageActive() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// 読み取り専用も対象外
		}

		/*
		 * いろいろな状態があるが、基本的に読み込めなければ対象外と考える
		 * MEDIA_BAD_REMOVAL, MEDIA_CHECKING, MEDIA_NOFS, MEDIA_REMOVED,
		 * MEDIA_UNMOUNTABLE, MEDIA_UNMOUNTED
		 */
		return false;
	}
}
