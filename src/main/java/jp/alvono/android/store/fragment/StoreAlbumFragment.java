/*
 * Shows one album's store page on top of the track page it extends. It resolves the album from a
 * passed id, from a passed discounted album object, or from a search by album name and artist
 * name, then fills the header, the rating, the presents and a track list split into sections.
 * Loading runs as a chain: resetAndLoad picks bindMusicInfo or loadNextTracks, loadNextTracks
 * waits on presentWidget and calls bindTrackInfo, and bindTrackInfo's rating task ends by calling
 * updateTabSelection to fetch track pages. Tracks of every album share one flat mTracks list. The
 * static maps headerSections, albumSections and discNumbers key header, read-more footer and
 * disc-label data by list position, and they are shifted whenever a later page is inserted.
 */
package jp.alvono.android.store.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.AlbumTracksRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ParentAlbumSearchRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RateRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TrackDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.request.WishlistGetRequest;
import jp.alvono.android.store.conn.appfront.v2.request.WishlistPostRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumTracksResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RateResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackListResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.WishListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.WishResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.conn.appfront.v2.response.data.MusicFile;
import jp.alvono.android.store.conn.appfront.v2.response.data.ParentAlbum2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Present;
import jp.alvono.android.store.conn.appfront.v2.response.data.Rating2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Trial;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.fragment.adapter.StoreTrackAdapter;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.cache.MyArtistManager.ResultCode;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.sns.SnsShareHelper;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.PresentComparator;
import jp.alvono.android.store.widget.StoreProductsLayout;

/**
 * Extends StoreTrackFragment and reuses its views, adapter field and list handling; most view
 * fields used below are inherited from it.
 */
public class StoreAlbumFragment extends StoreTrackFragment {

    /**
     * Used as the log tag, and also passed as the origin tag to PlayerLauncher and
     * showMyArtistRegister.
     */
    public static final String logTag = StoreAlbumFragment.class.getSimpleName();

    /**
     * Static, so every instance shares it. resetAndLoad sets it to null at the start of each load.
     * The rating request, wishlist registration and review URLs all read this value instead of
     * mAlbumId, and updateTrialInfo and registerWishlist send no request while it is empty.
     */
    public static String selectedAlbumId;
    /**
     * Static hand-off for the album load started by presentWidget.loadAlbums. resetAndLoad clears
     * albumR, isErrorR and response before each load, and loadNextTracks reads them once
     * StoreProductsLayout reports that loading has ended. A non-null albumR means success;
     * isErrorR together with response selects the error display.
     */
    public static Album2 albumR;
    public static boolean isErrorR = false;
    public static ApiResult response;
    /**
     * Read-more footer data per album, keyed by the list index of the last track currently shown
     * for that album. Each value is the map from buildFooterSection plus the positions from
     * registerDiscs. shiftPositions rekeys it after every inserted page, and refreshFooterLayout
     * empties it.
     */
    public static HashMap<Integer, Object> albumSections = new HashMap<Integer, Object>();
    /**
     * Header data per album, keyed by the list index of that album's first track in mTracks. Each
     * value is the map from buildHeaderSection, which the album purchase button later reads back
     * as its view tag.
     */
    public static HashMap<Integer, Object> headerSections = new HashMap<Integer, Object>();
    /**
     * Maps a list index to the disc number whose label is shown above that track. Entries are only
     * added when an album has more than one disc, as registerDiscs and shiftPositions decide.
     */
    public static HashMap<Integer, Object> discNumbers = new HashMap<Integer, Object>();
    public static boolean isFirstTime = true;

    /**
     * Trial and hover overlays on the jacket. createHeaderView hides them, and updateTrialState
     * shows them once a track with a downloadable trial is found.
     */
    private ImageView mTrialImageView;
    private ImageView mHoverImageView;
    private LinearLayout mArtistViewGroup;

    /**
     * Album id used for loading. It comes from the arguments, from the name search in
     * bindMusicInfo, or from the loaded album in loadNextTracks. mAlbumName and mArtistName are
     * only used for the search when no id was passed.
     */
    protected String mAlbumId;
    protected String mAlbumName;
    protected Album2 mAlbum;
    /**
     * Flat list of the tracks shown for all albums, in list order. Positions in it are the keys of
     * the static section maps, so it may only change together with those maps.
     */
    protected List<Track2> mTracks = new ArrayList<Track2>();

    /**
     * When true, resetAndLoad loads through mAlbum.id and bindTrackInfo shows the discount
     * section. Whether each album's tracks are fetched with the discount request is decided
     * separately, by hasDiscountPrice in updateTabSelection.
     */
    private boolean mIsAlbumCma;
    /**
     * Set by every click that reaches onClick; once set, refreshPresents no longer calls
     * showPresentGroups.
     */
    private boolean mIsClicked = false;
    /**
     * Affiliate code sent with the name search. bindMusicInfo clears it after a successful search,
     * so a retry falls back to getScreenId.
     */
    protected String mAfCode;
    protected String mAfType;
    private String mArtistName;
    /**
     * Lets checkMyArtistRegister open its dialog only once, until onRegisterSucceeded or
     * onRegisterFailed enables it again.
     */
    private boolean mArtistCheckEnabled = true;


    /**
     * Footer view of the read-more row being loaded. updateTabSelection stops its progress and
     * enables it again when the page arrives.
     */
    private FrameLayout mFrameLayout;
    /**
     * Tag of the read-more row last tapped. The read-more path of updateTabSelection takes
     * album_id, next_position and is_cma from it for the request. It takes index_insert,
     * position_header, position_footer, max_num_disc, first_position and last_position from it to
     * place the new tracks.
     */
    public HashMap<String, Object> mReadMoreTag;
    /**
     * True until the first batch of tracks is shown. While it is true, updateTabSelection loads
     * the first page of every album; afterwards it loads one more page for mReadMoreTag.
     */
    private boolean mIsFirstPage = false;
    boolean mHasTrial = false;
    /**
     * Set by loadTracksByType when an album being loaded is the page's own album, so that the next
     * track page refreshes the trial overlays; updateTrialState clears it.
     */
    boolean mIsNeedUpdateTrialState = false;
    /**
     * Review count from the last rating response. A count of 0 sends the rating tap to the
     * review-writing page, and a positive count sends it to the review list.
     */
    private int reviewCount = 0;


    /**
     * Reads the album arguments and binds the error views; no data is loaded here. Without
     * arguments every album field stays null, so a later resetAndLoad takes the bindMusicInfo
     * path, whose search returns null at once and ends on the no-album view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        View parent = inflater.inflate(R.layout.fragment_store_track, container, false);

        //エラー画面用のレイアウト設定
        errorButton = (Button) parent.findViewById(R.id.error_button);
        errorButton.setOnClickListener(this);
        errorDisplay = (RelativeLayout) parent.findViewById(R.id.error_display);
        errorSubText = (TextView) parent.findViewById(R.id.error_text_message_sub);
        errorCodeText = (TextView) parent.findViewById(R.id.error_text_message_code);
        sectionGroup = (LinearLayout) parent.findViewById(R.id.store_album_cma_title);

        Bundle args = getArguments();
        if (args != null) {
            mAlbumId = args.getString("key_album_id");
            mAlbumName = args.getString("key_album_name");
            mArtistName = args.getString("key_album_artist_name");
            mIsAlbumCma = args.getBoolean("key_value_album_is_cma", false);
            mAfCode = args.getString("key_album_af_code");
            mAfType = args.getString("key_value_type_album");
            // The CMA flag survives only for logged-in users whose passed album passes
            // hasDiscountPrice. In that case that album becomes mAlbum. In every other case the
            // flag is cleared.
            if (LoginHelper.isLoggedIn(appContext)) {
                if (mIsAlbumCma) {
                    mIsAlbumCma = false;
                    Album2 cma = (Album2) args.getParcelable("key_value_album_obj");
                    if (hasDiscountPrice(cma)) {
                        mAlbum = cma;
                        mIsAlbumCma = true;
                    }
                    // 割引は成立しない場合、CMA対応を行わない
                }
            } else {
                mIsAlbumCma = false;
            }
        }
        // A new view always starts with a full first-page load. The static sIsAlbum flag tells
        // updateMember that an album page is current.
        mIsFirstPage = true;
        isFirstTime = true;
        StoreTrackFragment.sIsAlbum = true;

        fixListIds(parent);
        initJacketLoader();

        albumTypeKey = "Album";
        isTrackPage = false;

        // タグ送信
        AnalyticsTracker.getInstance().trackEvent("SNS", "view", "view_StoreAlbum_sns", 0);
        // 開発用
        Logger.logDebug("SNS-view", "view_StoreAlbum_sns");

        return parent;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Wishlist state is only fetched for logged-in users, because the request sends the stored
        // session and token.
        if (LoginHelper.isLoggedIn(appContext)) {
            checkWishlistRegisteredStatus();
        }
    }

    /**
     * Compares the include entries of price and discountPrice as integers. An empty or unparsable
     * value stays at -1, and any -1 gives false; otherwise the result is true whenever the two
     * numbers differ. For example price 2000 with discount 1500 gives true, 2000 with 2000 gives
     * false, and price 2000 with discount abc gives false because the parse fails and discount
     * stays -1.
     */
    private boolean hasDiscountPrice(Album2 album) {
        if (null != album && null != album.price && null != album.discountPrice) {
            String priceSt = album.price.get("include");
            String discountSt = album.discountPrice.get("include");
            int price = -1;
            int discount = -1;
            try {
                if (!TextUtils.isEmpty(priceSt)) {
                    price = Integer.parseInt(priceSt);
                }
                if (!TextUtils.isEmpty(discountSt)) {
                    discount = Integer.parseInt(discountSt);
                }
            } catch (NumberFormatException nfe) {
            }
            if (-1 < price && -1 < discount) {
                if (discount < price) {
                    return true;
                }
                if (price < discount) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Routes list taps three ways. A negative row id starts a track-page load with the current
     * read-more state. A child view with a positive id is handled as a button inside a row. A
     * plain row tap opens that track's own page.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        int type = v.getId();
        if (id < 0) {
            setReadMoreProgress(true);
            updateTabSelection();
        } else if (type > 0) {
            // Button cases index mTracks by the row position, so a position past the end is
            // ignored; for example position 5 with five tracks loaded returns here.
            if (mTracks == null || mTracks.size() - 1 < position) {
                return;
            }
            switch (v.getId()) {
                case R.id.store_track_header_album_purchase_button: {
                    // The purchase button's tag is the header map from buildHeaderSection, so
                    // album and is_cma here belong to that row's album, which need not be mAlbum.
                    HashMap<String, Object> header = (HashMap<String, Object>) v.getTag();
                    if (header != null) {
                        boolean isCma = (Boolean) header.get("is_cma");
                        Album2 album = (Album2) header.get("album");
                        if (isCma) {
                            PurchaseExecutor.purchaseAlbumWithCma((BaseActivity) getActivity(), getFragmentManager(), album, isCma);
                        } else {
                            PurchaseExecutor.purchaseAlbum((BaseActivity) getActivity(), getFragmentManager(), album);
                        }
                    }
                    break;
                }
                case R.id.layout_purchase_group:
                    PurchaseExecutor.purchaseTrack((BaseActivity) getActivity(), getFragmentManager(), mTracks.get(position));
                    break;
                case R.id.layout_trial_group:
                case R.id.group_trackno_trial:
                    PlayerLauncher.showTrialAlbumPlayerForTrack(getFragmentManager(), mTracks.get(position).album.id, mTracks.get(position).id, logTag);
                    break;
                // The footer tag carries the album and paging keys listed on mReadMoreTag, plus
                // the footer's FrameLayout under frame_layout. The progress spinner stays on until
                // updateTabSelection finishes.
                case R.id.store_track_see_more: {
                    mReadMoreTag = (HashMap<String, Object>) v.getTag();
                    if (null != mReadMoreTag) {
                    	mFrameLayout = (FrameLayout)mReadMoreTag.get("frame_layout");
                        setReadMoreProgress(mFrameLayout, true);
                        updateTabSelection();
                    }

                    break;
                }
                default:
                    break;
            }

        } else {
            // VIDEO tracks open the track page with select page 1, and every other type with
            // select page 0.
            Bundle args = new Bundle(2);
            Track2 item = (Track2) l.getItemAtPosition(position);

            if (TextUtils.equals("VIDEO", item.type)) {
                args.putInt("key_select_page", 1);
            }else{
            	args.putInt("key_select_page", 0);
            }

            args.putString("key_track_id", item.id);
            StoreTrackFragment fragment = new StoreTrackFragment();
            fragment.setArguments(args);
            showFragment(fragment, StoreTrackFragment.TAG24, true);

        }

    }

    /**
     * Handles header, link, rating, error and wishlist clicks, and passes any other id to the
     * superclass. Every click first sets mIsClicked, which keeps refreshPresents from showing the
     * present groups again.
     */
    @Override
    public void onClick(View v) {
        String url = null;

        mIsClicked = true;

        switch (v.getId()) {
            case R.id.store_track_image_trial:
            case R.id.store_track_image_jacket:
            case R.id.store_track_image_hover:
                // Passes null as the track id, unlike row taps, which pass the tapped track's id.
                PlayerLauncher.showTrialAlbumPlayerForTrack(getFragmentManager(), mAlbum.id, null, logTag);
                break;

            case R.id.store_layout_track_text_artist: {
                Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
                intent.putExtra("key_value_artist_id", mAlbum.artist.id);
                startActivity(intent);
            }
            break;
            // Both artist-link cases open the artist activity. The select page extra 1 or 2 picks
            // the page that the analytics labels call the song list or the album list.
            case R.id.store_track_link_track: {
                Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
                intent.putExtra("key_value_artist_id", mAlbum.artist.id);
                intent.putExtra("key_value_select_page", 1);
                startActivity(intent);
                // タグ送信
                AnalyticsTracker.getInstance().trackEvent("artist_next", "item_click", "click_prd02album_next_songlist", 0);
                // 開発用
                Logger.logDebug("artist_next-item_click", "click_prd02album_next_songlist");
            }
            break;
            case R.id.store_track_link_album: {
                Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
                intent.putExtra("key_value_artist_id", mAlbum.artist.id);
                intent.putExtra("key_value_select_page", 2);
                startActivity(intent);
                // タグ送信
                AnalyticsTracker.getInstance().trackEvent("artist_next", "item_click", "click_prd02album_next_albumlist", 0);
                // 開発用
                Logger.logDebug("artist_next-item_click", "click_prd02album_next_albumlist");
            }
            break;
            case R.id.store_track_link_unlimited:
                BaseActivity baseActivity = (BaseActivity) getActivity();
                baseActivity.openBrowser(ExternalUrls.getListenUnlimitedUrl(baseActivity, mAlbum.artist.id));

                // タグ送信
                AnalyticsTracker.getInstance().trackEvent("artist_next", "item_click", "click_prd02album_next_recmusic", 0);
                // 開発用
                Logger.logDebug("artist_next-item_click", "click_prd02album_next_recmusic");

                break;
            case R.id.expand_rating_text_group:
                // Ignored until mAlbum is set. The URLs are built from the static selectedAlbumId,
                // not from mAlbumId.
                if (null != mAlbum) {
                    if (reviewCount == 0) {
                        openWebPage(ExternalUrls.getRatingRegistAlbumUrl(appContext, selectedAlbumId));
                    } else if (reviewCount > 0) {
                        openWebPage(ExternalUrls.getRatingAlbumUrl(appContext, selectedAlbumId));
                    }
                }
                break;
            case R.id.error_button:
                // The button text tells the two error states apart: the reconnect label retries
                // the load, and any other text opens help.
                if (TextUtils.equals(errorButton.getText().toString(), appContext.getText(R.string.error_button_reconnect))) {
                    // Retry arguments prefer the known id, then the name-search fields, then the
                    // id of an album already loaded; with none of these the tap does nothing.
                    // mIsAlbumCma is not in the bundle, so restoreState keeps its current value.
                    Bundle args = new Bundle(2);
                    if (!TextUtils.isEmpty(mAlbumId)) {
                        args.putString("key_album_id", mAlbumId);
                    } else if (!TextUtils.isEmpty(mAlbumName)) {
                        args.putString("key_album_name", mAlbumName);
                        args.putString("key_album_artist_name", mArtistName);
                        args.putString("key_album_af_code", mAfCode);
                        args.putString("key_value_type_album", mAfType);
                    } else if (null != mAlbum && !TextUtils.isEmpty(mAlbum.id)) {
                        args.putString("key_album_id", mAlbum.id);
                    } else {
                        return;
                    }
                    restoreState(args);
                } else {
                    ((BaseActivity) getActivity()).openHelpUrl(false);
                }
                break;

            case R.id.store_track_comment_layout:
                if (null != mAlbum && !TextUtils.isEmpty(mAlbum.comment)) {
                    showComment(mAlbum.comment);
                }
                break;
            case R.id.store_expand_button_review_show:
                url = ExternalUrls.getRatingAlbumUrl(appContext, selectedAlbumId);
                openWebPage(url);
                break;
            case R.id.store_expand_button_review_write:
                url = ExternalUrls.getRatingRegistAlbumUrl(appContext, selectedAlbumId);
                openWebPage(url);
                break;
            case R.id.store_track_register_wishlist:
                registerWishlist();

                // タグ送信
                AnalyticsTracker.getInstance().trackEvent("wish_add", "item_click", "wish_add_click_album", 0);
                // for development
                Logger.logDebug("wish_add-item_click", "wish_add_click_album");
                break;
            default:
                super.onClick(v);
        }

    }

    /**
     * Overwrites the album fields from args, so a key missing from args resets its field to null,
     * and then restarts loading. A null bundle keeps the current fields.
     */
    @Override
    public void restoreState(Bundle args) {

        if (null != args) {
            mAlbumId = args.getString("key_album_id");
            mAlbumName = args.getString("key_album_name");
            mArtistName = args.getString("key_album_artist_name");
            mAfCode = args.getString("key_album_af_code");
            mAfType = args.getString("key_value_type_album");
        }
        resetAndLoad(null);
    }

    /**
     * Starts a load from scratch. A new adapter replaces the old one, the list goes to its
     * progress state, and the static album hand-off fields are cleared. The CMA case loads
     * mAlbum.id, an empty mAlbumId goes through the name search, and otherwise mAlbumId is loaded
     * directly.
     */
    @Override
    protected void resetAndLoad(String key) {

        if (mTracks != null) {
            mTracks.clear();
        }
        trackAdapter = new StoreTrackAdapter(appContext, R.layout.adapter_store_track_item);
        ((StoreTrackAdapter) trackAdapter).setTitleResId(R.string.store_track_listtitle_album);
        listView.setAdapter(trackAdapter);
        setListShownSafely(false);
        selectedAlbumId = null;

        albumR = null;
        response = null;
        isErrorR = false;

        if (mIsAlbumCma) {
            loadNextTracks(mAlbum.id);
        } else if (TextUtils.isEmpty(mAlbumId)) {
            bindMusicInfo();
        } else {
            loadNextTracks(mAlbumId);
        }
    }

    // 検索キーワードを組み立てる
    private String loadTrackWithType(String input, String type) {
        Logger.logDebug(logTag, "Keyword: " + input + " " + type);
        return input + " " + type;
    }

    /**
     * Loads the album through presentWidget, binds it and its presents, and asks for
     * recommendations by artist. A null id returns without touching the view. Any exception inside
     * the body ends in the no-album view with the list shown.
     */
    private void loadNextTracks(final String id) {

        if (null == id) {
            return;
        }

        try {
            // アルバム情報の読み込み
            presentWidget.loadAlbums(id);

            if (trackAdapter != null) {
                trackAdapter.clear();
            }

            // アルバム読み込みの終了待ち
            while (true) {
                if (!StoreProductsLayout.isAlbumLoading()) {
                    break;
                }
            }

            if (albumR != null) {
                // 読み込んだアルバム情報を取り込む
                mAlbum = albumR;
                mAlbumId = mAlbum.id;
                // mIsAlbumCma becomes true when the loaded album, or any other album from
                // presentWidget, passes hasDiscountPrice; the loop stops at the first such album.
                mIsAlbumCma = hasDiscountPrice(mAlbum);

                if(!mIsAlbumCma) {
                    // アルバムを1つずつ取り出して割引チェック
                    for (int i = 0; i < presentWidget.getAllAlbums().size(); i++) {
                        mIsAlbumCma = hasDiscountPrice(presentWidget.getAllAlbums().get(i));
                        if (mIsAlbumCma) {
                            break;
                        }
                    }
                }
                bindTrackInfo();

            } else if (isErrorR) {
                hideErrorState();

                // This failure code shows the hi-res-unsupported view and returns before
                // placeExpandView and setListShownSafely.
                if (response instanceof FailureResponse
                        && "ACMSTRC10004".equals(((FailureResponse) response)
                        .getCode())) {
                    showHiResUnsupported();
                    return;
                }

                placeExpandView();

                if (response instanceof ApiError) {
                    // エラーコード取得
                    ApiError apiError = (ApiError) response;
                    Integer epErrorCode = apiError.getStatusCode();
                    // Status codes -1, -2 and -5 show the connection error with its retry button.
                    // Codes -9 and -10 go to ErrorResponseHandler. Any other code leaves only the
                    // no-album view from placeExpandView.
                    switch (epErrorCode) {
                        case -1:
                            // 正常にネットワークが接続出来なかった場合の処理
                            showConnectError();
                            break;
                        case -2:
                            // ネットワークに接続できなかった、タイムアウトした場合の処理
                            showConnectError();
                            break;
                        case -5:
                            //ネットワークが正常に接続出来なかった場合の処理
                            showConnectError();
                            break;
                        case -9:
                        case -10:
                            // 機能不制限エラー
                            ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(), epErrorCode, apiError.getMessage(), null);
                            break;
                        default:
                            break;
                    }
                }
                setListShownSafely(true);
                return;
            }
        	// Also reached when albumR is null and isErrorR is false. If mAlbum is still null
        	// then, the mAlbum.artist check below throws and the catch block shows the no-album
        	// view.
        	appendTracks(presentWidget.getAllAlbums());

            //レコチョクアーティストを追加
            if (null != mAlbum.artist
                        && !TextUtils.isEmpty(mAlbum.artist.id)) {
                // The recommendation widget is only reloaded for a different artist, so a repeated
                // load for the same artist keeps its current results.
                if (!recommendWidget.isArtistId(mAlbum.artist.id)) {
                    recommendWidget.loadByArtistId(mAlbum.artist.id);
                }
            }

            pendingListShown = true;
            setListShownSafely(true);



        } catch (Exception e) {
            Logger.logWarningException(logTag, e);
            placeExpandView();
            setListShownSafely(true);
        }

    }


    /**
     * Finds the album id by name when none was passed. A ParentAlbumSearchRequest for the album
     * and artist names runs in the background for the first 25 results, with the app's target
     * string. The results are matched against the passed names, and on success loadNextTracks
     * continues with the found id.
     */
    private void bindMusicInfo() {

        new AsyncTask<Void, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(Void... params) {

                // With neither an id nor a name there is nothing to search, and the null result
                // leads onPostExecute to the no-album view.
                if (null == appContext
                        || (TextUtils.isEmpty(mAlbumId) && TextUtils.isEmpty(mAlbumName))) {
                    return null;
                }

                ParentAlbumSearchRequest request = new ParentAlbumSearchRequest(appContext, loadTrackWithType(mAlbumName, mArtistName),
                        appContext.getString(R.string.target_alvono), 0, 25);

                Logger.logDebug(logTag, "doInBackground()");

                //AF連動
                if (!TextUtils.isEmpty(mAfCode)) {
                    request.addAffiliate(mAfCode);
                } else {
                    request.addAffiliate(getScreenId());

                }
                if (!TextUtils.isEmpty(mAfType)) {
                    request.setType(mAfType);
                }
                ApiResult response = AppFrontApiHelper.request(appContext, request);

                // Only a successful AlbumListResponse2 is matched. An ApiError or FailureResponse
                // is returned unchanged for onPostExecute to report.
                if (null != response && !(response instanceof ApiError) && !(response instanceof FailureResponse)
                        && response instanceof AlbumListResponse2) {

                    AlbumListResponse2 result = (AlbumListResponse2) response;
                    mAfCode = null;
                    //  親アルバムを取得する
                    List<ParentAlbum2> allParentAlbums = result.getParentAlbums();
                    List<Album2> allAlbums = new ArrayList<Album2>();
                    // Albums of all parent albums are flattened into one list in result order, so
                    // the first matching album wins.
                    if (null != allParentAlbums && allParentAlbums.size() > 0) {
                        for (ParentAlbum2 parentAlbum : allParentAlbums) {
                            List<Album2> albums = parentAlbum.getAlbumList();
                            allAlbums.addAll(albums);
                        }
                    }
                    //アルバムIDの取得（アルバム名比較）
                    if (null != allAlbums && allAlbums.size() > 0) {
                        for (Album2 album : allAlbums) {
                            // An album is considered only with a title map and a non-empty
                            // artistName. Its artist name is normalized with flag false and
                            // stripped of spaces, then compared with mArtistName normalized with
                            // flag true. Only on a match are the ja, en and kana titles compared.
                            if (null != album && null != album.title && !TextUtils.isEmpty(album.artistName)) {
                                //アーティストを比較
                                if (TextUtils.equals(MediaUtils.normalizeKey(album.artistName, false).replaceAll(" ", ""),
                                        MediaUtils.normalizeKey(mArtistName, true))) {
                                    String albumNameJa = album.title.get("ja");
                                    String albumNameEn = album.title.get("en");
                                    String albumNameKana = album.title.get("kana");

                                    //アルバムを比較
                                    albumNameJa = MediaUtils.normalizeKey(albumNameJa, false);
                                    albumNameEn = MediaUtils.normalizeKey(albumNameEn, false);
                                    albumNameKana = MediaUtils.normalizeKey(albumNameKana, false);

                                    // Both normalizations of mAlbumName, flag false and then true,
                                    // are tried against each title form. The first equal pair with
                                    // a non-empty album id sets mAlbumId and ends the search.
                                    for (String key : new String[]{MediaUtils.normalizeKey(mAlbumName, false), MediaUtils.normalizeKey(mAlbumName, true)}) {
                                        if (TextUtils.equals(key, albumNameJa) && (!TextUtils.isEmpty(album.id))) {
                                            mAlbumId = album.id;
                                            break;
                                        } else if (TextUtils.equals(key, albumNameEn) && (!TextUtils.isEmpty(album.id))) {
                                            mAlbumId = album.id;
                                            break;
                                        } else if (TextUtils.equals(key, albumNameKana) && (!TextUtils.isEmpty(album.id))) {
                                            mAlbumId = album.id;
                                            break;
                                        }
                                    }

                                    if (!TextUtils.isEmpty(mAlbumId)) {
                                        //アルバムID発見でループを抜ける
                                        break;
                                    }
                                }
                            }
                        }

                    }
                    //最終的に空だったらエラー処理へ
                    if (TextUtils.isEmpty(mAlbumId)) {
                        // A successful search with no matching album returns null, which
                        // onPostExecute treats like a failure.
                        return null;
                    }

                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                // Results that arrive after the fragment is detached are dropped.
                if (isDetached() || null == appContext) {
                    return;
                } else {
                    hideErrorState();

                    if (null == result || (result instanceof ApiError)
                            || (result instanceof FailureResponse)) {

                        if (result instanceof FailureResponse
                                && "ACMSTRC10004".equals(((FailureResponse) result)
                                .getCode())) {
                            showHiResUnsupported();
                            return;
                        }
                        placeExpandView();

                        if (result instanceof ApiError) {
                            // エラーコード取得
                            ApiError apiError = (ApiError) result;
                            Integer epErrorCode = apiError.getStatusCode();
                            switch (epErrorCode) {
                                case -1:
                                    // 正常にネットワークが接続出来なかった場合の処理
                                    showConnectError();
                                    break;
                                case -2:
                                    // ネットワークに接続できなかった、タイムアウトした場合の処理
                                    showConnectError();
                                    break;
                                case -5:
                                    //ネットワークが正常に接続出来なかった場合の処理
                                    showConnectError();
                                    break;
                                case -9:
                                case -10:
                                    // 機能不制限エラー
                                    ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(), epErrorCode, apiError.getMessage(), null);
                                    break;
                                default:
                                    break;
                            }
                        }

                        setListShownSafely(true);

                        return;

                    }

                    // Continues on the main thread with the id found by the search, so
                    // loadNextTracks and its wait loop run there.
                    loadNextTracks(mAlbumId);

                }
            }
        }.execute();

    }

    /**
     * Adds this page's own header views on top of the superclass header. The jacket starts
     * disabled and both trial overlays hidden; updateTrialState enables them once a track with a
     * downloadable trial arrives.
     */
    @Override
    protected View createHeaderView() {
        View view = super.createHeaderView();
        mTrialImageView = (ImageView) view.findViewById(R.id.store_track_image_trial);
        mHoverImageView = (ImageView) view.findViewById(R.id.store_track_image_hover);
        mArtistViewGroup = (LinearLayout) view.findViewById(R.id.store_layout_track_text_artist);
        ratingTextGroup.setOnClickListener(this);
        mArtistViewGroup.setOnClickListener(this);
        jacketImage.setEnabled(false);
        mTrialImageView.setVisibility(View.GONE);
        mHoverImageView.setVisibility(View.GONE);

        return view;
    }

    /**
     * Uses the superclass menu view with its top controller group hidden.
     */
    @Override
    protected View createMenuView() {
        View view = super.createMenuView();
        topControllerGroup.setVisibility(View.GONE);
        return view;
    }

    /**
     * Adds one row per distinct present across the albums, deduplicated by present id and sorted
     * with PresentComparator. The not-match label is hidden when the total number of present
     * entries, duplicates included, is at least the number of albums. For example three albums
     * with the same present give one row and a total of 3, so the label is hidden, while one
     * present on one of three albums keeps it.
     */
    protected void appendTracks(List<Album2> albums) {

        boolean matched = false;
        ArrayList<Present> addedPresentList = new ArrayList<Present>();
        ArrayList<Present> totalPresentList = new ArrayList<Present>();
        ArrayList<String> setIdList = new ArrayList<String>();

        for (Album2 album : albums) {
            if (null != album && null != album.presents) {
                for (Present present : album.presents) {
                    if (!setIdList.contains(present.id)) {
                        setIdList.add(present.id);
                        addedPresentList.add(present);
                    }
                }
                totalPresentList.addAll(album.presents);
            }
        }

        if (null == addedPresentList && null == totalPresentList) {
            return;
        }

        // With no presents at all the container is hidden and no rows are inflated.
        if (addedPresentList.size() == 0) {
            presentGroup.setVisibility(View.GONE);
        }

        LayoutInflater inf = LayoutInflater.from(appContext);

        //プレゼントアイテムをソートする
        Collections.sort(addedPresentList, new PresentComparator());

        if (totalPresentList.size() >= albums.size()) {
            matched = true;
        }

        for (Present present : addedPresentList) {
            final String presentId = present.id;
            View item = inf.inflate(R.layout.include_store_expand_present_item, null);
            TextView presentText = (TextView) item.findViewById(R.id.text);
            presentText.setText(present.present);

            if (matched) {
                TextView presentNotMatch = (TextView) item.findViewById(R.id.present_not_match);
                presentNotMatch.setVisibility(View.GONE);
            }

            // This local view is the row's own clickable area; the container that receives the row
            // is the field this.presentGroup.
            View presentGroup = (View) item.findViewById(R.id.store_present_group);
            presentGroup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String url = ExternalUrls.getPresentUrl(appContext, presentId);
                    openWebPage(url);
                }
            });
            this.presentGroup.addView(item);
        }

    }

    /**
     * Starts from AdvertisingHelper's quality text for the album's music files. An empty text
     * becomes the normal bitrate label, for type ALBUM only. A HIRES_ALBUM whose first music file
     * has bit 0 gets an empty label. No spans are added.
     */
    public SpannableStringBuilder getQualityLabel(Album2 album) {
        final SpannableStringBuilder sb;
        String label = AdvertisingHelper.getQualityText(album.musicfiles, appContext);

        if (TextUtils.isEmpty(label)) {
            if ("ALBUM".equals(album.type)) {
                label = appContext.getResources().getString(R.string.store_track_bitrate_normal);
            }
        }

        if (null != album.musicfiles && !album.musicfiles.isEmpty()
        && "HIRES_ALBUM".equals(album.type))
        {
            if (  !TextUtils.isEmpty(album.musicfiles.get(0).bit)
            && Integer.parseInt(album.musicfiles.get(0).bit)== 0) {
                label =  "";
            }
        }

        sb = new SpannableStringBuilder(label);
        return sb;
    }

    /**
     * Any non-null type other than ALBUM gets the hi-res album label, and a null type gets the
     * plain album label; the whole label is bold.
     */
    public SpannableStringBuilder buildTypeLabel(Album2 album) {
        String label = appContext.getString(R.string.album);
        if (null != album.type && !album.type.equals("ALBUM")) {
            label = appContext
                    .getString(R.string.type_hires_album);
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(label);
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Returns null when detached, when the album or its price is missing, or when the include
     * price is empty. It also returns null in the CMA case when no include discount price exists.
     * CMA text uses the album_purchase_discount_price format with both prices, strikes through the
     * first price-length-plus-one characters and bolds all of it; for price 2000 the strikethrough
     * covers characters 0 to 5.
     */
    private SpannableStringBuilder buildPriceText(Album2 album, boolean isCma) {
        SpannableStringBuilder sb = null;
        if (isDetached() || null == appContext || null == album || null == album.price) {
            return sb;
        }

        if (!album.price.isEmpty() && album.price.containsKey("include")
                && !TextUtils.isEmpty(album.price.get("include"))) {

            if (isCma) {
                if (null != album.discountPrice && !album.discountPrice.isEmpty()
                        && album.discountPrice.containsKey("include")
                        && !TextUtils.isEmpty(album.discountPrice.get("include"))) {

                    String discountPrice = album.discountPrice.get("include");
                    String formattedText = appContext.getString(R.string.album_purchase_discount_price, album.price.get("include"), discountPrice);
                    sb = new SpannableStringBuilder(formattedText);
                    sb.setSpan(new StrikethroughSpan(), 0,
                            album.price.get("include").length() + 1, 0);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                // Without CMA, bold and the normal font size are applied to the same leading
                // price-length-plus-one characters of the formatted text.
                String formattedText = appContext.getString(R.string.album_purchase_price, album.price.get("include"));
                sb = new SpannableStringBuilder(formattedText);
                sb.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        album.price.get("include").length() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new AbsoluteSizeSpan(appContext
                        .getResources().getDimensionPixelSize(
                                R.dimen.font_size_normal)), 0,
                        album.price.get("include").length() + 1,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        return sb;
    }

    /**
     * Fills the header from mAlbum, returning early when detached or without mAlbum.
     * updateTrialInfo is called first because its rating task ends by calling updateTabSelection,
     * which loads the track pages.
     */
    private void bindTrackInfo() {
        try {

            if (isDetached() || null == appContext || null == mAlbum) {
                return;
            }

            updateTrialInfo();

            tieupLayout.setEnabled(false);
            trackTitleText.setText(mAlbum.title.get("ja"));
            trackTitleText.setVisibility(View.VISIBLE);
            String artistName = "";
            // The artist name prefers the ja entry of artist.name and falls back to artistName;
            // the adapter gets the same name for its rows.
            if (null != mAlbum.artist && null != mAlbum.artist.name
                    && !mAlbum.artist.name.isEmpty()) {
                artistName = mAlbum.artist.name.get("ja");
            } else if (!TextUtils.isEmpty(mAlbum.artistName)) {
                artistName = mAlbum.artistName;
            }
            ((StoreTrackAdapter) trackAdapter).setArtistName(artistName);

            if (!TextUtils.isEmpty(artistName)) {
                // The artist link is disabled and shown plain when there is no artist object, or
                // when its exceptionalArtistFlag parses as true. Otherwise it is underlined and
                // enabled, and onClick opens the artist page.
                if (null == mAlbum.artist || Boolean.parseBoolean(mAlbum.artist.exceptionalArtistFlag)) {
                    loadMoreIcon.setVisibility(View.GONE);
                    artistText.setText(artistName);
                    mArtistViewGroup.setEnabled(false);
                } else {
                    loadMoreIcon.setVisibility(View.VISIBLE);
                    Spannable content = Spannable.Factory.getInstance()
                            .newSpannable(artistName);
                    UnderlineSpan span = new UnderlineSpan();
                    content.setSpan(span, 0, artistName.length(),
                            content.getSpanFlags(span));
                    artistText.setText(content, TextView.BufferType.SPANNABLE);
                    mArtistViewGroup.setEnabled(true);
                }
                artistText.setVisibility(View.VISIBLE);
            } else {
                artistText.setVisibility(View.INVISIBLE);
                mArtistViewGroup.setVisibility(View.INVISIBLE);

            }

            if (mIsAlbumCma) {
                sectionGroup.setVisibility(View.VISIBLE);
                discountPurchaseText.setVisibility(View.VISIBLE);
                discountPurchaseBar.setVisibility(View.VISIBLE);
            }

            if (null != mAlbum.title) {
                if (!TextUtils.isEmpty(mAlbum.title.get("ja"))) {
                    trackTitleText.setText(mAlbum.title.get("ja"));
                }
            }

            // Album purchase is hidden when there is no include price.
            if (null == mAlbum.price || mAlbum.price.isEmpty()
                    || TextUtils.isEmpty(mAlbum.price.get("include"))) {
                albumPurchaseLayout.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mAlbum.comment)) {
                if (null != commentLayout && null != commentText
                        && null != commentMoreIcon) {
                    commentLayout.setVisibility(View.VISIBLE);
                    commentText.setText(mAlbum.comment);
                    // The listener waits until layout so the ellipsis check sees the real lines,
                    // and it removes itself on the first call, so it runs once per bind. Only an
                    // ellipsized comment makes the layout clickable, and onClick then shows the
                    // full comment.
                    commentText.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    commentText.getViewTreeObserver()
                                            .removeOnPreDrawListener(this);
                                    boolean isEllipsize = AdvertisingHelper
                                            .isTextEllipsized(commentText);
                                    if (isEllipsize) {
                                        commentLayout.setClickable(true);
                                        commentMoreIcon
                                                .setVisibility(View.VISIBLE);
                                    } else {
                                        commentLayout.setClickable(false);
                                        commentMoreIcon
                                                .setVisibility(View.GONE);
                                    }
                                    return true;
                                }
                            });
                }
            } else {
                if (null != commentLayout) {
                    commentLayout.setVisibility(View.GONE);
                }
            }

            // Boolean.valueOf(String) is true only for the text true in any letter case; null or
            // any other value hides the forward-lock notice.
            boolean forwardLock = Boolean.valueOf(mAlbum.forwardLock);
            if (forwardLock) {
                forwardLockLayout.setVisibility(View.VISIBLE);
            } else {
                forwardLockLayout.setVisibility(View.GONE);
            }

            // Without a photo link the fixed no-image jacket is shown.
            if (null != mAlbum.link && mAlbum.link.containsKey("photo")
                    && null != mAlbum.link.get("photo")) {
                loadJacketImage(Uri.parse(mAlbum.link.get("photo")));
            } else {
                jacketImage.setImageResource(R.drawable.noimg_album_l);
            }

            refreshPresents();

            showTrackInfo();
        } catch (NullPointerException e) {
        }

    }

    /**
     * Switches the page to its no-album state. The main info, expand view and footer are hidden,
     * and the no-info group shows the no-album text and the hi-res not-supported text. Read-more
     * progress stops and the list footer is removed.
     */
    protected void placeExpandView() {

        mainInfoGroup.setVisibility(View.GONE);
        expandView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        noMessageText.setText(appContext.getString(R.string.store_track_noalbum));

        hiResNotSupportedText.setVisibility(View.VISIBLE);
        hiResNotSupportedText.setText(appContext.getString(R.string
                .store_track_device_not_support_hires));

        noInfoGroup.setVisibility(View.VISIBLE);
        setReadMoreProgress(false);
        listView.removeFooterView(footerContainer);

    }

    /**
     * Requests one page of an album's tracks: size tracks starting at index start. Discount albums
     * use TrackDiscountRequest with the member token from the default preferences, but only while
     * logged in. A logged-out discount album falls to the plain AlbumTracksRequest. A logged-in
     * discount request with no stored token sends nothing and returns null.
     */
    private ApiResult getTrackPage(String albumId, int start, boolean isCma, int size) {

        ApiResult response = null;
        if (isCma && LoginHelper.isLoggedIn(appContext)) {
            String frontSession = PreferenceManager.getDefaultSharedPreferences(appContext).getString("key_recocoku_member_auth_token", null);
            if (!TextUtils.isEmpty(frontSession)) {
                TrackDiscountRequest request = new TrackDiscountRequest(appContext, frontSession, albumId, start, size);
                response = AppFrontApiHelper.request(this.appContext, request);
            }
        } else {
            AlbumTracksRequest request = new AlbumTracksRequest(appContext, albumId, start, size);
            response = AppFrontApiHelper.request(this.appContext, request);
        }

        return response;
    }


    /**
     * Records where each disc of a newly added first page starts. Positions are offset by the
     * current mTracks size, only disc numbers above 0 count, and each number is kept once, at its
     * first track. For example with 10 tracks already listed and discs 1, 1, 2, 2, 2 it finds {10:
     * 1, 12: 2}, max_num_disc 2, first_position 10 and last_position 15.
     */
    private HashMap<String, Integer> registerDiscs(List<Track2> tracks) {

        HashMap<Integer, Integer> discNumbers1 = new HashMap<Integer, Integer>();
        
        HashMap<String, Integer> result1 = new HashMap<String, Integer>();
        
        int offset = mTracks.size();
        int maxDiscNum = 0;
        for (int jx = 0; jx < tracks.size(); jx++) {
            Track2 track = tracks.get(jx);
            if (!TextUtils.isEmpty(track.discNo) && TextUtils.isDigitsOnly(track.discNo)) {
                try {
                    int number = Integer.valueOf(track.discNo);
                    if (number <= 0) {
                        continue;
                    }

                    if (!discNumbers1.containsValue(number)) {
                        if (number > maxDiscNum) {
                            maxDiscNum = number;
                        }

                        discNumbers1.put(offset + jx, number);
                    }
                } catch (NumberFormatException e) {
                    Logger.logWarningException(logTag, e);
                }
            }
        }

        // Labels are merged into the static map only when at least two discs appeared; a
        // single-disc page adds none but still reports its maximum.
        if (discNumbers1.size() > 1) {
            discNumbers.putAll(discNumbers1);
        }
        result1.put("max_num_disc", maxDiscNum);
        result1.put("first_position", mTracks.size());
        result1.put("last_position", mTracks.size() + tracks.size());
        
        return result1;
        
    }

    /**
     * Builds the read-more footer map for an album's first page. position_header and index_insert
     * are list positions, and next_position is the number of tracks shown, used as the start of
     * the next request. The total comes from the response count when it is non-zero, else from
     * album.trackCount, else from the page size. visible_footer is true while the total exceeds
     * what is shown, for example 12 against 5.
     */
    private HashMap<String, Object> buildFooterSection(final Album2 album,
            List<Track2> tracks, boolean isCma, HashMap<String, Integer> info, Integer offset) {

        HashMap<String, Object> result = null;

        if (null != album) {
            result = new HashMap<String, Object>();
            result.put("position_header", mTracks.size());
            result.put("album_id", album.id);
            result.put("is_cma", isCma);
            result.put("next_position", tracks.size());
            result.put("index_insert", mTracks.size() + tracks.size());
            int maxCount = tracks.size();
            if (offset != 0) {
            	maxCount = offset;
            } else if (null != album.trackCount) {
                maxCount = Integer.parseInt(album.trackCount);
            }
            result.put("track_count", maxCount);
            result.put("visible_footer", maxCount > tracks.size());
            result.putAll(info);
        }

        return result;
    }
    /**
     * Builds the header map for an album row: artist name, disc count, summed file size, type,
     * quality and price texts, bargain text, the album itself and its CMA flag. Returns null for a
     * null album.
     */
    private HashMap<String, Object> buildHeaderSection(final Album2 album,
                                                       List<Track2> tracks, String str, boolean isCma) {

        HashMap<String, Object> result = null;

        if (null != album) {
            result = new HashMap<String, Object>();
            String artistName = album.artistName;
            if (TextUtils.isEmpty(artistName) && null != album.artist
                    && null != album.artist.name && !album.artist.name.isEmpty()) {
                artistName = album.artist.name.get("ja");
            }
            result.put("artist_name", artistName);
            String discountStr = album.discCount;
            // Holds album.discCount parsed as an integer, 0 when the value is empty or unparsable.
            int discount = 0;
            try {
                if (!TextUtils.isEmpty(discountStr)) {
                    discount = Integer.parseInt(discountStr);
                }
            } catch (NumberFormatException e) {
            }
            result.put("discount", discount);
            int st = 0;

            int remain = tracks.size();

            // At most the first 100 tracks count toward the size, matching the page size that
            // updateTabSelection requests.
            if (remain > 100) {
                remain = 100;
            }
            // With the key_high_quality preference on, a track's second music file is used when it
            // has more than one; otherwise its first. Sizes are summed as integers and stored as a
            // string.
            boolean isSp = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("key_high_quality", false);

            int totalSize = 0;
            for (int i = st; i < remain; i++) {
                Track2 t = tracks.get(i);
                if (null != t && null != t.musicfiles) {
                    MusicFile musicfile;
                    if (isSp && t.musicfiles.size() > 1) {
                        //高音質
                        musicfile = t.musicfiles.get(1);
                    } else {
                        //低音質もしくは高音質音源リストが取れなかった場合
                        musicfile = t.musicfiles.get(0);
                    }
                    if (null != musicfile) {
                        totalSize += Integer.parseInt(musicfile.size);
                    }
                }
            }
            result.put("size_album", String.valueOf(totalSize));
            result.put("album_type", buildTypeLabel(album));
            // The quality text is followed by a space and the album_quanlity format of trackCount,
            // with nothing after the space when trackCount is null. The not-sold variant holds the
            // quality text alone.
            result.put("header_type", new SpannableStringBuilder(TextUtils.concat(getQualityLabel(album), " ", album.trackCount == null ? "" : String.format(getString(R.string.album_quanlity), album.trackCount))));
            result.put("header_type_album_not_sold", new SpannableStringBuilder(TextUtils.concat(getQualityLabel(album))));
            result.put("album_price", buildPriceText(album, isCma));
            result.put("album", album);
            result.put("is_cma", isCma);
            result.put("bargain", str);
        }

        return result;
    }

    /**
     * Updates the static section maps after a read-more page of increased tracks was inserted into
     * mTracks at the footer's index_insert. Headers after the section header and disc labels after
     * the section footer move down by increased. New disc labels are added for the inserted
     * tracks, and footer entries are rekeyed and updated. firstDisc and lastDisc receive the tag's
     * first_position and last_position.
     */
    private void shiftPositions(int sectionIndex, int sectionFooter,
                                int increased, int maxNumDisc, int firstDisc, int lastDisc, List<Track2> tracks) {

        HashMap<Integer, Object> headersTmp = new HashMap<Integer, Object>();
        HashMap<Integer, Object> albumSectionsTmp = new HashMap<Integer, Object>();

        HashMap<Integer, Object> discNumbersTmp = new HashMap<Integer, Object>();
        for (Integer i : headerSections.keySet()) {
            int x = i;
            if (i > sectionIndex) {
                x = i + increased;
            }
            headersTmp.put(x, headerSections.get(i));
        }
        headerSections = headersTmp;

        for (Integer i : discNumbers.keySet()) {
            int x = i;
            if (i > sectionFooter) {
                x = i + increased;
            }
            discNumbersTmp.put(x, discNumbers.get(i));
        }
        discNumbers = discNumbersTmp;

        // Collects labels for the inserted tracks at lastDisc + ix. When the section had fewer
        // than two discs, a disc 1 label is placed at lastDisc first, and it is kept only if a
        // higher disc follows. For example with max 1 and new discs 1, 1, 2 the map becomes
        // {lastDisc: 1, lastDisc+2: 2} and is merged, while all-1 tracks leave one entry and
        // nothing is merged.
        HashMap<Integer, Integer> discNumbers2 = new HashMap<Integer, Integer>();

        if (maxNumDisc < 2) {
            discNumbers2.put(lastDisc, 1);
        }

        int maxNumDisc2 = maxNumDisc;
        for (int ix = 0; ix < tracks.size(); ix++) {
            Track2 track = tracks.get(ix);
            // Tracks with an empty or non-digit discNo are skipped, as in registerDiscs.
            if (TextUtils.isEmpty(track.discNo) || !TextUtils.isDigitsOnly(track.discNo)) {
                continue;
            }
            int n = Integer.parseInt(track.discNo);
            // Only disc numbers higher than the section's previous maximum get a new label. Each
            // is placed at its first inserted position, lastDisc + ix.
            if (n > maxNumDisc) {
                if (!discNumbers2.containsValue(n)) {
                    discNumbers2.put(lastDisc + ix, n);
                }
                maxNumDisc2 = n;

            }
        }

        // A section that already had two or more discs merges any new label; a section with fewer
        // merges only when at least two labels were collected.
        if (maxNumDisc >= 2 && discNumbers2.size() > 0) {
            discNumbers.putAll(discNumbers2);
        } else if (maxNumDisc < 2 && discNumbers2.size() > 1) {
            discNumbers.putAll(discNumbers2);
        }

        // Only the entry for the expanded footer is updated in place; footers later in the list
        // just move by increased, with all their positions.
        for (Integer i : albumSections.keySet()) {
            int x = i;
            HashMap<String, Object> info = (HashMap<String, Object>) albumSections.get(i);
            if (x == sectionFooter) {
                x = i + increased;

                // Whether tracks remain decides the footer's fate. With track_count 12,
                // next_position 5 and 7 new tracks, 12 > 12 is false and the entry is dropped, so
                // no footer is shown. With track_count 200 and 100 new tracks, 200 > 105 keeps it
                // with next_position 105.
                boolean hasMoreTracks = ((Integer) info.get("track_count")) > ((Integer) info.get("next_position")) + increased;
                if (!hasMoreTracks) {
                    continue;
                }

                info.put("visible_footer", hasMoreTracks);
                info.put("next_position", (Integer) info.get("next_position") + increased);
                info.put("index_insert", (Integer) info.get("index_insert") + increased);
                info.put("last_position", (Integer) info.get("last_position") + increased);
                info.put("max_num_disc", maxNumDisc2);
            } else if (x > sectionFooter) {
                x = i + increased;
                info.put("index_insert", (Integer) info.get("index_insert") + increased);
                info.put("last_position", (Integer) info.get("last_position") + increased);
                info.put("first_position", (Integer) info.get("first_position") + increased);
                info.put("position_header", (Integer) info.get("position_header") + increased);
            }
            albumSectionsTmp.put(x, info);
        }
        albumSections = albumSectionsTmp;

    }

    /**
     * Empties the three static section maps before the first-page load rebuilds them. Being
     * static, the maps are shared by every instance of this fragment.
     */
    public static void refreshFooterLayout() {

        headerSections.clear();
        albumSections.clear();
        discNumbers.clear();


    }

    /**
     * Fetches track pages in the background and merges them into mTracks and the section maps. On
     * the first page, each album from presentWidget gets one request of up to 100 tracks with its
     * own discount flag, and each result is published with its album and flag. Afterwards one
     * read-more request for mReadMoreTag's album is published alone. onPostExecute then hands
     * mTracks to the adapter.
     */
    private void updateTabSelection() {

        new AsyncTask<Void, Object, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Nothing is loaded until an album id is known.
                if (null == appContext || TextUtils.isEmpty(mAlbumId)) {
                    return null;
                }
                try {
                    if (mIsFirstPage) {
                        List<Album2> albums = presentWidget.getAllAlbums();
                        if (albums == null || albums.size() <= 0) {
                            return null;
                        }
                        mTracks.clear();
                        StoreAlbumFragment.refreshFooterLayout();
                        for (Album2 album : albums) {
                            // Marks the trial state for update when this album is the page's own
                            // album.
                            loadTracksByType(album.id);
                            boolean isCma = hasDiscountPrice(album);
                            ApiResult response = getTrackPage(album.id, 0, isCma, 100);
                            publishProgress(response, album, isCma);

                        }
                    } else {
                        ApiResult response = getTrackPage(mReadMoreTag.get("album_id").toString(), (Integer) mReadMoreTag.get("next_position"),
                                (Boolean) mReadMoreTag.get("is_cma"), 100);
                        // The read-more result is published without album or flag, so
                        // onProgressUpdate's read-more branch reads only values[0].
                        publishProgress(response);
                    }


                } catch (Exception e) {
                    Logger.logError(logTag, e.getStackTrace().toString());
                }

                return null;
            }


            @Override
            protected void onProgressUpdate(Object... values) {
                if (isDetached() || null == appContext || null == trackAdapter) {
                    return;
                }

                if (null == values) {
                    showNoTrack();
                } else if (values[0] instanceof TrackListResponse2 || values[0] instanceof AlbumTracksResponse) {
                    try {
                        List<Track2> tracks = null;
                        int offset = 0;
                        if (values[0] instanceof TrackListResponse2) {
                            TrackListResponse2 response = (TrackListResponse2) values[0];
                            tracks = response.getTracks();
                            // The total used for the footer comes from getCount for
                            // discount responses and from getTotalCount for plain album responses.
                            offset = response.getCount();
                        } else if (values[0] instanceof AlbumTracksResponse) {
                            AlbumTracksResponse response = (AlbumTracksResponse) values[0];
                            tracks = response.getTracks();
                            // Plain album responses also take their total from getCount.
                            offset = response.getCount();
                        }

                        // The trial overlays are updated from the first page processed after
                        // loadTracksByType set the flag, and updateTrialState then clears it.
                        if (mIsNeedUpdateTrialState) {
                            StoreAlbumFragment.this.updateTrialState(tracks);

                        }

                        if (null != tracks && tracks.size() > 0) {
                            if (mIsFirstPage) {

                                // The bargain text is computed from the whole page, but only its
                                // first five tracks are listed. The header is keyed at the current
                                // mTracks size and the footer at the index of the last listed
                                // track. With an empty list and a 12-track page, the header goes
                                // to 0, the footer to 4, and the next album starts at 5.
                                String str = buildBargainText((Album2) values[1], tracks, (Boolean) values[2]);
                                int remain = tracks.size();
                                List<Track2> firstTracks = tracks.subList(0, tracks.size() > 5 ? 5 : remain);
                                HashMap<String, Integer> info = registerDiscs(firstTracks);
                                headerSections.put(mTracks.size(), buildHeaderSection((Album2) values[1], tracks, str, (Boolean) values[2]));
                                albumSections.put(mTracks.size() + firstTracks.size() - 1, buildFooterSection((Album2) values[1], firstTracks,
                                (Boolean) values[2], info, offset));
                                mTracks.addAll(firstTracks);

                            } else {
                                // A read-more page is inserted at the footer's index_insert, and
                                // shiftPositions then moves every later key by the page size.
                                mTracks.addAll((Integer) mReadMoreTag.get("index_insert"), tracks);
                                shiftPositions((Integer) mReadMoreTag.get("position_header"), (Integer) mReadMoreTag.get("position_footer"),
                                        tracks.size(), (Integer) mReadMoreTag.get("max_num_disc"), (Integer) mReadMoreTag.get("first_position"),
                                        (Integer) mReadMoreTag.get("last_position"), tracks);
                            }
                        }
                    } catch (Exception e) {
                        Logger.logError(logTag, e.getStackTrace().toString());
                    }
                } else if (values[0] instanceof ApiError) {
                    // Errors go to the superclass handlers; nothing is added to the list.
                    handleApiError((ApiError) values[0]);
                } else if (values[0] instanceof FailureResponse) {
                    handleFailure((FailureResponse) values[0]);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
               if (isDetached() || null == appContext || null == trackAdapter) {
                    return;
               }

               hideErrorState();

               try {
               		// After the first non-empty result the fragment switches to read-more mode,
               		// the adapter gets the whole list, and the footer row's spinner stops and the
               		// row is enabled again. An empty result only removes the list footer.
               		if (null != mTracks && mTracks.size() > 0) {
                    	mIsFirstPage = false;
                    	trackAdapter.clear();
                    	((StoreTrackAdapter)trackAdapter).setTracks(mTracks, null, null, null, null);
                    	listView.removeFooterView(footerContainer);
                    	setReadMoreProgress(mFrameLayout, false);
                    	if (null != mFrameLayout) {
                    	    mFrameLayout.setEnabled(true);
                    	}
                	} else {
                		listView.removeFooterView(footerContainer);
                	}
                    trackAdapter.notifyDataSetChanged();

                    pendingListShown = true;
                    setListShownSafely(true);
                } catch (Exception e) {
                    Logger.logError(logTag, e.getStackTrace().toString());
                }

            }
        }.execute();

    }

	/**
	 * Returns the savings text for an album header, or null. The include prices of the page's
	 * tracks are summed and compared with the album price, or with its discount price for CMA. The
	 * savings must exceed 100 when the page has more than five tracks, else 50. For example ten
	 * tracks at 250 against an album price of 2000 save 500, so the text with 500 is returned;
	 * three at 250 against 720 save 30, so the result is null.
	 */
	private String buildBargainText(Album2 album, List<Track2> tracks, boolean isCma) {
		int totalTrack;
		int remainingTrack;
		String bargain = null;
		int totalPrice = 0;
		if (null == tracks || tracks.isEmpty() || (null == album) || (null == album.price)) {
			return bargain;
		}
		if(TextUtils.isEmpty(album.price.get("include"))){
		    return bargain;
		}

		try {
			totalTrack = tracks.size();
			remainingTrack = (totalTrack > 5 ? 100 : 50);
			int price;
		
			if (isCma) {
			    price = Integer.valueOf(album.discountPrice.get("include"));
			} else {
			    price = Integer.valueOf(album.price.get("include"));
			}
		
			for (Track2 t : tracks) {
			    if (null != t && null != t.price) {
					String priceStr = t.price.get("include");
				    if (!TextUtils.isEmpty(priceStr)) {
						try {
						    totalPrice += Integer.valueOf(priceStr);
						} catch (NumberFormatException e) {
						    Logger.logWarningException(logTag, e);
						}
					}
				}
			}
		
			int allTrack = -1;
			try {
				if (!TextUtils.isEmpty(album.trackCount)) {
			        allTrack = Integer.valueOf(album.trackCount);
			    }
			} catch (NumberFormatException e) {
			    Logger.logWarningException(logTag, e);
			}
		
			// A full 100-track page of an album with more tracks, or with an unknown count, covers
			// only part of the album, so the text without an amount is used.
			if ((totalTrack == 100)
			    && (allTrack == -1 || allTrack > 100)) {
				int bigBargain = totalPrice - price;
				
				if (bigBargain > remainingTrack) {
				    if (isCma) {
						bargain = appContext.getString(R.string.album_heading_cma_no_price);
				    }else {
						bargain = appContext.getString(R.string.store_track_album_bargain_noprice);
				    }
				}
			} else {
				int smallBargain = totalPrice - price;
				if (smallBargain > remainingTrack) {
			    	if (isCma) {
						bargain = appContext.getString(R.string.album_heading_cma, smallBargain);
				    } else {
						bargain = appContext.getString(R.string.store_track_album_bargain_price, smallBargain);
				    }
				}
			}
		} catch (NumberFormatException nfe) {
            Logger.logWarningException(logTag, nfe);
		}
		return bargain;
	}

    /**
     * Loads the album rating into the header. The rating views are hidden and a RateRequest for
     * selectedAlbumId runs in the background. With an empty selectedAlbumId no request is sent and
     * the null result shows the review_failed text; the track list is still loaded afterwards.
     */
    @Override
    protected void updateTrialInfo() {
        ratingBar.setVisibility(View.GONE);
        ratingText.setVisibility(View.GONE);
        ratingCountText.setVisibility(View.GONE);
        ratingErrorText.setVisibility(View.GONE);
        ratingTextGroup.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(Void... params) {
                if (null == appContext || TextUtils.isEmpty(selectedAlbumId)) {
                    return null;
                }

                RateRequest request = new RateRequest(appContext, selectedAlbumId,
                        "ALBUM");
                return AppFrontApiHelper.request(appContext, request);
            }

            @Override
            protected void onPostExecute(ApiResult response) {

                if (isDetached() || null == appContext) {
                    return;
                }
                if (null != response && !(response instanceof ApiError)
                        && !(response instanceof FailureResponse)) {
                    if (response instanceof RateResponse) {
                        RateResponse r = (RateResponse) response;
                        Rating2 rating = r.getRating();
						try {
                            // Score and count are shown only for a public rating with a positive
                            // score and a positive count. A non-public flag shows the
                            // private-review text, and any other rating shows an empty bar. A
                            // score or count that does not parse ends in the no-review text.
                            if (null != rating && !TextUtils.isEmpty(rating.publicFlag)
                                    && Boolean.parseBoolean(rating.publicFlag)
                                    && !TextUtils.isEmpty(rating.score)
                                    && Float.valueOf(rating.score) > 0
                                    && !TextUtils.isEmpty(rating.count)
                                    && Integer.parseInt(rating.count) > 0) {


                                // 評価値の丸め
                                float score = Float.valueOf(rating.score);
                                // Rounds the score to half stars. The fractional part is rounded
                                // half-up to one decimal: 0.8 or more goes to the next whole
                                // number, 0.3 or more adds a half, and smaller values drop. For
                                // example 3.75 becomes 4.0, 3.25 becomes 3.5 because 0.25 rounds
                                // to 0.3, and 3.125 becomes 3.0.
                                String decimalFromFloat = String.valueOf(score % 1.0);
                                double rateDouble = new BigDecimal(decimalFromFloat).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                float intValue = new BigDecimal(String.valueOf((score))).setScale(0, BigDecimal.ROUND_DOWN).floatValue();
                                if (rateDouble >= 0.8) {
                                    intValue++;
                                } else if (rateDouble >= 0.3) {
                                    intValue += 0.5;
                                }

                                ratingText.setText(appContext.getString(R.string.store_track_rate2, intValue));

                                if (!TextUtils.isEmpty(rating.count)) {
                                    ratingCountText.setVisibility(View.VISIBLE);

                                    String str = appContext.getString(R.string.store_track_reviewcount, rating.count);
                                    SpannableStringBuilder content = new SpannableStringBuilder(str);
                                    UnderlineSpan span = new UnderlineSpan();
                                    content.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ratingCountText.setText(content);

                                    // Stored for the rating tap in onClick.
                                    reviewCount = Integer.parseInt(rating.count);
                                }
                                ratingBar.setRating(intValue);
                                ratingBar.setVisibility(View.VISIBLE);
                                ratingText.setVisibility(View.VISIBLE);} else if (null != rating && !TextUtils.isEmpty(rating.publicFlag)
                                    && !Boolean.parseBoolean(rating.publicFlag)) {
                                    ratingErrorText.setText(appContext.getString(R.string.store_track_privatereview));
                                    ratingErrorText.setVisibility(View.VISIBLE);
                            } else {
                                if (null != ratingBar) {
                                    ratingBar.setRating(0);
                                    ratingBar.setVisibility(View.VISIBLE);
                                }
                            }

                        } catch (NumberFormatException nfe) {
                                ratingErrorText.setText(appContext.getString(R.string.store_track_noreview));
                            ratingErrorText.setVisibility(View.VISIBLE);
                        }

                    }
                } else {
                    ratingErrorText.setText(appContext.getString(R.string.store_track_review_failed));
                    ratingErrorText.setVisibility(View.VISIBLE);
                    ratingBar.setVisibility(View.GONE);
                    // Only -9 and -10 are passed on; other errors just keep the failure text.
                    if (response instanceof ApiError) {
                        // エラーコード取得
                        ApiError apiError = (ApiError) response;
                        Integer epErrorCode = apiError.getStatusCode();
                        switch (epErrorCode) {
                            case -9:
                            case -10:
                                // 機能不制限エラー
                                ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(), epErrorCode, apiError.getMessage(), null);
                                break;
                            default:
                                break;
                        }
                    }

                }
                // The track list load starts once the rating request has finished, whatever its
                // outcome.
                updateTabSelection();
            }

        }.execute();
    }

    /**
     * Adds the album to the wishlist; logged-out users get the login confirmation dialog instead.
     * The post sends the device id, the front session, the token, the ALBUM type and
     * selectedAlbumId. A REGISTERED status marks the button as registered.
     */
    @Override
    protected void registerWishlist() {
        Logger.logDebug(logTag, "registWishList()");

        if (!LoginHelper.isLoggedIn(appContext)) {
            showCommonDialogRes(
                    441,
                    android.R.drawable.ic_dialog_info,
                    R.string.dialog_title_confirm,
                    R.string.wishlist_login_confirm,
                    new Integer[]{
                            R.string.cancel,
                            R.string.dialog_label_login_go});
            return;
        }
        new AsyncTask<Void, Void, ApiResult>() {


            @Override
            protected ApiResult doInBackground(Void... params) {

                if (null == appContext || TextUtils.isEmpty(selectedAlbumId)) {
                    return null;
                }

                String memberId = DeviceInfo.getInstance().getParams().getDeviceId(appContext);
                String Session = PreferenceStore.getFrontSession(appContext);
                String auth = PreferenceStore.getAppFront2Token(appContext);


                WishlistPostRequest request = new WishlistPostRequest(appContext, Session, auth, memberId, "ALBUM",
                        selectedAlbumId);

                ApiResult response = AppFrontApiHelper.request(appContext, request);

                return response;

            }

            @Override
            protected void onPostExecute(ApiResult response) {


                if (isDetached() || !isAdded() || null == appContext) {
                    return;
                } else {
                    if (null != response && response instanceof WishResponse) {
                        jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse wishlist = ((WishResponse) response).getWish();

                        if (null != wishlist && TextUtils.equals("REGISTERED", wishlist.status)) {
                            updateWislistRegisteredStatus();
                        }

                    }
                    if (null != response && response instanceof ApiError) {
                        // エラーコード取得
                        ApiError apiError = (ApiError) response;
                        Integer epErrorCode = apiError.getStatusCode();
                        switch (epErrorCode) {
                            case -9:
                            case -10:
                                // 機能不制限エラー
                                ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(), epErrorCode, apiError.getMessage(), null);
                                break;
                            default:
                                break;
                        }
                    }
                    if (null != response && response instanceof FailureResponse) {
                        switch (((FailureResponse) response).getCode()) {
                            // This failure code leads to the same login confirmation as the
                            // logged-out case, and the next one to the
                            // wishlist_regist_failure_over alert; other failure codes show
                            // nothing.
                            case "MEMSCMN19102":
                                showCommonDialogRes(
                                        441,
                                        android.R.drawable.ic_dialog_info,
                                        R.string.dialog_title_confirm,
                                        R.string.wishlist_login_confirm,
                                        new Integer[]{
                                                R.string.cancel,
                                                R.string.dialog_label_login_go});
                                return;
                            case "WLAPIE00102":
                                showAlertDialog(
                                        433,
                                        R.string.dialog_title_confirm,
                                        R.string.wishlist_regist_failure_over);
                                return;
                            default:
                                break;
                        }
                    }


                }
            }

        }.execute();

    }

    /**
     * Opens my-artist registration for the album's artist. Past the early return the user is
     * logged in, so the state is always STATE_ARTIST_SEARCH. The dialog opens at most once, until
     * a register callback sets mArtistCheckEnabled again.
     */
    @Override
    protected void checkMyArtistRegister() {
        if (!LoginHelper.isLoggedIn(appContext)) {
            showCommonDialogRes(
                    431,
                    android.R.drawable.ic_dialog_info,
                    R.string.dialog_title_confirm,
                    R.string.myartist_login_confirm,
                    new Integer[]{
                            R.string.cancel,
                            R.string.dialog_label_login_go});
            return;
        }

        if (null == mAlbum) {
            return;
        }
        int state = MyArtistRegisterDialogFragment.RegisterState.STATE_LOGIN.getCode();
        if (LoginHelper.isLoggedIn(appContext)) {
            state = MyArtistRegisterDialogFragment.RegisterState.STATE_ARTIST_SEARCH.getCode();
        }
        Artist2 artist = mAlbum.artist;
        if (null != artist && mArtistCheckEnabled) {

            showMyArtistRegister(state, 8, artist.id, artist.name.get("ja"), logTag);
            mArtistCheckEnabled = false;
        }

    }

    /**
     * The screen id is also the fallback affiliate in bindMusicInfo's search.
     */
    @Override
    protected String getScreenId() {
        return "5099010007";
    }

    /**
     * Builds share data in the background and hands it to the chosen target. The result array
     * holds title, artist name, share URL and the page's og image URL, in that order. Type 3
     * shares text and URL through shareToLine, type 0 opens SnsFeedStoreFragment after setCallback
     * with 2, and every other type goes to shareToFacebook.
     */
    @Override
    protected void postToSns(final int type) {
        showProgressDialog();
        new AsyncTask<Void, Void, String[]>() {
            private String userAgent;
            private long startTime;

            @Override
            protected String[] doInBackground(Void... params) {
                String albumId = null;
                String coment = null;
                String shareTitle = null;
                String artistName = null;

                if (null != mAlbum) {
                    albumId = mAlbum.id;
                    shareTitle = (null != mAlbum.title && mAlbum.title.containsKey("ja")) ? mAlbum
                            .title.get("ja") : null;
                    // The artist name falls back to artistName when artist.name has no ja entry.
                    artistName = (null != mAlbum.artist && null != mAlbum.artist.name && !TextUtils
                            .isEmpty(mAlbum.artist.name.get("ja"))) ? mAlbum.artist.name
                            .get("ja") : mAlbum.artistName;
                }
                String shareUrl = buildSnsUrl(type, albumId);

                Logger.logDebug(logTag, "getAlbumPageUrl end: " + (System.currentTimeMillis() - startTime)
                        + "ms");

                // Type 3 skips fetching the page, so result[3] stays null for it.
                if (type != 3) {
                    coment = SnsShareHelper
                            .unescapeHtmlAmpersand(StoreTrackFragment.fetchOgImageUrl(shareUrl, userAgent));
                }
                String[] resultData = new String[]{shareTitle, artistName, shareUrl, coment};

                Logger.logDebug(logTag, "getSourceText end: " + (System.currentTimeMillis() - startTime)
                        + "ms");

                return resultData;
            }

            @Override
            protected void onPreExecute() {
                // The user agent is read from a short-lived WebView before the background work,
                // and it is sent with the og image fetch.
                WebView webView = new WebView(appContext);
                WebSettings webSettings = webView.getSettings();
                userAgent = webSettings.getUserAgentString();
                webView.destroy();
                System.out.println("------- HTTP_USER_AGENT " + userAgent);
                startTime = System.currentTimeMillis();
                Logger.logDebug(logTag, "sns post request start.");
            }

            @Override
            protected void onPostExecute(String[] result) {
                if (type == 3) {
                    // タグ送信
                    AnalyticsTracker.getInstance().trackEvent("SNS", "view", "view_sns_dialog_LINE_app", 0);
                    // 開発用
                    Logger.logDebug("SNS-view", "view_sns_dialog_LINE_app");

                    String shareUrl = result[2];
                    String mailBody = SnsShareHelper.buildAlbumFeedText(appContext, result[0], result[1], shareUrl);
                    SnsShareHelper.shareToLine(appContext, mailBody, shareUrl);
                } else if (type == 0) {

                    AnalyticsTracker.getInstance().trackSnsView(type);
                    SnsFeedStoreFragment mSnsFeedStore = SnsFeedStoreFragment.newStoreInstance(type, result[0], result[1], result[2], result[3]);
                    mSnsFeedStore.setCallback(StoreAlbumFragment.this, 2);
                    mSnsFeedStore.show(getFragmentManager(), SnsFeedStoreFragment.TAG);

                } else {
                    AnalyticsTracker.getInstance().trackSnsView(type);
                    SnsShareHelper.shareToFacebook(appContext, result[0], result[1],
                            result[2], result[3]);
                }

                dismissProgressDialog();
                Logger.logDebug(logTag, "sns post request end: "
                        + (System.currentTimeMillis() - startTime) + "ms");
            }

        }.execute();
    }



    /**
     * Shows the present groups only when the album has presents and no click has happened on this
     * page yet.
     */
    @Override
    protected void refreshPresents() {
        if (null != mAlbum.presents && !mAlbum.presents.isEmpty() && !mIsClicked) {
            showPresentGroups();
        }

    }

    protected String buildSnsUrl(int type, String albumId) {
        return SnsShareHelper.getAlbumShareUrl(appContext, type, albumId,
                true);
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_store_album_title);
    }

    /**
     * Both register callbacks enable the dialog again; only success is logged.
     */
    @Override
    public void onRegisterSucceeded(String reason1, String reason2) {
        mArtistCheckEnabled = true;
        logMyArtistRegister(logTag);
    }

    @Override
    public void onRegisterFailed(ResultCode code, String s) {
        mArtistCheckEnabled = true;
    }

    /**
     * Both branches pass the flag unchanged. An IllegalStateException from setListShown is
     * ignored, so calls made while the list view is unavailable do nothing.
     */
    @Override
    protected void setListShownSafely(boolean isFirstPage) {
        try {
            if (isFirstPage) {
                setListShown(isFirstPage);
            } else {
                setListShown(isFirstPage);
            }
        } catch (IllegalStateException e) {
        }
    }


    /**
     * True when any trial is of type SINGLE or HIRES_SINGLE, has quality 128 or 320, and has a
     * non-empty trialDownload link; a null or empty list gives false. For example a SINGLE trial
     * at quality 64 never counts, even with a link.
     */
    public static boolean hasTrialDownload(List<Trial> trials) {
        if (null == trials || trials.isEmpty()) {
            return false;
        }

        for (Trial s : trials) {
            String tp = s.type;
            String q = s.quality;
            if (TextUtils.equals("SINGLE", tp)
                    && (TextUtils.equals("128", q) || TextUtils.equals("320",
                    q))) {
                if (null != s.link
                        && !TextUtils.isEmpty(s.link
                        .get("trialDownload"))) {
                    return true;
                }
            } else if (TextUtils.equals("HIRES_SINGLE", tp)
                    && (TextUtils.equals("128", q) || TextUtils
                    .equals("320", q))) {
                if (null != s.link
                        && !TextUtils.isEmpty(s.link
                        .get("trialDownload"))) {
                    return true;
                }
            }

        }

        return false;
    }


    /**
     * Flags the next track page for a trial update when traceId is the page's album id. mAlbumId
     * is non-empty here, because updateTabSelection checks it before loading.
     */
    public void loadTracksByType(String traceId) {

        if (mAlbumId.equals(traceId)) {
            mIsNeedUpdateTrialState = true;
        }

    }


    /**
     * Stops at the first track with a downloadable trial and shows or hides the jacket overlays
     * from that result. An empty list leaves mHasTrial at its previous value.
     */
    public void updateTrialState(List<Track2> tracks) {

        for (Track2 track : tracks) {
            mHasTrial = hasTrialDownload(track.trials);
            if (mHasTrial) {
                break;
            }
        }
        if (!mHasTrial) {
            jacketImage.setEnabled(false);
            mTrialImageView.setClickable(false);
            mTrialImageView.setVisibility(View.GONE);
            mHoverImageView.setVisibility(View.GONE);
        } else {
            jacketImage.setEnabled(true);
            mTrialImageView.setVisibility(View.VISIBLE);
            mHoverImageView.setVisibility(View.VISIBLE);
        }

        mIsNeedUpdateTrialState = false;
    }

    /**
     * Fetches the first 100 wishlist entries, sorted by the -registerdate key. It marks the button
     * as registered when an entry's parent album has a typical album whose id equals mAlbumId, so
     * an album outside those 100 entries is not found.
     */
    private void checkWishlistRegisteredStatus() {
        Logger.logDebug(logTag, "checkWishlistRegisteredStatus()");
        new AsyncTask<Void, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(Void... params) {

                if (null == appContext || null == mAlbumId) {
                    return null;
                }

                String userId = DeviceInfo.getInstance().getParams().getDeviceId(appContext);
                String Session = PreferenceStore.getFrontSession(appContext);
                String auth = PreferenceStore.getAppFront2Token(appContext);

                WishlistGetRequest request = new WishlistGetRequest(appContext, Session, auth, userId, null, null,
                        "-registerdate", 0, 100);
                ApiResult response = AppFrontApiHelper.request(appContext, request);

                return response;

            }

            @Override
            protected void onPostExecute(ApiResult response) {
                if (isDetached() || !isAdded() || null == appContext) {
                    return;
                } else {

                    hideErrorState();

                    // Codes -9 and -10 go to ErrorResponseHandler only when the activity is a
                    // BaseActivity; -1, -2 and -5 share the connection error view.
                    if (null == response || (response instanceof ApiError) || (response instanceof FailureResponse)) {
                        if (response instanceof ApiError) {
                            // エラーコード取得
                            ApiError apiError = (ApiError) response;
                            Integer epErrorCode = apiError.getStatusCode();
                            switch (epErrorCode) {
                                case -9:
                                case -10:
                                    // 機能不制限エラー
                    				if (getActivity() instanceof BaseActivity) {
                    					ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(), epErrorCode, apiError.getMessage(), null);
                    				}
                                    break;
                                case -1:
                                    // 正常にネットワークが接続出来なかった場合の処理
                                case -2:
                                    // ネットワークに接続できなかった、タイムアウトした場合の処理
                                case -5:
                                    //ネットワークが正常に接続出来なかった場合の処理
                                    showConnectError();
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    } else {

                        if (response instanceof WishListResponse) {
                            WishListResponse registeredArtist = (WishListResponse) response;

                            Logger.logDebug(logTag, "mAlbumId = " + mAlbumId);

                            List<jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse> items = registeredArtist.getWishes();

                            Logger.logDebug(logTag, "wishlist count = " + items.size());

                            for (jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse s : items) {
                                if (null != s.parentAlbum) {
                                    Logger.logDebug(logTag, "albumId = " + s.parentAlbum.getTypicalAlbum().id);
                                    if (mAlbumId.equals(s.parentAlbum.getTypicalAlbum().id)) {
                                        updateWislistRegisteredStatus();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }.execute();
    }

    /**
     * Only changes the button while the fragment is attached; the button then shows the registered
     * text and no longer responds to taps.
     */
    private void updateWislistRegisteredStatus() {
        Logger.logDebug(logTag, "updateWislistRegisteredStatus()");
        if (isAdded() && null != appContext) {
            wishlistButton.setText(appContext.getString(R.string.store_track_wishlist_registered));
            wishlistButton.setClickable(false);
        }
    }

    /**
     * Posts to handler and does nothing without one. The wishlist is checked again only while the
     * static sIsAlbum is set and sPendingAction equals 2.
     */
    @Override
    public void updateMember(Member member, boolean isSessionRefresh) {
        if (null == handler) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {

                if (StoreTrackFragment.sIsAlbum && 2 == StoreTrackFragment.sPendingAction) {
                    checkWishlistRegisteredStatus();
                }

            }
        });

    }

}
