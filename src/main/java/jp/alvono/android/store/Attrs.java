package jp.alvono.android.store;

/**
 * Attribute sets of platform styleables, which apps can't read from android.R.styleable, for
 * obtainStyledAttributes. Each set is sorted by attribute id, as obtainStyledAttributes needs; an
 * attribute's index in its set is the index to read it with.
 */
public final class Attrs {

    public static final class Styleable {

        /** thumb (0), thumbOffset (1). */
        public static final int[] SeekBar = {
                android.R.attr.thumb, android.R.attr.thumbOffset };

        /** disabledAlpha (0). */
        public static final int[] Theme = { android.R.attr.disabledAlpha };

        /**
         * maxWidth (0), maxHeight (1), max (2), progress (3), progressDrawable (4), minWidth (5),
         * minHeight (6).
         */
        public static final int[] ProgressBar = {
                android.R.attr.maxWidth, android.R.attr.maxHeight, android.R.attr.max,
                android.R.attr.progress, android.R.attr.progressDrawable, android.R.attr.minWidth,
                android.R.attr.minHeight };
    }
}
