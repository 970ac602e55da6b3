/*
 * Wraps a platform Equalizer with fixed fallbacks: five bands, a level range of -1500 to 1500, and
 * levels of 0. These fallbacks are used when the effect was never created or a query throws.
 * setBandLevel ignores bands outside the range and clamps the level into the reported range before
 * applying it. Failures in construction, setting and release are logged, while failures in queries
 * are swallowed.
 */
package jp.alvono.android.store.mediaservice.audioeffect;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import jp.alvono.android.store.util.Logger;

/**
 * イコライザーで使用するインプリメンテーションクラス
 * 
 */
class EqualizerEffectImpl implements EqualizerEffect
{

    private static final String TAG = EqualizerEffectImpl.class.getSimpleName();

    private Equalizer equalizer = null;

    /**
     * コンストラクタ
     *
     * @param priority 効果の優先順位
     * @param chanelId オーディオセッションID
     */
    public EqualizerEffectImpl (int priority, int chanelId)
    {

        super();

        // A session id of -1 leaves the equalizer null, so every method takes its fallback path.
        if (chanelId != -1)
        {
            try
            {
                equalizer = new Equalizer(priority, chanelId);
            } catch (Exception e)
            {
                Logger.logErrorException(TAG, e);
            }

        }
    }

    /**
     * バンド数を取得する
     *
     * @return バンド数
     */
    public short getNumberOfBands()
    {
        // Fallback band count, kept when there is no effect or when the query throws.
        short result = 5;

        if (equalizer != null)
        {
            try
            {
                result = equalizer.getNumberOfBands();
            } catch (Exception ignore)
            {

            }
        }

        return result;
    }

    @Override
    public short[] getBandLevelRange()
    {
        short[] result = null;
        if (equalizer == null)
        {
            // Returned as {min, max}; setBandLevel relies on index 0 being the minimum and index 1
            // the maximum.
            result = new short[]
            { -1500, 1500 };
        } else
        {
            try
            {
                result = equalizer.getBandLevelRange();
            } catch (Exception ignore)
            {
                result = new short[]
                { -1500,
                        1500 };
            }
        }

        return result;
    }

    @Override
    public short[] getBandLevels()
    {
        // With no effect, or when the query fails, every band reads as 0.
        short[] result = new short[getNumberOfBands()];
        if (equalizer != null)
        {
            try
            {
                // If one band's query throws, the loop stops: bands already read keep their values
                // and the rest stay 0.
                for (short band = 0; band < result.length; band++)
                {
                    result[band] = equalizer.getBandLevel(band);
                }
            } catch (Exception ignore)
            {

            }
        }

        return result;
    }

    @Override
    public void setBandLevel(short band, short level)
    {
        try
        {
            // Bands outside 0 to count minus one are silently ignored, and the band count is
            // queried from the effect again on each call.
            if (equalizer != null && (band >= 0 && getNumberOfBands() > band))
            {
                // レベルをゲインの範囲内に収める
                if (getBandLevelRange()[1] < level)
                {
                    // Example with a range of {-1500, 1500}: 2000 becomes 1500, -1800 becomes
                    // -1500, and 300 passes unchanged; the range is fetched again for each
                    // comparison.
                    level = getBandLevelRange()[1];
                } else if (level < getBandLevelRange()[0])
                {
                    level = getBandLevelRange()[0];
                }

                equalizer.setBandLevel(band, level);
            }
        }  catch (Exception e)
        {
            Logger.logErrorException(TAG, e);
        }
    }

    @Override
    public void release()
    {
        if (equalizer != null)
        {
            try
            {
                equalizer.release();
            } catch (Exception e)
            {
                Logger.logErrorException(TAG, e);
            }
        }
    }

    @Override
    public int setEnabled(boolean enable)
    {
        // Stays ERROR_INVALID_OPERATION when there is no effect or the call throws; otherwise it
        // holds the platform's status.
        int result = AudioEffect.ERROR_INVALID_OPERATION;
        if (equalizer != null)
        {
            try
            {
                result = equalizer.setEnabled(enable);
            } catch (Exception ignore)
            {}
        }
        return result;
    }

}
