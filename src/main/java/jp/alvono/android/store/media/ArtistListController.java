/*
 * Shows library artists that have a store artist id but no my-artist id, and registers the one
 * tapped as a my artist. bindView must run before load, because the load result fills the adapter
 * made there; artists and the adapter are filled in the same order, so a list position indexes
 * both. Registration runs in the background, and the listener hears when loading ends, when enough
 * picks have succeeded, or when a pick fails.
 */
package jp.alvono.android.store.media;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.media.cache.ArtistMediaLoader;
import jp.alvono.android.store.media.cache.MyArtistManager;

/**
 * Lists the library artists that are matched to a store artist but not yet my artists, in the
 * bound view's list; picking one registers it as a my artist.
 */
public class ArtistListController implements AdapterView.OnItemClickListener {
    private final BaseActivity activity;
    private final HomeFragment.HomeActionListener listener;
    /** Number of artists that may be picked before the listener is told. */
    private final int pickCount;

    private final List<MediaParcelable> artists = new ArrayList<MediaParcelable>();
    private ArrayAdapter<String> adapter;
    private AsyncTask<Void, Void, List<MediaParcelable>> loadTask;
    /**
     * Successful registrations since the last reset; failures do not count.
     */
    private int picked;

    public ArtistListController(BaseActivity activity, HomeFragment.HomeActionListener listener, int pickCount) {
        this.activity = activity;
        this.listener = listener;
        this.pickCount = pickCount;
    }

    public void bindView(View view) {
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Cancels a pending load so its result is not added after the clear, then empties both lists
     * and the pick count; the adapter is cleared only if bindView ran.
     */
    public void reset() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        artists.clear();
        picked = 0;
        if (adapter != null) {
            adapter.clear();
        }
    }

    public void load() {
        loadTask = new AsyncTask<Void, Void, List<MediaParcelable>>() {
            @Override
            protected List<MediaParcelable> doInBackground(Void... params) {
                List<MediaParcelable> candidates = new ArrayList<MediaParcelable>();
                for (MediaParcelable artist : new ArtistMediaLoader(activity).getAllArtists()) {
                    // Keeps artists not yet registered (empty my-artist id) that have a store id,
                    // since registration below needs that id.
                    if (TextUtils.isEmpty(artist.getMyArtistId()) && !TextUtils.isEmpty(artist.getRcArtistId())) {
                        candidates.add(artist);
                    }
                }
                return candidates;
            }

            @Override
            protected void onPostExecute(List<MediaParcelable> result) {
                artists.addAll(result);
                for (MediaParcelable artist : result) {
                    adapter.add(artist.getArtistName());
                }
                listener.onArtistsLoaded();
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final MediaParcelable artist = artists.get(position);
        new AsyncTask<Void, Void, MyArtistManager.ResultCode>() {
            @Override
            protected MyArtistManager.ResultCode doInBackground(Void... params) {
                // The store id is parsed as a long here; a non-numeric id throws
                // NumberFormatException on the background thread.
                return new MyArtistManager(activity).registerArtistById(Long.parseLong(artist.getRcArtistId()));
            }

            @Override
            protected void onPostExecute(MyArtistManager.ResultCode result) {
                // ++picked runs only on success because && short-circuits; with pickCount 2, the
                // first success makes picked 1 and tells no one, the second makes it 2 and reports
                // this artist.
                if (result == MyArtistManager.ResultCode.SUCCESS && ++picked >= pickCount) {
                    listener.onItemSelected(artist.getArtistName(), artist.getRcArtistId());
                } else if (result != MyArtistManager.ResultCode.SUCCESS) {
                    // Any non-success result asks the listener to reload instead.
                    listener.onReload();
                }
            }
        }.execute();
    }
}
