/*
 * Builds a general-purpose AlertDialog from arguments that newInstance stores: an icon, a title, a
 * message, up to three button labels, and optional Parcelable data. Button taps are reported
 * through BaseDialogFragment's notify methods, and only the negative button passes the data back.
 * Each dismissal also sends onDismissed. With two buttons, Android 4.0 and later swap the screen
 * slot of the positive and negative labels, but each label still reports its own result.
 */
package jp.alvono.android.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.alvono.android.store.R;

/**
 * 汎用ダイアログです。
 */
public class CommonDialogFragment extends BaseDialogFragment {

    /**
     * タグです。
     */
    private static final String TAG = CommonDialogFragment.class.getSimpleName();

    /**
     * ダイアログを新規生成します。
     * 
     * @param iconId
     *            アイコンです。
     * @param title
     *            ダイアログタイトルです。
     * @param text
     *            ダイアログメッセージです。
     * @param buttons
     *            ボタンの表示テキストです。
     * @return ダイアログ
     */
    public static CommonDialogFragment newInstance(Integer iconId, String title, String text, String[] buttons) {
        // Values go into the arguments Bundle, not fields, so a system-recreated fragment still
        // has them.
        Bundle b = new Bundle();
        if (iconId != null) {
            b.putInt("icon_id", iconId);
        }
        b.putString("title", title);
        b.putString("text", text);

        if (buttons != null) {
            // No case breaks, so length 3 also stores the negative and positive labels and length
            // 2 also stores positive. For example {"OK", "", "Later"} stores positive "OK" and
            // neutral "Later" but no negative key, because empty labels are skipped. Arrays of
            // length 0 or more than 3 reach default and store no labels.
            switch (buttons.length) {
                case 3:
                    if (!TextUtils.isEmpty(buttons[2])) {
                        b.putString("neutral_button", buttons[2]);
                    }
                case 2:
                    if (!TextUtils.isEmpty(buttons[1])) {
                        b.putString("negative_button", buttons[1]);
                    }
                case 1:
                    if (!TextUtils.isEmpty(buttons[0])) {
                        b.putString("positive_button", buttons[0]);
                    }
                default:
                    break;
            }
        }

        CommonDialogFragment f = new CommonDialogFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * ダイアログを新規生成します。
     * 
     * @param iconId
     *            アイコンです。
     * @param title
     *            ダイアログタイトルです。
     * @param text
     *            ダイアログメッセージです。
     * @param buttons
     *            ボタンの表示テキストです。
     * @param data
     *            ダイアログに渡すデータです。
     * @return ダイアログ
     */
    public static CommonDialogFragment newInstance(Integer iconId, String title, String text, String[] buttons,
            Bundle data) {
        // Same argument layout as the four-parameter overload, plus the optional data copied
        // below.
        Bundle b = new Bundle();
        if (iconId != null) {
            b.putInt("icon_id", iconId);
        }
        b.putString("title", title);
        b.putString("text", text);

        if (buttons != null) {
            // Falls through exactly as in the other overload: a longer array also fills the
            // lower-index labels.
            switch (buttons.length) {
                case 3:
                    if (!TextUtils.isEmpty(buttons[2])) {
                        b.putString("neutral_button", buttons[2]);
                    }
                case 2:
                    if (!TextUtils.isEmpty(buttons[1])) {
                        b.putString("negative_button", buttons[1]);
                    }
                case 1:
                    if (!TextUtils.isEmpty(buttons[0])) {
                        b.putString("positive_button", buttons[0]);
                    }
                default:
                    break;
            }
        }

        // Only the values under dialog_key_data and dialog_key_datas are copied, stored as data
        // and datas, and returned under the original keys when the negative button is tapped.
        if (data != null) {
            b.putParcelable("data", data.getParcelable("dialog_key_data"));
            b.putParcelableArrayList("datas", data.getParcelableArrayList("dialog_key_datas"));
        }
        CommonDialogFragment f = new CommonDialogFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // ダイアログ表示に必要なデータを設定します。
        final Bundle args = getArguments();
        // Read once here so the button listeners can capture them as final locals.
        final Parcelable data = args.getParcelable("data");
        final ArrayList<Parcelable> datas = args.getParcelableArrayList("datas");
        // A missing positive label is filled with the close string inside the arguments
        // themselves, so a recreated dialog finds it already set.
        if (!args.containsKey("positive_button")) {
            // OKは必ず設定します。
            args.putString("positive_button", getAppContext().getString(R.string.close));
        }

        // ダイアログを生成します。
        final AlertDialog.Builder builder;
        // From Honeycomb on, the builder uses the holo dark theme; older versions fall back to the
        // one-argument constructor, since the themed constructor needs API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // HoneyComb
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        if (args.containsKey("icon_id")) {
            builder.setIcon(args.getInt("icon_id"));
        }
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getString("text"));

        // The presence of a negative label decides between one and two main buttons; a neutral
        // label, if present, is added further down in both cases.
        if (!args.containsKey("negative_button")) {
            // ボタンを1つ設定します。
            builder.setPositiveButton(args.getString("positive_button"), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    notifyPositive(null);
                }
            });
        } else {
            // ボタンを2つ設定します。
            if (isLegacyAndroid()) {
                // Androidのバージョンが4.0未満の場合
                builder.setPositiveButton(args.getString("positive_button"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        notifyPositive(null);
                    }
                });

                builder.setNegativeButton(args.getString("negative_button"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The stored data goes back only through this negative path; the positive
                        // and neutral buttons send an empty Bundle.
                        final Bundle result = new Bundle();
                        if (data != null) {
                            result.putParcelable("dialog_key_data", data);
                        }
                        if (datas != null) {
                            result.putParcelableArrayList("dialog_key_datas", datas);
                        }

                        notifyNegative(result);
                    }
                });

            } else {
                // Android 4.0以上の場合
                builder.setPositiveButton(args.getString("negative_button"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Bundle result = new Bundle();
                        if (data != null) {
                            result.putParcelable("dialog_key_data", data);
                        }
                        if (datas != null) {
                            result.putParcelableArrayList("dialog_key_datas", datas);
                        }

                        notifyNegative(result);
                    }
                });

                builder.setNegativeButton(args.getString("positive_button"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        notifyPositive(null);
                    }
                });
            }
        }

        if (args.containsKey("neutral_button")) {
            // The neutral button never carries the stored data; notifyNeutral receives null, which
            // the base class turns into an empty Bundle.
            builder.setNeutralButton(args.getString("neutral_button"), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    notifyNeutral(null);
                }
            });
        }

        // The AlertDialog is rebuilt from the arguments each time this runs, so all state must
        // live in the arguments.
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every dismissal reports onDismissed, including one after a button tap, so a callback
        // that sees onPositive also receives onDismissed for the same dialog and requestCode.
        notifyDismissed(null);
    }

    /**
     * Androidのバージョンが4.0未満か判定する。
     * 
     * @return Androidのバージョンが4.0未満の場合はtrue
     */
    private boolean isLegacyAndroid() {
        // True only below API 14 (Ice Cream Sandwich); this alone decides whether the two main
        // labels are swapped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        } else {
            return false;
        }

    }

}
