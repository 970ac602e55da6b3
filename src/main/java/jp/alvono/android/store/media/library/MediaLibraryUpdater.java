package jp.alvono.android.store.media.library;

import android.content.Context;

import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.util.MediaUtils;

/**
 * Brings the library's my-artist marks up to date for the current member (after a login or an
 * account switch) and tells the library lists to reload. Runs synchronously, off the UI thread.
 */
public class MediaLibraryUpdater {
    private final Context context;

    public MediaLibraryUpdater(Context context) {
        this.context = context;
    }

    /**
     * @param filterArtistName only this artist, or null for all my artists
     */
    public void update(String filterArtistName) {
        new MyArtistManager(context).fetchArtistList(filterArtistName);
        MediaUtils.broadcastLibraryPartialUpdate(context);
    }
}
