package jp.alvono.android.store.mediaservice.audioeffect;

/**
 * バスブースト効果インターフェイス
 */
public interface BassBoostEffect
{

	/**
	 * ストレングスがサポートされているかどうかを取得する.
	 *
	 * @return ストレングスがサポートされているかどうか
	 * true : サポートされている
	 * false : サポートされていない
	 */
	public boolean isStrengthSupported();

	/**
	 * バスブーストの強さを設定する.
	 *
	 * @param strength バスブーストの強さ
	 */
	public void setStrength(short strength);

	/**
	 * リソースの解放を行う.
	 */
	public void release();

	/**
	 * コントロールの有効化、無効化を行う.
	 *
	 * @param enable 有効・無効フラグ
	 * @return 処理結果
	 */
	public int setEnabled(boolean enable);

	public boolean isEnabled();
}
