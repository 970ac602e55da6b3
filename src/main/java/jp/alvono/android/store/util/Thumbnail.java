/*
 * An ImageLoader with a square requested size, 100 by default through defaultSize; setSize
 * overwrites both reqWidth and reqHeight with one value.
 */
package jp.alvono.android.store.util;

import android.graphics.Bitmap;

public class Thumbnail extends ImageLoader {

	/** サムネイルのデフォルトサイズ */
	protected static int defaultSize = 100;

	public Thumbnail() {
		super(null, defaultSize, defaultSize);
	}

	public Thumbnail(Bitmap bitmap) {
		super(bitmap, defaultSize, defaultSize);
	}

	/**
	 * サムネイルサイズを設定します。
	 * 
	 * @param iSize
	 *            サイズ
	 */
	public void setSize(int iSize) {
		reqWidth = iSize;
		reqHeight = iSize;
	}
}
