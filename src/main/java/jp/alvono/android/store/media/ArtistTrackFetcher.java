/*
 * Asks the server for the first 25 tracks of an artist and keeps, in server order, those whose id
 * the local track store does not hold. Both fetch methods can stop at the first such track.
 * fetchFirstUnownedTrack is fetchUnownedTracks with isFirstOne set to true. fetchUnownedTracks
 * always requests type "SINGLE", while fetchUnownedTracksOfType sends the type the caller passes.
 * A failed request surfaces as IOException, which separates failure from finding nothing unowned.
 */
package jp.alvono.android.store.media;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistTracksRequest;
import jp.alvono.android.store.conn.appfront.v2.response.TrackListResponse3;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.media.cache.LocalTrackStore;

public class ArtistTrackFetcher {
    public static List<Track2> fetchFirstUnownedTrack(Context context, String artistId, String startId, String startRank, LocalTrackStore trackStore,
            String folderPath) throws IOException {
        // Returns a list of at most one track. It is empty when every returned track is already
        // held locally.
        return fetchUnownedTracks(context, artistId, startId, startRank, trackStore, folderPath, true);
    }

    public static List<Track2> fetchUnownedTracks(Context context, String artistId, String startId, String startRank, LocalTrackStore trackStore,
            String folderPath, boolean isFirstOne) throws IOException {
        List<Track2> retval = new ArrayList<>();

        // An empty artist id returns an empty list without any request.
        if (!TextUtils.isEmpty(artistId)) {
            // Only one page is fetched, offset 0 and 25 entries, so tracks beyond the first 25 are
            // never examined.
            ArtistTracksRequest request = new ArtistTracksRequest(context, artistId, "SINGLE", 0,
                    25);
            // The folder path is attached as an affiliate only when it is non-empty.
            if (!TextUtils.isEmpty(folderPath)) {
                request.addAffiliate(folderPath);
            }
            ApiResult result = AppFrontApiHelper.request(context, request);
            if (result instanceof TrackListResponse3) {
                List<Track2> parts = ((TrackListResponse3) result)
                        .getTracks();
                // A null or empty track list from a successful response gives an empty result, not
                // an exception.
                if (parts != null && parts.size() > 0) {
                    for (Track2 trackInfo : parts) {
                        if (!trackStore.hasRcTrack(trackInfo.id)) {
                            retval.add(trackInfo);
                            // For example, server tracks A (held locally), B and C give [B] when
                            // isFirstOne is true and [B, C] otherwise.
                            if (isFirstOne) {
                                break;
                            }
                        }
                    }
                }
            } else {
                // Any non-TrackListResponse3 result, including failure responses, becomes this
                // exception.
                throw new IOException("artist tracks get failed.");
            }
        }

        return retval;
    }
    
    /**
     * Same flow as fetchUnownedTracks, except that the request type comes from the caller instead
     * of "SINGLE".
     */
    public static List<Track2> fetchUnownedTracksOfType(Context context, String artistId, String startId, String startRank, LocalTrackStore trackStore,
            String folderPath, boolean isFirstOne, String type) throws IOException {
        List<Track2> retval = new ArrayList<>();

        if (!TextUtils.isEmpty(artistId)) {
            ArtistTracksRequest request = new ArtistTracksRequest(context, artistId, type, 0,
                    25);
            if (!TextUtils.isEmpty(folderPath)) {
                request.addAffiliate(folderPath);
            }
            ApiResult result = AppFrontApiHelper.request(context, request);
            if (result instanceof TrackListResponse3) {
                List<Track2> parts = ((TrackListResponse3) result)
                        .getTracks();
                if (parts != null && parts.size() > 0) {
                    for (Track2 trackInfo : parts) {
                        if (!trackStore.hasRcTrack(trackInfo.id)) {
                            retval.add(trackInfo);
                            if (isFirstOne) {
                                break;
                            }
                        }
                    }
                }
            } else {
                throw new IOException("artist tracks get failed.");
            }
        }

        return retval;
    }
}
