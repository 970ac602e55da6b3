/*
 * Common base for the app's dialog fragments. It turns off options menus, fetches the
 * AnalyticsTracker instance, removes focus from AlertDialogs on start, and passes results to an
 * optional DialogCallback along with a request code. Subclasses call the notify methods from their
 * button handlers; each one passes a non-null Bundle and the stored code, and does nothing when no
 * callback is set. Cancel events go to an optional listener, and dismiss swallows exceptions.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.util.StoreDialogs;

public class BaseDialogFragment extends SherlockDialogFragment {

    private static final String TAG = BaseDialogFragment.class.getSimpleName();

    /**
     * Held only in memory: until setCallback is called, including on a system-recreated instance,
     * every notify method is a no-op.
     */
    private DialogCallback callback;

    /**
     * Stays -1 until setCallback supplies a value; it is sent back unchanged so one receiver can
     * tell several dialogs apart.
     */
    private int requestCode = -1;

    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Consumes the menu and search keys so they do nothing while a dialog is shown, and returns
     * false for every other key, such as back, so default handling applies. It is not attached in
     * this class; a subclass must set it on its dialog.
     */
    protected final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            Log.d(TAG, "OnKeyListener");
            boolean ret = false;

            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                    ret = true;
                    break;
                default:
                    ret = false;
                    break;
            }

            return ret;
        }
    };

    protected AnalyticsTracker appManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ActionBarに独自追加するメニューを無効にします。
        setHasOptionsMenu(false);
        // appManager is assigned here, so it is null for any code that runs before onCreate.
        appManager = AnalyticsTracker.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != getDialog()) {
            // Only AlertDialog instances get their focus disabled; plain Dialogs, like the
            // description fragments build, are left as they are.
            if (getDialog() instanceof AlertDialog) {
                StoreDialogs.disableFocus((AlertDialog) getDialog());
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener is optional and runs after the base class has handled the cancel.
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public void setCallback(DialogCallback callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
    }

    protected void notifyPositive(Bundle data) {
        if (callback != null) {
            // A null data is replaced by an empty Bundle, so receivers never have to check for
            // null.
            if (data == null) {
                data = new Bundle();
            }
            callback.onPositive(this, data, requestCode);
        }
    }

    protected void notifyNegative(Bundle data) {
        if (callback != null) {
            if (data == null) {
                data = new Bundle();
            }
            callback.onNegative(this, data, requestCode);
        }
    }

    protected void notifyNeutral(Bundle data) {
        if (callback != null) {
            if (data == null) {
                data = new Bundle();
            }
            callback.onNeutral(this, data, requestCode);
        }
    }

    protected void notifyDismissed(Bundle data) {
        if (callback != null) {
            if (data == null) {
                data = new Bundle();
            }
            callback.onDismissed(this, data, requestCode);
        }
    }

    /**
     * Receives dialog results. fragment is the sending dialog, data is never null, and requestCode
     * is the value given to setCallback, or -1.
     */
    public interface DialogCallback {
        void onPositive(DialogFragment fragment, Bundle data, int requestCode);

        void onNegative(DialogFragment fragment, Bundle data, int requestCode);

        void onNeutral(DialogFragment fragment, Bundle data, int requestCode);

        void onDismissed(DialogFragment fragment, Bundle data, int requestCode);
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    protected Context getAppContext() {
        // Calling this while the fragment is detached throws, because getActivity() then returns
        // null.
        return getActivity().getApplicationContext();
    }

    @Override
    public void dismiss() {
        // Any exception from the framework dismiss is ignored, so a late dismissal, for example
        // after state was saved, does not crash the caller.
        try {
            super.dismiss();
        } catch (Exception e) {
            // dismissに失敗しても特に対応は不要
        }
    }

    /**
     * ダイアログからのToastメッセージを出力する。
     *
     * @param aMessage
     *            Toast出力のメッセージ
     */
    protected void showToast(final String aMessage) {
        final Activity aActivity = getActivity();
        if (aActivity == null) {
            // ダイアログ消滅後にこのメソッドが呼び出されたタイミングで、すでにActivityとの接続が切れている場合がある。
            return;
        }
        // Posting to the UI thread lets this be called from a background thread; the activity is
        // captured beforehand, so the Runnable uses it even if the fragment detaches before it
        // runs.
        aActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(aActivity, aMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
