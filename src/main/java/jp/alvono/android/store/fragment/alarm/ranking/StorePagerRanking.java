/*
 * Shows the store tabs for the ranking flow. The action bar is switched to tab navigation, and a
 * StoreTabAdapter built from the fragment arguments and the pager listener is attached to a
 * ViewPager. If arguments are present, the page is selected from key_select_page. onStart reports
 * the current tab to the adapter, and onDestroy releases the adapter.
 */
package jp.alvono.android.store.fragment.alarm.ranking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;

import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.fragment.adapter.pager.StoreTabAdapter;
import jp.alvono.android.store.fragment.alarm.SoundPager;

public class StorePagerRanking extends BaseFragment {

	public static final String TAG = StorePagerRanking.class.getSimpleName();
	private ViewPager pager;
	private StoreTabAdapter pagerAdapter;
	private SoundPager.PagerListener pagerListener;

	private Context appContext;

	@Override
	public boolean hasTitle() {
		return true;
	}

	@Override
	public String getTitle() {
		return appContext.getString(R.string.store);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_store_pager, container, false);
		pager = (ViewPager) v.findViewById(R.id.store_pager);
		pager.setFocusable(false);
		// Keeps up to two pages on each side of the current one alive while the user swipes.
		pager.setOffscreenPageLimit(2);

		setupPager(pager);

		Bundle extras = getArguments();
		if (null != extras) {
			// getInt returns 0 when the key is absent, which selects the first tab.
			int tabCount = extras.getInt("key_select_page");
			pager.setCurrentItem(tabCount);
		}

		return v;
	}

	private void setupPager(ViewPager pager) {
		Bundle extras = getArguments();
		ActionBar actionbar = getSherlockActivity().getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// When the view is recreated, the previous adapter is released before it is replaced.
		if (pagerAdapter != null)
			pagerAdapter.release();
		pagerAdapter = new StoreTabAdapter(getActivity(), getChildFragmentManager(), actionbar, pager, extras, pagerListener);
		pager.setAdapter(pagerAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (pager != null && pagerAdapter != null) {
			int position = pager.getCurrentItem();
			// Reports the visible tab with true each time the fragment starts.
			pagerAdapter.trackTabFragment(position, true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (pager != null) {
			pager = null;
		}

		if (pagerAdapter != null)
			pagerAdapter.release();
		pagerAdapter = null;

		if (appContext != null)
			appContext = null;
	}

	/**
	 * The listener is only stored here. It reaches the adapter at the next setupPager, so it must
	 * be set before onCreateView.
	 */
	public void setPagerListener(SoundPager.PagerListener pagerListener) {
		this.pagerListener = pagerListener;

	}

}
