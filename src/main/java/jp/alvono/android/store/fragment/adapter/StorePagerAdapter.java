/*
 * Backs the store screen's three-page ViewPager (pick-up, ranking, genre) and keeps it in step
 * with three ActionBar tabs: a page swipe selects the matching tab and a tab tap moves the pager.
 * Each page's fragment is created in getItem on first request and cached in a field, so analytics,
 * back handling, reload and current-fragment updates act on that cached instance and skip pages
 * not yet built. The genre page receives a URL chosen by server type, with a t parameter added
 * only for the stage host. release clears every reference, after which the methods that check
 * viewPager or actionBar for null do nothing.
 */
package jp.alvono.android.store.fragment.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.fragment.StoreGenreWebFragment;
import jp.alvono.android.store.fragment.StorePickUpWebFragment;
import jp.alvono.android.store.fragment.StoreRankingFragment;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

/**
 * ストア画面タブのページAdapter
 */
public class StorePagerAdapter extends FragmentStatePagerAdapter implements
        ViewPager.OnPageChangeListener, ActionBar.TabListener {

    private Activity activity;

    private ActionBar actionBar;

    private ViewPager viewPager;

    /**
     * The saved-instance Bundle; the same instance becomes the arguments of both the pick-up and
     * ranking fragments and is read by handleBackPressed for key_action.
     */
    private Bundle args;

    /**
     * Cached page fragments, null until getItem builds them and again after release.
     */
    private StorePickUpWebFragment pickUpFragment;

    private StoreRankingFragment rankingFragment;

    private StoreGenreWebFragment genreFragment;


    /**
     * ページAdapterコンストラクター
     *
     * @param act
     *            アクティビティ
     * @param fragmentManager
     *            フラグメントマネージャ
     * @param bar
     *            アクションバー
     * @param page
     *            ViewPager
     * @param savedInstance
     *            Bundle
     */
    public StorePagerAdapter(Activity act, FragmentManager fragmentManager, ActionBar bar,
            ViewPager page, Bundle savedInstance) {
        super(fragmentManager);
        this.activity = act;
        this.actionBar = bar;
        this.viewPager = page;
        this.args = savedInstance;

        // Tabs are created here, so they exist as soon as the adapter is constructed.
        setupTabs();
    }

    private void setupTabs() {
        // Existing tabs are cleared so there are exactly three, added in page order, which makes a
        // tab's position equal to its page index.
        actionBar.removeAllTabs();

        // タブ表示
        ActionBar.Tab tab = actionBar.newTab();
        tab.setText(R.string.store_pickup);
        tab.setTabListener(this);
        actionBar.addTab(tab);

        ActionBar.Tab rankingtab = actionBar.newTab();
        rankingtab.setText(R.string.ranking);
        rankingtab.setTabListener(this);
        actionBar.addTab(rankingtab);

        ActionBar.Tab genretab = actionBar.newTab();
        genretab.setText(R.string.store_genre);
        genretab.setTabListener(this);
        actionBar.addTab(genretab);

        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
        case 0:
            if (pickUpFragment == null) {
                pickUpFragment = new StorePickUpWebFragment();
                pickUpFragment.setArguments(args);
            }
            fragment = pickUpFragment;
            break;
        case 1:
            if (rankingFragment == null) {
                rankingFragment = new StoreRankingFragment();
                rankingFragment.setArguments(args);
            }
            fragment = rankingFragment;
            break;
        case 2:
            if (genreFragment == null) {
                genreFragment = new StoreGenreWebFragment();
                Bundle bundle = new Bundle();
                // Example: with a stage-host URL in a develop build and a T parameter of "abc",
                // the URL gains t=abc00; otherwise it is used unchanged.
                String url = getBaseUrl();
                String tParam = PreferenceStore.getTParameter(activity);
                if (isSameHost(url) && !TextUtils.isEmpty(tParam)) {
                    Uri uri = Uri.parse(url);
                    tParam += "00";
                    url = uri.buildUpon().appendQueryParameter("t", tParam).build().toString();
                }
                Logger.logDebug("StorePagerAdapter", "StorePager.FRAGMENT_GENRE + url = " + url);
                bundle.putString("key_url", url);
                genreFragment.setArguments(bundle);
            }
            fragment = genreFragment;
            break;
        // Positions above 2 return null.
        default:
            // nop
            break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the three tabs added in setupTabs.
        return 3;
    }

    /**
     * Sends the cached fragment's class name as the screen; when the page is not built yet, the
     * class name is sent only if sendIfMissing is true.
     */
    public void trackPage(int position, boolean sendIfMissing) {

        switch (position) {
            case 0:
                if (pickUpFragment != null) {
                    AnalyticsTracker.getInstance().trackScreen(pickUpFragment.getClass().getSimpleName());
                } else if (sendIfMissing) {
                    AnalyticsTracker.getInstance().trackScreen(StorePickUpWebFragment.class.getSimpleName());
                }
                break;

            case 1:
                if (rankingFragment != null) {
                    AnalyticsTracker.getInstance().trackScreen(rankingFragment.getClass().getSimpleName());
                } else if (sendIfMissing) {
                    AnalyticsTracker.getInstance().trackScreen(StoreRankingFragment.class.getSimpleName());
                }
                break;

            case 2:
                if (genreFragment != null) {
                    AnalyticsTracker.getInstance().trackScreen(genreFragment.getClass().getSimpleName());
                } else if (sendIfMissing) {
                    AnalyticsTracker.getInstance().trackScreen(StoreGenreWebFragment.class.getSimpleName());
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // nop
    }

    @Override
    public void onPageSelected(int pos) {

        // Tracks the page, then selects the matching tab only while the bar is in tab navigation
        // mode.
        trackPage(pos, true);

        if (actionBar != null) {
            if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                actionBar.setSelectedNavigationItem(pos);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // nop
    }

    @Override
    public void onTabSelected(final ActionBar.Tab tab, FragmentTransaction ft) {
        if (viewPager != null) {
            // Moves the pager first; the current fragment is then set on the UI thread only if the
            // activity is a BaseActivity and that page's fragment is already cached.
            viewPager.setCurrentItem(tab.getPosition());
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        switch (tab.getPosition()) {
                        case 0:
                            if (activity instanceof BaseActivity && pickUpFragment != null) {
                                ((BaseActivity)activity).setCurrentFragment(pickUpFragment);
                            }
                            break;
                        case 1:
                            if (activity instanceof BaseActivity && rankingFragment != null) {
                                ((BaseActivity)activity).setCurrentFragment(rankingFragment);
                            }
                            break;
                        case 2:
                            if (activity instanceof BaseActivity && genreFragment != null) {
                                ((BaseActivity)activity).setCurrentFragment(genreFragment);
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
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // nop
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // nop
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping existing
        // ones.
        return POSITION_NONE;
    }

    /**
     * リソースを解放する.
     */
    public void release() {
        // Drops every reference held by the adapter; afterwards viewPager is null, so
        // handleBackPressed and reload do nothing.
        actionBar = null;

        viewPager = null;

        args = null;

        pickUpFragment = null;

        rankingFragment = null;

        genreFragment = null;

        activity = null;
    }

    /**
     * バックキーが押下されたときに処理を行う
     */
    public boolean handleBackPressed() {

        if (viewPager != null) {
            // When the screen was opened with an ACTION_VIEW key_action, the activity is finished,
            // but the page switch below still runs and may return the pick-up fragment's result.
            if(args != null
                    && Intent.ACTION_VIEW.equals(args.getString("key_action"))) {
                activity.finish();
            }
            // Only the pick-up page handles back presses; every other page returns false.
            switch (viewPager.getCurrentItem()) {
            case 0:
                if (pickUpFragment != null) {
                    return pickUpFragment.handleBackPressed();
                }
                break;
            default:
                // nop
                break;
            }
        }
        return false;
    }

    public void reload() {
        // Only the pick-up page supports reloading.
        if (viewPager != null && pickUpFragment != null) {
            pickUpFragment.reload();
        }
    }

    /**
     * tパラメータを付与するか判定する
     * @param url URL
     */
    private boolean isSameHost(String url) {
        boolean result = false;
        // True only in develop builds when the URL's host equals the stage string's host; an empty
        // URL or one with no host gives false.
        if (BuildType.isDevelop()) {
            String stageHost = Uri.parse(activity.getString(R.string.external_stage_web_store_alvono_com)).getHost();
            if (!TextUtils.isEmpty(url)) {
                String host = Uri.parse(url).getHost();
                if (!TextUtils.isEmpty(host) && stageHost.equals(host)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * アドレス取得
     * @return ベースとなるアドレス
     */
    private String getBaseUrl() {
        // Starts from basic_url, replaced by the test URL on a dev server, otherwise by the
        // official URL on a production server; the dev check wins if both hold.
        String url = activity.getResources().getString(R.string.basic_url);
        if (AdvertisingHelper.isDevServer(activity)) {
            url = activity.getResources().getString(R.string.basic_url_test);
        } else if (AdvertisingHelper.isProductionServer(activity)) {
            url = activity.getResources().getString(R.string.basic_url_official);
        }
        return url;
    }
}
