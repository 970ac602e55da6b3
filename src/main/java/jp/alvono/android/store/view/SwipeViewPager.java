/*
 * A ViewPager that passes its touch events to an OnSwipeCrossListener, but only while allowDrag is
 * true and changing is false. A down records the start point, and a move that goes far enough
 * right and up is reported and kept from ViewPager. Other moves and the up are reported and then
 * handled by ViewPager as usual.
 */
package jp.alvono.android.store.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * スワイプ中に特定のアクションをとるViewPagerです。
 * 
 */
public class SwipeViewPager extends ViewPager {

    /** スワイプイベントを通知するリスナー */
    private OnSwipeCrossListener swipeCrossListener;

    /** スワイプ判定の閾値 */
    private int swipeThreshold;

    /** タッチ開始時のX座標 */
    private float downX;

    /** タッチ開始時のY座標 */
    private float downY;

    /**
     * While true, no listener notifications are sent; set from outside through setChanging.
     */
    private boolean changing;

    /**
     * Starts false, so the listener hears nothing until setAllowDrag(true) is called.
     */
    private boolean allowDrag;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param attrs
     *            属性
     */
    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    /** コンストラクタ */
    public SwipeViewPager(Context context) {
        super(context);
        initDefaults();
    }

    /** 初期化 */
    private void initDefaults() {
        // Distance in MotionEvent pixels that the finger must travel both rightward and upward to
        // count as the swipe.
        swipeThreshold = 80;
    }

    /**
     * リスナをセットします。
     * 
     * @param listener
     *            イベントを通知するリスナ
     */
    public void setOnSwipeCrossListener(OnSwipeCrossListener listener) {
        swipeCrossListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("onTouchEvent", "" + allowDrag);
        float curX = event.getX();
        float curY = event.getY();
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The down position is kept for the move test; returning true consumes the down
                // without passing it to ViewPager.onTouchEvent.
                downX = curX;
                downY = curY;
                if (swipeCrossListener != null && !changing && allowDrag) {
                    swipeCrossListener.onSwipeCross(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (swipeCrossListener != null) {
                    // vertical is negative when the finger moved right and horizontal is positive
                    // when it moved up: down (100,300) and current (200,200) give -100 and 100,
                    // both past 80, so the listener is told and the event is not passed on.
                    float vertical = downX - curX;
                    float horizontal = downY - curY;
                    // 右上方向へのスワイプ
                    if (vertical < -swipeThreshold && horizontal > swipeThreshold && !changing && allowDrag) {
                        swipeCrossListener.onSwipeCross(event);
                        return false;
                    }
                }
                // fall through
            case MotionEvent.ACTION_UP:
                // Moves that miss the swipe test fall through to here, so the listener hears each
                // such move and the up, which then go to ViewPager; cancel and other actions go
                // straight to it.
                if (swipeCrossListener != null && !changing && allowDrag) {
                    swipeCrossListener.onSwipeCross(event);
                }
                break;

        }

        // default
        return super.onTouchEvent(event);
    }

    /**
     * スクロール中のフラグをセットする
     * 
     * @param changing
     *            スクロール中ならtrue
     */
    public void setChanging(boolean changing) {
        this.changing = changing;
    }

    public void setAllowDrag(boolean allowDrag) {
        this.allowDrag = allowDrag;
    }

    /** イベントを通知するリスナ */
    public interface OnSwipeCrossListener {
        /**
         * The returned value is not used by this class.
         */
        public boolean onSwipeCross(MotionEvent event);
    }
}
