/*
 * Links three action-bar tabs to a ViewPager of three fragments and keeps the two in step. The
 * constructor builds the tabs and registers the adapter as the pager's page listener. Swiping a
 * page calls onPageSelected, which logs the screen and selects the matching tab. Tapping a tab
 * calls onTabSelected, which moves the pager and gives the activity the cached fragment. getItem
 * creates the fragments on first request and keeps them in fields, all sharing one arguments
 * Bundle, and release drops every held reference.
 */
package jp.alvono.android.store.fragment.adapter.pager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.fragment.StoreGenreFragment;
import jp.alvono.android.store.fragment.StorePickUpWebFragment;
import jp.alvono.android.store.fragment.StoreRankingFragment;
import jp.alvono.android.store.fragment.alarm.SoundPager;

/**
 * Acts as pager adapter, page listener and tab listener at once, so tab and page position share
 * one index from 0 to 2.
 */
public class StoreTabAdapter extends FragmentStatePagerAdapter implements OnPageChangeListener, ActionBar.TabListener {

    private Activity activity;
    private ActionBar actionBar;
    private ViewPager viewPager;
    private Bundle arguments;
    private SoundPager.PagerListener pageListener;
    private StorePickUpWebFragment pickUpFragment;
    private StoreRankingFragment rankingFragment;
    private StoreGenreFragment genreFragment;

    public StoreTabAdapter(Activity activity, FragmentManager fm, ActionBar actionBar, ViewPager viewPager,
            Bundle arguments, SoundPager.PagerListener pagerListener) {
        super(fm);
        this.activity = activity;
        this.actionBar = actionBar;
        this.viewPager = viewPager;
        this.arguments = arguments;
        this.pageListener = pagerListener;
        setupTabs();
    }

    private void setupTabs() {

        // Clears any tabs already on the shared action bar, so building a new adapter does not
        // append a second set of three.
        actionBar.removeAllTabs();

        // Tabs are added in the order pick-up, ranking, genre, which must match the positions in
        // getItem, getCount and trackTabFragment because tab.getPosition() is used as the page
        // index.
        final Tab tabPickUp = actionBar.newTab();
        tabPickUp.setText(R.string.store_pickup);
        tabPickUp.setTabListener(this);
        actionBar.addTab(tabPickUp);

        final Tab ranking = actionBar.newTab();
        ranking.setText(R.string.ranking);
        ranking.setTabListener(this);
        actionBar.addTab(ranking);

        final Tab genre = actionBar.newTab();
        genre.setText(R.string.store_genre);
        genre.setTabListener(this);
        actionBar.addTab(genre);
        // Only one page listener is kept by this call, so it replaces whatever listener the pager
        // had before.
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position outside 0 to 2; getCount returns 3, so the pager only asks
        // for those three.
        Fragment result = null;
        switch (position) {
            case 0:
                // Each fragment is created once and then reused. If the pager asks again for a
                // position it dropped, it gets the cached instance back instead of a fresh one.
                if (pickUpFragment == null) {
                    pickUpFragment = new StorePickUpWebFragment();
                    pickUpFragment.setArguments(arguments);
                }
                result = pickUpFragment;
                break;
            case 1:
                if (rankingFragment == null) {
                    rankingFragment = new StoreRankingFragment();
                    rankingFragment.setArguments(arguments);
                }
                result = rankingFragment;
                break;
            case 2:
                if (genreFragment == null) {
                    genreFragment = new StoreGenreFragment();
                    genreFragment.setArguments(arguments);
                }
                result = genreFragment;
                break;

            default:
                break;
        }

        return result;
    }

    @Override
    public int getCount() {
        // Must equal the number of tabs added in setupTabs and the cases handled in getItem.
        return 3;
    }

    /**
     * With force false, only logs a position whose fragment already exists. For example,
     * onPageSelected(1) before getItem(1) logs nothing. With force true, the class name is logged
     * even before creation.
     */
    public void trackTabFragment(int position, boolean force) {
        switch (position) {
            case 0:
                if (pickUpFragment != null) {
                    AnalyticsTracker.getInstance().trackScreen(pickUpFragment.getClass().getSimpleName());
                } else if (force) {
                    AnalyticsTracker.getInstance().trackScreen(StorePickUpWebFragment.class.getSimpleName());
                }
                break;
            case 1:
                if (rankingFragment != null) {
                    AnalyticsTracker.getInstance().trackScreen(rankingFragment.getClass().getSimpleName());
                } else if (force) {
                    AnalyticsTracker.getInstance().trackScreen(StoreRankingFragment.class.getSimpleName());
                }
                break;
            case 2:
                if (genreFragment != null) {
                    AnalyticsTracker.getInstance().trackScreen(genreFragment.getClass().getSimpleName());
                } else if (force) {
                    AnalyticsTracker.getInstance().trackScreen(StoreGenreFragment.class.getSimpleName());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int position) {
        trackTabFragment(position, false);
        // update actionbar - update to tab to show selected one
        if (actionBar != null && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            // Selecting the tab fires onTabSelected, which sets the pager to the position it
            // already shows.
            actionBar.setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(final Tab tab, FragmentTransaction ft) {
        if (viewPager != null) {
            // Moving the pager triggers onPageSelected, which logs the screen and reselects this
            // same tab.
            viewPager.setCurrentItem(tab.getPosition());
            if (activity != null) {
                // Posted to the UI thread so setCurrentFragment runs there. A tab whose fragment
                // has not been created yet is skipped and the activity's current fragment stays
                // unchanged.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (tab.getPosition()) {
                            case 0:
                                if (activity instanceof BaseActivity && pickUpFragment != null) {
                                    ((BaseActivity) activity).setCurrentFragment(pickUpFragment);
                                }
                                break;
                            case 1:
                                if (activity instanceof BaseActivity && rankingFragment != null) {
                                    ((BaseActivity) activity).setCurrentFragment(rankingFragment);
                                }
                                break;
                            case 2:
                                if (activity instanceof BaseActivity && genreFragment != null) {
                                    ((BaseActivity) activity).setCurrentFragment(genreFragment);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {

    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged remove and re-add all pages. Because
        // getItem returns the cached fields, the same instances come back.
        return POSITION_NONE;
    }

    /**
     * Nulls every held reference. After this the tab and page callbacks do nothing, since they
     * check actionBar, viewPager and activity for null.
     */
    public void release() {
        actionBar = null;
        viewPager = null;
        arguments = null;

        pickUpFragment = null;
        rankingFragment = null;
        genreFragment = null;
        activity = null;
    }

}
