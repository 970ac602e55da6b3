/*
 * Shows the library's artists as a sectioned list and offers per-artist actions from a context
 * menu. A loader with id 1, started in onActivityCreated, delivers the list to onLoadFinished,
 * which hands it to onMediaLoaded to fill the adapter, its section index and the total-count
 * header. A library broadcast receiver registered in onViewCreated calls reloadList, which empties
 * the adapter and signals the loader so the same path runs again. Menu clicks add an artist's
 * tracks to a playlist or the quick playlist, or open a delete confirmation with request code 401
 * that onNegative carries out. onDestroyView tears down the loader, adapter reference and
 * receiver.
 */
package jp.alvono.android.store.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.ArtistListAdapter;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.MediaFileRemover;

public class ArtistListFragment extends LibraryFragment {
    public static final String TAG = ArtistListFragment.class.getSimpleName();

    /**
     * Static, so every instance shares it: onMediaLoaded sets it to true, and while it is false
     * onStart reloads the list and onActivityCreated restarts the loader rather than reusing it.
     */
    public static boolean loaderReady = true;
    /**
     * Exists from onActivityCreated until onDestroyView; while null, onMediaLoaded ignores its
     * data and reloadList does nothing.
     */
    private ArtistListAdapter adapter;
    /**
     * Inflated root, passed to the empty-state view when a load returns no artists.
     */
    private View contentView;

    @Override
    public void onLoadFinished(final Loader<List<MediaParcelable>> loader,
            final List<MediaParcelable> list) {
        // Every finished load goes through onMediaLoaded, so results take a single path.
        onMediaLoaded(loader, list);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        this.inflater = inflater;
        contentView =
                inflater.inflate(R.layout.fragment_artist_list, container, false);
        assignListContainerIds(contentView);
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // While the shared flag is false, each start clears the list and asks the loader to load
        // again.
        if (!loaderReady) {
            reloadList();
        }
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addTotalHeader();
        addInfoButton();
        addBlankFooter();
        // Registered once per view and unregistered in onDestroyView, so the receiver does not
        // outlive the view.
        registerLibraryReceiver();
        
        getListView().setFocusable(false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ListView list = getListView();
        list.setOnTouchListener(this);
        // An empty string keeps the list's own empty text blank; the no-artist state is drawn by
        // showEmptyPurchaseView instead.
        setEmptyText(""); //$NON-NLS-1$
        adapter = new ArtistListAdapter(getActivity(), R.layout.adapter_artistlist_item,
                headerCount, getListView());
        setListAdapter(adapter);
        // The list stays hidden until onMediaLoaded has filled the adapter and calls
        // setListShown(true).
        setListShown(false);
        final Bundle args = new Bundle(1);
        // Loader id 1 must match the id that onDestroyView passes to destroyLoader.
        args.putInt("target_flag", 1); //$NON-NLS-1$
        
        // initLoader reuses an existing loader with this id and its last result, while
        // restartLoader discards it and starts a fresh load.
        if (loaderReady) {
            getActivity().getSupportLoaderManager().initLoader(1, args, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(1, args, this);
        }
        
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportLoaderManager().destroyLoader(1);
        }
        adapter = null;
        contentView = null;
        if (mediaReceiver != null) {
            // Unregistered through the same appContext used to register it; nulling the field
            // keeps a second call from unregistering twice, which would throw
            // IllegalArgumentException.
            appContext.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Returns an empty list for null media or an artist without tracks, and skips tracks whose id
     * is empty.
     */
    private ArrayList<String> getTrackIds(MediaParcelable media) {
        final ArrayList<String> trackIds = new ArrayList<String>();
        if (media != null) {
            final List<MediaParcelable> list = 
                    MediaFileRemover.getTracksByArtist(appContext, media.getArtistId());
            if (list != null && list.size() > 0) {
                for (final MediaParcelable m : list) {
                    final String p = m.getTrackId();
                    if (!TextUtils.isEmpty(p)) {
                        trackIds.add(p);
                    }
                }
            }
        }
        return trackIds;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final MediaParcelable media = (MediaParcelable) l.getItemAtPosition(position);
        // The clicked view's id tells which context-menu entry was chosen; any other id goes to
        // the parent handler.
        switch (v.getId()) {
            case R.id.spinner_playlist:
                final List<MediaParcelable> addedTempList =
                        MediaFileRemover.getTracksByArtist(appContext, media.getArtistId());
                final List<MediaParcelable> fetchList = MediaFileRemover.getPlaylists(appContext);
                final List<MediaParcelable> exceptNSFTList = new ArrayList<MediaParcelable>();
                // Playlists flagged as non-supported are left out of the chooser.
                for (MediaParcelable item : fetchList) {
                    if (!item.getNonSupport()) {
                        exceptNSFTList.add(item);
                    }
                }
                trackOrVideo = 1;

                // With no usable playlist the user goes straight to naming a new one; otherwise a
                // create-new entry is put at index 0 above the existing playlists.
                if (exceptNSFTList.size() == 0) {
                    showNewPlaylistInput(media.getArtistName(), addedTempList, false);
                } else {
                    exceptNSFTList.add(0, createNewPlaylistItem());
                    showPlaylistChooser(media.getArtistName(), addedTempList, exceptNSFTList); // NOPMD
                }
                hideContextMenu();
                break;
            case R.id.spinner_quickplaylist:
                final ArrayList<String> addTrackIds = getTrackIds(media);
                if (MediaFileRemover.addToQuickPlaylist(appContext, addTrackIds)) {
                    // Request code 419 marks the success dialog; the artist name is cut to the
                    // length held in the quickplaylist_add_success integer resource.
                    showCommonDialog(419,
                            Integer.valueOf(android.R.drawable.ic_dialog_info), appContext // NOPMD
                                    .getString(R.string.quickplaylist_add_success_title),
                            appContext.getString(R.string.quickplaylist_add_success, // NOPMD
                                    TextFormatter.truncate(MediaUtils.getArtistName(appContext,
                                            media.getArtistName()), getResources()
                                            .getInteger(R.integer.quickplaylist_add_success))),
                            new String[] {appContext.getString(R.string.close), // NOPMD
                                    appContext.getString(R.string.quickplaylist_showing)
                            });
                } else {
                    showToast(appContext.getString(R.string.quickplaylist_add_failure));
                }
                hideContextMenu();
                break;
            case R.id.spinner_delete:
                // Tracks are fetched now and carried in the dialog's argument bundle under
                // dialog_key_datas, so onNegative deletes the list the user confirmed.
                final List<MediaParcelable> deleteList =
                        MediaFileRemover.getTracksByArtist(appContext, media.getArtistId());
                final Bundle deleteKey = new Bundle(); // NOPMD
                deleteKey.putParcelableArrayList("dialog_key_datas", new ArrayList<MediaParcelable>( // $NON-NLS-1$
                        deleteList));

                // Request code 401 links this confirmation to the deletion branch in onNegative.
                showCommonDialogWithArgs(401, Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        appContext.getString(R.string.dialog_title_confirm), appContext // NOPMD
                                .getString(R.string.format_delete_confirm, TextFormatter.truncate(MediaUtils
                                        .getArtistName(appContext, media.getArtistName()), getResources() // NOPMD
                                        .getInteger(R.integer.format_delete_confirm))),
                        new String[] {appContext.getString(R.string.cancel),  // NOPMD
                                appContext.getString(R.string.delete)}, deleteKey);
                hideContextMenu();
                break;
            default:
                super.onListItemClick(l, v, position, id);
                break;
        }
    }

    @Override
    public void onMediaLoaded(final Loader<List<MediaParcelable>> loader,
            final List<MediaParcelable> data) {
        super.onMediaLoaded(loader, data);
        // Set even when the adapter is already gone, so a later onStart will not reload.
        loaderReady = true;
        if (adapter != null) {
            mediaList = data;
            final List<String> sections = new ArrayList<String>();
            final ArrayList<Integer> positions = new ArrayList<Integer>();
            // Positions count from 1. Example: four artists whose index headers are "A", empty,
            // "C", empty give sections {"A","C"} and positions {1,3}.
            int index = 1;
            for (final MediaParcelable media : data) {
                final String section = media.getIndexHeader();
                if (!TextUtils.isEmpty(section)) {
                    sections.add(section);
                    positions.add(index);
                }
                // Items are appended, not replaced; reloadList clears the adapter first so entries
                // are not doubled.
                adapter.add(media);
                index++;
            }
            adapter.setSections(sections.toArray(new String[sections.size()]));
            adapter.setSectionPositions(positions);
            adapter.notifyDataSetChanged();
            // Header and empty-state views are only touched while the fragment is visible;
            // otherwise the list stays hidden.
            if (isVisible()) {
                if (data.size() == 0) {
                    showEmptyPurchaseView(contentView, appContext.getString(R.string.no_artist));
                } else {
                    // For 7 artists this reads "7 " followed by the artist label string.
                    totalCountText.setText(data.size() + " "
                            + appContext.getString(R.string.artist)); // NOPMD
                }
                setListShown(true);
            }
        }
    }

    @Override
    public void onNegative(final DialogFragment dialog, final Bundle keys, final int requestCode) {
        switch (requestCode) {
            case 401:
                // Stays 0, and so reports failure, when the bundle holds no list.
                int delete = 0;
                final ArrayList<String> deleteFilePathList = new ArrayList<String>();
                final ArrayList<Long> deleteTrackIdList = new ArrayList<Long>();
                final List<MediaParcelable> deleteList =
                        keys.getParcelableArrayList("dialog_key_datas");
                if (deleteList != null) {
                    for (final MediaParcelable m : deleteList) {
                        final String p = m.getFilePath();
                        final String trackId = m.getTrackId();
                        // Only tracks with both an id and a file path are sent; the two lists grow
                        // together, so index i in each refers to the same track.
                        if (!TextUtils.isEmpty(trackId) && !TextUtils.isEmpty(p)) {
                            deleteFilePathList.add(p);
                            // Long.valueOf expects a decimal id and throws NumberFormatException
                            // otherwise.
                            deleteTrackIdList.add(Long.valueOf(trackId));
                        }
                    }

                    delete = MediaFileRemover.deleteTracks(appContext, deleteTrackIdList
                            .toArray(new Long[deleteTrackIdList.size()]), deleteFilePathList
                            .toArray(new String[deleteFilePathList.size()]));
                }

                // The context menu and dialog are closed only after at least one track was
                // deleted; on failure they stay open and a toast reports it.
                if (delete > 0) {
                    MediaUtils.broadcastLibraryPartialUpdate(appContext);
                    hideContextMenu();
                    dismissDialog();
                    showToast(appContext.getString(R.string.format_remove_success, // NOPMD
                            appContext.getString(R.string.artist))); // NOPMD
                } else {
                    showToast(appContext.getString(R.string.format_remove_failure, // NOPMD
                            appContext.getString(R.string.artist))); // NOPMD
                }
                break;
            default:
                super.onNegative(dialog, keys, requestCode);
                break;
        }
    }

    /**
     * Hides the list, updates the section index and empties the adapter, then onContentChanged
     * makes the loader load again, and the new result reaches onMediaLoaded through
     * onLoadFinished. Does nothing until both the adapter and the inherited loader exist.
     */
    private void reloadList() {
        if (adapter != null && loader != null) {
            setListShown(false);
            adapter.updateSectionIndex();
            adapter.clear();
            loader.onContentChanged();
        }
    }

    private void registerLibraryReceiver() {
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent != null) {
                    // A missing extra yields -1 and is ignored; values 1, 2 and 3 each trigger a
                    // full reload.
                    switch (intent.getIntExtra("library_broadcast", -1)) {
                        case 1:
                        case 2:
                        case 3:
                            reloadList();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        final IntentFilter filter = new IntentFilter(appContext.getString(R.string.broadcast_filter_library));
        appContext.registerReceiver(mediaReceiver, filter);
    }
}
