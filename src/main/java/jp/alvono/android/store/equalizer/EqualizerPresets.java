package jp.alvono.android.store.equalizer;

/**
 * Contains equalizer presets.
 */
public class EqualizerPresets
{
    /** Preset low cut performance */
    public static final int[] PRESET_LOW_CUT = {-8, -8, -8, -8, -8};

    /** Preset flat performance */
    public static final int[] PRESET_FLAT = {0, 0, 0, 0, 0};

    /** Preset rock performance */
    public static final int[] PRESET_ROCK = {-1, 3, 5, 4, 4};

    /** Preset bass boost performance */
    public static final int[] PRESET_BASS_BOOST = {7, 0, -3, 0, 7};

    /** Preset pop performance */
    public static final int[] PRESET_POP = {4, 5, 0, 3, 5};

    /** Preset jazz performance */
    public static final int[] PRESET_JAZZ = {1, 3, -1, 3, 5};

    /** Preset classical performance */
    public static final int[] PRESET_CLASSICAL = {2, 6, -4, 3, 5};

    /** Preset vocal performance */
    public static final int[] PRESET_VOCAL = {7, 3, -2, 2, 8};
}
