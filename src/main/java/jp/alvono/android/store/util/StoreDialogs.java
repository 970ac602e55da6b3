/*
 * Builds and shows custom dialogs and turns off focus on an existing AlertDialog's controls.
 * showCustomDialog inflates a fixed layout, fills its title, body and three buttons, and guards
 * itself with the static isShowing flag: it is set when a dialog opens and cleared by the close,
 * cancel and settings buttons, by the back key when checkVisble is true, and on cancel. showDialog
 * is a shorthand for it. buildDialog wires listeners onto a caller-supplied view without showing
 * it or touching isShowing.
 */
package jp.alvono.android.store.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alvono.android.store.R;

public class StoreDialogs
{
    // Keeps a second custom dialog from opening while one is already shown
    public static boolean isShowing = false;

    /**
     * Not assigned. buildDialog and showCustomDialog each declare their own local dialog and never
     * use this field.
     */
    private static Dialog dialog;

    /**
     * Makes the positive, negative and neutral buttons, the list view and every focusable view
     * under view non-focusable; null buttons or list are skipped.
     */
    public static void disableFocus(AlertDialog alert, View view) {

        if(null != alert) {

            if(null != alert.getButton(AlertDialog.BUTTON_POSITIVE)) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setFocusable(false);
            }
            if(null != alert.getButton(AlertDialog.BUTTON_NEGATIVE)) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setFocusable(false);
            }
            if(null != alert.getButton(AlertDialog.BUTTON_NEUTRAL)) {
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setFocusable(false);
            }

            if(null != alert.getListView()) {
                alert.getListView().setFocusable(false);
            }
            // view must be non-null whenever alert is non-null, since getFocusables is called on
            // it directly.
            ArrayList<View> Views=view.getFocusables(View.FOCUS_FORWARD);

            for(View v : Views)
            {
                v.setFocusable(false);
            }
        }
    }

	/**
	 * Same as the overload above, but the extra views are found by ID inside the dialog; IDs not
	 * found are skipped.
	 */
	public static void disableFocus(AlertDialog alert, int... ids) {

		if(null != alert) {

			if(null != alert.getButton(AlertDialog.BUTTON_POSITIVE)) {
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setFocusable(false);
			}
			if(null != alert.getButton(AlertDialog.BUTTON_NEGATIVE)) {
				alert.getButton(AlertDialog.BUTTON_NEGATIVE).setFocusable(false);
			}
			if(null != alert.getButton(AlertDialog.BUTTON_NEUTRAL)) {
				alert.getButton(AlertDialog.BUTTON_NEUTRAL).setFocusable(false);
			}

			if(null != alert.getListView()) {
				alert.getListView().setFocusable(false);
			}

			for(int id:ids)
			{
				if(null != alert.findViewById(id)){
					alert.findViewById(id).setFocusable(false);
				}
			}
		}
	}

    public static Dialog showCustomDialog(Activity activity, View contentView, String title, final String message,
                                          String settingText, final View.OnClickListener settingsListener,
                                          String cancelText, final View.OnClickListener cancelListener,
                                          final OnKeyListener keyListener,
                                          final View.OnClickListener listener,
                                          final boolean checkVisble)
    {
        // While another custom dialog is open, nothing is built and null is returned, so callers
        // must handle null.
        if (!isShowing)
        {
            isShowing = true;


            final Dialog dialog = new Dialog(activity);

            // requestFeature has to come before setContentView; Android rejects window features
            // requested after content is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View contentDialogView = inflater.inflate(R.layout.custom_white_dialog_layout, null);
            dialog.setContentView(contentDialogView);

            TextView textView = (TextView) contentDialogView.findViewById(R.id.text_title);

            // An empty or null title leaves the layout's own title text in place.
            if (!TextUtils.isEmpty(title))
            {
                textView.setText(title);
            }

            FrameLayout container = (FrameLayout) contentDialogView.findViewById(R.id.dialog_container);
            // Without a content view the message is shown as a plain TextView; with one, message
            // is ignored.
            if (contentView == null)
            {
                TextView messageTv = new TextView(activity);
                messageTv.setText(message);
                container.addView(messageTv);
            }
            else
            {
                // contentView must not already have a parent, or addView throws
                // IllegalStateException.
                container.addView(contentView);
            }


            ((ImageButton) contentDialogView.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    // The close button runs the caller's listener first, then clears the flag and
                    // dismisses.
                    if(null != listener)
                    {
                        listener.onClick(view);
                    }

                    if(dialog != null)
                    {
                        isShowing = false;
                        dialog.dismiss();
                    }
                }
            });

            Button cancelDialog = ((Button)contentDialogView.findViewById(R.id.cancelDialog));
            if (!TextUtils.isEmpty(cancelText))
            {
                cancelDialog.setText(cancelText);
            }
            cancelDialog.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    if(null != cancelListener)
                    {
                        cancelListener.onClick(view);
                    }

                    if(dialog != null)
                    {
                        isShowing = false;

                        dialog.dismiss();
                    }
                }
            });

            Button settingsDialog = (Button)contentDialogView.findViewById(R.id.settingsDialog);
            if (!TextUtils.isEmpty(settingText))
            {
                settingsDialog.setText(settingText);
            }
            settingsDialog.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    // The settings button dismisses first and only then calls settingsListener,
                    // the reverse of the close and cancel order.
                    if(dialog != null)
                    {
                        isShowing = false;
                        dialog.dismiss();
                    }

                    if(null != settingsListener)
                    {
                        settingsListener.onClick(view);
                    }
                }
            });

            dialog.setOnKeyListener(new OnKeyListener()
            {

                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent)
                {
                    // Every key event is consumed by the return below, so the default back
                    // handling never cancels this dialog; back closes it only through this branch.
                    if(i == KeyEvent.KEYCODE_BACK)
                    {
                        if(null != keyListener)
                        {
                            // keyListener is called for each back event reaching here, whether or
                            // not the dialog then closes.
                            keyListener.onKey(dialogInterface, i, keyEvent);
                        }

                        if(null != dialogInterface)
                        {
                            // With checkVisble false the back key leaves the dialog open and
                            // isShowing stays true.
                            if(checkVisble)
                            {
                                isShowing = false;
                                dialogInterface.dismiss();
                            }
                        }
                    }
                    return true;
                }
            });
            // Clears the flag when the dialog is cancelled.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    isShowing = false;
                }
            });
            dialog.show();



            return dialog;
        }
        return null;
    }


	public static Dialog showDialog(final Activity context, String title, final String message,
			String positiveText, String negativeText, final OnClickListener listener)
	{
    // Positive text and listener go to the settings button; the negative button gets the text but
    // no listener, so it only closes. checkVisble is true, so back also closes.
    return showCustomDialog(context, null, title, message,
            positiveText, listener,
            negativeText, null,
            null, null, true);
}


    /**
     * view must contain text_title, btn_close, cancelDialog and settingsDialog, or the lookups
     * below throw NullPointerException.
     */
    public static Dialog buildDialog(final Activity context, View view, final int titleId,
                                     String settingText, OnClickListener settingsListener,
                                     String cancelText, View.OnClickListener cancelListener,
                                     android.content.DialogInterface.OnKeyListener keyListener,
                                     OnClickListener listener)
{
    Dialog dialog = new Dialog(context);

    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    dialog.setContentView(view);

    TextView textView = (TextView) dialog.findViewById(R.id.text_title);
    // titleId must be a string resource ID.
    textView.setText(titleId);

    // Listeners are attached as given, so none of these buttons dismisses the dialog unless the
    // listener does; the dialog is returned unshown.
    dialog.findViewById(R.id.btn_close).setOnClickListener(listener);
    dialog.findViewById(R.id.cancelDialog).setOnClickListener(cancelListener);
    dialog.findViewById(R.id.settingsDialog).setOnClickListener(settingsListener);

    dialog.setOnKeyListener(keyListener);
    return dialog;
}

}
