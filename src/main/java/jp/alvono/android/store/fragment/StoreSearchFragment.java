/*
 * Runs the store search screen: it puts a tab bar and a filter footer around a result list, turns
 * the query and the chosen tab, type and sort into a SearchController request, and shows the
 * answers. A search starts from startSearch or from onSearch, which SearchState calls as its
 * listener. Both lead into searchByTab, which shows a loading row and sends the request for the
 * current tab. Results come back through the SearchCallback methods, which post to the main looper
 * and either swap the list's adapter or, while loadingMore is set, add a further page to it.
 * onAttach must run first, since it sets the activity, handler and controller that the later
 * methods use.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.SearchActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.SuggestInfo;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.fragment.adapter.SearchEmptyAdapter;
import jp.alvono.android.store.fragment.adapter.SearchResultAdapter;
import jp.alvono.android.store.search.SearchController;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.view.SearchFilterView;
import jp.alvono.android.store.view.SearchTabView;
import jp.alvono.android.store.view.SearchState;

/**
 * ストア検索画面のFragment
 */
public class StoreSearchFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, SearchController.SearchCallback, SearchState.SearchListener {

    /** Activity*/
    private SearchActivity searchActivity;

    /**
     * Handler on the activity's main looper; every SearchCallback answer is posted through it so
     * that adapter and view changes run on that thread, whatever thread the callback arrives on.
     */
    private Handler mainHandler;
    /** View */
    private View headerView;
    /**
     * The next four fields are found inside headerView, not in the fragment's root layout; only
     * resultList and emptyView come from the root.
     */
    private TextView typeDisplay;// R.id.search_type_display
    private TextView filterDisplay; // R.id.search_filter_display
    private View resultHeader; // R.id.search_result_header
    private TextView resultTitle; // R.id.search_result_title
    private ListView resultList;    // R.id.search_result_list
    private TextView emptyView; // R.id.search_result_empty;
    private SearchFilterView footerView;
    private SearchTabView tabView;
    /** Adapter */
    private SearchEmptyAdapter emptyAdapter;
    /**
     * Holds the real result rows; emptyAdapter takes its place on the list while loading, on an
     * empty result and on an error.
     */
    private SearchResultAdapter resultAdapter;

    /** 前回の検索キーワード */
    private String previousQuery;

    /** 検索制御用クラス */
    private SearchController searchRequester;
    /**
     * Holds the selected tab, type and sort; searchByTab reads tabId and the params from it, and
     * onItemClick reads typeId from it.
     */
    private SearchState conditionPanel;
    /**
     * Header text pattern filled with a title and a count, e.g. "楽曲" and 120 give "楽曲    (120件)".
     */
    private String headerFormat = "%s    (%d件)";
    /**
     * True only while a read-more page is pending; the callbacks then add rows to the current
     * adapter instead of clearing it and setting it again.
     */
    private boolean loadingMore = false;
    /**
     * Copied into searchRequester.targetName at the start of every searchByTab.
     */
    public String searchSource;
    /**
     * Set when a "see more" row is clicked and cleared after the next request is sent, so only
     * that one request passes the switched string.
     */
    private boolean tabSwitched = false;

    /**
     * Keyed by the adapter position of the first row of each section; putHeader stores a map with
     * the header text and whether the section has items.
     */
    public static HashMap<Integer, Object> headerMap = new HashMap<Integer, Object>();
    /**
     * Keyed by the position of the last row shown in a section on the all tab, with the "see more"
     * label also used as the click tag text.
     */
    public static HashMap<Integer, Object> moreLabels = new HashMap<Integer, Object>();

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        // Requires onAttach to have run, since searchActivity is set there.
        return searchActivity.getString(R.string.search);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        searchActivity = (SearchActivity) activity;
        // Created here, not in onCreate, because the callbacks may arrive as soon as
        // searchRequester exists.
        mainHandler = new Handler(activity.getMainLooper());
        // The fragment passes itself as the callback, so results land in the on...Response and
        // onFailed methods.
        searchRequester = new SearchController(activity, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both adapters are made once per fragment and kept across view rebuilds, with the
        // attached activity as their context.
        emptyAdapter = new SearchEmptyAdapter(searchActivity);
        resultAdapter = new SearchResultAdapter(searchActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the container is not used to attach or size the root here.
        View view = inflater.inflate(R.layout.fragment_search_store, null, false);

        FrameLayout header = (FrameLayout) view.findViewById(R.id.fl_store_search_header);

        headerView = inflater.inflate(R.layout.include_search_list_header, null);
        typeDisplay = (TextView) headerView.findViewById(R.id.search_type_display);
        filterDisplay = (TextView) headerView.findViewById(R.id.search_filter_display);
        resultHeader = headerView.findViewById(R.id.search_result_header);
        resultTitle = (TextView) headerView.findViewById(R.id.search_result_title);
        resultList = (ListView) view.findViewById(R.id.search_result_list);
        emptyView = (TextView) view.findViewById(R.id.search_result_empty);
        // The ListView shows emptyView by itself whenever the adapter it holds reports no rows.
        resultList.setEmptyView(emptyView);

        resultList.setOnScrollListener(this);
        // A new SearchState on each view build, which this fragment listens to through onSearch.
        conditionPanel = new SearchState();
        conditionPanel.setSearchListener(this);
        // searchView may still be null here; onPrepareOptionsMenu hands it to tabView and
        // footerView once the menu is ready.
        header.addView(createTabView(conditionPanel));
        // Search footer
        resultList.addFooterView(createFooterView(conditionPanel), null, false);
        resultList.setFooterDividersEnabled(false);

        resultList.setOnItemClickListener(this);

        // When the user starts to drag the list, any focused view loses focus and the search field
        // hides the keyboard.
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == arg1) {
                    // getActivity is used here and is expected to be non-null while the view is on
                    // screen.
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        view.clearFocus();
                    }
                    if (searchView != null) {
                        searchView.clearFocus();
                        searchView.hideKeyboard();
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Returning false leaves the touch to the list, so scrolling and item clicks still work.
        resultList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Makes resultTitle save and restore its text with the view state.
        resultTitle.setFreezesText(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The menu is where searchView becomes available, so the tab and filter views get it here.
     */
    @Override
    public void onPrepareOptionsMenu(Menu arg0) {
        super.onPrepareOptionsMenu(arg0);
        if (searchView != null) {
            // Resets the search field's type to 0 each time the menu is prepared.
            searchView.setSearchType(0);
        }
        if (tabView != null) {
            tabView.setSearchView(searchView);
        }
        if (footerView != null) {
            footerView.setSearchView(searchView);
        }
    }

    /**
     * セットされた各条件をもとに再検索します。<br>
     * キーワードがこれまでの検索と同じ場合、再検索しません。<br>
     *
     * @param query
     *            検索ワード
     * @param tabType
     *            タブ種別
     * @param isForceSearch
     *            前回の検索ワードを無視して検索する場合true
     */
    public void startSearch(String query, String tabType, boolean isForceSearch, boolean showError) {
        // search
        previousQuery = isForceSearch ? null : getArguments().getString("query");
        // previousQuery takes the query stored before this call, or null when forced; the new
        // query then replaces it in the arguments. Example: stored "abc", new "abc", not forced:
        // previousQuery is "abc", isQueryChanged is false, no search; forced: previousQuery is
        // null, so it searches.
        getArguments().putString("query", query);
        String sort = getArguments().getString("sort");
        String type = getArguments().getString("type");
        // Nothing happens before the fragment is added or when the query is null or unchanged.
        if (isAdded() && isQueryChanged()) {
            // sort and type come from the arguments, tabType from the caller.
            conditionPanel.applySearchParams(tabType, sort, type);
            conditionPanel.setKeyword(getArguments().getString("query"));
            loadingMore = false;
            // A new search always replaces the list, so loadingMore is cleared first.
            searchByTab(tabSwitched);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * タブで検索を実行します。<br>
     */
    private void searchByTab(boolean isSwitched) {
        // Any exception while building or sending the request ends in the error display instead of
        // a crash.
        try {
            Logger.logDebug(StoreSearchFragment.class.getSimpleName(), "search");
            String query = getArguments().getString("query");
            getArguments().getString("af");
            // Starts from the first page; loadMore and previousPage then step from here.
            searchRequester.resetOffset();
            String source = searchSource;
            searchRequester.targetName = source;
            // Stops the search field's pending work and hides the keyboard before the request goes
            // out.
            if (searchView != null) {
                searchView.cancel();
                searchView.clearFocus();
                searchView.hideKeyboard();
            }
            // The all and freeword tabs share one request. Each case logs its view event and
            // passes the query, the SearchState params the call takes, and a fixed string chosen
            // by tab and, for music, album and artist, by whether the tab was just switched.
            switch (conditionPanel.tabId) {
            case R.id.search_tab_all:
            case R.id.search_tab_freeword:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "view", "view_storesearch", 0);
                Logger.logWarning("StoreSearch", "view_storesearch");
                searchRequester.searchAll(query, null, conditionPanel.isSearching(), conditionPanel.isEmpty(), null,
                        "5099010089");
                break;
            case R.id.search_tab_tieup:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "view", "view_storesearch_tieup", 0);
                Logger.logWarning("StoreSearch", "view_storesearch_tieup");
                searchRequester.searchTieUps(query, conditionPanel.getTypeParam(), conditionPanel.isSearching(),
                        conditionPanel.isEmpty(), conditionPanel.getSortParam(), "5099010093");
                break;
            case R.id.search_tab_music:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "view", "view_storesearch_song", 0);
                Logger.logWarning("StoreSearch", "view_storesearch_song");
                searchRequester.searchSongs(query, conditionPanel.getTypeParam(), conditionPanel.isSearching(),
                        conditionPanel.isEmpty(), conditionPanel.getSortParam(), isSwitched ? "5099010094"
                                : "5099010090");
                break;
            case R.id.search_tab_album:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "view", "view_storesearch_album", 0);
                Logger.logWarning("StoreSearch", "view_storesearch_album");
                searchRequester.searchAlbums(query, conditionPanel.isSearching(), conditionPanel.getSortParam(),
                        isSwitched ? "5099010095" : "5099010091",
                        conditionPanel.getTypeParam());
                break;
            case R.id.search_tab_artist:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "view", "view_storesearch_artist", 0);
                Logger.logWarning("StoreSearch", "view_storesearch_artist");
                searchRequester.searchArtists(query, conditionPanel.isSearching(), conditionPanel.getSortParam(),
                        isSwitched ? "5099010096" : "5099010092");
                break;
            default:
                break;
            }
            // Cleared even when no case matched, so a later search does not pass the switched
            // string.
            tabSwitched = false;
            // Shown after the request is sent; the callback that follows replaces this loading
            // state.
            showLoading();
        } catch (Exception e) {
            Logger.logDebug(StoreSearchFragment.class.getSimpleName(), "Error: " + e.getMessage());
            showError();
        }
    }

    /**
     * 再検索を含み、なんらかの原因で検索結果（候補）の状態が変わるときに呼び出します。<br>
     */
    private void showLoading() {
        // Hides the header row and tells SearchState that both parts are hidden while loading.
        resultHeader.setVisibility(View.GONE);
        conditionPanel.notifyVisibilityChanged(false, false);
        emptyAdapter.showLoading();
        // The adapter is set only when it is not set already, which keeps the list from resetting
        // each time.
        if (!(resultList.getAdapter() instanceof SearchEmptyAdapter)) {
            resultList.setAdapter(emptyAdapter);
        }
    }

    /**
     * 表示を、なんの要素もない状態に変更します。<br>
     * UIスレッド上で行なってください。<br>
     */
    private void showNoResults() {
        // Shown when the answer has a count of zero; emptyAdapter gets the query and tab type for
        // its message.
        Logger.logDebug(StoreSearchFragment.class.getSimpleName(), "setNothing");
        conditionPanel.notifyVisibilityChanged(true, true);
        emptyAdapter.updateKeyword(getArguments().getString("query"), tabView.getSearchType());
        if (!(resultList.getAdapter() instanceof SearchEmptyAdapter)) {
            resultList.setAdapter(emptyAdapter);
        }
    }

    /**
     * 表示を、障害を知らせる状態に変更します。<br>
     * UIスレッド上で行なってください。<br>
     */
    private void showError() {
        // Also refreshes the tab texts so they match the failed state.
        conditionPanel.notifyVisibilityChanged(true, true);
        tabView.refreshTabTexts();
        emptyAdapter.showError();
        if (!(resultList.getAdapter() instanceof SearchEmptyAdapter)) {
            resultList.setAdapter(emptyAdapter);
        }
    }

    /**
     * 検索ワードに変化があったかを判定します。<br>
     *
     * @return 前回と変化があった場合true
     */
    private boolean isQueryChanged() {
        // A null query counts as unchanged, so startSearch does nothing until a query is stored.
        return getArguments().getString("query") != null
                && !getArguments().getString("query").equals(previousQuery);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        String key = null;
        // With the footer counted, getCount minus 2 is the last adapter row, which is taken as
        // read-more when it is shown. Example: 20 rows, read-more and footer give a count of 22,
        // so position 20 loads the next page.
        if (resultAdapter.isShowReadMore() && position == parent.getCount() - 2) {
            loadingMore = true;
            resultAdapter.setReadMoreLoading(true);
            searchRequester.loadMore();

        } else if (view.getId() == R.id.ll_btn_switch_tab) {
            // The row's tag text picks the tab to switch to; tabSwitched is set before the tab
            // click so the next searchByTab passes the switched string.
            String label = view.getTag().toString();
            tabSwitched = true;
            switch (label) {
            case "楽曲をもっとみる":
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_moresong", 1);
                Logger.logWarning("StoreSearch", "click_storesearch_moresong");
                tabView.onClick(tabView.getTabMusic());
                break;
            case "アルバムをもっとみる":
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_morealbum", 1);
                Logger.logWarning("StoreSearch", "click_storesearch_morealbum");
                tabView.onClick(tabView.getTabAlbum());
                break;

            case "アーティストをもっとみる":
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_moreartist", 1);
                Logger.logWarning("StoreSearch", "click_storesearch_moreartist");
                tabView.onClick(tabView.getTabArtist());
                break;
            default:
                break;
            }
        } else {
            // Plain result rows: the row object's class picks the analytics event and the activity
            // extras.
            Object obj = parent.getItemAtPosition(position);
            if (obj instanceof Music2) {
                Music2 music = (Music2) obj;
                if (tabView.getCurrentTabId() == R.id.search_tab_tieup) {
                    AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_tieup_list", 1);
                    Logger.logWarning("StoreSearch", "click_storesearch_tieup_list");
                } else if (tabView.getCurrentTabId() == R.id.search_tab_all || tabView.getCurrentTabId() == R.id.search_tab_freeword) {
                    AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_list", 1);
                    Logger.logWarning("StoreSearch", "click_storesearch_list");
                } else if (tabView.getCurrentTabId() == R.id.search_tab_music) {
                    AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_song_list", 1);
                    Logger.logWarning("StoreSearch", "click_storesearch_song_list");
                }
                // Rows with an empty id, such as the placeholder rows from onDataResponse, open
                // nothing, though the click event is still logged.
                if (TextUtils.isEmpty(music.id)) {
                    return;
                }
                intent = new Intent(searchActivity, StoreTrackArtistActivity.class);
                // The chosen type gives a track type key and a page index for the target activity,
                // e.g. type_voice gives "VOICE" and page 3; an unknown type gives page -1 and no
                // key.
                switch (conditionPanel.typeId) {
                case R.id.type_single:
                    key = "SINGLE";
                    intent.putExtra("key_value_select_page", 0);
                    break;
                case R.id.type_voice:
                    key = "VOICE";
                    intent.putExtra("key_value_select_page", 3);
                    break;
                case R.id.type_rbt:
                    key = "RBT";
                    intent.putExtra("key_value_select_page", 4);
                    break;
                case R.id.type_ringtone:
                    key = "RINGTONE";
                    intent.putExtra("key_value_select_page", 2);
                    break;
                case R.id.type_video:
                    key = "VIDEO";
                    intent.putExtra("key_value_select_page", 1);
                    break;
                case R.id.type_hi_rest_single:
                    key = "HIRES_SINGLE";
                    intent.putExtra("key_value_select_page", 5);
                    break;
                default:
                    intent.putExtra("key_value_select_page", -1);
                    break;
                }
                // Opens the typical track only when the music holds the selected type, that type
                // is the typical one and a track id exists. Example: key "VOICE", holds has
                // "VOICE", typicalTrackType "VOICE", typicalTrackId non-empty: track id; anything
                // else passes the music id.
                if (music.holds != null && !TextUtils.isEmpty(key) && music.holds.contains(key)
                        && TextUtils.equals(key, music.typicalTrackType) && !TextUtils.isEmpty(music.typicalTrackId)) {
                    intent.putExtra("key_value_track_id", music.typicalTrackId);
                } else {
                    intent.putExtra("key_value_music_id", music.id);
                }
            } else if (obj instanceof Artist2) {
                if (tabView.getCurrentTabId() == R.id.search_tab_artist) {
                    AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_artist_list", 0);
                    Logger.logWarning("StoreSearch", "click_storesearch_artist_list");
                } else {
                    AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_list", 0);
                    Logger.logWarning("StoreSearch", "click_storesearch_list");
                }
                if (TextUtils.isEmpty(((Artist2) obj).id)) {
                    return;
                }
                intent = new Intent(searchActivity, StoreTrackArtistActivity.class);
                intent.putExtra("key_value_artist_id", ((Artist2) obj).id);
            } else if (obj instanceof Album2) {
                if (tabView.getCurrentTabId() == R.id.search_tab_album) {
                    AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_album_list", 0);
                    Logger.logWarning("StoreSearch", "click_storesearch_album_list");
                } else {
                    AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_list", 0);
                    Logger.logWarning("StoreSearch", "click_storesearch_list");
                }
                if (TextUtils.isEmpty(((Album2) obj).id)) {
                    return;
                }
                intent = new Intent(searchActivity, StoreTrackArtistActivity.class);
                intent.putExtra("key_value_album_id", ((Album2) obj).id);
            }
            // Set only in the three object branches; any other row object starts nothing.
            if (intent != null) {
                intent.putExtra("stack", true);
                intent.putExtra("clear_fragments", true);
                searchActivity.startActivity(intent);
            }

        }

    }

    @Override
    public void onArtistsResponse(final int count, final List<Artist2> artists, final boolean hasNext) {
        Logger.logDebug(StoreSearchFragment.class.getSimpleName(), "onArtistsResponse count = " + count + " hasNext = " + hasNext);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new search clears the old rows; a read-more page keeps them and adds to them.
                if (!loadingMore) {
                    resultAdapter.setNotifyOnChange(false);
                    resultAdapter.clear();
                }

                tabView.refreshTabTexts();
                if (artists != null) {
                    resultAdapter.addArtists(artists);
                    // The single-section tabs put their header at position 0 with the total count.
                    putHeader(headerFormat, "アーティスト", true, count, 0);
                }
                // hasNext decides whether a read-more row is shown for the next page.
                resultAdapter.setShowReadMore(hasNext);

                // For a read-more page the adapter is already on the list, so it is not set again.
                if (count != 0) {
                    conditionPanel.notifyVisibilityChanged(true, true);
                    if (!loadingMore) {
                        resultList.setAdapter(resultAdapter);
                    }
                } else {
                    showNoResults();
                    AnalyticsTracker.getInstance().trackEvent("StoreSearch", "view", "view_storesearch_artist_non", 0);
                    Logger.logWarning("StoreSearch", "view_storesearch_artist_non");
                }
            }
        });
    }

    @Override
    public void onAlbumsResponse(final int count, final List<Album2> albums, final boolean hasNext) {
        Logger.logDebug(StoreSearchFragment.class.getSimpleName(), "onAlbumsResponse count = " + count + " hasNext = " + hasNext);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same flow as the artist answer: clear unless loading more, add rows, header at
                // 0, read-more from hasNext.
                if (!loadingMore) {
                    resultAdapter.setNotifyOnChange(false);
                    resultAdapter.clear();

                }

                tabView.refreshTabTexts();
                if (albums != null) {
                    resultAdapter.addAlbums(albums);
                    putHeader(headerFormat, "アルバム", true, count, 0);
                }
                resultAdapter.setShowReadMore(hasNext);

                if (count != 0) {
                    conditionPanel.notifyVisibilityChanged(true, true);
                    if (!loadingMore) {
                        resultList.setAdapter(resultAdapter);
                    }
                } else {
                    showNoResults();
                    AnalyticsTracker.getInstance().trackEvent("StoreSearch", "view", "view_storesearch_album_non", 0);
                    Logger.logWarning("StoreSearch", "view_storesearch_album_non");
                }
            }
        });
    }

    @Override
    public void onMusicsResponse(final int count, final List<Music2> musics, final boolean hasNext) {
        Logger.logDebug(StoreSearchFragment.class.getSimpleName(), "onMusicsResponse count = " + count + " hasNext = " + hasNext);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!loadingMore) {
                    resultAdapter.setNotifyOnChange(false);
                    resultAdapter.clear();
                }

                tabView.refreshTabTexts();
                if (musics != null) {
                    resultAdapter.addMusics(musics);
                    String title = "楽曲";
                    // The tie-up tab comes back as music rows but gets its own header title and
                    // its own empty event.
                    if (tabView.getCurrentTabId() == R.id.search_tab_tieup) {
                        title = "TV/CM/番組名";
                    }
                    putHeader(headerFormat, title, true, count, 0);
                }
                resultAdapter.setShowReadMore(hasNext);
                if (count != 0) {
                    conditionPanel.notifyVisibilityChanged(true, true);
                    if (!loadingMore) {
                        resultList.setAdapter(resultAdapter);
                    }
                } else {
                    showNoResults();
                    if (tabView.getCurrentTabId() == R.id.search_tab_tieup) {
                        AnalyticsTracker.getInstance().trackEvent("StoreSearch", "view", "view_storesearch_tieup_non", 0);
                        Logger.logWarning("StoreSearch", "view_storesearch_tieup_non");
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("StoreSearch", "view", "view_storesearch_song_non", 0);
                        Logger.logWarning("StoreSearch", "view_storesearch_song_non");
                    }
                }
            }
        });
    }

    @Override
    public void onDataResponse(final int musicCount, final int albumCount, final int artistCount, final List<Music2> musics,
            final List<Album2> albums, final List<Artist2> artists) {
        // Answer for the all tab: three sections built in order, music, albums, artists, into one
        // adapter.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!loadingMore) {
                    resultAdapter.setNotifyOnChange(false);
                    resultAdapter.clear();
                }
                // The tab labels show each type's total count from this answer.
                tabView.setCountTabMusic(musicCount);
                tabView.setCountTabAlbum(albumCount);
                tabView.setCountTabArtist(artistCount);
                // Running adapter position, used as the key for each section's header and "see
                // more" label.
                int position = 0;
                if (musics != null && musics.size() > 0) {
                    resultAdapter.addMusics(musics);
                    putHeader(headerFormat, "楽曲", true, musicCount, position);
                    position += musics.size();
                    if (musics.size() < musicCount) {
                        // Marks the last shown row when the total is larger than the rows
                        // returned. Example: 5 of 120 songs puts the header at 0 and the label at
                        // 4; position becomes 5.
                        moreLabels.put(position - 1, "楽曲をもっとみる");
                    }
                } else {
                    // An empty section still gets one blank row with an empty id, so its header
                    // has a row to sit on; it takes one position.
                    List<Music2> emptyList = new ArrayList<Music2>();
                    emptyList.add(new Music2());
                    resultAdapter.addMusics(emptyList);
                    putHeader(headerFormat, "楽曲", false, 0, position);
                    position++;
                }

                if (albums != null && albums.size() > 0) {
                    resultAdapter.addAlbums(albums);
                    putHeader(headerFormat, "アルバム", true, albumCount, position);
                    position += albums.size();
                    if (albums.size() < albumCount) {
                        moreLabels.put(position - 1, "アルバムをもっとみる");
                    }
                } else {
                    List<Album2> emptyList = new ArrayList<Album2>();
                    emptyList.add(new Album2());
                    resultAdapter.addAlbums(emptyList);
                    putHeader(headerFormat, "アルバム", false, 0, position);
                    position++;
                }

                if (artists != null && artists.size() > 0) {
                    resultAdapter.addArtists(artists);
                    putHeader(headerFormat, "アーティスト", true, artistCount, position);
                    position += artists.size();
                    if (artists.size() < artistCount) {
                        moreLabels.put(position - 1, "アーティストをもっとみる");
                    }
                } else {
                    List<Artist2> emptyList = new ArrayList<Artist2>();
                    emptyList.add(new Artist2());
                    resultAdapter.addArtists(emptyList);
                    // Position is not moved here, since no section follows the artists.
                    putHeader(headerFormat, "アーティスト", false, 0, position);
                }

                // Only all three counts at zero give the empty display.
                if (musicCount == 0 && albumCount == 0 && artistCount == 0) {
                    showNoResults();
                    AnalyticsTracker.getInstance().trackEvent("StoreSearch", "view", "view_storesearch_non", 0);
                    Logger.logWarning("StoreSearch", "view_storesearch_non");
                } else {
                    // This tab uses the "see more" rows, not read-more paging.
                    resultAdapter.setShowReadMore(false);
                    conditionPanel.notifyVisibilityChanged(true, true);
                    if (!loadingMore) {
                        resultList.setAdapter(resultAdapter);
                    }
                }
            }
        });
    }

    /**
     * Suggestions are not shown by this screen.
     */
    @Override
    public void onSuggestResponse(int count, List<SuggestInfo> suggests) {
    }

    @Override
    public void onFailed(ApiResult result, boolean hasNext) {
        Logger.logDebug(StoreSearchFragment.class.getSimpleName(), "onFailed");
        String message = null;
        boolean limitOver = false;
        // Only a FailureResponse gives a code and message; any other result is handled as a plain
        // failure.
        if (result instanceof FailureResponse) {
            FailureResponse fail = (FailureResponse) result;
            // The value from getCode is compared as the error code. The value from
            // getMessage is the text put into the limit-over dialog.
            final String errorCode = fail.getCode();
            message = fail.getMessage();
            String filter = searchRequester.getFilter();
            if ("HIRES_SINGLE".equals(filter) || "HIRES_ALBUM".equals(filter)) {
                // The flag is only written while a hi-res filter is active, and becomes true when
                // the code matches one of the two listed values.
                SearchEmptyAdapter.hiresUnsupported = "ACMSMAS10035".equals(errorCode) || "ACMCKCD10111".equals(errorCode);
            }
            // This code alone takes the limit path.
            limitOver = "ACMSMAS10032".equals(errorCode);
        }

        // On the limit path the page offset steps back and loadingMore stays set; any other
        // failure drops paging and resets the requester.
        if (limitOver) {
            searchRequester.previousPage();
        } else {
            loadingMore = false;
            searchRequester.reset();
        }
        // Final copies so the posted Runnable can read them.
        final boolean isOverLimit = limitOver;
        final String mssage = message;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isOverLimit) {
                    CommonDialogFragment alert = CommonDialogFragment.newInstance(Integer.valueOf(0),
                                    appContext.getString(R.string.search_error_limit_over_title),
                                    appContext.getString(R.string.search_error_limit_over_message, mssage),
                                    new String[] { appContext.getString(R.string.search_error_limit_over_label_close) });
                    // The dialog is only shown while the fragment is resumed, so it is skipped
                    // when the screen is in the background.
                    if (isResumed()) {
                        showDialog(alert);
                    }
                    // Stops the read-more row's loading state so it can be tapped again.
                    if (resultAdapter != null) {
                        resultAdapter.setReadMoreLoading(false);
                    }
                } else {
                    // With the query removed, the next startSearch sees previousQuery as null and
                    // searches again, even for the same words.
                    if (getArguments() != null) {
                        getArguments().remove("query");
                    }
                    showError();
                }
            }
        });
    }

    /**
     * Stores the formatted header text and whether the section has items, under the given position
     * in headerMap.
     */
    private void putHeader(String headerFormat, String title, boolean isExist, int count, int position) {
        HashMap<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("HEADER_TEXT", String.format(headerFormat, title, count));
        valueMap.put("HEADER_LINE", isExist);
        headerMap.put(position, valueMap);
    }

    /**
     * Keeps tabView for later use; searchView here may be null until the menu is prepared.
     */
    private View createTabView(SearchState conditionPanel) {
        tabView = new SearchTabView(getActivity(), conditionPanel, searchView);
        return tabView;
    }

    private View createFooterView(SearchState conditionPanel) {
        footerView = new SearchFilterView(getActivity(), conditionPanel, searchView);
        return footerView;
    }

    /**
     * Called by SearchState when tab, type or sort changes; it searches again with the current
     * field text.
     */
    @Override
    public void onSearch(int tabId, int typeId, int sortId) {
        Logger.logDebug("Test", tabId + "_" + typeId + "_" + sortId);
        if (canSearch()) {
            // The field text is stored as the query so later checks and showNoResults use it.
            String query = searchView.getSearchText();
            loadingMore = false;
            getArguments().putString("query", query);
            searchByTab(tabSwitched);
        }
    }

    /**
     * 検索ビューの入力文字列が検索に使えるかを判定します。<br>
     *
     * @return 使える場合true
     */
    public boolean canSearch() {
        // False when searchView is null, the text is empty, or TextFormatter marks it invalid.
        if (searchView != null) {
            final String query = searchView.getSearchText();
            if (!TextUtils.isEmpty(query) && !TextFormatter.isInvalidSearchText(query)) {
                return true;
            }
        }
        return false;
    }

}
