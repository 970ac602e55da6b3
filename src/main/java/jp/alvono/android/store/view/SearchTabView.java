/*
 * Draws the search tab buttons and turns taps on them into search requests. The constructor
 * registers the view with the shared SearchState, then calls the overridable initView, which
 * inflates the header and binds the buttons. Once a keyword is present, a tap is tracked, logged
 * and broadcast as a tab change, so every registered view, this one included, updates its current
 * tab. The current tab, sort and type ids then go to the state's search listener. Count setters
 * write result counts into the tab labels, capped at 999+.
 */
package jp.alvono.android.store.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.fragment.StoreSearchFragment;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.widget.RcSearchView;

public class SearchTabView extends RelativeLayout implements View.OnClickListener, SearchState.ViewStateListener {
    protected LinearLayout tabLayout;
    protected Button allTab;
    protected ArrayList<Button> tabButtons = new ArrayList<Button>();
    protected Button musicTab;
    protected Button artistTab;
    protected Button albumTab;
    protected int currentTabId = R.id.search_tab_all;
    protected int currentTypeId = R.id.type_single_all;
    protected int currentSortId = R.id.sort_relevance;
    private static final int MAX_COUNT = 999;
    protected ArrayList<TextView> tabTextViews = new ArrayList<TextView>();
    protected ArrayList<TextView> typeTextViews = new ArrayList<TextView>();
    protected SearchState stateHolder;
    protected Context context;
    protected RcSearchView searchView;
    /**
     * Matches one line break, LF or CRLF; text before the first break is treated as a tab's name.
     */
    private String splitPattern = "\\r?\\n";
    /**
     * Screens up to this many pixels wide get the smaller tab text.
     */
    private int SIZE_SMALL = 480;

    public SearchTabView(Context context, SearchState stateListener, RcSearchView searchView) {
        super(context);
        this.stateHolder = stateListener;
        this.stateHolder.addListener(this);
        this.searchView = searchView;
        // initView is virtual, so a subclass override runs here, before that subclass's field
        // initializers. A field it sets must have no initializer, or the initializer would
        // overwrite it.
        initView(context);
    }

    public void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.include_store_search_header, this, true);
        bindHeaderViews(view);
    }

    private void bindHeaderViews(View view) {

        // list search tabs
        tabLayout = (LinearLayout) view.findViewById(R.id.search_tab_layout);
        allTab = (Button) view.findViewById(R.id.search_tab_all);
        musicTab = (Button) view.findViewById(R.id.search_tab_music);
        artistTab = (Button) view.findViewById(R.id.search_tab_artist);
        albumTab = (Button) view.findViewById(R.id.search_tab_album);

        // This list drives updateTabSelection, getSearchType and refreshTabTexts; a button left
        // out is never highlighted or read.
        tabButtons.add(allTab);
        tabButtons.add(musicTab);
        tabButtons.add(artistTab);
        tabButtons.add(albumTab);

        setTabListener(this);
        updateTabSelection(currentTabId);
        // Stores the starting all tab in the state without notifying listeners.
        stateHolder.setTabId(currentTabId);

        applyTabTextSize();
    }

    private void applyTabTextSize() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // Example: a 480-pixel-wide display gets the subnormal size applied in raw pixels, while a
        // 720-pixel one keeps the layout's size.
        if (width <= SIZE_SMALL) {
            allTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_subnormal));
            musicTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_subnormal));
            artistTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_subnormal));
            albumTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_subnormal));
        }
    }

    private void setTabListener(OnClickListener listener) {
        allTab.setOnClickListener(listener);
        musicTab.setOnClickListener(listener);
        artistTab.setOnClickListener(listener);
        albumTab.setOnClickListener(listener);
    }

    // select tab with current state
    public void selectTab(int tabId) {
        // The fragment's static maps are cleared on every call, even when the same tab is chosen
        // again.
        StoreSearchFragment.headerMap.clear();
        StoreSearchFragment.moreLabels.clear();
        if (currentTabId != tabId) { // if reselect same tab do nothing
            // The freeword tab never becomes current here, and it is not among the buttons.
            if (tabId != R.id.search_tab_freeword) {
                currentTabId = tabId;
                updateTabSelection(currentTabId);
                stateHolder.setTabId(currentTabId);
            }
        }
    }

    // select tab
    public void updateTabSelection(int tabId) {
        for (Button button : tabButtons) {
            // The selected tab is disabled so it can't be tapped again; all other tabs are
            // enabled.
            button.setSelected(button.getId() == tabId);
            button.setEnabled(button.getId() != tabId);
        }
    }

    @Override
    public void onTabChanged(int tabId) {
        selectTab(tabId);
    }

    @Override
    public void onTypeChanged(int typeId) {
        // Only records the type for the next search; no view is redrawn.
        currentTypeId = typeId;
    }

    @Override
    public void onVisibilityChanged(boolean animate, boolean isVisible) {
        setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (!isSearchReady()) {
            return;
        }
        // Each tab tap is tracked and logged under its own label before the broadcast. The tie-up
        // row sends value 1 instead of 0 and maps to the tie-up tab id, because its own id is not
        // a tab id.
        switch (view.getId()) {
            case R.id.search_tab_all:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch",
                        "item_click", "click_storesearch_tab", 0);
                Logger.logWarning("StoreSearch",
                        "click_storesearch_tab");
                stateHolder.notifyTabChanged(view.getId());
                break;
            case R.id.search_tab_music:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch",
                        "item_click", "click_storesearch_song_tab", 0);
                Logger.logWarning("StoreSearch",
                        "click_storesearch_song_tab");
                stateHolder.notifyTabChanged(view.getId());
                break;
            case R.id.search_tab_album:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch",
                        "item_click", "click_storesearch_album_tab", 0);
                Logger.logWarning("StoreSearch",
                        "click_storesearch_album_tab");
                stateHolder.notifyTabChanged(view.getId());
                break;
            case R.id.search_tab_artist:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch",
                        "item_click", "click_storesearch_artist_tab", 0);
                Logger.logWarning("StoreSearch",
                        "click_storesearch_artist_tab");
                stateHolder.notifyTabChanged(view.getId());
                break;
            case R.id.rl_search_result_tie_up:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch",
                        "item_click", "click_storesearch_tieup_tab", 1);
                Logger.logWarning("StoreSearch",
                        "click_storesearch_tieup_tab");
                stateHolder.notifyTabChanged(R.id.search_tab_tieup);
                break;
            default:
                break;
        }
        // Reached for any clicked id once a keyword is present, so subclass type clicks also
        // search. currentTabId already holds the new tab, since the broadcast above reached this
        // view through onTabChanged.
        if (stateHolder.getSearchListener() != null) {
            stateHolder.getSearchListener().onSearch(currentTabId, currentSortId, currentTypeId);
        }
    }

    public String getSearchType() {
        for (Button b : tabButtons) {
            if (b.isSelected()) {
                // Everything from the first line break on is dropped. The result is null when no
                // button is selected or none are bound.
                return b.getText().toString().split(splitPattern)[0];
            }
        }
        return null;
    }

    public boolean isSearchReady() {
        // a search needs a non-empty keyword
        if (searchView != null) {
            String keyword = searchView.getSearchText();
            // A null or empty keyword fails the first check; a keyword that TextFormatter.isBlank
            // judges blank fails the second.
            if (TextUtils.isEmpty(keyword) || TextFormatter.isBlank(keyword)) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public void setSearchView(RcSearchView searchView) {
        this.searchView = searchView;
    }

    private String formatCount(int count) {
        // Example: 1500 gives "999+" and 999 gives "999"; negative counts pass through unchanged.
        if (count > MAX_COUNT) {
            return (MAX_COUNT + "+");
        } else {
            return String.valueOf(count);
        }
    }

    public void setCountTabMusic(int musicCount) {
        // musicTab is bound only by the header initView, so the view must have inflated the header
        // before this is called.
        musicTab.setText(context.getString(R.string.search_tab_music, formatCount(musicCount)));
    }

    public void setCountTabAlbum(int albumCount) {
        albumTab.setText(context.getString(R.string.search_tab_album, formatCount(albumCount)));
    }

    public void setCountTabArtist(int artistCount) {
        artistTab.setText(context.getString(R.string.search_tab_artist, formatCount(artistCount)));
    }

    public Button getTabMusic() {
        return musicTab;
    }

    public Button getTabArtist() {
        return artistTab;
    }

    public Button getTabAlbum() {
        return albumTab;
    }

    public int getCurrentTabId() {
        return currentTabId;
    }

    public SearchState getStateListener() {
        return stateHolder;
    }

    public void refreshTabTexts() {
        for (Button button : tabButtons) {
            String text = button.getText().toString();
            // Uses the same pattern as getSearchType. A label without a line break is set back to
            // itself.
            String[] splitText = text.split(splitPattern);
            button.setText(splitText[0]);
        }
    }
}
