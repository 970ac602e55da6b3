/*
 * Resolves album data through the app-front API. fetchAlbumId maps a track ID to its album ID with
 * a track request, and fetchAlbum loads one album's details using the stored member auth token.
 * Both send their request through AppFrontApiHelper.request and branch on the concrete ApiResult
 * subtype, returning null whenever the expected response shape is not there. fetchAlbum also logs
 * the user out on the failure codes it checks.
 */
package jp.alvono.android.store.media.cache;

import android.content.Context;

import java.util.ArrayList;

import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.request.RecommendDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TrackRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse4;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;

public class AlbumInfoFetcher extends BaseMediaLoader {

    private static final String TAG = AlbumInfoFetcher.class.getSimpleName();

    public AlbumInfoFetcher(Context context) {
        super(context);
    }

    /**
     * @param trackId トラックID
     *
     * @return アルバムID
     */
    public String fetchAlbumId(String trackId) {
        // Stays null unless the result is a TrackResponse whose track and album are both present,
        // so callers must handle null for any failed or partial lookup.
        String albumid = null;
        TrackRequest request = new TrackRequest(context, trackId);
        ApiResult result = AppFrontApiHelper.request(context, request);
        if (result instanceof TrackResponse) {
            TrackResponse response = (TrackResponse)result;
            if (response.getTrack() != null) {
                Album2 album = response.getTrack().album;
                if (album != null) {
                    albumid = album.id;
                }
            }
        }
        return albumid;
    }

    public Album2 fetchAlbum(String albumid) {
        String token = PreferenceStore.getMemberAuthToken(context);

        // The request takes a list of IDs; here it always holds exactly the one requested ID, and
        // only the first album of the reply is used.
        ArrayList<String> idlist = new ArrayList<String>();
        idlist.add(albumid);

        RecommendDiscountRequest request = new RecommendDiscountRequest(context, token, "ALBUM", idlist, 0, 1);
        request.setEp(true);

        ApiResult result = AppFrontApiHelper.request(context, request);
        if (result instanceof AlbumListResponse4) {
            AlbumListResponse4 albumresult = (AlbumListResponse4) result;
            if (albumresult.getAlbums() != null && !albumresult.getAlbums().isEmpty()) {
                return albumresult.getAlbums().get(0);
            }
        } else if (result instanceof FailureResponse) {
            FailureResponse failureResponse = (FailureResponse) result;
            // Any of these failure codes logs the user out and then falls through to return null;
            // other failure responses and unexpected result types only return null.
            if (failureResponse.isError10503() || failureResponse.isError10502() || failureResponse.isError10501() || failureResponse.isMemsError()) {
                // 認証エラー
                LoginHelper.logout(context);
            }
        }

        return null;
    }
}
