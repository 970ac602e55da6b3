package jp.alvono.android.store.mediaservice.audioeffect;

/**
 * イコライザー効果インターフェイス
 */
public interface EqualizerEffect
{

	/**
	 * ゲインの範囲を取得する.
	 *
	 * @return ゲインの範囲
	 */
	public abstract short[] getBandLevelRange();

	/**
	 * 各バンドのゲインのレベルを取得する.
	 *
	 * @return 各バンドのゲインのレベル
	 */
	public abstract short[] getBandLevels();

	/**
	 * ゲインのレベルを設定する.
	 *
	 * @param band 調整を行うバンドのインデックス
	 * @param level ゲインのレベル
	 */
	public abstract void setBandLevel(short band, short level);

	/**
	 * リソースの解放を行う.
	 */
	public abstract void release();

	/**
	 * コントロールの有効化、無効化を行う.
	 *
	 * @param enable 有効・無効フラグ
	 * @return 処理結果
	 */
	public abstract int setEnabled(boolean enable);

}
