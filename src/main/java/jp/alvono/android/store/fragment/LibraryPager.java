/*
 * Shows the music library as six pages in a ViewPager, kept in step with six ActionBar tabs.
 * onCreateView builds TabPagerAdapter, which registers itself as the page listener and creates the
 * tabs. SetupAdapterTask then attaches the adapter and restores the page stored under "init_page"
 * in the arguments. Selecting a page or tab writes that position back to the arguments, selects
 * the matching tab and reports a screen. getItem creates child fragments lazily and caches them in
 * fields that refreshCurrentFragment and releaseFragments use. A separate loading strip shows
 * either a scan progress bar or a repeating slide animation, driven by showScanProgress,
 * hideScanProgress and updateLoadingAnimation.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.Logger;

public class LibraryPager extends BaseFragment {

    /***********************************************************
     * Constants
     **********************************************************/
    public static final String TAG = LibraryPager.class.getSimpleName();

    /***********************************************************
     * Members
     **********************************************************/
    private Context context;
    /**
     * Assigned in onCreateView and set to null by DestroyTask after onDestroy, which is why most
     * methods check it for null first.
     */
    private ViewPager viewPager;
    /**
     * Created in onCreateView but attached to viewPager only when SetupAdapterTask posts its
     * result.
     */
    private TabPagerAdapter pagerAdapter;
    /**
     * Visible while the pager is being set up; applyAdapter hides it once the adapter is attached.
     */
    private LinearLayout progressBarGroup;
    /**
     * Loading strip; shown only when the scan preference is on, or when showScanProgress is
     * called.
     */
    private RelativeLayout loadingGroup;
    private ProgressBar progressBar;
    private ImageView   loadingImage;

    /**
     * Cached child pages for positions 0 to 5 (artist, album, track, playlist, video, ringtone),
     * filled by getItem and cleared by releaseFragments.
     */
    private ArtistListFragment artistFragment;
    private AlbumListFragment albumFragment;
    private TrackListFragment trackFragment;
    private PlaylistFragment playlistFragment;
    private VideoListFragment videoFragment;
    private RingtoneListFragment ringtoneFragment;

    /** flag whether the page was selected */
    private boolean pageSelected = false;
    /**
     * True between showScanProgress and hideScanProgress; while true, updateLoadingAnimation does
     * nothing, so the slide animation never starts over a shown progress bar.
     */
    private boolean scanInProgress = false;

    /***********************************************************
     * Inherits
     **********************************************************/
    @Override
    public void onAttach(Activity activity) {
        // The application context stored below is later used by getTitle, the preference lookup
        // and animation loading.
        super.onAttach(activity);
        // Getting Context
        context = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_library_pager_strip, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setFocusable(false);
        progressBarGroup = (LinearLayout) view.findViewById(R.id.library_pager_group_progressbar);
        loadingGroup = (RelativeLayout) view.findViewById(R.id.loading_library_group);

        // When "key_init_library_scan_enable" is true (default false), the strip is shown and its
        // progress views are looked up; otherwise progressBar and loadingImage stay null, and
        // showScanProgress and updateLoadingAnimation do nothing.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean scanning = prefs.getBoolean("key_init_library_scan_enable", false);
        if(scanning) {
            loadingGroup.setVisibility(View.VISIBLE);
            progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
            loadingImage = (ImageView) view.findViewById(R.id.img_loading_progress);
            // The slide animation starts here only if the layout's progress bar is not visible.
            updateLoadingAnimation();
        }
        else {
            loadingGroup.setVisibility(View.GONE);
        }

        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        //Set the Adapter
        pagerAdapter = new TabPagerAdapter(actionBar, getChildFragmentManager(), getResources().getBoolean(R.bool.is_tablet));
        // The background step returns at once; the real work runs in onPostExecute on the main
        // thread, after this view has been returned.
        new SetupAdapterTask().execute();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset so the delayed check below can tell whether onPageSelected fired during the delay.
        pageSelected = false;
        // Track the initial page if it has not been selected by the user yet
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int initPage = 0;
                if(getArguments() != null) {
                    initPage = getArguments().getInt("init_page", 0);
                }
                // viewPager may already be null if DestroyTask ran before the delay expired.
                if (viewPager != null) {
                    if (initPage == viewPager.getCurrentItem()) {
                        if (pageSelected == false) {
                            trackScreen(initPage);
                        }
                    }
                }
            }
        }, 300);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    @Override
    public void onPause() {
        super.onPause();
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // releaseFragments dereferences viewPager; this is still set here, because DestroyTask
        // clears it only after onDestroy.
        releaseFragments();

        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        // Leaves tabs mode so the host activity's bar returns to standard navigation once this
        // pager is gone.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onDestroy() {
        // DestroyTask detaches the adapter and nulls viewPager and pagerAdapter in its
        // onPostExecute, after this method returns; it is skipped when viewPager is already null.
        if (viewPager != null) {
            new DestroyTask().execute();
        }

        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.fragment_library_title);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    /***********************************************************
     * Class Methods
     **********************************************************/
    private void trackScreen(int currentPage) {
        String analyticsTAG = "";
        switch (currentPage) {
            case 0:
                analyticsTAG = ArtistListFragment.TAG;
                break;
            case 1:
                analyticsTAG = AlbumListFragment.TAG;
                break;
            case 2:
                analyticsTAG = TrackListFragment.TAG;
                break;
            case 3:
                analyticsTAG = PlaylistFragment.TAG;
                break;
            case 4:
                analyticsTAG = VideoListFragment.TAG;
                break;
            case 5:
                analyticsTAG = RingtoneListFragment.TAG;
                break;
            default:
                break;
        }

        if (TextUtils.isEmpty(analyticsTAG) != true) {
            tracker.trackScreen(analyticsTAG);
        }
    }

    /**
     * Calls onPageSwitching on the cached fragment for the current page if it exists; only
     * positions 0, 2, 3, 4 and 5 have a branch. It is called when a drag starts and after a tab is
     * selected.
     */
    private void refreshCurrentFragment() {
        switch (viewPager.getCurrentItem()) {
            case 0:
                if (artistFragment != null) {
                    artistFragment.onPageSwitching();
                }
                break;
            case 2:
                if (trackFragment != null) {
                    trackFragment.onPageSwitching();
                }
                break;
            case 3:
                if (playlistFragment != null) {
                    playlistFragment.onPageSwitching();
                }
                break;
            case 4:
                if (videoFragment != null) {
                    videoFragment.onPageSwitching();
                }
                break;
            case 5:
                if (ringtoneFragment != null) {
                    ringtoneFragment.onPageSwitching();
                }
                break;
        }
    }

    /**
     * Releases each cached child and nulls its field, so a later getItem would create new
     * instances; finally unregisters the adapter as page listener. viewPager must be non-null when
     * this is called.
     */
    private void releaseFragments() {
        if (albumFragment != null) {
            albumFragment.release();
            albumFragment = null;
        }
        if (trackFragment != null) {
            trackFragment.release();
            trackFragment = null;
        }
        if (artistFragment != null) {
            artistFragment.release();
            artistFragment = null;
        }
        if (playlistFragment != null) {
            playlistFragment.release();
            playlistFragment = null;
        }
        if (videoFragment != null) {
            videoFragment.release();
            videoFragment = null;
        }
        if (ringtoneFragment != null) {
            ringtoneFragment.release();
            ringtoneFragment = null;
        }

        viewPager.setOnPageChangeListener(null);
    }
    
    /**
     * Returns the current page, or 0 if the pager is not ready.
     */
    public int getCurrentPage() {
        // "Not ready" means viewPager or pagerAdapter is null, for example after DestroyTask has
        // run.
        if (viewPager != null && pagerAdapter != null) {
            return viewPager.getCurrentItem();
        } else {
            return 0;
        }
    }
    
    /**
     * Moves the pager to the given page.
     * @param id
     */
    public void setCurrentPage(final int id) {
        // Ignored when the pager is not available, so a caller gets no error before setup or after
        // destruction.
        if (viewPager != null && pagerAdapter != null) {
            viewPager.setCurrentItem(id);
        }
    }
    
    /**
     * Display the progress bar of the database scan.
     */
    public void showScanProgress(final int max, final int progress){
        // The flag is set even when the scan views are missing, so updateLoadingAnimation stays
        // blocked until hideScanProgress.
        scanInProgress = true;
        if(loadingGroup != null && progressBar != null && loadingImage != null) {
            // Swaps the slide image for the progress bar and makes sure the strip is shown.
            progressBar.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.INVISIBLE);
            loadingGroup.setVisibility(View.VISIBLE);
            // Values are pushed only when progress is above 0; for example, showScanProgress(200,
            // 50) sets max 200 and progress 50, while progress 0 leaves the bar at its previous
            // values.
            if(progress > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setMax(max);
                        progressBar.setProgress(progress);
                    }
                }).start();
            }
        }
    }
    
    /**
     * Hides the scan progress views.
     */
    public void hideScanProgress() {
        // Clears the flag and hides all three views; a later updateLoadingAnimation then finds the
        // strip not visible and keeps the image invisible.
        scanInProgress = false;
        if(loadingGroup != null) {
            loadingGroup.setVisibility(View.GONE);
        }
        if(loadingImage != null) {
            loadingImage.setVisibility(View.GONE);
        }
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * Call to update the loading animation.
     */
    public void updateLoadingAnimation() {
        // Runs only when the scan views were looked up (scan preference on) and no scan progress
        // is being shown.
        if(loadingGroup != null && progressBar != null && loadingImage != null
                    && scanInProgress == false) {
            // Animates only when the strip is visible and the progress bar is not; in every other
            // case the image is made invisible.
            if(loadingGroup.getVisibility() == View.VISIBLE
                        && progressBar.getVisibility() != View.VISIBLE) {
                Animation lineSlide = AnimationUtils.loadAnimation(context, R.anim.line_slide);
                lineSlide.setRepeatMode(-1);
                // The listener starts a fresh animation on each end while the same conditions
                // hold, which makes the slide loop.
                lineSlide.setAnimationListener(animationListener);
                loadingImage.setVisibility(View.VISIBLE);
                loadingImage.startAnimation(lineSlide);
            }
            else {
                loadingImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /***********************************************************
     * inner-class
     **********************************************************/
    class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener{
        /**
         * Bar whose tabs mirror the pages; addTabs and onPageSelected act on it.
         */
        private ActionBar actionBar;

        /**
         * Must be constructed after viewPager is assigned, since it registers itself as the page
         * change listener there.
         */
        public TabPagerAdapter(ActionBar actionBar, FragmentManager fm, boolean isTablet) {
            super(fm);
            this.actionBar = actionBar;
            this.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            viewPager.setOnPageChangeListener(this);

            addTabs();
        }

        /**
         * Removes any existing tabs, then adds six in page order, so tab position i always equals
         * pager position i, which onTabSelected and onPageSelected rely on.
         */
        private void addTabs() {
            actionBar.removeAllTabs();
            for (int i = 0; i < 6; i++) {
                switch (i) {
                    case 0:
                        ActionBar.Tab tab = actionBar.newTab();
                        tab.setText(R.string.artist);
                        tab.setTabListener(this);
                        actionBar.addTab(tab);
                        break;
                    case 1:
                        ActionBar.Tab albumtab = actionBar.newTab();
                        albumtab.setText(R.string.album);
                        albumtab.setTabListener(this);
                        actionBar.addTab(albumtab);
                        break;
                    case 2:
                        ActionBar.Tab musictab = actionBar.newTab();
                        musictab.setText(R.string.music);
                        musictab.setTabListener(this);
                        actionBar.addTab(musictab);
                        break;
                    case 3:
                        ActionBar.Tab playlisttab = actionBar.newTab();
                        playlisttab.setText(R.string.playlist);
                        playlisttab.setTabListener(this);
                        actionBar.addTab(playlisttab);
                        break;
                    case 4:
                        ActionBar.Tab videotab = actionBar.newTab();
                        videotab.setText(R.string.video);
                        videotab.setTabListener(this);
                        actionBar.addTab(videotab);
                        break;
                    case 5:
                        ActionBar.Tab ringtonetab = actionBar.newTab();
                        ringtonetab.setText(R.string.chakuuta);
                        ringtonetab.setTabListener(this);
                        actionBar.addTab(ringtonetab);
                        break;
                }
            }
        }

        /**
         * Creates each page's fragment on first request and returns the cached instance
         * afterwards; a position outside 0 to 5 returns null.
         */
        @Override
        public Fragment getItem(int position) {
            LibraryFragment fragment = null;
            switch (position) {
                case 0:
                    if (artistFragment == null) {
                        artistFragment = new ArtistListFragment();
                    }
                    fragment = artistFragment;
                    break;
                case 1:
                    if (albumFragment == null) {
                        albumFragment = new AlbumListFragment();
                    }
                    fragment = albumFragment;
                    break;
                case 2:
                    if (trackFragment == null) {
                        trackFragment = new TrackListFragment();
                    }
                    fragment = trackFragment;
                    break;
                case 3:
                    if (playlistFragment == null) {
                        playlistFragment = new PlaylistFragment();
                    }
                    fragment = playlistFragment;
                    break;
                case 4:
                    if (videoFragment == null) {
                        videoFragment = new VideoListFragment();
                    }
                    fragment = videoFragment;
                    break;
                case 5:
                    if (ringtoneFragment == null) {
                        ringtoneFragment = new RingtoneListFragment();
                    }
                    fragment = ringtoneFragment;
                    break;
            }
            
            return fragment;
        }

        @Override
        public int getCount() {
            // Six pages, matching the six tabs from addTabs and the indices in trackScreen.
            return 6;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed on notifyDataSetChanged, so the pager drops and
            // re-requests each item from getItem, which hands back the cached instances.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only the start of a drag refreshes the current page; settling and idle states are
            // ignored.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                refreshCurrentFragment();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Stores the position under "init_page" so the onStart check and SetupAdapterTask restore
         * this page when the view is rebuilt.
         */
        @Override
        public void onPageSelected(int position) {
            if(getArguments() != null) {
                getArguments().putInt("init_page", position);
            }
            if (actionBar != null) {
                // Restores tabs mode if something else changed it, before selecting the tab at the
                // same position.
                if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                }
                actionBar.setSelectedNavigationItem(position);
                trackScreen(position);
                // Marks a selection so the delayed check in onStart does not report the initial
                // page a second time.
                pageSelected = true;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            try{
                // An IllegalStateException from the base adapter is logged as a warning and
                // swallowed instead of propagating.
                super.destroyItem(container, position, object);
            } catch (IllegalStateException e) {
                //ログ書き出し
                Logger.logWarning(TAG, e.getMessage());
            }
        }
        
        @Override
        public void finishUpdate(ViewGroup container){
            try{
                // Same handling as destroyItem: the exception is logged and the update continues
                // without rethrowing.
                super.finishUpdate(container);
            } catch (IllegalStateException e) {
                //ログ書き出し
                Logger.logWarning(TAG, e.getMessage());
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if(viewPager != null) {
                // The tab position maps directly to the page index because addTabs adds tabs in
                // page order.
                viewPager.setCurrentItem(tab.getPosition());
                refreshCurrentFragment();
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
    
    /**
     * Animation listener.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        
        @Override
        public void onAnimationEnd(Animation animation) {
            // Restarts a fresh slide animation while the strip is visible and the progress bar is
            // hidden; otherwise it clears the animation, which ends the loop started in
            // updateLoadingAnimation.
            if(loadingImage != null && progressBar != null && loadingGroup != null) {
                if(progressBar.getVisibility() != View.VISIBLE && loadingGroup.getVisibility() == View.VISIBLE) {
                    loadingImage.setAnimation(null);
                    Animation lineSlide = AnimationUtils.loadAnimation(context, R.anim.line_slide);
                    lineSlide.setRepeatMode(-1);
                    lineSlide.setAnimationListener(animationListener);
                    loadingImage.startAnimation(lineSlide);
                }
                else {
                    loadingImage.setAnimation(null);
                }
            }
        }
    };

    /**
     * The background step does nothing; the adapter is attached in onPostExecute through
     * applyAdapter, on the main thread.
     */
    private class SetupAdapterTask extends AsyncTask<Void, Void, Void> {
        protected Void backgroundWork(Void... params) {
            return null;
        }

        protected void applyAdapter(Void result) {
            // onPostExecute delegates here, so the base implementation is invoked from this
            // method.
            super.onPostExecute(result);
            try {
                if (viewPager != null && pagerAdapter != null) {
                    // 左右5件のキャッシュ
                    viewPager.setOffscreenPageLimit(5);
                    viewPager.setAdapter(pagerAdapter);

                    // Restores the page stored by onPageSelected, defaulting to 0 when there are
                    // no arguments or no stored value.
                    int initPage = 0;
                    if(getArguments() != null) {
                        initPage = getArguments().getInt("init_page", 0);
                    }
                    viewPager.setCurrentItem(initPage);
                    // With POSITION_NONE, this makes the pager re-request every item from getItem.
                    pagerAdapter.notifyDataSetChanged();

                    // Hides the setup progress group once the pager is populated.
                    progressBarGroup.setVisibility(View.INVISIBLE);
                }
            } catch(IllegalStateException e) {
                // An IllegalStateException during setup is logged and the pager is left as it is.
                Logger.logErrorException(TAG, e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return backgroundWork(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyAdapter(result);
        }
    }

    /**
     * Scheduled from onDestroy; its onPostExecute detaches the adapter and nulls both fields,
     * after which getCurrentPage returns 0 and setCurrentPage does nothing.
     */
    private class DestroyTask extends AsyncTask<Void, Void, Void> {
        protected Void backgroundWork(Void... params) {
            return null;
        }

        protected void releaseViews(Void result)  {
            super.onPostExecute(result);

            // Assumes viewPager is still non-null; onDestroy checked this before scheduling the
            // task.
            viewPager.setAdapter(null);
            viewPager = null;
            pagerAdapter = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return backgroundWork(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            releaseViews(result);
        }
    }
}
