/*
 * Chooses between platform-backed and no-op audio effects. On API level 9 or newer, with a session
 * id other than -1, it builds the real implementation; otherwise it builds one that ignores all
 * settings.
 */
package jp.alvono.android.store.mediaservice.audioeffect;

import android.os.Build;

/**
 * 音声効果工場クラス
 */
public class AudioEffectFactory
{
	public static final EqualizerEffect createEqualizer(final int priority, final int audioSessionId)
	{
		EqualizerEffect equalizer = null;
		if ((Build.VERSION.SDK_INT >= 9) && audioSessionId != -1)
		{
			try
			{
				// If the implementation class fails to load or initialize, the error is swallowed
				// and null is returned, so callers must handle a null equalizer.
				equalizer = new EqualizerEffectImpl(priority, audioSessionId);
			}catch (ExceptionInInitializerError ignore){}catch (NoClassDefFoundError ignore){}
		} else
		{
			// サポート外のバージョンはイコライザーが無効
			equalizer = new NoOpEqualizerEffect();
		}

		return equalizer;
	}

	public static final BassBoostEffect createBassBoost(final int priority, final int audioSessionId)
	{
		if ((Build.VERSION.SDK_INT >= 9) && audioSessionId != -1)
		{
			return new BassBoostEffectImpl(priority, audioSessionId);
		}
		// サポート外のバージョンはバスブーストが無効
		return new NoOpBassBoostEffect();
	}
}
