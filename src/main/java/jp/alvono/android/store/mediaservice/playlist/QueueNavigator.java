/*
 * Holds a list of items and a current index, and defines the navigation contract that subclasses
 * build on them. Validity is checked through isValidPosition rather than enforced, so setPosition
 * accepts any int.
 */
package jp.alvono.android.store.mediaservice.playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * 再生トラックリストの再生経路
 */
public abstract class QueueNavigator<E> {

	private int position;

	private List<E> items;

	QueueNavigator(int position, List<E> items) {
		// An out-of-range start, or a null or empty list, falls back to 0; isInRange takes the
		// list as an argument because items is not yet set at this point.
		setPosition(isInRange(position, items) ? position : 0);
		setItems(items);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	List<E> getItems() {
		return items;
	}

	void setItems(List<E> items) {
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	boolean isValidPosition(int position) {
		return isInRange(position, getItems());
	}

	private boolean isInRange(int position, List<E> items) {
		return items != null && items.size() != 0 && position >= 0 && position <= items.size() - 1;
	}

	/**
	 * 再生トラックリストのコピーを作る
	 *
	 * @return コピーされたトラックリスト
	 */
	public List<E> copyItems() {
		return new ArrayList<E>(items);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (E item : items) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(item);
		}
		// Produces, for example, index:1, [a, b, c].
		return String.format("index:%s, [%s]", position, sb.toString());
	}

	/**
	 * 現在のトラックがリストの次の項目に進むことができればtrue、できなければfalse
	 */
	public abstract boolean hasNext();

	/**
	 * 現在のトラックがリストの1つ前の項目に戻れればtrue、戻れなければfalse
	 */
	public abstract boolean hasPrevious();

	/**
	 * 再生経路の現在の要素を返します
	 */
	public abstract E current();

	/**
	 * 再生経路の現在の要素の次の要素を返します
	 */
	public abstract E next();

	/**
	 * 再生経路の1つ前の要素を返します
	 */
	public abstract E previous();

}
