/*
 * Base for preference screens that adds screen tracking, registration with the hosting
 * BaseActivity and bookkeeping for one dialog at a time. onCreate obtains the analytics tracker
 * that onStart later uses to report the screen by its concrete class name. When the host is a
 * BaseActivity, onStart and onActivityCreated hand this fragment to it. Dialogs are shown through
 * showDialog, which remembers the latest one, and the positive, negative and neutral callbacks
 * dismiss it.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.preference.PreferenceFragment;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.dialog.BaseDialogFragment;

/**
 * Base class for all preference fragments
 */
public abstract class BasePreferenceFragment extends PreferenceFragment implements
        BaseDialogFragment.DialogCallback, WishItemActions {

    private static final String TAG = BasePreferenceFragment.class.getSimpleName();

    /** Analytics tracker instance */
    protected AnalyticsTracker analytics;

    /** current dialog opened */
    private DialogFragment currentDialog;

    private Handler handler = new Handler();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before onStart, which dereferences analytics.
        this.analytics = AnalyticsTracker.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.analytics.trackScreen(this.getClass().getSimpleName());
        FragmentActivity activity = getActivity();
        // The cast to WishItemActions cannot fail because this class implements that interface.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setCurrentFragment((WishItemActions) this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a BaseActivity host is asked to show the timeout dialog; other hosts get no call.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showTimeoutDialog((WishItemActions) this);
        }
    }

    @Override
    public void updateMember(Member data, boolean register) {
    }

    @Override
    public void reload() {
    }

    /**
     * Returning false leaves the key event unconsumed by this fragment.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onPositive(DialogFragment dialog, Bundle params, int requestCode) {
        dismissDialog();
    }

    @Override
    public void onNegative(DialogFragment dialog, Bundle params, int requestCode) {
        dismissDialog();
    }

    @Override
    public void onNeutral(DialogFragment dialog, Bundle params, int requestCode) {
        dismissDialog();
    }

    @Override
    public void onDismissed(DialogFragment dialog, Bundle params, int requestCode) {
        // do nothing
    }

    /**
     * Shows a toast on the ui thread. Nothing is shown when the fragment is not attached to an
     * activity.
     * 
     * @param message the text to show
     */
    void showToast(final String message) {
        final Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    protected void showDialog(DialogFragment dialog) {
        // Any previously tracked dialog is dismissed first, so at most one dialog shown through
        // here stays open.
        dismissDialog();
        currentDialog = dialog;
        dialog.show(getFragmentManager(), null);
    }

    protected void dismissDialog() {
        if (null != currentDialog) {
            try {
                // Exceptions from dismiss are swallowed, so the dialog callbacks that call this
                // never throw from it.
                currentDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public void addFragment(Fragment fragment) {
        if (getActivity() instanceof BaseActivity) {
            // The simple class name serves as the tag, so two fragments of the same class get the
            // same tag.
            String tag = fragment.getClass().getSimpleName();
            ((BaseActivity) getActivity()).showFragmentWithTag(fragment, tag);
        }
    }
}
