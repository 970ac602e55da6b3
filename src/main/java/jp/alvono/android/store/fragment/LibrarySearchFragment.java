/*
 * Shows library search results for the word stored under "search_word" in the fragment arguments.
 * onActivityCreated restarts loader 10, filtered by that word, only when the word differs from
 * previousSearchWord; otherwise it shows the existing adapter again. search() moves the current
 * word to previousSearchWord, stores the new one and restarts the same loader. Results pass
 * through onLoadFinished into onMediaLoaded, which refills the adapter and collects type 1 and
 * type 4 track ids. A click uses those ids to start playback with the whole list and the clicked
 * index, while types 3, 2 and 0 open the video player or the artist or album lists.
 */
package jp.alvono.android.store.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.LibraryActivity;
import jp.alvono.android.store.MusicPlayerActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.VideoActivity;
import jp.alvono.android.store.adapter.SearchResultAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.media.MediaParcelable;

public class LibrarySearchFragment extends LibraryFragment {

    /**
     * Track ids of type 1 results in list order, rebuilt on every non-null load and passed as the
     * playback list.
     */
    private List<String> musicTrackIds;
    /**
     * Track ids of type 4 results, built the same way as musicTrackIds.
     */
    private List<String> videoTrackIds;
    /**
     * Word in use before the last setSearchWord; null until then, so the first onActivityCreated
     * with a non-null word always loads.
     */
    private String previousSearchWord;
    /**
     * Created only when the word has changed; onMediaLoaded does nothing while this is null.
     */
    private SearchResultAdapter adapter;

    @Override
    public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> list) {
        onMediaLoaded(loader, list);
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_search_result_title);
    }

    /***********************************************************
     * Class Method
     **********************************************************/
    public static final LibrarySearchFragment newInstance(String searchWord) {
        Bundle bundle = new Bundle();
        bundle.putString("search_word", searchWord);
        LibrarySearchFragment fragment = new LibrarySearchFragment();
        fragment.setArguments(bundle);
        fragment.setDefaultSearchType();
        return fragment;
    }

    /***********************************************************
     * Override
     **********************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        assignListContainerIds(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView hideListView = getListView();
        // The result list is made non-focusable.
        hideListView.setFocusable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.setDefaultSearchType();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setSearchWord(String searchWord) {
        // Keeping the old word before overwriting lets isSearchWordChanged compare new against
        // old; arguments must be set, as newInstance does.
        previousSearchWord = getArguments().getString("search_word");
        getArguments().putString("search_word", searchWord);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // For example, on first creation previousSearchWord is null and the word is "abc", so a
        // new adapter is made, the list hidden and loader 10 started with filter "abc"; if the
        // word is unchanged, the kept adapter is shown at once.
        if (isSearchWordChanged()) {
            adapter = new SearchResultAdapter(getActivity(), R.layout.adapter_searchresult_item);
            setListAdapter(adapter);
            setListShown(false);
            Bundle args = new Bundle(2);
            args.putInt("target_flag", 10);
            args.putString("filter", getArguments().getString("search_word"));
            // restartLoader with id 10 replaces any earlier load under that id and delivers
            // results to this fragment's callbacks.
            getActivity().getSupportLoaderManager().restartLoader(10, args, this);
        } else {
            setListAdapter(adapter);
            setListShown(true);
        }
    }

    /**
     * reloadList first signals the current loader if the list is visible; the restart then loads
     * with the new filter.
     */
    public void search(String searchWord) {
        setSearchWord(searchWord);
        reloadList();
        Bundle args = new Bundle(2);
        args.putInt("target_flag", 10);
        args.putString("filter", getArguments().getString("search_word"));
        getActivity().getSupportLoaderManager().restartLoader(10, args, this);
    }

    private boolean isSearchWordChanged() {
        String searchWord = getArguments().getString("search_word");
        // The stored word must be non-null here, since equals is called on it.
        return !searchWord.equals(previousSearchWord);
    }

    @Override
    public void onMediaLoaded(Loader<List<MediaParcelable>> loader, List<MediaParcelable> medias) {

        // The base handling runs first, before this fragment refills its own adapter.
        super.onMediaLoaded(loader, medias);

        if (adapter != null) {
            // Notifications are paused during clear and the adds, so the list is refreshed once by
            // notifyDataSetChanged below.
            adapter.setNotifyOnChange(false);
            adapter.clear();

            // A null list leaves the adapter empty and keeps the previous id lists.
            if (medias != null) {
                mediaList = medias;

                musicTrackIds = new ArrayList<String>();
                videoTrackIds = new ArrayList<String>();

                for (MediaParcelable media: medias) {
                    // Type 1 ids go to the music list and type 4 ids to the video list; every
                    // item, of any type, is added to the adapter.
                    if (1 == media.getMediaType()) {
                        musicTrackIds.add(media.getTrackId());
                    } else if (4 == media.getMediaType()) {
                        videoTrackIds.add(media.getTrackId());
                    }

                    adapter.add(media);
                }
            }

            // Detaching and reattaching the adapter makes the list bind to it again.
            setListAdapter(null);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();

            // The list is shown only if the fragment is currently visible.
            if (isVisible()) {
                setListShown(true);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, final View v, final int position, long id) {
        Intent intent = null;
        final MediaParcelable media = (MediaParcelable) l.getItemAtPosition(position);

        if (1 == media.getMediaType()) {
            if (musicTrackIds != null && musicTrackIds.size() != 0) {
                // For example, with ids [a, b, c] and b clicked, the index is 1, so the player
                // receives all three ids and starts at index 1.
                final int currentIndex = musicTrackIds.indexOf(media.getTrackId());
                startMusicPlayer(musicTrackIds.toArray(new String[musicTrackIds.size()]), currentIndex);
            }
            return;
        } else if (4 == media.getMediaType()) {
            if (videoTrackIds != null && videoTrackIds.size() != 0) {
                final int currentIndex = videoTrackIds.indexOf(media.getTrackId());
                // Type 4 results use videoTrackIds the same way, passing the list and index to
                // playMusic and then to the music player activity.
                playMusic(currentIndex, videoTrackIds.toArray(new String[videoTrackIds.size()]));
                startMusicPlayer(videoTrackIds.toArray(new String[videoTrackIds.size()]), currentIndex);
            }
            return;
        } else if (3 == media.getMediaType()) {
            // Type 3 opens the video player with a one-item list starting at index 0.
            startVideoPlayer(new String[]{media.getTrackId()}, 0);
            return;
        }

        if (media != null) {
            // Types other than 1, 3 and 4 reach this point; the event is sent before the switch,
            // so it is sent even when no activity starts.
            AnalyticsTracker.getInstance().trackEvent("active", LibraryActivity.class.getSimpleName().toString(), "LibrarySearchFragment", 0);
            // Type 2 opens the artist's album list and type 0 the album's track list; any other
            // type leaves intent null, so nothing starts.
            switch (media.getMediaType()) {
                case 2: // アーティスト選択
                    intent = new Intent(appContext, LibraryActivity.class);
                    intent.setAction("action_start_artist_album_list");
                    intent.putExtra("key_value_media_parcelable", media);
                    break;
                case 0: // アルバム選択
                    intent = new Intent(appContext, LibraryActivity.class);
                    intent.setAction("action_start_album_track_list");
                    intent.putExtra("key_value_media_parcelable", media);
                    break;
            }
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    private void startMusicPlayer(String[] trackIdList, int currentIndex) {
        // Sends an analytics event, then starts the music player with the id list and the start
        // index as extras.
        AnalyticsTracker.getInstance().trackEvent("active", MusicPlayerActivity.class.getSimpleName().toString(), "LibrarySearchFragment", 0);
        Intent intent = new Intent(appContext, MusicPlayerActivity.class);
        intent.putExtra("track_id_list", trackIdList);
        intent.putExtra("index", currentIndex);
        startActivity(intent);
    }

    private void startVideoPlayer(String[] trackIdList, int index) {
        // Reads the last repeat and shuffle modes (defaults 0 and 10) from the default preferences
        // and passes them to the video activity with the list and index.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        int repeatMode = prefs.getInt("last_video_mode_repeat", 0);
        int shuffleMode = prefs.getInt("last_video_mode_shuffle", 10);
        final Intent intent = new Intent(appContext, VideoActivity.class);
        intent.putExtra("track_id_list", trackIdList);
        intent.putExtra("index", index);
        intent.putExtra("mode_repeat", repeatMode);
        intent.putExtra("mode_shuffle", shuffleMode);
        startActivity(intent);
    }

    /**
     * モデルを再取得
     */
    private void reloadList() {
        // Acts only when the fragment is visible, has an adapter and has an inherited loader; it
        // hides the list and signals a content change so the loader reloads.
        if (isVisible() && null != adapter) {
            if (null != loader) {
                setListShown(false);
                loader.onContentChanged();
            }
        }
    }

}
