/*
 * Ignores every equalizer setting and reports only a fixed range of -1500 to 1500 and a
 * zero-filled level array. setEnabled returns 0, whereas EqualizerEffectImpl returns
 * ERROR_INVALID_OPERATION when it has no effect.
 */
package jp.alvono.android.store.mediaservice.audioeffect;

/**
 * イコライザーが無効時の機能クラス
 */
class NoOpEqualizerEffect implements EqualizerEffect
{

    @Override
    public short[] getBandLevelRange()
    {
        // Each call returns a new array, with index 0 the minimum and index 1 the maximum,
        // matching EqualizerEffectImpl's fallback.
        return new short[] {-1500, 1500};
    }

    @Override
    public short[] getBandLevels()
    {
        // Five bands at 0, as EqualizerEffectImpl reports without an effect.
        return new short[5];
    }

    @Override
    public void setBandLevel(short band, short level)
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
}
