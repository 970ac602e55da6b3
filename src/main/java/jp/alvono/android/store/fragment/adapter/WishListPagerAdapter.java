/*
 * Drives a two-page pager of wish-list fragments and mirrors the selected page onto two tab
 * images. The constructor registers the adapter as the pager's page listener; onPageSelected then
 * marks the track image pressed for page 0 and the album image for page 1. release drops the held
 * references, after which page changes no longer touch the tabs.
 */
package jp.alvono.android.store.fragment.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.WishListAlbumFragment;
import jp.alvono.android.store.fragment.WishListBaseFragment;
import jp.alvono.android.store.fragment.WishSingleListFragment;

public class WishListPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ActionBar actionBar;
    private View tabContainer;

    public WishListPagerAdapter(FragmentManager fm, ActionBar actionBar, ViewPager viewPager, View tabContainer) {
        super(fm);
        this.actionBar = actionBar;
        this.viewPager = viewPager;
        this.tabContainer = tabContainer;
        this.viewPager.setOnPageChangeListener(this);
    }

    /**
     * Page 0 is the single list and page 1 the album list; other positions return null, but
     * getCount keeps requests to 0 and 1.
     */
    @Override
    public Fragment getItem(int position) {
        WishListBaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new WishSingleListFragment();
                break;
            case 1:
                fragment = new WishListAlbumFragment();
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        final int numberOfTab = 2;
        return numberOfTab;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // actionBar is only checked for null here; after release both checks fail and the tab
        // images keep their last state.
        if (actionBar != null && tabContainer != null) {
            switch (position) {
                case 0:
                    // Exactly one tab image is pressed at a time, so each case sets both.
                    tabContainer.findViewById(R.id.img_tab_track).setPressed(true);
                    tabContainer.findViewById(R.id.img_tab_album).setPressed(false);
                    break;
                case 1:
                    tabContainer.findViewById(R.id.img_tab_track).setPressed(false);
                    tabContainer.findViewById(R.id.img_tab_album).setPressed(true);
                    break;
                default:
                    break;
            } //switch

        } //if
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    /**
     * Clears the pager, action bar and tab container references held by this adapter.
     */
    public void release() {
        this.actionBar = null;
        this.viewPager = null;
        this.tabContainer = null;
    }
}
