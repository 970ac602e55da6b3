package jp.alvono.android.store.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Pair;

import java.util.List;

import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.cache.MyArtistManager.ResultCode;

/**
 * Fetches the member's my-artist list from the server and saves it (falling back to the saved
 * list when the request fails).
 */
public class MyArtistLoader extends AsyncTaskLoader<Pair<ResultCode, List<MediaParcelable>>> {
    private final MyArtistManager manager;

    private Pair<ResultCode, List<MediaParcelable>> result;

    public MyArtistLoader(Context context, Bundle args) {
        super(context);
        manager = new MyArtistManager(context);
    }

    @Override
    public Pair<ResultCode, List<MediaParcelable>> loadInBackground() {
        return manager.refreshMyArtists();
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Pair<ResultCode, List<MediaParcelable>> data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /** The server's failure of the last load, or null. */
    public FailureResponse getFailureResponse() {
        return manager.getApiError();
    }
}
