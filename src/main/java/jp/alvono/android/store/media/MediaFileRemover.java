package jp.alvono.android.store.media;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.media.cache.AlbumMediaLoader;
import jp.alvono.android.store.media.cache.ArtistMediaLoader;
import jp.alvono.android.store.media.cache.LocalTrackLoader;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.media.cache.PlaylistRepository;
import jp.alvono.android.store.media.cache.VideoLibrary;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;

/**
 * Entry point to the media library for the screens: looks items up, lists them for the
 * MediaListLoader target flags, keeps playlists, and deletes library items together with their
 * files.
 */
public class MediaFileRemover {
    private static final String TAG = MediaFileRemover.class.getSimpleName();

    private MediaFileRemover() {
    }

    // ------------------------------------------------------------------ removal

    /**
     * Removes one track from the library and deletes its file.
     *
     * @return the number of library rows removed; 0 when the id is not a number or not found
     */
    public static int removeTrack(Context context, String trackId, String filePath) {
        return removeMedia(context, trackId, filePath, false);
    }

    public static int deleteTrack(Context context, String trackId, String filePath) {
        return removeTrack(context, trackId, filePath);
    }

    public static int removeFile(Context context, String trackId, String filePath) {
        return removeTrack(context, trackId, filePath);
    }

    public static int removeMediaFile(Context context, String trackId, String filePath) {
        return removeTrack(context, trackId, filePath);
    }

    /** Removes one video from the library and deletes its file. */
    public static int deleteVideo(Context context, String videoId, String filePath) {
        return removeMedia(context, videoId, filePath, true);
    }

    /**
     * Removes the tracks from the library and deletes the files at the given paths.
     *
     * @return the number of library rows removed
     */
    public static int deleteTracks(Context context, Long[] trackIds, String[] filePaths) {
        if (trackIds == null || trackIds.length == 0) {
            return 0;
        }
        int count = MediaLibraryHelper.deleteTracks(context, MediaUtils.toPrimitiveLongArray(trackIds));
        if (count > 0 && filePaths != null) {
            for (String path : filePaths) {
                deleteFile(path);
            }
        }
        return count;
    }

    public static int removeFiles(Context context, Long[] trackIds, String[] filePaths) {
        return deleteTracks(context, trackIds, filePaths);
    }

    /** Empties the library database; the files on the storage stay. */
    public static void removeAll(Context context) {
        MediaLibraryHelper.wipeData(context);
    }

    private static int removeMedia(Context context, String id, String filePath, boolean video) {
        long[] ids;
        try {
            ids = new long[] { Long.parseLong(id) };
        } catch (NumberFormatException e) {
            Logger.logWarningException(TAG, e);
            return 0;
        }
        int count = video ? MediaLibraryHelper.deleteVideos(context, ids)
                : MediaLibraryHelper.deleteTracks(context, ids);
        if (count > 0) {
            deleteFile(filePath);
        }
        return count;
    }

    private static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path) && !new File(path).delete()) {
            Logger.logWarning(TAG, "file not deleted: " + path);
        }
    }

    // ------------------------------------------------------------------ single items

    /** Track or video by its library id, or null. */
    public static MediaParcelable findMediaById(Context context, long id) {
        return new LocalTrackStore(context).getMediaContentById(id);
    }

    public static MediaParcelable findMedia(Context context, long id) {
        return findMediaById(context, id);
    }

    public static MediaParcelable getMedia(Context context, long id) {
        return findMediaById(context, id);
    }

    public static MediaParcelable getParcelable(Context context, long id) {
        return findMediaById(context, id);
    }

    public static MediaParcelable loadMediaParcelable(Context context, long id) {
        return findMediaById(context, id);
    }

    public static MediaParcelable findMediaParcelable(Context context, long id) {
        return findMediaById(context, id);
    }

    public static MediaParcelable getMediaInfoById(Context context, long id) {
        return findMediaById(context, id);
    }

    public static MediaParcelable getMediaByTrackId(Context context, long id) {
        return findMediaById(context, id);
    }

    public static MediaParcelable getTrackById(Context context, long id) {
        return findMediaById(context, id);
    }

    public static MediaParcelable findTrack(Context context, long id) {
        return findMediaById(context, id);
    }

    /** Track or video by its file path, or null. */
    public static MediaParcelable getMediaByPath(Context context, String path) {
        return new LocalTrackStore(context).getMediaByPath(path);
    }

    public static MediaParcelable findMediaByPath(Context context, String path) {
        return getMediaByPath(context, path);
    }

    public static MediaParcelable findMediaParcelable(Context context, String path) {
        return getMediaByPath(context, path);
    }

    public static MediaParcelable getMediaParcelable(Context context, String path) {
        return getMediaByPath(context, path);
    }

    public static MediaParcelable getMediaInfo(Context context, String path) {
        return getMediaByPath(context, path);
    }

    public static MediaParcelable toMediaParcelable(Context context, String path) {
        return getMediaByPath(context, path);
    }

    public static MediaParcelable findTrackByPath(Context context, String path, boolean orders) {
        return new LocalTrackStore(context).getTrackByPath(path, orders);
    }

    public static MediaParcelable findVideoByPath(Context context, String path) {
        return new VideoLibrary(context).getVideoByPath(path);
    }

    // ------------------------------------------------------------------ lists

    /** Every valid track of the library. */
    public static List<MediaParcelable> getAllFiles(Context context) {
        return new LocalTrackStore(context).getAllFullTracks();
    }

    /** Target flag 0: the song list, indexed. */
    public static List<MediaParcelable> getLibraryTracks(Context context) {
        return new LocalTrackStore(context).getAllTracks();
    }

    /** Target flag 1: the artist list, indexed. */
    public static List<MediaParcelable> getLibraryChakuuta(Context context) {
        return new ArtistMediaLoader(context).getAllArtists();
    }

    /** Target flag 2: the album list, indexed. */
    public static List<MediaParcelable> getLibraryVideos(Context context) {
        return new AlbumMediaLoader(context).getAllAlbums();
    }

    /** Target flag 3: the tracks of an album. */
    public static List<MediaParcelable> getArtistTracks(Context context, String albumId) {
        return new LocalTrackStore(context).getTracksByAlbumId(albumId);
    }

    /** Target flag 3: the tracks of an album by one album artist. */
    public static List<MediaParcelable> getArtistTracks(Context context, String albumId, String artist) {
        return new LocalTrackStore(context).getTracksByAlbumAndArtist(albumId, artist);
    }

    /** Target flag 4: the albums of an artist. */
    public static List<MediaParcelable> getAlbumTracks(Context context, long artistId) {
        return new AlbumMediaLoader(context).getArtistAlbums(artistId);
    }

    /** Target flag 5: the tracks of an artist. */
    public static List<MediaParcelable> getLyricistTracks(Context context, String artistId) {
        return new LocalTrackStore(context).getTracksByArtistId(artistId);
    }

    /** Target flag 5, ordered: the tracks of an artist, most played first. */
    public static List<MediaParcelable> getLyricistTracksInOrder(Context context, String artistId) {
        return new LocalTrackStore(context).getTracksByArtistPlayCount(artistId, false);
    }

    /** Target flag 6: the rating entries shown before the user playlists. */
    public static List<MediaParcelable> getSpecialPlaylists(Context context) {
        return new PlaylistRepository(context).getRatedCategories();
    }

    /** Target flag 8: the video list. */
    public static List<MediaParcelable> getPickupTracks(Context context) {
        return new VideoLibrary(context).getAllVideos();
    }

    /** Target flag 9: the ringtone (chakuuta) list. */
    public static List<MediaParcelable> getPickupVideos(Context context) {
        return new LocalTrackLoader(context).getAllTracks();
    }

    /** Target flag 11: the albums of an artist, by artist name. */
    public static List<MediaParcelable> getArtistAllAlbums(Context context, String artistName) {
        return new AlbumMediaLoader(context).getAlbumsByArtistNames(artistName);
    }

    /** Target flag 12: the tracks of an artist, by artist name. */
    public static List<MediaParcelable> getArtistAllTracks(Context context, String artistName) {
        return new LocalTrackStore(context).getTracksByArtistNames(artistName);
    }

    /** Target flag 13: the tracks that can be added to a playlist. */
    public static List<MediaParcelable> getDownloadFinishedVideos(Context context) {
        return getAllFiles(context);
    }

    public static List<MediaParcelable> getTracksByArtist(Context context, String artistId) {
        return new LocalTrackStore(context).getTracksByArtistId(artistId);
    }

    public static List<MediaParcelable> findTracksByArtist(Context context, String artistId) {
        return getTracksByArtist(context, artistId);
    }

    public static List<MediaParcelable> getTracksByAlbum(Context context, String albumId) {
        return new LocalTrackStore(context).getTracksByAlbumId(albumId);
    }

    /** Library tracks whose title or album matches the given name. */
    public static List<MediaParcelable> findOwnedMedia(Context context, String name) {
        return new LocalTrackStore(context).searchTracks(name);
    }

    // ------------------------------------------------------------------ search (flag 10)

    public static List<MediaParcelable> searchArtists(Context context, String query) {
        return new ArtistMediaLoader(context).lookupArtists(query);
    }

    public static List<MediaParcelable> searchAlbums(Context context, String query) {
        return new AlbumMediaLoader(context).searchAlbums(query);
    }

    public static List<MediaParcelable> searchTracks(Context context, String query) {
        return new LocalTrackStore(context).searchTracks(query);
    }

    public static List<MediaParcelable> searchChakuuta(Context context, String query) {
        return new LocalTrackLoader(context).searchTracks(query);
    }

    public static List<MediaParcelable> searchVideos(Context context, String query) {
        return new VideoLibrary(context).searchVideos(query);
    }

    // ------------------------------------------------------------------ playlists (flag 7)

    public static List<MediaParcelable> getPlaylistTracks(Context context, long playlistId) {
        return new PlaylistRepository(context).getPlaylistTracks(playlistId);
    }

    public static List<MediaParcelable> getQuickPlaylist(Context context) {
        return new PlaylistRepository(context).getQuickPlaylistItems();
    }

    public static List<MediaParcelable> getRecentDownloadedTracks(Context context) {
        return new PlaylistRepository(context).getLatestCpTracks();
    }

    public static List<MediaParcelable> getRecentDownloadedVideos(Context context) {
        return new PlaylistRepository(context).getLatestCpVideos();
    }

    public static List<MediaParcelable> getRecentListenTracks(Context context) {
        return new PlaylistRepository(context).getRecentlyPlayedTracks();
    }

    public static List<MediaParcelable> getWellListenTracks(Context context) {
        return new PlaylistRepository(context).getMostPlayedTracks();
    }

    public static List<MediaParcelable> getRatingTracks(Context context, int rating) {
        return new PlaylistRepository(context).getFavoriteTracks(rating);
    }

    /** The user playlists, newest first. */
    public static List<MediaParcelable> getPlaylists(Context context) {
        return new PlaylistRepository(context).getAllPlaylists();
    }

    /** The user playlists that take videos. */
    public static List<MediaParcelable> getPlaylistCandidates(Context context) {
        return playlistsOfType(context, "2");
    }

    /** The user playlists that take songs. */
    public static List<MediaParcelable> getLibraryCandidates(Context context) {
        return playlistsOfType(context, "1");
    }

    private static List<MediaParcelable> playlistsOfType(Context context, String type) {
        List<MediaParcelable> list = new ArrayList<MediaParcelable>();
        for (MediaParcelable playlist : getPlaylists(context)) {
            if (type.equals(playlist.getPlaylistType())) {
                list.add(playlist);
            }
        }
        return list;
    }

    public static MediaParcelable getPlaylistById(Context context, String playlistId) {
        return new PlaylistRepository(context).getPlaylistById(playlistId);
    }

    public static MediaParcelable getPlaylist(Context context, String playlistId) {
        return getPlaylistById(context, playlistId);
    }

    public static MediaParcelable createPlaylistWithTracks(Context context, String title, Long[] trackIds,
            int type) {
        return new PlaylistRepository(context).createPlaylistWithTracks(title, trackIds, type);
    }

    public static MediaParcelable createPlaylist(Context context, String title, Long[] trackIds, int type) {
        return createPlaylistWithTracks(context, title, trackIds, type);
    }

    public static boolean addTracksToPlaylist(Context context, long playlistId, Long[] trackIds) {
        return new PlaylistRepository(context).addTracksToPlaylist(playlistId, trackIds);
    }

    public static boolean addToQuickPlaylist(Context context, List<String> trackIds) {
        return new PlaylistRepository(context).addQuickPlaylistTracks(trackIds);
    }
}
