/*
 * Shows one artist's tracks from the local media library in a list, with a header for the artist's
 * name, image, my-artist (favorite) button, artist-info button and registration message, and an
 * empty view that mirrors that header. newInstance stores the artist parcel in the arguments.
 * onViewCreated builds the list headers and empty view, and onActivityCreated fills in the artist
 * state and starts loader 5 for the tracks. When tracks arrive, onMediaLoaded fills the adapter,
 * may start playback, and starts loader 21, whose results toTrackIds appends as recommendation
 * rows. Registering or cancelling the artist runs in AsyncTasks; login dialogs and retry dialogs
 * re-enter those tasks through listener fields and pendingRequestCode. State shared across
 * callbacks includes matchedArtist, the inherited artistSource and mediaList.
 */
package jp.alvono.android.store.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.adapter.ArtistTrackListAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.dialog.LoginDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaListLoader2;

/**
 * アーティストトラックリストフラグメントクラスです。
 */
public class ArtistTrackListFragment extends LibraryFragment {

    /** LOG TAG */
    public static final String TAG = ArtistTrackListFragment.class.getSimpleName();

    /**
     * Header row inflated by initArtistHeader and added to the list; initEmptyView also looks up
     * the artist-info button in it, so it must exist before that call.
     */
    private View headerView;

    private TextView artistNameText;

    private ImageButton favoriteButton;

    private LinearLayout headerJacketLayout;

    private ImageView headerJacketImage;

    private LinearLayout emptyRootLayout;

    private TextView emptyTextView;

    private TextView emptyArtistNameText;

    private ImageButton emptyFavoriteButton;

    private LinearLayout emptyJacketLayout;

    private ImageView emptyJacketImage;

    private ImageButton emptyArtistInfoButton;

    private ArtistTrackListAdapter trackAdapter;

    /**
     * Copied from the "key_sort" argument in onActivityCreated: 1 asks the loader for "desc", 2
     * for "shuffle", and any value above 0 also starts playback as soon as tracks load.
     */
    private int sortType = 0;

    private ImageButton artistInfoButton;

    /**
     * The fragment's root view, passed to setLoadingVisible to show or hide the progress indicator
     * while recommendations load.
     */
    private View registMsgContainer;

    /**
     * Registration prompt inside the header; AdvertisingHelper.updateVisibility shows or hides it
     * according to the favorite button state and the close button.
     */
    private View registMsgLayout;

    private TextView registMsgText;

    private ImageView registCloseButton;

    /**
     * Set on a worker thread by checkMyArtistStatus and read later by its onPostExecute and by
     * registerMyArtist, so registration acts on whatever artist the last status check matched.
     */
    private Artist2 matchedArtist;

    /**
     * Recommendation lists keyed by artist name; loadAlbumRecommend empties the whole map before
     * any fresh load, so it holds at most the entry for the current name.
     */
    private HashMap<String, List<MediaParcelable>> albumRecommendCache = new HashMap<String, List<MediaParcelable>>();

    /**
     * Sends both loaders, id 5 for tracks and id 21 for recommendations, through the same
     * onMediaLoaded switch.
     */
    @Override
    public void onLoadFinished(Loader<List<MediaParcelable>> arg0, List<MediaParcelable> arg1) {
        onMediaLoaded(arg0, arg1);
    }

    @Override
    public String getTitle() {
        // The title comes from the "page_title" argument that newInstance sets to the artist name,
        // converted for display by MediaUtils.getArtistName.
        return MediaUtils.getArtistName(appContext, getArguments().getString("page_title"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * インスタンスを生成します。
     * 
     * @param  artist アーティスト
     * @return フラグメント
     */
    public static final ArtistTrackListFragment newInstance(MediaParcelable artist) {

        // Only "track_data" and "page_title" are set here. The "key_sort" and "from_my_artist"
        // keys read later default to 0 and false unless something else puts them into the
        // arguments.
        Bundle args = new Bundle();
        args.putParcelable("track_data", artist);
        args.putString("page_title", artist.getArtistName());

        ArtistTrackListFragment fragment = new ArtistTrackListFragment();
        fragment.setArguments(args);

        return fragment;

    }

    /**
     * ビューの生成処理を行います。
     * 
     * @param  inflater         レイアウトインフレータです。
     * @param  container        コンテナです。
     * @param  savedInstanceState 保存されたデータです。
     * @return View              ビューデータを返します。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept so initArtistHeader can inflate the header in onViewCreated.
        this.inflater = inflater;
        // The layout is inflated without being attached; the fragment machinery adds it to the
        // container.
        View view = inflater.inflate(R.layout.fragment_artisttrack_list, container, false);
        assignListContainerIds(view);

        // The root view itself is kept as the container for the recommendation loading indicator.
        registMsgContainer = view;

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initLoadingGroup(view);

        // Header order in the list follows call order, so the artist header comes first.
        // initEmptyView must run after initArtistHeader because it reads a button from headerView.
        initArtistHeader();

        addTotalHeader();
        // Shuffle mode (sort 2) gets no shuffle header, because the list is already loaded
        // shuffled and plays at once.
        int sort = getArguments().getInt("key_sort", 0);
        if (sort != 2) {
            addShuffleHeader();
        }
        addBlankFooter();

        initEmptyView();

        // Keeps the ListView from taking focus, so touch and click handling goes to the rows and
        // header buttons.
        getListView().setFocusable(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnTouchListener(this);

        Bundle args = getArguments();
        MediaParcelable artist = args.getParcelable("track_data");

        // Must run after onViewCreated, because it writes into the header and empty-view widgets
        // that initArtistHeader and initEmptyView looked up.
        updateArtistInfo(artist);

        // Set up our adapter
        trackAdapter = new ArtistTrackListAdapter(getActivity(), R.layout.adapter_artisttracklist_item, headerCount);
        // headerCount already includes the artist header added in initArtistHeader, so the adapter
        // can map list positions to its own rows.
        setListAdapter(trackAdapter);
        // The list stays hidden behind the loading state until loader 5 delivers and onMediaLoaded
        // calls setListShown(true).
        setListShown(false);

        // Sized for the at most three keys put below: target_flag, filter and filter2.
        Bundle mediaBundle = new Bundle(3);
        args = getArguments();
        sortType = args.getInt("key_sort", 0);
        boolean isMyArtist = args.getBoolean("from_my_artist", false);
        
        // Picks the query. Coming from My Artist uses flag 12 filtered by artist name; otherwise
        // flag 5 filtered by artist id, with filter2 added for sorts 1 and 2. For example,
        // key_sort 2 without from_my_artist gives {target_flag 5, filter artistId, filter2
        // "shuffle"}.
        if (isMyArtist) {
            mediaBundle.putInt("target_flag", 12);
            mediaBundle.putString("filter", artist.getArtistName());
        } else if (sortType > 0) {
            mediaBundle.putInt("target_flag", 5);
            mediaBundle.putString("filter", artist.getArtistId());
            if (sortType == 1) {
                mediaBundle.putString("filter2", "desc");
            } else if (sortType == 2) {
                mediaBundle.putString("filter2", "shuffle");
            }
        } else {
            mediaBundle.putInt("target_flag", 5);
            mediaBundle.putString("filter", artist.getArtistId());
        }

        // Loader id 5 is what onMediaLoaded switches on; restartLoader drops results of any
        // earlier load with the same id.
        getActivity().getSupportLoaderManager().restartLoader(5,
                mediaBundle, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Handles the artist-info button, the favorite button and the registration message close
        // button; every other view id goes to the parent class.
        switch (v.getId()) {
            case R.id.ibtn_artist_info: {
                Intent intent = new Intent(getActivity(), StoreActivity.class);
                intent.setAction("action_start_activity_track_artist_list");
                // The tag is the artist id set by updateArtistInfo or checkMyArtistStatus; without
                // a String tag the store is opened by the displayed artist name instead, and with
                // neither nothing starts.
                if (v.getTag() instanceof String) {
                    intent.putExtra("artist_id", (String)v.getTag());
                    startActivity(intent);
                } else if (artistNameText != null) {
                    intent.putExtra("artist_name", artistNameText.getText().toString());
                    startActivity(intent);
                }
                break;
                }

            case R.id.img_favorite: {
                // While login is needed, registration is not offered; dialog request 431 asks to
                // log in, and its negative result is handled in onNegative.
                if (needsLogin()) {
                    showCommonDialogRes(431,
                            android.R.drawable.ic_dialog_info,
                            R.string.dialog_title_confirm,
                            R.string.myartist_login_confirm,
                            new Integer[] {
                                    R.string.cancel,
                                    R.string.dialog_label_login_go
                            });
                } else {
                    MediaParcelable artist = getArguments().getParcelable("track_data");
                    // The registration prompt is offered only while no my-artist record
                    // (artistSource) is known for this artist.
                    if (artistSource == null) {
                        showMyArtistRegistConfirm(artist.getArtistName());
                    }
                }

                break;
                }

            case R.id.regit_close: {

                MediaParcelable artist = getArguments().getParcelable("track_data");
                String recommendArtistId = artist.getArtistId();

                // Saving the close time before hiding lets AdvertisingHelper keep the registration
                // message hidden on later visits.
                AdvertisingHelper.saveCloseDate(getActivity());
                AdvertisingHelper.updateVisibility(getActivity() , false, registMsgLayout,artist);

                break;
            }

            default: {
                super.onClick(v);
                break;
            }

        }
    }

    /**
     * ダイアログのネガティブボタン処理です。
     * 
     * @param  dialog fragment
     * @param  data   data
     * @param  requestCode リクエストコードです。
     */
    @Override
    public void onNegative(DialogFragment dialog, Bundle data, int requestCode) {
        // Request 431 is the login prompt from the favorite button; request 401 deletes the track
        // under the context menu.
        switch (requestCode) {
            case 431:
                dismissDialog();
                showNotice(7);
                break;
            case 401:

                // contextMenuPosition counts list positions including headers, so it resolves the
                // row directly here, while mediaList is indexed after subtracting headerCount.
                // With headerCount 3, list position 5 is mediaList index 2.
                MediaParcelable artist = (MediaParcelable)getListView().getItemAtPosition(contextMenuPosition);

                String filePath = artist.getFilePath();
                String trackId = artist.getTrackId();

                // A result of 0 or less counts as failure; the list and adapter are left untouched
                // in that case.
                int result = MediaFileRemover.deleteTrack(appContext, trackId, filePath);

                if (result <= 0) {
                    showToast(appContext.getString(R.string.format_remove_failure , appContext.getString(R.string.music)));
                } else {

                    // mediaList and the adapter are both updated so the totals and later position
                    // lookups stay in step with what is shown.
                    mediaList.remove(contextMenuPosition - headerCount);
                    trackAdapter.remove(artist);
                    trackAdapter.notifyDataSetChanged();

                    // Other library screens learn of the deletion through the broadcast, and the
                    // album list is flagged to reload its data.
                    MediaUtils.broadcastLibraryPartialUpdate(appContext);
                    ArtistAlbumListFragment.needsReload = true;

                    hideContextMenu();
                    dismissDialog();
                    showToast(appContext.getString(R.string.format_remove_success , appContext.getString(R.string.music)));

                    // Deleting the last track switches to the empty view and clears the back
                    // stack; otherwise the count text is rewritten, for example "4 " plus the
                    // track label.
                    if (mediaList.size() == 0) {
                        emptyTextView.setText(R.string.no_music);
                        emptyRootLayout.setVisibility(View.VISIBLE);
                        clearBackStack();
                    } else {
                        totalCountText.setText(mediaList.size() + " " + appContext.getString(R.string.track));
                    }
                }

                break;

            default:
                super.onNegative(dialog, data, requestCode);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Runs after the parent's cleanup. Nulling trackAdapter makes any loader result that
        // arrives later return early in onMediaLoaded.
        clearViews();
    }

    @Override
    public Loader<List<MediaParcelable>> onCreateLoader(int id, Bundle args) {
        // Flags 20 and 21 are loaded by MediaListLoader2, and loadAlbumRecommend requests flag 21;
        // all other flags, including 5 and 12, use the parent's loader.
        if (args.getInt("target_flag", -1) == 21 ||
                args.getInt("target_flag", -1) == 20 ){

                return new MediaListLoader2(getActivity(), args);
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onMediaLoaded(Loader<List<MediaParcelable>> loader, final List<MediaParcelable> items) {
        super.onMediaLoaded(loader, items);

        // A null adapter means the view was destroyed or never set up, so results are ignored.
        if (trackAdapter == null) {
            return;
        }

        switch (loader.getId()) {
            case 5: {

                // No tracks for the artist closes this screen; the back-stack pop is posted to the
                // handler instead of being run inside the loader callback.
                if (items.size() == 0) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            clearBackStack();
                        }
                        
                    });
                } else {
                    mediaList = items;
                    trackAdapter.clear();

                    for (MediaParcelable media : items) {
                        trackAdapter.add(media);
                    }

                    // The adapter is refreshed on the UI thread, and only while the fragment is
                    // still attached to an activity.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                trackAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    // For sort 1 or 2 the loaded list starts playing right away, on a separate
                    // thread so the track-id scan and playback call stay off the loader callback.
                    if (sortType > 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (items != null && items.size() != 0) {
                                    int sort = -1;

                                    // おすすめ項目を除いた曲IDを集める
                                    String[] idTemp = new String[items.size()];
                                    // idTemp has one slot per item, and slots for media types -1,
                                    // -3 and -4 stay null, so array indexes still match item
                                    // positions.
                                    for (int i = 0; i < items.size(); i++) {
                                        MediaParcelable media = items.get(i);
                                        if (media.getMediaType() != -1
                                                && media.getMediaType() != -3
                                                && media.getMediaType() != -4) {
                                            idTemp[i] = media.getTrackId();
                                        }
                                    }

                                    // Shuffle mode passes sort 11; every other sort passes -1.
                                    if (sortType == 2) {
                                        sort = 11;
                                    }

                                    // Playback starts from index 0 of the collected ids.
                                    playPlaylist(0, idTemp, sort);
                                }
                            }

                        }).start();
                    }

                    // While the fragment is hidden, the list stays unshown and the count text is
                    // not updated.
                    if (!isHidden()) {
                        if (items.size() == 0) {
                            emptyTextView.setText(R.string.no_music);
                            emptyRootLayout.setVisibility(View.VISIBLE);
                        } else {
                            totalCountText.setText(items.size() + " " + appContext.getString(R.string.track));
                        }
                        setListShown(true);
                    }
                
                    // The artist name is read back from the header. The unknown-artist placeholder
                    // gets no recommendations, so the loading indicator is simply hidden.
                    String name = artistNameText.getText().toString();

                    if (TextUtils.equals(appContext.getString(R.string.unknown_artist), name)) {
                        setLoadingVisible(registMsgContainer, false);
                    } else if (trackAdapter != null) {
                        loadAlbumRecommend(name, items);
                    }
                }
                break;
            }

            // Recommendation results; an empty or null result hides the indicator and discards
            // cached recommendations.
            case 21: {
                if (items == null || items.size() == 0) {
                    setLoadingVisible(registMsgContainer, false);
                    albumRecommendCache.clear();
                } else {
                    // Appends the recommendation rows after the tracks; the adapter is checked
                    // again because the view may have been destroyed meanwhile.
                    toTrackIds(items);
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }

    }

    /***
     * アーティスト名からおすすめを読み込む
     * @param artistName アーティスト名
     * @param orgMusicData 楽曲リスト
     */
    private void loadAlbumRecommend(String artistName, List<MediaParcelable> orgMusicData ) {
        // A name that is not yet in the cache empties the cache and starts loader 21; a cached
        // name reuses its list without a network or loader call.
        if (albumRecommendCache != null && albumRecommendCache.containsKey(artistName) == false) {
            albumRecommendCache.clear();

            MediaParcelable artist = getArguments().getParcelable("track_data");
            Bundle recommendBundle = new Bundle(4);
            recommendBundle.putInt("target_flag", 21);
            String albumArtistName;
            String rcAlbumArtistId;
            // Each parameter prefers the fragment's artist argument and falls back to the first
            // loaded track, then to "", so a track list with a known album artist can fill in a
            // missing argument.
            if (artist.getAlbumArtistName() != null && !TextUtils.isEmpty(artist.getAlbumArtistName())) {
                albumArtistName = artist.getAlbumArtistName();
            } else if (orgMusicData != null && orgMusicData.size() > 0) {
                albumArtistName = orgMusicData.get(0).getAlbumArtistName();
            } else {
                albumArtistName = "";
            }
            if (artist.getRcArtistId() != null && !TextUtils.isEmpty(artist.getRcArtistId())) {
                rcAlbumArtistId = artist.getRcArtistId();
            } else if (orgMusicData != null && orgMusicData.size() > 0) {
                rcAlbumArtistId = orgMusicData.get(0).getRcArtistId();
            } else {
                rcAlbumArtistId = "";
            }
            recommendBundle.putString("key_param_1", albumArtistName);
            recommendBundle.putString("key_param_2", rcAlbumArtistId);
            recommendBundle.putString("key_param_3", artist.getRcTrackId());
            recommendBundle.putString("key_param_4", artist.getArtistId());
            // The loaded tracks go to the loader as a new ArrayList copy; with no tracks the key
            // is left out.
            if (orgMusicData != null && orgMusicData.size() > 0) {
                recommendBundle.putParcelableArrayList("key_load_music_data", new ArrayList<MediaParcelable>(
                        orgMusicData));
            }
            // The loader is started only when hosted by a BaseActivity, but the loading indicator
            // is turned on in either case.
            if (getActivity() instanceof BaseActivity) {
                getActivity().getSupportLoaderManager().restartLoader(21,
                        recommendBundle, this);

            }
            setLoadingVisible(registMsgContainer, true);
        } else {
            // Cache hit. A null list, which can come from a missing entry, reaches toTrackIds,
            // which then adds nothing and only hides the indicator.
            List<MediaParcelable> tmpList = null;
            if (albumRecommendCache != null ) {
                tmpList = albumRecommendCache.get(artistName);
            }
            toTrackIds(tmpList);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {

        // Recommendation rows open the store instead of playing. Types -3/-4 and -6/-7 with a
        // music id open that track; -5 opens the artist's page; -8 opens the artist sorted by
        // sales. The two groups log "new_music" and "pop_music" respectively, and any other row
        // goes to the parent class.
        MediaParcelable pTrackData = (MediaParcelable)list.getItemAtPosition(position);
        if (pTrackData != null
                && !TextUtils.isEmpty(pTrackData.getRcMusicId())
                        && (pTrackData.getMediaType() == -3 
                                || pTrackData.getMediaType() == -4)) {
            AnalyticsTracker.getInstance().trackEvent("library_recommend", "new_music", "tap", 0);
            Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
            intent.putExtra("key_value_music_id", pTrackData.getRcMusicId());
            intent.putExtra("key_value_select_page", -1);
            startActivity(intent);
            return;
        } else if (pTrackData != null
                && pTrackData.getMediaType() == -5) {
            AnalyticsTracker.getInstance().trackEvent("library_recommend", "new_music", "tap", 0);
            Intent intent = new Intent(getActivity(), StoreActivity.class);
            intent.setAction("action_start_activity_track_artist_list");
            intent.putExtra("artist_id", pTrackData.getRcArtistId());
            intent.putExtra("key_value_select_page", 1);
            startActivity(intent);
            return;
        } else if (pTrackData != null && !TextUtils.isEmpty(pTrackData.getRcMusicId())
                && (pTrackData.getMediaType() == -6
                        || pTrackData.getMediaType() == -7 
                )) {
            AnalyticsTracker.getInstance().trackEvent("library_recommend", "pop_music", "tap", 0);
            Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
            intent.putExtra("key_value_music_id", pTrackData.getRcMusicId());
            intent.putExtra("key_value_select_page", -1);
            startActivity(intent);
            return;
        } else if (pTrackData != null
                && pTrackData.getMediaType() == -8) {
            AnalyticsTracker.getInstance().trackEvent("library_recommend", "pop_music", "tap", 0);
            Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
            intent.putExtra("key_value_artist_id", pTrackData.getRcArtistId());
            intent.putExtra("key_value_select_page", 1);
            intent.putExtra("artist_music_sort", R.id.sort_seller);
            startActivity(intent);
            return;
        }

        super.onListItemClick(list, view, position, id);
    }



    private void toTrackIds(List<MediaParcelable> items) {
        // The "key_recommend" preference, on by default, decides whether recommendation rows are
        // added at all.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        boolean bPreExe = sharedPref.getBoolean("key_recommend", true);

        if (bPreExe && items != null) {
            List<MediaParcelable> newArtists = new ArrayList<MediaParcelable>();
            List<MediaParcelable> popArtists = new ArrayList<MediaParcelable>();
            // Types -3, -4 and -5 form the new-release group and -6, -7 and -8 the popular group;
            // the new-release group is added first, so it appears above the popular group.
            for (int i = 0; i < items.size(); i++) {
                if ((items.get(i).getMediaType() == -3)
                        || (items.get(i).getMediaType() == -4)
                        || (items.get(i).getMediaType() == -5)) {
                    newArtists.add(items.get(i));
                } else if ((items.get(i).getMediaType() == -6)
                        || (items.get(i).getMediaType() == -7)
                        || (items.get(i).getMediaType() == -8)) {
                    popArtists.add(items.get(i));
                }
            }
            addRecommendItems(newArtists, false);
            addRecommendItems(popArtists, true);

            // The full recommendation result is kept in pendingMedia whenever rows are added.
            pendingMedia = items;
        }
        // The indicator is hidden even when recommendations are turned off or the list is null.
        setLoadingVisible(registMsgContainer, false);
    }

    /**
     * おすすめアーティストのリスト更新
     * 4件目以降がある場合は、4件目を続きの項目として追加する
     * @param nextAlbums
     * @param isPop
     */
    public void addRecommendItems(List<MediaParcelable> nextAlbums, boolean isPop) {
        // At most four rows per group are added: items 0 to 2 as they are, and item 3 retyped to
        // -8 (popular) or -5 (new) as the "more" row. For example, six new-release items give rows
        // 0, 1, 2 and item 3 as type -5, and items 4 and 5 are dropped. The retyping changes the
        // passed objects themselves.
        for (int i = 0; i < nextAlbums.size(); i++) {
            if (3 <= i) {
                if (isPop) {
                    nextAlbums.get(i).setMediaype(-8);
                } else {
                    nextAlbums.get(i).setMediaype(-5);
                }
                trackAdapter.add(nextAlbums.get(i));
                break;
            }
            trackAdapter.add(nextAlbums.get(i));
        }

        // The "active" analytics event is sent for each group even when that group added no rows.
        if (isPop) {
            AnalyticsTracker.getInstance().trackEvent("library_recommend", "pop_music", "active", 0);
        } else {
            AnalyticsTracker.getInstance().trackEvent("library_recommend", "new_music", "active", 0);
        }
    }

    private void initArtistHeader() {
        // Inflated without a parent, because the ListView takes ownership when it is added as a
        // header.
        headerView = inflater.inflate(R.layout.adapter_artisttracklist_header_item, null);

        artistNameText = (TextView)headerView.findViewById(R.id.text_artist);

        headerJacketLayout = (LinearLayout)headerView.findViewById(R.id.layout_jacket);
        Drawable d = getResources().getDrawable(R.drawable.artistphoto_bgimg);
        // The artist photo background is made to repeat as a tile behind the jacket image; the
        // empty view repeats the same setup.
        MediaUtils.setRepeatTile(d);
        headerJacketLayout.setBackgroundDrawable(d);

        headerJacketImage = (ImageView)headerView.findViewById(R.id.image_jacket);

        favoriteButton = (ImageButton)headerView.findViewById(R.id.img_favorite);
        favoriteButton.setOnClickListener(this);

        artistInfoButton = (ImageButton)headerView.findViewById(R.id.ibtn_artist_info);
        artistInfoButton.setOnClickListener(this);

        // Added as a non-selectable header before onActivityCreated sets the adapter, so row
        // clicks and headerCount offsets start after it.
        getListView().addHeaderView(headerView, null, false);
        // The registration message and its close button live inside the header, so they scroll
        // with the list.
        registMsgLayout = headerView.findViewById(R.id.regist_msg_layout);
        registMsgText = (TextView)registMsgLayout.findViewById(R.id.regit_msg);
        registCloseButton = (ImageView)registMsgLayout.findViewById(R.id.regit_close);
        registCloseButton.setOnClickListener(this);
        // note: ヘッダーカウントを足す
        headerCount++;

    }

    private void initEmptyView() {
        // The list must already have an empty view from the inflated layout; its widgets mirror
        // the header so artist details stay visible when there are no tracks.
        View v = getListView().getEmptyView();

        emptyRootLayout = (LinearLayout)v.findViewById(R.id.layout_empty_root);
        emptyTextView = (TextView)v.findViewById(R.id.text_empty);
        emptyArtistNameText = (TextView)v.findViewById(R.id.text_artist);
        emptyJacketLayout = (LinearLayout)v.findViewById(R.id.layout_jacket);

        Drawable d = getResources().getDrawable(R.drawable.artistphoto_bgimg);
        MediaUtils.setRepeatTile(d);
        emptyJacketLayout.setBackgroundDrawable(d);

        emptyJacketImage = (ImageView)v.findViewById(R.id.image_jacket);

        emptyFavoriteButton = (ImageButton)v.findViewById(R.id.img_favorite);
        emptyFavoriteButton.setOnClickListener(this);
        
        emptyArtistInfoButton = (ImageButton) headerView.findViewById(R.id.ibtn_artist_info);
        emptyArtistInfoButton.setOnClickListener(this);
    }

    /**
     * Prefers the my-artist id and falls back to the store artist id. Both name texts are set
     * first and the favorite button is hidden until one of the branches below decides its state.
     */
    private void updateArtistInfo(MediaParcelable artist) {
        String artistName = artist.getArtistName();
        String rcArtistId = artist.getRcArtistId();
        String artistId = artist.getMyArtistId();

        if (TextUtils.isEmpty(artistId)) {
            artistId = rcArtistId;
        }
        artistNameText.setText(MediaUtils.getArtistName(appContext, artistName));
        emptyArtistNameText.setText(MediaUtils.getArtistName(appContext, artistName));
        setFavoriteState(false, false);

        MyArtistManager manager = new MyArtistManager(appContext);
        // ログインしている場合
        if (!needsLogin()) {
            if (!TextUtils.isEmpty(artistId)) {
                artistSource = manager.getArtistById(artistId);
                // マイアーティストに登録済み
                if (artistSource != null) {
                    if (!TextUtils.isEmpty(artistSource.getImageUrl())) {
                        // Prepare a loader
                        Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.noimg_artist);
                        JacketImageLoader jacketLoader = new JacketImageLoader(appContext, defaultBitmap);
                        Uri uri = Uri.parse(artistSource.getImageUrl());

                        // ヘッダーのアーティスト画像を表示する
                        jacketLoader.loadImage(uri, headerJacketImage);
                        // 空のリスト表示だった場合のアーティスト画像を表示する
                        jacketLoader.loadImage(uri, emptyJacketImage);
                    }
                    headerJacketLayout.setVisibility(View.VISIBLE);
                    emptyJacketLayout.setVisibility(View.VISIBLE);
                    setFavoriteState(true, true);
                    artistInfoButton.setVisibility(View.VISIBLE);
                    emptyArtistInfoButton.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(artistSource.getMyArtistId())) {
                        artistInfoButton.setTag(artistSource.getMyArtistId());
                        emptyArtistInfoButton.setTag(artistSource .getMyArtistId());
                    }
                    if (!TextUtils.isEmpty(artistId)) {
                        artistInfoButton.setTag(artistId);
                        emptyArtistInfoButton.setTag(artistId);
                    }
                } else {
                    // マイアーティスト未登録
                    headerJacketLayout.setVisibility(View.GONE);
                    emptyJacketLayout.setVisibility(View.GONE);
                    artistInfoButton.setVisibility(View.GONE);
                    emptyArtistInfoButton.setVisibility(View.GONE);
                    checkMyArtistStatus(artist);
                    setFavoriteState(false, false);
                }
            } else {
                headerJacketLayout.setVisibility(View.GONE);
                emptyJacketLayout.setVisibility(View.GONE);
                checkMyArtistStatus(artist);
            }
        } else {
            // ログインしていない場合
            headerJacketLayout.setVisibility(View.GONE);
            emptyJacketLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(artistId)) {
                setFavoriteState(false, true);
                artistInfoButton.setVisibility(View.VISIBLE);
                emptyArtistInfoButton.setVisibility(View.VISIBLE);
                artistInfoButton.setTag(artistId);
                emptyArtistInfoButton.setTag(artistId);
            }else{
                setFavoriteState(false, false);
                artistInfoButton.setVisibility(View.GONE);
                emptyArtistInfoButton.setVisibility(View.GONE);
                checkMyArtistStatus(artist);

            }
        }

    }

    private void checkMyArtistStatus(MediaParcelable artist) {

        // The lookup runs off the UI thread. It matches by artist name when there is no store
        // artist id and by that id otherwise, then fetches the full record into artistSource; the
        // result is true only when logged in and a match was found.
        new AsyncTask<MediaParcelable, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(MediaParcelable... params) {
                boolean retvalue = false;

                if (LoginHelper.isLoggedIn(appContext)) {
                    MediaParcelable artist = params[0];
                    if (appContext != null && artist != null) {
                        MyArtistManager manager = new MyArtistManager(appContext);
                        if (TextUtils.isEmpty(artist.getRcArtistId())) {
                            // ローカルDBからArtistNameで検索
                            matchedArtist = manager.matchArtist(artist.getArtistId(),artist.getArtistName());
                        } else {
                            // ローカルDBからRcArtistIdで検索
                            matchedArtist = manager.matchArtistById(artist.getArtistId(),artist.getRcArtistId());
                        }

                        if (matchedArtist != null) {
                            artistSource = manager.getArtistById(matchedArtist.id);
                        }
                    }

                    retvalue = (matchedArtist != null);

                }

                return retvalue;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Both buttons are null after clearViews, so a result that arrives after the view
                // is gone changes nothing.
                if (artistInfoButton != null) {
                    if (emptyArtistInfoButton != null) {
                        // A match without a stored record shows the favorite as registrable; a
                        // stored record shows it as registered. Either way the info buttons are
                        // shown and tagged with the matched id when it is non-empty.
                        if (result) {
                            if (artistSource == null) {
                                setFavoriteState(false, true);
                            } else {
                                setFavoriteState(true, true);
                            }

                            artistInfoButton.setVisibility(View.VISIBLE);
                            artistInfoButton.invalidate();
                            emptyArtistInfoButton.setVisibility(View.VISIBLE);
                            emptyArtistInfoButton.invalidate();
                            if (matchedArtist != null && !TextUtils.isEmpty(matchedArtist.id)) {
                                artistInfoButton.setTag(matchedArtist.id);
                                emptyArtistInfoButton.setTag(matchedArtist.id);
                            }
                        } else {
                            setFavoriteState(false, false);
                            artistInfoButton.setVisibility(View.GONE);
                            artistInfoButton.invalidate();
                            emptyArtistInfoButton.setVisibility(View.GONE);
                            emptyArtistInfoButton.invalidate();
                        }
                    }
                }
            }

        }.execute(artist);

    }

    /**
     * Three states: isEnabled true means registered (disabled button with the favorite image,
     * message hidden); visible alone means registrable (enabled button, message shown); neither
     * hides and disables the button and hides the message. Only the header branch updates the
     * registration message.
     */
    private void setFavoriteState(boolean isEnabled, boolean visible) {
        if (isEnabled) {
            if (favoriteButton != null) {
                favoriteButton.setEnabled(false);
                favoriteButton.setImageResource(R.drawable.btn_library_fav);
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteButton.invalidate();
                MediaParcelable artist = getArguments().getParcelable("track_data");
                // お気に入りの表示に合わせて消す
                AdvertisingHelper.updateVisibility(getActivity(), false, registMsgLayout , artist);
            }
            if (emptyFavoriteButton != null) {
                emptyFavoriteButton.setEnabled(false);
                emptyFavoriteButton.setImageResource(R.drawable.btn_library_fav);
                emptyFavoriteButton.setVisibility(View.VISIBLE);
                emptyFavoriteButton.invalidate();
            }
        } else if (visible) {
            if (favoriteButton != null) {
                favoriteButton.setEnabled(true);
                favoriteButton.setImageResource(R.drawable.btn_library_unfav_selector);
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteButton.invalidate();
                MediaParcelable artist = getArguments().getParcelable("track_data");
                // お気に入りの表示に合わせる
                AdvertisingHelper.updateVisibility(getActivity(), true, registMsgLayout , artist);
            }

            if (emptyFavoriteButton != null) {
                emptyFavoriteButton.setEnabled(true);
                emptyFavoriteButton.setImageResource(R.drawable.btn_library_unfav_selector);
                emptyFavoriteButton.setVisibility(View.VISIBLE);
                emptyFavoriteButton.invalidate();
            }
        } else {
            if (favoriteButton != null) {
                favoriteButton.setImageResource(R.drawable.btn_library_unfav_selector);
                favoriteButton.setVisibility(View.GONE);
                favoriteButton.setEnabled(false);
                favoriteButton.invalidate();
                MediaParcelable artist = getArguments().getParcelable("track_data");
                // お気に入りの表示に合わせる
                AdvertisingHelper.updateVisibility(getActivity(), false, registMsgLayout , artist);
            }

            if (emptyFavoriteButton != null) {
                emptyFavoriteButton.setImageResource(R.drawable.btn_library_unfav_selector);
                emptyFavoriteButton.setVisibility(View.GONE);
                emptyFavoriteButton.setEnabled(false);
                emptyFavoriteButton.invalidate();
            }
        }
    }

    @Override
    protected void registerMyArtist() {
        // Registers matchedArtist, so checkMyArtistStatus must have matched an artist first. The
        // progress dialog covers the background call.
        new AsyncTask<Void, Void, MyArtistManager.ResultCode>() {

            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected MyArtistManager.ResultCode doInBackground(Void... params) {
                MyArtistManager manager = new MyArtistManager(appContext);
                return manager.registerArtist(matchedArtist);
            }

            @Override
            protected void onPostExecute(MyArtistManager.ResultCode result) {
                MediaParcelable artist = getArguments().getParcelable("track_data");
                hideProgressDialog();

                // A detached fragment has no activity, and then no result is shown.
                BaseActivity activity = (BaseActivity) getActivity();

                if (activity != null) {
                    switch (result) {
                        case SUCCESS: {
                            // On success the artist list is marked for reload and the header is
                            // rebuilt by updateArtistInfo; the toast shows the name shortened to
                            // the length in an integer resource.
                            sendMyArtistRegisterEvent(TAG);
                            ArtistListFragment.loaderReady = false;

                            String message = TextFormatter.ellipsize(
                                    MediaUtils.getArtistName(appContext, artist.getArtistName()),
                                    getResources().getInteger(R.integer.myartist_regist_success));
                            message = appContext.getString(R.string.myartist_regist_success, message);
                            showToast(message);
                            updateArtistInfo(artist);
                            break;
                        }
                        case ERROR_MYARTIST_OVER: {
                            showAlertDialog(433 , R.string.dialog_title_confirm , R.string.myartist_regist_failure_over);
                            break;
                        }
                        // Timeout and offline dialogs get registDialogListener, whose positive
                        // button runs the registration again.
                        case ERROR_CONNECTION_TIMEOUT:
                            activity.showTimeoutDialog(registDialogListener);
                            break;

                        case ERROR_SOCKET_TIMEOUT:
                            activity.showSocketTimeoutDialog(registDialogListener);
                            break;

                        case ERROR_OFFLINE:
                            activity.showOfflineDialog(registDialogListener);
                            break;

                        // A wrong password reopens login with the failure flag set; an invalid
                        // session reopens it without. Either way loginRegistListener resumes
                        // registration after login.
                        case ERROR_PASSWORD_UNMATCHED:
                            showLoginDialog(loginRegistListener, true);
                            break;

                        case ERROR_INVALID_SESSION:
                            showLoginDialog(loginRegistListener, false);
                            break;

                        case ERROR_SERVER_RESPONSE:
                            activity.showConnectionErrorDialog(appContext.getString(R.string.myartist_failure_server));
                            break;

                        case ERROR_EXCEPTION:
                            activity.showOtherErrorDialog();
                            break;

                        default:
                            showToast(appContext.getString(R.string.myartist_regist_failure));
                            break;
                    }
                }
            }

        }.execute();

    }

    /**
     * Retry callback for the registration error dialogs; only the positive button does anything.
     */
    private BaseDialogFragment.DialogCallback registDialogListener = new BaseDialogFragment.DialogCallback() {
        @Override
        public void onPositive(DialogFragment dialog, Bundle data, int requestCode) {
            registerMyArtist();
        }

        @Override
        public void onNeutral(DialogFragment dialog, Bundle data, int requestCode) {
        }

        @Override
        public void onNegative(DialogFragment dialog, Bundle data, int requestCode) {
        }

        @Override
        public void onDismissed(DialogFragment dialog, Bundle data, int requestCode) {
        }
    };

    /**
     * Retry callback for the cancellation error dialogs; the positive button runs
     * onReloadRequested, which deletes the my-artist entry again.
     */
    private BaseDialogFragment.DialogCallback cancelDialogListener = new BaseDialogFragment.DialogCallback() {
        @Override
        public void onPositive(DialogFragment dialog, Bundle data, int requestCode) {
            onReloadRequested();
        }

        @Override
        public void onNeutral(DialogFragment dialog, Bundle data, int requestCode) {
        }

        @Override
        public void onNegative(DialogFragment dialog, Bundle data, int requestCode) {
        }

        @Override
        public void onDismissed(DialogFragment dialog, Bundle data, int requestCode) {
        }
    };

    @Override
    protected void onReloadRequested() {
        // In this fragment, reload means removing the artist from My Artist: it deletes by
        // artistSource's my-artist id, so artistSource must be set. The results are handled like
        // registration but with the cancellation texts and listeners, and there is no over-limit
        // case.
        new AsyncTask<Void, Void, MyArtistManager.ResultCode>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected MyArtistManager.ResultCode doInBackground(Void... params) {
                MyArtistManager manager = new MyArtistManager(appContext);
                return manager.deleteArtist(artistSource.getMyArtistId());
            }

            @Override
            protected void onPostExecute(MyArtistManager.ResultCode result) {
                MediaParcelable artist = getArguments().getParcelable("track_data");
                hideProgressDialog();

                BaseActivity activity = (BaseActivity) getActivity();

                if (activity != null) {

                    switch (result) {
                            case SUCCESS: {
                                ArtistListFragment.loaderReady = false;

                            String message = TextFormatter.ellipsize(
                                    MediaUtils.getArtistName(appContext, artist.getArtistName()),
                                    getResources().getInteger(R.integer.myartist_cancel_success));

                            message = appContext.getString(R.string.myartist_cancel_success, message);

                            showToast(message);
                            updateArtistInfo(artist);
                            break;
                        }

                        case ERROR_CONNECTION_TIMEOUT:
                            activity.showTimeoutDialog(cancelDialogListener);
                            break;

                        case ERROR_SOCKET_TIMEOUT:
                            activity.showSocketTimeoutDialog(cancelDialogListener);
                            break;

                        case ERROR_OFFLINE:
                            activity.showOfflineDialog(cancelDialogListener);
                            break;

                        case ERROR_PASSWORD_UNMATCHED:
                            showLoginDialog(loginCancelListener, true);
                            break;

                        case ERROR_INVALID_SESSION:
                            showLoginDialog(loginCancelListener, false);
                            break;

                        case ERROR_SERVER_RESPONSE:
                            activity.showConnectionErrorDialog(appContext.getString(R.string.myartist_failure_server));
                            break;

                        case ERROR_EXCEPTION:
                            activity.showOtherErrorDialog();
                            break;

                        default:
                            showToast(appContext.getString(R.string.myartist_cancel_failure));
                            break;
                    }
                }
            }

        }.execute();
    }

    @Override
    public void updateMember(final Member member, final boolean isUpdate) {
        // Acts only when login is no longer needed, and defers to the handler. An update refreshes
        // the header; otherwise pendingRequestCode, set by a browser login, picks the action to
        // resume.
        super.updateMember(member, isUpdate);

        if (!needsLogin()) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (isUpdate) {
                        MediaParcelable artist = getArguments().getParcelable("track_data");
                        if (artist != null) {
                            updateArtistInfo(artist);
                        }
                    } else {
                        switch (pendingRequestCode) {
                        case 1:
                                registerMyArtist();
                            break;

                        case 2:
                                onReloadRequested();
                            break;

                        // With no pending request, a name lookup decides between offering
                        // registration and refreshing the header.
                        default: {
                            MediaParcelable artist = getArguments().getParcelable("track_data");
                            MyArtistManager manager = new MyArtistManager(appContext);
                            artistSource = manager.getArtistByName(artist.getArtistName());

                            // MyArtist未登録なら
                            if (artistSource == null) {
                                showMyArtistRegistConfirm(artist.getArtistName());
                            } else {
                                updateArtistInfo(artist);
                            }
                            break;
                        }
                        }
                    }
                }

            });
        }
    }

    /**
     * Arguments tell the login dialog whether the last password failed and that it was opened from
     * this screen (7). The dialog is dropped silently when the fragment is not resumed.
     */
    private void showLoginDialog(LoginDialogFragment.LoginListener listener, boolean failure) {
        LoginDialogFragment dialog = new LoginDialogFragment();
        dialog.setListener(listener);

        Bundle args = new Bundle();
        args.putBoolean("password_failed", failure);
        args.putInt("browser_login_from", 7);
        dialog.setArguments(args);

        if (isResumed() && getFragmentManager() != null) {
            dialog.show(getFragmentManager(), "login_dialog_fragment");
        }
    }

    /**
     * Login flow for registration. A blank address reopens the dialog in the failure state, and a
     * mail sign-in is followed by registration. A browser login sets pendingRequestCode 1, which
     * updateMember reads when the member data arrives.
     */
    private LoginDialogFragment.LoginListener loginRegistListener = new LoginDialogFragment.LoginListener() {
        @Override
        public void onLoginRequested(String mailAddress, boolean hasCheckLimit) {
            if (TextUtils.isEmpty(mailAddress.trim())) {
                showLoginDialog(loginRegistListener, true);
            } else {
                registMyArtistByMail(mailAddress, true, hasCheckLimit);
            }
        }

        @Override
        public void onLoginComplete() {
            registerMyArtist();
        }

        @Override
        public void onBrowserLoginRequested() {
            pendingRequestCode = 1;
        }
    };

    /**
     * Same flow as loginRegistListener, but for cancellation: a successful login deletes the
     * my-artist entry, and a browser login sets pendingRequestCode 2.
     */
    private LoginDialogFragment.LoginListener loginCancelListener = new LoginDialogFragment.LoginListener() {
        @Override
        public void onLoginRequested(String mailAddress, boolean hasCheckLimit) {
            if (TextUtils.isEmpty(mailAddress.trim())) {
                showLoginDialog(loginCancelListener, true);
            } else {
                registMyArtistByMail(mailAddress, false, hasCheckLimit);
            }
        }

        @Override
        public void onLoginComplete() {
            onReloadRequested();
        }

        @Override
        public void onBrowserLoginRequested() {
            pendingRequestCode = 2;
        }
    };

    /**
     * Signs in by mail address using the stored member registration id, then resumes registration
     * (isRegist true) or cancellation. A failed account reopens the matching login dialog, and
     * unlisted results show nothing.
     */
    private void registMyArtistByMail(final String mailAddress, final boolean isRegist, final boolean checkLimit) {

        new AsyncTask<String, Void, LoginHelper.LoginResult>() {

            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected LoginHelper.LoginResult doInBackground(String... params) {
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(appContext);
                String registrationId = sharedPreferences
                        .getString("key_alvono_member_registration_id", "");

                LoginHelper helper = new LoginHelper(appContext);

                // The mail address arrives as params[0] from execute(mailAddress), and the
                // credential type is given as "MAILADDRESS".
                return helper.signIn(registrationId,
                        params[0],
                        "MAILADDRESS",
                        checkLimit);
            }

            @Override
            protected void onPostExecute(LoginHelper.LoginResult result) {
                hideProgressDialog();
                BaseActivity activity = (BaseActivity) getActivity();

                if (activity != null) {
                    switch (result) {
                        case SUCCESS: {
                            if (isRegist) {
                                registerMyArtist();
                            } else {
                                onReloadRequested();
                            }
                            break;
                        }
                        case ERROR_ACCOUNT_FAILED: {
                            if (isRegist) {
                                showLoginDialog(loginRegistListener, true);
                            } else {
                                showLoginDialog(loginCancelListener, true);
                            }
                            break;
                        }

                        case ERROR_SERVER_RESPONSE:
                            activity.showConnectionErrorDialog(appContext.getString(R.string.myartist_failure_server));
                            break;

                        case ERROR_EXCEPTION:
                            activity.showOtherErrorDialog();
                            break;

                        default:
                            break;
                    }
                }

            }
        }.execute(mailAddress);

    }

    @Override
    protected void onTrackIdSelected(String trackId) {
        // An empty id shows nothing; otherwise the track row is looked up by its _id.
        if (TextUtils.isEmpty(trackId)) {
            return;
        }

        String title = appContext.getString(R.string.popup_title_trackinfo);

        String selection = "_id=?";
        String[] selectionArgs = new String[] {String.valueOf(trackId)};
        StringBuilder contents = null;

        String[] projection = new String[] {
                "title",
                "_data",
                "album",
                "artist",
                "album_artist",
                "bitrate",
                "cp_purchase_info",
                "_size",
                "sample_rate",
                "bits_per" };
        // The projection names columns read by getColumnIndex below; a missing cursor or an empty
        // result leaves contents null, so no dialog is shown.
        Cursor cursor = MediaLibraryHelper.getTrackCursor(appContext, projection, selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.getCount() != 0) {
                int tileColumnindex = cursor.getColumnIndex("title");
                int filePathColumnIndex = cursor.getColumnIndex("_data");
                int albumColumnIndex = cursor.getColumnIndex("album");
                int artistColumnIndex = cursor.getColumnIndex("artist");
                int albumArtistIndex = cursor.getColumnIndex("album_artist");
                int bitrateColumnIndex = cursor.getColumnIndex("bitrate");
                int cpPurchaseInfoIndex = cursor.getColumnIndex("cp_purchase_info");
                int sizeColumnIndex = cursor.getColumnIndex("_size");
                int sampleRateColumnIndex = cursor.getColumnIndex("sample_rate");
                int bitsPerColumnIndex = cursor.getColumnIndex("bits_per");
                if (cursor.moveToFirst()) {
                    contents = new StringBuilder();

                    String filePath = cursor.getString(filePathColumnIndex);
                    // Files that AdvertisingHelper reports as media files get a notice at the top,
                    // and their file path is left out further down.
                    boolean isMediaFile = AdvertisingHelper.isMediaFile(appContext, filePath);

                    if (isMediaFile) {
                        contents.append(appContext.getString(R.string.popup_trackinfo_not_transfer));
                        contents.append("\n\n");
                    }

                    boolean isHiresSupported = false;
                    String sample = cursor.getString(sampleRateColumnIndex);
                    String bits = cursor.getString(bitsPerColumnIndex);
                    // The hi-res check uses the raw sample-rate and bit-depth strings. When it
                    // passes, a hi-res notice is added, the sample rate and bit depth are shown,
                    // and the bitrate is left out.
                    isHiresSupported = AdvertisingHelper.isHiResSupported(sample, bits);

                    if (isHiresSupported) {
                        contents.append(appContext.getString(R.string.LIBR_Hires_Track_info));
                        contents.append("\n\n");
                    }

                    contents.append(appContext.getString(R.string.popup_trackinfo_title));
                    contents.append("\n");
                    contents.append(MediaUtils.getTrackName(appContext , cursor.getString(tileColumnindex)));
                    contents.append("\n\n");

                    contents.append(appContext.getString(R.string.popup_trackinfo_artistname));
                    contents.append("\n");
                    contents.append(MediaUtils.getArtistName(appContext , cursor.getString(artistColumnIndex)));
                    contents.append("\n\n");

                    String albumArtist = cursor.getString(albumArtistIndex);
                    if (!TextUtils.isEmpty(albumArtist)) {
                        contents.append(appContext.getString(R.string.popup_trackinfo_albumartistname));
                        contents.append("\n");
                        contents.append(TextFormatter.format(albumArtist));
                        contents.append("\n\n");
                    }
                    contents.append(appContext.getString(R.string.popup_trackinfo_albuminfo));
                    contents.append("\n");
                    contents.append(MediaUtils.getAlbumName(appContext , cursor.getString(albumColumnIndex)));
                    contents.append("\n\n");

                    if (!isMediaFile) {
                        contents.append(appContext.getString(R.string.popup_trackinfo_filepath));
                        contents.append("\n");
                        contents.append(filePath);
                        contents.append("\n\n");
                    }

                    contents.append(appContext.getString(R.string.popup_trackinfo_filesize));
                    contents.append("\n");
                    // Formatter.formatFileSize turns the byte count into a localized readable
                    // size; this section always appears.
                    contents.append(Formatter.formatFileSize(appContext , cursor.getLong(sizeColumnIndex)));

                    String bitrate = cursor.getString(bitrateColumnIndex);
                    // Bitrate is shown only when it is present, not "0", and the track is not
                    // hi-res.
                    if (!TextUtils.isEmpty(bitrate) && !TextUtils.equals(bitrate, "0") && !isHiresSupported) {
                        contents.append("\n\n");
                        contents.append(appContext.getString(R.string.popup_trackinfo_bitrate));
                        contents.append("\n");
                        contents.append(appContext.getString(R.string.format_kbps , bitrate));
                    }

                    if (isHiresSupported) {
                        // Converts Hz to kHz and rounds half-up to one decimal. 96000 gives 96.0
                        // and 44100 gives 44.1; converting through String.valueOf limits the
                        // float's binary error before setScale rounds it.
                        double resampled = Float.valueOf(sample)  / 1000.0F;
                        BigDecimal bd = new BigDecimal(String.valueOf(resampled));
                        bd = bd.setScale(1,BigDecimal.ROUND_HALF_UP);
                        double sampleRate = bd.doubleValue();
                        contents.append("\n\n");
                        contents.append(appContext.getString(R.string.LIBR_sample_rate_Track_info));
                        contents.append("\n");
                        contents.append(appContext.getString(R.string.format_khz , sampleRate)) ;
                        contents.append("\n\n");
                        contents.append(appContext.getString(R.string.LIBR_bit_depth_Track_info));
                        contents.append("\n");
                        contents.append(appContext.getString(R.string.format_bits ,bits)) ;
                    }
                    String cpInfo = cursor.getString(cpPurchaseInfoIndex);
                    // Purchase information is appended only when it has non-blank text.
                    if (cpInfo != null && cpInfo.trim().length() != 0) {
                        contents.append("\n\n");
                        contents.append(appContext.getString(R.string.popup_trackinfo_purchase));
                        contents.append("\n");
                        contents.append(cpInfo);
                    }
                }
            }

            // The cursor is closed whether or not a row was read.
            cursor.close();
        }

        if (contents != null) {
            showTrackInfo(title, contents.toString());
        }
    }

    /**
     * Drops view and adapter references once the view is destroyed. The null checks in
     * onMediaLoaded, setFavoriteState and the status task's onPostExecute then skip work that
     * arrives late.
     */
    private void clearViews() {
        trackAdapter = null;
        headerView = null;
        artistNameText = null;
        favoriteButton = null;
        artistInfoButton = null;
        emptyArtistInfoButton = null;
        headerJacketLayout = null;
        headerJacketImage = null;
        emptyRootLayout = null;
        emptyTextView = null;
        emptyArtistNameText = null;
        emptyFavoriteButton = null;
        emptyJacketLayout = null;
        emptyJacketImage = null;
    }

}
