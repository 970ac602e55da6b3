/*
 * Hosts two wish-list tabs in a ViewPager, switched by two tab images. onCreateView builds a
 * WishListPagerAdapter from the child fragment manager, the action bar, the pager and the root
 * view, then selects the page given in the optional "key_select_page" argument. The tab images set
 * page 0 or page 1. onDestroy releases the adapter and drops the pager, adapter and context
 * references.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;

import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.adapter.WishListPagerAdapter;

/**
 * WishList page fragment
 */
public class WishListPager extends BaseFragment implements
        View.OnClickListener {
    /**
     * TAG
     */
    public static final String tag = WishListPager.class.getSimpleName();

    /**
     * ImageView TrackTab
     */
    private ImageView trackTab;

    /**
     * ImageView albumTab
     */
    private ImageView albumTab;

    /**
     * ViewPager
     */
    private ViewPager viewPager;

    /**
     * WishList
     */
    private WishListPagerAdapter pagerAdapter;

    /**
     * Context
     */
    private Context context;

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public String getTitle() {
        // Relies on context from onAttach; after onDestroy clears it, this call would fail.
        return context.getString(R.string.wishlist);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_wishlist, container,
                false);

        // Get all the widgets
        viewPager = (ViewPager) view.findViewById(R.id.wish_pager);

        trackTab = (ImageView) view.findViewById(R.id.img_tab_track);
        albumTab = (ImageView) view.findViewById(R.id.img_tab_album);
        // Hook click events
        trackTab.setOnClickListener(this);
        albumTab.setOnClickListener(this);

        // The pager itself does not take focus.
        viewPager.setFocusable(false);

        // Get action bar
        ActionBar actionbar = getSherlockActivity().getSupportActionBar();
        // Standard navigation mode means the action bar shows no tabs or list navigation of its
        // own.
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Assigns an adapter to the view pager and add the actionbar
        pagerAdapter = new WishListPagerAdapter(getChildFragmentManager(),
                actionbar, viewPager, view);
        // The child fragment manager passed in above keeps the tab fragments nested under this
        // fragment.
        viewPager.setAdapter(pagerAdapter);

        // Check argument to select tab
        Bundle bundle = getArguments();
        // Without arguments the pager stays on its first page. With arguments but no
        // "key_select_page" key, getInt returns 0, which also selects the first page.
        if (bundle != null) {
            int selectedTabPosition = bundle
                    .getInt("key_select_page");

            // Select the tab
            viewPager.setCurrentItem(selectedTabPosition);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            // The reference is dropped so the destroyed fragment no longer holds the pager's view
            // tree.
            viewPager = null;
        }

        if (pagerAdapter != null) {
            // The adapter is released before its reference is cleared. It is released only if
            // onCreateView created one.
            pagerAdapter.release();
        }
        pagerAdapter = null;

        if (context != null) {
            context = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_tab_track:
                // Page indexes follow the tab order: 0 for the track tab and 1 for the album tab.
                viewPager.setCurrentItem(0);
                break;

            case R.id.img_tab_album:
                viewPager.setCurrentItem(1);
                break;
        }
    }
}
