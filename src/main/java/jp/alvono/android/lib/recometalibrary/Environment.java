/*
 * Resolves the albumthumbs directory under the app's internal files directory, creating it on
 * first use, and returns null when it is neither present nor creatable.
 */
package jp.alvono.android.lib.recometalibrary;

import android.content.Context;

import java.io.File;

/**
 * ライブラリが使うアプリ内ディレクトリ.
 */
public final class Environment {

	private static final String ALBUM_THUMBS_DIR = "albumthumbs";

	private Environment() {
	}

	/**
	 * アルバムアート・サムネイルの保存先ディレクトリを取得する(無ければ作る).
	 *
	 * @param context コンテキスト
	 * @return ディレクトリ。作れない場合はnull
	 */
	public static File getApplicationAlbumThumbsDir(Context context) {
		File dir = new File(context.getFilesDir(), ALBUM_THUMBS_DIR);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}
}
