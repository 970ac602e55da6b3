/*
 * Makes an image view square unless its height is fixed. After the normal measure pass, an exact
 * height spec keeps the measured size, and any other height mode sets the height to the measured
 * width.
 */
package jp.alvono.android.store.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    private static final String TAG = "SquareImageView";

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        int heightSpec = MeasureSpec.getMode(heightMeasureSpec);

        if( heightSpec == MeasureSpec.EXACTLY ) {
            this.setMeasuredDimension(width, height);
        } else {
            // Example: a measured width of 200 with a wrap_content height gives a 200 by 200 view.
            this.setMeasuredDimension(width, width);
        }
    }

}
