/*
 * Displays the albums one artist has in the library. Above them sit an artist header (name, jacket
 * image, favorite button, artist-info button and a registration message), a total-count row and an
 * "all tracks" row, and an empty view repeats the header widgets. newInstance stores the track in
 * the arguments, and onViewCreated builds the headers. onActivityCreated binds the header and
 * starts loader 4, whose albums onMediaLoaded adds to the adapter before it may start loader 20
 * for recommendations that toTrackIds appends. Background tasks look up, register or delete the
 * artist in the my-artist list through MyArtistManager, and login listeners plus
 * pendingRequestCode retry the interrupted action after sign-in.
 */
package jp.alvono.android.store.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.adapter.ArtistAlbumListAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.LoginDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaListLoader2;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.TextFormatter;

public class ArtistAlbumListFragment extends LibraryFragment {

    public static final String TAG9 = ArtistAlbumListFragment.class.getSimpleName();

    public  static boolean needsReload = false;
    /**
     * Created in onActivityCreated and set to null by releaseViews. onMediaLoaded checks it for
     * null, so loader results that arrive after the view is torn down are dropped.
     */
    private ArtistAlbumListAdapter albumAdapter;

    private View headerView;
    /**
     * Holds the registration message and its close button inside the artist header.
     * AdvertisingHelper.updateVisibility shows or hides it from setFavoriteState and from the
     * close click.
     */
    private View registMsgLayout;
    private TextView registMsgText;
    private ImageView registCloseButton;
    private TextView artistNameText;
    private ImageButton favoriteButton;
    private ImageButton artistInfoButton;
    private LinearLayout jacketLayout;
    private ImageView jacketImage;

    /**
     * The empty-view widgets mirror the header widgets and are always updated together with them,
     * so the artist state looks the same whether or not the list has rows.
     */
    private LinearLayout emptyRootLayout;
    private TextView emptyText;
    private TextView emptyArtistNameText;
    private ImageButton emptyFavoriteButton;
    private ImageButton emptyArtistInfoButton;
    private LinearLayout emptyJacketLayout;
    private ImageView emptyJacketImage;
    /**
     * The "all tracks" header row. onListItemClick matches it by identity to open the artist's
     * track list.
     */
    private View allTracksView;

    private View rootView;
    /**
     * Caches loader 20 results by artist name. When onMediaLoaded finds the shown name here, it
     * appends the cached list instead of restarting the loader. The map is cleared before each
     * restart and whenever loader 20 returns nothing.
     */
    private HashMap<String, List<MediaParcelable>> albumsByArtist = new HashMap<String, List<MediaParcelable>>();

    @Override
    public String getTitle() {
        // "page_title" is the track's artist name stored by newInstance. It goes through
        // MediaUtils.getArtistName before use, the same call bindArtistHeader uses for the header
        // text.
        String artistName = getArguments().getString("page_title");
        return MediaUtils.getArtistName(appContext, artistName);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The track must be non-null because its artist name is read for the title. The
     * "from_my_artist" flag is not set here; callers add it to the arguments after creation, as
     * onListItemClick does.
     */
    public static final ArtistAlbumListFragment newInstance(final MediaParcelable track) {
        Bundle args = new Bundle();
        args.putParcelable("track_data", track);
        args.putString("page_title", track.getArtistName());
        ArtistAlbumListFragment fragment = new ArtistAlbumListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Kept because initArtistHeader and initAllTracksHeader inflate their headers later, from
        // onViewCreated.
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_artistalbum_list, container, false);
        // Runs on the inflated root before it is returned, so list container ids are in place when
        // the base class sets up the list.
        assignListContainerIds(rootView);
        this.rootView = rootView;
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The artist header and the all-tracks row are added as list headers in this order, with
        // addTotalHeader called between them. Each init method reads the inflater saved in
        // onCreateView. initEmptyView runs after the headers and expects the list to already have
        // an empty view.
        initLoadingGroup(view);
        initArtistHeader();
        addTotalHeader();
        initAllTracksHeader();
        initEmptyView();
        // Keeps the list itself from taking focus, so the header buttons receive focus and clicks.
        getListView().setFocusable(false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MediaParcelable track = getArguments().getParcelable("track_data");

        // Runs after onViewCreated, so the header and empty-view widgets that bindArtistHeader
        // writes to already exist.
        bindArtistHeader(track);

        albumAdapter = new ArtistAlbumListAdapter(getActivity(),
                R.layout.adapter_artistalbumlist_group_item);

        setListAdapter(albumAdapter);
        // The list stays hidden until loader 4 delivers. onMediaLoaded calls setListShown(true)
        // once the count or the empty text is set.
        setListShown(false);

        Bundle args = new Bundle(2);
        // Coming from the my-artist list, the artist name is used as the filter with target flag
        // 11; otherwise the artist id is used with flag 4. Neither flag is handled in this class's
        // onCreateLoader, so both fall through to super.onCreateLoader.
        if (getArguments().getBoolean("from_my_artist", false)) {
            args.putInt("target_flag", 11);
            args.putString("filter", track.getArtistName());
        } else {
            args.putInt("target_flag", 4);
            args.putString("filter", track.getArtistId());
        }

        // restartLoader throws away any earlier loader 4 result, so the albums are queried again
        // each time the activity is created. The loader lives in the activity's LoaderManager, not
        // the fragment's.
        getActivity().getSupportLoaderManager().restartLoader(4,
                args, this);
        setLoadingVisible(rootView, true);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ibtn_artist_info:
                // The tag set by bindArtistHeader or updateArtistRegistration is the artist id.
                // Without it, the name shown in the header is sent instead, and if neither exists
                // nothing is started.
                Intent intent = new Intent(getActivity(), StoreActivity.class);
                intent.setAction("action_start_activity_track_artist_list");
                if (v.getTag() instanceof String) {
                    String artistId = (String)v.getTag();
                    intent.putExtra("artist_id", artistId);
                    startActivity(intent);
                } else if (artistNameText != null) {
                    intent.putExtra("artist_name", artistNameText.getText().toString());
                    startActivity(intent);
                }
                break;
            case R.id.img_favorite:
                // Only acts when no registered artist is known. A logged-out user gets a confirm
                // dialog with request code 431, whose negative button onNegative handles;
                // otherwise the registration confirm opens for the track's artist.
                if (artistSource == null) {
                    if (needsLogin()) {
                        showCommonDialogRes(431, android.R.drawable.ic_dialog_info,
                                R.string.dialog_title_confirm, R.string.myartist_login_confirm,
                                new Integer[] { R.string.cancel, R.string.dialog_label_login_go });
                    } else {
                        MediaParcelable track = getArguments().getParcelable("track_data");
                        showMyArtistRegistConfirm(track.getArtistName());
                    }
                }
                break;
            case R.id.regit_close:
                // Saving the close date is posted to the next message-loop pass, while the message
                // layout is hidden right away below.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MediaParcelable track = getArguments().getParcelable("track_data");
                        track.getArtistId();

                        AdvertisingHelper.saveCloseDate(getActivity());
                    }
                });

                AdvertisingHelper.updateVisibility(getActivity(), false, registMsgLayout, null);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position,
            final long id) {
        // Header rows are added with null data, so getItemAtPosition gives null for them and the
        // all-tracks row reaches the identity check further down. Media types -3 and -4 with a
        // non-empty album id open that album. Type -5 is the row toTrackIds marks and opens the
        // artist page with select page 2.
        MediaParcelable mp = (MediaParcelable)l.getItemAtPosition(position);
        if ((mp != null && !TextUtils.isEmpty(mp.getRcAlbumId()) && (mp.getMediaType() == -3 || mp.getMediaType() == -4))) {
            AnalyticsTracker.getInstance().trackEvent("library_recommend", "album", "tap", 0);
            Intent intent = new Intent(appContext, StoreTrackArtistActivity.class);
            intent.putExtra("key_value_album_id", mp.getRcAlbumId());
            startActivity(intent);
        } else if (mp != null
                && mp.getMediaType() == -5) {
            AnalyticsTracker.getInstance().trackEvent("library_recommend", "album", "tap", 0);
            Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
            intent.putExtra("key_value_artist_id", mp.getRcArtistId());
            intent.putExtra("key_value_select_page", 2);
            startActivity(intent);
            super.onListItemClick(l, v, position, id);
        } else if (allTracksView == v) {
            // The new track list inherits this fragment's "from_my_artist" flag, so it queries the
            // same way loader 4 did here.
            ArtistTrackListFragment fragment = ArtistTrackListFragment.newInstance((MediaParcelable)getArguments()
                    .getParcelable("track_data"));
            fragment.getArguments().putBoolean("from_my_artist",
                    getArguments().getBoolean("from_my_artist", false));
            addFragment(fragment);
        } else {
            super.onListItemClick(l, v, position, id);
        }
    }

    @Override
    public void onNegative(final DialogFragment fragment, final Bundle inputData, final int requestCode) {
        switch (requestCode) {
            // 431 is the login-confirm dialog opened from the favorite button. Declining closes it
            // and shows notice 6; every other request code goes to the base class.
            case 431:
                dismissDialog();
                showNotice(6);
                break;
            default:
                super.onNegative(fragment, inputData, requestCode);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Loader 20 lives in the activity, so it is destroyed here to keep its results from
        // arriving after releaseViews nulls the views.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LoaderManager lm = activity.getSupportLoaderManager();
            if (lm != null) {
                lm.destroyLoader(20);
            }
        }
        releaseViews();
    }

    @Override
    public Loader<List<MediaParcelable>> onCreateLoader(final int id, final Bundle args) {
        // Only flags 20 and 21 build a MediaListLoader2, which the recommendation request in
        // onMediaLoaded uses with flag 20. The album query's flags 11 and 4 go to
        // super.onCreateLoader.
        int targetFlag = args.getInt("target_flag", -1);
        switch (targetFlag) {
            case 20:
            case 21:
                return new MediaListLoader2(getActivity(), args);
            default:
                return super.onCreateLoader(id, args);
        }
    }

    @Override
    public void onMediaLoaded(final Loader<List<MediaParcelable>> loader,
            final List<MediaParcelable> mediaList) {
        // The base class handles the result first, whichever loader delivered it.
        super.onMediaLoaded(loader, mediaList);
        if (albumAdapter != null) {
            if (loader.getId() == 4) {
                // With no albums and not coming from the my-artist list, the back stack is
                // cleared. The clear is posted to the handler, so the fragment stack is not
                // changed inside the loader callback.
                if (!getArguments().getBoolean("from_my_artist", false) && (mediaList.size() == 0)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            clearBackStack();
                        }
                    });
                    return;
                }

                String artist = getArguments().getString("page_title");
                // Kept in the inherited mediaList field. Every item gets the page title as its
                // artist name, so each row shows the same name as the header.
                this.mediaList = mediaList;
                for (MediaParcelable mp : mediaList) {
                    mp.setArtistName(artist);
                    albumAdapter.add(mp);
                }
                albumAdapter.notifyDataSetChanged();
                if (!isHidden()) {
                    if (mediaList.size() == 0) {
                        // If the empty views are already gone, the method returns before
                        // setListShown and before the loading indicator is hidden.
                        if (emptyText == null || emptyRootLayout == null) {
                            return;
                        }
                        emptyText.setText(R.string.no_album);
                        emptyRootLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (totalCountText == null) {
                            return;
                        }
                        // For example, three albums give "3 " followed by the R.string.album text.
                        totalCountText.setText(mediaList.size() + " "
                                + appContext.getString(R.string.album));
                    }
                    setListShown(true);
                    if (mediaList.size() == 0) {
                        setLoadingVisible(rootView, false);
                    } else {
                        String artistName = artistNameText.getText().toString();
                        // When the header shows the unknown-artist string, no recommendations are
                        // requested and loading simply ends.
                        if (TextUtils.equals(appContext.getString(R.string.unknown_artist), artistName)) {
                            setLoadingVisible(rootView, false);
                            return;
                        }
                        // The lookup key is the name shown in the header. loader 20 later stores
                        // its results under the track's artist name.
                        if (albumsByArtist == null || albumsByArtist.containsKey(artistName)) {
                            List<MediaParcelable> albums = albumsByArtist != null ? albumsByArtist.get(artistName) : null;
                            toTrackIds(albums);
                        } else {
                            albumsByArtist.clear();
                            MediaParcelable track = (MediaParcelable)getArguments()
                                    .getParcelable("track_data");
                            // key_param_1 carries the artist name and key_param_2 the rc artist
                            // id. A copy of the loaded albums goes under key_load_music_data as an
                            // ArrayList, the type putParcelableArrayList requires.
                            Bundle args = new Bundle(3);
                            args.putInt("target_flag", 20);
                            args.putString("key_param_1", track.getArtistName());
                            args.putString("key_param_2", track.getRcArtistId());
                            if (mediaList != null && mediaList.size() > 0) {
                                args.putParcelableArrayList("key_load_music_data", new ArrayList<MediaParcelable>(mediaList));
                            }
                            // The recommendation loader is restarted only when the host activity
                            // is a BaseActivity.
                            if (getActivity() instanceof BaseActivity) {
                                getActivity().getSupportLoaderManager()
                                        .restartLoader(20, args, this);
                            }
                        }
                    }
                }
            } else if (loader.getId() == 20) {
                // The progress dialog is hidden by a posted call, which also covers the dialog
                // shown by registration tasks.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();

                    }
                });
                // An empty or null result ends loading and clears the cache, so the next album
                // result requests recommendations again.
                if (mediaList == null || mediaList.size() == 0) {
                    setLoadingVisible(rootView, false);
                    albumsByArtist.clear();
                } else {
                    MediaParcelable track = (MediaParcelable)getArguments().getParcelable("track_data");
                    if (track == null || TextUtils.isEmpty(track.getArtistName())) {
                        setLoadingVisible(rootView, false);
                    } else {
                        // Results are cached under the track's artist name before being appended,
                        // and the adapter is told to redraw.
                        albumsByArtist.put(track.getArtistName(), mediaList);
                        toTrackIds(mediaList);
                        albumAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> data) {
        // Both loader 4 and loader 20 results go through onMediaLoaded, which tells them apart by
        // loader id.
        onMediaLoaded(loader, data);
    }

    /**
     * Appends recommendation rows only while the "key_recommend" preference is on (default true);
     * the loading indicator is hidden either way. The list's own items are changed here, including
     * lists stored in albumsByArtist.
     */
    private void toTrackIds(List<MediaParcelable> mediaList) {
        if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("key_recommend", true)) {
            if (mediaList != null) {
                // the fourth item is shown as a link to the artist's other recommendations
                for (int i = 0; i < mediaList.size(); i++) {
                    if (3 <= i) {
                        mediaList.get(i).setMediaype(-5);
                        albumAdapter.add(mediaList.get(i));
                        break;
                    }
                    albumAdapter.add(mediaList.get(i));
                }
                // The whole list goes into pendingMedia, including the items left out above.
                pendingMedia = mediaList;
                AnalyticsTracker.getInstance().trackEvent("library_recommend",
                        "album", "active", 0);
            }
        }
        setLoadingVisible(rootView, false);
    }

    private void initArtistHeader() {
        // Uses the inflater saved in onCreateView. The tiled background fills the jacket area
        // behind the artist image.
        headerView = inflater.inflate(R.layout.adapter_artistalbumlist_header_item, null);
        artistNameText = (TextView)headerView.findViewById(R.id.text_artist);
        jacketLayout = (LinearLayout)headerView.findViewById(R.id.layout_jacket);
        Drawable background = getResources().getDrawable(
                R.drawable.artistphoto_bgimg);
        MediaUtils.setRepeatTile(background);
        jacketLayout.setBackgroundDrawable(background);
        jacketImage = (ImageView)headerView.findViewById(R.id.image_jacket);
        favoriteButton = (ImageButton)headerView.findViewById(R.id.img_favorite);
        favoriteButton.setOnClickListener(this);
        artistInfoButton = (ImageButton)headerView.findViewById(R.id.ibtn_artist_info);
        artistInfoButton.setOnClickListener(this);
        // Added with selectable set to false, so taps on the header row itself do not reach
        // onListItemClick; its buttons use this fragment as their click listener instead.
        getListView().addHeaderView(headerView, null, false);
        registMsgLayout = headerView.findViewById(R.id.regist_msg_layout);
        registMsgText = (TextView)registMsgLayout.findViewById(R.id.regit_msg);
        registCloseButton = (ImageView)registMsgLayout.findViewById(R.id.regit_close);
        registCloseButton.setOnClickListener(this);
        // headerCount tracks how many headers this fragment has added to the list.
        headerCount++;
    }

    private void initEmptyView() {
        // The empty view holds its own copies of the header widgets under the same ids, with the
        // same listeners, so the empty and non-empty states behave alike.
        View emptyView = getListView().getEmptyView();
        emptyRootLayout = (LinearLayout)emptyView.findViewById(R.id.layout_empty_root);
        emptyText = (TextView)emptyView.findViewById(R.id.text_empty);
        emptyArtistNameText = (TextView)emptyView.findViewById(R.id.text_artist);
        emptyJacketLayout = (LinearLayout)emptyView.findViewById(R.id.layout_jacket);
        Drawable background = getResources().getDrawable(
                R.drawable.artistphoto_bgimg);
        MediaUtils.setRepeatTile(background);
        emptyJacketLayout.setBackgroundDrawable(background);
        emptyJacketImage = (ImageView)emptyView.findViewById(R.id.image_jacket);
        emptyFavoriteButton = (ImageButton)emptyView.findViewById(R.id.img_favorite);
        emptyFavoriteButton.setOnClickListener(this);
        emptyArtistInfoButton = (ImageButton)emptyView.findViewById(R.id.ibtn_artist_info);
        emptyArtistInfoButton.setOnClickListener(this);
    }

    private void initAllTracksHeader() {
        allTracksView = inflater.inflate(R.layout.adapter_all_tracklist_item, null);
        // A plain addHeaderView makes the row selectable, so its taps reach onListItemClick.
        getListView().addHeaderView(allTracksView);
        headerCount++;
    }

    private void bindArtistHeader(final MediaParcelable track) {
        String artistName = track.getArtistName();
        String rcArtistId = track.getRcArtistId();
        String myArtistId = track.getMyArtistId();
        // When no my-artist id exists, the rc artist id is used in its place.
        myArtistId = TextUtils.isEmpty(myArtistId) ? rcArtistId : myArtistId;
        artistNameText.setText(MediaUtils.getArtistName(appContext, artistName));
        emptyArtistNameText.setText(MediaUtils.getArtistName(appContext, artistName));
        // Starts from the hidden, disabled state; the branches below then show what the login
        // state and the cached artist allow.
        setFavoriteState(false, false);
        MyArtistManager manager = new MyArtistManager(appContext);

        // Logged in with an id: a cached artist shows the jacket, a disabled "registered" favorite
        // and the info button, while no cached artist hides these and starts the background
        // lookup. Logged in without an id: the jackets are hidden and the lookup starts. Logged
        // out: the jackets are hidden, and the favorite stays enabled only when an id exists.
        if (!needsLogin()) {
            if (!TextUtils.isEmpty(myArtistId)) {
                // Assigns the inherited artistSource field that onClick, onReloadRequested and
                // updateMember also read.
                artistSource = manager.getArtistById(myArtistId);
                if (artistSource != null) {
                    if (!TextUtils.isEmpty(artistSource.getImageUrl())) {
                        Bitmap defImg = BitmapFactory.decodeResource(getResources(),
                                R.drawable.noimg_artist);
                        JacketImageLoader imageLoader = new JacketImageLoader(appContext, defImg);
                        Uri uri = Uri.parse(artistSource.getImageUrl());
                        imageLoader.display(uri, jacketImage);
                        imageLoader.display(uri, emptyJacketImage);
                    }

                    jacketLayout.setVisibility(View.VISIBLE);
                    emptyJacketLayout.setVisibility(View.VISIBLE);
                    setFavoriteState(true, true);
                    artistInfoButton.setVisibility(View.VISIBLE);
                    emptyArtistInfoButton.setVisibility(View.VISIBLE);
                    // The tag written here is overwritten just below, because myArtistId is
                    // non-empty on this path, so the info button ends up tagged with myArtistId.
                    if (!TextUtils.isEmpty(artistSource.getMyArtistId())) {
                        artistInfoButton.setTag(artistSource.getMyArtistId());
                        emptyArtistInfoButton.setTag(artistSource.getMyArtistId());
                    }
                    if (!TextUtils.isEmpty(myArtistId)) {
                        artistInfoButton.setTag(myArtistId);
                        emptyArtistInfoButton.setTag(myArtistId);
                    }
                } else {
                    jacketLayout.setVisibility(View.GONE);
                    emptyJacketLayout.setVisibility(View.GONE);
                    artistInfoButton.setVisibility(View.GONE);
                    emptyArtistInfoButton.setVisibility(View.GONE);
                    setFavoriteState(false, false);
                    updateArtistRegistration(track);
                }
            } else {
                jacketLayout.setVisibility(View.GONE);
                emptyJacketLayout.setVisibility(View.GONE);
                updateArtistRegistration(track);
            }
        } else {
            jacketLayout.setVisibility(View.GONE);
            emptyJacketLayout.setVisibility(View.GONE);


            if (!TextUtils.isEmpty(myArtistId)) {
                // Logged out but with an id, the favorite shows as unregistered and enabled, so
                // tapping it leads to the login confirm in onClick.
                setFavoriteState(false, true);
                artistInfoButton.setVisibility(View.VISIBLE);
                emptyArtistInfoButton.setVisibility(View.VISIBLE);

                artistInfoButton.setTag(myArtistId);
                emptyArtistInfoButton.setTag(myArtistId);
            } else {
                setFavoriteState(false, false);
                artistInfoButton.setVisibility(View.GONE);
                emptyArtistInfoButton.setVisibility(View.GONE);
                updateArtistRegistration(track);
            }
        }
    }

    /**
     * With status true, the favorite is disabled and shows the registered image, whatever regAide
     * is. With status false, regAide true enables the unregistered image, and regAide false hides
     * the button. The registration message is updated only when the header button exists: hidden
     * in the first and last case, shown in the middle one.
     */
    private void setFavoriteState(final boolean status, final boolean regAide) {
        if (status) {
            if (favoriteButton != null) {
                favoriteButton.setEnabled(false);
                favoriteButton.setImageResource(R.drawable.btn_library_fav);
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteButton.invalidate();
                MediaParcelable track = (MediaParcelable)getArguments().getParcelable("track_data");
                AdvertisingHelper.updateVisibility(getActivity(), false, registMsgLayout, track);
            }
            if (emptyFavoriteButton != null) {
                emptyFavoriteButton.setEnabled(false);
                emptyFavoriteButton.setImageResource(R.drawable.btn_library_fav);
                emptyFavoriteButton.setVisibility(View.VISIBLE);
                emptyFavoriteButton.invalidate();
            }
        } else {
            if (regAide) {
                if (favoriteButton != null) {
                    favoriteButton.setEnabled(true);
                    favoriteButton.setImageResource(R.drawable.btn_library_unfav_selector);
                    favoriteButton.setVisibility(View.VISIBLE);
                    favoriteButton.invalidate();
                    MediaParcelable track = (MediaParcelable)getArguments().getParcelable("track_data");
                    // Passing true asks AdvertisingHelper to show the registration message for
                    // this track.
                    AdvertisingHelper.updateVisibility(getActivity(), true, registMsgLayout, track);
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
                    MediaParcelable track = (MediaParcelable)getArguments().getParcelable("track_data");
                    AdvertisingHelper.updateVisibility(getActivity(), false, registMsgLayout, track);
                }
                if (emptyFavoriteButton != null) {
                    emptyFavoriteButton.setImageResource(R.drawable.btn_library_unfav_selector);
                    emptyFavoriteButton.setVisibility(View.GONE);
                    emptyFavoriteButton.setEnabled(false);
                    emptyFavoriteButton.invalidate();
                }
            }
        }
    }

    /**
     * Looks up the artist online and sets the header state from the result. The lookup runs on a
     * background thread and writes the inherited artist and artistSource fields, which
     * registerMyArtist reads later.
     */
    private void updateArtistRegistration(final MediaParcelable track) {
        new AsyncTask<MediaParcelable, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final MediaParcelable... params) {
                // With no network, the task returns false, which hides the favorite and info
                // buttons.
                if (!isNetworkConnected()) {
                    return false;
                }
                MediaParcelable track = params[0];
                if (appContext != null) {
                    MyArtistManager manager = new MyArtistManager(appContext);
                    // Without an rc artist id, the artist is matched by id and name; otherwise by
                    // id and rc artist id.
                    if (TextUtils.isEmpty(track.getRcArtistId())) {
                        artist = manager.matchArtist(track.getArtistId(),
                                track.getArtistName());
                    } else {
                        artist = manager.matchArtistById(track.getArtistId(),
                                track.getRcArtistId());
                    }

                    if (artist != null) {
                        artistSource = manager.getArtistById(artist.id);
                    }
                }
                return (artist != null);
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                // Skips the update when releaseViews has already nulled the buttons because the
                // view was destroyed.
                if (artistInfoButton != null && emptyArtistInfoButton != null) {
                    if (result) {
                        // A match with no stored my-artist entry means the artist can be
                        // registered, so the favorite is enabled; a stored entry shows it as
                        // registered.
                        if (artistSource == null) {
                            setFavoriteState(false, true);
                        } else {
                            setFavoriteState(true, true);
                        }
                        artistInfoButton.setVisibility(View.VISIBLE);
                        artistInfoButton.invalidate();
                        emptyArtistInfoButton.setVisibility(View.VISIBLE);
                        emptyArtistInfoButton.invalidate();
                        if (artist != null && !TextUtils.isEmpty(artist.id)) {
                            artistInfoButton.setTag(artist.id);
                            emptyArtistInfoButton.setTag(artist.id);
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
        }.execute(track);
    }

    @Override
    protected void registerMyArtist() {
        new AsyncTask<Void, Void, MyArtistManager.ResultCode>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected MyArtistManager.ResultCode doInBackground(
                    final Void... params) {
                MyArtistManager manager = new MyArtistManager(appContext);
                // Reuses the artist found by updateArtistRegistration when it has an id; otherwise
                // matches again with the same rules.
                if (artist == null || TextUtils.isEmpty(artist.id)) {
                    MediaParcelable track = (MediaParcelable)getArguments().getParcelable("track_data");
                    if (TextUtils.isEmpty(track.getRcArtistId())) {
                        artist = manager.matchArtist(track.getArtistId(),
                                track.getArtistName());
                    } else {
                        artist = manager.matchArtistById(track.getArtistId(),
                                track.getRcArtistId());
                    }

                    if (artist != null) {
                        artistSource = manager.getArtistById(artist.id);
                    }
                }
                return manager.registerArtist(artist);
            }

            @Override
            protected void onPostExecute(
                    final MyArtistManager.ResultCode result) {
                MediaParcelable track = (MediaParcelable)getArguments()
                        .getParcelable("track_data");
                hideProgressDialog();
                BaseActivity activity = (BaseActivity)getActivity();

                // The progress dialog is hidden before this check, so a detached fragment still
                // clears it and then skips the feedback.
                if (activity == null) {
                    return;
                }

                switch (result) {
                    case SUCCESS:
                        sendMyArtistRegisterEvent(TAG9);
                        // Clears ArtistListFragment.loaderReady after a change to the my-artist
                        // list. bindArtistHeader then redraws the header from the updated data.
                        ArtistListFragment.loaderReady = false;
                        // The artist name is passed through TextFormatter.format with the
                        // R.integer.myartist_regist_success value before it goes into the success
                        // message.
                        showToast(appContext.getString(
                                R.string.myartist_regist_success,
                                TextFormatter
                                        .format(MediaUtils
                                                .getArtistName(appContext, track.getArtistName()),
                                                getResources()
                                                        .getInteger(
                                                                R.integer.myartist_regist_success))));
                        bindArtistHeader(track);
                        HomeFragment.setUpdateStatus(RecoApplication
                                .getAppContext());
                        break;
                    case ERROR_MYARTIST_OVER:
                        showAlertDialog(433,
                                R.string.dialog_title_confirm,
                                R.string.myartist_regist_failure_over);
                        break;
                    case ERROR_CONNECTION_TIMEOUT:
                        activity.showTimeoutDialog(registerDialogListener);
                        break;
                    case ERROR_SOCKET_TIMEOUT:
                        activity.showSocketTimeoutDialog(registerDialogListener);
                        break;
                    case ERROR_OFFLINE:
                        activity.showOfflineDialog(registerDialogListener);
                        break;
                    case ERROR_PASSWORD_UNMATCHED:
                        // A password mismatch reopens login with the error flag; an invalid
                        // session opens it without the flag. Both use registerLoginListener, so a
                        // successful sign-in retries the registration.
                        showLoginDialog(registerLoginListener, true);
                        break;
                    case ERROR_INVALID_SESSION:
                        showLoginDialog(registerLoginListener, false);
                        break;
                    case ERROR_SERVER_RESPONSE:
                        activity.showConnectionErrorDialog(appContext
                                .getString(R.string.myartist_failure_server));
                        break;
                    case ERROR_EXCEPTION:
                        activity.showOtherErrorDialog();
                        break;
                    default:
                        showToast(appContext
                                .getString(R.string.myartist_regist_failure));
                        break;
                }
            }

        }.execute();
    }

    @Override
    protected void onReloadRequested() {
        new AsyncTask<Void, Void, MyArtistManager.ResultCode>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected MyArtistManager.ResultCode doInBackground(
                    final Void... params) {

                MyArtistManager manager = new MyArtistManager(appContext);
                return manager.deleteArtist(artistSource.getMyArtistId());
            }

            @Override
            protected void onPostExecute(
                    final MyArtistManager.ResultCode result) {
                MediaParcelable track = (MediaParcelable)getArguments()
                        .getParcelable("track_data");

                hideProgressDialog();
                BaseActivity activity = (BaseActivity)getActivity();
                if (activity == null) {
                    return;
                }

                switch (result) {
                    case SUCCESS:
                        ArtistListFragment.loaderReady = false;
                        showToast(appContext
                                .getString(
                                        R.string.myartist_cancel_success,
                                        TextFormatter.format(
                                                MediaUtils.getArtistName(appContext,
                                                        track.getArtistName()),
                                                getResources()
                                                        .getInteger(
                                                                R.integer.myartist_cancel_success))));
                        // Rebinding reads the cache again, so the header returns to the
                        // unregistered state when the entry is gone.
                        bindArtistHeader(track);
                        break;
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
                        showLoginDialog(cancelLoginListener, true);
                        break;
                    case ERROR_INVALID_SESSION:
                        showLoginDialog(cancelLoginListener, false);
                        break;
                    case ERROR_SERVER_RESPONSE:
                        activity.showConnectionErrorDialog(appContext
                                .getString(R.string.myartist_failure_server));
                        break;
                    case ERROR_EXCEPTION:
                        activity.showOtherErrorDialog();
                        break;
                    default:
                        showToast(appContext
                                .getString(R.string.myartist_cancel_failure));
                        break;
                }
            }
        }.execute();
    }

    @Override
    public void updateMember(final Member member, final boolean updated) {
        super.updateMember(member, updated);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!updated) {
                    switch (pendingRequestCode) {
                        case 1:
                            registerMyArtist();
                            break;
                        case 2:
                            onReloadRequested();
                            break;
                        default:
                            // With no pending action, the artist is looked up by rc artist id and
                            // then by name. If neither finds it, the register confirm opens and
                            // the return leaves pendingRequestCode as it was.
                            MediaParcelable track = (MediaParcelable)getArguments()
                                    .getParcelable("track_data");
                            MyArtistManager manager = new MyArtistManager(appContext);
                            String rcArtistId = track.getRcArtistId();
                            if (!TextUtils.isEmpty(rcArtistId)) {
                                artistSource = manager.getArtistById(rcArtistId);
                            }

                            if (artistSource == null) {
                                artistSource = manager.getArtistByName(track.getArtistName());
                            }

                            if (artistSource == null) {
                                showMyArtistRegistConfirm(track.getArtistName());
                                return;
                            } else {
                                bindArtistHeader(track);
                            }
                            break;
                    }
                } else {
                    MediaParcelable track = (MediaParcelable)getArguments()
                    .getParcelable("track_data");
                    if (track != null) {
                        bindArtistHeader(track);
                    }
                }

                // Reset only after a pending action ran or the header was rebound, so a browser
                // login resumes its action at most once.
                pendingRequestCode = -1;
            }
        });
    }

    /**
     * The "password_failed" flag makes the dialog open in its error state, and
     * "browser_login_from" is set to 6. When the fragment is not resumed or has no fragment
     * manager, the dialog is silently not shown.
     */
    private void showLoginDialog(final LoginDialogFragment.LoginListener listener, final boolean passwordError) {
        LoginDialogFragment fragment = new LoginDialogFragment();
        fragment.setListener(listener);
        Bundle args = new Bundle();
        args.putBoolean("password_failed", passwordError);
        args.putInt("browser_login_from", 6);
        fragment.setArguments(args);
        if (isResumed() && getFragmentManager() != null) {
            fragment.show(getFragmentManager(), "login_dialog_fragment");
        }
    }

    /**
     * register selects which action is retried after a successful sign-in: registerMyArtist when true,
     * onReloadRequested when false. A failed account check reopens the matching login dialog with
     * the error flag. Results not listed in the switch are ignored.
     */
    private void registerByMailAddress(final String mailAddress, final boolean register, final boolean passwordFailed) {
        new AsyncTask<String, Void, LoginHelper.LoginResult>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected LoginHelper.LoginResult doInBackground(final String... params) {
                // The stored member registration id is read from the default shared preferences
                // and sent with the mail address to LoginHelper.signIn.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                String registrationId = preferences.getString("key_alvono_member_registration_id", "");
                LoginHelper helper = new LoginHelper(appContext);
                return helper.signIn(registrationId, params[0], "MAILADDRESS", passwordFailed);
            }

            @Override
            protected void onPostExecute(final LoginHelper.LoginResult result) {
                hideProgressDialog();
                BaseActivity activity = (BaseActivity)getActivity();
                if (activity == null) {
                    return;
                }
                switch (result) {
                    case SUCCESS:
                        if (register) {
                            registerMyArtist();
                        } else {
                            onReloadRequested();
                        }
                        break;
                    case ERROR_ACCOUNT_FAILED:
                        if (register) {
                            showLoginDialog(registerLoginListener, true);
                        } else {
                            showLoginDialog(cancelLoginListener, true);
                        }
                        break;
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
        }.execute(mailAddress);
    }

    /**
     * Passed to the timeout and offline dialogs of registerMyArtist. Its positive button retries
     * the registration, and every other button does nothing.
     */
    private BaseDialogFragment.DialogCallback registerDialogListener = new BaseDialogFragment.DialogCallback() {
        @Override
        public void onPositive(final DialogFragment dialogFragment, final Bundle extras, final int requestCode) {
            registerMyArtist();
        }

        @Override
        public void onNeutral(final DialogFragment dialogFragment, final Bundle extras, final int requestCode) {

        }

        @Override
        public void onNegative(final DialogFragment dialogFragment, final Bundle extras, final int requestCode) {

        }

        @Override
        public void onDismissed(final DialogFragment dialogFragment, final Bundle extras, final int requestCode) {

        }
    };

    /**
     * The deletion counterpart of registerDialogListener: its positive button retries
     * onReloadRequested, and every other button does nothing.
     */
    private BaseDialogFragment.DialogCallback cancelDialogListener = new BaseDialogFragment.DialogCallback() {
        @Override
        public void onPositive(final DialogFragment dialogFragment, final Bundle extras, final int requestCode) {
            onReloadRequested();
        }

        @Override
        public void onNeutral(final DialogFragment dialogFragment, final Bundle extras, final int requestCode) {

        }

        @Override
        public void onNegative(final DialogFragment dialogFragment, final Bundle extras, final int requestCode) {

        }

        @Override
        public void onDismissed(final DialogFragment dialogFragment, final Bundle extras, final int requestCode) {

        }
    };

    /**
     * A blank address (after trim) reopens the login dialog with the error flag. Any other address
     * signs in and, on success, runs registerMyArtist. A browser login only records
     * pendingRequestCode 1, which updateMember acts on when the member update arrives.
     */
    private LoginDialogFragment.LoginListener registerLoginListener = new LoginDialogFragment.LoginListener() {
        @Override
        public void onLoginRequested(final String mailAddress, final boolean passwordFailed) {
            if (TextUtils.isEmpty(mailAddress.trim())) {
                showLoginDialog(registerLoginListener, true);
            } else {
                registerByMailAddress(mailAddress, true, passwordFailed);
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
     * Same flow as registerLoginListener, but success runs onReloadRequested, and a browser login
     * records pendingRequestCode 2.
     */
    private LoginDialogFragment.LoginListener cancelLoginListener = new LoginDialogFragment.LoginListener() {
        @Override
        public void onLoginRequested(final String mailAddress, final boolean passwordFailed) {
            if (TextUtils.isEmpty(mailAddress.trim())) {
                showLoginDialog(cancelLoginListener, true);
            } else {
                registerByMailAddress(mailAddress, false, passwordFailed);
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
     * On any message, opens the artist's track list under the "redirect" tag. The "from_my_artist"
     * flag is copied only when it is true.
     */
    private Handler trackListHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            MediaParcelable track = (MediaParcelable)getArguments()
                    .getParcelable("track_data");
            ArtistTrackListFragment fragment = ArtistTrackListFragment.newInstance(track);
            boolean fromMyArtist = getArguments().getBoolean("from_my_artist", false);
            if (fromMyArtist) {
                fragment.getArguments()
                        .putBoolean("from_my_artist", true);
            }
            showFragment(fragment, "redirect", true);
        }
    };

    /**
     * Releases the adapter and drops the header and empty-view references. The null checks in
     * onMediaLoaded, setFavoriteState and the background tasks' callbacks rely on this to skip a
     * destroyed view.
     */
    private void releaseViews() {
        if (albumAdapter != null) {
            albumAdapter.release();
            albumAdapter = null;
        }

        headerView = null;
        artistNameText = null;
        favoriteButton = null;
        artistInfoButton = null;
        jacketLayout = null;
        jacketImage = null;

        emptyRootLayout = null;
        emptyText = null;
        emptyArtistNameText = null;
        emptyFavoriteButton = null;
        emptyJacketLayout = null;
        emptyJacketImage = null;
        emptyArtistInfoButton = null;
        allTracksView = null;
    }
}
