/*
 * Static helpers around the device media library. One group starts a media rescan and tells the
 * rest of the app that the library changed: it first clears static load flags in the list
 * fragments, then broadcasts an intent whose library_broadcast extra names the kind of change.
 * Another group turns raw titles into display names, replacing empty or placeholder values with
 * localized unknown labels, and normalizes search keys. The remaining methods are small
 * conversions for drawables, file URIs and long arrays.
 */
package jp.alvono.android.store.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.AlbumListFragment;
import jp.alvono.android.store.fragment.ArtistListFragment;
import jp.alvono.android.store.fragment.RingtoneListFragment;
import jp.alvono.android.store.fragment.TrackListFragment;
import jp.alvono.android.store.fragment.VideoListFragment;
import jp.alvono.android.store.media.MediaScannerReceiver;

/**
 * メディア関連処理
 * 
 */
public class MediaUtils {

	/** 通常アルバムアート */
	private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

	/** ファイルユリ */
	private static final Uri fileUri = Uri.parse("file://");

	/**
	 * メディアスキャン実施
	 * 
	 * @param context
	 *            メインコンテキスト
	 * @param isForced
	 *            スキャン指定フラグ
	 * @param keepList
	 *            スキャン指定フラグ（KITKAT以降のみ使用）
	 */
	public static void rescanMedia(Context context, boolean isForced, boolean keepList) {
		// メディアスキャン開始
		try {
			// clearScanFeasible runs before either start call; an ExceptionInInitializerError from
			// the receiver class ends the scan quietly and does not reach the caller.
			MediaScannerReceiver.clearScanFeasible(context);
			// On KITKAT and later the scan service also gets keepList; older releases use the
			// MediaStore scan path and ignore keepList.
			if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
				MediaScannerReceiver.startScanService(context, isForced, keepList);
			} else {
				MediaScannerReceiver.startMediaStoreScan(context, isForced);
			}
		} catch (ExceptionInInitializerError e) {
			// 初期化時の例外は無視
		}
	}

	/**
	 * メディア情報の更新を他モジュールに通知<br>
	 * 
	 * @param context
	 */
	public static void broadcastLibraryUpdate(Context context) {
		// リストフラグメント情報を構築OFFにする
		AlbumListFragment.loaderReady = false;
		// Resets the static load flags of the album, artist and track lists; a full update also
		// resets the video and ringtone flags, which the partial update leaves alone.
		ArtistListFragment.loaderReady = false;
		TrackListFragment.loaded = false;
		// VIDEO/着信音リスト情報再取得
		VideoListFragment.firstLoad = false;
		RingtoneListFragment.firstLoad = false;
		// 他モジュールにライブラリ情報の更新を通知
		Intent intent = new Intent(context.getString(R.string.broadcast_filter_library));
		// Extra value 3 marks a full update, 2 a partial one and 4 a reset.
		intent.putExtra("library_broadcast", 3);
		context.sendBroadcast(intent);
	}

	/**
	 * メディア一部情報の更新を他モジュールに通知<br>
	 * 
	 * @param context
	 */
	public static void broadcastLibraryPartialUpdate(Context context) {
		// リストフラグメント情報を構築OFFにする
		AlbumListFragment.loaderReady = false;
		ArtistListFragment.loaderReady = false;
		TrackListFragment.loaded = false;
		// 他モジュールにライブラリ情報の更新を通知
		Intent intent = new Intent(context.getString(R.string.broadcast_filter_library));
		intent.putExtra("library_broadcast", 2);
		context.sendBroadcast(intent);
	}

	/**
	 * ライブラリ通知（種別4）
	 * 
	 * @param context
	 */
	public static void broadcastLibraryReset(Context context) {
		Intent intent = new Intent(context.getString(R.string.broadcast_filter_library));
		// The reset broadcast leaves every fragment flag as it is.
		intent.putExtra("library_broadcast", 4);
		context.sendBroadcast(intent);
	}

	/**
	 * 曲名取得<br>
	 * 曲がnullもしくは空文字のときはUnknownを返します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param track
	 *            元データ
	 * @return 結果
	 */
	public static String getTrackName(Context context, String track) {
		// Null, empty, or any entry of R.array.unknown_replace_entry gives the unknown label;
		// other text is formatted for display.
		if (!TextUtils.isEmpty(track) && !isUnknownPlaceholder(context, track)) {
			return TextFormatter.formatDisplayText(track);
		} else {
			return context.getString(R.string.unknown_track);
		}
	}

	/**
	 * アーティスト名取得<br>
	 * アーティストがnullもしくは空文字のときはUnknownを返します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param artist
	 *            元データ
	 * @return 結果
	 */
	public static String getArtistName(Context context, String artist) {
		// The test order differs from the other getters: with a null context the fallback is
		// skipped and artist is formatted as given, even when empty.
		if (context != null && (TextUtils.isEmpty(artist) || isUnknownPlaceholder(context, artist))) {
			return context.getString(R.string.unknown_artist);
		} else {
			return TextFormatter.formatDisplayText(artist);
		}
	}

	/**
	 * アルバム名取得<br>
	 * アルバムがnullもしくは空文字のときはUnknownを返します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param album
	 *            元データ
	 * @return 結果
	 */
	public static String getAlbumName(Context context, String album) {
		if (!TextUtils.isEmpty(album) && !isUnknownPlaceholder(context, album)) {
			return TextFormatter.formatDisplayText(album);
		} else {
			return context.getString(R.string.unknown_album);
		}
	}

	/**
	 * 動画名取得<br>
	 * 動画がnullもしくは空文字のときはUnknownを返します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param video
	 *            元データ
	 * @return 結果
	 */
	public static String getVideoName(Context context, String video) {
		if (!TextUtils.isEmpty(video) && !isUnknownPlaceholder(context, video)) {
			return TextFormatter.formatDisplayText(video);
		} else {
			return context.getString(R.string.unknown_video);
		}
	}

	/**
	 * DB検索用キーの正規化<br>
	 * 
	 * @param str
	 *            検索キー
	 * @param isArtist
	 *            trueの場合は英数字のみでも変換する
	 * @return 結果
	 */
	public static String normalizeKey(String str, boolean isArtist) {

		String result = str;
		// Null, empty and all-blank input is returned unchanged.
		if (!TextUtils.isEmpty(result)) {
			if (!TextUtils.isEmpty(result.trim())) {
				result = result.toLowerCase();
				result = TextFormatter.normalizeText(result);
				// When the normalized text is only ASCII letters, digits and spaces and isArtist
				// is false, it is kept with its spaces; otherwise spaces are removed before the
				// two key conversions.
				boolean b = result.matches("[0-9a-zA-Z ]+");
				if (isArtist || !b) {
					// 空白を除去して変換する
					result = result.replaceAll(" ", "");
					result = TextFormatter.convertKeyText(result);
					result = TextFormatter.cleanKeyText(result);
				}

			}
		}
		return result;
	}

	/**
	 * アルバム、アーティストなどが未設定時に代替文字列と置き換えられるものかを判定する<br>
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param text
	 *            テキスト情報
	 * @return 代替文字列の場合はtrue
	 */
	public static boolean isUnknownPlaceholder(Context context, String text) {

		// Without a context there is no placeholder list, so nothing counts as a placeholder.
		if (context == null) {
			return false;
		}

		String[] placeholders = context.getResources().getStringArray(R.array.unknown_replace_entry);
		for (String placeholder : placeholders) {
			// Matching is exact and case-sensitive; text must be non-null, which the getters above
			// ensure by testing emptiness first.
			if (text.equals(placeholder)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * リピートタイルを設定します。
	 * 
	 * @param dr
	 *            ビットマップ
	 */
	public static void setRepeatTile(Drawable dr) {
		if (dr != null && dr instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) dr;
			// mutate gives this drawable its own state, so the repeat tile mode does not spread to
			// other drawables loaded from the same resource.
			bitmapDrawable.mutate();
			bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	/**
	 * 文字列の先頭にfile://を追加する。
	 * 
	 * @param path
	 *            パス
	 */
	public static Uri toFileUri(Context context, String path) {
		return Uri.parse(fileUri + path);
	}

	/**
	 * プリミティブ型のlong配列へ変換する
	 * 
	 * @param src
	 *            ソース配列
	 * @return プリミティブ型の配列
	 */
	public static long[] toPrimitiveLongArray(Long[] src) {
		// src and every element must be non-null; a null element fails when unboxed.
		final List<Long> longList = Arrays.asList(src);
		final long[] ret = new long[longList.size()];
		Iterator<Long> iterator = longList.iterator();
		for (int i = 0; i < ret.length; i++) {
			ret[i] = iterator.next().longValue();
		}
		return ret;
	}
}
