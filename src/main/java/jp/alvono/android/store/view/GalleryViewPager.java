/*
 * A ViewPager that can advance pages on a timer and report taps on a page. A handler reposts
 * autoScrollRunnable every getAutoPageScrollTime() ms, stepping one page and wrapping to the
 * first. A touch down cancels the timer, and a release or cancel restarts it when auto scroll is
 * on. During a drag, onTouchEvent decides whether the parent may intercept, so a drag past the
 * first or last page can pass to an enclosing scroller. A touch that never leaves an 8px band
 * counts as a tap and goes to the listener.
 */
package jp.alvono.android.store.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GalleryViewPager extends ViewPager {
    private static final String TAG = GalleryViewPager.class.getSimpleName();

    /**
     * Delay between automatic page steps in milliseconds; 5000 is five seconds.
     */
    private int autoPageScrollTime = 5000;

    private boolean autoScrollEnabled = false;

    /**
     * True from touch down until release, cancel or hand-off to the parent. Automatic steps are
     * skipped while it is set.
     */
    private boolean touching = false;

    /**
     * Set once the finger leaves the tap band; a release with it set is a swipe, not a tap.
     */
    private boolean moved = false;

    private OnClickPageEventListener clickListener;

    private Handler autoScrollHandler;

    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // A hidden or touched pager keeps its page, but the runnable still reposts, so
            // stepping resumes once the pager is visible and untouched.
            if (isShown() && !touching) {
                int currentItem = getCurrentItem();

                PagerAdapter adapter = getAdapter();
                // An empty or missing adapter returns without reposting. This ends the timer until
                // restartAutoScroll or setAutoPageScroll runs again.
                if (adapter == null || adapter.getCount() == 0) {
                    return;
                }

                // Steps forward and wraps. With 3 pages, page 2 becomes 3, which is not below 3,
                // so the pager goes back to page 0.
                if (++currentItem < adapter.getCount()) {
                    setCurrentItem(currentItem);
                } else {
                    setCurrentItem(0);
                }
            }

            // stopAutoPageScroll nulls the handler, which is how a pending run stops the loop.
            if (autoScrollHandler != null) {
                autoScrollHandler.postDelayed(this, getAutoPageScrollTime());
            }
        }
    };

    /**
     * Latched once a drag at the first or last page heads into the pages, so later moves stay with
     * the pager even if the finger turns back. Both are cleared on release or cancel.
     */
    private boolean reachedEnd, reachedStart;

    private float lastX, downX;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Removing every callback stops auto scrolling during the touch; release or cancel
                // posts it again.
                if (autoScrollHandler != null) {
                    autoScrollHandler.removeCallbacksAndMessages(null);
                }
                moved = false;
                touching = true;
                // Claims the gesture from the start, so the parent cannot take it before the move
                // logic decides.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = ev.getX();
                downX = ev.getX();

                if (clickListener != null) {
                    setPressed(true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                touching = true;
                // moves within 8px of the down point still count as a tap
                if (getCurrentItem() == 0) {
                    // At the first page, a finger moving left (x falling) heads toward the next
                    // page and keeps the gesture. Moving right, where there is no page, lets the
                    // parent intercept instead.
                    if (!moved && downX - 8 <= ev.getX() && ev.getX() <= downX + 8) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        if (clickListener != null) {
                            setPressed(false);
                        }
                        moved = true;
                        if (lastX > ev.getX() || reachedStart) {
                            reachedStart = true;
                            lastX = ev.getX();
                            getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                } else if (getCurrentItem() == getAdapter().getCount() - 1) {
                    // At the last page the rule flips. Moving right keeps the gesture, while
                    // moving left hands it to the parent, ends the touch and restarts auto scroll.
                    if (!moved && downX - 8 <= ev.getX() && ev.getX() <= downX + 8) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        if (clickListener != null) {
                            setPressed(false);
                        }
                        moved = true;
                        if (lastX < ev.getX() || reachedEnd) {
                            reachedEnd = true;
                            lastX = ev.getX();
                            getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            getParent().requestDisallowInterceptTouchEvent(false);
                            touching = false;
                            if (autoScrollEnabled) {
                                restartAutoScroll();
                            }
                        }
                    }
                } else {
                    // Middle pages never release the gesture; they only mark the touch as moved so
                    // the release is not a tap.
                    if (!moved && downX - 8 <= ev.getX() && ev.getX() <= downX + 8) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        if (clickListener != null) {
                            setPressed(false);
                        }
                        moved = true;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Release always returns interception to the parent and clears the edge latches.
                getParent().requestDisallowInterceptTouchEvent(false);
                lastX = ev.getX();
                reachedEnd = false;
                reachedStart = false;
                touching = false;
                if (autoScrollEnabled) {
                    restartAutoScroll();
                }
                if (!moved) {
                    moved = false;
                    if (clickListener != null) {
                        // Child indexes are not page positions, so the page is the child under
                        // the tap.
                        View page = null;
                        for (int i = 0; i < getChildCount(); i++) {
                            View child = getChildAt(i);
                            // Child bounds are in scrolled content coordinates, so getScrollX() is
                            // added to the tap x. If no child covers the tap, the listener gets a
                            // null view.
                            if (child.getLeft() <= ev.getX() + getScrollX() && ev.getX() + getScrollX() < child.getRight()) {
                                page = child;
                            }
                        }
                        clickListener.onPageClick(page, getCurrentItem());
                    }
                }
                moved = false;
                if (clickListener != null) {
                    setPressed(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                reachedEnd = false;
                reachedStart = false;
                touching = false;
                moved = false;
                if (autoScrollEnabled) {
                    restartAutoScroll();
                }
                if (clickListener != null) {
                    setPressed(false);
                }
                break;
            default:
                break;
        }
        // The pager's own paging still runs on every event. Returning true keeps all later events
        // of the gesture here.
        super.onTouchEvent(ev);
        return true;
    }

    public void setAutoPageScroll(boolean enabled) {
        autoScrollEnabled = enabled;
        if (enabled) {
            // The handler is made once and reused; enabling again only restarts the timer.
            if (autoScrollHandler == null) {
                autoScrollHandler = new Handler();
            }
            restartAutoScroll();
        } else {
            stopAutoPageScroll();
        }
    }

    /** Replaces a pending auto scroll with one a full delay from now. */
    private void restartAutoScroll() {
        // This runs only while autoScrollEnabled is true, and setAutoPageScroll sets that only
        // after making the handler, so the handler is non-null here.
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
        autoScrollHandler.postDelayed(autoScrollRunnable, getAutoPageScrollTime());
    }

    public void setAutoPageScrollTime(int time) {
        // Negative delays are ignored and the old value stays. 0 is accepted, and the new delay
        // applies from the next post.
        if (time < 0) {
            return;
        }
        autoPageScrollTime = time;
    }

    public int getAutoPageScrollTime() {
        return autoPageScrollTime;
    }

    public void stopAutoPageScroll() {
        autoScrollEnabled = false;
        if (autoScrollHandler != null) {
            // Dropping the handler also stops a run already in progress from reposting.
            autoScrollHandler.removeCallbacksAndMessages(null);
            autoScrollHandler = null;
            touching = false;
            setPressed(false);
        }
    }

    public interface OnClickPageEventListener {
        /**
         * Receives the page view under the tap, which may be null, and the current item index.
         */
        void onPageClick(View view, int position);
    }

    public void setOnClickPageEventListener(OnClickPageEventListener onClickPageEventListener) {
        this.clickListener = onClickPageEventListener;
    }
}
