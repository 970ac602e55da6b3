/*
 * Shows an AlertDialog with a progress layout, configured through a nested Builder. The Builder
 * writes its settings into one static Config. build() copies the title, message, theme and
 * cancelable flag into the fragment's arguments, and onCreateDialog reads these back. The icon and
 * the cancel listener are read from the static Config when the dialog is created. That Config is
 * shared by every instance, so creating a new Builder replaces it for all of them.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.Logger;

/**
 * プログレスダイアログ.
 *
 * <pre>
 * ProgressDialogFragment dialogFragment = new ProgressDialogFragment.Builder(context).setMessage(&quot;更新中&quot;).build();
 * dialogFragment.show(getFragmentManager(), &quot;ProgressDialog&quot;);
 * </pre>
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String TAG = ProgressDialogFragment.class.getSimpleName();

    /**
     * Static, so each new Builder overwrites it. A fragment that builds its dialog later picks up
     * whatever the latest Builder set.
     */
    private static Builder.Config config;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // These defaults apply only without arguments. With arguments, a missing key returns null
        // instead of "".
        CharSequence title = "";
        CharSequence message = "";
        boolean cancelable = true;

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            title = bundle.getCharSequence("title");
            message = bundle.getCharSequence("message");
            // A missing key falls back to true. build() always writes the key, though.
            cancelable = bundle.getBoolean("cancelable", true);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        View view = dialog.getLayoutInflater().inflate(R.layout.progress_dialog_holo, null);
        TextView messageView = (TextView) view.findViewById(R.id.message);
        messageView.setText(message);

        // The wrapper is installed only if a cancel listener exists when the dialog is created.
        // The check is repeated at cancel time because the static Config may have been replaced in
        // the meantime.
        DialogInterface.OnCancelListener cancelListener =
                (config != null) && (config.cancelListener != null) ? new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ((config != null) && (config.cancelListener != null)) {
                            config.cancelListener.onCancel(ProgressDialogFragment.this);
                        }
                    }
                } : null;
        dialog.setCancelable(cancelable);
        dialog.setTitle(title);
        if (config != null) {
            // The icon comes from the shared Config because build() does not put it into the
            // arguments.
            dialog.setIcon(config.icon);
        }
        dialog.setOnCancelListener(cancelListener);
        dialog.setView(view);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logDebug(TAG, "onAttach()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logDebug(TAG, "onDetach()");
    }

    /**
     * プログレスダイアログ生成ビルダー
     */
    public static class Builder {

        /**
         * 設定情報保持クラス.
         *
         */
        class Config {
            private Context context;
            private CharSequence title, message;
            private int theme;
            private Drawable icon;
            private boolean cancelable;
            private CancelListener cancelListener;
        }

        private Builder(Context context, int theme) {
            // Every Builder replaces the shared Config, discarding the settings of any earlier
            // Builder.
            config = new Config();
            // The application context is kept so the static Config does not hold on to an
            // activity.
            config.context = context != null ? context.getApplicationContext() : null;
            config.theme = theme;
        }

        /**
         * コンストラクタ .
         *
         * @param context
         *            コンテキスト
         */
        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * このダイアログのビルダーに設定したコンテキストを取得する.
         *
         * @return このダイアログのビルダーに設定したコンテキスト
         */
        public Context getContext() {
            return config != null ? config.context : null;
        }

        /**
         * メッセージを設定.
         *
         * @param resId
         *            リソースID
         *
         * @return Builderインスタンス
         */
        public Builder setMessageResId(int resId) {
            // Does nothing if the Builder got a null context, so the message stays unset.
            if (getContext() != null) {
                setMessage(getContext().getText(resId));
            }
            return this;
        }

        /**
         * メッセージを設定.
         *
         * @param message
         *            メッセージ
         *
         * @return Builderインスタンス
         */
        public Builder setMessage(CharSequence message) {
            if (config != null) {
                config.message = message;
            }
            return this;
        }

        /**
         * プログレスダイアログのFragmentを生成.
         *
         * @return このビルダーで設定された内容が設定済みのProgressDialogFragmentクラスのインスタンス
         */
        public ProgressDialogFragment build() {
            Bundle data = new Bundle();
            if (config != null) {
                // The shown Builder has setters only for the message. The title therefore goes in
                // as null and cancelable as false, and onCreateDialog passes that false to
                // setCancelable.
                data.putCharSequence("title", config.title);
                data.putCharSequence("message", config.message);
                data.putInt("theme", config.theme);
                // TODO:icon 未対応
                data.putBoolean("cancelable", config.cancelable);
            }
            // A fresh fragment is created on each call, and the settings travel in its arguments
            // Bundle.
            ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
            progressDialogFragment.setArguments(data);
            return progressDialogFragment;
        }

    }

    /**
     * プログレスダイアログのキャンセルを通知する.
     */
    public interface CancelListener {

        /**
         * プログレスダイアログキャンセル時.
         *
         * @param dialogFragment
         *            キャンセルされたプログレスダイアログのFragment
         */
        public void onCancel(ProgressDialogFragment dialogFragment);
    }
}
