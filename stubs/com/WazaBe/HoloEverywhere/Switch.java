package com.WazaBe.HoloEverywhere;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for HoloEverywhere's Switch (com.WazaBe.HoloEverywhere, not served on Maven Central):
 * the plain Android switch, for layouts that name this class.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
