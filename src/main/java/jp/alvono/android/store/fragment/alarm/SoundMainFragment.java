/*
 * Alarm screen list fragment that drives its data through the attaching activity, which must
 * implement Listener. onActivityCreated asks the listener to load initPage and initKey with clean
 * set to true, and every onStart asks it to refresh. Most of the other callbacks only call the
 * base class or do nothing.
 */
package jp.alvono.android.store.fragment.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.BaseListFragment;

public class SoundMainFragment extends BaseListFragment {

	private static final String TAG = SoundMainFragment.class.getSimpleName();

	public interface Listener {
		/**
		 * リフレッシュします。
		 */
		public void refresh();
		
		/**
		 * ロードします。
		 */
		public void load(int index, String key, boolean clean);
	}

	// リスナー //
	private Listener listener;
	/**
	 * Page index and key passed to Listener.load when the activity is created.
	 */
	private int initPage;
	private String initKey;

	@Override
	public String getTitle() {
		return appContext.getString(R.string.fragment_alarm_title);
	}

	@Override
	public boolean hasTitle() {
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement Listener.
		listener = (Listener) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 現在表示中のアイテムを読み込む
		listener.load(initPage, initKey, true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// リフレッシュする
		listener.refresh();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public void onScroll(AbsListView view,
						 int firstVisibleItem,
						 int visibleItemCount,
						 int totalItemCount) {
	}

	@Override
	public void onPositive(DialogFragment dialog, Bundle extras, int id) {
	}

	@Override
	public void onNegative(DialogFragment dialog, Bundle extras, int id) {
	}

	@Override
	public void onNeutral(DialogFragment dialog, Bundle extras, int id) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void setEmptyText(CharSequence text) {
		// Requires the list's empty view to be a TextView that was set before this call.
		TextView empty = (TextView) getListView().getEmptyView();
		empty.setText(text);
	}
}
