package jp.alvono.android.store.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import jp.alvono.android.store.R;

/**
 * A VerticalSeekBar2 with a single listener for progress, touch start and touch end. Setting a new
 * listener replaces the old one.
 */
public class VerticalSeekBar extends VerticalSeekBar2 {
    
    /** シークバーの変化を通知するリスナ */
    private OnVerticalSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        // Every constructor ends in the three-argument one with the platform seek bar style.
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        Resources res = context.getResources();
        // Both paddings use the same dimension and are assigned after the superclass constructor
        // has run.
        paddingVertical = res.getDimensionPixelSize(R.dimen.seekbar_vertical_padding);
        paddingHorizontal = res.getDimensionPixelSize(R.dimen.seekbar_vertical_padding); 
    }

    @Override
    void setVisualProgress(float percent, boolean fromUser) {
        super.setVisualProgress(percent, fromUser);
        if (changeListener != null) {
            changeListener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    public void setOnSeekBarChangeListener(OnVerticalSeekBarChangeListener listener) {
        changeListener = listener;
    }

    @Override
    void onTouchStart() {
        if (changeListener != null) {
            changeListener.onStartTrackingTouch(this);
        }

    }

    @Override
    void onTouchEnd() {
        if (changeListener != null) {
            changeListener.onStopTrackingTouch(this);
        }
    }

    /**
     * A callback that notifies clients when the progress level has been changed.
     */
    public static interface OnVerticalSeekBarChangeListener {

        /**
         * Notification that the progress level has changed.
         *
         * @param seekBar The SeekBar whose progress has changed
         * @param progress The current progress level.
         * @param fromUser True if the progress change was initiated by the user.
         */
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

        /**
         * Notification that the user has started a touch gesture.
         * @param seekBar The SeekBar in which the touch gesture began
         */
        void onStartTrackingTouch(VerticalSeekBar seekBar);

        /**
         * Notification that the user has finished a touch gesture.
         * @param seekBar The SeekBar in which the touch gesture began
         */
        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }
}
