/*
 * Measures an ImageView so that its height follows from the width it is offered and the intrinsic
 * aspect ratio of its drawable.
 */
package jp.alvono.android.store.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private static final String TAG = AspectRatioImageView.class.getSimpleName();

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// Integer math gives width times intrinsic height over intrinsic width. For example, 300
		// wide with a 200x100 drawable gives 150. A drawable must already be set.
		final int height = width * getDrawable().getIntrinsicHeight()
				/ getDrawable().getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}

}
