/*
 * Caps a LinearLayout's measured size at an optional maximum width and height by shrinking the
 * measure specs before LinearLayout measures.
 */
package jp.alvono.android.store.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxLengthLinearLayout extends LinearLayout {
	private static final String TAG = MaxLengthLinearLayout.class.getSimpleName();

	/**
	 * A value of zero or less means no cap. Both values are measure sizes in pixels, set through
	 * setMaxWidth and setMaxHeight.
	 */
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;

	public MaxLengthLinearLayout(final Context context) {
		super(context);
	}

	public MaxLengthLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MaxLengthLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMaxWidth(final int width) {
		mMaxWidth = width;
	}

	public void setMaxHeight(final int height) {
		mMaxHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		// A cap applies only when it is positive and smaller than the offered size. The spec mode
		// is kept, so 500 AT_MOST with a cap of 320 becomes 320 AT_MOST, and a smaller offer
		// passes through unchanged.
		if (mMaxWidth > 0 && mMaxWidth < w) {
			final int mode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, mode);
		}

		final int h = MeasureSpec.getSize(heightMeasureSpec);
		if (mMaxHeight > 0 && mMaxHeight < h) {
			final int mode = MeasureSpec.getMode(heightMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, mode);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
