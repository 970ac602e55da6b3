/*
 * Shows one artist's store page: it resolves the artist from the id or name in its arguments with
 * a background loader, then hosts one of three child pages (music list, album list, pickup) in a
 * container by showing one child and hiding the rest. onAttach reads the arguments,
 * onActivityCreated starts loader 0, and onLoadFinished picks an artist and hands it to
 * applyArtist, which goes through showPage to addChildFragment. The chosen artist, the selected
 * page and the child references are state shared by these steps. Progress and error changes are
 * posted through a main-looper Handler made in onAttach. On failure an error panel appears, and
 * its button either opens help or retries the current page.
 */
package jp.alvono.android.store.artist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistListRequest;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.Logger;

/**
 * アーティストの詳細情報の固有部分を格納するフラグメント。
 * このフラグメントに子フラグメントとして実際の表示領域を格納してある
 * 「アーティストピックアップ」「楽曲一覧」「アルバム一覧」
 * のフラグメントを置き換えて使用している。
 */
public class StoreArtistFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ApiResult>, View.OnClickListener {

    /**
     * Child pages, created lazily by showPage or the show* methods, or recovered from the child
     * FragmentManager after recreation; each stays null until then.
     */
    private StoreArtistPickupFragment pickupFragment;
    private StoreArtistMusicFragment musicFragment;
    private StoreArtistAlbumFragment albumFragment;
    /**
     * Children already added to the container, in the order they were added. addChildFragment
     * checks it to avoid adding a child twice and to hide all but one, and its first entry
     * supplies recommended music to later children.
     */
    private ArrayList<StoreArtistChildFragment> childFragments;
    private Bundle childArguments;
    /**
     * Main-looper handler set in onAttach; showProgress and hideProgress do nothing while it is
     * null.
     */
    private Handler handler;

    private FrameLayout childContainer;
    private TextView artistNameView;
    private View secondTitleView;
    private TextView artistNameTitleView;
    private TextView artistNameFooterView;
    private View progressView;
    private View errorView;
    private TextView errorMessageView;
    private TextView errorCodeView;
    private Button errorButton;

    /**
     * Search inputs read from the arguments in onAttach; afCode is set to null once a search
     * response arrives, so later reloads fall back to the loader's default affiliate code.
     */
    private String artistId;
    private String artistName;
    private String albumId;
    private String musicId;
    private String afCode;

    /**
     * Japanese name of the artist picked from the response, used as the page heading when no
     * artistName was passed in.
     */
    private String resolvedName;

    /**
     * Artist picked in onLoadFinished and passed as the "artist_data" parcelable to each child
     * when it is first added; null until a response with artists arrives, and null when nothing
     * matched.
     */
    private Artist2 artist;

    // 1: 楽曲一覧, 2: アルバム一覧, 3: ピックアップ
    private int selectedPage;
    private boolean resumed;
    /**
     * Set by showError; decides whether the error button opens help or retries.
     */
    private boolean hasServerError;
    private BaseActivity baseActivity;

    // ボタン管理
    private ArrayList<Button> buttons = new ArrayList<>();
    /**
     * Tags that restoreChildFragments uses to find children restored by the child FragmentManager.
     */
    private static final String FRAGMENT_TAG_PICKUP = "StoreArtistPickupFragment";
    private static final String FRAGMENT_TAG_MUSIC = "StoreArtistMusicFragment";

    private static final String FRAGMENT_TAG_ALBUM = "StoreArtistAlbumFragment";

    /**
     * Pickup (page 3) is the default page until the arguments or a show* call pick another.
     */
    public StoreArtistFragment() {
        selectedPage = 3;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        // This needs onAttach to have run first, since baseActivity is set there.
        return baseActivity.getString(R.string.artist_title);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        baseActivity = (BaseActivity)activity;

        handler = new Handler(activity.getMainLooper());

        artistId = getArguments().getString("artist_artist_id");
        // The "artist_unknown" marker counts as no id, so the loader falls back to a search by
        // name.
        if (TextUtils.equals("artist_unknown", artistId)) {
            artistId = null;
        }
        artistName = getArguments().getString("artist_artist_name");
        albumId = getArguments().getString("artist_album_id");
        musicId = getArguments().getString("artist_music_id");
        afCode = getArguments().getString("artist_af_code");

        // With neither id nor name the requested page is ignored; onActivityCreated then shows
        // pickup without loading.
        if (TextUtils.isEmpty(artistId) && TextUtils.isEmpty(artistName)) {
            return;
        }

        // Only 1, 2 and 3 are accepted, and a missing key reads as 3. Any other value keeps the
        // current page, so a request for page 5 leaves pickup selected.
        int page = getArguments().getInt("key_value_select_page", 3);
        if (page == 1) {
            selectedPage = page;
        } else if (page == 2) {
            selectedPage = page;
        } else if (page == 3) {
            selectedPage = page;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters from the XML are not applied
        // here.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_store_artist, null);

        artistNameView = (TextView)rootView.findViewById(R.id.artist_name);
        secondTitleView = rootView.findViewById(R.id.secondTitle);
        artistNameTitleView = (TextView)rootView.findViewById(R.id.artist_name_title);
        artistNameFooterView = (TextView)rootView.findViewById(R.id.artist_name_footer_title);
        childContainer = (FrameLayout)rootView.findViewById(R.id.child_container);

        errorView = rootView.findViewById(R.id.connection_error);
        errorView.setBackgroundResource(R.color.bg_color_gray);
        errorMessageView = (TextView)errorView.findViewById(R.id.error_text_message_sub);
        errorCodeView = (TextView)errorView.findViewById(R.id.error_text_message_code);
        errorButton = (Button)errorView.findViewById(R.id.error_button);
        progressView = rootView.findViewById(R.id.progress);

        // The name stays hidden until onLoadFinished sets it or showPage(3) reveals it.
        artistNameView.setVisibility(View.INVISIBLE);

        errorButton.setOnClickListener(this);

        if (TextUtils.isEmpty(artistId) && TextUtils.isEmpty(artistName)) {
            setPlaceholderVisible(false);
            setContentVisible(false);
        }

        // After recreation the child FragmentManager has already restored the children; rebuilding
        // the references lets addChildFragment see them and not add duplicates.
        if (savedInstanceState != null) {
            restoreChildFragments();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No id and no name: show pickup with a null artist straight away, since onCreateLoader
        // would return null for these inputs.
        if (TextUtils.isEmpty(artistId) && TextUtils.isEmpty(artistName)) {
            applyArtist(null);
            return;
        }

        showProgress();

        Bundle arguments = new Bundle();
        arguments.putString("artist_artist_id", artistId);
        arguments.putString("artist_artist_name", artistName);
        arguments.putString("artist_af_code", afCode);
        arguments.putInt("key_value_select_page", selectedPage);
        // initLoader reuses an existing loader 0, so after a configuration change its cached
        // result is delivered again instead of fetched again.
        getLoaderManager().initLoader(0, arguments, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the loader resets it, and its onReset drops the cached result.
        getLoaderManager().destroyLoader(0);
    }

    /**
     * Rebuilds the child fields and childFragments from whatever children are found under the
     * three tags, adding them in pickup, music, album order, so the pickup child becomes the first
     * entry if present.
     */
    private void restoreChildFragments() {
        if (childFragments == null) {
            childFragments = new ArrayList<>();
        }
        FragmentManager fm = getChildFragmentManager();

        Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG_PICKUP);
        if (fragment instanceof StoreArtistPickupFragment) {
            pickupFragment = (StoreArtistPickupFragment)fragment;
            childFragments.add(pickupFragment);
        }

        fragment = fm.findFragmentByTag(FRAGMENT_TAG_MUSIC);
        if (fragment instanceof StoreArtistMusicFragment) {
            musicFragment = (StoreArtistMusicFragment)fragment;
            childFragments.add(musicFragment);
        }

        fragment = fm.findFragmentByTag(FRAGMENT_TAG_ALBUM);
        if (fragment instanceof StoreArtistAlbumFragment) {
            albumFragment = (StoreArtistAlbumFragment)fragment;
            childFragments.add(albumFragment);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the error button is handled; other views fall through with no action.
        switch (view.getId()) {
            case R.id.error_button:
                if (hasServerError) {
                    baseActivity.openHelpUrl(false);
                } else {
                    retry();
                }
                break;
            default:
        }
    }

    /**
     * Adds the child to the container the first time it is seen, then shows it and hides every
     * other known child in one transaction. Running it again for a child already in the list only
     * switches visibility, without touching arguments.
     */
    private void addChildFragment(StoreArtistChildFragment fragment) {
        if (childFragments == null) {
            childFragments = new ArrayList<>();
        }
        FragmentManager fm = getChildFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();
        // Children already added skip argument setup and keep their existing state.
        if (!childFragments.contains(fragment)) {
            Bundle args;
            if (fragment.getArguments() != null) {
                args = fragment.getArguments();
            } else {
                args = new Bundle();
            }

            // The artist may be null here when the search found nothing.
            args.putParcelable("artist_data", artist);

            // The parent's music type and sort and album sort are one-shot: each is copied into
            // the child's arguments and then removed from the parent's. Example: with
            // "artist_music_type" in the parent, the first music child gets "type" and later calls
            // see no key.
            if (fragment instanceof StoreArtistMusicFragment && getArguments()
                    .containsKey("artist_music_type")) {
                args.putInt("type",
                        getArguments().getInt("artist_music_type", R.id.type_all));
                getArguments().remove("artist_music_type");
            }

            if (fragment instanceof StoreArtistMusicFragment && getArguments()
                    .containsKey("artist_music_sort")) {
                args.putInt("sort",
                        getArguments().getInt("artist_music_sort", R.id.sort_new));
                getArguments().remove("artist_music_sort");
            }

            if (fragment instanceof StoreArtistAlbumFragment && getArguments()
                    .containsKey("artist_album_sort")) {
                args.putInt("sort",
                        getArguments().getInt("artist_album_sort", R.id.sort_new));
                getArguments().remove("artist_album_sort");
            }

            fragment.setArguments(args);
            // The container tag is the child's page name.
            transaction.add(R.id.child_container, fragment, fragment.getPageName());

            // A new child inherits the recommended music of the first child in the list, but only
            // if the new child has none cached and the first child has it cached or loaded without error. This
            // avoids fetching the same recommendation again for each page.
            if (childFragments.size() > 0 && !fragment.isRecommendCached()) {
                StoreArtistChildFragment copy = childFragments.get(0);
                if (copy != null) {
                    if (copy.isRecommendSucceeded() || copy.isRecommendCached()) {
                        fragment.setRecommendMusic(copy.getRecommendMusic());
                    }
                }
            }
            childFragments.add(fragment);
        }

        // Children are matched with equals, so only the requested child ends up visible.
        for (StoreArtistChildFragment child : childFragments) {
            if (child.equals(fragment)) {
                transaction.show(child);
            } else {
                transaction.hide(child);
            }
        }

        // Lets the commit run even after the activity state was saved, in which case this change
        // may be lost on recreation.
        transaction.commitAllowingStateLoss();
    }

    public void setPlaceholderVisible(boolean visible) {
    }

    public void setContentVisible(boolean visible) {
    }

    /**
     * Server errors show the message and code and turn the button into a help link; other errors
     * show a generic connection message with the code hidden and a reconnect button.
     */
    public void showError(final boolean isServerError, final String code, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                errorView.setVisibility(View.VISIBLE);
                hasServerError = isServerError;
                if (hasServerError) {
                    errorMessageView.setText(appContext.getString(R.string.error_server_message, message));
                    errorCodeView.setText(appContext.getString(R.string.error_server_code, code));
                    errorCodeView.setVisibility(View.VISIBLE);
                    errorButton.setText(R.string.error_button_faq);
                } else {
                    errorMessageView.setText(appContext.getString(R.string.error_connect_message));
                    errorCodeView.setVisibility(View.INVISIBLE);
                    errorButton.setText(R.string.error_button_reconnect);
                }
            }
        });
        // Both updates are posted to the same handler, so the error panel is updated before the
        // progress view fades.
        hideProgress();
    }

    /**
     * Retries only what failed: the current child reloads its own data if it exists, otherwise the
     * artist lookup runs again.
     */
    private void retry() {
        errorView.setVisibility(View.GONE);

        // No children means the artist lookup never finished, so the whole request is issued
        // again.
        if (childFragments == null || childFragments.isEmpty()) {
            reloadArtist();
            return;
        }
        // アーティスト詳細が取得済みの場合は再度アーティスト詳細の取得は行わない
        switch(selectedPage) {
            case 1:
                if (musicFragment != null) {
                    musicFragment.retryLoad();
                } else {
                    reloadArtist();
                }
                break;
            case 2:
                if (albumFragment != null) {
                    albumFragment.retryLoad();
                } else {
                    reloadArtist();
                }
                break;
            case 3:
                if (pickupFragment != null) {
                    pickupFragment.reloadPickup();
                } else {
                    reloadArtist();
                }
                break;
            default:
                break;
        }
    }

    /**
     * restartLoader discards loader 0 and its cached result and fetches again with the current
     * inputs.
     */
    private void reloadArtist() {
        showProgress();

        Bundle arguments = new Bundle();
        arguments.putString("artist_artist_id", artistId);
        arguments.putString("artist_artist_name", artistName);
        arguments.putString("artist_af_code", afCode);
        arguments.putInt("key_value_select_page", selectedPage);
        getLoaderManager().restartLoader(0, arguments, this);
    }

    /**
     * The post runs later on the main thread, so a call made off that thread is safe for the view
     * update.
     */
    public void showProgress() {
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    progressView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Fades out and hides the progress view. Like showProgress, it does nothing while handler
     * is null.
     */
    public void hideProgress() {
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    progressView.startAnimation(AnimationUtils.loadAnimation(baseActivity, android.R.anim.fade_out));
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * A new album child is created and then scrolled to the top; an existing one is shown and
     * asked to load albums again. Because the field is set before showPage, showPage's own
     * creation branch, which attaches the affiliate code, is not taken.
     */
    public void showAlbums(String firstLevelName) {
        if (albumFragment == null) {
            albumFragment = new StoreArtistAlbumFragment();
            showPage(2, firstLevelName);
            albumFragment.scrollToTop();
        } else {
            showPage(2, firstLevelName);
            albumFragment.loadAlbums();
        }
    }

    /**
     * An existing pickup child is shown and reloaded; a new one loads its data when it is added.
     */
    public void showPickup() {
        if (pickupFragment == null) {
            pickupFragment = new StoreArtistPickupFragment();
            showPage(3, "");
        } else {
            showPage(3, "");
            pickupFragment.reloadPickup();
        }
    }

    /**
     * A new music child starts with the given type in its arguments, which a one-shot
     * "artist_music_type" in this fragment's arguments can still overwrite in addChildFragment; an
     * existing child is shown and switched to the type.
     */
    public void showMusic(int resource, String firstLevelName) {
        if (musicFragment == null) {
            musicFragment = new StoreArtistMusicFragment();
            Bundle args = new Bundle();
            args.putInt("type", resource);
            musicFragment.setArguments(args);
            showPage(1, firstLevelName);
        } else {
            showPage(1, firstLevelName);
            musicFragment.selectType(resource);
        }
    }

    /**
     * Same as showMusic, but also carries the sort; an existing child gets the type and sort
     * together.
     */
    public void showMusicWithSort(int resource, int sortResource, String firstLevelName) {
        if (musicFragment == null) {
            musicFragment = new StoreArtistMusicFragment();
            Bundle args = new Bundle();
            args.putInt("type", resource);
            args.putInt("sort", sortResource);
            musicFragment.setArguments(args);
            showPage(1, firstLevelName);
        } else {
            showPage(1, firstLevelName);
            musicFragment.selectTypeAndSort(resource, sortResource);
        }
    }

    @Override
    public Loader<ApiResult> onCreateLoader(int id, Bundle args) {
        String artistId = args.getString("artist_artist_id");
        String artistName = args.getString("artist_artist_name");
        String afCode = args.getString("artist_af_code");
        int selectPage = args.getInt("key_value_select_page");

        if (TextUtils.isEmpty(artistId) && TextUtils.isEmpty(artistName)) {
            return null;
        }
        return new ArtistInfoLoader(baseActivity, artistId, artistName, selectPage, afCode);
    }

    @Override
    public void onLoadFinished(Loader<ApiResult> loader, ApiResult result) {
        Logger.logDebug("StoreArtistFragment", "onLoadFinished");

        // Three outcomes: an artist list, a failure response, or an API error; anything else shows
        // a connection error.
        if (result instanceof ArtistSearchResponse) {
            afCode = null;
            ArtistSearchResponse response = (ArtistSearchResponse)result;
            List<Artist2> list = response.getArtists();

            if (list != null && list.size() > 0) {
                boolean used = false;

                // With several hits, the first whose Japanese name equals the requested name wins.
                // Example: hits "X" then "Y" with artistName "Y" picks the second, and
                // resolvedName becomes "Y".
                if (1 < list.size()) {
                    // 二件以上取得の場合、取得した正式名称がユーザが選択
                    // した名称と一致するアーティストを選択する。
                    // 見つからない場合は標準の挙動、レスポンスの
                    // トップの値を利用する
                    for (Artist2 item : list) {
                        if (item != null
                                && item.name != null
                                && item.name.get("ja") != null
                                && item.name.get("ja").equals(artistName)) {
                            // 一致した場合はその値を利用
                            artist = item;

                            artistNameView.setText(artist.name.get("ja"));
                            artistNameView.setVisibility(View.VISIBLE);
                            resolvedName = artist.name.get("ja");

                            used = true;
                            break;
                        }
                    }
                }

                // One hit, or no name match: the first entry is used even when it has no name, in
                // which case the heading stays as it was.
                if (!used) {
                    // １件のみ取得の場合とマッチするアーティストが
                    // いなかった場合、トップの値を使用する。
                    artist = list.get(0);

                    if (artist != null && artist.name != null) {
                        artistNameView.setText(artist.name.get("ja"));
                        artistNameView.setVisibility(View.VISIBLE);
                        resolvedName = artist.name.get("ja");
                    }
                }
                // An empty list or a failure response goes to applyArtist with null, which falls
                // back to pickup.
                applyArtist(artist);
            } else {
                applyArtist(null);
            }
        } else if (result instanceof FailureResponse) {
            applyArtist(null);
        } else if (result instanceof ApiError) {
            final ApiError apiError = (ApiError)result;
            // Status codes -9 and -10 also schedule the update dialog for the URL from the error;
            // the generic connection error panel is shown in every case.
            if (apiError.getStatusCode() == -9 || apiError.getStatusCode() == -10) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ErrorResponseHandler
                                .showUpdateDialog(baseActivity, apiError.getStatusCode(), apiError.getUrl());
                    }
                });
            }
            showError(false, null, null);
        } else {
            showError(false, null, null);
        }
    }

    @Override
    public void onLoaderReset(Loader<ApiResult> loader) {
    }

    /**
     * A null artist forces pickup. The heading uses the requested name when present, otherwise the
     * name taken from the response.
     */
    private void applyArtist(Artist2 artist) {
        if (artist == null) {
            selectedPage = 3;
        }

        if (TextUtils.isEmpty(artistName)) {
            showPage(selectedPage, resolvedName);
        } else {
            showPage(selectedPage, artistName);
        }
    }

    /**
     * resId holds a page number (1 music, 2 albums, 3 pickup). It is stored before the switch, so
     * a value outside 1 to 3 is kept but changes nothing on screen.
     */
    private void showPage(int resId, String firstLevelName) {
        selectedPage = resId;
        switch (resId) {
            case 1:
                artistNameView.setVisibility(View.GONE);
                secondTitleView.setVisibility(View.VISIBLE);
                artistNameTitleView.setText(getString(R.string.artist_begin_common_title, firstLevelName));
                artistNameFooterView.setText(getString(R.string.artist_footer_common_title, getString(R.string.artist_footer_music_title)));

                // A child created here gets the parent's original affiliate code in its arguments.
                if (musicFragment == null) {
                    musicFragment = new StoreArtistMusicFragment();
                    childArguments = new Bundle();
                    childArguments.putString("artist_af_code", getArguments().getString("artist_af_code"));
                    musicFragment.setArguments(childArguments);
                }
                addChildFragment(musicFragment);
                break;
            case 2:
                artistNameView.setVisibility(View.GONE);
                secondTitleView.setVisibility(View.VISIBLE);
                artistNameTitleView.setText(getString(R.string.artist_begin_common_title, firstLevelName));
                artistNameFooterView.setText(getString(R.string.artist_footer_common_title, getString(R.string.artist_footer_album_title)));

                if (albumFragment == null) {
                    albumFragment = new StoreArtistAlbumFragment();
                    childArguments = new Bundle();
                    childArguments.putString("artist_af_code", getArguments().getString("artist_af_code"));
                    albumFragment.setArguments(childArguments);
                }
                addChildFragment(albumFragment);
                break;
            // Pickup shows the large artist name and hides the second title; it gets no affiliate
            // arguments here.
            case 3:
                artistNameView.setVisibility(View.VISIBLE);
                secondTitleView.setVisibility(View.GONE);
                if (pickupFragment == null) {
                    pickupFragment = new StoreArtistPickupFragment();
                }
                addChildFragment(pickupFragment);
                break;
            default:
                return;
        }
    }

    /***
     * アーティスト詳細情報の取得を行うLoader
     */
    private static class ArtistInfoLoader extends AsyncTaskLoader<ApiResult> {

        /**
         * Last delivered result, kept so that onStartLoading can deliver it again without a new
         * request.
         */
        private ApiResult result;
        private String artistId;
        private String artistName;
        private int selectedPage;
        private String afCode;

        /**
         * コンストラクタ。
         *
         * @param context コンテキスト
         * @param artistId アーティストID
         * @param artistName アーティスト名
         * @param selectPage 選択されているページ
         *                   楽曲一覧・アルバム一覧以外のページではAFコードをリクエストに設定する
         * @param afCode AFコード
         *               未指定の場合は既定値を使用する
         */
        public ArtistInfoLoader(Context context, String artistId, String artistName, int selectPage, String afCode) {
            super(context);
            this.artistId = artistId;
            this.artistName = artistName;
            this.selectedPage = selectPage;
            this.afCode = afCode;
        }

        /**
         * 実際の通信処理を行う。
         * アーティストIDから検索か文字列指定の検索かで処理をわける
         *
         * @return APIの実行結果
         */
        public ApiResult loadArtist() {
            ApiResult result;

            // アーティストIDがある場合、アーティストのIDからアーティスト情報を取得する
            if (!TextUtils.isEmpty(artistId)) {
                // Lookup by id, with a photo size added to the request.
                ArtistListRequest request = new ArtistListRequest(getContext(), artistId);
                request.addPhotoSize();
                // The affiliate code is sent only for pages other than music (1) and albums (2);
                // an empty afCode uses the fixed default code instead.
                if (selectedPage != 1 && selectedPage != 2) {
                    if (TextUtils.isEmpty(afCode)) {
                        request.addAffiliate("5099010012");
                    } else {
                        request.addAffiliate(afCode);
                    }
                }
                result = AppFrontApiHelper.request(getContext(), request);
            } else {
                // アーティストIDがない場合、アーティスト名でアーティストを検索する。
                ArtistListRequest request = new ArtistListRequest(getContext(), artistName, 0, 25);
                // 通信対象を指定する。
                request.setTarget(getContext().getString(R.string.target_alvono));
                // The name search follows the same affiliate rule as the lookup by id.
                if (selectedPage != 1 && selectedPage != 2) {
                    if (TextUtils.isEmpty(afCode)) {
                        request.addAffiliate("5099010012");
                    } else {
                        request.addAffiliate(afCode);
                    }
                }
                result = AppFrontApiHelper.request(getContext(), request);
            }

            return result;
        }

        @Override
        public ApiResult loadInBackground() {
            // Runs on a worker thread; both request paths are blocking calls.
            return loadArtist();
        }

        @Override
        protected void onStartLoading() {
            Logger.logDebug("StoreArtistFragment", "onStartLoading");

            // A cached result is delivered at once; a new fetch starts only when content changed
            // or nothing is cached yet.
            if (result != null) {
                deliverResult(result);
            }
            if (takeContentChanged() || result == null) {
                forceLoad();
            }
        }

        /**
         * オーバライド。
         *
         * 結果を保持（回転時などに利用する）してから値を返却する。
         *
         * @param data 通信結果
         */
        @Override
        public void deliverResult(ApiResult data) {
            // Results that arrive after a reset are dropped.
            if (isReset()) {
                return;
            }

            // The result is cached even while the loader is stopped, so the next onStartLoading
            // delivers it.
            result = data;
            if (isStarted()) {
                super.deliverResult(data);
            } else {
                Logger.logDebug("StoreArtistFragment", "loader not started.");
            }
        }

        /**
         * リリースする。
         *
         * result(データ本体）を破棄
         */
        @Override
        protected void onReset() {
            super.onReset();
            // Clearing the cache makes the next start fetch again.
            result = null;
        }

    }
}
