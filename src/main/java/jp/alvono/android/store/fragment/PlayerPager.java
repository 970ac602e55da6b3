/*
 * Hosts the playback screen as a three-page pager, with options at 0, player at 1 and lyrics at 2,
 * linked to three action bar tabs so swipes and tab taps keep each other in step. onCreateView
 * builds the tabs and adapter and reads the launch arguments. An AsyncTask then attaches the
 * adapter on the UI thread and jumps to the page in the static selectedView. The adapter creates
 * each page fragment once, keeps it in a field and records it in fragmentRefs, and the public
 * forward methods reach pages through that same getItem. Page changes also update dragging, screen
 * tracking and the activity's current fragment, and a diagonal fling triggers back navigation.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;

import jp.alvono.android.store.MusicPlayerActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.view.SwipeViewPager;

/**
 * 再生画面を管理するViewPagerFragmentクラス
 */
public class PlayerPager extends BaseFragment implements View.OnTouchListener, SwipeViewPager.OnSwipeCrossListener {

    public static final String TAG = PlayerPager.class.getSimpleName();
    /**
     * Static page index to open once the adapter is attached: 1 is the player page, 0 the options
     * page. newInstance, the load task and scroll callbacks reset it to 1, so it only carries a
     * value from onCreateView to the load task.
     */
    public static int selectedView = 1;

    private boolean shufflePlay = false;
    private boolean showLyric = false;
    /**
     * Raw launch argument, -1 when none is given; passed on to the options and player pages.
     */
    private int selectView = -1;
    private SwipeViewPager pager;
    private Context context;
    private PlayerPagerAdapter pagerAdapter;
    private LinearLayout progressGroup;
    private OptionsFragment optionsFragment;
    private PlayerFragment playerFragment;
    private LyricFragment lyricFragment;
    /**
     * Index-to-fragment map filled by getItem; set to null in onDestroyView, after which getItem
     * stops recording.
     */
    private SparseArray<Fragment> fragmentRefs;
    private GestureDetectorCompat gestureDetector;
    private boolean attached = false;

    /*
     * Fragmentにデータを渡すBundleを生成して、自身のインスタンスに引数として正しく初期化された
     * Bundleを渡す
     */
    public static PlayerPager newInstance(final int selectView) {
        // The shuffle and lyrics flags are both true on this path.
        return newInstance(true, true, selectView);
    }

    public static PlayerPager newInstance(final boolean shufflePlay) {
        // -1 as the select view makes onCreateView open the player page.
        return newInstance(shufflePlay, true, -1);
    }

    public static PlayerPager newInstance(final boolean shufflePlay, final boolean showLyric, final int selectView) {
        PlayerPager fragment = new PlayerPager();
        Bundle data = new Bundle();
        data.putBoolean("key_shuffle_play", shufflePlay);
        data.putBoolean("key_show_lyric", showLyric);
        data.putInt("extra_select_view", selectView);
        fragment.setArguments(data);
        // Resets the shared static for every new instance; the real starting page is derived later
        // in onCreateView from extra_select_view.
        selectedView = 1;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attached = true;
        // The application context is kept for the title and the tab labels, which are read while
        // the adapter is built in onCreateView.
        context = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_player_pager_strip, container, false);
        pager = (SwipeViewPager) view.findViewById(R.id.pager);
        pager.setFocusable(false);
        // With only three pages, a limit of three keeps every created page alive while the others
        // are shown.
        pager.setOffscreenPageLimit(3);
        pager.setOnSwipeCrossListener(this);

        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setNavigationMode(com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_TABS);
        // The adapter constructor builds the tabs and registers itself on pager, so pager must
        // already be assigned and context set from onAttach.
        pagerAdapter =
                new PlayerPagerAdapter(getChildFragmentManager(), actionBar, getResources().getBoolean(
                        R.bool.is_tablet));
        progressGroup = (LinearLayout) view.findViewById(R.id.player_pager_group_progressbar);

        Bundle data = getArguments();
        // Each field keeps its default (false, false, -1) when its key is absent; getArguments
        // must be non-null, which every newInstance variant provides.
        if (data.containsKey("key_shuffle_play")) {
            shufflePlay = data.getBoolean("key_shuffle_play");
        }
        if (data.containsKey("key_show_lyric")) {
            showLyric = data.getBoolean("key_show_lyric");
        }
        if (data.containsKey("extra_select_view")) {
            selectView = data.getInt("extra_select_view", -1);
        }
        // Launch value 1 or 2 opens the options page (0); anything else, including -1, opens the
        // player page (1). For example, newInstance(2) starts on options and newInstance(true) on
        // the player.
        if (selectView == 2 || selectView == 1) {
            selectedView = 0;
        } else {
            selectedView = 1;
        }
        fragmentRefs = new SparseArray<Fragment>();
        gestureDetector = new GestureDetectorCompat(this.getActivity(), new SwipeGestureListener());
        // The adapter is attached only after this task's empty background step, so the view is
        // returned first with the progress group showing.
        new LoadPagesTask().execute();
        return view;
    }

    /*
     * (非 Javadoc)
     * @see jp.alvono.android.store.fragment.BaseFragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        if (pager != null && pagerAdapter != null) {
            // Passing false tracks the current page only if its fragment already exists.
            pagerAdapter.trackPage(pager.getCurrentItem(), false);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the page fragments and the map; pager and adapter stay until ClearPagerTask runs
        // after onDestroy.
        attached = false;
        progressGroup = null;
        optionsFragment = null;
        playerFragment = null;
        lyricFragment = null;
        fragmentRefs = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (pager != null) {
            // Detaching the adapter is posted through an AsyncTask, so it runs on the UI thread
            // after this method returns; the task then nulls pager and pagerAdapter.
            new ClearPagerTask().execute();
        }
        super.onDestroy();
    }

    public void scrollToOptionsLater(final int targetIndex, int delay) {
        if (pagerAdapter != null) {
            // A Handler created with no arguments binds to the calling thread's looper, so this
            // must be called from a thread with one, normally the UI thread.
            Handler handler = new Handler();
            final int pageIndex = targetIndex;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only page 0 has an action: after 400 ms the options page refreshes its
                    // recommend button. The adapter is checked again because it may have been
                    // cleared during the wait, and getItem creates the options fragment if it does
                    // not exist yet.
                    switch (pageIndex) {
                        default:
                            break;
                        case 0:
                            if (pagerAdapter != null) {
                                ((OptionsFragment) pagerAdapter.getItem(pageIndex)).refreshRecommendButton();
                            }
                            break;
                    }
                }
            }, 400);
        }
    }

    /**
     * 受け取った楽曲情報をOptionsFragmentに渡す
     */
    public void forwardToOptions(final String itemId, final String itemName, final String artistName,
            final Integer itemPrice,
            final String url, final String albumName) {
        if (pagerAdapter != null) {
            // getItem returns the cached options fragment, creating it first if needed, so this
            // reaches the same instance the pager shows.
            OptionsFragment optionsFragment = (OptionsFragment) pagerAdapter.getItem(0);
            if (optionsFragment != null) {
                optionsFragment.updateActionButtons(itemId, itemName, artistName,
                        itemPrice, url, albumName);
            }
        }
    }

    /**
     * 受け取った情報をOptionsFragmentとPlayerFragmentに渡す
     */
    public void forwardToFragments(final String itemId, final String itemName) {
        // The options page and the player page are told about the same item, options first.
        if (pagerAdapter != null) {
            OptionsFragment optionsFragment = (OptionsFragment) pagerAdapter.getItem(0);
            if (optionsFragment != null) {
                optionsFragment.onArtistEvent(itemId, itemName);
            }
            PlayerFragment playerFragment = (PlayerFragment) pagerAdapter.getItem(1);
            if (playerFragment != null) {
                playerFragment.onArtistEvent(itemId, itemName);
            }
        }
    }

    /**
     * 再生ページが表示中かどうかを返す
     */
    public boolean isPlayerPageShown() {
        // True only while the pager exists and page 1 is current.
        return pager != null && 1 == pager.getCurrentItem();
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.fragment_player_title);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    public int getCurrentPage() {
        // Returns 0 once the pager has been released.
        return pager != null ? pager.getCurrentItem() : 0;
    }

    /*
     * (非 Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View,
     * android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Inverts the detector's result: returns true when the detector did not handle the event
        // and false when it did, such as after a fling that pressed back.
        return !this.gestureDetector.onTouchEvent(event);
    }

    /**
     * The background step returns null at once, so the task amounts to running attachPagerAdapter
     * on the UI thread after onCreateView has returned.
     */
    private class LoadPagesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return this.prepareInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void param) {
            this.attachPagerAdapter(param);
        }

        protected Void prepareInBackground(Void... voids) {
            return null;
        }

        protected void attachPagerAdapter(Void param) {
            super.onPostExecute(param);
            // Skipped if the view was destroyed before the task finished, since onDestroyView
            // clears progressGroup.
            if (pager != null && pagerAdapter != null && progressGroup != null) {
                pager.setAdapter(pagerAdapter);
                pager.setCurrentItem(selectedView);
                // The static is reset once used, so later instances start from the player page
                // unless their own arguments say otherwise.
                PlayerPager.selectedView = 1;
                progressGroup.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class ClearPagerTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return this.releaseInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void param) {
            this.releaseViews(param);
        }

        protected Void releaseInBackground(Void... voids) {
            return null;
        }

        protected void releaseViews(Void param) {
            super.onPostExecute(param);
            // onDestroy only starts this task when pager is non-null, and this is the only place
            // in this class that clears it.
            pager.setAdapter(null);
            pager = null;
            pagerAdapter = null;
        }
    }

    /**
     * Serves as the page adapter, the page change listener and the tab listener at once, so swipes
     * update tabs and tab taps move the pager.
     */
    private class PlayerPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener,
            ActionBar.TabListener {
        private ActionBar actionBar;
        /**
         * Previous scroll state; starts at 0, which equals ViewPager.SCROLL_STATE_IDLE.
         */
        private int lastScrollState;

        private PlayerPagerAdapter(FragmentManager fm, ActionBar actionBar, boolean isTablet) {
            super(fm);
            this.actionBar = actionBar;
            this.initTabs();
        }

        private void initTabs() {
            // Existing tabs are removed first so a rebuilt view does not add duplicates; tabs are
            // added in page order, so each tab position equals its page index.
            actionBar.removeAllTabs();

            com.actionbarsherlock.app.ActionBar.Tab tab1 = actionBar.newTab();
            tab1.setText(context.getString(R.string.fragment_player_options_title));
            tab1.setTabListener(this);
            actionBar.addTab(tab1);

            com.actionbarsherlock.app.ActionBar.Tab tab2 = actionBar.newTab();
            tab2.setText(context.getString(R.string.fragment_player_title));
            tab2.setTabListener(this);
            actionBar.addTab(tab2);

            com.actionbarsherlock.app.ActionBar.Tab tab3 = actionBar.newTab();
            tab3.setText(context.getString(R.string.fragment_lyric_title));
            tab3.setTabListener(this);
            actionBar.addTab(tab3);

            // Uses the outer pager field, so the adapter must be constructed after pager is
            // assigned.
            pager.setOnPageChangeListener(this);
        }

        @Override
        public Fragment getItem(int pageIndex) {
            Fragment fragment = null;
            switch (pageIndex) {
                case 0:
                    // Each page is built only while its field is null and reused afterwards; the
                    // options and player pages receive the raw selectView, and the player also
                    // receives the shuffle flag.
                    if (optionsFragment == null) {
                        optionsFragment = new OptionsFragment();
                        Bundle data = new Bundle();
                        data.putInt("extra_select_view", selectView);
                        optionsFragment.setArguments(data);
                    }
                    fragment = optionsFragment;
                    break;

                case 1:
                    if (playerFragment == null) {
                        playerFragment = new PlayerFragment();
                        Bundle data = new Bundle();
                        data.putBoolean("key_shuffle_play", shufflePlay);
                        data.putInt("extra_select_view", selectView);
                        playerFragment.setArguments(data);
                    }
                    fragment = playerFragment;
                    break;

                case 2:
                    if (lyricFragment == null) {
                        // The lyrics page comes from LyricFragment's factory, given the show-lyric
                        // flag.
                        lyricFragment = LyricFragment.onStateUpdated(showLyric);
                    }
                    fragment = lyricFragment;
                    break;
            }
            // Any index outside 0 to 2 returns null and is not recorded.
            if (fragment != null && fragmentRefs != null) {
                fragmentRefs.put(pageIndex, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the three tabs.
            return 3;
        }

        /**
         * With forTabSelected true, a page whose fragment is not built yet is still tracked by its
         * class name; with false it is skipped.
         */
        public void trackPage(int position, boolean forTabSelected) {
            switch (position) {
                case 0:
                    if (optionsFragment != null) {
                        AnalyticsTracker.getInstance().trackScreen(optionsFragment.getClass().getSimpleName());
                    } else if (forTabSelected) {
                        AnalyticsTracker.getInstance().trackScreen(OptionsFragment.class.getSimpleName());
                    }
                    break;
                case 1:
                    if (playerFragment != null) {
                        AnalyticsTracker.getInstance().trackScreen(playerFragment.getClass().getSimpleName());
                    } else if (forTabSelected) {
                        AnalyticsTracker.getInstance().trackScreen(PlayerFragment.class.getSimpleName());
                    }
                    break;
                case 2:
                    if (lyricFragment != null) {
                        AnalyticsTracker.getInstance().trackScreen(lyricFragment.getClass().getSimpleName());
                    } else if (forTabSelected) {
                        AnalyticsTracker.getInstance().trackScreen(LyricFragment.class.getSimpleName());
                    }
                    break;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on each data set update,
            // so all pages are fetched again through getItem.
            return POSITION_NONE;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Drag is allowed only when the reported position is page 1. The changing flag is set
            // now and cleared 500 ms later, with pager checked again because it may have been
            // released meanwhile.
            if (position == 1) {
                pager.setAllowDrag(true);
            } else {
                pager.setAllowDrag(false);
            }
            pager.setChanging(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pager != null) {
                        pager.setChanging(false);
                    }
                }
            }, 500);
            // Every scroll callback resets the static to the player page.
            PlayerPager.selectedView = 1;
        }

        @Override
        public void onPageSelected(int position) {

            if (position == 1) {
                pager.setAllowDrag(true);
            } else {
                pager.setAllowDrag(false);
            }
            // A completed selection clears the changing flag immediately instead of waiting for
            // the delayed reset.
            pager.setChanging(false);
            this.trackPage(position, true);
            if (this.actionBar != null) {
                // Keeps the selected tab in step with the page; the lyrics page is told whether it
                // is now the one shown, but only when an action bar is present.
                this.actionBar.setSelectedNavigationItem(position);
                if (lyricFragment != null) {
                    lyricFragment.setPageSelected(2 == position);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only the drag-to-settle and settle-to-idle transitions change the flag; for example,
            // going straight from idle to settling leaves it unchanged.
            if (lastScrollState == ViewPager.SCROLL_STATE_DRAGGING
                    && state == ViewPager.SCROLL_STATE_SETTLING) {
                pager.setChanging(true);
            } else if (lastScrollState == ViewPager.SCROLL_STATE_SETTLING
                    && state == ViewPager.SCROLL_STATE_IDLE) {
                pager.setChanging(false);
            }
            lastScrollState = state;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                // An IllegalStateException thrown by the parent adapter while removing a page is
                // logged as a warning and swallowed, so the pager carries on.
                super.destroyItem(container, position, object);
            } catch (IllegalStateException exception) {
                Logger.logWarning(TAG, exception.getMessage());
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                // The same handling applies when the parent commits its pending fragment
                // transaction.
                super.finishUpdate(container);
            } catch (IllegalStateException exception) {
                Logger.logWarning(TAG, exception.getMessage());
            }
        }

        @Override
        public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(final com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
            if (pager != null) {
                // Moves the pager to the tab's page; the position matches the page index because
                // tabs were added in page order.
                pager.setCurrentItem(tab.getPosition());
                Activity activity = getActivity();
                if (activity instanceof MusicPlayerActivity) {
                    final MusicPlayerActivity musicActivity = ((MusicPlayerActivity) activity);
                    // Reports the shown page's fragment to the activity; a page not built yet is
                    // not reported.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (tab.getPosition()) {
                                default:
                                    break;
                                case 0:
                                    if (optionsFragment != null) {
                                        musicActivity.setCurrentFragment(optionsFragment);
                                    }
                                    break;
                                case 1:
                                    if (playerFragment != null) {
                                        musicActivity.setCurrentFragment(playerFragment);
                                    }
                                    break;
                                case 2:
                                    if (lyricFragment != null) {
                                        musicActivity.setCurrentFragment(lyricFragment);
                                    }
                                    break;
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("onTouchEvent", "onFling");
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Fires only for a fling that moves more than 100 px left and more than 100 px down.
            // For example, from (300, 100) to (150, 250) gives diffX -150 and diffY 150, so back
            // is pressed and the fling is consumed.
            if (diffX < -100 && diffY > 100) {
                getActivity().onBackPressed();
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean onSwipeCross(MotionEvent event) {
        // The swipe pager forwards its touch events here so the fling detector sees them; the
        // result reports whether the detector consumed the event.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * @return playerFragment
     */
    public PlayerFragment getPlayerFragment() {
        // Null until getItem has built page 1, and null again after onDestroyView.
        return playerFragment;
    }
}
