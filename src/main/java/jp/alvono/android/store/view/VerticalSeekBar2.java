/*
 * Vertical seek bar built on VerticalProgressBar: touch y and D-pad up and down set the progress,
 * with 0 at the bottom and max at the top. The constructor reads the thumb drawable, thumb offset
 * and disabled alpha from styled attributes. onSizeChanged and setVisualProgress place the thumb
 * through setThumbPos, and onDraw paints it shifted by the padding and thumb offset. onTouchStart
 * and onTouchEnd are empty here.
 */
package jp.alvono.android.store.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.alvono.android.store.Attrs;

class VerticalSeekBar2 extends VerticalProgressBar {


    /**
     * サムの描画動作.
     */
    private Drawable mThumb;

    /** サムの高さ */
    private int mThumbOffset;

    /**
     * キースクロールの移動量.
     */
    private int mKeyProgressIncrement = 1;

    /**
     * タッチOFFSET.
     */
    private float mTouchOffset;

    /**
     * タッチが効いているかのフラグ
     */
    private boolean mTouchEnabled = true;

    /**
     * 無効アルファ値.
     */
    private float mDisabledAlpha;

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param attrs
     *            アトリビュートセット
     * @param defStyle
     *            スタイル
     */
    VerticalSeekBar2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // サムの描画処理
        TypedArray styleArray = context.obtainStyledAttributes(attrs,
                Attrs.Styleable.SeekBar, defStyle, 0);
        // Index 0 is the thumb and index 1 the offset; setThumb runs first, so the offset defaults
        // to half the thumb's height.
        setThumb(styleArray.getDrawable(0));
        setThumbOffset(styleArray.getDimensionPixelOffset(1, getThumbOffset()));
        styleArray.recycle();

        // 無効のalpha値を取得
        styleArray = context.obtainStyledAttributes(attrs,
                Attrs.Styleable.Theme, 0, 0);
        // Opacity factor for the progress drawable while disabled, 0.5 if the theme does not give
        // one.
        mDisabledAlpha = styleArray.getFloat(0, 0.5f);
        styleArray.recycle();
    }

    /**
     * サムを設定する.
     * 
     * @param thumb
     *            設定するサム
     */
    public void setThumb(Drawable thumb) {
        if (thumb != null) {
            thumb.setCallback(this);
            // A new thumb resets the offset to half its height, replacing any earlier
            // setThumbOffset value; a 40 px thumb gives 20.
            mThumbOffset = thumb.getIntrinsicHeight() / 2;
        }
        mThumb = thumb;
        invalidate();
    }

    /**
     * サムの高さを取得.
     * 
     * @return サムのy位置
     */
    public int getThumbOffset() {
        return mThumbOffset;
    }

    /**
     * サムの高さを設定.
     * 
     * @param thumbOffset
     *            サムオフセット位置
     */
    public void setThumbOffset(int thumbOffset) {
        mThumbOffset = thumbOffset;
        invalidate();
    }

    /**
     * キーイベントのオフセット量を設定.
     * 
     * @param increment
     *            増加幅
     */
    public void setKeyProgressIncrement(int increment) {
        // Stored as a magnitude, so -5 becomes 5; key handling adds or subtracts it by direction.
        mKeyProgressIncrement = increment < 0 ? -increment : increment;
    }

    /**
     * キーイベントの移動量を取得.
     * 
     * @return 移動量
     */
    public int getKeyProgressIncrement() {
        return mKeyProgressIncrement;
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        // Example: max 1000 with step 1 gives 1000 presses, which is over 20, so the step becomes
        // round(1000 / 20) = 50. Math.max keeps the step at least 1 for small max values.
        if (mKeyProgressIncrement == 0 || getMax() / mKeyProgressIncrement > 20) {
            // It will take the user too long to change this via keys, change it
            // to something more reasonable
            setKeyProgressIncrement(Math.max(1, Math.round(getMax() / 20f)));
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable dr) {
        // Lets the thumb's invalidate callbacks, set in setThumb, redraw this view.
        return dr == mThumb || super.verifyDrawable(dr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {
            progressDrawable
                    .setAlpha(isEnabled() ? 0xFF : (int) (0xFF * mDisabledAlpha));
        }
        if (mThumb != null && mThumb.isStateful()) {
            int[] state = getDrawableState();
            mThumb.setState(state);
        }
    }

    @Override
    void setVisualProgress(float pro, boolean fromUser) {
        Drawable thumb = mThumb;
        if (thumb != null) {
            // Integer.MIN_VALUE tells setThumbPos to keep the thumb's current left and right, so
            // only its vertical place changes.
            setThumbPos(getHeight(), thumb, pro, Integer.MIN_VALUE);
            invalidate();
        }
    }

    /**
     * サイズが変更されたときに呼ばれる関数.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        //サムの幅
        int thumbWidth = 0;
        //VerticalProgressbarのサイズ調整
        Drawable currentDrawable = getCurrentDrawable();
        //ドラッグのイメージ
        Drawable thumb = mThumb;
        if (thumb == null) {
            thumbWidth = 0;
        } else {
            thumbWidth = thumb.getIntrinsicWidth();
        }

        //トラックの幅
        int trackWidth = Math.min(mMaxWidth, w - mPaddingRight - mPaddingLeft);
        //MAXを取得します
        int max = getMax();
        //現在の値
        int progress = getProgress();
        //MAXのパーセントを計算します
        float scale = max > 0 ? (float) progress / (float) max : 0;

        if (thumbWidth > trackWidth) {
            // Example: thumb 30 px, track 10 px: the gap is 10, the thumb spans -10 to 20 and the
            // track drawable starts at 10.
            int gapForCenteringTrack = (thumbWidth - trackWidth) / 2;
            if (thumb != null) {
                setThumbPos(h, thumb, scale, -gapForCenteringTrack);
            }
            if (currentDrawable != null) {
                currentDrawable.setBounds(gapForCenteringTrack, 0, w - mPaddingRight - mPaddingLeft
                        - gapForCenteringTrack, h - mPaddingBottom - mPaddingTop);
            }
        } else {
            if (currentDrawable != null) {
                currentDrawable.setBounds(0, 0, w - mPaddingRight - mPaddingLeft, h - mPaddingBottom - mPaddingTop);
            }
            // Example: track 20 px, thumb 10 px: the gap is 5, so the thumb spans 5 to 15.
            int gap = (trackWidth - thumbWidth) / 2;
            if (thumb != null) {
                setThumbPos(h, thumb, scale, gap);
            }
        }
    }

    /**
     * サムの範囲を設定.
     *
     * @param h
     *      高さ
     * @param thumb
     *      Drawableサム
     * @param scale
     *      距離
     * @param gap
     *      ギャップ
     */
    private void setThumbPos(int h, Drawable thumb, float scale, int gap) {
        // Travel length is the padded height minus the thumb height plus twice the offset.
        // Example: h 300, no padding, thumb 40 px, offset 20 gives 300.
        int available = h - mPaddingTop - mPaddingBottom;
        int thumbWidth = thumb.getIntrinsicWidth();
        int thumbHeight = thumb.getIntrinsicHeight();
        available -= thumbHeight;
        available += mThumbOffset * 2;

        // 縦方向のため、最大値が上端になるよう反転
        int thumbPos = (int) ((1.0f - scale) * available);

        int leftBound, rightBound;
        // This is the sentinel from setVisualProgress, meaning reuse the existing left and right
        // bounds. The bounds set below span leftBound to rightBound horizontally.
        if (gap == Integer.MIN_VALUE) {
            Rect oldBounds = thumb.getBounds();
            leftBound = oldBounds.left;
            rightBound = oldBounds.right;
        } else {
            leftBound = gap;
            rightBound = gap + thumbWidth;
        }

        // Canvas will draw the drawable into bounds that are specified
        // relative to the canvas.
        thumb.setBounds(leftBound, thumbPos, rightBound, thumbPos
                + thumbHeight);
    }

    /**
     * ビューのレンダリング.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (mThumb != null) {
            canvas.save();
            // Moving up by mThumbOffset lets the thumb stick out past the track ends; the 225 to
            // 265 bounds above are drawn at 205 to 245.
            canvas.translate(mPaddingLeft, mPaddingTop - mThumbOffset);
            mThumb.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * ビューのサイズを計測.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {

        int dw = 0;
        int dh = 0;
        Drawable currentDrawable = getCurrentDrawable();
        //サムの幅
        int thumbWidth = mThumb == null ? 0 : mThumb
                .getIntrinsicWidth();
        //進捗バーの画像の幅を取得します.
        if (currentDrawable != null) {
            // The drawable's intrinsic width is clamped to mMinWidth..mMaxWidth before comparing
            // with the thumb.
            dw = Math.max(mMinWidth, Math.min(mMaxWidth, currentDrawable
                    .getIntrinsicWidth()));
            // The desired width is the larger of the track width and the thumb's intrinsic width.
            // The height is the drawable's intrinsic height clamped to mMinHeight..mMaxHeight.
            dw = Math.max(thumbWidth, dw);
            dh = Math.max(mMinHeight, Math.min(mMaxHeight, currentDrawable
                    .getIntrinsicHeight()));
        }
        dw += mPaddingLeft + mPaddingRight;
        dh += mPaddingTop + mPaddingBottom;
        // resolveSize lets the parent's measure spec override the desired size where it must.
        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh,
                heightMeasureSpec));
    }

    /**
     * タッチイベントの実装.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While touch is off or the view is disabled, events are not consumed and go on to other
        // handlers.
        if (!mTouchEnabled || !isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            onTouchStart();
            setProgressFromTouch(event);
            break;
        case MotionEvent.ACTION_MOVE:
            setProgressFromTouch(event);
            // During a drag the parent is asked not to intercept, so a scrolling container does
            // not take over the gesture.
            disallowParentIntercept();
            break;
        case MotionEvent.ACTION_UP:
            setProgressFromTouch(event);
            onTouchEnd();
            setPressed(false);
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            onTouchEnd();
            setPressed(false);
            invalidate();
            break;
        }

        // All other actions are consumed too, so later events of the same gesture keep coming
        // here.
        return true;
    }

    /**
     * タッチしたときのプログレスを設定します.
     * 
     * @param event
     *            イベント
     */
    private void setProgressFromTouch(MotionEvent event) {
        final int height = getHeight();
        final int availableHeight = height - mPaddingTop - mPaddingBottom;

        // 下端からの距離
        int y = height - (int) event.getY();
        float touchOffset = 0.0f;
        float scale;
        // Touches inside the bottom padding give 0 and those inside the top padding give max;
        // mTouchOffset is added only between them.
        if (y < mPaddingBottom) {
            scale = 0.0f;
        } else if (y > height - mPaddingTop) {
            scale = 1.0f;
        } else {
            scale = (float) (y - mPaddingBottom) / availableHeight;
            touchOffset = mTouchOffset;
        }
        setProgress((int) (touchOffset + scale * getMax()), true);
    }

    /**
     * 親のタッチイベントを無効化.
     */
    private void disallowParentIntercept() {
        if (mParentView != null) {
            mParentView.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * タッチスタート.
     */
    void onTouchStart() {

    }

    /**
     * タッチ終了.
     */
    void onTouchEnd() {

    }

    /**
     * キー操作イベント.
     */
    private void onKeyStep() {

    }

    /**
     * キーを入力した時のイベント処理.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        final int progress = getProgress();
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            if (progress < getMax()) {
                // Up raises the progress because max is at the top; nothing happens once the
                // progress already equals max.
                setProgress(progress + mKeyProgressIncrement, true);
                onKeyStep();
                handled = true;
            }
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (progress > 0) {
                setProgress(progress - mKeyProgressIncrement, true);
                onKeyStep();
                handled = true;
            }
            break;
        default:
            break;
        }
        if (!handled) {
            // Keys not used here, including D-pad presses at either end, go to the superclass.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
