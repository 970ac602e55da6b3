/*
 * Builds a shuffled mix from the user's registered artists and saves it as a visible playlist.
 * createMix queries the media library for those artists ordered by track count. It picks up to 3
 * artists, preferring those with more than 3 tracks, takes up to 4 random tracks from each, and
 * shuffles the combined list, which gives at most 12 tracks. createPlaylist then stores the
 * created playlist for getCreatedPlaylist. Results pass through setMixTracks: they are cached,
 * redelivered on start, and discarded when they arrive after a reset.
 */
package jp.alvono.android.store.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.store.R;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.cache.PlaylistRepository;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.util.Logger;

public class MyArtistMixLoader extends AsyncTaskLoader {
    /**
     * Last result passed to setMixTracks. onStartLoading redelivers it instead of building a new
     * mix and playlist.
     */
    private List<MediaParcelable> mixTracks;
    /**
     * Cleared at the start of every createMix, so it stays null when that run ends without a
     * playlist.
     */
    private MediaParcelable createdPlaylist;
    /**
     * -1 when the bundle is null or lacks the key.
     */
    private long oldPlaylistId = -1L;
    /**
     * Formats the current date for the playlist title, with month and day written without leading
     * zeros.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d");

    public MyArtistMixLoader(Context context, Bundle bundle) {
        super(context);
        if (bundle != null) {
            oldPlaylistId = bundle.getLong("old_playlist_id", -1L);
        }
    }

    @Override
    public void deliverResult(Object data) {
        setMixTracks((List<MediaParcelable>) data);
    }

    @Override
    public Object loadInBackground() {
        return createMix();
    }

    public List<MediaParcelable> createMix() {
        Logger.logInfo("HomeMyArtistMixLoader", "create my artist mix");
        createdPlaylist = null;
        // build artist list
        List<MediaParcelable> allArtists = new MyArtistManager(getContext()).getAllArtists();
        if (allArtists != null && !allArtists.isEmpty()) {
            List<ArtistInfo> artistInfo = queryArtists(allArtists);
            if (artistInfo != null && !artistInfo.isEmpty()) {
                // 3曲超、3曲以下のアーティスト群に分割
                int trackCountOverThan = 3;
                // The split relies on queryArtists returning artists by descending track count.
                // The first artist with 3 or fewer tracks marks the boundary. For example, counts
                // [10, 5, 3, 1] give dispatchPoint 2, more = [10, 5] and fewer = [3, 1].
                int listSize = artistInfo.size();
                int dispatchPoint = -1;
                for (int i = 0; i < listSize; i++) {
                    if (artistInfo.get(i).trackCount <= trackCountOverThan) {
                        // ここまで
                        dispatchPoint = i;
                        break;
                    }
                }

                List<ArtistInfo> artistArrayMoreTracks;
                List<ArtistInfo> artistArrayFewerTracks;
                // -1 means every artist has more than 3 tracks. 0 means none does.
                if (dispatchPoint == -1) {
                    // 3曲以下の要素なし
                    artistArrayMoreTracks = artistInfo;
                    artistArrayFewerTracks = null;
                } else if (dispatchPoint == 0) {
                    // 3曲超の要素なし
                    artistArrayMoreTracks = null;
                    artistArrayFewerTracks = artistInfo;
                } else {
                    // subList returns views of artistInfo, so shuffling the first view reorders
                    // that part of artistInfo itself.
                    artistArrayMoreTracks = artistInfo.subList(0, dispatchPoint);
                    artistArrayFewerTracks = artistInfo.subList(dispatchPoint, listSize);
                }

                List<ArtistInfo> mixArtistInfo = new ArrayList<>();

                Random rand = new Random();

                // まず3曲超のリストからシャッフルした上位3組のアーティストを選ぶ
                if (artistArrayMoreTracks != null) {
                    // Only this group is shuffled. The fewer-tracks group is used in query order,
                    // so its artists with the most tracks are chosen first.
                    Collections.shuffle(artistArrayMoreTracks, rand);
                    int copySize = artistArrayMoreTracks.size();
                    if (artistArrayMoreTracks.size() >= 3) {
                        copySize = 3;
                    }
                    for (int i = 0; i < copySize; i++) {
                        mixArtistInfo.add(artistArrayMoreTracks.get(i));
                    }
                }

                // 不足があれば3曲以下のリストから加算
                int mixArtistCount = mixArtistInfo.size();

                // For example, one artist from the larger group plus fewer = [3, 2, 1] gives
                // addCount 2, adding the artists with 3 and 2 tracks.
                if (mixArtistCount < 3 && artistArrayFewerTracks != null) {
                    int addCount = 3 - mixArtistCount;
                    if (artistArrayFewerTracks.size() < addCount) {
                        addCount = artistArrayFewerTracks.size();
                    }
                    for (int i = 0; i < addCount; i++) {
                        mixArtistInfo.add(artistArrayFewerTracks.get(i));
                    }
                }

                // With no artists chosen, no playlist is created and the loader delivers null.
                if (mixArtistInfo.isEmpty()) {
                    return null;
                }

                int artistSize = mixArtistInfo.size();
                // The selection above caps the list at 3, and this check enforces that invariant.
                if (artistSize > 3) {
                    throw new IllegalStateException("too much artists");
                }

                List<MediaParcelable> trackList = new ArrayList<>();
                LocalTrackStore trackStore = new LocalTrackStore(getContext());
                for (ArtistInfo artist : mixArtistInfo) {
                    // The lookup uses the library _id read by readArtist. Up to 4 random tracks
                    // are taken per artist, so artists with 10, 5 and 2 tracks contribute 4 + 4 +
                    // 2 = 10 tracks.
                    List<MediaParcelable> artistTracks = trackStore.getTracksByArtistId(artist.artistId);
                    if (artistTracks != null && !artistTracks.isEmpty()) {
                        int tracksSize = artistTracks.size();
                        if (tracksSize >= 4) {
                            tracksSize = 4;
                        }
                        Collections.shuffle(artistTracks, rand);
                        for (int i = 0; i < tracksSize; i++) {
                            trackList.add(artistTracks.get(i));
                        }
                    }
                }
                // build final trackList
                Collections.shuffle(trackList, rand);
                // The playlist is created on the loading thread before the list is returned, and
                // createdPlaylist is set as a side effect.
                createPlaylist(trackList);
                return trackList;
            }
        }

        return null;
    }

    @Override
    protected void onStartLoading() {
        // A cached mix is redelivered as it is. Only the first start, or a start after the cache
        // is cleared, builds a new mix and playlist.
        if (mixTracks != null) {
            setMixTracks(mixTracks);
        } else {
            forceLoad();
        }
    }

    public void setMixTracks(List<MediaParcelable> newResults) {
        // Data arriving after a reset clears the cache and is not delivered. Otherwise it is
        // stored and delivered only while the loader is started.
        if (isReset()) {
            if (mixTracks != null) {
                mixTracks = null;
            }
            return;
        }
        mixTracks = newResults;
        if (isStarted()) {
            super.deliverResult(newResults);
        }
    }

    /**
     * allMyArtist must not be empty, because the placeholder loop closes "IN(" only on its last
     * pass. Example: three artists give "alvono_artist_id IN(?,?,?)".
     */
    public List<ArtistInfo> queryArtists(List<MediaParcelable> allMyArtist) {
        List<ArtistInfo> retval = new ArrayList<>();
        Cursor cursor = null;
        try {
            Uri.Builder query = MediaLibrary.Audio.Artist.CONTENT_URI.buildUpon();
            query.appendQueryParameter("media_section_index_extras", "true");
            String[] projectionArtists = new String[] { "_id", "artist", "number_of_tracks" };
            int myArtistSize = allMyArtist.size();
            StringBuilder selection = new StringBuilder();
            String selectionArgs[] = new String[myArtistSize];
            StringBuilder orderBy = new StringBuilder();
            selection.append("alvono_artist_id");
            selection.append(" IN(");
            for (int i = 0; i < myArtistSize; i++) {
                selection.append('?');
                if (i != myArtistSize - 1) {
                    selection.append(',');
                } else {
                    selection.append(')');
                }
                // Arguments are the registered artist ids, matched against alvono_artist_id
                // through one placeholder each.
                selectionArgs[i] = allMyArtist.get(i).getMyArtistId();
            }
            orderBy.append("number_of_tracks");
            orderBy.append(" DESC");
            // The descending number_of_tracks order is what createMix's split depends on.
            cursor = getContext().getContentResolver().query(query.build(), projectionArtists, selection.toString(), selectionArgs,
                    orderBy.toString());
            if (cursor != null) {
                // Positions the cursor before the first row so that the loop visits every row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Logger.logInfo("HomeMyArtistMixLoader", "Artist:" + readColumn(cursor, "artist")
                            + " trackCount:" + readColumn(cursor, "number_of_tracks"));
                    retval.add(readArtist(cursor));
                }
            }
        } finally {
            // The cursor is closed even when the query or reading throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return retval;
    }

    public List<MediaParcelable> createPlaylist(List<MediaParcelable> mixTracks) {
        if (mixTracks != null && !mixTracks.isEmpty()) {
            // create playlist
            PlaylistRepository playlistRepository = new PlaylistRepository(getContext());
            int mixCount = mixTracks.size();
            long[] mixIds = new long[mixCount];
            for (int i = 0; i < mixCount; i++) {
                // Each track id must be a numeric string, or Long.valueOf throws
                // NumberFormatException before any playlist is created.
                mixIds[i] = Long.valueOf(mixTracks.get(i).getTrackId());
            }
            // The title is filled from a string resource with today's date in dateFormat's
            // pattern.
            String title = getContext().getString(R.string.home_myartist_mix_playlist_name,
                    dateFormat.format(new Date(System.currentTimeMillis())));
            createdPlaylist = playlistRepository.createVisiblePlaylist(title, mixIds,
                    1);

            if (createdPlaylist != null) {
            }
        }

        // The input list is returned unchanged. Only createdPlaylist records the outcome.
        return mixTracks;
    }

    public MediaParcelable getCreatedPlaylist() {
        return createdPlaylist;
    }

    private static class ArtistInfo {
        public String artistId;
        public String artistName;
        public int trackCount;
    }

    private ArtistInfo readArtist(Cursor cursor) {
        ArtistInfo item = new ArtistInfo();

        // The library's _id, not the alvono artist id, becomes artistId and is what
        // getTracksByArtistId receives.
        item.artistId = readColumn(cursor, "_id");
        item.artistName = readColumn(cursor, "artist");
        // The track count is read as an int so that createMix can compare it with the threshold of
        // 3.
        item.trackCount = cursor.getInt(cursor.getColumnIndex("number_of_tracks"));

        return item;
    }

    /**
     * Returns an empty string when the column is absent, and the cursor's value, possibly null,
     * otherwise.
     */
    protected String readColumn(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        String name = "";
        if (index != -1) {
            name = cursor.getString(index);
        }
        return name;
    }
}
