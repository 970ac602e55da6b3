/*
 * Holds the search screen's shared tab, type and sort ids and relays changes to registered view
 * listeners. Views register through addListener. Each notify method calls every listener in
 * registration order, and a listener added twice is called twice. applySearchParams turns string
 * parameters into a tab and a type and broadcasts both, tab first. getTypeParam and getSortParam
 * turn the stored ids back into request strings and return null for any id they don't list.
 */
package jp.alvono.android.store.view;

import java.util.Vector;

import jp.alvono.android.store.R;

public class SearchState {
    private Vector<ViewStateListener> listeners = new Vector<ViewStateListener>();
    public interface ViewStateListener {
        void onVisibilityChanged(boolean animate, boolean isVisible);

        void onTabChanged(int tabId);

        void onTypeChanged(int typeId);
    }
    /**
     * Starting ids. Views overwrite tabId and typeId through setTabId and setTypeId when they bind
     * and when the selection changes.
     */
    public int tabId = R.id.search_tab_music;
    public int typeId = R.id.type_hi_rest_single;
    public int sortId = R.id.sort_relevance;
    /**
     * Only applySearchParams sets this: to the matched tab, or to the all tab when nothing
     * matches.
     */
    public int searchTabId = R.id.search_tab_freeword;
    public SearchListener searchListener;
    // search
    public interface SearchListener {
        // runs a search with the given tab, sort and type
        void onSearch(int tabId, int sortId, int typeId);
    }
    // empty or not
    public boolean isEmpty() {
        // Returns a constant false whatever the state holds.
        return false;
    }
    // searching now
    public boolean isSearching() {
        return false;
    }

    // set the search listener
    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    // get the search listener
    public SearchListener getSearchListener() {
        return searchListener;
    }

    public void addListener(ViewStateListener listener) {
        listeners.add(listener);
    }

    public void notifyTabChanged(int tabId) {
        for (ViewStateListener listener : listeners) {
            listener.onTabChanged(tabId);
        }
    }

    public void notifyTypeChanged(int typeId) {
        for (ViewStateListener listener : listeners) {
            listener.onTypeChanged(typeId);
        }
    }

    public void notifyVisibilityChanged(boolean animate, boolean isVisible) {
        for (ViewStateListener listener : listeners) {
            listener.onVisibilityChanged(animate, isVisible);
        }
    }

    // does nothing
    public void setKeyword(String keyword) {
    }
    //set search parameters
    public void applySearchParams(String searchType, String orderBy, String type) {
        // The starting tie-up value is always replaced below. Example: "ARTIST" gives the artist
        // tab for both ids, while null or "SONG" gives the all tab.
        int returnTabId = R.id.search_tab_tieup;
        searchTabId = R.id.search_tab_all;
        if (searchType != null) {
            if (searchType.equals("ALBUM")) {
                returnTabId = R.id.search_tab_album;
                searchTabId = R.id.search_tab_album;
            } else if (searchType.equals("ARTIST")) {
                returnTabId = R.id.search_tab_artist;
                searchTabId = R.id.search_tab_artist;
            } else if (searchType.equals("TIEUP")) {
                returnTabId = R.id.search_tab_tieup;
                searchTabId = R.id.search_tab_tieup;
            } else if (searchType.equals("FREE")) {
                returnTabId = R.id.search_tab_freeword;
                searchTabId = R.id.search_tab_freeword;
            } else {
                returnTabId = R.id.search_tab_all;
            }
        } else {
            // default value
            returnTabId = R.id.search_tab_all;
        }
        // select search type
        notifyTabChanged(returnTabId);
        // The tab is broadcast before the type because the filter view's tab handling resets its
        // type to the tab default. Sending the type second keeps the requested one.
        int musicTypeId = R.id.type_single_all;
        // Album type strings are matched only on the album tab; on any other tab they fall back to
        // single-all. Example: ALBUM with HIRES_ALBUM gives the hi-res album type, but TIEUP with
        // HIRES_ALBUM gives single-all.
        if (returnTabId == R.id.search_tab_album) {
            musicTypeId = R.id.type_all_album;
            if (type != null) {
                if (type.equals("ALBUM")) {
                    musicTypeId = R.id.type_album;
                } else if (type.equals("HIRES_ALBUM")) {
                    musicTypeId = R.id.type_hi_rest_album;
                }
            }
        } else {
            if (type != null) {
                if (type.equals("SINGLE")) {
                    musicTypeId = R.id.type_single;
                } else if (type.equals("VIDEO")) {
                    musicTypeId = R.id.type_video;
                } else if (type.equals("RINGTONE")) {
                    musicTypeId = R.id.type_ringtone;
                } else if (type.equals("VOICE")) {
                    musicTypeId = R.id.type_voice;
                } else if (type.equals("RBT")) {
                    musicTypeId = R.id.type_rbt;
                } else if (type.equals("HIRES_SINGLE")) {
                    musicTypeId = R.id.type_hi_rest_single;
                }
            }
        }
        // The default type is announced too: the tab change above resets the type only for a
        // new album, music or tie-up tab, not for the all or artist tab or the tab already shown.
        // select search type
        notifyTypeChanged(musicTypeId);
    }
    // params for search type
    public String getTypeParam() {
        // The single-all and all-album ids are not listed, so they, like any unknown id, return
        // null.
        switch (typeId) {
            case R.id.type_single:
                return "SINGLE";
            case R.id.type_ringtone:
                return "RINGTONE";
            case R.id.type_video:
                return "VIDEO";
            case R.id.type_voice:
                return "VOICE";
            case R.id.type_rbt:
                return "RBT";
            case R.id.type_hi_rest_single:
                return "HIRES_SINGLE";
            case R.id.type_hi_rest_album:
                return "HIRES_ALBUM";
            case R.id.type_album:
                return "ALBUM";
        }
        return null;
    }

    // params for sort type
    public String getSortParam() {
        // Relevance, the starting sortId, returns null, as does any other unlisted id.
        switch (sortId) {
            case R.id.sort_seller:
                return "seller";
            case R.id.sort_new_release:
                return "newRelease";
        }
        return null;
    }

    /**
     * Only stores the id; listeners are not notified.
     */
    public void setTabId(int currentTabId) {
        tabId = currentTabId;
    }

    /**
     * The filter view calls this each time it changes or reapplies its type. No listener is
     * notified.
     */
    public void setTypeId(int currentTypeId) {
        typeId = currentTypeId;
    }
}
