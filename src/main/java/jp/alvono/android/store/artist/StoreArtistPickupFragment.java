/*
 * Shows an artist's pickup page as one list: a header with the artist photo, hi-res badge,
 * my-artist registration button, profile and present sections; adapter rows of albums and songs;
 * and a footer with SNS share buttons, library links and related artists. The nested PickupLoader
 * fetches parent albums, optional member discount prices, new songs and general songs in the
 * background, and packs either the merged lists or the first failure into a PickupData.
 * onActivityCreated starts that loader once the views exist, and showPickupResult either logs out,
 * notifies the activity or shows an update dialog on failure, or fills the adapter and records the
 * discounted album ids that onItemClick later reads. SNS sharing goes from a button click through
 * a network check to an AsyncTask, and a pending Twitter connection is resumed in onStart.
 */
package jp.alvono.android.store.artist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistMusicsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistNewMusicsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistParentAlbumsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MyArtistAddRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MyArtistDeleteRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RecommendDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse4;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.NoneStatusResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RegisteredStatusResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.ParentAlbum2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Present;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.dialog.ProgressDialogFragment;
import jp.alvono.android.store.dialog.StoreCommentFragment;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.fragment.SnsFeedArtistFragment;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.sns.SnsPreference;
import jp.alvono.android.store.sns.SnsShareHelper;
import jp.alvono.android.store.sns.TwitterActivity;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.PresentComparator;
import jp.alvono.android.store.widget.RelatedArtistLayout;

/**
 * アーティストページ時のピックアップ画面を表示するタブクラス
 */
public class StoreArtistPickupFragment extends StoreArtistChildFragment implements
        LoaderManager.LoaderCallbacks<StoreArtistPickupFragment.PickupData>, AdapterView.OnItemClickListener {

    /**
     * Loader that keeps the last delivered PickupData, so a restarted fragment gets the old result
     * at once and only fetches again when nothing is cached or the content changed; all network
     * work runs in buildPickup on the loader's background thread.
     */
    private static class PickupLoader extends AsyncTaskLoader<PickupData> {

        /**
         * Artist whose id and link map drive every request; set once in the constructor.
         */
        private Artist2 mArtist;
        /**
         * Last delivered result; null means nothing is cached, which makes onStartLoading force a
         * load, and onReset sets it back to null.
         */
        private PickupData mCachedResult = null;

        public PickupLoader(Context context, Artist2 artist) {
            super(context);
            mArtist = artist;
        }

        /**
         * Runs the requests in order and returns null when a response has an unexpected type;
         * otherwise exactly one outcome is filled in: response for a server failure, errorResult
         * for an ApiError, or albums and musics on full success. A failure at any step stops the
         * chain, so albums are never returned without songs.
         */
        public PickupData buildPickup() {
            PickupData result = new PickupData();

            ApiResult apiResult;
            List<Album2> albums = new ArrayList<Album2>();
            // Httpリクエストを作成
            ArtistParentAlbumsRequest albumsRequest = new ArtistParentAlbumsRequest(getContext(), mArtist.id, null, 0, 5);
            // Http実行
            apiResult = AppFrontApiHelper.request(getContext(), albumsRequest);
            // Ids collected here from the first pass over the albums are what the discount request
            // receives.
            ArrayList<String> albumIds = new ArrayList<String>();
            // Only AlbumListResponse2 counts as success for the album step; the other result types
            // are handled by the branches at the end of the method.
            if (apiResult instanceof AlbumListResponse2) {// 成功
                // A null parent album list skips the discount step but still goes on to the song
                // requests with an empty album list.
                if (((AlbumListResponse2) apiResult).getParentAlbums() != null) {
                    for (ParentAlbum2 parentAlbum : ((AlbumListResponse2) apiResult).getParentAlbums()) {
                        // Flattens every parent album's album list into one list, keeping parent
                        // order.
                        albums.addAll(parentAlbum.getAlbumList());
                    }
                    // アルバムIDを取得する
                    for (Album2 album : (ArrayList<Album2>) albums) {
                        // Albums without an id are skipped because the discount merge matches by
                        // id.
                        if (!TextUtils.isEmpty(album.id)) {
                            albumIds.add(album.id);
                        }
                    }
                    // Httpリクエストを作成
                    if (LoginHelper.isLoggedIn(getContext())) {
                        // 会員認証トークンを取得
                        String webstoreToken = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(
                                "key_recocoku_member_auth_token", null);
                        // Discount prices are only asked for when the member is logged in, the
                        // stored token is non-empty and at least one album id exists; otherwise
                        // albums keep their list prices and result.albumIds stays null.
                        if (!TextUtils.isEmpty(webstoreToken) && albumIds.size() != 0) {
                            // Sends type "ALBUM", the collected ids and the same 0, 5 paging
                            // arguments used for the album request.
                            RecommendDiscountRequest discountRequest = new RecommendDiscountRequest(getContext(),
                                    webstoreToken, "ALBUM", albumIds, 0, 5);
                            discountRequest.setEp(true);
                            ApiResult discountResult = AppFrontApiHelper.request(getContext(), discountRequest);
                            // Merge: for each original album in order, a discount entry with the
                            // same id replaces it when both "include" prices parse as integers,
                            // the discounted one is nonzero, and the two differ. Example: list
                            // "1500", discount "1200" gives a replacement and its id goes into
                            // updateAlbumIds; discount "1500" or "0" keeps the original album.
                            if (discountResult instanceof AlbumListResponse4) {
                                ArrayList<String> updateAlbumIds = new ArrayList<String>();
                                List<Album2> update = ((AlbumListResponse4) discountResult).getAlbums();
                                List<Album2> newAlbums = new ArrayList<Album2>();
                                if (update != null) {
                                    // Flag for the current outer album; it is reset after each
                                    // album so the next one starts as not replaced.
                                    boolean isUpdate = false;
                                    for (Album2 album : (ArrayList<Album2>) albums) {
                                        for (Album2 updateAlbum : update) {
                                            if (!TextUtils.isEmpty(album.id) && album.id.equals(updateAlbum.id)) {
                                                String albumPrice = album.price.get("include");
                                                String updateAlbumPrice = updateAlbum.discountPrice.get("include");
                                                if (!TextUtils.isEmpty(updateAlbumPrice) && AdvertisingHelper.isInteger(updateAlbumPrice)
                                                        && Integer.parseInt(updateAlbumPrice) != 0 && !TextUtils.isEmpty(albumPrice)
                                                        && AdvertisingHelper.isInteger(albumPrice)
                                                        && Integer.parseInt(updateAlbumPrice) < Integer.parseInt(albumPrice)) {
                                                    // The greater-than branch below does the same as
                                                    // this one, so any nonzero differing price counts,
                                                    // whether lower or higher.
                                                    isUpdate = true;
                                                    // The discount entry takes the original album's
                                                    // typeList before it goes into the new list.
                                                    updateAlbum.typeList = album.typeList;
                                                    // A discount response that repeats an id adds one
                                                    // copy for each match.
                                                    newAlbums.add(updateAlbum);
                                                    updateAlbumIds.add(updateAlbum.id);
                                                } else if (!TextUtils.isEmpty(updateAlbumPrice) && AdvertisingHelper.isInteger(updateAlbumPrice)
                                                        && Integer.parseInt(updateAlbumPrice) != 0 && !TextUtils.isEmpty(albumPrice)
                                                        && AdvertisingHelper.isInteger(albumPrice)
                                                        && Integer.parseInt(albumPrice) < Integer.parseInt(updateAlbumPrice)) {
                                                    isUpdate = true;
                                                    updateAlbum.typeList = album.typeList;
                                                    newAlbums.add(updateAlbum);
                                                    updateAlbumIds.add(updateAlbum.id);
                                                }
                                            }
                                        }
                                        // Albums with no accepted discount are kept unchanged, so
                                        // the merged list keeps the original order.
                                        if (!isUpdate) {
                                            newAlbums.add(album);
                                        } else {
                                            isUpdate = false;
                                        }
                                    }
                                    // The cast holds because newAlbums is created as an ArrayList.
                                    albums = (ArrayList<Album2>) newAlbums;
                                }
                                // Ids of the replaced albums; empty when the response had no album
                                // list. The fragment stores them as cmaAlbumIds for onItemClick.
                                result.albumIds = updateAlbumIds;
                            } else {
                                // A failed discount call ends the whole build:
                                // authentication-related codes log the member out first, and the
                                // failure is returned without albums or songs.
                                if (discountResult instanceof FailureResponse) {
                                    FailureResponse failure = (FailureResponse) discountResult;
                                    if (failure.isError10503() || failure.isError10502() || failure.isError10501()
                                            || failure.isMemsError()) {
                                        LoginHelper.logout(getContext());
                                    }
                                    result.response = failure;
                                    return result;
                                }
                                if (discountResult instanceof ApiError) {
                                    result.errorResult = (ApiError) discountResult;
                                    return result;
                                }
                                // Any other result type yields null, which showPickupResult
                                // handles like a generic failure.
                                return null;
                            }
                        }
                    }
                }
                if (albums != null) {
                    for (Album2 album : (ArrayList<Album2>) albums) {
                        if (!TextUtils.isEmpty(album.id)) {
                            albumIds.add(album.id);
                        }
                    }
                }

                // Httpリクエストを作成
                ArtistNewMusicsRequest newMusicsRequest = new ArtistNewMusicsRequest(getContext(), mArtist.id, 0, 5);
                // 「新曲」ページURLをリクエストURLとして利用する
                if (mArtist.link != null) {
                    String newmusics = mArtist.link.get("newmusics");
                    if (newmusics != null) {
                        newMusicsRequest.setOverrideUrl(newmusics);
                    }
                }
                // Http実行
                apiResult = AppFrontApiHelper.request(getContext(), newMusicsRequest);
                // After new songs succeed, the general song list is fetched with 0, 10 and may be
                // overridden by the "musics" link.
                if (apiResult instanceof MusicSearchResponse) {// 成功
                    List<Music2> newMusics = ((MusicSearchResponse) apiResult).getMusics();
                    // Httpリクエストを作成
                    ArtistMusicsRequest musicsRequest = new ArtistMusicsRequest(getContext(), mArtist.id, null, null, 0, 10);
                    // 「楽曲」ページURLをリクエストURLとして利用する
                    if (mArtist.link != null) {
                        String musics = mArtist.link.get("musics");
                        if (musics != null) {
                            musicsRequest.setOverrideUrl(musics);
                        }
                    }
                    apiResult = AppFrontApiHelper.request(getContext(), musicsRequest);
                    if (apiResult instanceof MusicSearchResponse) {// 成功
                        List<Music2> musics = ((MusicSearchResponse) apiResult).getMusics();

                        // New songs come first, then songs from the general list that are not
                        // already in it, until the list holds 10. Example: 3 new songs gives temp
                        // = 7; a general list of a, dup, b, … removes dup, undoes the increment
                        // with i--, and then adds a, b and so on. With 10 or more new songs temp
                        // is zero or less and nothing is added.
                        if (newMusics != null && !newMusics.isEmpty()) {
                            int temp = 10 - newMusics.size();
                            for (int i = 0; i < temp; i++) {
                                if (musics != null && !musics.isEmpty()) {
                                    // データを取得後、まだ取得していないデータを選ぶ
                                    Music2 music = musics.remove(0);
                                    boolean isContain = false;
                                    for (Music2 m : newMusics) {
                                        // The duplicate test compares ids with equals, so it
                                        // expects each new song to have an id.
                                        if (m.id.equals(music.id)) {
                                            isContain = true;
                                            break;
                                        }
                                    }
                                    if (isContain) {
                                        // A duplicate does not use up a slot; the loop still ends,
                                        // because each pass removes one item, and once the list is
                                        // empty the body does nothing and i just counts up.
                                        i--;
                                    } else {
                                        newMusics.add(music);
                                    }
                                }
                            }
                        } else {
                            // With no new songs (null or empty), the general list is used as is,
                            // at whatever size the response returned.
                            newMusics = musics;
                        }
                        // Albums are stored only on this full-success path.
                        result.albums = albums;
                        result.musics = newMusics;
                    } else if (apiResult instanceof FailureResponse) {
                        result.response = (FailureResponse) apiResult;
                    } else if (apiResult instanceof ApiError) {
                        ApiError error = (ApiError) apiResult;
                        result.errorResult = error;
                    } else {// 失敗
                        return null;
                    }
                } else if (apiResult instanceof FailureResponse) {
                    result.response = (FailureResponse) apiResult;
                } else if (apiResult instanceof ApiError) {
                    ApiError error = (ApiError) apiResult;
                    result.errorResult = error;
                } else {// 失敗
                    return null;
                }
            } else if (apiResult instanceof FailureResponse) {
                result.response = (FailureResponse) apiResult;
            } else if (apiResult instanceof ApiError) {
                ApiError error = (ApiError) apiResult;
                result.errorResult = error;
            } else {// 失敗
                return null;
            }
            return result;
        }

        /**
         * The cached result is delivered first so the list shows old data right away, and a fresh
         * load follows only if the content changed or nothing is cached yet.
         */
        @Override
        protected void onStartLoading() {
            Logger.logDebug(TAG, "onStartLoading");
            if (mCachedResult != null) {
                deliverPickup(mCachedResult);
            }
            if (takeContentChanged() || mCachedResult == null) {
                forceLoad();
            }
        }

        /**
         * Called on the loader's worker thread, so the blocking requests in buildPickup stay off
         * the main thread.
         */
        @Override
        public PickupData loadInBackground() {
            return buildPickup();
        }

        /**
         * Routes background results through deliverPickup so they are cached as well as delivered.
         */
        @Override
        public void deliverResult(PickupData data) {
            deliverPickup(data);
        }

        /**
         * After a reset the result is dropped. While stopped it is cached but not delivered, and
         * the next onStartLoading delivers it. A null result clears the cache, which makes the
         * next start fetch again.
         */
        public void deliverPickup(PickupData data) {
            Logger.logDebug(TAG, "deliverResult");
            if (isReset()) {
                return;
            }
            mCachedResult = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        /**
         * Clearing the cache makes the next start fetch from the network.
         */
        @Override
        protected void onReset() {
            super.onReset();
            mCachedResult = null;
        }
    }

    /**
     * ピックアップの読み込み結果
     */
    static class PickupData {
        /**
         * Server failure from whichever request failed; when set, the other fields are not filled.
         */
        public FailureResponse response;
        /**
         * Merged album list; only set when every request succeeded.
         */
        public List<Album2> albums;
        /**
         * New songs padded with general songs, up to 10 when new songs exist.
         */
        public List<Music2> musics;
        /**
         * ApiError from whichever request returned one; showPickupResult shows an update dialog
         * from its status code and URL.
         */
        public ApiError errorResult;
        /**
         * Ids of albums replaced by their discount entry; null unless the discount merge ran.
         */
        public ArrayList<String> albumIds;
    }

    /**
     * Base for header and footer sections whose only shared behaviour is visibility; subclasses
     * add their own children and click handling.
     */
    private abstract class ExpandGroup {
        protected View mGroupView;

        public ExpandGroup(View groupView) {
            mGroupView = groupView;
        }

        public void show() {
            mGroupView.setVisibility(View.VISIBLE);
        }

        public void hide() {
            mGroupView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a toggle view to the section it opens; lookups go by view identity, since View does not
     * override equals.
     */
    private HashMap<View, ExpandGroup> expandGroups = new HashMap<View, ExpandGroup>();

    /**
     * Also used as the page name and as the analytics label for my-artist registration.
     */
    private static final String TAG = "StoreArtistPickupFragment";

    private ListView listView;
    private ImageView artistImage;
    private ImageView hiResBadge;

    /**
     * Container around the expandable sections; updateExpandGroups shows it and hideExpandGroups
     * hides it again.
     */
    private View balloonGroup;

    private ImageLoader imageLoader;
    private TextView productsText;
    private View footerContainer;
    /**
     * Created in addFooter, so it stays null when there is no artist; onStart checks for that.
     */
    private SnsShareGroup snsGroup;

    /** 関連アーティストビュー */
    private RelatedArtistLayout relatedArtistView;

    /** アーティストページ用のアダプタ */
    private ArtistPageAdapter adapter;

    /** 最後に押されたSNSボタンのID */
    private int pendingSnsType = 0;

    /** 最終Facebookシェア日時 */
    private long lastFacebookShareTime = 0;

    /** CMAのアルバムIDs */
    private ArrayList<String> cmaAlbumIds = new ArrayList<String>();

    /**
     * Keeps an existing ImageLoader when the fragment is attached again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (imageLoader == null) {
            imageLoader = new ImageLoader();
        }
    }

    /**
     * Header and footer are added before setAdapter, because older ListView versions only accept
     * them before an adapter is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 画面の作成
        View fragmentView = inflater.inflate(R.layout.fragment_store_artist_pickup, null);

        // リストビューの設定
        listView = (ListView) fragmentView.findViewById(R.id.artist_list);

        // The empty view carries a reload button whose click goes to this fragment's onClick and
        // opens StoreActivity.
        View empty = fragmentView.findViewById(R.id.empty);
        View reload = fragmentView.findViewById(R.id.reload_store);
        reload.setOnClickListener(this);
        listView.setEmptyView(empty);
        // Without an artist there is no header, footer or adapter, so the list shows only its
        // empty view.
        if (artist != null) {
            // ヘッダーの追加
            addHeader(inflater);
            // フッターの追加
            addFooter(inflater);
            adapter = new ArtistPageAdapter(artistActivity, artist, this);
            listView.setAdapter(adapter);
        }
        // リスナーを登録
        listView.setOnItemClickListener(this);
        // Records an SNS page view each time the view is created.
        AnalyticsTracker.getInstance().trackEvent("SNS", "view", "view_StoreArtistPickup_sns", 0); // Analytics
        Logger.logDebug("SNS-view", "view_StoreArtistPickup_sns");
        return fragmentView;
    }

    /**
     * Builds the header; its sections wire their own listeners in their constructors, so the
     * objects need not be kept.
     */
    private void addHeader(LayoutInflater inflater) {
        View headerView = inflater.inflate(R.layout.include_store_artist_pickup_header, null);
        artistImage = (ImageView) headerView.findViewById(R.id.artist_image);
        hiResBadge = (ImageView) headerView.findViewById(R.id.artist_myartist_high_reso);
        if (artist != null) {
            MyArtistButton myArtistButton = new MyArtistButton(headerView);
            // Boolean.parseBoolean is true only for "true" in any letter case, so a null flag
            // leaves the registration button visible.
            if (Boolean.parseBoolean(artist.exceptionalArtistFlag)) {
                myArtistButton.hideRegisterLayout();
            }
        }
        new ProfileGroup(headerView.findViewById(R.id.store_expand_group_profile), artist != null ? artist.profile : null);
        // PresentGroup reads artist.presents directly; this method is only reached from
        // onCreateView when artist is non-null.
        new PresentGroup(headerView.findViewById(R.id.store_expand_group_present));
        balloonGroup = headerView.findViewById(R.id.store_expand_group_balloon);

        // Passing false makes the header unselectable, so its taps do not reach onItemClick.
        listView.addHeaderView(headerView, null, false);
        if (artist != null) {
            // The present section shows whenever the list exists, even an empty one; the profile
            // section hides on an empty profile, matching what ProfileGroup does.
            if (artist.presents == null) {
                headerView.findViewById(R.id.store_expand_group_present).setVisibility(View.GONE);
            } else {
                headerView.findViewById(R.id.store_expand_group_present).setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(artist.profile)) {
                headerView.findViewById(R.id.store_expand_group_profile).setVisibility(View.GONE);
            } else {
                headerView.findViewById(R.id.store_expand_group_profile).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the footer; the product text and its container start hidden.
     */
    private void addFooter(LayoutInflater inflater) {
        View footer = inflater.inflate(R.layout.include_store_artist_pickup_footer, null);
        productsText = (TextView) footer.findViewById(R.id.artist_footer_products);
        productsText.setText(getArtistName());
        footerContainer = footer.findViewById(R.id.artist_footer_container);
        hideFooter();
        footer.findViewById(R.id.artist_footer_products_suffix_layout).setVisibility(View.GONE);
        snsGroup = new SnsShareGroup(footer.findViewById(R.id.store_expand_group_sns));
        setupFooterLinks(footer);
        footer.findViewById(R.id.music_tab_footer_layout).setVisibility(View.GONE);
        footer.findViewById(R.id.artist_pickup_back_artist_page_link).setVisibility(View.GONE);
        footer.findViewById(R.id.artist_pickup_back_artist_page_link_divider).setVisibility(View.GONE);
        footer.findViewById(R.id.artist_footer_shopping).setOnClickListener(this);
        final TextView artistNameTextView = (TextView) footer.findViewById(R.id.artist_footer_shopping_artist_name);
        artistNameTextView.setText(artistActivity.getString(R.string.artist_footer_shopping_artist_name, getArtistName()));
        setupRecommendFooter(footer);
        ((ViewStub) footer.findViewById(R.id.artist_footer_related_artist_stub)).inflate();
        relatedArtistView = new RelatedArtistLayout(artistActivity, footer);
        // An unselectable footer also keeps its taps out of onItemClick.
        listView.addFooterView(footer, null, false);
    }

    /**
     * Loads the artist photo and hi-res badge, then starts the pickup loader; without an artist
     * only the loading state is cleared.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (artist != null) {
            if (artist.link != null) {
                String photo = artist.link.get("photo");
                if (photo != null) {
                    Uri url = Uri.parse(photo);
                    // Dropping the cached image first makes display fetch the photo again instead
                    // of showing an old copy.
                    imageLoader.removeCache(url);
                    imageLoader.display(url, artistImage, BitmapFactory.decodeResource(getResources(), R.drawable.noimg_artist));
                }
            }
            if (artist.holds != null) {
                // The badge shows when holds contains either hi-res marker and is hidden in every
                // other case, including a null holds list.
                if (artist.holds.contains("HIRES_ALBUM") || artist.holds.contains("HIRES_SINGLE")) {
                    hiResBadge.setVisibility(View.VISIBLE);
                } else {
                    hiResBadge.setVisibility(View.GONE);
                }
            } else {
                hiResBadge.setVisibility(View.GONE);
            }
            showLoading();
            // initLoader with ID 0 reuses an existing loader and its cached result after a
            // configuration change; reloadPickup uses restartLoader instead.
            getLoaderManager().initLoader(0, null, this);
        } else {
            hideLoading();
        }
    }

    /**
     * Resumes a share left pending by openTwitter once the user comes back from the Twitter
     * screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        Logger.logDebug(TAG, "onStart");
        if (snsGroup != null) {
            snsGroup.resumePendingShare();
        }
    }

    /**
     * Needs the footer views from addFooter; it is only reached from addFooter and when the
     * adapter exists, which is only after addFooter ran.
     */
    private void hideFooter() {
        productsText.setVisibility(View.GONE);
        footerContainer.setVisibility(View.GONE);
    }

    /**
     * Handles clicks from every view whose listener is this fragment, routed by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reload_store:// Store再読み込みボタン
                Intent intent = new Intent(artistActivity, StoreActivity.class);
                try {
                    artistActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.logWarningException(TAG, e);
                }
                break;
            // An Integer tag is an adapter position: view types 1 and 7 are song rows, and trials
            // start from that song's index in the adapter's song list. An Album2 tag opens the
            // album after attaching this page's artist.
            case R.id.layout_cma_jacket_image:
                final Object obj = view.getTag();
                if (obj instanceof Integer) {
                    final int position = ((Integer) obj).intValue();
                    if (adapter != null) {
                        switch (adapter.getItemViewType(position)) {
                            case 1:
                            case 7:
                                // 楽曲
                                showTrials(adapter.getMusics(), adapter.getMusicIndex(position));
                                break;
                            default:
                                break;
                        }
                    }
                } else if (obj instanceof Album2) {
                    Album2 album = (Album2) obj;
                    album.artist = artist;
                    openAlbum(album);
                }
                break;
            case R.id.artist_footer_single:
                // Every library-navigation case checks getArtistFragment() first, because it can be
                // null.
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showMusic(R.id.type_single, getArtistName());
                }
                break;
            case R.id.artist_footer_album:
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showAlbums(getArtistName());
                }
                break;
            case R.id.artist_footer_video:
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showMusic(R.id.type_video, getArtistName());
                }
                break;
            case R.id.artist_footer_ringtone:
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showMusic(R.id.type_ringtone, getArtistName());
                }
                break;
            case R.id.artist_footer_voice:
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showMusic(R.id.type_voice, getArtistName());
                }
                break;
            case R.id.artist_footer_call:
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showMusic(R.id.type_rbt, getArtistName());
                }
                break;
            case R.id.artist_footer_shopping: // アーティストリンクを開く
                openArtistUrl();
                break;
            case R.id.artist_pickup_music_link:// アーティストトップから楽曲リストを開く
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showMusicWithSort(R.id.type_all, R.id.sort_new, getArtistName());
                    AnalyticsTracker.getInstance().trackEvent("artist_next", "item_click", "click_artistpickup_next_songlist", 0); // Analytics
                    Logger.logDebug("artist_next-item_click", "click_artistpickup_next_songlist");
                }
                break;
            case R.id.artist_pickup_album_link:// アーティストトップからアルバムリストを開く
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showAlbums(getArtistName());
                    AnalyticsTracker.getInstance().trackEvent("artist_next", "item_click", "click_artistpickup_next_albumlist", 0); // Analytics
                    Logger.logDebug("artist_next-item_click", "click_artistpickup_next_albumlist");
                }
                break;
            case R.id.artist_pickup_listen_unlimited_link:// アーティストトップから聴き放題リストを開く
                // The view's tag string goes into the listen-unlimited URL.
                artistActivity.openBrowser(ExternalUrls.getListenUnlimitedUrl(artistActivity, (String) view.getTag()));
                AnalyticsTracker.getInstance().trackEvent("artist_next", "item_click", "click_artistpickup_next_recmusic", 0); // Analytics
                Logger.logDebug("artist_next-item_click", "click_artistpickup_next_recmusic");
                break;
            case R.id.artist_pickup_back_artist_page_link:// アーティストトップに戻る
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showPickup();
                }
                break;
            // Each of the three expand buttons selects its own section and hides the others.
            case R.id.store_expand_button_present:
                updateExpandGroups(view.getId());
                break;
            case R.id.store_expand_button_profile:
                updateExpandGroups(view.getId());
                break;
            case R.id.store_expand_button_sns:
                updateExpandGroups(view.getId());
                break;
        }
    }

    /**
     * Request code 31 comes from showOfflineDialog; its reload button replays the last SNS button
     * click, which checks the network again and can show the dialog once more.
     */
    @Override
    public void onPositive(DialogFragment dialog, Bundle bundle, int requestCode) {
        switch (requestCode) {
            case 31:// 再読み込み
                snsGroup.handleShareClick(pendingSnsType);
                break;
            default:
                super.onPositive(dialog, bundle, requestCode);
                break;
        }
    }

    /**
     * The my-artist id needs a login first. Every mapped section is then shown and selected if its
     * key's id matches, or hidden and deselected otherwise; with no match the balloon is visible
     * but empty.
     */
    private void updateExpandGroups(int id) {
        if (id == R.id.store_expand_button_myartist) {
            if (!LoginHelper.isLoggedIn(artistActivity)) {
                showLoginDialog();
                return;
            }
        }
        if (balloonGroup.getVisibility() != View.VISIBLE) {
            balloonGroup.setVisibility(View.VISIBLE);
        }
        Iterator<Map.Entry<View, ExpandGroup>> iter = expandGroups.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<View, ExpandGroup> entry = iter.next();
            if (entry.getKey().getId() == id) {
                entry.getKey().setSelected(true);
                entry.getValue().show();
            } else {
                entry.getKey().setSelected(false);
                entry.getValue().hide();
            }
        }
    }

    /**
     * Checks balloonGroup for null because onHiddenChanged can arrive before the header exists.
     */
    private void hideExpandGroups() {
        if (balloonGroup != null) {
            balloonGroup.setVisibility(View.GONE);
        }
        Iterator<Map.Entry<View, ExpandGroup>> iter = expandGroups.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<View, ExpandGroup> entry = iter.next();
            entry.getKey().setSelected(false);
            entry.getValue().hide();
        }
    }

    /**
     * Hiding the fragment collapses every section, so it shows again with nothing expanded.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            hideExpandGroups();
        }
    }

    /**
     * Only onNegative acts, starting login with request code 9, the same code MyArtistButton
     * passes as the page for its register dialog.
     */
    private void showLoginDialog() {
        CommonDialogFragment loginDialog = CommonDialogFragment.newInstance(android.R.drawable.ic_dialog_info,
                getString(R.string.dialog_title_confirm), getString(R.string.myartist_login_confirm),
                new String[] { getString(R.string.cancel), getString(R.string.dialog_label_login_go) });
        loginDialog.setCallback(new BaseDialogFragment.DialogCallback() {

            @Override
            public void onPositive(DialogFragment dialog, Bundle bundle, int requestCode) {
            }

            @Override
            public void onNegative(DialogFragment dialog, Bundle bundle, int requestCode) {
                LoginLauncher.startLogin(artistActivity, 9);
            }

            @Override
            public void onNeutral(DialogFragment dialog, Bundle bundle, int requestCode) {
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle bundle, int requestCode) {
            }
        }, 0);
        loginDialog.show(getFragmentManager(), null);
    }

    /**
     * Position-based routing: view types 0 and 6 are albums, 1 and 7 songs, 2 the album-list
     * button and 3 the all-songs button.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        if (adapter != null) {
            switch (adapter.getItemViewType(position)) {
                case 0:
                case 6:
                    Object object = adapter.getItem(position);
                    if (object instanceof Album2) {
                        Intent intent = new Intent(artistActivity, StoreTrackArtistActivity.class);
                        int albumIndex = -1;
                        // Album ids in cmaAlbumIds get the flag and the whole object in the
                        // intent. Example: cmaAlbumIds ["123"], clicked id "123" gives index 0, so
                        // id, is_cma and the album are sent; any other id gets only the id.
                        if (!cmaAlbumIds.isEmpty()) {
                            albumIndex = cmaAlbumIds.indexOf(((Album2) object).id);
                        }
                        if (albumIndex == -1) {
                            intent.putExtra("key_value_album_id", ((Album2) object).id);
                        } else {
                            intent.putExtra("key_value_album_id", ((Album2) object).id);
                            intent.putExtra("key_value_album_is_cma", true);
                            intent.putExtra("key_value_album_obj", (Album2) object);
                        }
                        artistActivity.startActivity(intent);
                        // The analytics label ends with the list position.
                        AnalyticsTracker.getInstance()
                                .trackEvent("StoreArtist", "item_click", "click_storeartistpick_album_list" + position, 0); // Analytics
                    }
                    break;
                case 1:
                case 7:
                    Object object2 = adapter.getItem(position);
                    if (object2 instanceof Music2) {
                        Intent intent = new Intent(artistActivity, StoreTrackArtistActivity.class);
                        intent.putExtra("key_value_music_id", ((Music2) object2).id);
                        artistActivity.startActivity(intent);
                    }
                    // The song analytics label uses the adapter's song index, and it is sent even
                    // if the item is not a Music2.
                    int index = StoreArtistPickupFragment.this.adapter.getMusicIndex(position);
                    AnalyticsTracker.getInstance().trackEvent("StoreArtist", "item_click", "click_storeartistpick_song_list" + index, 0); // Analytics
                    break;
                case 2:
                    if (artistActivity.getArtistFragment() != null) {
                        artistActivity.getArtistFragment().showAlbums(getArtistName());
                    }
                    AnalyticsTracker.getInstance().trackEvent("StoreArtist", "item_click", "click_storeartistpick_album_button", 0); // Analytics
                    break;
                case 3:
                    if (artistActivity.getArtistFragment() != null) {
                        artistActivity.getArtistFragment().showMusic(R.id.type_all, getArtistName());
                    }
                    AnalyticsTracker.getInstance().trackEvent("StoreArtist", "item_click", "click_storeartistpick_song_button", 0); // Analytics
                    break;
            }
        }
    }

    /**
     * Opens the comment dialog only while resumed, so no dialog transaction starts once the
     * fragment is paused.
     */
    protected void showComment(String title, String comment) {
        if (isResumed()) {
            StoreCommentFragment details = StoreCommentFragment.newInstance(title, comment);
            showDialog(details);
        }
    }

    /**
     * Each call builds a new loader with the current artist, so restartLoader always starts with
     * an empty cache.
     */
    @Override
    public Loader<PickupData> onCreateLoader(int loaderId, Bundle args) {
        return new PickupLoader(artistActivity, artist);
    }

    @Override
    public void onLoadFinished(Loader<PickupData> loader, PickupData data) {
        showPickupResult(loader, data);
    }

    /**
     * Failure codes that need a new login log the member out before the activity is told the code
     * and message; an ApiError posts the update dialog and notifies without a code; success fills
     * the adapter, hides the footer when every list is empty, and loads related artists and
     * recommendations; null notifies as a failure.
     */
    public void showPickupResult(Loader<PickupData> loader, final PickupData data) {
        Logger.logDebug(TAG, "onLoadFinished");
        if (data != null) {
            if (data.response != null) {
                if (data.response.isError10502() || data.response.isError10503() || data.response.isError10501() || data.response.isMemsError()) {
                    LoginHelper.logout(appContext);
                }
                notifyActivity(true, data.response.getCode(), data.response.getMessage());
            } else if (data.errorResult != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        ErrorResponseHandler.showUpdateDialog(artistActivity, data.errorResult.getStatusCode(), data.errorResult.getUrl());
                    }

                });
                notifyActivity(false, null, null);
            } else if (adapter != null) {
                // Discounted ids are replaced only when the merge ran, so an earlier value
                // survives a load without a discount lookup.
                if (data.albumIds != null) {
                    cmaAlbumIds = data.albumIds;
                }
                adapter.setAlbums(data.albums);
                adapter.setMusics(data.musics);
                adapter.notifyDataSetChanged();
                if (adapter.isAllEmpty()) {
                    hideFooter();
                }
                relatedArtistView.setArtist(artist);
                loadRecommend();
            }
        } else {
            notifyActivity(false, null, null);
        }
        // Scrolling to the top is posted so it runs after the list has taken the new data; it
        // happens on every outcome, as does hiding the loading state.
        listView.post(new Runnable() {

            @Override
            public void run() {
                if (listView != null) {
                    listView.setSelection(0);
                }
            }
        });
        hideLoading();
    }

    /**
     * Nothing is released here; the adapter keeps its current albums and songs.
     */
    @Override
    public void onLoaderReset(Loader<PickupData> loader) {
    }

    /**
     * restartLoader throws away the old loader and its cached result, so this always fetches
     * again, unlike initLoader in onActivityCreated.
     */
    public void reloadPickup() {
        showLoading();
        if (listView != null) {
            listView.setSelectionAfterHeaderView();
        }
        LoaderManager lm = getLoaderManager();
        if (lm != null) {
            lm.restartLoader(0, null, this);
        }
    }

    @Override
    public String getPageName() {
        return TAG;
    }

    /**
     * Uses this fragment as callback with request code 31, which sends the reload press to
     * onPositive.
     */
    private void showOfflineDialog() {
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(android.R.drawable.ic_dialog_alert,
                appContext.getString(R.string.dialog_title_outside_range), appContext.getString(R.string.error_msg_offline),
                new String[] { appContext.getString(R.string.dialog_label_reload) });
        dialog.setCallback(this, 31);
        showDialog(dialog);
    }

    /**
     * Shows the profile clipped to two lines; only when clipping happens does the group become
     * clickable and open the full text in a dialog.
     */
    private class ProfileGroup extends ExpandGroup implements View.OnClickListener {

        private TextView profileText;
        /**
         * Full profile text kept separately, so the dialog gets the whole body whatever the
         * TextView ends up showing.
         */
        private String profileBody;
        private View profileGtoupView;

        public ProfileGroup(View groupView, String body) {
            super(groupView);
            profileGtoupView = groupView;
            profileText = (TextView) groupView.findViewById(R.id.store_expand_group_profile_text);
            profileBody = body;
            profileText.setText(body);
            if (!TextUtils.isEmpty(body)) {
                profileText.setText(body);
                // The pre-draw listener runs once after layout, when line counts are known,
                // removes itself so it does not run again, and returns true so drawing goes on.
                profileText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        profileText.getViewTreeObserver().removeOnPreDrawListener(this);
                        boolean isTextTruncated = AdvertisingHelper.ellipsizeToTwoLines(profileText);
                        if (isTextTruncated) {
                            profileGtoupView.setOnClickListener(ProfileGroup.this);
                            profileGtoupView.findViewById(R.id.store_expand_group_profile_arrow).setVisibility(View.VISIBLE);
                        } else {
                            profileGtoupView.findViewById(R.id.store_expand_group_profile_arrow).setVisibility(View.GONE);
                        }
                        return true;
                    }
                });
            } else {
                // An empty body hides the whole group and adds no listener.
                profileGtoupView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                // Only the group view carries this listener, and only after truncation was
                // detected.
                case R.id.store_expand_group_profile:
                    showComment(getString(R.string.artist_pickup_dialog_profile_title), profileBody);
                    break;
            }
        }
    }

    /**
     * Sorts artist.presents in place with PresentComparator, so the artist's own list stays sorted
     * too, and adds one row per present. Each row's tag is the present id, which onClick turns
     * into a URL, and the last row drops its spacer.
     */
    private class PresentGroup extends ExpandGroup implements View.OnClickListener {

        public PresentGroup(View groupView) {
            super(groupView);
            LayoutInflater inflater = LayoutInflater.from(artistActivity);
            if (artist.presents != null) {
                ArrayList<Present> presents = artist.presents;
                Collections.sort(presents, new PresentComparator());
                int size = presents.size();
                for (int i = 0; i < size; i++) {
                    Present present = (Present) presents.get(i);
                    View itemView = inflater.inflate(R.layout.include_store_artist_expand_present_item, null);
                    TextView textView = (TextView) itemView.findViewById(R.id.text);
                    textView.setTag(present.id);
                    textView.setText(present.present);
                    textView.setOnClickListener(this);
                    textView.setMinimumHeight(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.text_list_item_height));
                    if (i == size - 1) {
                        itemView.findViewById(R.id.space_text).setVisibility(View.GONE);
                    }
                    ((LinearLayout) mGroupView).addView(itemView);
                }
            }
        }

        @Override
        public void onClick(View view) {
            artistActivity.openBrowser(ExternalUrls.getPresentUrl(artistActivity, (String) view.getTag()));
        }
    }

    /**
     * Share buttons call handleShareClick, which checks the network and picks the service;
     * shareSns builds the share data in an AsyncTask, and postShare hands it to the Twitter
     * dialog, Facebook or LINE.
     */
    private class SnsShareGroup extends ExpandGroup implements View.OnClickListener {

        private ProgressDialogFragment progressDialog;
        /**
         * -1 means no pending share; openTwitter stores its type here, and resumePendingShare
         * reads and clears it.
         */
        private int pendingType = -1;
        private ImageView twitterButton;
        private ImageView facebookButton;
        private ImageView lineButton;

        public SnsShareGroup(View groupView) {
            super(groupView);
            twitterButton = (ImageView) groupView.findViewById(R.id.store_expand_button_twitter);
            facebookButton = (ImageView) groupView.findViewById(R.id.store_expand_button_facebook);
            lineButton = (ImageView) groupView.findViewById(R.id.store_expand_button_line);
            twitterButton.setOnClickListener(this);
            facebookButton.setOnClickListener(this);
            lineButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            handleShareClick(view.getId());
        }

        private void handleShareClick(int id) {
            // The button id is stored before the network check, so the offline dialog's reload can
            // replay this click.
            pendingSnsType = id;
            if (!AdvertisingHelper.isNetworkAvailable(appContext)) {
                showOfflineDialog();
                return;
            }
            // 共有種別: 0=Twitter, 1=Facebook, 3=LINE
            switch (id) {
                case R.id.store_expand_button_twitter:
                    AnalyticsTracker.getInstance().trackEvent("SNS", "item_click", "click_StoreArtistPickup_Twitter", 0); // Analytics
                    Logger.logDebug("SNS-item_click", "click_StoreArtistPickup_Twitter");
                    if (SnsPreference.isTwitterConnected(artistActivity)) {
                        shareSns(0);
                    } else {
                        openTwitter(0);
                    }
                    break;
                case R.id.store_expand_button_facebook:
                    // Facebook clicks within 5000 ms of the last accepted one are ignored.
                    // Example: accepted at t, a click at t+3000 does nothing, one at t+5000 is
                    // accepted and resets the time.
                    if (System.currentTimeMillis() - lastFacebookShareTime >= 5000L) {
                        lastFacebookShareTime = System.currentTimeMillis();
                        AnalyticsTracker.getInstance().trackEvent("SNS", "item_click", "click_StoreArtistPickup_Facebook", 0); // Analytics
                        Logger.logDebug("SNS-item_click", "click_StoreArtistPickup_Facebook");
                        shareSns(1);
                    }
                    break;
                case R.id.store_expand_button_line:
                    AnalyticsTracker.getInstance().trackEvent("SNS", "item_click", "click_StoreArtistPickup_LINE", 0); // Analytics
                    Logger.logDebug("SNS-item_click", "click_StoreArtistPickup_LINE");
                    if (SnsShareHelper.isLineInstalled(appContext)) {
                        shareSns(3);
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("SNS", "view", "view_sns_dialog_LINE", 0); // Analytics
                        Logger.logDebug("SNS-view", "view_sns_dialog_LINE");
                        SnsShareHelper.showLineNotFoundDialog(artistActivity);
                    }
                    break;
            }
        }

        /**
         * The progress dialog opens before the task starts and closes in postShare.
         */
        private void shareSns(final int snsId) {
            showProgress();
            new AsyncTask<Void, Void, String[]>() {

                private String userAgent;
                private long startTime;

                @Override
                protected String[] doInBackground(Void... params) {
                    String artistName = null;
                    String url = null;
                    String imageUrl = null;
                    String artistId = null;
                    if (artist != null) {
                        artistId = artist.id != null ? artist.id : null;
                        artistName = artist.name != null ? artist.name.get("ja") : null;
                    }
                    url = SnsShareHelper.getArtistShareUrl(appContext, snsId, artistId, true);
                    Logger.logDebug(TAG, "getArtistPageUrl end: " + (System.currentTimeMillis() - startTime) + "ms");
                    // LINE以外は、画像URLを取得する
                    if (snsId != 3) {
                        // URLから画像URLを見つける
                        imageUrl = SnsShareHelper.unescapeHtmlAmpersand(StoreTrackFragment.fetchOgImageUrl(url, userAgent));
                    }
                    Logger.logDebug(TAG, "getSourceText end: " + (System.currentTimeMillis() - startTime) + "ms");
                    Logger.logDebug(TAG, "url: " + url);
                    Logger.logDebug(TAG, "photo: " + imageUrl);
                    return new String[] { artistName, url, imageUrl };
                }

                @Override
                protected void onPostExecute(String[] data) {
                    postShare(data);
                }

                @Override
                protected void onPreExecute() {
                    // A WebView is created here because this runs on the main thread, which
                    // WebView needs; it is destroyed right after its user agent is read, and that
                    // agent is then used to fetch the page in the background.
                    WebView webView = new WebView(appContext);
                    userAgent = webView.getSettings().getUserAgentString();
                    webView.destroy();
                    startTime = System.currentTimeMillis();
                    Logger.logDebug(TAG, "sns post request start.");
                }

                // data holds name, URL and image URL in that order. Id 3 shares the feed text and
                // URL to LINE, 0 opens the Twitter feed dialog, and anything else goes to
                // Facebook.
                protected void postShare(String[] data) {
                    if (snsId == 3) {
                        AnalyticsTracker.getInstance().trackEvent("SNS", "view", "view_sns_dialog_LINE_app", 0); // Analytics
                        Logger.logDebug("SNS-view", "view_sns_dialog_LINE_app");
                        if (appContext != null) {
                            SnsShareHelper.shareToLine(appContext, SnsShareHelper.buildArtistFeedText(appContext, data[0], data[1]), data[1]);
                        }
                    } else {
                        if (snsId == 0) {
                            AnalyticsTracker.getInstance().trackSnsView(snsId);
                            SnsFeedArtistFragment.newInstance(snsId, null, data[0], data[1], data[2]).show(getFragmentManager(),
                                    SnsFeedArtistFragment.TAG);
                        } else {
                            AnalyticsTracker.getInstance().trackSnsView(snsId);
                            SnsShareHelper.shareToFacebook(appContext, null, data[0], data[1], data[2]);
                        }
                    }
                    // The progress dialog is hidden on every branch.
                    hideProgress();
                    Logger.logDebug(TAG, "sns post request end: " + (System.currentTimeMillis() - startTime) + "ms");
                }
            }.execute();
        }

        /**
         * Only type 0 has a target screen; it starts for result with the type as request code and
         * stays out of recents.
         */
        private void openTwitter(int type) {
            pendingType = type;
            Class<?> targetClazz = null;
            switch (type) {
                case 0:
                    targetClazz = TwitterActivity.class;
                    break;
            }
            if (targetClazz != null) {
                Intent intent = new Intent(artistActivity, targetClazz);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivityForResult(intent, type);
            }
        }

        /**
         * Called from onStart: type 0 shares only if Twitter is now connected, type 1 always
         * shares, and the reset to -1 keeps a later start from repeating it.
         */
        public void resumePendingShare() {
            switch (pendingType) {
                case 0:
                    if (SnsPreference.isTwitterConnected(artistActivity)) {
                        shareSns(pendingType);
                    }
                    break;
                case 1:
                    shareSns(pendingType);
                    break;
            }
            pendingType = -1;
        }

        /**
         * The dialog is built once, reused on later shares, and cannot be cancelled by the user.
         */
        protected void showProgress() {
            // 画面全体でビジー表示
            if (progressDialog == null) {
                ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(getActivity());
                builder.setMessageResId(R.string.sns_msg_now_loading);
                progressDialog = builder.build();
                progressDialog.setCancelable(false);
            }
            progressDialog.show(getFragmentManager(), "progress");
        }

        /**
         * A failed dismiss, such as after the state was saved, is logged instead of thrown.
         */
        protected void hideProgress() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Logger.logErrorException(TAG, e);
                }
            }
        }
    }

    /**
     * Header control with three looks (unregistered, in progress, registered); the constructor
     * sets the first one from the local MyArtistManager copy, and the register dialog reports the
     * result back through its listener.
     */
    private class MyArtistButton implements View.OnClickListener, RequestListener,
            MyArtistRegisterDialogFragment.RegisterListener {

        private TextView registeredText;
        private ImageView registerButton;
        private ImageView registeredIcon;
        private ProgressBar progressBar;
        private RelativeLayout registerButtonLayout;

        public MyArtistButton(View layout) {
            registeredText = (TextView) layout.findViewById(R.id.artist_myartist_registered_text);
            registerButton = (ImageView) layout.findViewById(R.id.artist_myartist_reg);
            registeredIcon = (ImageView) layout.findViewById(R.id.artist_myartist_reg_complete);
            registerButton.setOnClickListener(this);
            progressBar = (ProgressBar) layout.findViewById(R.id.artist_myartist_progress);
            registerButtonLayout = (RelativeLayout) layout.findViewById(R.id.artist_myartist_reg_btn_layout);
            refreshState();
        }

        /**
         * Logged-out users always see the unregistered look, whatever is stored locally.
         */
        private void refreshState() {
            if (LoginHelper.isLoggedIn(appContext)) {
                MyArtistManager manager = new MyArtistManager(artistActivity);
                if (manager.getArtistById(artist.id) != null) {
                    showRegistered();
                } else {
                    showUnregistered();
                }
            } else {
                showUnregistered();
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.artist_myartist_reg:
                    onRegisterClick();
                    break;
            }
        }

        private void hideRegisterLayout() {
            if (registerButtonLayout != null) {
                registerButtonLayout.setVisibility(View.GONE);
            }
        }

        private void showUnregistered() {
            registeredText.setVisibility(View.GONE);
            registerButton.setVisibility(View.VISIBLE);
            registeredIcon.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        private void showRegistering() {
            progressBar.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.INVISIBLE);
            registeredIcon.setVisibility(View.INVISIBLE);
            registeredText.setVisibility(View.GONE);
        }

        private void showRegistered() {
            registeredText.setVisibility(View.GONE);
            registerButton.setVisibility(View.INVISIBLE);
            registeredIcon.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        /**
         * An artist already stored locally just switches to registered. Because the outer branch
         * needs a login, the inner check normally picks STATE_ARTIST_SEARCH, and STATE_LOGIN stays
         * only if that check fails. The progress look stays until the dialog reports success or
         * failure.
         */
        private void onRegisterClick() {
            if (LoginHelper.isLoggedIn(artistActivity)) {
                showRegistering();
                MyArtistManager manager = new MyArtistManager(artistActivity);
                if (manager.getArtistById(artist.id) != null) {
                    showRegistered();
                } else {
                    int state = MyArtistRegisterDialogFragment.RegisterState.STATE_LOGIN.getCode();
                    if (LoginHelper.isLoggedIn(appContext)) {
                        state = MyArtistRegisterDialogFragment.RegisterState.STATE_ARTIST_SEARCH.getCode();
                    }
                    showRegisterDialog(state, 9, artist.id, artist.name.get("ja"), TAG);
                }
            } else {
                showLoginDialog();
            }
        }

        /**
         * Posts to the handler so views change on its thread; any result that is neither status
         * type restores the register button after an add request.
         */
        @Override
        public void onResponse(final HttpRequest request, final ApiResult result) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    progressBar.setVisibility(View.GONE);
                    if (!(result instanceof RegisteredStatusResponse) && !(result instanceof NoneStatusResponse)) {
                        if (request instanceof MyArtistAddRequest) {
                            // 登録に失敗した場合は最初のボタン状態に戻す
                            registerButton.setVisibility(View.VISIBLE);
                        } else if (request instanceof MyArtistDeleteRequest) {
                        }
                    }
                }
            });
        }

        @Override
        public void onRequestStart(HttpRequest request) {
        }

        /**
         * A cancelled request only hides the progress bar.
         */
        @Override
        public void onRequestCancel(HttpRequest request) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        /**
         * The artist id is parsed as a long, and id and name go in only when the id is greater
         * than -1 and the name is non-empty. Example: "12345" with a name is added; "abc" or null
         * throws NumberFormatException, which is swallowed, so the dialog opens with only state,
         * label and page.
         */
        protected void showRegisterDialog(int state, int requestCode, String artistId, String artistName, String label) {
            MyArtistRegisterDialogFragment myartistDialog = new MyArtistRegisterDialogFragment();
            Bundle options = new Bundle();
            options.putInt("key_my_artist_state", state);
            try {
                long id = Long.valueOf(artistId);
                if (-1L < id && !TextUtils.isEmpty(artistName)) {
                    options.putLong("key_artist_id", id);
                    options.putString("key_artist_name", artistName);
                }
            } catch (Exception e) {
            }
            options.putString("analytics_register_label", label);
            options.putInt("key_page", requestCode);
            myartistDialog.setArguments(options);
            myartistDialog.setListener(this);
            showDialog(myartistDialog);
        }

        /**
         * Records the registration with this page's TAG as label before showing the registered
         * look.
         */
        @Override
        public void onRegisterSucceeded(String artistId, String artistName) {
            AnalyticsTracker.getInstance().trackEvent("My_Artist", "register", TAG, 0); // Analytics

            showRegistered();
        }

        /**
         * A failed registration returns to the unregistered look so the user can try again.
         */
        @Override
        public void onRegisterFailed(MyArtistManager.ResultCode resultCode, String errorMessage) {
            showUnregistered();
        }
    }

}
