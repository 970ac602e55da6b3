/*
 * Shows the member's registered artists as a list, or an empty screen with recommendations and a
 * search box when there are none. The list has five headers (login account, search, news, CMA
 * summary, register count) and two footers (edit with recommendations, search). onStart either
 * calls reloadMyArtists, which checks the member on a worker thread and then restarts loader 10,
 * or, when logged out, only loads recommendations. The loader result goes to setMediaList, which
 * fills the adapter and starts the news and CMA loads. News completion chains into the
 * recommendation load, and recommendCallback makes the final choice between the list, empty and
 * footer-search layouts. Registration, removal and the CMA preference cache all share this state,
 * and errors are routed to showError or to dialogs.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.adapter.MyArtistAdapter;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CmaDescriptionDialogFragment;
import jp.alvono.android.store.dialog.MyArtistInfoDialogFragment;
import jp.alvono.android.store.dialog.MyArtistListEditDialogFragment;
import jp.alvono.android.store.dialog.MyArtistPromotionDialogFragment;
import jp.alvono.android.store.loader.AlbumInfoLoader;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.login.MemberWebLinks;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.cache.MyArtistManager.ResultCode;
import jp.alvono.android.store.provider.news.NewsLoader2;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.widget.MyArtistHeaderController;
import jp.alvono.android.store.widget.MyArtistHeaderController.AlbumItem;
import jp.alvono.android.store.widget.MyArtistHeaderController.MusicItem;
import jp.alvono.android.store.widget.MyArtistHeaderController.NewsItem;
import jp.alvono.android.store.widget.MyArtistHeaderController.OnDataLoadedListener;
import jp.alvono.android.store.widget.MyArtistRecommendView;
import jp.alvono.android.store.widget.MyArtistRecommendView.ArtistItem;
import jp.alvono.android.store.widget.SearchBoxView;

/**
 * マイリスト(MyArtist登録済みアーティスト一覧)を表示するフラグメント
 *
 */
public class MyArtistListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<MediaParcelable>>, View.OnClickListener, AdapterView.OnItemClickListener, MyArtistPromotionDialogFragment.DialogActionCallback, MyArtistRegisterDialogFragment.RegisterListener {

    /** お知らせ表示コントローラ */
    private MyArtistHeaderController newsHeader;

    /** ヘッダーのアーティスト検索 */
    private SearchBoxView artistSearchHeader;
    /** フッターのアーティスト検索 */
    private SearchBoxView artistSearchFooter;
    /** おすすめアーティスト一覧(一覧0件時) */
    private MyArtistRecommendView emptyRecommend;
    /** おすすめアーティスト一覧(一覧0件時以外) */
    private MyArtistRecommendView headerRecommend;
    /** 一覧0件時のアーティスト検索 */
    private SearchBoxView emptyArtistSearch;

    /** マイアーティスト一覧 */
    private List<MediaParcelable> mediaList;

    /** 登録枚数TextView */
    private TextView totalText;

    /** MyArtistAdapter */
    private MyArtistAdapter adapter;

    /** アーティスト一覧ListView */
    private ListView listView;

    /** コンテンツ */
    private View contentLayout;

    /** 進捗状況レイアウト(ProgressBarの親のレイアウト) */
    private LinearLayout progressContainer;

    /** ProgressBar */
    private ProgressBar progressBar;

    /** エラー表示用レイアウト */
    private View errorLayout;

    /** ログインアカウント */
    private View loginAccountRoot;

    /**
     * Header TextView that shows the stored mail address plus the login suffix; it is bound in
     * createLoginHeader and bound again by updateMember.
     */
    private TextView loginAccountText;

    /** ログインアカウント(一覧0件) */
    private View emptyLoginAccountRoot;
    /**
     * Empty-screen TextView for the same account text; it is bound only when the member is logged
     * in at view creation or when updateMember runs.
     */
    private TextView emptyLoginAccountText;
    /** デリバリステータスにより表示が変わるView */
    private ViewStub undeliveryHeaderStub;
    /**
     * Stub for the empty screen's undelivered-state layout; updateUndeliveryState inflates it the
     * first time that state is seen.
     */
    private ViewStub undeliveryEmptyStub;
    /**
     * Null until updateUndeliveryState first finds the member undelivered; a ViewStub inflates
     * only once, so this cached view is reused afterwards and is null-checked before it is hidden.
     */
    private View undeliveryHeaderView;
    /**
     * Empty-screen counterpart of undeliveryHeaderView, with the same lazy, inflate-once handling.
     */
    private View undeliveryEmptyView;

    /** アーティスト登録状態表示用TextView */
    private TextView registerCountText;

    /** CMA情報表示コンテナ */
    private View cmaInfoLayout;
    /** CMAタイトル表示用TextView */
    private TextView cmaInfoTitle;
    /** マイリスト0件表示レイアウト */
    private LinearLayout emptyRoot;

    /** アーティストID */
    private ArrayList<String> artistIds = new ArrayList<String>();
    /** ライブラリブロードキャストレシーバーハンドラ */
    private BroadcastReceiver libraryReceiver = null;
    /** Handler(UIスレッド) */
    private Handler mainHandler;

    /** 選択中アーティスト */
    private ArtistItem selectedArtist = null;
    /** 解除ボタンが押されたメディア */
    private MediaParcelable pendingMedia = null;
    /** ログイン後処理が必要かどうか */
    private boolean refreshAfterLogin;

    /**
     * Host activity, cast in onAttach, so a host that is not a BaseActivity fails there with
     * ClassCastException. It supplies strings, dialogs and the help and browser links, and
     * removeArtist also uses it as its lock.
     */
    private BaseActivity baseActivity;

    /** お知らせロード通知用コールバック */
    private OnDataLoadedListener newsCallback = new OnDataLoadedListener() {

        // Runs when the news header finishes loading and starts the footer recommendation load, so
        // recommendCallback fires only after both loads. The isAdded check drops results that
        // arrive after the fragment has left its activity.
        @Override
        public void onDataLoaded() {
            if (isAdded()) {
                headerRecommend.loadArtists();
            }
        }

    };

    /** おすすめアーティストロード通知用コールバック */
    private MyArtistRecommendView.ArtistLoadListener recommendCallback = new MyArtistRecommendView.ArtistLoadListener() {

        // Shared by headerRecommend and emptyRecommend. This is where the loading state finally
        // ends and the list or empty layout is chosen, based on the mediaList that setMediaList
        // stored.
        @Override
        public void onArtistsLoaded() {
            if (isAdded()) {
                if (mediaList != null) {
                    int size = mediaList.size();
                    if (size != 0) {
                        if (registerCountText != null) {
                            // The count text is formatted with the current list size, for example
                            // 3 artists gives the register-count string with 3.
                            registerCountText.setText(appContext.getString(R.string.myartist_list_register_count, Integer.valueOf(mediaList.size())));
                        }
                        showListState();
                        // The footer search box appears only for long lists: 7 artists hide it and
                        // 8 show it. showListOrEmpty uses the same threshold, so change both
                        // together.
                        if (size >= 8) {
                            artistSearchFooter.setVisibility(View.VISIBLE);
                        } else {
                            artistSearchFooter.setVisibility(View.GONE);
                        }
                    } else {
                        showEmptyState();
                    }
                } else {
                    //  受信エラー
                    showEmptyState();
                }
                // The progress spinner is hidden in every branch, including the empty and error
                // branches, since the loading state ends here.
                if (progressContainer != null) {
                    progressContainer.setVisibility(View.GONE);
                }
                if (emptyRoot != null) {
                    // Scrolls the empty screen back to its top each time recommendations finish
                    // loading, so a screen left half-scrolled starts at the top again.
                    ScrollView layoutEmpty = (ScrollView) emptyRoot.findViewById(R.id.empty_scroll);
                    layoutEmpty.scrollTo(0, layoutEmpty.getTop());
                }
            }
        }

    };

    /** 登録失敗時のエラーダイアログ用コールバック */
    private BaseDialogFragment.DialogCallback reloadCallback = new BaseDialogFragment.DialogCallback() {

        @Override
        public void onPositive(final DialogFragment fragment, final Bundle data, final int requestCode) {
            // Retries registration with finish=false. startArtistRegistration reads
            // selectedArtist, so the selection must still be set when this retry runs.
            startArtistRegistration(false);
        }

        @Override
        public void onNeutral(final DialogFragment fragment, final Bundle data, final int requestCode) {
            // 何もしない
        }

        @Override
        public void onNegative(final DialogFragment fragment, final Bundle data, final int requestCode) {
            // 何もしない
        }

        @Override
        public void onDismissed(final DialogFragment fragment, final Bundle data, final int requestCode) {
            // 何もしない
        }

    };

    /** 解除失敗時のエラーダイアログ用コールバック */
    private BaseDialogFragment.DialogCallback removeCallback = new BaseDialogFragment.DialogCallback() {

        @Override
        public void onPositive(final DialogFragment fragment, final Bundle data, final int requestCode) {
            // Retries the removal that failed. pendingMedia is set by the edit dialog's selection
            // listener before removeArtist first runs.
            if (pendingMedia != null) {
                removeArtist(pendingMedia);
            }
        }

        @Override
        public void onNeutral(final DialogFragment fragment, final Bundle data, final int requestCode) {
            // 何もしない
        }

        @Override
        public void onNegative(final DialogFragment fragment, final Bundle data, final int requestCode) {
            // 何もしない
        }

        @Override
        public void onDismissed(final DialogFragment fragment, final Bundle data, final int requestCode) {
            // 何もしない
        }

    };

    /**
     * Uses the application context stored in onAttach when it is available. Before attach it falls
     * back to getString, which throws when the fragment is not attached; that exception is
     * swallowed, so null is returned.
     */
    @Override
    public String getTitle() {
        String title = null;

        if (appContext != null) {
            title = appContext.getString(R.string.myartist);
        } else {
            try {
                title = getString(R.string.myartist);
            } catch (Exception e) {
            }
        }

        return title;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    /**
     * Stores the application context and host, and creates a Handler on the main looper that
     * worker threads and callbacks use to post view changes to the UI thread.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        appContext = activity.getApplicationContext();

        baseActivity = (BaseActivity)activity;
        mainHandler = new Handler(baseActivity.getMainLooper());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_myartist_list, container, false);
        // ProgressBar
        progressBar = (ProgressBar) root.findViewById(android.R.id.progress);
        // The spinner's parent is cast to LinearLayout, so the layout must keep the ProgressBar
        // directly inside a LinearLayout or this line throws ClassCastException.
        progressContainer = (LinearLayout) progressBar.getParent();

        // ListView
        listView = (ListView) root.findViewById(R.id.listview);
        // Headers appear in the order they are added: login, search, news, CMA, count. Each is
        // non-selectable. All headers and footers are added here, before the adapter is set in the
        // posted runnable below, as older ListView versions require.
        listView.addHeaderView(createLoginHeader(inflater), null, false);
        listView.addHeaderView(createSearchHeader(inflater), null, false);
        listView.addHeaderView(createNewsHeader(inflater), null, false);
        listView.addHeaderView(createCmaHeader(inflater), null, false);
        listView.addHeaderView(createRegisterCountHeader(inflater), null, false);
        // The edit footer, which also holds the recommendation view, comes before the search
        // footer, so the search box is the last row.
        listView.addFooterView(createEditFooter(inflater), null, false);
        listView.addFooterView(createSearchFooter(inflater), null, false);
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);
        // When the user starts dragging the list, the soft keyboard is hidden if an EditText has
        // focus, focus is cleared, and both search boxes collapse so their suggestions do not
        // float over scrolling rows.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View current = getActivity().getCurrentFocus();
                    if (current != null) {
                        if (current instanceof EditText) {
                            InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
                        }
                        current.clearFocus();
                    }
                    if (artistSearchHeader != null) {
                        artistSearchHeader.closeSearch(true);
                    }
                    if (artistSearchFooter != null) {
                        artistSearchFooter.closeSearch(true);
                    }
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                    final int visibleItemCount, final int totalItemCount) {
            }

        });

        // A touch outside a focused search box closes it. Returning false leaves the event to the
        // ListView, so scrolling and clicks still work.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (artistSearchHeader != null && artistSearchHeader.isSearchFocused()) {
                    if (!artistSearchHeader.isPointInside(event.getRawX(), event.getRawY())) {
                        artistSearchHeader.closeSearch(true);
                    }
                }
                if (artistSearchFooter != null && artistSearchFooter.isSearchFocused()) {
                    if (!artistSearchFooter.isPointInside(event.getRawX(), event.getRawY())) {
                        artistSearchFooter.closeSearch(true);
                    }
                }
                return false;
            }

        });

        // Layout
        contentLayout = root.findViewById(R.id.layout_total);
        totalText = (TextView) root.findViewById(R.id.text_total);
        // Wires the empty screen here so its views exist before onStart picks a state; the library
        // receiver registered just below is paired with the unregister call in onDestroyView.
        setupEmptyView(root);

        // ライブラリブロードキャストシーバ登録
        registerLibraryReceiver();

        // Runs after the first layout pass, so root.getWidth() is measured. onActivityCreated runs
        // before this, so the adapter normally exists by then; the null checks cover a view that
        // has already been released.
        root.post(new Runnable() {

            @Override
            public void run() {
                if (adapter != null) {
                    adapter.initLayout(root.getWidth());
                }
                if (listView != null) {
                    listView.setAdapter(adapter);
                }
            }

        });

        // The error layout starts hidden; its retry and FAQ buttons are handled by the
        // error_button and error_faq_button cases in onClick.
        errorLayout = root.findViewById(R.id.myartist_list_error);
        errorLayout.setVisibility(View.GONE);
        errorLayout.findViewById(R.id.error_button).setOnClickListener(this);
        errorLayout.findViewById(R.id.error_faq_button).setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(final Bundle b) {
        super.onActivityCreated(b);

        // The adapter is created here, after the view exists, and row clicks reach onClick with a
        // MediaParcelable tag.
        adapter = new MyArtistAdapter(getActivity(), R.layout.adapter_myartist_list_item);
        adapter.setClickListener(this);

        // ListViewの読み込み
        listView.setFocusable(false);

        // Shows the spinner until onStart and the load callbacks choose a state.
        progressContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<List<MediaParcelable>> onCreateLoader(final int id, final Bundle args) {
        // Creates a NewsLoader2 only when the args carry the target flag; any other request gets
        // null. Each creation also sets the home and my-page update flags in preferences. The args
        // must be non-null, and reloadMyArtists always passes a Bundle.
        Loader<List<MediaParcelable>> loader = null;
        // A missing flag reads as -1, which fails the check below.
        int key = args.getInt("key_news_load_target_flag", -1);
        if (key > -1) {
            // ホームとマイページに更新を通知
            markHomeForUpdate();
            markMypageForUpdate();
            loader = new NewsLoader2(getActivity(), args);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<List<MediaParcelable>> loader, final List<MediaParcelable> mediaList) {
        // The parameter shadows the mediaList field. Results that arrive after releaseViews nulled
        // the adapter are ignored. A null list from NewsLoader2 is shown through showError using
        // that loader's artist error detail.
        if (adapter != null) {
            if (mediaList != null) {
                setMediaList(mediaList);
            } else {
                // エラー処理
                if (loader instanceof NewsLoader2) {
                    NewsLoader2 newsLoader = (NewsLoader2) loader;
                    showError(newsLoader.getArtistError(), newsLoader.getArtistErrorDetail(), null);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<List<MediaParcelable>> loader) {
    }

    @Override
    public void onStart() {
        // A busy host leaves the screen loading with an empty adapter. Otherwise a logged-in
        // member reloads from the server, and a logged-out one gets only the empty screen's
        // recommendations, whose callback then chooses the empty state because mediaList is null.
        super.onStart();

        if (!baseActivity.isBusy()) {
            // 非同期ローダ呼び出し
            if (!isLoggedOut()) {
                // ログイン済みの場合はサーバからマイアーティスト一覧を取得表示
                reloadMyArtists();
            } else {
                // 未ログインの場合は画面を表示して、おすすめ一覧をロード(サーバ通信発生)
                showLoadingState();
                emptyRecommend.loadArtists();
            }
        } else {
            // 待機状態にする
            showLoadingState();
            if (adapter != null) {
                adapter.clear();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Tears down loader 10 (artist list) and loader 11 (CMA), releases view references, and
        // unregisters the receiver that onCreateView registered, so each view creation leaves
        // exactly one receiver registered.
        super.onDestroyView();

        getLoaderManager().destroyLoader(10);
        getLoaderManager().destroyLoader(11);

        releaseViews();

        if (libraryReceiver != null) {
            appContext.unregisterReceiver(libraryReceiver);
            libraryReceiver = null;
        }

        getLoaderManager().destroyLoader(10);
        getLoaderManager().destroyLoader(11);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // searchView is inherited from BaseFragment; this screen sets it to default search type 0.
        if (searchView != null) {
            searchView.setDefaultSearchType(0);
        }
    }

    public void refresh() {
    }

    /**
     * Loading状態にする
     */
    private void showLoadingState() {
        // Hides the list, content and error layouts behind the spinner; emptyRoot is not touched
        // here.
        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 件数に応じて一覧または0件時の画面表示にする
     */
    private void showListOrEmpty() {
        // A null or empty list gives the empty state. A non-empty list uses the same 8-item
        // footer-search threshold as recommendCallback.
        if (mediaList != null) {
            int size = mediaList.size();
            if (size != 0) {
                showListState();
                if (size >= 8) {
                    artistSearchFooter.setVisibility(View.VISIBLE);
                } else {
                    artistSearchFooter.setVisibility(View.GONE);
                }
                return;
            }
        }
        showEmptyState();
    }

    /**
     * マイアーティストがある場合の画面表示にする
     */
    private void showListState() {
        // Each view is null-checked because this can run after releaseViews, for example from a
        // posted runnable.
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(View.VISIBLE);
        }
        if (emptyRoot != null) {
            emptyRoot.setVisibility(View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * マイアーティストが0件の場合の画面表示にする
     */
    private void showEmptyState() {
        // The total text falls back to the plain screen title when there are no artists to count.
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(View.VISIBLE);
        }
        if (totalText != null) {
            totalText.setText(R.string.myartist);
        }
        if (emptyRoot != null) {
            emptyRoot.setVisibility(View.VISIBLE);
        }
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on the tag type first and the view id second. A MediaParcelable tag opens the
        // artist info dialog. An ArtistItem with an ID starts registration, asking for login first
        // when logged out. An ArtistItem without an ID, or an Integer tag on any view except
        // layout_more_group, opens the promotion dialog.
        if (v.getTag() instanceof MediaParcelable) {
            // アーティスト情報ダイアログ表示
            MyArtistInfoDialogFragment f = MyArtistInfoDialogFragment.newInstance((MediaParcelable) v.getTag());
            // Request code 100 and the callback route the dialog's answers back to this fragment.
            f.setTargetFragment(MyArtistListFragment.this, 100);
            f.setCallback(this);
            showDialog(f);
        } else if (v.getTag() instanceof ArtistItem) {
            if (!TextUtils.isEmpty(((ArtistItem) v.getTag()).artistId)) {
                // おすすめアーティスト登録
                selectedArtist = (ArtistItem) v.getTag();
                if (isLoggedOut()) {
                    showLoginConfirm();
                } else {
                    startArtistRegistration(false);
                }
            } else {
                // その他のおすすめアーティストを表示
                MyArtistPromotionDialogFragment f = MyArtistPromotionDialogFragment.newInstance(getResources().getString(R.string.home_myartist_add_title));
                f.setTargetFragment(MyArtistListFragment.this, 100);
                f.setCallback(this);
                showDialog(f);
            }
        } else if (v.getTag() instanceof Integer && v.getId() != R.id.layout_more_group) {
                MyArtistPromotionDialogFragment f = MyArtistPromotionDialogFragment.newInstance(getResources().getString(R.string.home_myartist_add_title));
                f.setTargetFragment(MyArtistListFragment.this, 100);
                f.setCallback(this);
                showDialog(f);
        } else {
            switch (v.getId()) {
            case R.id.layout_more_group:
                if (v.getTag() instanceof Integer) {
                    // The tag holds the group whose hidden news items the header expands.
                    int groupId = ((Integer) v.getTag()).intValue();
                    if (newsHeader != null) {
                        newsHeader.showMoreItems(groupId);
                    }
                }
                break;
            case R.id.error_button:
                // The retry button in the error layout repeats the whole member check and list
                // load.
                reloadMyArtists();
                break;
            case R.id.error_faq_button:
                if (baseActivity != null) {
                    baseActivity.openHelpUrl(false);
                }
                break;
            case R.id.footer_myartist_edit:
                // マイリスト編集ダイアログの表示
                MyArtistListEditDialogFragment f = MyArtistListEditDialogFragment.newInstance(mediaList);
                f.setListener(new MyArtistListEditDialogFragment.OnArtistSelectedListener() {

                    @Override
                    public void onArtistSelected(final MediaParcelable media) {
                        pendingMedia = media;
                        removeArtist(media);
                    }

                });
                showDialog(f);
                break;
            case R.id.cma_list_item:
                // マイページのアルバム一覧画面へ遷移
                Intent intent = new Intent(appContext, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE_ALBUM");
                intent.putStringArrayListExtra("artist_id", artistIds);
                startActivity(intent);
                break;
            case R.id.layout_item_group:
                // お知らせ/アルバム/ミュージックをクリックした時のイベントハンドリング
                if (v.getTag() instanceof AlbumItem) {
                    AlbumItem albumItem = (AlbumItem) v.getTag();
                    Intent albumIntent = new Intent(appContext, StoreTrackArtistActivity.class);
                    albumIntent.putExtra("key_value_album_id", albumItem.albumId);
                    startActivity(albumIntent);
                } else if (v.getTag() instanceof MusicItem) {
                    MusicItem musicItem = (MusicItem) v.getTag();
                    Intent musicIntent = new Intent(appContext, StoreTrackArtistActivity.class);
                    musicIntent.putExtra("key_value_music_id", musicItem.musicId);
                    startActivity(musicIntent);
                } else if (v.getTag() instanceof NewsItem) {
                    NewsItem newsItem = (NewsItem) v.getTag();
                    openNewsDetail(newsItem.artistId, newsItem.newsId);
                }
                break;
            case R.id.undelivery_password_change:
            // Both the password-change and mail-settings buttons open the same mail-change page.
            case R.id.undelivery_mail_settings_change:
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openMailChange((BaseActivity)getActivity());
                }
                break;
            case R.id.undelivery_help:
                // The help link is an external URL read from string resources.
                baseActivity.openBrowser(baseActivity.getString(R.string.external_store_undelivery_help));
                break;
            default:
                break;
            }
        }
    }

    /**
     * ログイン確認ダイアログの表示
     */
    private void showLoginConfirm() {
        // Request code 431 routes this dialog's answers to the 431 cases in onPositive and
        // onNegative; the buttons are cancel and go-to-login.
        showCommonDialogRes(431, android.R.drawable.ic_dialog_info, R.string.dialog_title_confirm, R.string.myartist_login_confirm,
                new Integer[] { R.string.cancel, R.string.dialog_label_login_go });
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    }

    /**
     * マイアーティスト一覧を画面に反映する
     * @param list マイアーティスト一覧
     */
    private void setMediaList(final List<MediaParcelable> list) {
        // Notifications are off during the batch so the adapter redraws once at the end. artistIds
        // is rebuilt only from non-empty MyArtist IDs, so it can be shorter than the list, and
        // loadNewsAndCma must run after the loop because it reads those IDs.
        mediaList = list;
        adapter.setNotifyOnChange(false);
        adapter.clear();
        artistIds.clear();
        for (MediaParcelable media : mediaList) {
            if (!TextUtils.isEmpty(media.getMyArtistId())) {
                artistIds.add(media.getMyArtistId());
            }
            adapter.add(media);
        }
        loadNewsAndCma();
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
        // When the fragment is not visible, neither load starts here, so recommendCallback, which
        // ends the loading state, is not triggered from this call.
        if (isVisible()) {
            // An empty list loads the empty screen's recommendations. Otherwise the news header
            // loads for the list, and newsCallback then chains into the footer recommendations.
            if (mediaList.size() == 0) {
                emptyRecommend.loadArtists();
            } else {
                newsHeader.setMediaList(list);
                newsHeader.load();
            }
        }
        // After each list delivery, ArtistListFragment's loaderReady flag is set.
        ArtistListFragment.loaderReady = true;
    }

    @Override
    public void onPositive(final DialogFragment fragment, final Bundle data, final int requestCode) {
        // For the login-confirm dialog (431), the positive answer drops the pending selection and
        // closes the dialog; every other request code is handled by BaseFragment.
        switch (requestCode) {
        case 431:
            selectedArtist = null;
            dismissDialog();
            break;
        default:
            super.onPositive(fragment, data, requestCode);
            break;
        }
    }

    @Override
    public void onNegative(final DialogFragment fragment, final Bundle data, final int requestCode) {
        // For 431, the negative answer starts login with request code 16 and keeps selectedArtist,
        // so updateMember can resume that registration with startArtistRegistration(true) after
        // login.
        switch (requestCode) {
        case 431:
            dismissDialog();
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof BaseActivity) {
                LoginLauncher.startLogin((BaseActivity) activity, 16);
            }
            break;
        default:
            super.onNegative(fragment, data, requestCode);
            break;
        }
    }

    /**
     * マイアーティスト登録ダイアログ表示
     * @param type 状態
     * @param requestCode ActivityResult用リクエストコード
     * @param artistId アーティストID
     * @param artistName アーティスト名
     * @param analyticsLabel
     */
    protected void showRegisterDialog(final int type, final int requestCode, final String artistId, final String artistName,
            final String analyticsLabel) {
        // The dialog state goes in under key_my_artist_state, and requestCode is stored as the
        // page value.
        final MyArtistRegisterDialogFragment dialog = new MyArtistRegisterDialogFragment();
        Bundle args = new Bundle();
        args.putInt("key_my_artist_state", type);

        try {
            // A null or non-numeric artistId throws here; the exception is swallowed, so the ID
            // and name are left out of the args.
            long id = Long.valueOf(artistId);

            // IDが-1の場合は正しいIDが取れていないので、状態遷移しない
            if (-1L < id && !TextUtils.isEmpty(artistName)) {
                args.putLong("key_artist_id", id);
                args.putString("key_artist_name", artistName);
            }
        } catch (Exception e) {

        }
        args.putString("analytics_register_label", analyticsLabel);
        args.putInt("key_page", requestCode);
        dialog.setArguments(args);

        // The dialog reports back through onRegisterSucceeded and onRegisterFailed on this
        // fragment.
        dialog.setListener(this);
        showDialog(dialog);
    }

    @Override
    public void onRegisterSucceeded(final String artistId, final String artistName) {
        // 登録が完了したので選択状態を破棄しておく
        selectedArtist = null;
        // With artists already listed, only the footer recommendation marks the artist as added
        // and no reload happens. From the empty state, the empty recommendation marks it and the
        // list is reloaded so the new artist appears.
        if (mediaList != null && mediaList.size() > 0) {
            if (headerRecommend != null) {
                headerRecommend.showAddedArtist(artistId);
            }
        } else {
            if (emptyRecommend != null) {
                emptyRecommend.showAddedArtist(artistId);
            }
            // サーバからマイアーティスト一覧を取得表示
            reloadMyArtists();
        }
    }

    @Override
    public void onRegisterFailed(final ResultCode code, final String artistId) {
        // refreshAfterLogin is the finish flag from startArtistRegistration: after a login-driven
        // registration the list is reloaded, otherwise the list or empty view is restored on the
        // UI thread through mainHandler.
        if (refreshAfterLogin) {
            reloadMyArtists();
        } else {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    showListOrEmpty();
                }

            });
        }
    }

    @Override
    public void onCloseRequested() {

    }

    @Override
    public void onCandidatesChanged() {

    }

    @Override
    public void onArtistAdded(final String id, final String name, final boolean error) {
        // Only a failed add forces a reload from the server; a successful add leaves the list as
        // it is.
        if (error) {
            // サーバからマイアーティスト一覧を取得表示
            reloadMyArtists();
        }
    }

    @Override
    public void onRefreshRequested() {

        // Shows the dialog that describes the CMA section.
        showDialogFragment(new CmaDescriptionDialogFragment());

    }

    @Override
    public void onItemSelected(final String id) {

        // This local list shadows the artistIds field and holds just the one selected ID for the
        // discount album screen.
        ArrayList<String> artistIds = new ArrayList<String>();
        artistIds.add(id);

        MyDiscountAlbumListFragment f = new MyDiscountAlbumListFragment();
        f.addArtistIds(artistIds);

        addFragment(f);
    }

    @Override
    public void onManageRequested() {
    }

    /**
     * ログインアカウントヘッダーの初期設定処理
     */
    private View createLoginHeader(final LayoutInflater inflater) {
        // ログインアカウントの設定
        View loginHeaderView = inflater.inflate(R.layout.include_myartist_list_header, null, false);

        // ログインアカウント
        loginAccountRoot = loginHeaderView.findViewById(R.id.login_account_root);
        // The account text is bound once when the header is built; updateMember binds it again
        // after member data changes.
        loginAccountText = (TextView) loginHeaderView.findViewById(R.id.login_account);

        bindLoginAccountWithSuffix(loginAccountText);

        // The undelivered-state stub stays uninflated until updateUndeliveryState needs it.
        undeliveryHeaderStub = (ViewStub)loginHeaderView.findViewById(R.id.myartist_header_undelivery_stub);

        return loginHeaderView;
    }

    /**
     * ヘッダーのアーティスト検索Viewの初期設定処理
     */
    private View createSearchHeader(final LayoutInflater inflater) {
        View searchHeaderView = inflater.inflate(R.layout.include_myartist_list_header_search, null, false);
        // Makes the search header focusable in touch mode and asks for focus for it, so focus
        // starts on this header row.
        searchHeaderView.setFocusable(true);
        searchHeaderView.setFocusableInTouchMode(true);
        searchHeaderView.requestFocus();

        artistSearchHeader = new SearchBoxView(baseActivity, searchHeaderView.findViewById(R.id.header_artist_search));
        configureSearch(artistSearchHeader);
        // Suggestions for the header search box are placed relative to the list itself.
        artistSearchHeader.setSuggestList(listView);

        return searchHeaderView;
    }

    /**
     * お知らせ表示クラス初期設定処理
     */
    private View createNewsHeader(final LayoutInflater inflater) {
        View newsHeaderView = inflater.inflate(R.layout.include_myartist_list_header_news, null, false);
        newsHeader = new MyArtistHeaderController(newsHeaderView);
        // Header items reach onClick through this listener, using the layout_more_group and
        // layout_item_group cases.
        newsHeader.setClickListener(this);

        newsHeader.setListener(newsCallback);

        return newsHeaderView;
    }

    /**
     * CMA表示用クラス初期設定処理
     */
    private View createCmaHeader(final LayoutInflater inflater) {
        View cmaHeaderView = inflater.inflate(R.layout.include_myartist_list_header_cma, null, false);
        cmaInfoLayout = cmaHeaderView.findViewById(R.id.cma_information);
        cmaHeaderView.findViewById(R.id.cma_list_item).setOnClickListener(this);
        cmaInfoTitle = (TextView) cmaHeaderView.findViewById(R.id.text_cma_info_title);

        // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        cmaInfoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseActivity.getResources().getDimension(R.dimen.font_size_normal));

        return cmaHeaderView;
    }

    /**
     * アーティスト登録状態初期設定処理
     */
    private View createRegisterCountHeader(final LayoutInflater inflater) {
        // アーティスト登録状態の設定
        View registerCountHeaderView = inflater.inflate(R.layout.include_myartist_list_header_bar, null, false);
        // Filled by recommendCallback with the current artist count.
        registerCountText = (TextView) registerCountHeaderView.findViewById(R.id.myartist_register_count);

        return registerCountHeaderView;
    }

    /**
     * 編集時表示処理
     */
    private View createEditFooter(final LayoutInflater inflater) {
        View editFooterView = inflater.inflate(R.layout.include_myartist_list_footer, null, false);
        View editButton = editFooterView.findViewById(R.id.footer_myartist_edit);
        // The edit button is forced visible and opens the list edit dialog through onClick.
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);

        // Although stored as headerRecommend, this recommendation view lives in the edit footer.
        // It stays hidden until loaded, and its callback is recommendCallback.
        headerRecommend = new MyArtistRecommendView(editFooterView.findViewById(R.id.footer_artist_recommend));
        headerRecommend.setOnItemClickListener(this);
        headerRecommend.setLoadListener(recommendCallback);
        headerRecommend.setVisibility(View.GONE);

        return editFooterView;
    }

    /**
     * フッターのアーティスト検索Viewの初期設定処理
     */
    private View createSearchFooter(final LayoutInflater inflater) {
        View searchFooterView = inflater.inflate(R.layout.include_myartist_list_footer_search, null, false);

        // This footer search box opens its suggestions upward, inside the list, without bottom
        // padding, because it is the last row.
        artistSearchFooter = new SearchBoxView(baseActivity, searchFooterView.findViewById(R.id.footer_artist_search));
        configureSearch(artistSearchFooter);
        artistSearchFooter.setContainerView(listView);
        artistSearchFooter.removeBottomPadding();
        artistSearchFooter.setSuggestUp(true);

        return searchFooterView;
    }

    /**
     * EmptyViewのセットアップ
     * @param root
     */
    private void setupEmptyView(final View root) {
        emptyRoot = (LinearLayout) root.findViewById(R.id.layout_empty_root);
        ScrollView scrollEmpty = (ScrollView) root.findViewById(R.id.empty_scroll);
        // The ScrollView takes focus before its descendants, so the empty screen's search box does
        // not grab focus and open the keyboard by itself.
        scrollEmpty.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollEmpty.setFocusable(true);
        scrollEmpty.setFocusableInTouchMode(true);
        scrollEmpty.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Same rule as the list: a touch outside the focused empty-screen search box
                // closes it, and returning false keeps scrolling working.
                if (emptyArtistSearch != null && emptyArtistSearch.isSearchFocused()) {
                    if (!emptyArtistSearch.isPointInside(event.getRawX(), event.getRawY())) {
                        emptyArtistSearch.closeSearch(true);
                    }
                }
                return false;
            }

        });

        // ログインアカウント
        emptyLoginAccountRoot = root.findViewById(R.id.empty_login_account_root);
        emptyLoginAccountText = (TextView) root.findViewById(R.id.empty_login_account);
        // The empty screen's account row is decided once here; updateUndeliveryState decides it
        // again after each member check.
        if (isLoggedOut()) {
            emptyLoginAccountRoot.setVisibility(View.GONE);
        } else {
            emptyLoginAccountRoot.setVisibility(View.VISIBLE);
            bindLoginAccountWithSuffix(emptyLoginAccountText);
        }

        undeliveryEmptyStub = (ViewStub)emptyRoot.findViewById(R.id.myartist_empty_undelivery_stub);

        // ヘッダーバナー
        final ImageView promotionImage = (ImageView)root.findViewById(R.id.img_promotion);
        // Scales the banner height to the measured width: adjustedHeight = basicHeight *
        // (rootWidth - 2 * margin) / basicWidth. For example, a base of 300x100 with root width
        // 720 and margin 20 gives 100 * 680 / 300 = 226.67, which truncates to 226.
        root.post(new Runnable() {

            @Override
            public void run() {
                Resources resources = baseActivity.getResources();
                int imageMargin = resources.getDimensionPixelSize(R.dimen.margin_circuit);
                float adjustXlargeWidth = root.getWidth() - (imageMargin * 2);
                float adjustBasicWidth = resources.getDimensionPixelSize(R.dimen.myartist_promotion_width);
                int adjustBasicHeight = resources.getDimensionPixelSize(R.dimen.myartist_promotion_height);
                int adjustedHeight = (int)(adjustBasicHeight * adjustXlargeWidth / adjustBasicWidth);

                ViewGroup.LayoutParams viewParam = promotionImage.getLayoutParams();
                viewParam.height = adjustedHeight;
                promotionImage.setLayoutParams(viewParam);
                promotionImage.invalidate();
            }

        });

        // The empty screen's recommendations share recommendCallback with the footer view, so
        // either load can end the loading state.
        emptyRecommend = new MyArtistRecommendView(emptyRoot.findViewById(R.id.footer_artist_recommend));
        emptyRecommend.setOnItemClickListener(this);
        emptyRecommend.setLoadListener(recommendCallback);
        emptyRecommend.setVisibility(View.GONE);

        // This search box uses the empty screen's ScrollView as its container and opens its
        // suggestions upward.
        emptyArtistSearch = new SearchBoxView(this.baseActivity, emptyRoot.findViewById(R.id.empty_artist_footer_search));
        configureSearch(emptyArtistSearch);
        emptyArtistSearch.setContainerView(scrollEmpty);
        emptyArtistSearch.removeBottomPadding();
        emptyArtistSearch.setSuggestUp(true);
    }

    /**
     * 検索の設定
     * @param search
     */
    private void configureSearch(final SearchBoxView search) {
        // All three search boxes get the same title, hint and search type 4.
        search.setTitleText(R.string.myartist_search_header);
        search.setHint(R.string.myartist_search_hint);
        search.setSearchType(4);
    }

    /**
     * ログインアカウントのメールアドレスを表示する
     * @param view 対象View
     */
    private void showLoginMailAddress(final TextView view) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The address is read from default preferences and may be absent, in which case null is
        // passed as the text.
        view.setText(pref.getString("key_alvono_member_mail_address", null));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * ログインアカウント表示に「さま」などを追加して表示
     * @param view
     */
    private void bindLoginAccountWithSuffix(final TextView view) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // A missing address reads as "", so only the suffix is shown.
        view.setText(pref.getString("key_alvono_member_mail_address", "") + baseActivity.getString(R.string.login_suffix));
    }

    /**
     * デリバリ状態に合わせた表示調整処理
     */
    private void updateUndeliveryState() {
        // 不達状態の判定
        if (LoginHelper.isUndelivered(baseActivity)) {
            // 不達状態はエラーレイアウト表示
            if (undeliveryHeaderView == null) {
                // 不達の場合のみ、後から生成する
                undeliveryHeaderView = undeliveryHeaderStub.inflate();
                // The undelivered header's buttons route to onClick, which opens the mail-change
                // page or the help URL.
                undeliveryHeaderView.findViewById(R.id.undelivery_password_change).setOnClickListener(this);
                undeliveryHeaderView.findViewById(R.id.undelivery_mail_settings_change).setOnClickListener(this);
                undeliveryHeaderView.findViewById(R.id.undelivery_help).setOnClickListener(this);
            }
            // The undelivered layout shows the raw address, without the suffix, and replaces the
            // normal account row.
            showLoginMailAddress((TextView)undeliveryHeaderView.findViewById(R.id.undelivery_mail_address));

            undeliveryHeaderView.setVisibility(View.VISIBLE);
            loginAccountRoot.setVisibility(View.GONE);

            if (undeliveryEmptyView == null) {
                // 不達の場合のみ、後から生成する
                undeliveryEmptyView = undeliveryEmptyStub.inflate();
                undeliveryEmptyView.findViewById(R.id.undelivery_password_change).setOnClickListener(this);
                undeliveryEmptyView.findViewById(R.id.undelivery_mail_settings_change).setOnClickListener(this);
                undeliveryEmptyView.findViewById(R.id.undelivery_help).setOnClickListener(this);
            }
            showLoginMailAddress((TextView)undeliveryEmptyView.findViewById(R.id.undelivery_mail_address));

            undeliveryEmptyView.setVisibility(View.VISIBLE);
            emptyLoginAccountRoot.setVisibility(View.GONE);
        } else {
            // Lazily inflated views are hidden only if they exist. The header account row is shown
            // again, and the empty screen's row is shown only while logged in.
            if (undeliveryHeaderView != null) {
                undeliveryHeaderView.setVisibility(View.GONE);
            }
            loginAccountRoot.setVisibility(View.VISIBLE);

            if (undeliveryEmptyView != null) {
                undeliveryEmptyView.setVisibility(View.GONE);
            }
            emptyLoginAccountRoot.setVisibility(isLoggedOut() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * ログインしていないかの判定
     * @return true=ログインしていない / false=ログインしている
     */
    private boolean isLoggedOut() {
        // Inverts LoginHelper.isLoggedIn for the application context, so both the header and empty
        // screen read the same login state.
        return !LoginHelper.isLoggedIn(appContext);
    }

    /**
     * メンバー情報更新通知を受け取るコールバック処理
     */
    @Override
    public void updateMember(final Member member, final boolean isEmpty) {
        // Acts only when logged in and the member data is not empty. On the UI thread it binds
        // both account texts again, then resumes a registration left pending by the login dialog,
        // or else reloads the list.
        super.updateMember(member, isEmpty);

        if (!isLoggedOut()) {
            // ログイン状態であれば更新処理自動実行
            if (!isEmpty) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        bindLoginAccountWithSuffix(loginAccountText);
                        bindLoginAccountWithSuffix(emptyLoginAccountText);

                        if (selectedArtist != null) {
                            // 選択中のアーティストの登録処理へ移行
                            startArtistRegistration(true);
                        } else {
                            reloadMyArtists();
                        }
                    }

                });
            }
        }
    }

    @Override
    public void reload() {
        // 選択状態を破棄しておく
        selectedArtist = null;
        // Clears any pending selection and waits only on the empty recommendations; their callback
        // then picks the list or empty state from the current mediaList.
        showLoadingState();
        emptyRecommend.loadArtists();
    }

    private void startArtistRegistration(final boolean finish) {
        int state;
        // A logged-in member goes straight to artist search, otherwise the dialog starts at its
        // login step.
        if (LoginHelper.isLoggedIn(appContext)) {
            state = MyArtistRegisterDialogFragment.RegisterState.STATE_ARTIST_SEARCH.getCode();
        } else {
            state = MyArtistRegisterDialogFragment.RegisterState.STATE_LOGIN.getCode();
        }
        // Stored for onRegisterFailed, which reloads when this is true and otherwise only restores
        // the list or empty view.
        refreshAfterLogin = finish;
        // selectedArtist must be non-null here. Request code 16 matches the one onNegative passes
        // to LoginLauncher, and the analytics label names this screen.
        showRegisterDialog(state, 16, selectedArtist.artistId, selectedArtist.artistName, "MyArtistListFragment");
    }

    /**
     * マイアーティスト登録/解除結果確認処理
     * @param regist 登録結果
     * @param manager マイアーティスト操作クラス
     * @param removed 解除フラグ
     */
    private void handleRegisterResult(final ResultCode regist, final MyArtistManager manager, final boolean removed) {
        // Over the registration limit, dialog 433 is shown. Otherwise an API error goes first to
        // ErrorResponseHandler.handleServerCode, falling back to the connection error dialog; a
        // connection error gets a retry callback (removal or registration, chosen by removed); any
        // other failure shows a toast. Nothing is shown unless the fragment is resumed.
        if (regist == ResultCode.ERROR_MYARTIST_OVER) {
            if (isResumed()) {
                showCommonDialogRes(433, android.R.drawable.ic_dialog_alert, R.string.dialog_title_confirm,
                        R.string.myartist_regist_failure_over, new Integer[] { R.string.close });
            }
        } else {
            if (isResumed()) {
                if (manager.getApiError() != null) {
                    if (!ErrorResponseHandler.handleServerCode(baseActivity, manager.getApiError().getCode(),
                            manager.getApiError().getDescription(), manager.getApiError().getUrl())) {
                        baseActivity.showConnectionErrorDialog(manager.getApiError().getCode());
                    }
                } else if (manager.getConnectionError() != null) {
                    ErrorResponseHandler.handleResultCode(baseActivity, manager.getConnectionError().getStatusCode(), manager.getConnectionError().getMessage(),
                            removed ? removeCallback : reloadCallback);
                } else {
                    if (removed) {
                        showToast(baseActivity.getString(R.string.myartist_cancel_failure));
                    } else {
                        showToast(baseActivity.getString(R.string.myartist_regist_failure));
                    }
                }
            }
        }
    }

    private void removeArtist(final MediaParcelable media) {
        // The spinner covers the list while the removal runs on a worker thread.
        showLoadingState();
        new Thread() {

            @Override
            public void run() {
                // Locks on the host activity, so this removal runs one at a time with any other
                // block that locks the same activity.
                synchronized (baseActivity) {
                    final MyArtistManager manager = new MyArtistManager(baseActivity);
                    final ResultCode code = manager.deleteArtist(media.getMyArtistId());
                    if (code == ResultCode.SUCCESS) {
                        // The success toast names the artist, truncated to the length given by the
                        // integer resource; reloadMyArtists then posts its own view changes to the
                        // UI thread.
                        showToast(baseActivity.getString(R.string.myartist_cancel_success,
                                TextFormatter.truncate(MediaUtils.getArtistName(baseActivity, media.getArtistName()), baseActivity.getResources().getInteger(R.integer.myartist_cancel_success))));
                        reloadMyArtists();
                    } else {
                        // On failure the result handling and the layout restore are posted to the
                        // main thread because the views are changed there.
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                handleRegisterResult(code, manager, true);
                                showToast(baseActivity.getString(R.string.myartist_cancel_failure));
                                // 失敗してもリロードしておく
                                reloadMyArtists();
                                showListOrEmpty();
                            }
                        });
                    }
                }
            }

        }.start();
    }

    /**
     * MyArtist再取得処理
     */
    private void reloadMyArtists() {
        // 非同期ローダ呼び出し
        if (progressContainer == null || adapter == null || listView == null || contentLayout == null) {
            return;
        }

        // プログレスアイコンを表示, 一度リストを空にする
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showLoadingState();
                adapter.clear();
            }
        });

        if (isLoggedOut()) {
            // 未ログインの場合は画面を表示して、おすすめ一覧をロード(サーバ通信発生)
            showLoadingState();
            emptyRecommend.loadArtists();
        } else {
            new Thread() {

                @Override
                public void run() {
                    // Loads the current member off the UI thread. A failure shows the login error
                    // through showError; a success continues on the main thread.
                    LoginHelper helper = new LoginHelper(appContext);
                    if (helper.loadCurrentMember().first != LoginHelper.LoginResult.SUCCESS) {
                        showError(null, null, helper.getLastError());
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The undelivered state is refreshed before the visibility check,
                                // so those views update even when the reload is then skipped.
                                updateUndeliveryState();
                                if (MyArtistListFragment.this == null) {
                                    return;
                                }
                                // The loader restarts only while the fragment is visible and
                                // attached; otherwise the screen stays in its loading state until
                                // the next reload.
                                if (!MyArtistListFragment.this.isVisible() || MyArtistListFragment.this.isDetached()) {
                                    return;
                                }
                                Bundle args = new Bundle();
                                args.putInt("key_news_load_target_flag", 300);
                                args.putBoolean("key_update_state", true);
                                // Restarting loader 10 makes onCreateLoader build a new
                                // NewsLoader2 for these args, even when one is already running.
                                getLoaderManager().restartLoader(10, args, MyArtistListFragment.this);
                            }

                        });
                    }
                }

            }.start();
        }
    }

    /**
     * エラーメッセージ表示
     * @param error 対象エラー
     * @param failure 対象エラー
     * @param errorInfo ログイン処理のエラー情報
     */
    private void showError(final ApiError error, final FailureResponse failure, final LoginHelper.ErrorInfo errorInfo) {
        // Posted to the main thread because loader and worker failures call this. The first
        // non-null source wins: an ApiError shows the generic connect message with retry; a
        // FailureResponse or an ErrorInfo with a code shows that code and message, or the default
        // server message, with the FAQ button; anything else falls back to the generic message
        // with retry.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (errorLayout != null) {
                    TextView errorCode = (TextView) errorLayout.findViewById(R.id.error_text_message_code);
                    TextView errorMessage = (TextView) errorLayout.findViewById(R.id.error_text_message_sub);
                    Button button = (Button) errorLayout.findViewById(R.id.error_button);
                    Button faqButton = (Button) errorLayout.findViewById(R.id.error_faq_button);

                    if (error != null) {
                        errorCode.setVisibility(View.INVISIBLE);
                        errorMessage.setText(R.string.error_connect_message);
                        errorMessage.setVisibility(View.VISIBLE);
                        button.setVisibility(View.VISIBLE);
                        faqButton.setVisibility(View.GONE);
                    } else if (failure != null) {
                        errorCode.setText(baseActivity.getString(R.string.error_server_code, failure.getCode()));
                        errorCode.setVisibility(View.VISIBLE);
                        errorMessage.setText(baseActivity.getString(R.string.error_server_message,
                                !TextUtils.isEmpty(failure.getMessage()) ? failure.getMessage() : baseActivity.getString(R.string.dialog_message_error_server)));
                        errorMessage.setVisibility(View.VISIBLE);

                        button.setVisibility(View.GONE);
                        faqButton.setVisibility(View.VISIBLE);
                    } else if ((errorInfo != null) && !TextUtils.isEmpty(errorInfo.errorCode)) {
                        errorCode.setText(baseActivity.getString(R.string.error_server_code, errorInfo.errorCode));
                        errorCode.setVisibility(View.VISIBLE);
                        errorMessage.setText(baseActivity.getString(R.string.error_server_message,
                                !TextUtils.isEmpty(errorInfo.errorMessage) ? errorInfo.errorMessage : baseActivity.getString(R.string.dialog_message_error_server)));
                        errorMessage.setVisibility(View.VISIBLE);

                        button.setVisibility(View.GONE);
                        faqButton.setVisibility(View.VISIBLE);
                    } else {
                        errorCode.setVisibility(View.INVISIBLE);
                        errorMessage.setText(R.string.error_connect_message);
                        errorMessage.setVisibility(View.VISIBLE);
                        button.setVisibility(View.VISIBLE);
                        faqButton.setVisibility(View.GONE);
                    }

                    // Only the error layout stays visible inside the content area; the list, empty
                    // screen and spinner are hidden.
                    if (contentLayout != null) {
                        contentLayout.setVisibility(View.VISIBLE);
                    }
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                    if (emptyRoot != null) {
                        emptyRoot.setVisibility(View.GONE);
                    }
                    if (errorLayout != null) {
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                    if (progressContainer != null) {
                        progressContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * ライブラリ更新通知のレシーバー登録処理
     */
    private void registerLibraryReceiver() {
        // Only the value 3 in the library_broadcast extra reloads the list; a missing extra reads
        // as -1 and is ignored.
        libraryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent != null) {
                    switch (intent.getIntExtra("library_broadcast", -1)) {
                        case 3:
                            // マイリストの読み込み
                            reloadMyArtists();
                            break;
                        default:
                            // とくに何も処理しない。
                            break;
                    }
                }
            }

        };
        IntentFilter filter = new IntentFilter(appContext.getString(R.string.broadcast_filter_library));
        // Registered on the application context, so it outlives the fragment unless onDestroyView
        // unregisters it.
        appContext.registerReceiver(libraryReceiver, filter);
    }

    /**
     * News/CMAを取得する処理
     */
    private void loadNewsAndCma() {
        // Logged in with at least one artist ID: start the CMA loader unless one already exists.
        // Logged in with no IDs: show whatever CMA data is cached. Logged out: clear the cache and
        // hide the CMA header.
        if (LoginHelper.isLoggedIn(appContext)) {
            if (artistIds != null && 0 < artistIds.size()) {
                // CMAローダがなければ、CMAローダーを呼び出す
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The CMA loader destroys itself when it finishes, so getLoader(11) is
                        // null again and the next list load can start a fresh one.
                        if (isAdded() && getLoaderManager().getLoader(11) == null) {
                            Bundle cmaArgs = new Bundle();
                            cmaArgs.putInt("cma_target_id", 35);
                            cmaArgs.putStringArrayList("key_artist_ids", artistIds);
                            getLoaderManager().restartLoader(11, cmaArgs, cmaLoaderCallbacks);
                        }
                    }

                });
            } else {
                // マイアーティスト登録件数が0の場合は、キャッシュされたCMAを表示する
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateCmaInfo();
                    }

                });
            }
        } else {
            // 未ログインの場合は、CMAキャッシュもクリアする
            clearCmaInfo(appContext);
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (cmaInfoLayout != null) {
                        cmaInfoLayout.setVisibility(View.GONE);
                    }
                }

            });
        }

    }

    /**
     * キャッシュされた直近のアルバムを出力したアルバムアーティストのアーティスト名をカンマ区切りのテキストで返す
     * @param context コンテキスト
     * @return キャッシュされた直近のアルバムを出力したアルバムアーティストのアーティスト名をカンマ区切りのテキスト
     */
    public static String getCmaAlbumArtistNames(final Context context) {
        // Returns null when nothing is cached; updateCmaInfo then treats the CMA as absent and
        // hides it.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_myartist_list_cma_albumartist_names", null);
    }

    /**
     * CMAのアルバムアーティスト名のインデックス値をキャッシュに保存する
     * @param context コンテキスト
     * @param nameIndex CMAのアルバムアーティスト名のインデックス値
     */
    public static void saveCmaAlbumArtistNamesIndex(final Context context, final int nameIndex) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("key_myartist_list_cma_albumartist_names_index", nameIndex);
        // commit writes synchronously, so the next updateCmaInfo call reads the new index.
        editor.commit();
    }

    /**
     * CMAで出力されるフォトリンクを返す
     * @param context コンテキスト
     * @return CMAで出力されるフォトリンク
     */
    public static String getCmaPhotoLink(final Context context) {
        // Returns null when no photo link is cached.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_myartist_list_cma_photo_link", null);
    }

    /**
     * リンクアルバムのインデックス値をキャッシュに保存する
     * @param context コンテキスト
     * @param nameIndex リンクアルバムのインデックス値
     */
    public static void saveCmaPhotoLinkIndex(final Context context, final int nameIndex) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // The photo-link index has its own key, separate from the artist-name index.
        editor.putInt("key_myartist_list_cma_album_photo_link_index", nameIndex);
        editor.commit();
    }

    /**
     * CMA情報をキャッシュに保存する
     * @param context コンテキスト
     * @param albumArtistNames アルバムアーティストのアーティスト名をカンマ区切りのテキスト
     * @param albumCount アルバム件数
     * @param bestAlbumLink フォトリンク
     */
    public static void saveCmaInfo(final Context context, final String albumArtistNames, final int albumCount, final String bestAlbumLink) {
        // Stores the names, link and album count with the current time, all in one commit.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("key_myartist_list_cma_albumartist_names", albumArtistNames);
        editor.putString("key_myartist_list_cma_photo_link", bestAlbumLink);
        editor.putInt("key_myartist_list_cma_album_count", albumCount);
        editor.putLong("key_myartist_list_cma_update_time_album_artist", Calendar.getInstance().getTimeInMillis());
        editor.commit();
    }

    /**
     * CMA情報をキャッシュから削除する
     * @param context コンテキスト
     */
    public static void clearCmaInfo(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
        // Removes the name index, names, count and update-time entries in one commit; the next
        // updateCmaInfo sees no names and hides the view.
        editor.remove("key_myartist_list_cma_albumartist_names_index").remove("key_myartist_list_cma_albumartist_names").remove("key_myartist_list_cma_album_count").remove("key_myartist_list_cma_update_time_album_artist")
              .commit();
    }

    /**
     * キャッシュされたCMAのアルバム件数を返す
     * @param context コンテキスト
     * @return アルバムの件数
     */
    private int getCmaAlbumCount(final Context context) {
        // Reads as 0 when no count is cached.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_myartist_list_cma_album_count", 0);
    }

    /**
     * CMAのアルバムアーティストのインデックス値を返す
     * @param context コンテキスト
     * @return CMAのアルバムアーティストのインデックス値
     */
    private int getCmaAlbumArtistNamesIndex(final Context context) {
        // Reads as 0 when no index is saved, so the rotation starts at the first name.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_myartist_list_cma_albumartist_names_index", 0);
    }

    /**
     * CMAに最近購入したアルバムの情報をCMA用のViewに設定する
     */
    private void updateCmaInfo() {
        // Builds the CMA title from the cached count and one artist name, then moves the saved
        // index on. Example: names A,B,C, index 1, count 5 gives a title with 5 and B, and saves
        // index 2; from index 2 it wraps to 0 because maxIndex is 3.
        String cmaAlbumArtistNames = getCmaAlbumArtistNames(appContext);
        int albumCount = getCmaAlbumCount(appContext);

        if (!TextUtils.isEmpty(cmaAlbumArtistNames)) {
            // CMA情報をキャッシュから取得する
            String[] artistNames = cmaAlbumArtistNames.split(appContext.getString(R.string.home_cma_information_separater));
            int cmaAlbumArtistIndex = getCmaAlbumArtistNamesIndex(appContext);
            String tmpCmaTitleText = null;

            // Over 99 albums, the over-limit string is used with the name only, and an
            // out-of-range index falls back to the last name.
            if (99 < albumCount) {
                // 表示用テキストを作成する。(アルバム件数が上限を超えている場合)
                tmpCmaTitleText = appContext.getString(R.string.home_cma_informetion_title_over_limit,
                        artistNames[cmaAlbumArtistIndex < artistNames.length ? cmaAlbumArtistIndex : artistNames.length - 1]);
            } else {
                if (cmaAlbumArtistIndex >= artistNames.length) {
                    // インデックスがアルバムアーティストの名前の最大数を超えた場合は、アルバムアーティストの最後の1つを表示する
                    tmpCmaTitleText = appContext.getString(R.string.home_cma_information_title, albumCount, artistNames[artistNames.length - 1]);
                } else {
                    // 表示用テキストを作成する。(アルバム件数が上限を超えていない場合)
                    tmpCmaTitleText = appContext.getString(R.string.home_cma_informetion_title, albumCount, artistNames[cmaAlbumArtistIndex]);
                }
            }

            // For one album, the title is cut by the length of the title-end string, which relies
            // on the formatted title ending with that text.
            if (albumCount == 1) {
                // アルバム件数が1件の場合は、末尾の文言を表示しないようにする
                String titleEndText = appContext.getString(R.string.home_cma_informetion_title_end);
                tmpCmaTitleText = tmpCmaTitleText.substring(0, tmpCmaTitleText.length() - titleEndText.length());
            }

            // 表示用テキストを、CMA用のViewに設定して表示する
            if (cmaInfoTitle != null) {
                cmaInfoTitle.setText(tmpCmaTitleText);
            }

            // 次回表示時に使用するためアルバムアーティスト名のインデックス値をキャッシュに保存する
            int nexCmaAlbumArtistIndex = cmaAlbumArtistIndex + 1;
            // The rotation covers at most the first five names: with seven names, index 4 wraps to
            // 0.
            int maxIndex = (artistNames.length < 5 ? artistNames.length : 5);
            if (nexCmaAlbumArtistIndex >= maxIndex) {
                // インデックスが表示用のアルバムアーティストの名前数を超えた場合は、アルバムアーティストを一巡したということなので、インデックス値を初期に戻す
                nexCmaAlbumArtistIndex = 0;
            }
            if (cmaInfoLayout != null) {
                cmaInfoLayout.setVisibility(View.VISIBLE);
            }
            saveCmaAlbumArtistNamesIndex(appContext, nexCmaAlbumArtistIndex);
            // Ellipsizing waits for the next layout pass, because line counts and widths are only
            // known after layout.
            applyEllipsisOnLayout(cmaInfoTitle);
        } else {
            clearCmaInfo(appContext);
            if (cmaInfoLayout != null) {
                cmaInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * CMAローダーコールバック
     */
    private LoaderManager.LoaderCallbacks<ApiResult> cmaLoaderCallbacks = new LoaderManager.LoaderCallbacks<ApiResult>() {

        @Override
        public Loader<ApiResult> onCreateLoader(final int id, final Bundle args) {
            // Only id 11 gets a loader, an AlbumInfoLoader; any other id gets null.
            Loader<ApiResult> loader = null;
            switch (id) {
                case 11:
                    loader = new AlbumInfoLoader(appContext, args);
                    break;
                default:
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(final Loader<ApiResult> loader, final ApiResult result) {
            // Destroying the loader here is what lets loadNewsAndCma's getLoader(11) == null check
            // start a fresh load next time.
            getLoaderManager().destroyLoader(loader.getId());

            // CMAローダーでキャッシュが保存されるので、ここで表示更新
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateCmaInfo();
                }

            });
        }

        @Override
        public void onLoaderReset(final Loader<ApiResult> loader) {
        }
    };

    /**
     * TextViewのテキスト省略処理
     * @param view 対象View
     */
    private boolean ellipsizeText(final TextView view) {
        // Limits the text to two lines. Text that already fits in two lines is ellipsized to twice
        // the layout's ellipsized width. Longer text is cut to the sum of its first two lines'
        // widths, for example 200 px and 180 px give 380 px. Returns true only in that second
        // branch.
        int lines = 2;

        boolean result = false;
        if (lines >= view.getLineCount() && view.getLayout() != null) {
            // テキストの後ろを省略
            result = false;
            int width = view.getLayout().getEllipsizedWidth();
            view.setText(TextUtils.ellipsize(view.getText(), view.getPaint(), width * 2, TextUtils.TruncateAt.END));
        } else {
            // テキストの後ろを省略
            result = true;
            float width = 0.0F;
            for (int i = 0; i < lines; i++) {
                if (view.getLayout() != null) {
                    width += view.getLayout().getLineMax(i);
                }
            }
            view.setText(TextUtils.ellipsize(view.getText(), view.getPaint(), width, TextUtils.TruncateAt.END));
        }
        return result;
    }

    /**
     * 保持Viewの初期化
     */
    private void releaseViews() {
        // Drops every view reference after the view is destroyed, so the null checks elsewhere
        // skip late callbacks. mediaList is cleared too, and the recommendation load listeners are
        // detached so late results no longer reach recommendCallback.
        contentLayout = null;
        totalText = null;
        mediaList = null;
        emptyRoot = null;
        progressBar = null;
        progressContainer = null;
        // The adapter is detached from the ListView before the ListView reference is dropped.
        listView.setAdapter(null);
        listView = null;

        if (adapter != null) {
            // Images held by the adapter are released before the adapter reference is dropped.
            adapter.releaseImages();
            adapter = null;
        }

        if (newsHeader != null) {
            newsHeader.clear();
            newsHeader = null;
        }

        headerRecommend.setLoadListener(null);
        emptyRecommend.setLoadListener(null);
        headerRecommend = null;
        emptyRecommend = null;
        errorLayout = null;
    }

    /**
     * レイアウト後にテキストを省略表示する
     * @param view
     */
    private void applyEllipsisOnLayout(final TextView view) {
        // A one-shot listener that removes itself on its first call, so it runs after exactly one
        // layout pass. The CMA title uses ellipsizeText; any other view is cut to two lines by
        // AdvertisingHelper.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (view == cmaInfoTitle) {
                    ellipsizeText(view);
                } else {
                    AdvertisingHelper.ellipsizeToLines(view, 2);
                }
            }

        });
    }

    /**
     * お気に入りアーティストお知らせやその他のお知らせからのアイテムクリック処理
     *
     * @param artistId アーティストID
     * @param scheme お知らせID
     */
    private void openNewsDetail(final String artistId, final String scheme) {
        // The scheme parameter carries the news ID; both IDs go to the my-page news detail action.
        Intent intent = new Intent(getActivity(), MyPageActivity.class);
        intent.setAction("jp.alvono.android.store.MyPageActivity.START_NEWS_DETAIL");
        intent.putExtra("news_detail_artist_id_key", artistId);
        intent.putExtra("news_detail_news_id", scheme);
        startActivity(intent);
    }

    public void markHomeForUpdate() {
        // Sets the home update flag in default preferences; onCreateLoader calls this each time it
        // creates a NewsLoader2.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("key_home_update_data", true);
        editor.commit();
    }

    public void markMypageForUpdate() {
        // Sets the my-page update flag the same way, alongside markHomeForUpdate.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("key_mypage_update_data", true);
        editor.commit();
    }

}
