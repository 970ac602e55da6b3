package jp.alvono.android.store.mediaservice.playlist;

import java.util.List;
import java.util.Random;

/**
 * 再生オプションに応じたNavigatorの生成
 */
public final class QueueFactory<E> {

	/**
	 * 再生オプションに応じたNavigatorを生成します
	 *
	 * @param position 開始位置
	 * @param items 再生トラックリスト
	 * @param loop ループ再生の場合true
	 * @param shuffle ランダム再生の場合true
	 */
	public QueueNavigator<E> createNavigator(int position, List<E> items, boolean loop, boolean shuffle) {
		if (loop) {
			return shuffle ? new LoopShuffleNavigator<E>(position, items) : new LoopSequentialNavigator<E>(position, items);
		} else {
			return shuffle ? new ShuffleNavigator<E>(position, items) : new SequentialNavigator<E>(position, items);
		}
	}

	/**
	 * 新しいランダムナビゲータを作成します
	 *
	 * @param items 再生トラックリスト
	 * @param loop ループ再生の場合true
	 */
	public QueueNavigator<E> createRandomNavigator(List<E> items, boolean loop) {
		int position = new Random().nextInt(items.size());
		return loop ? new LoopShuffleNavigator<E>(position, items) : new ShuffleNavigator<E>(position, items);
	}

	/**
	 * 新しい順序リストを作ります
	 *
	 * @param position 開始位置
	 * @param items 再生トラックリスト
	 */
	public QueueNavigator<E> createSequentialNavigator(int position, List<E> items) {
		return new SequentialNavigator<E>(position, items);
	}

}
