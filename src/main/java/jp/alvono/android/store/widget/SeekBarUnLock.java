package jp.alvono.android.store.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Slide-to-unlock bar: the thumb must be dragged from the start to the end. Letting go at the end
 * calls the UnlockListener; letting go before it sends the thumb back to the start. A touch that
 * does not begin on the thumb is ignored, so a tap can't unlock.
 */
public class SeekBarUnLock extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface UnlockListener {
        void onUnlock();
    }

    private UnlockListener unlockListener;

    public SeekBarUnLock(Context context) {
        this(context, null);
    }

    public SeekBarUnLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        setOnSeekBarChangeListener(this);
    }

    public void setOnUnlockListener(UnlockListener listener) {
        unlockListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Drawable thumb = getThumb();
            int thumbWidth = thumb != null ? thumb.getIntrinsicWidth() : 0;
            if (event.getX() > getPaddingLeft() + thumbWidth) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        boolean unlocked = getProgress() >= getMax();
        setProgress(0);
        if (unlocked && unlockListener != null) {
            unlockListener.onUnlock();
        }
    }
}
