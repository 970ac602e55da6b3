/*
 * Abstract base that gives every MetadataRetriever getter a neutral default (null strings, 0
 * numbers, empty byte arrays), so a subclass overrides only what it can read. setDataSource and
 * release have no body here and are left to subclasses. It keeps the constructor's Context for
 * subclasses and offers two helpers, toInt and extractCurrentTrackNumber, that turn tag strings
 * into ints and fall back to 0.
 */
package jp.alvono.android.lib.recometalibrary.metadata;

import android.content.Context;
import android.text.TextUtils;

/**
 * Movie metadata capture mother child.
 *
 * 動画メタ取得子の親です。
 */
public abstract class MetadataRetrieverImpl implements MetadataRetriever {

	@SuppressWarnings("unused")
	private static final String TAG = MetadataRetrieverImpl.class.getSimpleName();

	/**
	 * Context.
	 *
	 * コンテクスト.
	 */
	protected Context mContext;

	@Override
	public String getAudioCodec() {
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getTitleKana() {
		return null;
	}

	@Override
	public String getAlbum() {
		return null;
	}

	@Override
	public String getAlbumKana() {
		return null;
	}

	@Override
	public String getAlbumArtist() {
		return null;
	}

	@Override
	public String getAlbumArtistKana() {
		return null;
	}

	@Override
	public String getArtist() {
		return null;
	}

	@Override
	public String getArtistKana() {
		return null;
	}

	@Override
	public int getDiskNumber() {
		return 0;
	}

	@Override
	public int getTrackNumber() {
		return 0;
	}

	@Override
	public int getDuration() {
		return 0;
	}

	@Override
	public int getBitrate() {
		return 0;
	}

	@Override
	public String getCpItemNumber() {
		return null;
	}

	@Override
	public String getSampleRate() {
		return null;
	}

	@Override
	public String getBitsDepth() {
		return null;
	}

	@Override
	public int getTotalTrackNumber() {
		return 0;
	}

	/**
	 * キャプチャーフレーム画像を取得する.<br>
	 */
	@Override
	public byte[] getCaptureFrame() {
		// A new empty array, not null, so callers of the default can read its length without a
		// null check.
		return new byte[0];
	};

	/**
	 * Genre information.
	 *
	 * ジャンル情報.
	 */
	@Override
	public String getGenre() {
		return null;
	};

	/**
	 * 購入情報を取得する
	 *
	 * @return
	 */
	@Override
	public String getCpPurchaseInfo() {
		return null;
	}

	@Override
	public byte[] getAlbumArt() {
		return new byte[0];
	}

	@Override
	public String getMimeType() {
		return null;
	}

	/**
	 * Default constructor.
	 *
	 * デフォルトコンストラクタ。
	 *
	 * @param context
	 *            コンテクスト
	 */
	public MetadataRetrieverImpl(Context context) {
		mContext = context;
	}

	// ///////////////////////////////////////
	// protected methods
	// ///////////////////////////////////////
	/**
	 * String 型を int 型に変換する。
	 *
	 * @param strInt
	 *            String 型の数字
	 * @return int 型の数字
	 */
	protected int toInt(String strInt) {
		int result = 0;

		try {
			// Null and "" skip parsing and give 0. Text such as "abc", or "3000000000" which
			// overflows int, throws NumberFormatException, which is caught and also gives 0. "-5"
			// parses to -5.
			if (!TextUtils.isEmpty(strInt)) {
				result = Integer.parseInt(strInt);
			}
		} catch (NumberFormatException e) {

		}

		return result;
	}

	/**
	 * 現在のトラック番号を解析する。
	 *
	 * @param number
	 *            トラック数文字列
	 * @return トラック数
	 */
	protected int extractCurrentTrackNumber(String number) {
		int result = 0;
		if (number != null) {
			// Keeps only the part before the first slash. For example, " 4 /12" becomes "4" and
			// gives 4, and "7" with no slash gives 7.
			String trackNumbers = number.split("/")[0].trim();
			result = toInt(trackNumbers);
		}

		return result;
	}
}
