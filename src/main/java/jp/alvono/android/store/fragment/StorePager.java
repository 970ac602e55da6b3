/*
 * Shows the store top as a ViewPager of tabbed pages supplied by StorePagerAdapter, with the
 * action bar in tab mode. onStart sends page tracking through the adapter. Static flags decide
 * whether page 0 or page 1 is tracked on the next start. Page changes, back presses and reloads
 * are delegated to the adapter, and each check first confirms that the pager and adapter exist.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;

import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.adapter.StorePagerAdapter;
import jp.alvono.android.store.util.Logger;

/**
 * ストアトップ用.
 */
public class StorePager extends BaseFragment {

    public static final String TAG = StorePager.class.getSimpleName();

    /** Application Context. */
    private Context appContext;

    /** {@code true} の場合、次回表示時に2ページ目のトラッキングを送信する. */
    public static boolean rankingTrackPending = false;

    /** {@code true} の場合、次回表示時に先頭ページのトラッキングを送信しない. */
    public static boolean genreTrackPending = false;

    /**
     * Set by interceptBackKey, so a recreated view keeps the pager's position instead of jumping
     * back to the argument page.
     */
    private boolean skipInitialPage = false;

    /**
     * Page 0 is auto-tracked at most once per instance, on the first start that finds it selected.
     */
    private boolean initialSelectPending = true;

    /** Pager. */
    private ViewPager viewPager;

    /** ストアトップ専用Adapter. */
    private StorePagerAdapter pagerAdapter;

    /**
     * 選択されたか? .
     * 
     * @return true : 選択された場合, false : 選択されなかった場合
     */
    @Override
    public boolean hasTitle() {
        return true;
    }

    /**
     * 画面タイトル取得.
     * 
     * @return 画面タイトル
     */
    @Override
    public String getTitle() {
        return appContext.getString(R.string.store);
    }

    /**
     * Activity アタッチ.
     * 
     * @param activity {@link Activity}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
    }

    /**
     * Fragment Pager View 生成.
     * 
     * @param inflater {@link LayoutInflater}
     * @param container {@link ViewGroup}
     * @param savedInstanceState {@link Bundle}
     * @return Pager レイアウトViwe
     * @see android.support.v4.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = null;
        root = inflater.inflate(R.layout.fragment_store_pager, container, false);
        viewPager = (ViewPager) root.findViewById(R.id.store_pager);
        viewPager.setFocusable(false);
        // Two pages on each side of the current one are kept alive instead of being destroyed on
        // swipe.
        viewPager.setOffscreenPageLimit(2);
        setupPager(viewPager);
        Bundle args = getArguments();
        if (args != null && !skipInitialPage) {
            // A missing key reads as 0, the first page.
            int selected = args.getInt("key_select_page");
            viewPager.setCurrentItem(selected);
        }
        return root;
    }

    /**
     * ViewPagerの初期化.
     * 
     * @param viewPager {@link ViewPager}
     */
    private void setupPager(ViewPager viewPager) {
        Bundle args = getArguments();
        ActionBar bar = getSherlockActivity().getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Child fragment manager so the pages are nested fragments of this one; the adapter also
        // gets the action bar to drive its tabs.
        pagerAdapter = new StorePagerAdapter(getActivity(), getChildFragmentManager(), bar, viewPager, args);
        viewPager.setAdapter(pagerAdapter);
    }

    // 表示中ページのトラッキング送信
    @Override
    public void onStart() {
        super.onStart();

        if (viewPager != null && pagerAdapter != null) {
            // Page 0 is tracked on its first start unless genreTrackPending suppresses it. Page 1
            // is tracked only when rankingTrackPending is set, and that flag is then cleared.
            // genreTrackPending is cleared after every start, so it suppresses at most one start.
            if (viewPager.getCurrentItem() == 0 && !genreTrackPending && initialSelectPending) {
                pagerAdapter.trackPage(viewPager.getCurrentItem(), true);
                initialSelectPending = false;
            } else if (viewPager.getCurrentItem() == 1 && rankingTrackPending) {
                pagerAdapter.trackPage(viewPager.getCurrentItem(), true);
                rankingTrackPending = false;
            }
            genreTrackPending = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            viewPager = null;
        }
        if (pagerAdapter != null) {
            // The adapter is released before its reference is dropped.
            pagerAdapter.release();
        }
        pagerAdapter = null;
        if (appContext != null) {
            appContext = null;
        }
    }

    /**
     * 現在のページ位置を返す.
     * 
     * @return 選択中のタブのポジション
     */
    public int getCurrentPage() {
        // Returns 0 when the pager or adapter does not exist.
        int currentTab = 0;
        if (viewPager != null && pagerAdapter != null) {
            currentTab = viewPager.getCurrentItem();
        }
        return currentTab;
    }

    /**
     * カレントを変更する.
     * 
     * @param page ページのポジション
     */
    public void setCurrentPage(int page) {
        if (viewPager != null && pagerAdapter != null) {
            viewPager.setCurrentItem(page);
        }
    }

    /**
     * 表示中ページのトラッキングを送信する.
     */
    public void trackingForRankingAndGenre() {
        Logger.logDebug(TAG, "trackingForRankingAndGenre");
        if (viewPager != null && pagerAdapter != null) {
            pagerAdapter.trackPage(viewPager.getCurrentItem(), true);
        }
    }

    /**
     * バックキーインターセプト.
     * 
     * @return インターセプトした場合は、{@code true}
     */
    public boolean interceptBackKey() {
        boolean goBack = false;
        if (pagerAdapter != null) {
            // Set before delegating, whether or not the adapter consumes the back press.
            skipInitialPage = true;
            goBack = pagerAdapter.handleBackPressed();
        }
        return goBack;
    }

    /**
     * 現在のタブをリロード.
     */
    public void refreshCurrentTab() {
        if (pagerAdapter != null) {
            pagerAdapter.reload();
        }
    }
}
