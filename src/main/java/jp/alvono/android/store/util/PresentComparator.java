/*
 * Orders Present objects by their id read as a long, ascending; null presents, empty ids and ids
 * that fail to parse all compare as equal.
 */
package jp.alvono.android.store.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Comparator;

import jp.alvono.android.store.conn.appfront.v2.response.data.Present;

/**
 * プレゼントのComparator<br>
 * 
 * 
 */
public class PresentComparator implements Comparator {

	/** ソート順序 */
	private int sortOrder = 1;
	private SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * インスタンスを構築する
	 */
	public PresentComparator() {
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return comparePresents((Present) lhs, (Present) rhs);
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
	public int comparePresents(Present lhs, Present rhs) {

		int result = 0;

		result = compareIds(lhs,rhs);

		return result;
	}

	/**
	 * IdをLongに変換して比較。
	 * 
	 * 変換できない場合は0
	 * 
	 * @param left
	 *            左オブジェクト（Present）
	 * @param right
	 *            右オブジェクト（Present）
	 * @return 結果
	 */
	private int compareIds(final Present left, final Present right) {

		final Present leftPresent = (Present) left;
		final Present rightPresent = (Present) right;
		int result = 0;
		// A null on either side makes the pair equal.
		if (leftPresent == null || rightPresent == null) {
			return result;
		}
		String left_s_id = leftPresent.id;
		String right_s_id = rightPresent.id;
		
		if (TextUtils.isEmpty(left_s_id)|| TextUtils.isEmpty(right_s_id)) {
			return 0;
		}
		
		try{
			// This is numeric order, not text order: ids "9" and "10" give -1 here, where string
			// comparison would give a positive value. An id outside the long range or with
			// non-digits throws NumberFormatException and yields 0.
			result = Long.valueOf(left_s_id).compareTo(Long.valueOf(right_s_id));
		}catch(NumberFormatException e){
			result =  0;
		}
		return result;
	}
}
