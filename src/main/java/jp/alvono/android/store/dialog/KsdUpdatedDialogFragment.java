/*
 * Builds an update-finished notice. A type code, stored in the arguments by one of four factory
 * methods, chooses its extra text and extra button. onCreateDialog inflates the layout with a
 * themed inflater. Each of the three non-default types picks a content string and a button label.
 * The default type hides the second text and adds no extra button. The extra button reports
 * through notifyNegative and the close button through notifyPositive; the API level decides which
 * builder slot each takes.
 */
package jp.alvono.android.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.alvono.android.store.R;

public class KsdUpdatedDialogFragment extends BaseDialogFragment {

    /**
     * Argument key for the type code. The codes below only need to be distinct, and DEFAULT_DIALOG
     * matches no case in onCreateDialog.
     */
    static final String KEY_DIALOG_TYPE = "dialog_type";

    private static final int DEFAULT_DIALOG = 10;
    private static final int KDDI_DIALOG = 20;
    private static final int SOFTBANK_DIALOG = 30;
    private static final int DOCOMO_DIALOG = 40;

    public static KsdUpdatedDialogFragment newDefaultInstance() {
        KsdUpdatedDialogFragment fragment = new KsdUpdatedDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_TYPE, DEFAULT_DIALOG);
        fragment.setArguments(args);

        return fragment;
    }

    public static KsdUpdatedDialogFragment newKddiInstance() {
        KsdUpdatedDialogFragment fragment = new KsdUpdatedDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_TYPE, KDDI_DIALOG);
        fragment.setArguments(args);

        return fragment;
    }

    public static KsdUpdatedDialogFragment newSoftbankInstance() {
        KsdUpdatedDialogFragment fragment = new KsdUpdatedDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_TYPE, SOFTBANK_DIALOG);
        fragment.setArguments(args);

        return fragment;
    }

    public static KsdUpdatedDialogFragment newDocomoInstance() {
        KsdUpdatedDialogFragment fragment = new KsdUpdatedDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_TYPE, DOCOMO_DIALOG);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater;
        AlertDialog.Builder builder;
        // The two-argument Builder constructor exists from Honeycomb on. Older versions get a
        // plain Builder, and only the inflated content is themed, through a ContextThemeWrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
            inflater = LayoutInflater.from(builder.getContext());
        } else {
            builder = new AlertDialog.Builder(getActivity());
            inflater = LayoutInflater.from(new ContextThemeWrapper(getActivity(), R.style.Theme_Dialog_Login_Ksd));
        }
        View view = inflater.inflate(R.layout.dialog_ksd_update_finish, null, false);

        TextView content1 = (TextView) view.findViewById(R.id.content_1);
        TextView content2 = (TextView) view.findViewById(R.id.content_2);

        // Set in code, so both branches show white text whatever the theme's default text colour
        // is.
        content1.setTextColor(Color.WHITE);
        content2.setTextColor(Color.WHITE);

        // -1 marks no resource. Real resource IDs are positive, which the > 0 checks below rely
        // on.
        int posResId = -1;
        int contentResId = -1;
        // Instances must come from the factory methods, which always set this argument.
        // DEFAULT_DIALOG falls through to default.
        switch (getArguments().getInt(KEY_DIALOG_TYPE)) {
            case KDDI_DIALOG:
                contentResId = R.string.ksd_updated_content_kddi;
                posResId = R.string.auth_connect_au_message;
                break;
            case SOFTBANK_DIALOG:
                contentResId = R.string.ksd_updated_content_sb;
                posResId = R.string.auth_connect_sb_message;
                break;
            case DOCOMO_DIALOG:
                contentResId = R.string.ksd_updated_content_docomo;
                posResId = R.string.auth_connect_dc_message;
                break;
            default:
                break;
        }

        if (contentResId > 0) {
            content2.setText(contentResId);
        } else {
            content2.setVisibility(View.GONE);
        }

        if (posResId > 0) {
            // From Ice Cream Sandwich on, the extra button takes the positive slot and close the
            // negative slot. Below that the slots are swapped, but each label keeps its callback:
            // the extra button calls notifyNegative with null and close calls notifyPositive with
            // null.
            if (isIceCreamSandwichOrLater()) {
                builder.setPositiveButton(posResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        notifyNegative((Bundle) null);
                    }
                });
            } else {
                builder.setNegativeButton(posResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        notifyNegative((Bundle) null);
                    }
                });
            }
        }

        // Title, icon and content view are only stored on the builder, so setting them after the
        // buttons makes no difference to the created dialog.
        builder.setTitle(R.string.ksd_updated);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setView(view);

        if (isIceCreamSandwichOrLater()) {
            builder.setNegativeButton(R.string.dialog_label_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyPositive((Bundle) null);
                        }
                    }
            );
        } else {
            builder.setPositiveButton(R.string.dialog_label_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyPositive((Bundle) null);
                        }
                    }
            );
        }

        return builder.create();
    }

    private boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }


}
