/*
 * Walks the list in its stored order and reports a neighbour only when that index lies inside the
 * list.
 */
package jp.alvono.android.store.mediaservice.playlist;

import java.util.List;

/**
 * 連続再生ナビゲータ
 */
class SequentialNavigator<E> extends QueueNavigator<E> {

	SequentialNavigator(int position, List<E> items) {
		super(position, items);
	}

	@Override
	public boolean hasNext() {
		return isValidPosition(getPosition() + 1);
	}

	@Override
	public boolean hasPrevious() {
		return isValidPosition(getPosition() - 1);
	}

	@Override
	public E current() {
		return isValidPosition(getPosition()) ? getItems().get(getPosition()) : null;
	}

	@Override
	public E next() {
		// Moves even past the end, so calling next at the last index leaves the position at size()
		// and returns null; check hasNext first.
		setPosition(getPosition() + 1);
		return current();
	}

	@Override
	public E previous() {
		setPosition(getPosition() - 1);
		return current();
	}

}
