/*
 * A dialog that lets the user pick from an artist list, closing itself when an item is chosen,
 * when a close or my-artist view is tapped, or on reload. An ArtistListController fills the view
 * and reports back through the HomeActionListener callbacks. A progress overlay blocks touches
 * until onArtistsLoaded hides it. On dismiss the controller is reset and released, and
 * notifyDismissed reports whether a selection was made.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.media.ArtistListController;

/**
 * my artist promotion dialog fragment
 */
public class MyArtistPromotionDialogFragment extends BaseDialogFragment implements View.OnClickListener,
		HomeFragment.HomeActionListener {
	public static final String TAG = MyArtistPromotionDialogFragment.class.getSimpleName();
	/**
	 * Set only by onItemSelected and returned to the caller as key_result_update on dismiss.
	 */
	private boolean updated = false;
	private Context appContext;
	private LinearLayout progressFrame;
	private ArtistListController artistController;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		appContext = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
		// Window features must be requested before the dialog's content is set, which is why this
		// is done here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = _inflater.inflate(R.layout.fragment_my_artist_promotion_dialog, _container, false);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		artistController = new ArtistListController((BaseActivity)getActivity(), this, 1);
		((TextView)view.findViewById(R.id.text_title)).setText(R.string.home_myartist_add_title);
		view.findViewById(R.id.btn_close).setOnClickListener(this);
		artistController.bindView(view);
		view.findViewById(R.id.text_my_artist).setOnClickListener( this );
		progressFrame = (LinearLayout)view.findViewById(R.id.progress_frame);
		// swallow touches while loading
		progressFrame.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Returning true consumes every touch, so the list underneath cannot be used while
				// the frame is visible.
				return true;
			}
		});
		progressFrame.setVisibility(View.VISIBLE);
		// Clears any earlier state before loading; onArtistsLoaded later hides the progress frame.
		artistController.reset();
		artistController.load();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (artistController != null) {
			artistController.reset();
		}
		artistController = null;

		Bundle result = new Bundle();
		result.putBoolean("key_result_update", updated);
		notifyDismissed(result);
	}

	@Override
	public void onActivityCreated(Bundle _savedInstanceState) {
		super.onActivityCreated(_savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		// Every click dismisses the dialog; only onItemSelected marks the result as updated.
		case R.id.btn_close:
			dismissAllowingStateLoss();
			break;
		case R.id.text_my_artist:
		default:
			dismissAllowingStateLoss();
			break;
		}
	}

	@Override
	public void onReload() {
		dismissAllowingStateLoss();
	}

	@Override
	public void onArtistsLoaded() {
		if(progressFrame != null) {
			progressFrame.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemSelected(String name, String id) {
		// The flag is set before dismissing so onDismiss reports the update.
		updated = true;
		dismissAllowingStateLoss();
	}
}
