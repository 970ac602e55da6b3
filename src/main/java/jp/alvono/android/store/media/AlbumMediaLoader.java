/*
 * Builds the track list for one album on a background thread. It reads the locally stored tracks
 * for the album, narrowed by artist when one is given, then pages through the server's track list
 * for the album 100 entries at a time. Each server track is matched to a local entry by track id,
 * or gets a new entry. The constructor reads four bundle arguments. loadInBackground calls
 * buildMediaList, and the result passes through deliverResult into setResults, which caches it and
 * hands it to the loader framework while the loader is started.
 */
package jp.alvono.android.store.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.TrackDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumTracksResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.cache.LocalTrackStore;

public class AlbumMediaLoader extends AsyncTaskLoader {
    private static final String TAG = AlbumMediaLoader.class.getSimpleName();

    /**
     * Last result passed to setResults. onStartLoading redelivers it instead of running the
     * network paging again, and onReset clears it.
     */
    private List<MediaParcelable> results;
    /**
     * Selects the build path in buildMediaList. It is -1 when the bundle lacks the key.
     */
    private int targetFlag;
    private String localAlbumId;
    private String musicArtist;
    /**
     * Server album id. When it is empty, no request is made and normalAlbum returns null.
     */
    private String rcAlbumId;

    public AlbumMediaLoader(Context context, Bundle argument) {
        super(context);
        targetFlag = argument.getInt("cma_target_flag", -1);
        localAlbumId = argument.getString("local_album_id");
        musicArtist = argument.getString("music_artist");
        rcAlbumId = argument.getString("rc_album_id");
    }

    /**
     * Only flag 20 produces a list. Any other value, including the -1 default, yields null.
     */
    public List<MediaParcelable> buildMediaList() {
        List<MediaParcelable> retval = null;
        switch (targetFlag) {
        case 20:
            retval = normalAlbum();
            break;
        default:
            retval = null;
            break;
        }
        return retval;
    }

    private List<MediaParcelable> normalAlbum() {
        Context context = getContext();
        List<MediaParcelable> retval = null;

        // Local tracks are read before the network loop so that every server track can be looked
        // up among them. An empty artist selects the album-only query.
        LocalTrackStore store = new LocalTrackStore(context);
        List<MediaParcelable> rcTracks;
        if (TextUtils.isEmpty(musicArtist)) {
            rcTracks = store.getRcTracksByAlbumId(localAlbumId);
        } else {
            rcTracks = store.getRcTracksByAlbumAndArtist(localAlbumId, musicArtist);
        }
        // retval stays null, not empty, when the album id or the auth token is empty. Local tracks
        // are never returned on their own.
        if (!TextUtils.isEmpty(rcAlbumId)) {
            // アルバムの曲を100曲ずつページングして取得する
            String authToken = PreferenceStore.getMemberAuthToken(context);
            if (!TextUtils.isEmpty(authToken)) {
                retval = new ArrayList<>();
                int offset = 0;
                for (;;) {
                    // Each pass asks for a page of up to 100 tracks starting at offset.
                    ApiResult result = AppFrontApiHelper.request(context, new TrackDiscountRequest(getContext(), authToken,
                            rcAlbumId, offset, 100));
                    if (result instanceof AlbumTracksResponse) {
                        List<Track2> tracks = ((AlbumTracksResponse) result).getTracks();
                        if (tracks != null && !tracks.isEmpty()) {
                            for (Track2 track : tracks) {
                                // Entries that are null or have an empty id are skipped and
                                // produce no item.
                                if (track != null && !TextUtils.isEmpty(track.id)) {
                                    MediaParcelable target = null;
                                    boolean isFound = false;

                                    // A matching local entry is reused: it receives the server
                                    // data through setTrack2 and keeps its own local fields.
                                    // Server tracks without a local match get a fresh
                                    // MediaParcelable holding only the server data.
                                    for (MediaParcelable innerParcel : rcTracks) {
                                        if (TextUtils.equals(innerParcel.getRcTrackId(), track.id)) {
                                            target = innerParcel;
                                            target.setTrack2(track);
                                            isFound = true;
                                            break;
                                        }
                                    }

                                    // 該当なしの場合は新規に作成する
                                    if (!isFound) {
                                        target = new MediaParcelable();
                                        target.setTrack2(track);
                                    }
                                    retval.add(target);
                                }
                            }
                            // A page shorter than 100 is treated as the last one. For example, 250
                            // tracks arrive as 100, 100 and 50, and the loop ends after the third
                            // request. With exactly 200 tracks, a third request returns an empty
                            // page and the else branch ends the loop.
                            if (tracks.size() < 100) {
                                break;
                            }
                            // The offset advances by the number of entries the server returned,
                            // including ones without an id.
                            offset += tracks.size();
                        } else {
                            break;
                        }
                    } else if (result instanceof FailureResponse) {
                        final FailureResponse failureResponse = (FailureResponse) result;
                        // These failure codes and a MEMS error log the user out. Every failure
                        // ends paging, and the tracks gathered from earlier pages are still
                        // returned.
                        if (failureResponse.isError10503() || failureResponse.isError10502() || failureResponse.isError10501()
                                || failureResponse.isMemsError()) {
                            LoginHelper.logout(getContext());
                        }
                        break;
                    } else if (result instanceof ApiError) {
                        break;
                    } else {
                        break;
                    }
                }
            }
        }

        return retval;
    }

    /**
     * After a reset, the cache is dropped and nothing is delivered. Otherwise the list is stored
     * and delivered only while the loader is started, so a stopped loader keeps it for the next
     * onStartLoading.
     */
    public void setResults(List<MediaParcelable> newResults) {
        if (isReset()) {
            if (results != null) {
                results = null;
            }
            return;
        }

        results = newResults;
        if (isStarted()) {
            super.deliverResult(newResults);
        }
    }

    @Override
    protected void onStartLoading() {
        if (results != null) {
            setResults(results);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Stopping also cancels a load that is running. Its result then arrives through onCanceled
        // rather than deliverResult.
        cancelLoad();
    }

    @Override
    public void deliverResult(Object data) {
        // The unchecked cast holds because loadInBackground returns buildMediaList's
        // List<MediaParcelable> or null.
        setResults((List<MediaParcelable>) data);
    }

    public void deliverCanceled(List<MediaParcelable> data) {
        super.onCanceled(data);
    }

    @Override
    public Object loadInBackground() {
        return buildMediaList();
    }

    @Override
    public void onCanceled(Object data) {
        // Canceled data goes to the superclass through deliverCanceled and is never stored in
        // results.
        deliverCanceled((List<MediaParcelable>) data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Stops and cancels any running load before the cached list is released.
        onStopLoading();

        if (results != null) {
            results = null;
        }
    }
}
