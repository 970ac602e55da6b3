package com.WazaBe.HoloEverywhere;

import android.content.Context;

/**
 * Stand-in for HoloEverywhere's Dialog (com.WazaBe.HoloEverywhere, not served on Maven Central):
 * the plain Android dialog.
 */
public class Dialog extends android.app.Dialog {

    public Dialog(Context context) {
        super(context);
    }
}
