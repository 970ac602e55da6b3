package com.WazaBe.HoloEverywhere.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for HoloEverywhere's DialogPreference (com.WazaBe.HoloEverywhere, not served on Maven
 * Central): the plain Android dialog preference, for subclasses that a preference XML names.
 */
public abstract class DialogPreference extends android.preference.DialogPreference {

    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
