package com.WazaBe.HoloEverywhere;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for HoloEverywhere's ProgressBar (com.WazaBe.HoloEverywhere, not served on Maven
 * Central): the plain Android progress bar, for layouts that name this class.
 */
public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
