/*
 * Builds a no-title dialog that shows a comment passed in the arguments, under a title taken from
 * a resource string unless a title argument overrides it. The dialog is sized to the screen width
 * minus 40dp, and both close buttons dismiss it.
 */
package jp.alvono.android.store.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;

public class StoreCommentFragment extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Use a factory: onCreateDialog reads getArguments() without a null check.
	 */
	public static StoreCommentFragment newInstance(String comment) {
		Bundle args = new Bundle();
		args.putString("comment", comment);
		StoreCommentFragment fragment = new StoreCommentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Same as the one-argument form, plus a title; a null or empty title keeps the default
	 * resource title.
	 */
	public static StoreCommentFragment newInstance(String comment, String title) {
		Bundle args = new Bundle();
		args.putString("comment", comment);
		args.putString("title", title);
		StoreCommentFragment fragment = new StoreCommentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		Window win = dialog.getWindow();
		win.requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_store_comment);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int marginPx = (int)AdvertisingHelper.dpToPx(40.0F, getAppContext());
		// Example: on a 1080 px screen with a 120 px margin, the dialog is 960 px wide, and its
		// height wraps the content.
		int dialogWidth = outMetrics.widthPixels - marginPx;
		dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

		((TextView)dialog.findViewById(R.id.text_title)).setText(getString(R.string.store_track_comment_dialog_title));
		if(!TextUtils.isEmpty(getArguments().getString("title"))) {
			((TextView)dialog.findViewById(R.id.text_title)).setText(getArguments().getString("title"));
		}
		dialog.findViewById(R.id.btn_close).setOnClickListener(this);
		dialog.findViewById(R.id.btn_dialog_close).setOnClickListener(this);
		((TextView)dialog.findViewById(R.id.text_comment)).setText(getArguments().getString("comment"));
		return dialog;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_dialog_close:
			case R.id.btn_close:
				dismiss();
				break;
			default:
				break;
		}
	}
}
