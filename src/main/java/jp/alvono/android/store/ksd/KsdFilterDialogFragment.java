/*
 * Shows a filter dialog with two radio groups, one for the view type and one for the site, and
 * reports the chosen pair as integer codes. onCreateDialog collects the buttons into two lists and
 * attaches itself as checked-change listener. restoreSelection then checks the buttons that match
 * the "view" and "site" arguments. onCheckedChanged keeps one button checked per group. For the
 * video and ringtone views it also forces the site to all and disables the other site choices.
 * Pressing OK converts the checked buttons back to codes and passes them to the registered
 * listener before dismissing.
 */
package jp.alvono.android.store.ksd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.dialog.BaseDialogFragment;

public class KsdFilterDialogFragment extends BaseDialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public interface OnFilterChangeListener {

        /**
         * view is one of the codes 100 to 106 and site is one of 100, 200 or 300, as produced by
         * selectedViewCode and selectedSiteCode.
         */
        void onFilterSelected(int view, int site);

    }

    private Context context;

    private KsdFilterDialogFragment.OnFilterChangeListener listener;

    /**
     * Filled in onCreateDialog and emptied in onDestroyView. The code lookups and the group logic
     * all scan these lists, so a button missing from them is neither restored nor reported.
     */
    private List<RadioButton> viewButtons = Collections.synchronizedList(new ArrayList<RadioButton>());
    private List<RadioButton> siteButtons = Collections.synchronizedList(new ArrayList<RadioButton>());

    // Guards against re-entry while the buttons are toggled programmatically
    private boolean updating = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ksd_filter);
        ((TextView) dialog.findViewById(R.id.text_title)).setText(R.string.ksd_filter_dialog_title);
        // Cleared before refilling because the dialog can be created again for the same fragment,
        // which would otherwise leave buttons of the earlier view in the lists.
        viewButtons.clear();
        viewButtons.add((RadioButton) dialog.findViewById(R.id.ksd_filter_view_all));
        viewButtons.add((RadioButton) dialog.findViewById(R.id.ksd_filter_view_album));
        viewButtons.add((RadioButton) dialog.findViewById(R.id.ksd_filter_view_single));
        viewButtons.add((RadioButton) dialog.findViewById(R.id.ksd_filter_view_video));
        viewButtons.add((RadioButton) dialog.findViewById(R.id.ksd_filter_view_ringtone));
        viewButtons.add((RadioButton) dialog.findViewById(R.id.ksd_filter_view_hires_album));
        viewButtons.add((RadioButton) dialog.findViewById(R.id.ksd_filter_view_hires_single));
        siteButtons.clear();
        siteButtons.add((RadioButton) dialog.findViewById(R.id.ksd_filter_site_all));
        siteButtons.add((RadioButton) dialog.findViewById(R.id.ksd_filter_site_fp));
        siteButtons.add((RadioButton) dialog.findViewById(R.id.ksd_filter_site_not_fp));
        for(RadioButton btn : viewButtons) {
            btn.setOnCheckedChangeListener(this);
        }
        for(RadioButton btn : siteButtons) {
            btn.setOnCheckedChangeListener(this);
        }
        // Listeners are attached first, so the restored checks run through onCheckedChanged, and a
        // restored video or ringtone view also resets and disables the site options.
        restoreSelection();
        dialog.findViewById(R.id.btn_close).setOnClickListener(this);
        dialog.findViewById(R.id.btn_dialog_cancel).setOnClickListener(this);
        dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(this);
        return dialog;
    }

    public void restoreSelection() {
        // Missing arguments default to 100, and any unknown code falls back to the all button; for
        // example view 105 selects the hi-res album button, while view 107 selects all.
        int vCode = getArguments().getInt("view", 100);
        int sCode = getArguments().getInt("site", 100);
        int vSel;
        switch(vCode) {
        case 104:
            vSel = R.id.ksd_filter_view_album;
            break;
        case 105:
            vSel = R.id.ksd_filter_view_hires_album;
            break;
        case 106:
            vSel = R.id.ksd_filter_view_hires_single;
            break;
        case 101:
            vSel = R.id.ksd_filter_view_single;
            break;
        case 103:
            vSel = R.id.ksd_filter_view_ringtone;
            break;
        case 100:
            vSel = R.id.ksd_filter_view_all;
            break;
        case 102:
            vSel = R.id.ksd_filter_view_video;
            break;
        default:
            vSel = R.id.ksd_filter_view_all;
            break;
        }
        int sSel;
        switch(sCode) {
        case 100:
            sSel = R.id.ksd_filter_site_all;
            break;
        case 200:
            sSel = R.id.ksd_filter_site_fp;
            break;
        case 300:
            sSel = R.id.ksd_filter_site_not_fp;
            break;
        default:
            sSel = R.id.ksd_filter_site_all;
            break;
        }
        for(RadioButton btn : viewButtons) {
            if(btn.getId() == vSel) {
                btn.setChecked(true);
                break;
            }
        }
        for(RadioButton btn : siteButtons) {
            if(btn.getId() == sSel) {
                btn.setChecked(true);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_close:
            case R.id.btn_dialog_cancel:
                // dismissAllowingStateLoss dismisses even if the activity state has already been
                // saved.
                dismissAllowingStateLoss();
                break;
            case R.id.btn_dialog_ok:
                // Without a listener, OK still closes the dialog but the selection is dropped.
                if(listener != null) {
                    listener.onFilterSelected(selectedViewCode(), selectedSiteCode());
                }
                dismissAllowingStateLoss();
                break;
        }
    }

    /**
     * Inverse of the view mapping in restoreSelection, so a code restored there and confirmed
     * unchanged comes back as the same code. Returns 100 when no button is checked, for example
     * after onDestroyView emptied the list.
     */
    private int selectedViewCode() {
        for(RadioButton btn : viewButtons) {
            if(btn.isChecked()) {
                switch(btn.getId()) {
                case R.id.ksd_filter_view_album:
                    return 104;
                case R.id.ksd_filter_view_hires_album:
                    return 105;
                case R.id.ksd_filter_view_hires_single:
                    return 106;
                case R.id.ksd_filter_view_single:
                    return 101;
                case R.id.ksd_filter_view_ringtone:
                    return 103;
                case R.id.ksd_filter_view_all:
                    return 100;
                case R.id.ksd_filter_view_video:
                    return 102;
                }
            }
        }
        return 100;
    }

    private int selectedSiteCode() {
        for(RadioButton btn : siteButtons) {
            if(btn.isChecked()) {
                switch(btn.getId()) {
                case R.id.ksd_filter_site_all:
                    return 100;
                case R.id.ksd_filter_site_fp:
                    return 200;
                case R.id.ksd_filter_site_not_fp:
                    return 300;
                }
            }
        }
        return 100;
    }

    public void setOnFilterChangeListener(KsdFilterDialogFragment.OnFilterChangeListener
            listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops references to the destroyed view's buttons; onCreateDialog fills the lists again.
        viewButtons.clear();
        siteButtons.clear();
    }

    private void setSiteOptionsDisabled(boolean disabled) {
        for(RadioButton btn : siteButtons) {
            // The all option is left enabled so a site can still be selected while the others are
            // disabled.
            if(btn.getId() != R.id.ksd_filter_site_all) {
                btn.setEnabled(!disabled);
            }
        }
    }
    private void resetSiteToAll() {
        for(RadioButton btn : siteButtons) {
            if(btn.getId() == R.id.ksd_filter_site_all) {
                btn.setChecked(true);
            } else {
                btn.setChecked(false);
            }
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The setChecked calls below fire this method again synchronously; returning early stops
        // those nested calls from rerunning the group logic.
        if(updating) { return; }
        updating = true;
        int id = buttonView.getId();
        if(viewButtons.contains(buttonView)) {
            for(RadioButton btn : viewButtons) {
                btn.setChecked(false);
            }
            // Any view other than video or ringtone re-enables the site choices, undoing an
            // earlier disable.
            if(id != R.id.ksd_filter_view_video && id != R.id.ksd_filter_view_ringtone) {
                setSiteOptionsDisabled(false);
            } else {
                resetSiteToAll();
                setSiteOptionsDisabled(true);
            }
        } else if (siteButtons.contains(buttonView)) {
            for(RadioButton btn : siteButtons) {
                btn.setChecked(false);
            }
        }
        // After the whole group was cleared, the button that reported the change is checked again,
        // so it ends as the only checked one in its group whether isChecked was true or false.
        buttonView.setChecked(true);
        updating = false;
    }

}
