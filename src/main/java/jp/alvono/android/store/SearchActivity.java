/*
 * Runs a search screen that holds two result fragments, a store search and a library search, in
 * one container and shows one at a time according to searchType (0 store, 1 library). The query,
 * type and store conditions come from the launching intent, either as extras or parsed from an
 * ACTION_VIEW link, and handleSearchIntent must fill them before initSearchViews creates the
 * fragments. onPostCreate runs the first search through runSearch. Later the type button and
 * onNewIntent switch the visible fragment through showSearchFragment, which reruns the search with
 * the text held in the search view.
 */
package jp.alvono.android.store;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;

import java.util.List;

import jp.alvono.android.store.fragment.LibrarySearchFragment;
import jp.alvono.android.store.fragment.StoreSearchFragment;
import jp.alvono.android.store.util.Logger;

public class SearchActivity extends BaseActivity {

    /**
     * Row behind the type button; its background is gray for store search and black for library
     * search.
     */
    private View searchTabView;
    private LibrarySearchFragment librarySearchFragment;
    private String searchQuery;
    private String searchTarget;
    /**
     * Selects the fragment: 0 shows the store search and 1 the library search; any other value
     * leaves both fragments hidden, and runSearch then does nothing.
     */
    private int searchType = 0;
    private StoreSearchFragment storeSearchFragment;
    /**
     * Store search condition passed to startSearch; an intent without the "search_conditions"
     * extra replaces this default with null, and switching to library search also sets it to null.
     */
    private String searchConditions = "FREE";
    /**
     * Set in onPostCreate so that the first window focus gain expands the search view once.
     */
    private boolean pendingExpand = false;
    /**
     * Lets onPrepareOptionsMenu sync the search view only on the first menu preparation.
     */
    private boolean firstOptionsMenu = true;
    /**
     * Filled by handleSearchLink before initSearchViews and given to the store fragment as its
     * arguments.
     */
    private Bundle searchArguments = new Bundle();
    private boolean clearSearchQuery = false;
    private boolean keepDropdown = false;
    protected Button searchTypeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_RecoCommon_Store);
        applyOrientation();
        setTitle(getString(R.string.search));

        // Must run before initSearchViews, since searchType decides which fragment starts hidden
        // and link values go into searchArguments.
        handleSearchIntent(getIntent());

        initSearchViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // In this class dataUri is set only by handleSearchLink, so the app index view is recorded
        // only for link intents; onStop ends the same record before super.onStop.
        if (dataUri != null) {
            recordAppIndexView(dataUri);
        }
        refreshMiniPlayer();
    }

    @Override
    protected void onStop() {
        if (dataUri != null) {
            recordAppIndexEnd(dataUri);
        }
        super.onStop();
    }

    private void initSearchViews() {
        ViewGroup fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mSearchActivityView = mInflater.inflate(R.layout.activity_search, fragmentContainer, false);
        searchTypeButton = (Button) mSearchActivityView.findViewById(R.id.search_type_button);
        searchTypeButton.setOnClickListener(this);
        searchTabView = mSearchActivityView.findViewById(R.id.search_tab);
        fragmentContainer.addView(mSearchActivityView);

        // Both fragments are added here, so later switches only show or hide them instead of
        // adding new ones.
        storeSearchFragment = new StoreSearchFragment();
        storeSearchFragment.setArguments(searchArguments);
        // Starts with an empty word; runSearch later hands it the query through search or
        // setSearchWord.
        librarySearchFragment = LibrarySearchFragment.newInstance("");

        //Library Fragmentの生成つけ替え処理
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.add(R.id.search_container, storeSearchFragment);
        // For example, searchType 1 hides the store fragment and leaves the library fragment
        // visible; searchType 0 does the reverse.
        if (searchType != 0) {
            fragmentTransaction.hide(storeSearchFragment);
        }
        fragmentTransaction.add(R.id.search_container, librarySearchFragment);
        if (searchType != 1) {
            fragmentTransaction.hide(librarySearchFragment);
        }

        fragmentTransaction.commit();
        // Same styling as the onClick branches; a searchType other than 0 or 1 keeps the layout's
        // default look.
        if (searchType == 0) {
            searchTypeButton.setText(getString(R.string.search_btn_store_txt));
            searchTypeButton.setBackgroundResource(R.drawable.btn_common_gray_25_selector);
            searchTypeButton.setTextColor(getResources().getColor(R.color.font_color_gray_selector));
            searchTabView.setBackgroundColor(getResources().getColor(R.color.bg_color_gray));
        } else if (searchType == 1) {
            searchTypeButton.setText(getString(R.string.search_btn_library_txt));
            searchTypeButton.setBackgroundResource(R.drawable.btn_common_lightgray_selector);
            searchTypeButton.setTextColor(getResources().getColor(R.color.font_color_black_selector));
            searchTabView.setBackgroundColor(getResources().getColor(R.color.bg_color_black));
        }
    }

    /**
     * インテントから検索条件を取得する
     */
    private void handleSearchIntent(Intent intent) {
        // A VIEW intent is a link and is parsed by handleSearchLink; any other intent carries the
        // values as extras, and absent extras give null strings, type 0 and false flags.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            handleSearchLink(intent);
        } else {
            searchTarget = intent.getStringExtra("search_target");
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            searchType = intent.getIntExtra("search_type", 0);
            searchConditions = intent.getStringExtra("search_conditions");
            // These two flags apply to one store search only; runSearch resets them after
            // using them.
            clearSearchQuery = intent.getBooleanExtra("clear_search_query", false);
            keepDropdown = intent.getBooleanExtra("keep_dropdown", false);
        }
        // The title is the query, which is null when the intent had none.
        setTitle(searchQuery);

        //検索ワードを検索ビューに反映する
        if (searchView != null) {
            // A collapsed view gets the text and is expanded without suggestions; an expanded one
            // gets the text without triggering suggestions.
            if (!searchView.isActionViewExpanded()) {
                searchView.setSearchText(searchQuery);
                searchView.expandActionViewWithoutSuggestion();
            }
            else {
                searchView.setSearchTextWithoutSuggest(searchQuery);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Logger.logDebug("SearchActivity", "onPostCreate");
        if (searchView != null) {
            // Made unfocusable here so onWindowFocusChanged can detect the first focus gain by the
            // view not yet being focusable.
            searchView.setFocusable(false);
            searchView.setSearchText(searchQuery);
            searchView.setSearchType(searchType);
        }
        pendingExpand = true;
        // First search with the values read in onCreate; pendingExpand defers expanding the view
        // to the first window focus gain.
        runSearch(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Later preparations, such as those from supportInvalidateOptionsMenu in
        // showSearchFragment, leave the search view unchanged.
        if (firstOptionsMenu) {
            firstOptionsMenu = false;
            if (menu.findItem(R.id.action_menu_search) != null) {
                if (searchView != null) {
                    searchView.setSearchText(searchQuery);
                    searchView.setSearchType(searchType);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 検索タイプ毎の検索実行処理
     */
    private void runSearch(boolean viewCreated) {
        // viewCreated only decides whether the tab background is recolored; every caller here
        // passes true.
        switch (searchType) {
            case 0:
                if (viewCreated) {
                    searchTabView.setBackgroundColor(getResources().getColor(R.color.bg_color_gray));
                }

                storeSearchFragment.searchSource = searchTarget;
                storeSearchFragment.startSearch(searchQuery, searchConditions, clearSearchQuery, keepDropdown);
                // Reset after one use so a later rerun, such as a switch back to store search,
                // does not apply them again.
                clearSearchQuery = false;
                keepDropdown = false;
                break;
            case 1:
                if (viewCreated) {
                    searchTabView.setBackgroundColor(getResources().getColor(R.color.bg_color_black));
                }
                // Before the library fragment is added the word is only stored with setSearchWord;
                // once it is added, search runs the query directly.
                if (librarySearchFragment.isAdded()) {
                    librarySearchFragment.search(searchQuery);
                } else {
                    librarySearchFragment.setSearchWord(searchQuery);
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent's values replace the current ones, then the matching fragment is shown,
        // and showSearchFragment reruns the search if the view is expanded.
        // commitAllowingStateLoss lets the switch commit even after state was saved.
        handleSearchIntent(intent);
        if (searchType == 0) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            showSearchFragment(fragmentTransaction, storeSearchFragment);
            hideSearchFragment(fragmentTransaction, librarySearchFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else if (searchType == 1) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            showSearchFragment(fragmentTransaction, librarySearchFragment);
            hideSearchFragment(fragmentTransaction, storeSearchFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * 検索タイプボタン クリック処理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_type_button:
                //STORE表示中
                if (storeSearchFragment.isVisible()) {

                    //ライブラリ検索に変更する
                    if (!librarySearchFragment.isVisible()) {
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        v.setSelected(true);
                        searchTypeButton.setText(getString(R.string.search_btn_library_txt));
                        searchTypeButton.setBackgroundResource(R.drawable.btn_common_lightgray_selector);
                        searchTypeButton.setTextColor(getResources().getColor(R.color.font_color_black_selector));
                        searchTabView.setBackgroundColor(getResources().getColor(R.color.bg_color_black));
                        searchQuery = searchView.getSearchText();
                        hideSearchFragment(fragmentTransaction, storeSearchFragment);
                        // Stays null if the user switches back to store search, until a new intent
                        // sets it again.
                        searchConditions= null;
                        showSearchFragment(fragmentTransaction, librarySearchFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                } else {
                    //ストア検索に変更する
                    if (!storeSearchFragment.isVisible()) {
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        v.setSelected(true);

                        searchTypeButton.setText(getString(R.string.search_btn_store_txt));
                        searchTypeButton.setBackgroundResource(R.drawable.btn_common_gray_25_selector);
                        searchTypeButton.setTextColor(getResources().getColor(R.color.font_color_gray_selector));
                        searchTabView.setBackgroundColor(getResources().getColor(R.color.bg_color_gray));

                        searchQuery = searchView.getSearchText();
                        hideSearchFragment(fragmentTransaction, librarySearchFragment);
                        showSearchFragment(fragmentTransaction, storeSearchFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * フラグメント表示処理
     */
    public void showSearchFragment(FragmentTransaction fragmentTransaction, android.support.v4.app.Fragment fragment) {
        fragmentTransaction.show(fragment);
        if (searchView != null) {
            // searchType follows the fragment being shown, but only while a search view exists.
            searchType = fragment instanceof StoreSearchFragment ? 0 : 1;
            supportInvalidateOptionsMenu();
            //何かを打ち込んだ後、フラグメント表示が切り替わった場合、
            //実際にフラグメント内で検索を行う
            if (searchView.isActionViewExpanded()) {
                Logger.logDebug("SearchActivity", "search keyword: " + searchQuery);
                runSearch(true);
            }
        }
        closeNavigationDrawer();
        if (searchView != null) {
            // Focus and keyboard are dropped after every switch.
            searchView.clearFocus();
            searchView.hideKeyboard();
        }
    }

    /**
     * フラグメント非表示処理
     */
    public void hideSearchFragment(FragmentTransaction fragmentTransaction, android.support.v4.app.Fragment fragment) {
        fragmentTransaction.hide(fragment);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        //初回のフォーカス取得時のみ検索ビューを展開する
        if (hasFocus) {
            if ((searchView != null)) {
                // The view is unfocusable only between onPostCreate and the first focus gain, so
                // later focus gains skip this block, and pendingExpand limits the expansion to one
                // time.
                if (!searchView.isFocusable()) {
                    Logger.logDebug("SearchActivity", "req focus");
                    searchView.setFocusable(true);
                    if (pendingExpand) {
                        pendingExpand = false;
                        searchView.expandActionViewWithoutSuggestion();
                    }
                }
            }
        }
    }

    //外部URLから検索条件を取得する
    private void handleSearchLink(Intent intent) {
        // Kept in dataUri so onStart and onStop can record the app index view for this link.
        dataUri = intent.getData();
        Uri url = intent.getData();
        Log.i("SearchActivity", "URL: " + url.toString());
        String host = url.getHost();
        // A link without a host leaves the earlier query, type and conditions unchanged.
        if (host == null) {
            return;
        }
        List<String> params = url.getPathSegments();
        // The raw query string, or empty, used below only for substring checks of parameter names.
        String query = url.getQuery() != null ? url.getQuery() : "";
        Log.i("SearchActivity", params.toString());
        String affCode = getPageCode(dataUri);

        // requestAppFront needs a non-empty host, at least one path segment and a page code; this
        // check runs for any host, not only the search host.
        if (host.length() > 0 && params.size() > 0 && affCode != null) {
            requestAppFront(affCode);
        }
        if (host.equals(getResources().getString(R.string.host_megaplus_search))) {
            if (params.size() > 0) {

                // 検索ワードの取得
                searchQuery = url.getQueryParameter(getResources().getString(R.string.external_search_q_param));

                // A search link always leads to store search.
                searchType = 0;

                // Bundle用に待避
                searchArguments.putString("af", affCode);
                searchArguments.putString("category", params.get(0));

                // "category"の取得（アーティスト or アルバム）
                if (params.get(0).equals(getResources().getString(R.string.external_search_artist_type))) {
                    searchConditions = "ARTIST";
                } else if (params.get(0).equals(getResources().getString(R.string.external_search_album_type))) {
                    searchConditions = "ALBUM";
                } else if (query.contains(getResources().getString(R.string.external_search_target_param))) {
                    searchConditions = toSearchConditions(url.getQueryParameter(getResources().getString(R.string.external_search_target_param)));
                }

                // "sort"の取得（ソート）
                if (query.contains(getResources().getString(R.string.external_search_sort_param))) {
                    String sort = url.getQueryParameter(getResources().getString(R.string.external_search_sort_param));
                    searchArguments.putString("sort", sort);
                }

                // "type"の取得
                if (query.contains(getResources().getString(R.string.external_search_type_param))) {
                    String type = url.getQueryParameter(getResources().getString(R.string.external_search_type_param));
                    searchArguments.putString("type", type);
                }
            }

            Log.i("SearchActivity", "affCode: " + affCode);
        }
    }

    /**
     * Maps the free-word value from a link to "FREE" and returns any other target value unchanged.
     */
    private String toSearchConditions(String searchTargetFile) {
        // フリーワード指定の場合は"FREE"を返す
        if (searchTargetFile.equals(getResources().getString(R.string.external_search_freeword_condition))) {
            return "FREE";
        }
        return searchTargetFile;
    }
}
