/*
 * Sequential navigation over a randomly reordered copy of the items, built once in the
 * constructor.
 */
package jp.alvono.android.store.mediaservice.playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * ランダム再生ナビゲータ
 */
class ShuffleNavigator<E> extends SequentialNavigator<E> {

	private Random random;

	ShuffleNavigator(int position, List<E> items) {
		super(position, items);
		random = random = new Random();
		reshuffle();
	}

	// 現在の要素を先頭にし、残りをランダムに並べる
	private void reshuffle() {
		// For [a, b, c, d] at index 2, the result starts with c, followed by a, b and d in random
		// order; the caller's list is copied, not changed.
		List<E> tmp = new ArrayList<E>(getItems());
		List<E> result = new ArrayList<E>(tmp.size());
		if (!tmp.isEmpty()) result.add(tmp.remove(getPosition()));
		while (tmp.size() > 0) {
			int n = random.nextInt(tmp.size());
			result.add(tmp.remove(n));
		}
		setItems(result);
		setPosition(0);
	}

}
