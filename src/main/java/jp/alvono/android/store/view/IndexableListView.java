/*
 * Keeps an optional FastScroller in step with the list. setIndexBarScrollEnabled creates or drops
 * it and swaps out the built-in fast scroll and vertical scrollbar. While it exists, adapter
 * changes, size changes, invalidation and drawing are forwarded to it. Touches it does not take go
 * to a gesture detector that shows the bar on any scroll or fling, then to normal list handling.
 */
package jp.alvono.android.store.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.alvono.android.store.util.Logger;

/**
 * ListView that can overlay a FastScroller index bar. The bar is drawn over the list and gets
 * first chance at touches.
 */
public class IndexableListView extends ListView {
    private static final String TAG = IndexableListView.class.getSimpleName();

    /**
     * Decides whether invalidate refreshes index entries; it is set together with creating or
     * dropping indexScroller.
     */
    private boolean indexBarEnabled = false;

    /**
     * Null whenever the index bar is off, so every forwarding method checks it first.
     */
    private FastScroller indexScroller = null;

    private GestureDetector gestureDetector = null;

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        super.setFastScrollEnabled(enabled);
    }

    public void setIndexBarScrollEnabled(boolean enabled) {
        if (enabled) {
            // The built-in fast scroll is turned off when the bar is enabled, so only one scroller
            // handles drags. Disabling the bar does not turn it back on.
            setFastScrollEnabled(false);
        }

        setVerticalScrollBarEnabled(!enabled);
        indexBarEnabled = enabled;

        if (indexBarEnabled) {
            if (indexScroller == null) {
                indexScroller = new FastScroller(getContext(), this);
            }
        } else {
            if (indexScroller != null) {
                // Hidden before the reference is dropped; enabling later creates a fresh scroller.
                indexScroller.hide();
                Logger.logDebug(TAG, "IndexScroller hide");
                indexScroller = null;
            }
        }
    }

    public void setIndexBarStyle(IndexStyle state) {
        if (indexScroller != null) {
            indexScroller.setStyle(state);
            // Applying a style also shows the bar at once; with the bar off, the call does
            // nothing.
            indexScroller.show();
        }
    }

    public enum IndexStyle {
        STYLE_ALWAYS_DISPLAY, STYLE_FADE_IN_OUT
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (indexScroller != null) {
            indexScroller.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;

        // A one-pass loop used as a block, so break skips the gesture detector and list handling
        // once the scroller has consumed the event.
        do {
            if (indexScroller != null && indexScroller.onTouchEvent(ev)) {
                result = true;
                break;
            }

            if (gestureDetector == null) {
                // Built on the first touch the scroller does not take, then reused.
                gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (indexScroller != null) {
                            indexScroller.show();
                        }
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        if (indexScroller != null) {
                            indexScroller.show();
                        }
                        return super.onScroll(e1, e2, distanceX, distanceY);
                    }
                });
            }

            // The detector only watches; its result is ignored, and the list's own handling
            // decides the return value.
            gestureDetector.onTouchEvent(ev);
            result = super.onTouchEvent(ev);
        } while (false);
        return result;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // Only an existing scroller gets the adapter here. One created later gets it through
        // updateIndexEntries, which invalidate calls while the bar is on.
        if (indexScroller != null) {
            indexScroller.setAdapter(adapter);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (indexBarEnabled) {
            updateIndexEntries();
        }
    }

    public void updateIndexEntries() {
        if (indexScroller != null) {
            indexScroller.onAdapterChanged(getAdapter());
        }
    }

    public void refreshIndexer() {
        if (indexScroller != null) {
            indexScroller.restoreScrollPosition();
        }
    }

    public void scrollToSection(int sectionIndex) {
        if (indexScroller != null) {
            indexScroller.setScrollPosition(sectionIndex);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (indexScroller != null) {
            // Both the new and the old size are passed on, so the scroller can react to the
            // change.
            indexScroller.setSize(w, h, oldw, oldh);
        }
    }
}
