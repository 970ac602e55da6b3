package com.WazaBe.HoloEverywhere;

import android.content.Context;

/**
 * Stand-in for HoloEverywhere's Toast (com.WazaBe.HoloEverywhere, not served on Maven Central):
 * the plain Android toast; Toast.makeText is Android's.
 */
public class Toast extends android.widget.Toast {

    public Toast(Context context) {
        super(context);
    }
}
