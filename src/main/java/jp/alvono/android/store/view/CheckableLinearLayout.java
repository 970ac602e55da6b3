/*
 * Makes a row layout checkable by sending the Checkable calls to a child CheckBox found after
 * inflation, so whatever checks the row drives the box directly.
 */
package jp.alvono.android.store.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import jp.alvono.android.store.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private CheckBox	checkBox;

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child must use the framework checkbox id. Without one, inflation fails with a
        // RuntimeException, and the checked-state methods below would have nothing to call.
        checkBox = (CheckBox) findViewById(android.R.id.checkbox);
        if (checkBox == null) {
            throw new RuntimeException(
                    "Your content must have a CheckBox whose id attribute is " + "'android.R.id.checkbox'");
        }

        checkBox.setButtonDrawable(R.drawable.checkbox_white_state);
        // The box takes no clicks or focus, so touches reach the row and its state changes only
        // through setChecked or toggle.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void toggle() {
        checkBox.toggle();
    }
}
