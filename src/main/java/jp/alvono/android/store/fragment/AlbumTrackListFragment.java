/*
 * Shows one album's local tracks in a list under an album header, then appends store-sourced rows
 * below them. onActivityCreated fills the header from the "track_data" argument, starts the
 * artist-button lookup and restarts loader 3 with the album id. onMediaLoaded fills the adapter
 * from loader 3; when the user is logged in and a track has an rc track id, it resolves a store
 * album in the background and appends it as a type-9 row, then calls loadArtistTracks. That method
 * either restarts loader 21 or replays a per-artist cache into toTrackIds, which sorts items by
 * media type into two recommendation groups for addRecommendItems. releaseViews drops the views,
 * the adapter and loader 21, and the later callbacks check those fields for null.
 */
package jp.alvono.android.store.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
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
import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.adapter.AlbumTrackListAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.CloudRightsRequest;
import jp.alvono.android.store.conn.appfront.v2.response.RightListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaListLoader2;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.AlbumInfoFetcher;
import jp.alvono.android.store.media.cache.ArtistMediaLoader;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.TextFormatter;

/**
 * Uses context, handler, mediaList, headerCount, contextMenuPosition, pendingMedia and artist
 * without declaring them, so they come from LibraryFragment, whose loader and dialog callbacks
 * this class overrides in part.
 */
public class AlbumTrackListFragment extends LibraryFragment {

	public static final String TAG8 = AlbumTrackListFragment.class.getSimpleName();

    /**
     * md must be non-null because its album name is read here. The boolean is stored as
     * "is_before_album_list"; when it is false, onActivityCreated also filters loader 3 by the
     * track's artist name.
     */
    public static final AlbumTrackListFragment newInstance(final MediaParcelable md, boolean fromAlbumListFragment) {
		Bundle args = new Bundle();
		args.putParcelable("track_data", md);
		args.putString("page_title", md.getAlbumName());
		args.putBoolean("is_before_album_list", fromAlbumListFragment);
		AlbumTrackListFragment fragment = new AlbumTrackListFragment();
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for initAlbumHeader, which inflates the header in onViewCreated, so it must be set
        // first.
        this.inflater = inflater;

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_albumtrack_list, container, false);
        assignListContainerIds(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initLoadingGroup(view);

        // initAlbumHeader adds the header and bumps headerCount, which the adapter receives in
        // onActivityCreated. On older ListView versions headers must be added before the adapter
        // is set.
        initAlbumHeader();
        addTotalHeader();
        addShuffleHeader();
        addBlankFooter();

        // initEmptyView dereferences getListView().getEmptyView() without a null check, so the
        // layout must give the list an empty view.
        initEmptyView();

        getListView().setFocusable(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnTouchListener(this);

        // The same MediaParcelable drives the header text, the hi-res badge, the jacket, the
        // artist buttons and both loader queries.
        MediaParcelable trackData = getArguments().getParcelable("track_data");

        // Header and empty view get the same album and artist text, so the page shows correct info
        // whichever of the two is visible.
        String albumName = MediaUtils.getAlbumName(context, trackData.getAlbumName());
        albumTextView.setText(albumName);
        emptyAlbumTextView.setText(albumName);

        // This formatted name is later read back from artistTextView and compared with
        // R.string.unknown_artist to decide whether to skip the artist-track load.
        String artistName = MediaUtils.getArtistName(context, trackData.getAlbumArtistName());
        artistTextView.setText(artistName);
        emptyArtistTextView.setText(artistName);

        LocalTrackStore store = new LocalTrackStore(RecoApplication.getAppContext());
        List<MediaParcelable> trackList = store.getTracksByAlbumId(trackData.getAlbumId());
        // The badge is shown only when the local store returns a non-null list for this album id
        // and AdvertisingHelper reports a hi-res track in it; otherwise it is removed from layout
        // with GONE.
        if ((trackList != null) && AdvertisingHelper.hasHiResTrack(trackList)) {
            hiresImageView.setVisibility(View.VISIBLE);
        } else {
            hiresImageView.setVisibility(View.GONE);
        }

        setupArtistButtons(trackData);

        // No jacket is requested without an album id. A path beginning with "content" is parsed as
        // a content URI, and any other non-empty path is turned into a file URI. The decoded
        // placeholder bitmap is the loader's fallback image.
        if(!TextUtils.isEmpty(trackData.getAlbumId())) {
            int image_size = context.getResources().getDimensionPixelSize(R.dimen.library_jacket_image_size);

            JacketImageLoader jil = new JacketImageLoader(context, BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_album_l), image_size, image_size);
            emptyJacketImageView.setImageResource(R.drawable.noimg_album_l);

            String path = trackData.getAlbumArt();
            if (!TextUtils.isEmpty(path)) {
                if (path.startsWith("content")) {
                    jil.load(Uri.parse(path), jacketImageView);
                } else {
                    jil.load(MediaUtils.toFileUri(context, trackData.getAlbumArt()), jacketImageView);
                }
            }
        }

	    // headerCount is final here because onViewCreated has already added every header, and the
	    // adapter needs it to offset positions.
	    adapter = new AlbumTrackListAdapter(getActivity(), R.layout.adapter_albumtracklist_group_item,
                headerCount, artistName);
		setListAdapter(adapter);

		// The list stays hidden until loader 3 delivers, and onMediaLoaded shows it again.
		setListShown(false);
		// Loader 3 gets target flag 3 and the album id as "filter". "filter2" narrows the query to
		// the track's artist name only when the page was not opened from the album list.
		Bundle args = new Bundle(3);
		args.putInt("target_flag", 3);
		args.putString("filter", trackData.getAlbumId());
        if (!getArguments().getBoolean("is_before_album_list")) {
            args.putString("filter2", trackData.getArtistName());
        }
		// restartLoader discards any earlier loader with id 3 and its data, so each creation runs
		// a fresh query on the activity's loader manager.
		getActivity().getSupportLoaderManager().restartLoader(3, args, this);

        // The loading indicator stays up until the chain through loader 21 and toTrackIds ends, or
        // an unknown-artist or empty-result branch hides it.
        setLoadingVisible(rootView, true);
	}

    @Override
    public void onNegative(DialogFragment dialog, Bundle args, int requestCode) {
        switch (requestCode) {
            case 401:
                // contextMenuPosition is a ListView position that counts header rows. mediaList
                // has no headers, so headerCount is subtracted below: with headerCount 3, position
                // 5 maps to mediaList index 2.
                int pos = contextMenuPosition;
                MediaParcelable mder = (MediaParcelable)getListView().getItemAtPosition(pos);

                String filepath = mder.getFilePath();
                String musicId = mder.getTrackId();
                int rcount = MediaFileRemover.removeTrack(context, musicId, filepath);
                // On a failed removal only a failure toast is shown, and the break leaves the
                // context menu and the dialog open.
                if (rcount <= 0) {
                    showToast(context.getString(R.string.format_remove_failure, context.getString(R.string.music)));
                    break;
                }

                // The row is removed from both mediaList and the adapter so the two stay aligned
                // for the next position-to-index mapping.
                mediaList.remove(pos - headerCount);
                adapter.remove(mder);
                adapter.notifyDataSetChanged();

                // Tells other library views that the media set changed after a delete.
                MediaUtils.broadcastLibraryPartialUpdate(context);

                hideContextMenu();
                dismissDialog();
                showToast(context.getString(R.string.format_remove_success, context.getString(R.string.music)));

                // After deleting the last track the empty layout is shown; otherwise only the
                // count text is refreshed.
                if (mediaList.size() == 0) {
                    emptyTextView.setText(R.string.no_music);
                    emptyRootLayout.setVisibility(View.VISIBLE);
                    setListShown(true);
                } else {
                    totalCountText.setText(mediaList.size() + " " + context.getString(R.string.track));
                }
            	break;
            default:
                super.onNegative(dialog, args, requestCode);
                break;
        }
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();

    	// Runs after super so LibraryFragment finishes its teardown before this class drops its
    	// own view fields and loader 21.
    	releaseViews();
    }

    @Override
	public void onLoadFinished(Loader<List<MediaParcelable>> arg0, List<MediaParcelable> arg1) {
		// Both loaders, 3 and 21, report through onMediaLoaded, which branches on the loader id.
		onMediaLoaded(arg0, arg1);
	}

    @Override
	public void onMediaLoaded(Loader<List<MediaParcelable>> arg0, List<MediaParcelable> arg1) {
		super.onMediaLoaded(arg0, arg1);

		// A null adapter means releaseViews already ran for a destroyed view, so late loader
		// results are dropped.
		if (adapter == null) return;

		// Loader 3 returns this album's tracks from the local library.
		if (arg0.getId() == 3) {
			if (arg1.size() == 0) {
                // Posted to the handler so the list is shown after this callback returns. The
                // loading indicator is left as it is on this path.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setListShown(true);
                    }
                });
			} else {
                // Kept so the delete path in onNegative can map list positions back to track
                // indices.
                mediaList = arg1;
                String rcTrackId = null;

                String memberAuthToken = PreferenceStore.getMemberAuthToken(context);
				for (MediaParcelable md : arg1) {
					adapter.add(md);

                    //If logged in AcStore Account, rcTrackId is required from a Library track.
                    if (LoginHelper.isLoggedIn(context) && !TextUtils.isEmpty(memberAuthToken)) {

                        // The first non-empty rc track id wins and later tracks do not overwrite
                        // it. One id is enough to find the store album.
                        if (TextUtils.isEmpty(rcTrackId)
                                && !TextUtils.isEmpty(md.getRcTrackId())) {
                            rcTrackId = md.getRcTrackId();
                        }
                    }
                }
				adapter.notifyDataSetChanged();



				// While the fragment is hidden the adapter is still filled, but the count text,
				// list visibility and store extras are skipped.
				if (!isHidden()) {

                    if (arg1.size() != 0) {
						// A null view here means releaseViews has already run, so the rest of the
						// update is abandoned.
						if (totalCountText == null) return;
						totalCountText.setText(arg1.size() + " " + context.getString(R.string.track));
					} else {
						if (emptyTextView == null || emptyRootLayout == null) return;
						emptyTextView.setText(R.string.no_music);
						emptyRootLayout.setVisibility(View.VISIBLE);
					}

					setListShown(true);

					if (arg1.size() == 0) {
                        setLoadingVisible(rootView, false);
					} else {

                        // Read from the header view, so it holds the MediaUtils-formatted name
                        // that the unknown-artist comparison expects.
                        final String artistName = artistTextView.getText().toString();
                        // With an rc track id, the store album is resolved off the UI thread first
                        // and onAlbumResolved then continues to the artist tracks. Without one,
                        // the code goes straight to loadArtistTracks.
                        if(!TextUtils.isEmpty(rcTrackId)) {
                            try {
                                new AsyncTask<String, Void, Album2>() {
                                    @Override
                                    protected Album2 doInBackground(String... params) {
                                        return resolveAlbum(params);
                                    }

                                    @Override
                                    protected void onPostExecute(Album2 result) {
                                        onAlbumResolved(result);
                                    }

                                    // Runs on a background thread and returns null when offline or
                                    // when nothing resolves. It first asks AlbumInfoFetcher for an
                                    // album id by music id. If that id is empty, it requests cloud
                                    // rights for the track with the front session, reads the album
                                    // id from the track of the first right, and fetches that
                                    // album.
                                    protected Album2 resolveAlbum(String... params) {
                                        Album2 album = null;

                                        if (isNetworkConnected()) {
                                            AlbumInfoFetcher helper = new AlbumInfoFetcher(context);
                                            String music_id = params[0];
                                            String album_id = helper.fetchAlbumId(music_id);
                                            if (!TextUtils.isEmpty(album_id)) {
                                                album = helper.fetchAlbum(album_id);

                                            } else {
                                                String session = PreferenceStore
                                                        .getFrontSession(context);

                                                CloudRightsRequest req = new CloudRightsRequest(
                                                        context, session, 0, 100);

                                                req.setServiceId("5099010040");
                                                req.setIdAndType(music_id, "TRACK");
                                                ApiResult result = AppFrontApiHelper.request(
                                                        context, req);

                                                // Any other ApiResult type, or a null rights list,
                                                // leaves album null, and no store-album row is
                                                // added.
                                                if (result instanceof RightListResponse) {
                                                    RightListResponse res = (RightListResponse) result;
                                                    if (res.getRights() != null) {
                                                        Album2 album_obj = ((Right2) res.getRights().get(0)).track.album;
                                                        if (album_obj != null) {
                                                            album_id = album_obj.id;
                                                            album = helper.fetchAlbum(album_id);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        return album;
                                    }

                                    // Runs on the UI thread. If the fragment is hidden it returns
                                    // at once, with no store-album row and no artist-track load,
                                    // so the loading indicator stays up.
                                    protected void onAlbumResolved(Album2 album) {
                                        Context context = AlbumTrackListFragment.this.context;
                                        if (AlbumTrackListFragment.this.isHidden()) {
                                            return;
                                        }

                                        if (album != null && !TextUtils.isEmpty(album.id)) {

                                            MediaParcelable cma = new MediaParcelable();
                                            // Media type 9 marks a store-album row;
                                            // onListItemClick opens it in
                                            // AlbumCmaTrackListFragment.
                                            cma.setMediaype(9);
                                            cma.setAlbum2(album);
                                            if (adapter != null) {
                                                adapter.add(cma);
                                            }
                                        }

                                        // Same unknown-artist check as the branch without an rc
                                        // track id: for an unknown artist only the loading
                                        // indicator is hidden, and no recommendation load starts.
                                        if (context != null
                                                && TextUtils
                                                .equals(context
                                                                .getString(R.string.unknown_artist),
                                                        artistName)) {
                                            setLoadingVisible(
                                                    AlbumTrackListFragment.this.rootView,
                                                    false);

                                        } else {
                                            loadArtistTracks(artistName, arg1);
                                        }

                                    }

                                }.execute(rcTrackId);
                            } catch (Exception e) {
                            }

                        } else {
                            // For an unknown artist there is nothing to look up, so only the
                            // loading indicator is hidden.
                            if (TextUtils.equals(context.getString(R.string.unknown_artist),
                                    artistName)) {
                                setLoadingVisible(rootView, false);

                            } else  if (adapter != null) {
                                loadArtistTracks(artistName, arg1);
                            }
                        }
					}
				}
			}
        } else if (arg0.getId() == 21) {

			if (arg1 == null || arg1.size() == 0) {

                setLoadingVisible(rootView, false);

				if (adapter != null) {
					// Clearing the cache makes the next loadArtistTracks call load again instead
					// of replaying an empty result.
					artistTracksCache.clear();
				}

			} else {
                MediaParcelable mediaParcel = getArguments().getParcelable("track_data");
                // The result is cached under the album artist name from track_data, and is shown
                // through toTrackIds only when that name is non-empty.
                if (mediaParcel != null && !TextUtils.isEmpty(mediaParcel.getAlbumArtistName())) {
                    artistTracksCache.put(mediaParcel.getAlbumArtistName(), arg1);
                    toTrackIds(arg1);

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
			}

		}
	}

    /**
     * Maps an album artist name to loader 21's result. It holds at most one entry, because
     * loadArtistTracks clears it before loading any name that is absent, and loader 21's results
     * are always stored under the same track_data name.
     */
    private HashMap<String, List<MediaParcelable>> artistTracksCache =
            new HashMap<String, List<MediaParcelable>>();

    /**
     * On a cache miss it clears the cache and restarts loader 21; on a hit it replays the cached
     * list into toTrackIds. albumArtistName serves only as the cache key, and the loader arguments
     * are built from track_data and the loaded album tracks.
     */
    private void loadArtistTracks(String albumArtistName, List<MediaParcelable> mediaList) {

        boolean isLoadable = false;

        if (artistTracksCache != null) {
            if (!artistTracksCache.containsKey(albumArtistName)) {
                artistTracksCache.clear();
                isLoadable = true;
            }
        }

        if (isLoadable) {

            MediaParcelable mediaTrack = getArguments().getParcelable("track_data");

            Bundle arg = new Bundle(4);
            arg.putInt("target_flag", 21);

            String artistName = null;
            // The artist name prefers track_data's album artist name, then the first loaded
            // track's, then "". For example, an empty track_data name with a first track whose
            // album artist is "A" sends "A".
            if(mediaTrack.getAlbumArtistName() != null &&
                    !TextUtils.isEmpty(mediaTrack.getAlbumArtistName())) {
                artistName = mediaTrack.getAlbumArtistName();
            } else if (mediaList != null && mediaList.size() > 0) {
                artistName = mediaList.get(0).getAlbumArtistName();
            } else {
                artistName = "";
            }

            String rcArtistId = null;
            // The rc artist id uses the same fallback order: track_data, then the first loaded
            // track, then "".
            if(mediaTrack.getRcArtistId() != null &&
                    !TextUtils.isEmpty(mediaTrack.getRcArtistId())) {
                rcArtistId = mediaTrack.getRcArtistId();
            } else if (mediaList != null && mediaList.size() > 0) {
                rcArtistId = mediaList.get(0).getRcArtistId();
            } else {
                rcArtistId = "";
            }
            arg.putString("key_param_1", artistName);
            arg.putString("key_param_2", rcArtistId);
            arg.putString("key_param_3", mediaTrack.getRcTrackId());
            arg.putString("key_param_4", mediaTrack.getArtistId());
            if (mediaList != null && mediaList.size() > 0) {
                // putParcelableArrayList requires an ArrayList, so the album tracks are copied
                // into one for the loader.
                arg.putParcelableArrayList("key_load_music_data", new ArrayList<MediaParcelable>(mediaList));
            }

            // Outside a BaseActivity no load starts, so no recommendations are added and the
            // loading indicator is not hidden on this path.
            if (getActivity() instanceof BaseActivity) {
                getActivity().getSupportLoaderManager().restartLoader(21, arg, this);
            }

        } else {
            // Cache hit. A null entry still reaches toTrackIds, which then only hides the loading
            // indicator.
            List<MediaParcelable> tracks = null;
            if (artistTracksCache != null) {
                tracks = artistTracksCache.get(albumArtistName);
            }
            toTrackIds(tracks);
        }
    }

    /**
     * Splits the list by media type and appends the groups to the adapter. Types -3, -4 and -5
     * form the first group, -6, -7 and -8 the pop group, and every other type is dropped. The
     * local named showToast holds the "key_recommend" preference, which defaults to true; when it
     * is false, nothing is appended.
     */
    private void toTrackIds(List<MediaParcelable> trackList) {

        boolean showToast = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("key_recommend", true);

        if (showToast && trackList != null) {

            List<MediaParcelable> music = new ArrayList<MediaParcelable>();
            List<MediaParcelable> pop_music = new ArrayList<MediaParcelable>();

            for (int i = 0; i < trackList.size(); i++) {

                if ((trackList.get(i).getMediaType() == -3) ||
                    (trackList.get(i).getMediaType() == -4) ||
                    (trackList.get(i).getMediaType() == -5)) {
                    music.add(trackList.get(i));
                } else if ((trackList.get(i).getMediaType() == -6) ||
                           (trackList.get(i).getMediaType() == -7) ||
                           (trackList.get(i).getMediaType() == -8)) {
                    pop_music.add(trackList.get(i));
                }
            }

            addRecommendItems(music , false);
            addRecommendItems(pop_music , true);

            // The full list, not the filtered groups, is stored in pendingMedia.
            pendingMedia = trackList;
        }

        // Runs whether or not anything was added, which ends the loading indicator for the
        // artist-track chain.
        setLoadingVisible(rootView, false);
    }

    //Add Recommended TrackInfos
    public void addRecommendItems( List<MediaParcelable> targetmusiclist , boolean ispopmusic){
        // Adds at most four items. Indices 0 to 2 are added unchanged. Index 3 is retyped to the
        // link type (-5, or -8 for pop) and added, and the loop stops there. A list of 6 adds
        // items 0 to 3 and drops 4 and 5; a list of 3 adds no link.
        if (adapter != null) {
            if ((targetmusiclist != null) && (targetmusiclist.size() > 0)) {
                for (int i = 0; i < targetmusiclist.size(); i++) {
                    // after three recommended tracks, the next item becomes the link to the artist and the loop ends
                    if (3 <= i) {
                        // This changes the item in place. The same object is held in
                        // artistTracksCache, so it stays retyped when the cache is replayed.
                        targetmusiclist.get(i).setMediaype(ispopmusic ?
                                -8 : -5);

                        adapter.add(targetmusiclist.get(i));
                        break;
                    }
                    adapter.add(targetmusiclist.get(i));
                }
            }
        }
        // The "active" event is sent even when the list is empty or the adapter is null.
        if(ispopmusic){
            AnalyticsTracker.getInstance().trackEvent("library_recommend",
                    "pop_music",
                    "active",
                    0);
        }
        else
        {
            AnalyticsTracker.getInstance().trackEvent("library_recommend",
                    "new_music",
                    "active",
                    0);
        }
    }

    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Routes by media type. -3/-4 and -6/-7 with an rc music id open StoreTrackArtistActivity
		// for that track. -5 opens the store artist list, and -8 opens the artist page sorted by
		// seller. Type 9 opens the store-album fragment. Anything else, including recommendation
		// rows without an rc music id, falls to LibraryFragment.
		MediaParcelable md = (MediaParcelable)l.getItemAtPosition(position);
        if(md != null && !TextUtils.isEmpty(md.getRcMusicId()) &&
                (md.getMediaType() == -3
                        || md.getMediaType() == -4)) {

            AnalyticsTracker.getInstance().trackEvent("library_recommend",
                    "new_music",
                    "tap",
                    0);

            Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
            intent.putExtra("key_value_music_id", md.getRcMusicId());
            intent.putExtra("key_value_select_page", -1);
            startActivity(intent);
        }
        else if(md != null && (md.getMediaType() == -5)){
            AnalyticsTracker.getInstance().trackEvent("library_recommend",
                    "new_music",
                    "tap",
                    0);

            Intent intent = new Intent(getActivity(),StoreActivity.class);
            intent.setAction("action_start_activity_track_artist_list");
            intent.putExtra("artist_id", md.getRcArtistId());
            intent.putExtra("key_value_select_page", 1);
            startActivity(intent);
        }
        else if(md != null && !TextUtils.isEmpty(md.getRcMusicId()) &&
                (md.getMediaType() == -6 ||
                        md.getMediaType() == -7 )) {

            AnalyticsTracker.getInstance().trackEvent("library_recommend",
                    "pop_music",
                    "tap",
                    0);

            Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
            intent.putExtra("key_value_music_id", md.getRcMusicId());
            intent.putExtra("key_value_select_page", -1);
            startActivity(intent);
        } else if(md != null && (md.getMediaType() == -8))
        {
            AnalyticsTracker.getInstance().trackEvent("library_recommend",
                    "pop_music",
                    "tap",
                    0);

            Intent intent = new Intent(getActivity(),StoreTrackArtistActivity.class);
            intent.putExtra("key_value_artist_id", md.getRcArtistId());
            intent.putExtra("key_value_select_page", 1);
            intent.putExtra("artist_music_sort" , R.id.sort_seller);
            startActivity(intent);
        }

        else if (md != null && (md.getMediaType() == 9)) {
            // The track_data parcelable gets the tapped row's store album before it is handed to
            // AlbumCmaTrackListFragment with the same is_before_album_list flag.
            MediaParcelable track = getArguments().getParcelable("track_data");
            boolean is_before_album_list = getArguments().getBoolean("is_before_album_list");
            track.setAlbum2(md.getAlbum2());
            showFragment(AlbumCmaTrackListFragment.newInstance(track, is_before_album_list), AlbumCmaTrackListFragment.TAG, true);

        } else {
            super.onListItemClick(l, v, position, id);
        }
	}

    @Override
    public Loader<List<MediaParcelable>> onCreateLoader(int id, Bundle args) {
        // Target flags 20 and 21 are served by MediaListLoader2. Every other flag, including
        // loader 3's, is built by LibraryFragment; a missing flag reads as -1 and also goes there.
        int targetFlag = args.getInt("target_flag", -1);
        return targetFlag != 21 && targetFlag != 20 ? super.onCreateLoader(id, args) : new MediaListLoader2(getActivity(), args);
    }

    @Override
    protected void onTrackIdSelected(String id) {

        String msg = null;

        if (!TextUtils.isEmpty(id)) {

            String title = context.getString(R.string.popup_title_trackinfo);

            final String[] cols = {
                "title",
                "_data",
                "album",
                "artist",
                "album_artist",
                "bitrate",
                "cp_purchase_info",
                "_size",
                "sample_rate",
                "bits_per"
            };
            // The id is passed as a selection argument rather than joined into the where string.
            String where = "_id=?";
            String[] whereVal = {String.valueOf(id)};
            Cursor cur = MediaLibraryHelper.getTrackCursor(context, cols, where, whereVal, null);
            if (cur != null && cur.getCount() != 0) {

                int title_column = cur.getColumnIndex("title");
                int path_column = cur.getColumnIndex("_data");
                int album_column = cur.getColumnIndex("album");
                int artist_column = cur.getColumnIndex("artist");
                int album_artist_column = cur.getColumnIndex("album_artist");
                int bitrate_column = cur.getColumnIndex("bitrate");
                int cp_info_column = cur.getColumnIndex("cp_purchase_info");
                int size_column = cur.getColumnIndex("_size");

                // Hi-Res Support
                int fs_column = cur.getColumnIndex("sample_rate");
                int bits_per_sample_column = cur.getColumnIndex("bits_per");

                if (cur.moveToFirst()) {
                    StringBuilder sb = new StringBuilder();

                    String filepath = cur.getString(path_column);
                    // For a media file a notice goes at the top of the text and the file path
                    // section is left out further down.
                    boolean isMediaFile = AdvertisingHelper.isMediaFile(context, filepath);
                    if (isMediaFile) {
                        sb.append(context.getString(R.string.popup_trackinfo_not_transfer));
                        sb.append("\n\n");
                    }

                    // Hi-Res Support
                    boolean isHiResSource = false;
                    String sample_rate = cur.getString(fs_column);
                    String bits_per_sample = cur.getString(bits_per_sample_column);
                    // For a hi-res source the bitrate section is skipped, and sample rate and bit
                    // depth sections are added instead.
                    isHiResSource = AdvertisingHelper.isHiResSupported(sample_rate, bits_per_sample);
                    if (isHiResSource) {
                        sb.append(context.getString(R.string.LIBR_Hires_Track_info));
                        sb.append("\n\n");
                    }

                    sb.append(context.getString(R.string.popup_trackinfo_title));
                    sb.append("\n");
                    sb.append(MediaUtils.getTrackName(context, cur.getString(title_column)));
                    sb.append("\n\n");

                    sb.append(context.getString(R.string.popup_trackinfo_artistname));
                    sb.append("\n");
                    sb.append(MediaUtils.getArtistName(context, cur.getString(artist_column)));
                    sb.append("\n\n");

                    // The album artist section appears only when that column is non-empty.
                    String album_artist_name = cur.getString(album_artist_column);
                    if (!TextUtils.isEmpty(album_artist_name)) {
                        sb.append(context.getString(R.string.popup_trackinfo_albumartistname));
                        sb.append("\n");
                        sb.append(TextFormatter.formatText(album_artist_name));
                        sb.append("\n\n");
                    }

                    sb.append(context.getString(R.string.popup_trackinfo_albuminfo));
                    sb.append("\n");
                    sb.append(MediaUtils.getAlbumName(context, cur.getString(album_column)));
                    sb.append("\n\n");

                    if (!isMediaFile) {
                        sb.append(context.getString(R.string.popup_trackinfo_filepath));
                        sb.append("\n");
                        sb.append(filepath);
                        sb.append("\n\n");
                    }
                    sb.append(context.getString(R.string.popup_trackinfo_filesize));
                    sb.append("\n");

                    String formatted_size = Formatter.formatFileSize(context, cur.getLong(size_column));

                    sb.append(formatted_size);

                    // avoid that a bitrate of 0kbps is displayed
                    // the bitrate is not displayed for hi-res sources
                    String bitrate = cur.getString(bitrate_column);
                    if (!TextUtils.isEmpty(bitrate) && !TextUtils.equals(bitrate, "0") && !isHiResSource) {
                        sb.append("\n\n");
                        sb.append(context.getString(R.string.popup_trackinfo_bitrate));
                        sb.append("\n");
                        sb.append(context.getString(R.string.format_kbps, bitrate));
                    }

                    // Hi-Res Support
                    if (isHiResSource) {
                        // Sample rate
                        double fs_d = Float.valueOf(sample_rate) / 1000;
                        // Going through String.valueOf keeps BigDecimal from working on the
                        // float's binary expansion; HALF_UP to one place turns "96000" into 96.0
                        // and "44056" into 44.1.
                        fs_d = new BigDecimal(String.valueOf(fs_d)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                        sb.append("\n\n");
                        sb.append(context.getString(R.string.LIBR_sample_rate_Track_info));
                        sb.append("\n");
                        sb.append(context.getString(R.string.format_khz, fs_d));

                        // Bit depth
                        sb.append("\n\n");
                        sb.append(context.getString(R.string.LIBR_bit_depth_Track_info));
                        sb.append("\n");
                        sb.append(context.getString(R.string.format_bits, bits_per_sample));
                    }

                    // Purchase info is shown only when it is non-null and not blank after
                    // trimming.
                    String purchase_Info = cur.getString(cp_info_column);
                    if (purchase_Info != null && purchase_Info.trim().length() != 0) {
                        sb.append("\n\n");
                        sb.append(context.getString(R.string.popup_trackinfo_purchase));
                        sb.append("\n");
                        sb.append(purchase_Info);
                    }

                    msg = sb.toString();
                }
            }

            // The cursor is closed on every path where it is non-null, including when no row
            // matched.
            if (cur != null) {
                cur.close();
            }

            if (msg != null) {
                showTrackInfo(title, msg);
            }
        }
    }

    @Override
	public void onClick(View v) {
		// Both artist-info buttons, header and empty view, route here by their shared view id.
		switch (v.getId()) {
		case R.id.ibtn_artist_info:
			Intent intent = new Intent(getActivity(), StoreActivity.class);
			intent.setAction("action_start_activity_track_artist_list");
			// A String tag is a store or my-artist id set by setupArtistButtons or loadArtistInfo;
			// without one, the displayed artist name is sent instead.
			if (v.getTag() instanceof String) {
				String id = (String) v.getTag();
				intent.putExtra("artist_id", id);
				startActivity(intent);
			} else {
				if (artistTextView != null) {
					intent.putExtra("artist_name", artistTextView.getText().toString());
					startActivity(intent);
				}
			}
			break;
		default:
			super.onClick(v);
		}

	}

    /**
     * Prefers the rc artist id and falls back to the my-artist id. Both buttons get the same tag
     * so header and empty view behave alike. With neither id, a background lookup decides whether
     * the buttons are shown.
     */
    private void setupArtistButtons(MediaParcelable mediaParcelable) {
        String id = null;

        String rcArtistId = mediaParcelable.getRcArtistId();
        String artistId = mediaParcelable.getMyArtistId();
        if (TextUtils.isEmpty(rcArtistId) && TextUtils.isEmpty(artistId)) {
            loadArtistInfo(mediaParcelable);
        } else {
            id = TextUtils.isEmpty(rcArtistId) ? artistId : rcArtistId;

            artistInfoButton.setTag(id);
            emptyArtistInfoButton.setTag(id);

            artistInfoButton.setVisibility(View.VISIBLE);
            emptyArtistInfoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The background part returns false when offline. Otherwise it maps a non-empty artist id to a
     * store artist id, writes that id onto the parcel, and asks MyArtistManager to match by that
     * id or, without one, by artist id and album artist name. The match goes into the inherited
     * artist field, which onArtistInfoLoaded reads on the UI thread.
     */
    private void loadArtistInfo(MediaParcelable mediaParcelable) {
        new AsyncTask<MediaParcelable, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(MediaParcelable... params) {
                return queryArtistInfo(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onArtistInfoLoaded(result);
            }

            protected Boolean queryArtistInfo(MediaParcelable... params) {

                boolean success = false;

                if (!isNetworkConnected()) {
                    return Boolean.valueOf(success);
                }

                MediaParcelable mediaParcel = params[0];

                if (context != null && mediaParcel != null) {

                    String rcArtistId = null;
                    if (!TextUtils.isEmpty(mediaParcel.getArtistId())) {
                        ArtistMediaLoader helper = new ArtistMediaLoader(context);
                        rcArtistId = helper.getAlvonoArtistId(mediaParcel.getArtistId());
                        mediaParcel.setRcArtistId(rcArtistId);
                    }

                    MyArtistManager manager = new MyArtistManager(context);

                    if (TextUtils.isEmpty(rcArtistId)) {
                        artist = manager.matchArtist(mediaParcel.getArtistId(), mediaParcel.getAlbumArtistName());
                    } else {
                        artist = manager.matchArtistById(mediaParcel.getArtistId(), rcArtistId);
                    }
                }
                success = (artist != null);
                return success;
            }

            protected void onArtistInfoLoaded(Boolean success) {

                // Null buttons mean releaseViews ran while the task was in flight, so the result
                // is dropped.
                if (artistInfoButton == null || emptyArtistInfoButton == null) {
                    return;
                }

                if (success) {

                    artistInfoButton.setTag(artist.id);
                    artistInfoButton.setVisibility(View.VISIBLE);
                    artistInfoButton.invalidate();

                    emptyArtistInfoButton.setTag(artist.id);
                    emptyArtistInfoButton.setVisibility(View.VISIBLE);
                    emptyArtistInfoButton.invalidate();

                } else {
                    artistInfoButton.setVisibility(View.GONE);
                    artistInfoButton.invalidate();

                    emptyArtistInfoButton.setVisibility(View.GONE);
                    emptyArtistInfoButton.invalidate();
                }
            }
        }.execute(mediaParcelable);
    }

	private void initAlbumHeader() {
        // Inflated with no parent; ListView supplies the layout params when the header is added.
        headerView = inflater.inflate(R.layout.adapter_albumtracklist_header_item, null);

        albumTextView = (TextView) headerView.findViewById(R.id.text_album);
        artistTextView = (TextView) headerView.findViewById(R.id.text_artist);

        hiresImageView = (ImageView) headerView.findViewById(R.id.product_hires);

        jacketImageView = (ImageView) headerView.findViewById(R.id.image_jacket);

		artistInfoButton = (ImageButton) headerView.findViewById(R.id.ibtn_artist_info);
		artistInfoButton.setOnClickListener(this);

        // isSelectable is false, so the header row does not take part in item selection.
        getListView().addHeaderView(headerView, null, false);
        // Each header added must bump headerCount, because the adapter and onNegative subtract it
        // to reach track indices.
        headerCount++;
	}

    private void initEmptyView() {
        View emptyView = getListView().getEmptyView();

        emptyRootLayout = (LinearLayout) emptyView.findViewById(R.id.layout_empty_root);
        emptyTextView = (TextView) emptyView.findViewById(R.id.text_empty);
        emptyAlbumTextView = (TextView) emptyView.findViewById(R.id.text_album);
        emptyArtistTextView = (TextView) emptyView.findViewById(R.id.text_artist);

        emptyJacketImageView = (ImageView) emptyView.findViewById(R.id.image_jacket);

        emptyArtistInfoButton = (ImageButton) emptyView.findViewById(R.id.ibtn_artist_info);
        emptyArtistInfoButton.setOnClickListener(this);
    }

	private void releaseViews() {
        // Loader 21 is destroyed so artist results stop arriving once the view is gone. Loader 3
        // results are ignored instead through onMediaLoaded's null-adapter check.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LoaderManager lm = activity.getSupportLoaderManager();
            if (lm != null) {
                lm.destroyLoader(21);
            }
        }

        // Nulling these fields releases the views and tells pending callbacks to stop:
        // onMediaLoaded checks adapter, and onArtistInfoLoaded checks the buttons.
        adapter = null;
        headerView = null;
        albumTextView = null;
        artistTextView = null;
        jacketImageView = null;
		artistInfoButton = null;
        emptyArtistInfoButton = null;
        emptyRootLayout = null;
        emptyTextView = null;
        emptyAlbumTextView = null;
        emptyArtistTextView = null;
        emptyJacketImageView = null;
	}


    /**
     * Null before onActivityCreated and after releaseViews; several callbacks test it before
     * touching the list.
     */
    private AlbumTrackListAdapter adapter;

    private View headerView;
    private TextView albumTextView;
    private TextView artistTextView;
    private ImageView jacketImageView;
	private ImageButton artistInfoButton;
    private ImageView hiresImageView;

    /** for empty view */
    private LinearLayout emptyRootLayout;
    private TextView emptyTextView;
    private TextView emptyAlbumTextView;
    private TextView emptyArtistTextView;
    private ImageView emptyJacketImageView;
    private ImageButton emptyArtistInfoButton;

    /**
     * Passed to setLoadingVisible by each path that ends the loading state.
     */
    private View rootView;

    @Override
    public String getTitle() {
        // Uses the application context and the "page_title" argument, so it does not depend on the
        // fragment being attached.
        return MediaUtils.getAlbumName(RecoApplication.getAppContext() , getArguments().getString("page_title"));
    }

    @Override
    public void onStart(){
        super.onStart();
    }
}
