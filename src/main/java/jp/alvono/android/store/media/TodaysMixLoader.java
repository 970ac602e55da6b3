/*
 * Loader that picks up to ten shuffled library tracks of file type 1 and creates a playlist titled
 * with today's date. loadInBackground builds both the returned list and the playlist field.
 * deliverResult keeps the list so that onStartLoading can hand it over again without another load.
 * getPlaylist reads the playlist set by the last load.
 */
package jp.alvono.android.store.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.media.cache.PlaylistRepository;

/**
 * Builds today's mix: at most 10 random songs of the library, saved as a new playlist named with
 * today's date.
 */
public class TodaysMixLoader extends AsyncTaskLoader<List<MediaParcelable>> {
    private static final int MAX_TRACKS = 10;

    private List<MediaParcelable> mixTracks;
    private MediaParcelable playlist;

    public TodaysMixLoader(Context context, Bundle args) {
        super(context);
    }

    @Override
    public List<MediaParcelable> loadInBackground() {
        // Cleared first so that an empty library leaves getPlaylist returning null rather than an
        // earlier load's playlist.
        playlist = null;
        List<MediaParcelable> tracks = new ArrayList<MediaParcelable>();
        for (MediaParcelable track : new LocalTrackStore(getContext()).getAllFullTracks()) {
            // Only tracks whose file type equals 1 are kept, and this equals call does not throw
            // on a null value.
            if (Long.valueOf(1L).equals(track.getFileType())) {
                tracks.add(track);
            }
        }
        Collections.shuffle(tracks);
        if (tracks.size() > MAX_TRACKS) {
            // For example, 25 matching tracks are shuffled and the first 10 are copied out of the
            // sublist.
            tracks = new ArrayList<MediaParcelable>(tracks.subList(0, MAX_TRACKS));
        }
        if (!tracks.isEmpty()) {
            long[] ids = new long[tracks.size()];
            for (int i = 0; i < ids.length; i++) {
                // Each track id must parse as a long, and the ids keep the shuffled order.
                ids[i] = Long.parseLong(tracks.get(i).getTrackId());
            }
            String title = getContext().getString(R.string.home_todays_mix,
                    new SimpleDateFormat("yyyy/M/d").format(new Date()));
            playlist = new PlaylistRepository(getContext()).createVisiblePlaylist(title, ids, 1);
        }
        return tracks;
    }

    @Override
    protected void onStartLoading() {
        // The cached mix is delivered again instead of making another playlist.
        if (mixTracks != null) {
            deliverResult(mixTracks);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(List<MediaParcelable> data) {
        // The list is kept even when the loader is stopped, so the next start delivers it again.
        mixTracks = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /** The playlist made by the last load, or null. */
    public MediaParcelable getPlaylist() {
        return playlist;
    }
}
