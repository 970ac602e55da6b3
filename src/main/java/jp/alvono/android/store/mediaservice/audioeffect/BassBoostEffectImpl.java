/*
 * Wraps a platform BassBoost so that its failures never reach the caller. A failure in
 * construction is logged and leaves the effect null. Every other method checks for null before
 * using it. With no effect, queries return false and setEnabled returns ERROR_INVALID_OPERATION.
 */
package jp.alvono.android.store.mediaservice.audioeffect;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;

import jp.alvono.android.store.util.Logger;

/**
 * バスブーストで使用するインプリメンテーションクラス
 */
class BassBoostEffectImpl implements BassBoostEffect
{

	private static final String TAG = BassBoostEffectImpl.class.getSimpleName();

	private BassBoost bassBoost = null;

	/**
	 * コンストラクタ.
	 * 当コンストラクタが呼び出されたタイミングで{@link android.media.audiofx.BassBoost}が生成される。
	 *
	 * @param priority 効果の優先順位
	 * @param audioSessionId オーディオセッションID
	 */
	public BassBoostEffectImpl(final int priority, final int audioSessionId)
	{
		super();

		// A session id of -1 leaves the effect null, so every method takes its fallback path.
		if (audioSessionId != -1)
		{
			try {
				bassBoost = new BassBoost(priority, audioSessionId);
			} catch (Exception e) {
				Logger.logErrorException(TAG, e);
			}
		}
	}

	@Override
	public boolean isStrengthSupported()
	{
		boolean result = false;

		if (bassBoost != null)
		{
			try
			{
				// Stays false when there is no effect or when the query throws.
				result = bassBoost.getStrengthSupported();
			} catch (Exception ignore)
			{}
		}

		return result;
	}

	@Override
	public void setStrength(final short strength)
	{
		if (bassBoost != null)
		{
			try
			{
				bassBoost.setStrength(strength);
			} catch (Exception e)
			{
				Logger.logErrorException(TAG, e);
			}
		}
	}

	@Override
	public void release()
	{
		if (bassBoost != null)
		{
			try
			{
				bassBoost.release();
			} catch (Exception e)
			{
				Logger.logErrorException(TAG, e);
			}
		}
	}

	@Override
	public int setEnabled(final boolean enable)
	{
		// Stays ERROR_INVALID_OPERATION when there is no effect or the call throws; otherwise it
		// holds the platform's status.
		int result = AudioEffect.ERROR_INVALID_OPERATION;
		if (bassBoost != null)
		{
			try
			{
				result = bassBoost.setEnabled(enable);
			} catch (Exception ignore)
			{}
		}
		return result;
	}

	@Override
	public boolean isEnabled()
	{
		// Short-circuits to false when no effect was created.
		return bassBoost != null && bassBoost.getEnabled();
	}
}
