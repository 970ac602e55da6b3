/*
 * Offers two refresh actions in a small dialog: rescanning local media and opening the purchase
 * history screen. onAttach stores the host cast to BaseActivity, plus its application context.
 * onCreateView wires the close, library-update and purchase-update buttons to onClick. onClick
 * logs an analytics event for each update action and then dismisses the dialog.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.media.MediaScannerReceiver;
import jp.alvono.android.store.util.MediaUtils;

public class LibraryInfoDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	private BaseActivity activity;
	private Context context;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException unless the host is a BaseActivity; the reference is
		// later used to start MyPageActivity.
		this.activity = (BaseActivity) activity;
		this.context = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.dialog_library_info, null);

		((TextView) content.findViewById(R.id.tv_library_update)).setTextColor(Color.BLACK);
		((TextView) content.findViewById(R.id.tv_purchase_update)).setTextColor(Color.BLACK);

		TextView titleView = (TextView) content.findViewById(R.id.text_title);
		titleView.setText(R.string.dialog_title_library_purchase_update);

		View closeButton = content.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);

		View libraryUpdateButton = content.findViewById(R.id.btn_library_update);
		libraryUpdateButton.setOnClickListener(this);

		View purchaseUpdateButton = content.findViewById(R.id.btn_purchase_update);
		purchaseUpdateButton.setOnClickListener(this);

		// Asks for the parent's width and the content's height for the inflated layout.
		LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(contentLayoutParams);

		return content;
	}

	// CHECKSTYLE.OFF
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			dismissAllowingStateLoss();
			break;
		case R.id.btn_library_update:
			// A rescan starts only when MediaScannerReceiver reports no scan in progress;
			// otherwise a short toast is shown and nothing is started.
			if (!MediaScannerReceiver.isScanning()) {
				MediaUtils.rescanMedia(context, true, true);
			} else {
				Toast.makeText(context, R.string.settings_library_scanning_msg, Toast.LENGTH_SHORT).show();
			}

            AnalyticsTracker.getInstance().trackEvent("library", "item_click", "library_1_libraryupdate", 0);
			// Uses plain dismiss here, while the other branches use dismissAllowingStateLoss.
			dismiss();
			break;
		case R.id.btn_purchase_update:
            AnalyticsTracker.getInstance().trackEvent("library", "item_click", "library_1_ksd", 0);
            Intent intent = new Intent(context, MyPageActivity.class);
            // The explicit intent carries a custom action string for MyPageActivity. It is started
            // from the host activity, not from the stored application context.
            intent.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY");
            activity.startActivity(intent);
            dismissAllowingStateLoss();
            break;
		default:
			break;
		}
	}
	// CHECKSTYLE.ON

}
