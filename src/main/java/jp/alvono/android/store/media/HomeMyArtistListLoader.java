/*
 * Loader that reads all saved my artists in the background and keeps the last list, so a restart
 * redelivers it without loading again.
 */
package jp.alvono.android.store.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import jp.alvono.android.store.media.cache.MyArtistManager;

/**
 * Loads the saved my-artist list for the home screen.
 */
public class HomeMyArtistListLoader extends AsyncTaskLoader<List<MediaParcelable>> {
    private List<MediaParcelable> artists;

    public HomeMyArtistListLoader(Context context, Bundle args) {
        super(context);
    }

    @Override
    public List<MediaParcelable> loadInBackground() {
        return new MyArtistManager(getContext()).getAllArtists();
    }

    @Override
    protected void onStartLoading() {
        if (artists != null) {
            deliverResult(artists);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(List<MediaParcelable> data) {
        // The list is kept even while stopped but handed on only when started; onStartLoading
        // delivers it later.
        artists = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }
}
