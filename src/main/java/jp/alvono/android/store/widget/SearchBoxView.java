/*
 * Drives a search box with a suggestion panel of six text slots. Text edits go through
 * onQueryChanged. A non-empty normalized query while online schedules this Runnable 1.5 seconds
 * later, replacing any earlier schedule. run then asks SearchController for suggestions, and
 * onSuggestResponse posts them back to the main looper to be shown. An empty query instead shows
 * recent searches read on a worker thread from the SearchRecentSuggestions provider. The cancelled
 * flag, pendingQuery and lastQuery are shared by these paths so late results can be dropped.
 * Enter, the search button or a tapped suggestion ends in submitSearch, which saves the query and
 * starts SearchActivity.
 */
package jp.alvono.android.store.widget;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SearchActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.SuggestInfo;
import jp.alvono.android.store.search.SearchController;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.TextFormatter;

/**
 * Serves as the text watcher, click handler, delayed suggestion task and search callback all at
 * once, so handler.removeCallbacks(this) cancels exactly the pending suggestion fetch.
 */
public class SearchBoxView implements TextWatcher, View.OnClickListener, Runnable, SearchController.SearchCallback {
    private Context context;
    private BaseActivity activity;
    private View rootView;
    private EditText searchInput;
    private ImageButton searchButton;
    private TextView titleView;
    private String searchType;
    private String searchConditions;
    /**
     * Fixed six slots; showSuggestions and hideSuggestRows never address more than six entries.
     */
    private TextView[] suggestTexts = new TextView[6];
    /**
     * Cache of recent searches: while non-null, loadRecentSuggestions shows it without querying
     * the provider, and resetSuggestions clears it.
     */
    private ArrayList<String> recentList;
    private SearchController suggestLoader;
    /**
     * Set only while a tapped suggestion is submitted, so the setText inside submitSearch does not
     * trigger another suggestion fetch.
     */
    private boolean ignoreTextChange;
    /**
     * Set by cancelSuggestLoading and cleared when a new load starts; posted results check it and
     * are discarded while it is true.
     */
    private boolean cancelled;
    private boolean invisibleWhenHidden = false;
    /**
     * Set by submitSearch; while true, gaining focus no longer reopens suggestions.
     */
    private boolean focusLocked = false;
    /**
     * pendingQuery is what run fetches and what onSuggestResponse requires to be non-empty;
     * lastQuery suppresses repeat fetches for an unchanged query.
     */
    private String pendingQuery;
    private String lastQuery;
    private LinearLayout suggestRoot;
    private boolean suggestUp = false;
    private SearchRecentSuggestions recentSuggestions;
    private View container;
    private Handler handler;
    private ListView suggestList;

    public SearchBoxView(BaseActivity activity, View view) {
        rootView = view;
        this.activity = activity;
        context = view.getContext();
        // Main-looper handler used both to debounce suggestion fetches and to bring worker and
        // callback results back to the UI thread.
        handler = new Handler(context.getMainLooper());

        titleView = (TextView) view.findViewById(R.id.header_text_search);
        searchInput = (EditText) view.findViewById(R.id.edit_search);
        // Runs before searchButton is set; the listeners it installs only touch searchInput,
        // context and fields used later at event time.
        initListeners();
        searchButton = (ImageButton) view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        suggestRoot = (LinearLayout) view.findViewById(R.id.suggest_root);
        suggestTexts[0] = (TextView) view.findViewById(R.id.suggest_text_1);
        suggestTexts[1] = (TextView) view.findViewById(R.id.suggest_text_2);
        suggestTexts[2] = (TextView) view.findViewById(R.id.suggest_text_3);
        suggestTexts[3] = (TextView) view.findViewById(R.id.suggest_text_4);
        suggestTexts[4] = (TextView) view.findViewById(R.id.suggest_text_5);
        suggestTexts[5] = (TextView) view.findViewById(R.id.suggest_text_6);
        for (TextView textView : suggestTexts)
            textView.setOnClickListener(this);

        // Suggestion results arrive through this object's SearchCallback methods on this instance.
        suggestLoader = new SearchController(context, this);
        // Must use the same authority that queryRecentSuggestions builds its URI with, or saved
        // queries will not be read back.
        recentSuggestions = new SearchRecentSuggestions(context,
                "jp.alvono.android.store.search.suggestions", 1);
    }

    private void initListeners() {
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if(suggestList != null) {
                        // Scrolls the attached list so its second row is at the top when the box
                        // gains focus.
                        suggestList.setSelectionFromTop(1, 0);
                    }
                    // Refocusing replays the current text so suggestions or recent searches
                    // reappear, unless a search was just submitted.
                    if(searchInput != null && !isFocusLocked()){
                        onQueryChanged(searchInput.getText().toString());
                    }
                }
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter triggers a search, so a single press is not handled
                // twice.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (searchInput != null) {
                        String query = null;
                        Editable editable = searchInput.getText();
                        if (editable != null) {
                            query = TextFormatter.normalizeKeyword(editable.toString());
                            // A query that is empty after normalizing or holds characters
                            // TextFormatter rejects is not submitted.
                            if (!TextUtils.isEmpty(query) && !TextFormatter.containsInvalidChars(query)) {
                                submitSearch(query);
                                return true;
                            }
                        }
                        // Invalid input shakes the box and returns false, so the key event stays
                        // unconsumed.
                        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                        searchInput.startAnimation(shake);
                    }
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(this);
    }

    public void setVisibility(int visibility) {
        if (rootView != null)
            rootView.setVisibility(visibility);
    }

    public void removeBottomPadding(){
        if (rootView != null){
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(),
                    rootView.getPaddingRight(), 0);
        }
    }

    public void setSuggestUp(boolean suggestUp) {
        this.suggestUp = suggestUp;
    }

    public void show() {
        // The enter animation plays only on the hidden-to-visible change; calling show while
        // visible just posts onShown again.
        if (suggestRoot.getVisibility() != View.VISIBLE) {
            if (suggestUp) {
                suggestRoot.startAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.anim_store_suggest_enter_up));
            } else {
                suggestRoot.startAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.anim_store_suggest_enter));
            }
            suggestRoot.setVisibility(View.VISIBLE);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                onShown();
            }
        });
    }

    private void onShown() {
        /* do nothing */
    }

    public boolean isSearchFocused() {
        return searchInput != null && searchInput.isFocused();
    }

    public void clearFocus() {
        if (searchInput != null) {
            // Tells the parent to drop its focus record before the field itself clears focus.
            searchInput.getParent().clearChildFocus(searchInput);
            searchInput.clearFocus();
        }
    }

    /**
     * Passes stable=true, so the panel is set to GONE rather than INVISIBLE; the soft keyboard is
     * hidden only when clearFocus is true.
     */
    public void closeSearch(boolean clearFocus) {
        clearFocus();
        hideSuggest(true);
        if(clearFocus) {
            InputMethodManager imm = (InputMethodManager)
                    searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    public void hideSuggest() {
        hideSuggest(false);
    }

    /**
     * stable picks GONE over INVISIBLE when invisibleWhenHidden is set. Clearing both queries lets
     * the same text fetch suggestions again after the panel closes.
     */
    public void hideSuggest(boolean stable) {
        if (suggestRoot.getVisibility() == View.VISIBLE) {
            if (suggestUp) {
                suggestRoot.startAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.anim_store_suggest_exit_up));
            } else {
                suggestRoot.startAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.anim_store_suggest_exit));
            }
            suggestRoot.setVisibility(invisibleWhenHidden && !stable ? View.INVISIBLE : View.GONE);
            pendingQuery = null;
            lastQuery = null;
        }
    }

    public void setContainerView(View containerView) {
        container = containerView;
    }

    public void setSuggestList(ListView listview) {
        suggestList = listview;
    }

    public void setTitleText(int strId) {
        if (titleView != null) {
            titleView.setText(strId);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    public void setHint(int strId) {
        if (searchInput != null) {
            searchInput.setHint(strId);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing */ }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { /* do nothing */ }

    @Override
    public void afterTextChanged(Editable s) {
        // Skips the echo of setText during a suggestion submit.
        if (ignoreTextChange) return;
        onQueryChanged(s.toString());
    }

    public void onQueryChanged(String query) {
        // Offline, null or empty input all fall to the else branch.
        if (query != null && query.length() > 0 && isNetworkAvailable()) {
            query = TextFormatter.normalizeKeyword(query);
            if (TextUtils.isEmpty(query))
                return;
            // Example: typing a trailing space that normalizes away leaves the query equal to
            // lastQuery, so no new fetch is scheduled.
            if (query.equals(lastQuery))
                return;

            pendingQuery = query;
            lastQuery = pendingQuery;
            // Removing the earlier callback first means only the last edit within 1.5 seconds
            // starts a fetch.
            handler.removeCallbacks(this);
            // 入力が止まってからサジェストを取得する
            handler.postDelayed(this, 1500L);
        } else {
            // This branch stores the raw text, which may be null, and cancels any fetch in flight.
            pendingQuery = query;
            lastQuery = pendingQuery;
            handler.removeCallbacks(this);
            cancelSuggestLoading();
            // An empty box shows recent searches; non-empty text while offline just hides the
            // panel.
            if (TextUtils.isEmpty(pendingQuery)) {
                loadRecentSuggestions();
            } else {
                hideSuggest();
            }
        }
    }

    private Cursor queryRecentSuggestions() {
        final Uri.Builder uriBuilder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("jp.alvono.android.store.search.suggestions").appendPath(
                        SearchManager.SUGGEST_URI_PATH_QUERY);
        // Asks the provider for at most six rows, matching the six suggestion slots.
        uriBuilder.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT,
                String.valueOf(6));
        final Uri uri = uriBuilder.build();
        return context.getContentResolver().query(uri, null, null, new String[] {
            ""
        }, null);
    }

    public void loadRecentSuggestions() {
        // A cached list is shown synchronously; otherwise the provider is read off the UI thread
        // and the cursor is handed to the main looper.
        if (recentList != null) {
            showSuggestions(recentList);
        } else {
            // Reset before the thread starts, so a cancelSuggestLoading that happens before the
            // result arrives makes showRecentSuggestions drop it.
            cancelled = false;
            new Thread() {
                @Override
                public void run() {
                    final Cursor c = queryRecentSuggestions();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showRecentSuggestions(c);
                        }
                    });
                }
            }.start();
        }
    }

    public void setSearchType(int type) {
        // Codes 1 to 5 map to a suggestion type and a search condition; any other code clears
        // both, so suggestions fall back to FREEWORD and no condition extra is sent.
        switch (type) {
            case 1:
                searchType = "FREEWORD";
                searchConditions = "FREE";
                break;

            case 2:
                searchType = "MUSIC";
                searchConditions = "MUSIC";
                break;

            case 3:
                searchType = "ALBUM";
                searchConditions = "ALBUM";
                break;

            case 4:
                searchType = "ARTIST";
                searchConditions = "ARTIST";
                break;

            case 5:
                searchType = "TIEUP";
                searchConditions = "TIEUP";
                break;

            default:
                searchType = null;
                searchConditions = null;
                break;
        }
    }

    @Override
    public void run() {
        // Runs on the main looper 1.5 seconds after the last qualifying edit, re-enabling delivery
        // of the response it requests.
        cancelled = false;
        if (!TextUtils.isEmpty(pendingQuery)) {
            suggestLoader.searchSuggest(pendingQuery,
                    TextUtils.isEmpty(searchType) ? "FREEWORD" : searchType);
        }
    }

    private void cancelSuggestLoading() {
        // Cancels requests in SearchController, any scheduled fetch, and any results already
        // posted, via the flag.
        suggestLoader.cancelAll();
        handler.removeCallbacks(this);
        cancelled = true;
    }

    private void showRecentSuggestions(Cursor cursor) {
        try {
            // A cancelled result still reaches the finally block, so the cursor is closed in every
            // case.
            if (cancelled)
                return;
            // The list object is kept and refilled, so the cache built here is what
            // loadRecentSuggestions reuses.
            if (recentList == null) {
                recentList = new ArrayList<String>();
            } else {
                recentList.clear();
            }
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // Rows past the sixth are skipped even if the provider ignores the limit.
                    if (cursor.getPosition() < 6) {
                        String suggest = cursor.getString(cursor
                                .getColumnIndex("suggest_text_1"));
                        recentList.add(suggest);
                    }
                } while (cursor.moveToNext());
                // With no rows the cached list stays empty and the panel is left as it was.
                showSuggestions(recentList);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    private void showSuggestions(List<String> suggests) {
        // An empty list hides every slot but does not hide the panel itself.
        if (suggests == null || suggests.isEmpty()) {
            for (TextView textView : suggestTexts) {
                textView.setVisibility(invisibleWhenHidden ? View.INVISIBLE : View.GONE);
            }
        } else {
            int size = suggests.size();
            // Example: 9 suggestions fill all six slots; 4 suggestions fill slots 0 to 3 and
            // hideSuggestRows hides 4 and 5.
            int count = size < 6 ? size
                    : 6;
            for (int i = 0; i < count; ++i) {
                TextView textView = suggestTexts[i];
                textView.setText(suggests.get(i));
                textView.setVisibility(View.VISIBLE);
            }
            hideSuggestRows(count);
            show();
        }
    }

    private void hideSuggestRows(int count) {
        // Example: count 3 shows slot 3 blank and hides slots 4 and 5; count 0 hides all six.
        for (int i = count; i < 6; i++) {
            final TextView textView = suggestTexts[i];
            // 件数が奇数のときは行を揃えるため空欄を1つ表示する
            if (i == count && count % 2 == 1) {
                textView.setText("");
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(invisibleWhenHidden ? View.INVISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onArtistsResponse(int totalCount, List<Artist2> artists, boolean hasMore) { /* do nothing */ }

    @Override
    public void onAlbumsResponse(int totalCount, List<Album2> albums, boolean hasMore) { /* do nothing */ }

    @Override
    public void onMusicsResponse(int totalCount, List<Music2> musics, boolean hasMore) { /* do nothing */ }

    @Override
    public void onDataResponse(final int musicTotalCount, int albumTotalCount, int artistTotalCount, final List<Music2> musics,
            final List<Album2> albums, final List<Artist2> artists) { /* do nothing */}

    @Override
    public void onSuggestResponse(int totalCount, final List<SuggestInfo> suggests) {
        // The callback is handled on the main looper so view and field access stays on the UI
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    Logger.logDebug("SearchBoxView", "mCanceledLoading");
                    return;
                }
                // Drops results that arrive after the box was cleared, which set pendingQuery to
                // empty.
                if (pendingQuery == null || pendingQuery.length() <= 0) {
                    return;
                }

                ArrayList<String> list = new ArrayList<String>();
                if (suggests != null) {
                    for (SuggestInfo item : suggests) {
                        // Null entries are skipped; the remaining keywords are shown in response
                        // order, up to six.
                        if(item != null) {
                            list.add(item.keyword);
                        }
                    }
                }
                showSuggestions(list);
            }
        });
    }

    @Override
    public void onFailed(ApiResult result, boolean interrupted) {
        // Any failed request closes the suggestion panel.
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideSuggest();
            }
        });
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // True only for an active network that reports itself connected; suggestion fetches are
        // skipped otherwise.
        return (netInfo != null && netInfo.isConnected());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                String query = null;
                Editable editable = searchInput.getText();
                if (editable != null) {
                    query = TextFormatter.normalizeKeyword(editable.toString());
                    // Same validation as the Enter key path: failing input shakes the box instead
                    // of searching.
                    if (!TextUtils.isEmpty(query) && !TextFormatter.containsInvalidChars(query)) {
                        submitSearch(query);
                        break;
                    }
                }
                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                searchInput.startAnimation(shake);
                break;

            case R.id.suggest_text_1:
            case R.id.suggest_text_2:
            case R.id.suggest_text_3:
            case R.id.suggest_text_4:
            case R.id.suggest_text_5:
            case R.id.suggest_text_6:
                // Stops any pending or in-flight fetch so its result cannot reopen the panel over
                // the search that follows.
                cancelSuggestLoading();

                final String text = ((TextView) v).getText().toString();
                // The guard is needed because submitSearch writes the tapped text back into the
                // box.
                ignoreTextChange = true;
                submitSearch(text);
                ignoreTextChange = false;
                break;

            default:
                /* do nothing */
                break;
        }
    }

    private void submitSearch(String text) {
        // Empty text is ignored entirely. For valid text the order is: lock focus, record the
        // query, show it in the box, close the panel, drop the cached recent list, then open
        // SearchActivity.
        if(!TextUtils.isEmpty(text)) {
            setFocusLocked(true);
            saveRecentQuery(text);
            searchInput.setText(text);
            hideSuggest();
            // Clearing the cache makes the next empty query re-read the provider and include the
            // query just saved.
            resetSuggestions();
            Intent intent = new Intent(context, SearchActivity.class);
            intent.putExtra(SearchManager.QUERY, text);
            // search_type is always sent as 0; the chosen search type only reaches SearchActivity
            // through search_conditions.
            intent.putExtra("search_type", 0);
            if(!TextUtils.isEmpty(searchConditions)) {
                intent.putExtra("search_conditions", searchConditions);
            }
            context.startActivity(intent);
            AnalyticsTracker.getInstance().trackScreen("Search_StoreTop");
        }
    }

    public void saveRecentQuery(String text) {
        recentSuggestions.saveRecentQuery(text, null);
    }

    /**
     * x and y must be in the same global coordinate space that getGlobalVisibleRect reports for
     * the root view.
     */
    public boolean isPointInside(float x, float y) {
        Rect rect = new Rect();
        rootView.getGlobalVisibleRect(rect);
        RectF rectF = new RectF(rect);
        return rectF.contains(x, y);
    }

    public void resetSuggestions() {
        recentList = null;
    }

    /**
     * Nothing shown here clears the lock after submitSearch sets it; the owner calls this with
     * false to restore refocus suggestions.
     */
    public void setFocusLocked(boolean focusLocked){
        this.focusLocked = focusLocked;
    }

    public boolean isFocusLocked() {
        return this.focusLocked;
    }
}
