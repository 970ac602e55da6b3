package com.WazaBe.HoloEverywhere;

import android.content.Context;

/**
 * Stand-in for HoloEverywhere's AlertDialog (com.WazaBe.HoloEverywhere, not served on Maven
 * Central): the plain Android alert dialog; AlertDialog.Builder is Android's builder.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }
}
