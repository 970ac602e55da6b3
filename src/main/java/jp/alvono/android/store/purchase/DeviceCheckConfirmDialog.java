/*
 * Shows a confirmation dialog whose message depends on a device-status string, with a help link, a
 * continue button and a cancel button. newInstance puts the status into the arguments bundle, and
 * onCreateDialog reads it back under the same key. Callers must call setClickListener before the
 * dialog is created, because onCreateDialog reads the listener at that point and hands it to both
 * buttons. onAttach caches the host as a BaseActivity for the help link, and onStop fires the
 * dismiss listener a single time.
 */
package jp.alvono.android.store.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.dialog.BaseDialogFragment;

/**
 * デバイス確認用ダイアログを表示するクラス.
 */
public class DeviceCheckConfirmDialog extends BaseDialogFragment {

    /**
     * Cast in onAttach, so a host that is not a BaseActivity fails there with a
     * ClassCastException.
     */
    private BaseActivity activity;
    /**
     * Fired from onStop and then cleared, so it runs at most once per setDismissListener call.
     */
    private DismissListener dismissListener;

    /**
     * Click listener.
     */
    private android.content.DialogInterface.OnClickListener clickListener;

    /**
     * インスタンスを生成する.
     * @param deviceStatus デバイスの状態
     * @return ダイアログ
     */
    public static DeviceCheckConfirmDialog newInstance(final String deviceStatus) {
        final DeviceCheckConfirmDialog dialog = new DeviceCheckConfirmDialog();
        final Bundle args = new Bundle();
        args.putString("device_status", deviceStatus);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity)activity;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder;
        // Honeycomb and later use the built-in dark Holo theme; older versions wrap the activity
        // in the app's own dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        } else {
            final Context themeContext = new ContextThemeWrapper(getActivity(),
                    R.style.Theme_Dialog_Login_Ksd);
            builder = new AlertDialog.Builder(themeContext);
        }

        final View customTitle = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_ksd_device_confirm, null);

        final TextView message = (TextView)customTitle.findViewById(R.id.message);

        final String deviceStatus = getArguments().getString("device_status");

        // A null status or one not listed here leaves the message as the layout defines it.
        if ("DELETE".equals(deviceStatus)) {
            message.setText(R.string.purchase_device_delete_message);
        } else if ("UPPER_LIMIT".equals(deviceStatus)) {
            message.setText(R.string.purchase_device_upper_limit_message);
        } else if ("OTHERS_USE".equals(deviceStatus)) {
            message.setText(R.string.purchase_device_other_use_message);
        }

        final View help = customTitle.findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Uses the activity captured in onAttach rather than getActivity().
                activity.openHelpUrl(false);
            }
        });

        builder.setTitle(R.string.purchase_device_dialog_title);
        builder.setView(customTitle);
        // Both buttons share one listener, which can tell them apart by the which argument. If no
        // listener was set, the buttons only close the dialog.
        builder.setPositiveButton(R.string.purchase_device_continue, clickListener);
        builder.setNegativeButton(R.string.cancel, clickListener);
        return builder.create();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop can run without the dialog being dismissed, for example when the host goes to the
        // background. The listener is still notified then, and clearing it stops a second call.
        if (null != dismissListener) {
            dismissListener.onDismiss3();
            dismissListener = null;
        }
    }

    /**
     * ダイアログ終了通知用リスナーを設定する.
     * @param dismissListener リスナーインスタンス
     */
    public void setDismissListener(final DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * ダイアログ終了通知用リスナー.
     */
    public interface DismissListener {
        /** ダイアログの終了通知. */
        void onDismiss3();
    }

    /**
     * Click リスナーを設定する.
     * @param clickListener クリックリスナー
     */
    public void setClickListener(final DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
