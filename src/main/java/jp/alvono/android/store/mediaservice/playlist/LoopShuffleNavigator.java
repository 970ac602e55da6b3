/*
 * Shuffle navigation that wraps around: the order shuffled once at construction is walked in a
 * cycle, so reaching either end continues at the other end without a new shuffle.
 */
package jp.alvono.android.store.mediaservice.playlist;

import java.util.List;

/**
 * ループランダム再生ナビゲータ。末尾の次は先頭、先頭の前は末尾に移る
 */
class LoopShuffleNavigator<E> extends ShuffleNavigator<E> {

	LoopShuffleNavigator(int position, List<E> items) {
		super(position, items);
	}

	@Override
	public boolean hasNext() {
		return true;
	}

	@Override
	public boolean hasPrevious() {
		return true;
	}

	@Override
	public E next() {
		if (hasNext() && !isValidPosition(getPosition() + 1)) {
			setPosition(0);
			return current();
		} else {
			return super.next();
		}
	}

	@Override
	public E previous() {
		// At index 0 of a 4-item shuffled list, index -1 is invalid, so the position jumps to
		// size() - 1 = 3.
		if (hasPrevious() && !isValidPosition(getPosition() - 1)) {
			setPosition(size() - 1);
			return current();
		} else {
			return super.previous();
		}
	}

}
