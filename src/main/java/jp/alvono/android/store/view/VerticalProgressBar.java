package jp.alvono.android.store.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import jp.alvono.android.store.Attrs;

/**
 * Progress bar standing upright: the progress drawable's level grows with progress, and a
 * vertical clip in the drawable fills it from the bottom. Subclasses place the drawable (its
 * bounds), the thumb and the touch handling, and follow progress through setVisualProgress.
 */
class VerticalProgressBar extends View {

    /** Size limits of the track from the style, in pixels. */
    int mMinWidth;
    int mMaxWidth;
    int mMinHeight;
    int mMaxHeight;

    /**
     * Padding around the track that a subclass sets after this constructor; from the time the
     * view is attached it replaces the view's padding, so a thumb centred on the track's ends
     * stays inside the view.
     */
    int paddingVertical;
    int paddingHorizontal;

    /** The parent, known once attached; a dragging subclass stops it intercepting touches. */
    ViewParent mParentView;

    private int mProgress;
    private int mMax;
    private Drawable mProgressDrawable;

    VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleable.ProgressBar, defStyle, 0);
        mMaxWidth = a.getDimensionPixelSize(0, 48);
        mMaxHeight = a.getDimensionPixelSize(1, 48);
        mMax = Math.max(0, a.getInt(2, 100));
        mProgress = Math.min(mMax, Math.max(0, a.getInt(3, 0)));
        mProgressDrawable = a.getDrawable(4);
        mMinWidth = a.getDimensionPixelSize(5, 24);
        mMinHeight = a.getDimensionPixelSize(6, 24);
        a.recycle();
        if (mProgressDrawable != null) {
            mProgressDrawable.setCallback(this);
            updateLevel();
        }
    }

    public synchronized int getMax() {
        return mMax;
    }

    /**
     * A negative max counts as 0; progress above the new max is lowered to it.
     */
    public synchronized void setMax(int max) {
        max = Math.max(0, max);
        if (max != mMax) {
            mMax = max;
            if (mProgress > max) {
                mProgress = max;
            }
            refreshProgress(false);
        }
    }

    public synchronized int getProgress() {
        return mProgress;
    }

    public synchronized void setProgress(int progress) {
        setProgress(progress, false);
    }

    /**
     * Progress is kept within 0..max; an unchanged value does nothing.
     */
    synchronized void setProgress(int progress, boolean fromUser) {
        progress = Math.min(mMax, Math.max(0, progress));
        if (progress != mProgress) {
            mProgress = progress;
            refreshProgress(fromUser);
        }
    }

    public void setProgressDrawable(Drawable d) {
        if (mProgressDrawable != null) {
            mProgressDrawable.setCallback(null);
        }
        mProgressDrawable = d;
        if (d != null) {
            d.setCallback(this);
        }
        refreshProgress(false);
        requestLayout();
    }

    Drawable getProgressDrawable() {
        return mProgressDrawable;
    }

    Drawable getCurrentDrawable() {
        return mProgressDrawable;
    }

    /**
     * Called after every change of progress with its share of max (0 to 1).
     */
    void setVisualProgress(float scale, boolean fromUser) {
    }

    private float getScale() {
        return mMax > 0 ? (float) mProgress / mMax : 0;
    }

    private void updateLevel() {
        Drawable d = mProgressDrawable;
        Drawable progressLayer = d instanceof LayerDrawable
                ? ((LayerDrawable) d).findDrawableByLayerId(android.R.id.progress) : null;
        (progressLayer != null ? progressLayer : d).setLevel((int) (getScale() * 10000));
    }

    private void refreshProgress(boolean fromUser) {
        if (mProgressDrawable != null) {
            updateLevel();
        }
        invalidate();
        setVisualProgress(getScale(), fromUser);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mParentView = getParent();
        if (paddingVertical > 0 || paddingHorizontal > 0) {
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mProgressDrawable || super.verifyDrawable(who);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mProgressDrawable != null) {
            canvas.save();
            canvas.translate(mPaddingLeft, mPaddingTop);
            mProgressDrawable.draw(canvas);
            canvas.restore();
        }
    }
}
