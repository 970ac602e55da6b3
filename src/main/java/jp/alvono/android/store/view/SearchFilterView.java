/*
 * Shows the search-type filter rows below the search tabs and keeps them in step with a shared
 * SearchState. It inflates the footer layout instead of the header one, because SearchTabView's
 * constructor calls the overridden initView. When the state broadcasts a tab change,
 * applyTabLayout shows the music, album or tie-up rows and resets the current type to that tab's
 * default. A type click is broadcast through the state first, so selectType updates the type
 * before the inherited onClick runs the search. Spinner selections only record a tab id; they do
 * not relay it.
 */
package jp.alvono.android.store.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.widget.RcSearchView;

public class SearchFilterView extends SearchTabView implements AdapterView.OnItemSelectedListener {
    private RelativeLayout tieUpResultLayout;
    private LinearLayout filterLayout;
    private LinearLayout musicTypeLayout;
    private LinearLayout tieUpTypeLayout;
    private LinearLayout albumTypeLayout;
    private TextView singleAllTab;
    private TextView hiResSingleTab;
    private TextView singleTab;
    private TextView videoTab;
    private TextView ringtoneTab;
    private TextView voiceTab;
    private TextView rbtTab;
    private TextView allAlbumTab;
    private TextView hiResAlbumTab;
    private TextView albumTab2;

    public SearchFilterView(Context context, SearchState stateListener, RcSearchView view) {
        super(context, stateListener, view);
    }

    @Override
    public void initView(Context context) {
        // This runs from the superclass constructor, so context is set here rather than in this
        // class's constructor. The header layout is never inflated for this view, so the inherited
        // tab button fields stay null and tabButtons stays empty.
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Lets this view take focus before any of its footer children.
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // With attachToRoot true, the footer's children are added to this view, and the returned
        // view is this layout itself.
        View view = inflater.inflate(R.layout.include_store_search_footer, this, true);
        bindFooterViews(view);
    }

    private void bindFooterViews(View view) {
        // search filter view
        filterLayout = (LinearLayout) view.findViewById(R.id.search_filter_layout);
        musicTypeLayout = (LinearLayout) view.findViewById(R.id.type_music_layout);
        tieUpTypeLayout = (LinearLayout) view.findViewById(R.id.search_tie_up_layout);

        // single filter title
        singleAllTab = (TextView) view.findViewById(R.id.type_single_all);
        hiResSingleTab = (TextView) view.findViewById(R.id.type_hi_rest_single);
        singleTab = (TextView) view.findViewById(R.id.type_single);
        videoTab = (TextView) view.findViewById(R.id.type_video);
        ringtoneTab = (TextView) view.findViewById(R.id.type_ringtone);
        voiceTab = (TextView) view.findViewById(R.id.type_voice);
        rbtTab = (TextView) view.findViewById(R.id.type_rbt);

        // album filter title
        albumTypeLayout = (LinearLayout) view.findViewById(R.id.type_album_layout);
        allAlbumTab = (TextView) view.findViewById(R.id.type_all_album);
        hiResAlbumTab = (TextView) view.findViewById(R.id.type_hi_rest_album);
        albumTab2 = (TextView) view.findViewById(R.id.type_album);

        // result of tieUp tab
        tieUpResultLayout = (RelativeLayout) view.findViewById(R.id.rl_search_result_tie_up);

        // listener of filter tabs
        setFilterTabListener(this);

        // type views whose selected state is toggled
        typeTextViews.add(singleAllTab);
        typeTextViews.add(hiResSingleTab);
        typeTextViews.add(singleTab);
        typeTextViews.add(videoTab);
        typeTextViews.add(ringtoneTab);
        typeTextViews.add(voiceTab);
        typeTextViews.add(rbtTab);

        // Album types share the list with music types, so updateTypeSelection updates every type
        // view in both rows, hidden ones included.
        typeTextViews.add(allAlbumTab);
        typeTextViews.add(hiResAlbumTab);
        typeTextViews.add(albumTab2);

        // Runs with the inherited default, the all tab. At first the filter row is hidden, the
        // tie-up row is shown, and the state's type is set to single-all.
        applyTabLayout(currentTabId);
    }

    /**
     * Marks the matching view selected and disables it, so the current type can't be clicked
     * again. Every other type view is unselected and enabled. An id that matches no view leaves
     * all of them enabled.
     */
    public void updateTypeSelection(int typeId) {
        for (TextView textView : typeTextViews) {
            textView.setSelected(textView.getId() == typeId);
            textView.setEnabled(textView.getId() != typeId);
        }
    }

    /**
     * An unchanged type is ignored, so a repeated notification neither redraws the views nor
     * rewrites the state.
     */
    private void selectType(int typeId) {
        if (this.currentTypeId != typeId) {
            this.currentTypeId = typeId;
            updateTypeSelection(this.currentTypeId);
            stateHolder.setTypeId(this.currentTypeId);
        }
    }

    /**
     * Sets which filter rows are visible for a tab and resets the current type to that tab's
     * default: all-album for the album tab, single-all for music and tie-up. The all, artist and
     * other tabs keep the current type. Example: switching from music with video selected to
     * artist hides the filter row, and video stays the type.
     */
    public void applyTabLayout(int tabId) {
        switch (tabId) {
            case R.id.search_tab_all:
                filterLayout.setVisibility(View.GONE);
                tieUpTypeLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.search_tab_album:
                currentTypeId = R.id.type_all_album;
                filterLayout.setVisibility(View.VISIBLE);
                albumTypeLayout.setVisibility(View.VISIBLE);
                musicTypeLayout.setVisibility(View.GONE);
                tieUpTypeLayout.setVisibility(View.GONE);
                break;
            case R.id.search_tab_tieup:
            // The tie-up tab uses the music type row.
            case R.id.search_tab_music:
                currentTypeId = R.id.type_single_all;
                filterLayout.setVisibility(View.VISIBLE);
                musicTypeLayout.setVisibility(View.VISIBLE);
                albumTypeLayout.setVisibility(View.GONE);
                tieUpTypeLayout.setVisibility(View.GONE);
                break;
            case R.id.search_tab_artist:
                filterLayout.setVisibility(View.GONE);
                tieUpTypeLayout.setVisibility(View.GONE);
                break;
            default:
                filterLayout.setVisibility(View.GONE);
                break;
        }
        // Runs for every tab, so the state's typeId always matches the highlighted type view, even
        // when the tab kept its type.
        updateTypeSelection(currentTypeId);
        stateHolder.setTypeId(currentTypeId);
    }

    public void setFilterTabListener(OnClickListener listener) {
        singleAllTab.setOnClickListener(listener);
        hiResSingleTab.setOnClickListener(listener);
        singleTab.setOnClickListener(listener);
        videoTab.setOnClickListener(listener);
        ringtoneTab.setOnClickListener(listener);
        voiceTab.setOnClickListener(listener);
        rbtTab.setOnClickListener(listener);
        allAlbumTab.setOnClickListener(listener);
        hiResAlbumTab.setOnClickListener(listener);
        albumTab2.setOnClickListener(listener);
        // The tie-up result row shares this listener; the inherited onClick turns its click into a
        // tie-up tab change.
        tieUpResultLayout.setOnClickListener(listener);
    }

    @Override
    public void onClick(View view) {
        if (isSearchReady()) { // only when a keyword has been entered
            switch (view.getId()) {
                case R.id.type_single_all:
                case R.id.type_hi_rest_single:
                case R.id.type_single:
                case R.id.type_video:
                case R.id.type_ringtone:
                case R.id.type_voice:
                case R.id.type_rbt:
                case R.id.type_all_album:
                case R.id.type_hi_rest_album:
                case R.id.type_album:
                    // This is broadcast before the inherited onClick. Every listener, this view
                    // included (through selectType), then holds the new type when the search
                    // listener is called.
                    stateHolder.notifyTypeChanged(view.getId());
                    break;
                default:
                    break;
            }
            // Runs for every click once a keyword is present, including the tie-up row and ids not
            // matched above. It ends by calling the search listener.
            super.onClick(view);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Maps the spinner position to a tab id: 0 freeword, 1 music, 2 artist, 3 album, 4 tie-up.
        // Other positions leave the tab unchanged. Only the field is set, so neither the filter
        // rows nor the state change here.
        switch (position) {
            case 0:
                super.currentTabId = R.id.search_tab_freeword;
                break;
            case 1:
                super.currentTabId = R.id.search_tab_music;
                break;
            case 2:
                super.currentTabId = R.id.search_tab_artist;
                break;
            case 3:
                super.currentTabId = R.id.search_tab_album;
                break;
            case 4:
                super.currentTabId = R.id.search_tab_tieup;
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onVisibilityChanged(boolean animate, boolean isVisible) {
        setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onTabChanged(int tabId) {
        // Replaces the inherited tab handling: an unchanged tab or the freeword tab is ignored,
        // and any other tab rebuilds the filter rows. Unlike selectTab, this does not clear the
        // fragment's header maps or set tabId in the state.
        if (currentTabId != tabId) {
            if (tabId != R.id.search_tab_freeword) {
                currentTabId = tabId;
                applyTabLayout(currentTabId);
            }
        }
    }

    @Override
    public void onTypeChanged(int typeId) {
        selectType(typeId);
    }

}
