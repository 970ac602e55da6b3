/*
 * Orders album or track response data for a raw Comparator: sortType 0 sends both items to
 * compareAlbums, 1 to compareTracks, and any other value makes every pair equal. Both paths first
 * decide a hi-res item against its plain counterpart, then fall back to compareMusicFiles on the
 * first music file's rate and bit. sortOrder, 1 unless set, multiplies each non-zero result, so -1
 * reverses the order.
 */
package jp.alvono.android.store.util;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.List;

import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.BaseResponseData;
import jp.alvono.android.store.conn.appfront.v2.response.data.MusicFile;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;

/**
 * アルバムとトラックのComparator<br>
 * 
 * 
 */
public class ItemComparator implements Comparator {

	/** ソート順序 */
	private int sortOrder = 1;

	/** ソートタイプ */
	private int sortType;

	/**
	 * インスタンスを構築する
	 * 
	 * @param type
	 *            ソートタイプ
	 */
	public ItemComparator(int type) {
		this.sortType = type;
	}

	/**
	 * インスタンスを構築する
	 * 
	 * @param type
	 *            ソートタイプ
	 * @param order
	 *            ソート順序
	 */
	public ItemComparator(int type, int order) {
		this.sortType = type;
		this.sortOrder = order;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		// These casts, and the Album2 or Track2 cast in each branch, throw ClassCastException when
		// the list holds another class.
		return compareItems((BaseResponseData) lhs, (BaseResponseData) rhs);
	}

	/**
	 * 楽曲を比較する。
	 * 
	 * 「ハイレゾ」種類が異なるものの場合、「ハイレゾ」を優先。
	 * 
	 * @param left
	 *            左オブジェクト（Track2）
	 * @param right
	 *            右オブジェクト（Track2）
	 * @return 結果
	 */
	private int compareTracks(final BaseResponseData left, final BaseResponseData right) {

		final Track2 leftTrack2 = (Track2) left;
		final Track2 rightTrack2 = (Track2) right;

		// Null items compare equal to anything.
		if (null == leftTrack2 || null == rightTrack2) {
			return 0;
		}

		// Only the HIRES_SINGLE against SINGLE pairing is decided here: with sortOrder 1 the
		// hi-res track returns 1 and so sorts after the plain one in ascending order; any other
		// type pair goes to the file comparison.
		if (leftTrack2.type.equalsIgnoreCase("HIRES_SINGLE") && rightTrack2.type.equalsIgnoreCase("SINGLE")) {
			return sortOrder;
		} else if (rightTrack2.type.equalsIgnoreCase("HIRES_SINGLE") && leftTrack2.type.equalsIgnoreCase("SINGLE")) {
			return sortOrder * -1;
		} else {
			return compareMusicFiles(leftTrack2.musicfiles, rightTrack2.musicfiles);
		}
	}

    /**
     * アルバムを比較する
     * 
     * アルバムが同一タイトルで、「ハイレゾ」種類が異なるものの場合、「ハイレゾ」を優先。
     * ここでの判断基準は、アルバム名とハイレゾかどうかのみ判断。
     * 
     * @param left 左オブジェクト（Album2）
     * @param right 右オブジェクト（Album2）
     * @return 結果
     */
    private int compareAlbums(final BaseResponseData left, final BaseResponseData right) {
        
        final Album2 leftAlbum2 = (Album2) left;
        final Album2 rightAlbum2 = (Album2) right;
        
        if(null == leftAlbum2 || null == rightAlbum2) {
            return 0;
        }


		// Titles are matched on their "ja" entry ignoring case; albums with different titles
		// always compare as 0, so this only orders editions of one title.
		if (leftAlbum2.title.get("ja").equalsIgnoreCase(rightAlbum2.title.get("ja"))) {
			if (leftAlbum2.type.equalsIgnoreCase("HIRES_ALBUM") && rightAlbum2.type.equalsIgnoreCase("ALBUM")) {
				return sortOrder;
			} else if (rightAlbum2.type.equalsIgnoreCase("HIRES_ALBUM") && leftAlbum2.type.equalsIgnoreCase("ALBUM")) {
				return sortOrder * -1;
			} else {
				return compareMusicFiles(leftAlbum2.musicfiles, rightAlbum2.musicfiles);
			}
		}

        return 0;
    }

	/**
	 * アイテムの比較<br>
	 * 
	 * @param lhs
	 *            左辺オブジェクト
	 * @param rhs
	 *            右辺オブジェクト
	 * @return 結果
	 */
	public int compareItems(final BaseResponseData lhs, final BaseResponseData rhs) {

		int result = 0;

		switch (this.sortType) {
		case 0:
			// アルバム
			result = compareAlbums(lhs, rhs);
			break;
		case 1:
			// トラック
			result = compareTracks(lhs, rhs);
			break;
		default:
			result = 0;
			break;
		}

		return result;
	}

	/**
	 * MusicFileの比較
	 * 
	 * rate、bitの順で比較
	 * 
	 * */
	private int compareMusicFiles(final List<MusicFile> leftMusicFiles, final List<MusicFile> rightMusicFiles) {

		int result = 0;

		// A missing or empty list on either side makes the pair equal.
		if (leftMusicFiles == null || leftMusicFiles.size() <= 0) {
			return 0;
		}

		if (rightMusicFiles == null || rightMusicFiles.size() <= 0) {
			return 0;
		}

		try {
			// 先頭要素のみ比較する
			String left_s_rate = leftMusicFiles.get(0).rate;
			String right_s_rate = rightMusicFiles.get(0).rate;

			if (TextUtils.isEmpty(left_s_rate) || TextUtils.isEmpty(right_s_rate)) {
				return 0;
			}

			// Equal rate strings go on to bit, compared as text: "24" against "16" gives 1, times
			// sortOrder.
			if (left_s_rate.compareTo(right_s_rate) == 0) {

				String left_bit = leftMusicFiles.get(0).bit;
				String right_bit = rightMusicFiles.get(0).bit;

				if (TextUtils.isEmpty(left_bit) || TextUtils.isEmpty(right_bit)) {
					return 0;
				}

				result = left_bit.compareTo(right_bit) * sortOrder;
			} else {
				// Different rate strings are parsed as numbers, so "44.1" against "96" gives -1
				// times sortOrder, and "96.0" against "96" gives 0. A rate that does not parse
				// lands in the catch and yields 0.
				Double left_rate = Double.valueOf(left_s_rate);
				Double right_rate = Double.valueOf(right_s_rate);
				result = left_rate.compareTo(right_rate) * sortOrder;
			}
		} catch (Exception e) {
			return 0;
		}
		return result;
	}
}
