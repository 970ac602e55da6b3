/*
 * Shows a dialog without a title bar, with a fixed layout and a ringtone title. It closes on an
 * outside touch or on either of its two close buttons. The application context stored in onAttach
 * supplies the title string and is released in onDestroy.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import jp.alvono.android.store.R;

/**
 * プレーヤー画面の「着メロ設定」ボタンのダイアログ.
 */
public class PlayerRingtoneForwardLockDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /** Context. */
    private Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onCreateDialog reads this context for the title, which relies on onAttach having run
        // first, as the fragment lifecycle does.
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog returned by the superclass is discarded. A plain Dialog is built and returned
        // instead.
        super.onCreateDialog(savedInstanceState);

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_player_ringtone_forward_lock);

        // タッチ範囲外で終了されるようにする
        dialog.setCanceledOnTouchOutside(true);

        // ダイアログタイトルを設定
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.text_title);
        dialogTitle.setText(context.getString(R.string.fragment_ringtone_title));

        dialog.findViewById(R.id.btn_close).setOnClickListener(this);
        dialog.findViewById(R.id.btn_dialog_close).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the context reference once the fragment is destroyed. Any later onCreateDialog on
        // this instance would then fail at the title lookup.
        context = null;
    }

    @Override
    public void onClick(View v) {
        // 各ボタンごとの処理
        switch (v.getId()) {
        case R.id.btn_dialog_close:
        case R.id.btn_close:
            // 閉じる
            this.dismiss();
            break;
        default:
            break;
        }
    }
}
