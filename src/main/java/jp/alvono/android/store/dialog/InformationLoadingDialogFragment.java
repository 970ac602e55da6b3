/*
 * Builds a dialog that only shows the information_loading layout. From Honeycomb on, the
 * AlertDialog.Builder takes the Holo dark theme through its two-argument constructor. Older
 * versions lack that constructor, so the theme comes from a ContextThemeWrapper instead. In both
 * cases the layout is inflated from the themed context, so its views pick up that theme.
 */
package jp.alvono.android.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import jp.alvono.android.store.R;

public class InformationLoadingDialogFragment extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        Context localContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
            localContext = builder.getContext();
        } else {
            localContext = new ContextThemeWrapper(getActivity(),
                    R.style.Theme_Dialog_Login_Ksd);
            builder = new AlertDialog.Builder(localContext);
        }
        LayoutInflater localLayoutInflater = LayoutInflater.from(localContext);
        View loadingView = localLayoutInflater.inflate(
                R.layout.information_loading, null);
        builder.setView(loadingView);

        return builder.create();
    }

}
