/*
 * Picks a MetadataRetriever for a file path. It tries, in turn, a reflectively loaded AlvoNo
 * retriever, then a reflectively loaded MediaStore retriever for paths registered in the audio or
 * video tables, and finally MediaMetadataRetrieverWrapper. A failed AlvoNo load is remembered in a
 * static flag, so later factories skip it.
 */
package jp.alvono.android.lib.recometalibrary.metadata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import jp.alvono.android.lib.recometalibrary.util.MyLog;

/**
 * メタ情報取得クラスを選ぶ.<br>
 * AlvoNo形式用(ネイティブライブラリ)、MediaStoreに登録済みのファイルは{@link MediaStoreRetriever}、
 * それ以外は標準の MediaMetadataRetriever を使う{@link MediaMetadataRetrieverWrapper}の順に選ぶ.
 */
public class MetadataRetrieverFactory {

	private static final String TAG = MetadataRetrieverFactory.class.getSimpleName();

	private final Context mContext;

	/**
	 * ネイティブライブラリが読み込めなかった場合はfalse. 以後AlvoNo形式用は作らない.
	 */
	private static boolean sAlvoNoAvailable = true;

	private MetadataRetrieverFactory(Context context) {
		mContext = context.getApplicationContext();
	}

	public static MetadataRetrieverFactory getInstance(Context context) {
		return new MetadataRetrieverFactory(context);
	}

	/**
	 * @param path 対象ファイルのパス
	 * @param useAlvoNo AlvoNo形式用のメタ情報取得クラスを使う場合true
	 * @return メタ情報取得クラス
	 */
	public MetadataRetriever getRetriever(String path, boolean useAlvoNo) {
		MetadataRetriever retriever = null;
		if (useAlvoNo && sAlvoNoAvailable) {
			retriever = create(MetadataRetriever.CLASS_NAME_ALVONO);
			// After one failed creation the flag stays false for the rest of the process, and
			// useAlvoNo is ignored from then on.
			sAlvoNoAvailable = retriever != null;
		}
		if (retriever == null && isInMediaStore(path)) {
			retriever = create(MetadataRetriever.CLASS_NAME_STORE);
		}
		if (retriever == null) {
			retriever = new MediaMetadataRetrieverWrapper(mContext);
		}
		return retriever;
	}

	private MetadataRetriever create(String className) {
		try {
			// The class is looked up by name and needs a public constructor taking a Context; any
			// failure is logged and yields null.
			return (MetadataRetriever) Class.forName(className).getConstructor(Context.class)
					.newInstance(mContext);
		} catch (Exception e) {
			MyLog.w(TAG, className, e);
		} catch (LinkageError e) {
			MyLog.w(TAG, className + " : " + e);
		}
		return null;
	}

	/**
	 * MediaStoreRetrieverは登録済みの行を読むので、音楽か動画として登録されているファイルだけに使う.
	 */
	private boolean isInMediaStore(String path) {
		for (Uri uri : new Uri[] { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI }) {
			Cursor cursor = null;
			try {
				cursor = mContext.getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=?",
						new String[] { path }, null);
				// Matches only rows whose DATA equals the path exactly. A query error is logged
				// and the next table is tried; a miss in both tables gives false.
				if (cursor != null && cursor.getCount() > 0) {
					return true;
				}
			} catch (RuntimeException e) {
				MyLog.w(TAG, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return false;
	}
}
