/*
 * Shows an artist's albums as a paged list that can be sorted and filtered by tab, with share
 * buttons and navigation links in the footer. A tab or sort change resets offset and calls
 * loadAlbums, which sends a 25-item ArtistParentAlbumsRequest on a background thread. onResponse
 * flattens the returned parent albums. For a logged-in user with a stored auth token it then sends
 * a RecommendDiscountRequest, and the AlbumListResponse4 reply swaps in discounted entries before
 * showAlbums fills the adapter. The steps share the albums page, offset, totalCount, cmaAlbumIds
 * and hiresAvailable. The footer's ShareHolder posts the artist page to Twitter, Facebook or LINE,
 * building the link and image off the UI thread.
 */
package jp.alvono.android.store.artist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistParentAlbumsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RecommendDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse4;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.ParentAlbum2;
import jp.alvono.android.store.conn.core.RequestHelper.RequestListener;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.dialog.ProgressDialogFragment;
import jp.alvono.android.store.fragment.SnsFeedArtistFragment;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.sns.SnsPreference;
import jp.alvono.android.store.sns.SnsShareHelper;
import jp.alvono.android.store.sns.TwitterActivity;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

public class StoreArtistAlbumFragment extends StoreArtistChildFragment
implements AdapterView.OnItemClickListener, RequestListener {

    /**
     * onDestroy removes this key from the default shared preferences.
     */
    private static final String PREFS_KEY_HIRES_ALBUM_EXISTS = "artist_check_hires_album";

    /**
     * Held per instance of this fragment. It is reset to false only
     * when a fresh adapter is built, and set to true only by an album response received while the
     * "all" tab is selected.
     */
    private boolean hiresAvailable = false;

    /**
     * The inflated root layout is itself the ListView. The header and footer are added to it as
     * non-selectable views.
     */
    private ListView listView;
    private View sortNewView;
    private View sortSellerView;
    private View sortNameView;
    /**
     * Share buttons in the footer, set in addFooter. onRequestStart and the offline dialog's
     * reload both go through it, and onRequestStart checks it for null before use.
     */
    private ShareHolder footerHolder;
    /**
     * Current sort and tab ids, defaulting to newest-first and the all tab. They are fields, so
     * they outlive the view and onActivityCreated can restore the selection on a new header.
     */
    private int sortId = R.id.sort_new;
    private int tabId = R.id.all_album_tab;
    /**
     * Each sort or tab view found in the header and footer. A tab id can appear twice, once per
     * tab row, so selection changes loop over every entry rather than looking one up.
     */
    private ArrayList<View> sortViews = new ArrayList<View>();
    private ArrayList<View> tabViews = new ArrayList<View>();
    /**
     * Kept when the view is recreated. When it is non-null, onActivityCreated reattaches it
     * instead of loading again.
     */
    private ArtistAlbumAdapter adapter;
    /**
     * Holds one fetched page from the album response until showAlbums, including the wait for a
     * discount reply. showAlbums sets it back to null.
     */
    private List<Album2> albums = null;
    /**
     * Start index of the next page to request. showAlbums adds each page's size, and tab or sort
     * changes reset it to 0 so the next page replaces the list instead of extending it.
     */
    private int offset;
    /**
     * Total reported by the last album response. showAlbums compares it with the adapter's album
     * count to decide whether more pages remain.
     */
    private int totalCount;
    /**
     * View id of the last share button clicked, replayed when the user picks reload in the offline
     * dialog.
     */
    private int pendingShareTarget = 0;
    /**
     * Time of the last accepted Facebook share, used to ignore repeated clicks within five
     * seconds.
     */
    private long lastFacebookShareTime = 0L;
    /**
     * Ids of albums replaced by their discounted entries in the latest discount reply. onItemClick
     * uses it to pass the album object itself to the track screen.
     */
    private ArrayList<String> cmaAlbumIds = new ArrayList<String>();
    /**
     * Cleared by a read-more tap so appending a page does not jump to the top. showAlbums sets it
     * again afterwards.
     */
    private boolean scrollOnReload = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_artist_contents, null);

        listView = (ListView) rootView;

        // These lists are fields that outlive the view, so entries from a previous view are
        // dropped before the new header and footer register theirs.
        if (tabViews.size() > 0) {
            tabViews.clear();
        }

        if (sortViews.size() > 0) {
            sortViews.clear();
        }

        // Header and footer are attached here, before onActivityCreated sets the adapter on this
        // ListView.
        addSortHeader(inflater);

        addFooter(inflater);

        // Counted each time the view is created, including recreation from the back stack.
        AnalyticsTracker.getInstance().trackEvent("SNS", "view", "view_StoreArtistAlbum_sns", 0);
        Logger.logDebug("SNS-view", "view_StoreArtistAlbum_sns");

        return rootView;
    }

    /**
     * Builds the header with a tab row and three sort buttons. Newest is marked selected here
     * whatever sortId holds; updateSortSelection corrects this when an existing adapter is
     * reattached.
     */
    private void addSortHeader(LayoutInflater inflater) {

        View headerView = inflater.inflate(R.layout.include_store_artist_album_header, null);

        setupTabs(headerView);

        sortNewView = headerView.findViewById(R.id.sort_new);
        sortNewView.setEnabled(true);
        sortNewView.setSelected(true);
        sortNewView.setOnClickListener(this);

        sortSellerView = headerView.findViewById(R.id.sort_seller);
        sortSellerView.setEnabled(true);
        sortSellerView.setOnClickListener(this);

        sortNameView = headerView.findViewById(R.id.sort_name);
        sortNameView.setEnabled(true);
        sortNameView.setOnClickListener(this);

        sortViews.add(sortNewView);
        sortViews.add(sortSellerView);
        sortViews.add(sortNameView);

        // Added as not selectable, so taps on the header do not reach onItemClick.
        listView.addHeaderView(headerView, null, false);
    }

    /**
     * Builds the footer: an optional second tab row, the artist name, share buttons, a shopping
     * link and a link back to the artist page. The music tab row and the product containers are
     * hidden.
     */
    private void addFooter(LayoutInflater inflater) {

        View footerView = inflater.inflate(R.layout.include_store_artist_pickup_footer, null);
        LinearLayout tabFooterLayout = (LinearLayout) footerView.findViewById(R.id.album_tab_footer_layout);
        // The tab row may be absent from this layout. When present, its tabs join tabViews beside
        // the header's, so selecting a tab in either row updates both.
        if (tabFooterLayout != null) {
            tabFooterLayout.setVisibility(View.VISIBLE);
            setupTabs(footerView);
        }

        TextView artistNameView = (TextView) footerView.findViewById(R.id.artist_footer_products);
        artistNameView.setText(getArtistName());

        ShareHolder container = new ShareHolder(footerView.findViewById(R.id.store_expand_group_sns));
        footerHolder = container;

        setupFooterLinks(footerView);

        footerView.findViewById(R.id.music_tab_footer_layout).setVisibility(View.GONE);
        footerView.findViewById(R.id.artist_pickup_back_artist_page_link).setVisibility(View.VISIBLE);
        footerView.findViewById(R.id.artist_pickup_back_artist_page_link_divider).setVisibility(View.VISIBLE);

        footerView.findViewById(R.id.artist_footer_shopping).setOnClickListener(this);
        TextView artistNameShopping = (TextView) footerView.findViewById(R.id.artist_footer_shopping_artist_name);
        // The shopping note is the string resource formatted with the artist name.
        String note = artistActivity.getString(R.string.artist_footer_shopping_artist_name, getArtistName());
        artistNameShopping.setText(note);

        footerView.findViewById(R.id.artist_footer_container).setVisibility(View.GONE);
        footerView.findViewById(R.id.artist_footer_products_suffix_layout).setVisibility(View.GONE);

        setupRecommendFooter(footerView);

        listView.addFooterView(footerView, null, false);
    }

    /**
     * Registers only the tabs that exist under the given parent. The all tab is marked selected,
     * which matches the default tabId on first creation.
     */
    private void setupTabs(View parent) {
        View allTab = parent.findViewById(R.id.all_album_tab);
        if (allTab != null) {
            allTab.setSelected(true);
            allTab.setOnClickListener(this);
            tabViews.add(allTab);
        }

        View hiresTab = parent.findViewById(R.id.hires_album_tab);
        if (hiresTab != null) {
            hiresTab.setOnClickListener(this);
            tabViews.add(hiresTab);
        }

        View albumTab = parent.findViewById(R.id.album_tab);
        if (albumTab != null) {
            albumTab.setOnClickListener(this);
            tabViews.add(albumTab);
        }
    }

    /**
     * Does nothing without an artist. With a surviving adapter it reattaches the adapter to the
     * new ListView and restores sort, tab and hi-res tab states without a request. Otherwise it
     * builds a fresh adapter and loads the first page. loadRecommend runs in both cases.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (artist != null) {
            if (adapter != null) {
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);

                updateSortSelection();
                updateTabSelection();

                updateHiresTabState();

                hideLoading();
            } else {
                // Reset hires availability (will be set when we get results)
                hiresAvailable = false;

                offset = 0;

                adapter = new ArtistAlbumAdapter(artistActivity, artist, this);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);

                Bundle b = getArguments();
                // A "sort" argument that differs from the current sort goes through selectSort,
                // which loads by itself. An equal one would make selectSort do nothing, so
                // loadAlbums is called directly. For example, sort_name on first creation sets
                // sortId and loads sorted by name; either path starts exactly one load.
                if (b != null && b.containsKey("sort")) {
                    int sortId = b.getInt("sort", R.id.sort_new);
                    if (sortId != this.sortId) {
                        selectSort(sortId);
                    } else {
                        loadAlbums();
                    }
                } else {
                    loadAlbums();
                }
            }

            loadRecommend();
        }
    }

    /**
     * Receives clicks from the header, the footer and the adapter rows, since the adapter is built
     * with this fragment. The purchase and jacket views carry their Album2 in the view tag, and
     * other tags are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.layout_purchase_group:
            Object tag = v.getTag();
            if (tag instanceof Album2) {
                Album2 album = (Album2) tag;
                purchaseAlbum(album);
            }
            break;

        case R.id.layout_cma_jacket_image:
            Object cmaTag = v.getTag();
            if (cmaTag instanceof Album2) {
                Album2 album = (Album2) cmaTag;
                // The tagged album is given this fragment's artist before it is opened.
                album.artist = artist;
                openAlbum(album);
            }
            break;

        case R.id.all_album_tab:
        case R.id.hires_album_tab:
        case R.id.album_tab:
            selectTab(id);
            break;

        case R.id.sort_new:
            selectSort(id);
            AnalyticsTracker.getInstance().trackEvent(
                    "StoreArtist", "item_click", "click_storeartistalbum_order_new", 0);
            break;

        case R.id.sort_seller:
            selectSort(id);
            break;

        case R.id.sort_name:
            selectSort(id);
            AnalyticsTracker.getInstance().trackEvent(
                    "StoreArtist", "item_click", "click_storeartistalbum_order_50", 0);
            break;

        case R.id.artist_footer_single: {
            if (artistActivity.getArtistFragment() != null) {
                artistActivity.getArtistFragment().showMusic(R.id.type_single, getArtistName());
            }
            break;
        }

        case R.id.artist_footer_album:
            selectSort(sortId);
            break;

        case R.id.artist_footer_video: {
            if (artistActivity.getArtistFragment() != null) {
                artistActivity.getArtistFragment().showMusic(R.id.type_video, getArtistName());
            }
            break;
        }

        case R.id.artist_footer_ringtone: {
            if (artistActivity.getArtistFragment() != null) {
                artistActivity.getArtistFragment().showMusic(R.id.type_ringtone, getArtistName());
            }
            break;
        }

        case R.id.artist_footer_voice: {
            if (artistActivity.getArtistFragment() != null) {
                artistActivity.getArtistFragment().showMusic(R.id.type_voice, getArtistName());
            }
            break;
        }

        case R.id.artist_footer_call: {
            if (artistActivity.getArtistFragment() != null) {
                artistActivity.getArtistFragment().showMusic(R.id.type_rbt, getArtistName());
            }
            break;
        }

        case R.id.artist_footer_shopping:
            openArtistUrl();
            break;

        case R.id.artist_pickup_music_link: {
            if (artistActivity.getArtistFragment() != null) {
                // Switches the parent fragment to all music types sorted newest-first.
                artistActivity.getArtistFragment().showMusicWithSort(R.id.type_all, R.id.sort_new, getArtistName());
                AnalyticsTracker.getInstance().trackEvent(
                        "artist_next", "item_click", "click_artistalbum_next_songlist", 0);
                Logger.logDebug("artist_next-item_click", "click_artistalbum_next_songlist");
            }
            break;
        }
        case R.id.artist_pickup_album_link:
            // scrollToTop moves the list only while scrollOnReload is true.
            selectSort(sortId);
            scrollToTop();

            AnalyticsTracker.getInstance().trackEvent(
                    "artist_next", "item_click", "click_artistalbum_next_albumlist", 0);
            Logger.logDebug("artist_next-item_click", "click_artistalbum_next_albumlist");
            break;

        case R.id.artist_pickup_listen_unlimited_link:
            // The view tag holds the string passed to the URL builder.
            String url = ExternalUrls.getListenUnlimitedUrl(artistActivity, (String)v.getTag());
            artistActivity.openBrowser(url);

            AnalyticsTracker.getInstance().trackEvent(
                    "artist_next", "item_click", "click_artistalbum_next_recmusic", 0);
            Logger.logDebug("artist_next-item_click", "click_artistalbum_next_recmusic");
            break;

        case R.id.artist_pickup_back_artist_page_link: {
            if (artistActivity.getArtistFragment() != null) {
                artistActivity.getArtistFragment().showPickup();

                AnalyticsTracker.getInstance().trackEvent(
                        "artist_next", "item_click", "click_artistalbum_next_return", 0);
                Logger.logDebug("artist_next-item_click", "click_artistalbum_next_return");
            }
        }
            break;
        }
    }

    /**
     * Does nothing when the tab is already current. Otherwise it stores the id, updates selection
     * on enabled tabs only, resets offset and reloads from the first page. A disabled hi-res tab
     * keeps whatever selected state it had.
     */
    private void selectTab(int id) {
        if (tabId != id) {
            tabId = id;

            for (View tab : tabViews) {
                if (tab.isEnabled()) {
                    tab.setSelected(tab.getId() == id);
                }
            }
            offset = 0;
            loadAlbums();
        }
    }

    /**
     * Same pattern as selectTab. Calling it with the current sort id starts no load and changes
     * nothing.
     */
    private void selectSort(int id) {
        if (sortId != id) {
            sortId = id;

            for (View sort : sortViews) {
                if (sort.isEnabled()) {
                    sort.setSelected(sort.getId() == id);
                }
            }
            offset = 0;
            loadAlbums();
        }
    }

    private void updateTabSelection() {
        for (View tab : tabViews) {
            if (tab.isEnabled()) {
                tab.setSelected(tab.getId() == tabId);
            }
        }
    }

    private void updateSortSelection() {
        for (View sort : sortViews) {
            if (sort.isEnabled()) {
                sort.setSelected(sort.getId() == sortId);
            }
        }
    }

    /**
     * Enables and makes clickable every hi-res tab copy only when hiresAvailable is true, and
     * disables them otherwise. Disabled tabs are then skipped by the selection loops.
     */
    private void updateHiresTabState() {
        if (hiresAvailable) {
            for (View tab : tabViews) {
                if (tab.getId() == R.id.hires_album_tab) {
                    tab.setClickable(true);
                    tab.setEnabled(true);
                }
            }
        } else {
            for (View tab : tabViews) {
                if (tab.getId() == R.id.hires_album_tab) {
                    tab.setClickable(false);
                    tab.setEnabled(false);
                }
            }
        }
    }

    /**
     * Shows loading and requests 25 albums from offset on a new thread; the reply arrives in
     * onResponse. Only sort_name maps to a sort value, so newest and seller both send null. The
     * all tab sends a null type.
     */
    public void loadAlbums() {
        showLoading();

        String sort = null;
        switch (sortId) {
        case R.id.sort_name:
            sort = "name";
            break;
        }

        String type = null;
        switch (tabId) {
        case R.id.hires_album_tab:
            type = "HIRES_ALBUM";
            break;
        case R.id.album_tab:
            type = "ALBUM";
            break;
        }

        // With no artist, the request carries a null id.
        String artistId = (artist != null ? artist.id : null);
        final ArtistParentAlbumsRequest request =
                new ArtistParentAlbumsRequest(artistActivity, artistId, sort, offset, 25);
        request.setType(type);
        new Thread() {
            @Override
            public void run() {
                // apiClient is read on the background thread, and the request is not sent when it
                // is null.
                if (apiClient != null) {
                    apiClient.execute(request, StoreArtistAlbumFragment.this);
                }
            }
        }.start();
    }

    /**
     * Dispatches on the result type. Work for album, discount and ApiError results is posted to
     * handler; a FailureResponse calls notifyActivity directly. hideLoading runs at the end of
     * every call, before the posted work has necessarily run, including when that work goes on to
     * start a discount request.
     */
    @Override
    public void onResponse(HttpRequest request, ApiResult result) {
        if (result instanceof AlbumListResponse2) {
            final AlbumListResponse2 albumResponse = (AlbumListResponse2) result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // albums collects each parent's display list, which is this page. allAlbums
                    // collects each parent's full list and is used only to detect hi-res albums.
                    totalCount = albumResponse.getCount();
                    albums = new ArrayList<Album2>();

                    boolean isRequestCMA = false;
                    List<Album2> allAlbums = new ArrayList<Album2>();
                    List<ParentAlbum2> parentAlbumList = albumResponse.getParentAlbums();

                    if (parentAlbumList != null && parentAlbumList.size() > 0) {
                        for (ParentAlbum2 album : albumResponse.getParentAlbums()) {
                            if (album.getAlbumList() != null) {
                                albums.addAll(album.getAlbumList());
                            }

                            if (album.getAllAlbumList() != null) {
                                allAlbums.addAll(album.getAllAlbumList());
                            }
                        }

                        // An empty page skips id collection, hi-res detection and the discount
                        // request, and goes straight to showAlbums.
                        if (albums != null && albums.size() > 0) {
                            ArrayList<String> albumIds = new ArrayList<String>();

                            for (Album2 album : albums) {
                                if (!TextUtils.isEmpty(album.id)) {
                                    albumIds.add(album.id);
                                }
                            }

                            // Runs only on the all tab. Once set, the flag stays true while the
                            // user switches to other tabs, until a new adapter resets it.
                            for (Album2 album : allAlbums) {
                                if (tabId == R.id.all_album_tab && "HIRES_ALBUM".equals(album.type)) {
                                    hiresAvailable = true;
                                    break;
                                }
                            }

                            // With a login and a non-empty stored token, asks for discount data on
                            // this page's ids with the same offset and page size. offset still
                            // points at this page because showAlbums has not advanced it yet.
                            if (LoginHelper.isLoggedIn(artistActivity)) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(artistActivity);
                                String authToken = prefs.getString("key_recocoku_member_auth_token", null);

                                if (!TextUtils.isEmpty(authToken) && albumIds.size() != 0) {
                                    RecommendDiscountRequest request =
                                            new RecommendDiscountRequest(artistActivity, authToken, "ALBUM", albumIds, offset, 25);
                                    request.setEp(true);

                                    if (apiClient != null) {
                                        apiClient.execute(request, StoreArtistAlbumFragment.this);
                                        // Once the discount request is sent, display waits for its
                                        // AlbumListResponse4 reply instead of showing the page
                                        // now.
                                        isRequestCMA = true;
                                    }
                                }
                            }
                        }
                    }

                    if (!isRequestCMA) {
                        showAlbums();
                    }

                    // Runs after every album page, so the hi-res tab follows the flag even while
                    // the discount reply is pending.
                    updateHiresTabState();
                }
            });
        } else if (result instanceof AlbumListResponse4) {
            final AlbumListResponse4 response = (AlbumListResponse4) result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A discount reply that arrives after the page was shown finds albums null and
                    // is dropped.
                    if (albums == null) {
                        return;
                    }
                    // Rebuilt on each discount reply, so it holds only the ids swapped in the
                    // latest reply.
                    cmaAlbumIds = new ArrayList<String>();

                    List<Album2> albumsCMA = response.getAlbums();
                    List<Album2> albumsNew = new ArrayList<Album2>();

                    if (albumsCMA != null) {
                        // Use the discounted entry in place of an album whose price differs from it
                        boolean disable = false;
                        // Each album is compared with any discount entry of the same id on the
                        // "include" price. Both prices must be non-empty integers and the discount
                        // non-zero. For example, current "2000" with discount "1500", or current
                        // "1200" with discount "1500", puts the discounted entry, carrying the
                        // original's typeList, in the album's place. Equal prices, a "0" discount
                        // or a non-numeric price keep the original. Page order is preserved.
                        for (Album2 album : albums) {

                            for (Album2 album_CMA : albumsCMA) {
                                if (!TextUtils.isEmpty(album.id)) {
                                    if (album.id.equals(album_CMA.id)) {

                                        String currentPrice = album.price.get("include");
                                        String cmaPrice = album_CMA.discountPrice.get("include");

                                        if (!TextUtils.isEmpty(cmaPrice) && AdvertisingHelper.isInteger(cmaPrice)
                                                && Integer.parseInt(cmaPrice) != 0 && !TextUtils.isEmpty(currentPrice)
                                                && AdvertisingHelper.isInteger(currentPrice)
                                                && Integer.parseInt(cmaPrice) < Integer.parseInt(currentPrice)) {
                                            album_CMA.typeList = album.typeList;

                                            albumsNew.add(album_CMA);
                                            cmaAlbumIds.add(album_CMA.id);
                                            disable = true;
                                        } else if (!TextUtils.isEmpty(cmaPrice) && AdvertisingHelper.isInteger(cmaPrice)
                                                && Integer.parseInt(cmaPrice) != 0 && !TextUtils.isEmpty(currentPrice)
                                                && AdvertisingHelper.isInteger(currentPrice)
                                                && Integer.parseInt(currentPrice) < Integer.parseInt(cmaPrice)) {
                                            album_CMA.typeList = album.typeList;

                                            albumsNew.add(album_CMA);
                                            cmaAlbumIds.add(album_CMA.id);
                                            disable = true;
                                        }
                                    }
                                }
                            }

                            // disable marks that a swap was made for this album, so the original
                            // is not added as well. It is cleared for the next album.
                            if (!disable) {
                                albumsNew.add(album);
                            } else {
                                disable = false;
                            }

                        }

                        // When the reply has no album list, the fetched page is shown unchanged.
                        albums = albumsNew;
                    }

                    showAlbums();
                }
            });
        } else if (result instanceof FailureResponse) {
            // Some failure types log the user out before the activity is notified. The code and
            // message are passed on as received.
            FailureResponse failureResponse = (FailureResponse) result;

            if (failureResponse.isError10502() || failureResponse.isError10503() || failureResponse.isError10501()
                    || failureResponse.isMemsError()
                    ) {
                LoginHelper.logout(appContext);
            }

            notifyActivity(true,
                    failureResponse.getCode(),
                    failureResponse.getMessage());
        } else if (result instanceof ApiError) {
            // The dialog gets the HTTP status and request URL. notifyActivity is called at once,
            // without waiting for the posted dialog.
            final ApiError apiError = (ApiError) result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ErrorResponseHandler.showUpdateDialog(artistActivity,
                            apiError.getStatusCode(),
                            apiError.getUrl());
                }
            });

            notifyActivity(false, null, null);
        } else {
            notifyActivity(false, null, null);
        }

        hideLoading();
    }

    /**
     * At offset 0 the adapter's content is replaced; otherwise the page is appended. With
     * totalCount 60, pages of 25, 25 and 10 move offset 0 to 25, 50 and then 60. hasMore stays
     * true until the adapter reports 60 albums. A null page turns hasMore off.
     */
    private void showAlbums() {
        if (albums != null) {
            if (offset == 0) {
                adapter.setAlbums(albums);
            } else {
                adapter.addAlbums(albums);
            }
            offset += albums.size();
            adapter.setHasMore(adapter.getAlbumCount() < totalCount);
        } else {
            adapter.setHasMore(false);
        }

        adapter.setShowReadMoreProgress(false);
        adapter.notifyDataSetChanged();

        // Cleared so a late discount reply finds no pending page.
        albums = null;

        // Skipped for read-more loads because scrollOnReload is false. The flag is set again so
        // the next tab or sort load scrolls.
        scrollToTop();

        scrollOnReload = true;
    }

    /**
     * Each request start lets the footer resume a Twitter share that waited on the Twitter
     * activity. resumePendingShare clears the pending type, so the share runs at most once.
     */
    @Override
    public void onRequestStart(HttpRequest request) {
        if (footerHolder != null) {
            footerHolder.resumePendingShare();
        }
    }

    @Override
    public void onRequestCancel(HttpRequest request) {
    }

    /**
     * View types 0 and 6 both open the album's track screen. Type 2, the read-more row, loads the
     * next page at the current offset without scrolling and shows progress in that row until
     * showAlbums clears it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getAdapter().getItemViewType(position)) {
        case 0: // album rows
        case 6:
            Object item = parent.getAdapter().getItem(position);
            if (item instanceof Album2) {
                Intent intent = new Intent(artistActivity, StoreTrackArtistActivity.class);

                // indexOf gives -1 when the id is absent, the same value used when the list is
                // empty. A match also passes the flag and the Album2 object as extras.
                int cmaAlbumsId = !(cmaAlbumIds.isEmpty()) ? cmaAlbumIds.indexOf(((Album2) item).id) : -1;
                if (cmaAlbumsId == -1) {
                    intent.putExtra("key_value_album_id", ((Album2) item).id);
                } else {
                    intent.putExtra("key_value_album_id", ((Album2) item).id);
                    intent.putExtra("key_value_album_is_cma", true);
                    intent.putExtra("key_value_album_obj", (Album2) item);
                }

                artistActivity.startActivity(intent);
            }
            break;
        case 2: // read-more row
            scrollOnReload = false;
            loadAlbums();
            adapter.setShowReadMoreProgress(true);
            adapter.notifyDataSetChanged();
            break;
        }
    }

    /**
     * Reloads at the current offset, so it retries the page that failed.
     */
    public void retryLoad() {
        loadAlbums();
    }

    @Override
    public String getPageName() {
        return "StoreArtistAlbumFragment";
    }

    /**
     * Offline dialog with a single reload button. Its callback command 31 is handled in
     * onPositive.
     */
    private void showOfflineDialog() {
        CommonDialogFragment f = CommonDialogFragment.newInstance(
                android.R.drawable.ic_dialog_alert,
                appContext.getString(R.string.dialog_title_outside_range),
                appContext.getString(R.string.error_msg_offline),
                new String[]{appContext.getString(R.string.dialog_label_reload)});
        f.setCallback(this, 31);
        addFragment(f);
    }

    @Override
    public void onPositive(DialogFragment dialog, Bundle args, int command) {
        switch (command) {
        case 31:
            // Replays the stored share click. handleShareClick checks the network again, so if the
            // device is still offline the dialog appears again.
            footerHolder.handleShareClick(pendingShareTarget);
            break;
        default:
            super.onPositive(dialog, args, command);
            break;
        }
    }

    /**
     * Jumps to the first row unless a read-more load cleared scrollOnReload.
     */
    public void scrollToTop() {
        if (listView != null && scrollOnReload) {
            listView.setSelection(0);
        }
    }

    /**
     * Removes the hi-res preference key when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
            .remove(PREFS_KEY_HIRES_ALBUM_EXISTS)
            .commit();
    }

    /**
     * Holds the root view of an expandable group for subclasses.
     */
    private abstract class ExpandHolderBase {
       protected View view;
       public ExpandHolderBase(View v) {
           view = v;
       }
    }

    /**
     * Binds the footer's Twitter, Facebook and LINE buttons. A click records its id, checks the
     * network, then maps Twitter to type 0, Facebook to 1 and LINE to 3 for shareAsync. Twitter
     * without a connection first launches the Twitter activity, and the share resumes later
     * through resumePendingShare.
     */
    private class ShareHolder extends ExpandHolderBase
        implements View.OnClickListener {

        private ProgressDialogFragment progressDialog;
        /**
         * -1 means no share is waiting for the Twitter activity.
         */
        private int pendingShareType = -1;
        private ImageView twitterButton;
        private ImageView facebookButton;
        private ImageView lineButton;

        public ShareHolder(View v) {
            super(v);
            twitterButton = (ImageView) v.findViewById(R.id.store_expand_button_twitter);
            facebookButton = (ImageView) v.findViewById(R.id.store_expand_button_facebook);
            lineButton = (ImageView) v.findViewById(R.id.store_expand_button_line);

            twitterButton.setOnClickListener(this);
            facebookButton.setOnClickListener(this);
            lineButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            handleShareClick(v.getId());
        }

        /**
         * Records the target before the network check so the offline dialog's reload can replay
         * it. Facebook clicks are rate-limited, and LINE falls back to a not-found dialog when the
         * app is missing.
         */
        private void handleShareClick(int viewId) {
            pendingShareTarget = viewId;

            if (!AdvertisingHelper.isNetworkAvailable(appContext)) {
                showOfflineDialog();
                return;
            }
            switch (viewId) {
            case R.id.store_expand_button_twitter:
                AnalyticsTracker.getInstance().trackEvent("SNS", "item_click", "click_StoreArtistAlbum_Twitter", 0);
                Logger.logDebug("SNS-item_click", "click_StoreArtistAlbum_Twitter");
                if (SnsPreference.isTwitterConnected(artistActivity)) {
                    shareAsync(0);
                } else {
                    startTwitterShare(0);
                }
                break;
            case R.id.store_expand_button_facebook:
                long currentTime = System.currentTimeMillis();
                // With clicks at 0 ms, 3000 ms and 6000 ms, the first shares and stores its time.
                // The second is ignored because 3000 is less than 5000, and the third shares.
                if (currentTime - lastFacebookShareTime >= 5000L) {
                    lastFacebookShareTime = currentTime;
                    AnalyticsTracker.getInstance().trackEvent("SNS", "item_click", "click_StoreArtistAlbum_Facebook", 0);
                    Logger.logDebug("SNS-item_click", "click_StoreArtistAlbum_Facebook");
                    shareAsync(1);
                }
                break;
            case R.id.store_expand_button_line:
                AnalyticsTracker.getInstance().trackEvent("SNS", "item_click", "click_StoreArtistAlbum_LINE", 0);
                Logger.logDebug("SNS-item_click", "click_StoreArtistAlbum_LINE");
                if (SnsShareHelper.isLineInstalled(appContext)) {
                    shareAsync(3);
                } else {
                    AnalyticsTracker.getInstance().trackEvent("SNS", "view", "view_sns_dialog_LINE", 0);
                    Logger.logDebug("SNS-view", "view_sns_dialog_LINE");
                    SnsShareHelper.showLineNotFoundDialog(artistActivity);
                }
                break;
            }
        }

        /**
         * Shows progress, then runs an AsyncTask. onPreExecute reads the WebView user agent on the
         * UI thread. doInBackground builds the share URL and, except for LINE, fetches the page's
         * og image with that agent. onPostExecute posts to the chosen service and hides progress.
         * The result array is artist name, URL and image URL.
         */
        private void shareAsync(final int snsType) {
            showProgress();
            new AsyncTask<Void, Void, String[]>() {
                long t;
                private String userAgent;

                @Override
                protected void onPreExecute() {
                    // A temporary WebView is created only to read its default user agent, then
                    // destroyed at once.
                    WebView webview = new WebView(appContext);
                    WebSettings s = webview.getSettings();
                    userAgent = s.getUserAgentString();
                    webview.destroy();

                    t = System.currentTimeMillis();
                    Logger.logDebug("StoreArtistAlbumFragment", "sns post request start.");
                }

                @Override
                protected String[] doInBackground(Void... params) {
                    String url = null;
                    String imgUrl = null;

                    String artistId = null;
                    String artistName = null;
                    if (artist != null) {
                        if (artist.id != null) {
                            artistId = artist.id;
                        }

                        if (artist.name != null) {
                            // The name is the "ja" entry of the artist's name map. It stays null
                            // when the artist or the map is missing.
                            artistName = artist.name.get("ja");
                        }
                    }

                    url = SnsShareHelper.getArtistShareUrl(appContext, snsType, artistId, true);
                    Logger.logDebug("StoreArtistAlbumFragment", "getArtistPageUrl end: " + (System.currentTimeMillis() - t) + "ms");

                    // LINE shares only text and a link, so the image lookup is skipped and imgUrl
                    // stays null.
                    if (snsType != 3) {
                        imgUrl = SnsShareHelper.unescapeHtmlAmpersand(StoreTrackFragment.fetchOgImageUrl(url, userAgent));
                    }
                    Logger.logDebug("StoreArtistAlbumFragment", "getSourceText end: " + (System.currentTimeMillis() - t) + "ms");

                    Logger.logDebug("StoreArtistAlbumFragment", "url: " + url);
                    Logger.logDebug("StoreArtistAlbumFragment", "photo: " + imgUrl);

                    return new String[] { artistName, url, imgUrl };
                }

                @Override
                protected void onPostExecute(String[] result) {
                    if (snsType == 3) {
                        AnalyticsTracker.getInstance().trackEvent("SNS", "view", "view_sns_dialog_LINE_app", 0);
                        Logger.logDebug("SNS-view", "view_sns_dialog_LINE_app");

                        if (appContext != null) {
                            SnsShareHelper.shareToLine(appContext,
                                    SnsShareHelper.buildArtistFeedText(appContext, result[0], result[1]), result[1]);
                        }

                    } else if (snsType == 0) {
                        AnalyticsTracker.getInstance().trackSnsView(snsType);
                        // The Twitter path shows a posting dialog fragment with name, URL and
                        // image.
                        SnsFeedArtistFragment.newInstance(snsType, null, result[0], result[1], result[2])
                        .show(getFragmentManager(), SnsFeedArtistFragment.TAG);
                    } else {
                        AnalyticsTracker.getInstance().trackSnsView(snsType);
                        // shareAsync is only called with 0, 1 or 3 here, so this branch handles
                        // Facebook.
                        SnsShareHelper.shareToFacebook(appContext, null, result[0], result[1], result[2]);
                    }
                    hideProgress();
                    Logger.logDebug("StoreArtistAlbumFragment", "sns post request end: " + (System.currentTimeMillis() - t) + "ms");
                }

            }.execute();
        }

        /**
         * Stores the type and starts TwitterActivity for a result, using snsType as the request
         * code. Any type other than 0 maps to no activity and starts nothing, though the type is
         * still stored.
         */
        private void startTwitterShare(int snsType) {
            pendingShareType = snsType;
            Class<TwitterActivity> cls = null;
            switch (snsType) {
            case 0:
                cls = TwitterActivity.class;
                break;
            }
            if (cls != null) {
                Intent intent = new Intent(artistActivity, cls);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivityForResult(intent, snsType);
            }
        }

        /**
         * Shares only if Twitter is now connected. The pending type is cleared whatever happens.
         */
        public void resumePendingShare() {
            switch (pendingShareType) {
            case 0:
                if (SnsPreference.isTwitterConnected(artistActivity)) {
                    shareAsync(0);
                }
                break;
            }
            pendingShareType = -1;
        }

        /**
         * The dialog is built once and reused for later shares.
         */
        protected void showProgress() {
            if (progressDialog == null) {
                ProgressDialogFragment.Builder b = new ProgressDialogFragment.Builder(getActivity());
                b.setMessageResId(R.string.sns_msg_now_loading);
                progressDialog = b.build();
            }
            progressDialog.show(getFragmentManager(), "progress");
        }

        /**
         * Any exception from dismiss is logged instead of being thrown.
         */
        protected void hideProgress() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Logger.logErrorException("StoreArtistAlbumFragment", e);
                }
            }
        }
    }
}
