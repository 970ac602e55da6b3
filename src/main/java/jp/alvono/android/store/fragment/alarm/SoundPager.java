/*
 * Shows artist, music and chakuuta sound lists as pages of a ViewPager, each tied to an
 * ActionBarSherlock tab, plus an optional library loading overlay. onCreateView builds
 * TabPagerAdapter, which creates the tabs and listens to the pager. InitPagerTask then attaches
 * the adapter on the main thread and opens the page stored as init_page in the arguments.
 * Selecting a tab moves the pager and reports a RepeatUtil.SoundType to the PagerListener; swiping
 * selects the matching tab and writes the index back to the arguments. showProgress, hideProgress
 * and startLoadingAnimation share the scanning flag to control the overlay. Teardown releases the
 * list fragments in onDestroyView, and CleanupTask detaches the adapter after onDestroy.
 */
package jp.alvono.android.store.fragment.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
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
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.RepeatUtil;

/**
 * 着ウタ、音楽、アーティストのタブView。タブ切り替えやローディング時の処理をする
 */
public class SoundPager extends BaseFragment {

    /** 処理を識別するTAG */
    public static final String TAG = SoundPager.class.getSimpleName();

    /** Viewを保持する */
    private ViewPager pager;

    /** 処理中ライブラリ読み込み画面 */
    private LinearLayout progressGroup;
    /**
     * Application context set in onAttach. onCreateView, getTitle and the animation loading use
     * it, so onAttach must run before any of them.
     */
    private Context context;
    /** 楽曲ファイルをローディングしている時に表示する */
    private RelativeLayout loadingGroup;

    /** ライブラリ読み込み進捗状況 */
    private ProgressBar progressBar;
    /** ライブラリローディングのアニメーション背景 */
    private ImageView progressImage;

    /** フラグメントを保持する */
    private SoundArtistListFragment artistFragment;
    private SoundTrackListFragment trackFragment;
    private SoundRingtoneListFragment ringtoneFragment;

    /** ビューページャークラス */
    private TabPagerAdapter adapter;

    // リスナー //
    private PagerListener listener;

    // ライブラリスキャン中フラグ
    private boolean scanning = false;

    /**
     * Supplied through setListener, not onAttach. onStart calls it without a null check, so it
     * must be set before the fragment starts.
     */
    public interface PagerListener {
        /**
         * カテゴリー変更時に呼ばれる
         * 
         * @param param 選択中の {@link RepeatUtil.SoundType}
         */
        public void onCategorySelected(RepeatUtil.SoundType param);
        /**
         * 表示開始時に呼ばれる
         */
        public void onPagerStarted();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hold ApplicationContext.
        context = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);

        View view = layoutInflater.inflate(R.layout.fragment_alarm_sound_pager_strip, container, false);

        // ViewPagerの作成
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setFocusable(false);

        // ViewPager処理中ビュー
        progressGroup = (LinearLayout) view.findViewById(R.id.alarm_sound_pager_group_progressbar);

        // ライブラリ読み込み画面を表示する
        loadingGroup = (RelativeLayout) view.findViewById(R.id.loading_library_group);
        // When key_init_library_scan_enable is missing it counts as false, and the overlay is
        // hidden.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPref.getBoolean("key_init_library_scan_enable", false)) {
            // ライブラリ読み込み画面の表示（初期化スキャン）
            loadingGroup.setVisibility(View.VISIBLE);
            // progressBar and progressImage are looked up only on this branch. When the preference
            // is false they stay null, so showProgress and startLoadingAnimation do nothing.
            progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
            progressImage = (ImageView) view.findViewById(R.id.img_loading_progress);
            startLoadingAnimation();
        } else {
            loadingGroup.setVisibility(View.GONE);
        }

        // タブナビゲーション設定
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // ビューのページャーを設定する
        adapter = new TabPagerAdapter(actionBar, getChildFragmentManager(), getResources()
                .getBoolean(R.bool.is_tablet));

        // ページャーを初期化する
        new InitPagerTask().execute();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Throws NullPointerException if setListener was not called first.
        listener.onPagerStarted();

        tracker.trackScreen("SoundPager");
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
        // Tab navigation is switched off while paused and back on in onResume.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 各リストフラグメントを解放する
        releaseFragments();
    }

    /**
     * リスナーをセットする。
     * 
     * @param listener
     */
    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        if (pager != null) {
            // CleanupTask clears the pager and adapter only after its onPostExecute runs. When the
            // view was never created, pager is null and nothing is scheduled.
            new CleanupTask().execute();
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

    /**
     * タブビューアダプター。
     * タブの画面と画面ごとの表示をコントロールする
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {

        private FragmentManager fragmentManager;
        private ActionBar actionBar;

        /**
         * Needs the outer pager to be non-null. It registers itself for page changes and rebuilds
         * the tabs.
         */
        public TabPagerAdapter(ActionBar actionBar, FragmentManager fm, boolean isTablet) {
            super(fm);
            this.fragmentManager = fm;
            this.actionBar = actionBar;
            // タブナビゲーションに設定
            this.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // ページの切替イベントを受け取るためリスナーを設定
            pager.setOnPageChangeListener(this);
            // タブを生成する
            addTabs();
        }

        /**
         * タブを追加する
         */
        private void addTabs() {
            // 既存のタブを削除する
            actionBar.removeAllTabs();

            // タブを追加する
            int count = 3;
            // removeAllTabs runs first, so rebuilding does not duplicate tabs. Tab order 0 artist,
            // 1 music, 2 chakuuta must match getItem and the switch in onTabSelected.
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        // アーティストリストのタブを追加
                        ActionBar.Tab artistTab = actionBar.newTab();
                        artistTab.setText(R.string.artist);
                        artistTab.setTabListener(this);
                        actionBar.addTab(artistTab);
                        break;
                    case 1:
                        // 楽曲タブを追加
                        ActionBar.Tab trackTab = actionBar.newTab();
                        trackTab.setText(R.string.music);
                        trackTab.setTabListener(this);
                        actionBar.addTab(trackTab);
                        break;
                    case 2:
                        // 着ウタタブを追加
                        ActionBar.Tab ringtoneTab = actionBar.newTab();
                        ringtoneTab.setText(R.string.chakuuta);
                        ringtoneTab.setTabListener(this);
                        actionBar.addTab(ringtoneTab);
                        break;
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are cached in the outer fields so refreshCurrentTab and releaseFragments
            // can reach them. A position outside 0 to 2 returns null.
            Fragment fragment = null;

            // 対象のフラグメントが未生成の場合は生成する
            switch (position) {
                case 0:
                    if (artistFragment == null) {
                        artistFragment = new SoundArtistListFragment();
                    }
                    fragment = artistFragment;
                    break;

                case 1:
                    if (trackFragment == null) {
                        trackFragment = new SoundTrackListFragment();
                    }
                    fragment = trackFragment;
                    break;

                case 2:
                    if (ringtoneFragment == null) {
                        ringtoneFragment = new SoundRingtoneListFragment();
                    }
                    fragment = ringtoneFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // タブの枚数のみ返す（ページ数は固定するから）
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and re-add all pages. getItem
            // then hands back the cached fragment instances.
            return POSITION_NONE;
        }

        // ページャーリスナー
        @Override
        public void onPageScrollStateChanged(int state) {
            // ページャーの状態が変わったことの判定
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // ページャー変更
                refreshCurrentTab();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // 何もしない
        }

        @Override
        public void onPageSelected(int index) {
            // ビューをスクロールが完了した際の処理

            // 次回起動時の画面種別を保持する
            if (getArguments() != null) {
                // Writing into the arguments bundle lets applyPager reopen this page when the
                // pager is created again.
                getArguments().putInt("init_page", index);
            }

            if (actionBar != null) {
                // The navigation mode may still be standard, for example after onPause.
                if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                }
                // Selecting a new tab calls onTabSelected, which sets the pager to the page it
                // already shows.
                actionBar.setSelectedNavigationItem(index);
            }
        }

        // FragmentStatePagerAdapter
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                // An IllegalStateException from the fragment transaction is logged as a warning
                // and does not propagate.
                super.destroyItem(container, position, object);
            } catch (IllegalStateException e) {
                Logger.logWarning(TAG, e.getMessage());
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                super.finishUpdate(container);
            } catch (IllegalStateException e) {
                Logger.logWarning(TAG, e.getMessage());
            }
        }

        // ActionBar.TabListener
        /**
         * タブが選択されたときの処理
         */
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // タブに対応した表示に切り替える
            if (pager != null) {
                // ページを切り替える
                pager.setCurrentItem(tab.getPosition());

                // Maps the tab position to a sound type: 0 is SoundArtist, 1 is SoundMusic and 2
                // is SoundUta.
                switch (tab.getPosition()) {
                    case 0:
                        listener
                                .onCategorySelected(RepeatUtil.SoundType.SoundArtist);
                        break;
                    case 1:
                        listener
                                .onCategorySelected(RepeatUtil.SoundType.SoundMusic);
                        break;
                    case 2:
                        listener
                                .onCategorySelected(RepeatUtil.SoundType.SoundUta);
                        break;
                }

                // 表示を更新する
                refreshCurrentTab();
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // 何もしない
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // 何もしない
        }
    }

    /**
     * 現在のタブをリフレッシュする
     */
    private void refreshCurrentTab() {
        // Fragments that getItem has not created yet are skipped by the null checks.
        switch (pager.getCurrentItem()) {
            case 1:
                if (trackFragment != null) {
                    trackFragment.dismissTouchHint();
                }
                break;
            case 0:
                if (artistFragment != null) {
                    artistFragment.dismissTouchHint();
                }
                break;
            case 2:
                if (ringtoneFragment != null) {
                    ringtoneFragment.dismissTouchHint();
                }
                break;
        }
    }

    /**
     * 各フラグメントを解放する
     */
    private void releaseFragments() {
        // 楽曲リストフラグメントを解放する
        if (trackFragment != null) {
            // Each dialog is closed before the fragment reference is dropped. getItem creates new
            // instances later if needed.
            trackFragment.dismissDialog();
            trackFragment = null;
        }

        // アーティストリストフラグメントを解放する
        if (artistFragment != null) {
            artistFragment.dismissDialog();
            artistFragment = null;
        }

        // 着ウタリストフラグメントを解放する
        if (ringtoneFragment != null) {
            ringtoneFragment.dismissDialog();
            ringtoneFragment = null;
        }

        // 各種リスナーを解放する
        pager.setOnPageChangeListener(null);
    }

    /**
     * 最終表示タブを取得する
     */
    public int getCurrentPage() {
        // Returns 0 before the view exists or after CleanupTask has cleared the pager and adapter.
        if (pager != null && adapter != null) {
            return pager.getCurrentItem();
        } else {
            return 0;
        }
    }

    public void setCurrentPage(int page) {
        if (pager != null && adapter != null) {
            pager.setCurrentItem(page);
        }
    }

    /**
     * ライブラリ読み込み進捗状況をプログレスバーに表示する
     * 
     * @param max プログレスバーの最大値。
     * @param progress プログレスバーの初期値。
     */
    public void showProgress(final int max, final int progress) {
        // scanning is set even when the views are missing, so startLoadingAnimation stays blocked
        // until hideProgress.
        scanning = true;
        if (loadingGroup != null && progressBar != null && progressImage != null) {
            // プログレスバーとアニメーションが入るImageViewを表示する。
            progressBar.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the image's layout space while the bar is shown.
            progressImage.setVisibility(View.INVISIBLE);
            loadingGroup.setVisibility(View.VISIBLE);
            // progress値チェック。
            if (progress > 0) {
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

    public void hideProgress() {
        // Clears scanning so startLoadingAnimation can run again, and hides the overlay, image and
        // bar.
        scanning = false;
        if (loadingGroup != null) {
            loadingGroup.setVisibility(View.GONE);
        }
        if (progressImage != null) {
            progressImage.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void startLoadingAnimation() {
        if (loadingGroup != null && progressBar != null && progressImage != null) {
            if (scanning) {
                // ライブラリスキャン中の場合何もしない。
                return;
            }
            // Animates only when the overlay is visible and the progress bar is not, that is,
            // loading without scan progress. Otherwise the image is made invisible.
            if (loadingGroup.getVisibility() == View.VISIBLE
                    && progressBar.getVisibility() != View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.line_slide);
                anim.setRepeatMode(-1);
                // Each animation restarts itself through animationListener when it ends, giving a
                // continuous loop.
                anim.setAnimationListener(animationListener);
                progressImage.setVisibility(View.VISIBLE);
                progressImage.startAnimation(anim);
            } else {
                progressImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Restarts the slide animation each time it ends, for as long as the overlay is visible and
     * the bar is not. showProgress makes the bar visible and hideProgress hides the overlay, and
     * either one stops the loop at the next end.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (progressImage != null && progressBar != null && loadingGroup != null) {
                if (progressBar.getVisibility() != View.VISIBLE
                        && loadingGroup.getVisibility() == View.VISIBLE) {
                    // Clears the finished animation before starting a fresh one.
                    progressImage.setAnimation(null);
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.line_slide);
                    anim.setRepeatMode(-1);
                    anim.setAnimationListener(animationListener);
                    progressImage.startAnimation(anim);
                } else {
                    progressImage.setAnimation(null);
                }
            }
        }
    };

    /**
     * ビューページャー表示をとめる
     */
    private class CleanupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing runs in the background; the work is in onPostExecute on the main thread.
            return clearPager(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCleared(result);
        }

        protected Void clearPager(Void... params) {
            return null;
        }

        protected void onCleared(Void result) {
            super.onPostExecute(result);
            // The adapter is detached before the references are dropped. After this,
            // getCurrentPage returns 0 and setCurrentPage does nothing.
            pager.setAdapter(null);
            pager = null;
            adapter = null;
        }
    }

    private class InitPagerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return prepare(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyPager(result);
        }

        protected Void prepare(Void... params) {
            return null;
        }

        protected void applyPager(Void result) {
            super.onPostExecute(result);
            try {
                if (pager != null && adapter != null) {
                    // With 3 pages, a limit of 2 keeps every page alive from any position. For
                    // example, from page 0, pages 1 and 2 are both within 2.
                    int limit = 2;
                    pager.setOffscreenPageLimit(limit);
                    pager.setAdapter(adapter);

                    int page = 0;
                    if (getArguments() != null) {
                        // init_page defaults to 0 and is written by onPageSelected.
                        page = getArguments().getInt("init_page", 0);
                    }
                    // メインで指定された表示タブ状態の内容を指定する
                    pager.setCurrentItem(page);

                    // ページャーアダプターを更新する
                    adapter.notifyDataSetChanged();

                    // The progress group is hidden only when this block completes. If
                    // IllegalStateException is thrown first, the group stays visible.
                    progressGroup.setVisibility(View.INVISIBLE);
                }
            } catch (IllegalStateException e) {
                Logger.logErrorException(TAG, e);
            }

        }
    }
}
