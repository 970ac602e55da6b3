/*
 * Ignores every bass boost setting. Strength is reported as unsupported, setEnabled reports 0, and
 * the effect always reads as disabled.
 */
package jp.alvono.android.store.mediaservice.audioeffect;

/**
 * バスブーストが無効時の機能クラス
 */
class NoOpBassBoostEffect implements BassBoostEffect
{
	@Override
	public boolean isStrengthSupported()
	{
		return false;
	}

	@Override
	public void setStrength(short strength)
	{
    	// do-nothing
	}

	@Override
	public void release()
	{
        // do-nothing
	}

	@Override
	public int setEnabled(boolean enable)
	{
		return 0;
	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}
}
