package jp.alvono.android.store.trial;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.fragment.RecommendPlayerFragment;
import jp.alvono.android.store.fragment.StoreAlbumFragment;
import jp.alvono.android.store.fragment.TrialPlayerFragment;
import jp.alvono.android.store.fragment.TrialVideoFragment;
import jp.alvono.android.store.media.TrialParcelable;

/**
 * Launcher of the Music Player.
 * <p/>
 * Use this class to start the Trial Music Player.<br>
 * This class ensures one player is hosted at a time, more than one call
 * to one of it's launch functions will be ignored if the player was not
 * stopped by call of it's {@link PlayerLauncher#release()}.
 */
public class PlayerLauncher {

    /**
     * Shared by every launch method: true means no player is held. It starts true, so the first
     * launch after the class loads goes through. Only acquire() and release() change it.
     */
    private static boolean ready = true;

    /**
     * Starts the recommend player
     * <p/>
     * Do nothing if the player is already started.
     * 
     * @param fm
     *            The {@link FragmentManager} to start the player.
     * @param recommendId
     *            The trackId of music you want to play.
     * @param recommendTitle
     *            The title of music you want to play.
     * @param recommendArtist
     *            The artist name of music you want to play.
     * @param recommendArtistId
     *            The id of artist of music you want to play.
     * @param recommendRcArtistId
     *            The alvono id of artist of music you want to play.
     */
    public static void showRecommendPlayer(FragmentManager fm, String recommendId, String recommendTitle,
            String recommendArtist, String recommendArtistId, String recommendRcArtistId) {
        // If a player is already held and release() has not been called, this call does nothing.
        // The arguments are dropped, not queued.
        if (acquire()) {
            RecommendPlayerFragment player = new RecommendPlayerFragment();
            Bundle args = new Bundle();
            args.putString("key_extras_trial_listtitle", recommendTitle);
            // The recommend player passes parental_type 1; every other launcher here passes 0.
            args.putInt("parental_type", 1);
            args.putString("key_extras_recommend_track_id", recommendId);
            args.putString("key_extras_recommend_music", recommendTitle);
            args.putString("key_extras_recommend_artist", recommendArtist);
            args.putString("key_extras_recommend_artist_id", recommendArtistId);
            args.putString("key_extras_recommend_rcartist_id", recommendRcArtistId);
            player.setArguments(args);
            player.show(fm, RecommendPlayerFragment.TAG);
        }
    }

    /**
     * Starts the audio player with an album from its first position
     * 
     * @param fm
     *            The {@link FragmentManager} to start the player.
     * @param albumId
     *            The ID of album you want to playback music list
     */
    public static void showTrialAlbumPlayer(FragmentManager fm, String albumId) {
        // Same as showTrialAlbumPlayerAt with position 0.
        showTrialAlbumPlayerAt(fm, albumId, 0);
    }

    /**
     * Starts the album player at the given index. pos is passed through unchecked.
     */
    public static void showTrialAlbumPlayerAt(FragmentManager fm, String albumId, int pos) {
        if (acquire()) {
            TrialPlayerFragment player = new TrialPlayerFragment();
            Bundle args = new Bundle();
            args.putInt("parental_type", 0);
            args.putString("key_extras_trial_albumid", albumId);
            args.putInt("key_extras_trial_position", pos);
            args.putInt("key_extras_trial_album", 20);
            player.setArguments(args);
            player.show(fm, TrialPlayerFragment.TAG);
        }
    }

    /**
     * Starts the audio player with an album
     * 
     * @param fm
     *            The {@link FragmentManager} to start the player.
     * @param albumId
     *            The ID of album you want to playback corresponding tracks
     * @param trackId
     *            The trackId of music you want to playback
     */

    public static void showTrialTrackPlayer(FragmentManager fm, String albumId, String trackId) {
        // Puts the track id and no position key, unlike showTrialAlbumPlayerAt.
        if (acquire()) {
            TrialPlayerFragment player = new TrialPlayerFragment();
            Bundle args = new Bundle();
            args.putInt("parental_type", 0);
            args.putString("key_extras_trial_albumid", albumId);
            args.putString("key_extras_trial_trackid", trackId);
            args.putInt("key_extras_trial_album", 20);
            player.setArguments(args);
            player.show(fm, TrialPlayerFragment.TAG);
        }
    }

    /**
     * Starts the audio player with a album
     * 
     * @param fm
     *            The {@link FragmentManager} to start the player.
     * @param albumId
     *            The ID of album you want to playback
     * @param trackId
     *            The ID of track to start; the first position is used when empty
     * @param player_mode
     *            compared with the tag of {@link StoreAlbumFragment} to choose the album mode
     */
    public static void showTrialAlbumPlayerForTrack(FragmentManager fm, String albumId, String trackId,
            String player_mode) {
        if (acquire()) {
            TrialPlayerFragment player = new TrialPlayerFragment();
            Bundle args = new Bundle();
            // player_mode must not be null, since equals is called on it. Only an exact match with
            // StoreAlbumFragment.logTag selects 23; anything else gets 20.
            if (player_mode.equals(StoreAlbumFragment.logTag)) {
                args.putInt("key_extras_trial_album", 23);
            } else {
                args.putInt("key_extras_trial_album", 20);
            }
            args.putInt("parental_type", 0);
            args.putString("key_extras_trial_albumid", albumId);
            // A null or empty trackId starts at position 0. Otherwise only the track id is put and
            // no position key is set.
            if(TextUtils.isEmpty(trackId) || trackId == null) {
                args.putInt("key_extras_trial_position", 0);
            } else {
                args.putString("key_extras_trial_trackid", trackId);
            }
            player.setArguments(args);
            player.show(fm, TrialPlayerFragment.TAG);
        }
    }
    
    /**
     * Starts the audio player with a single item
     * <p/>
     * Do nothing if the player is already started.
     * 
     * @param fm
     *            The {@link FragmentManager} to start the player.
     * @param listTitle
     *            The title of List
     * @param data
     *            The trial item which contains music information to playback.
     */
    public static void showTrialPlayerForItem(FragmentManager fm, String listTitle, TrialParcelable data) {
        // Wraps the single item in a one-element list and starts at index 0.
        ArrayList<TrialParcelable> trialList = new ArrayList<TrialParcelable>();
        trialList.add(data);
        showTrialPlayerList(fm, listTitle, trialList, 0);
    }

    /**
     * Starts the audio player with list of fields and a start position
     * <p/>
     * Do nothing if the player is already started.
     * 
     * @param fm
     *            The {@link FragmentManager} to start the player.
     * @param listTitle
     *            The title of List
     * @param trialList
     *            The list of track informations to show in player
     * @param pos
     *            The position in the list to start
     */
    public static void showTrialPlayerList(FragmentManager fm, String listTitle, ArrayList<TrialParcelable> trialList,
            int pos) {
        if (acquire()) {
            TrialPlayerFragment player = new TrialPlayerFragment();
            Bundle args = new Bundle();
            args.putInt("parental_type", 0);
            args.putString("key_extras_trial_listtitle", listTitle);
            args.putParcelableArrayList("key_extras_trial_datalist", trialList);
            args.putInt("key_extras_trial_position", pos);
            player.setArguments(args);
            player.show(fm, TrialPlayerFragment.TAG);
        }
    }

    /**
     * Starts the video player with a single item
     * <p/>
     * Do nothing if the player is already started.
     * 
     * @param fm
     *            The {@link FragmentManager} to start the player.
     * @param listTitle
     *            The title of List
     * @param data
     *            The trial item which contains music information to playback.
     */
    public static void showTrialVideoForItem(FragmentManager fm, String listTitle, TrialParcelable data) {
        // Same wrapping as showTrialPlayerForItem, but for the video player.
        ArrayList<TrialParcelable> trialList = new ArrayList<TrialParcelable>();
        trialList.add(data);
        showTrialVideoList(fm, listTitle, trialList, 0);
    }

    /**
     * Starts the video player with list of fields and a start position
     * <p/>
     * Do nothing if the player is already started.
     * 
     * @param fm
     *            The {@link FragmentManager} to start the player.
     * @param listTitle
     *            The title of List
     * @param trialList
     *            The list of track informations to show in player
     * @param pos
     *            The position in the list to start
     */
    public static void showTrialVideoList(FragmentManager fm, String listTitle, ArrayList<TrialParcelable> trialList,
            int pos) {
        if (acquire()) {
            TrialVideoFragment player = new TrialVideoFragment();
            Bundle args = new Bundle();
            args.putInt("parental_type", 0);
            args.putString("key_extras_trial_listtitle", listTitle);
            args.putParcelableArrayList("key_extras_trial_datalist", trialList);
            args.putInt("key_extras_trial_position", pos);
            player.setArguments(args);
            player.show(fm, TrialVideoFragment.TAG);
        }
    }

    public static TrialParcelable musicToTrial(Music2 music) {
        return musicToTrialHires(music, false);
    }

    /**
     * Returns null for a null music. Otherwise music.artist.name, music.link and music.title are
     * dereferenced unchecked, so each must be non-null.
     */
    public static TrialParcelable musicToTrialHires(Music2 music, boolean isHiresSingle) {
        TrialParcelable dest = null;
        if (music != null) {
            dest = new TrialParcelable();
            dest.setArtist(music.artist.name.get("ja"));
            dest.setMusicId(music.id);
            dest.setPhotoLink(music.link.get("photo"));
            // Only the first comment becomes the tie-up. A null or empty comment list leaves the
            // tie-up unset.
            if (music.comment != null
                    && music.comment.size() > 0)
                dest.setTieup(music.comment.get(0));
            dest.setTitle(music.title.get("ja"));
            dest.setHiresSingle(isHiresSingle);
        }
        return dest;
    }

    /**
     * Same as musicToTrialHires, but the caller's artistName replaces music.artist, and the hi-res
     * flag is never set.
     */
    public static TrialParcelable musicToTrialWithArtist(Music2 music, String artistName) {
        TrialParcelable dest = null;
        if (music != null) {
            dest = new TrialParcelable();
            dest.setArtist(artistName);
            dest.setMusicId(music.id);
            dest.setPhotoLink(music.link.get("photo"));
            if (music.comment != null
                    && music.comment.size() > 0)
                dest.setTieup(music.comment.get(0));
            dest.setTitle(music.title.get("ja"));
        }
        return dest;
    }

    /**
     * Returns null for a null track. Here music is only a fallback and may be null; track.link
     * must be non-null.
     */
    public static TrialParcelable trackToTrial(Track2 track, Music2 music) {
        TrialParcelable dest = null;
        if (track != null) {
            dest = new TrialParcelable();
            String artistName = track.artistName;
            String photoLink = track.link.get("photo");
            // The artist name is taken from the first source that has a name: track.artist, then
            // track.music.artist, then music.artist. track.artistName is kept only when all three
            // are missing.
            if (track.artist != null
                    && track.artist.name != null)
                artistName = track.artist.name.get("ja");
            else if (track.music != null
                    && track.music.artist != null
                    && track.music.artist.name != null)
                artistName = track.music.artist.name.get("ja");
            else if (music != null
                    && music.artist != null
                    && music.artist.name != null)
                artistName = music.artist.name.get("ja");
            dest.setArtist(artistName);
            // The music id comes from track.music if present, else from music. With neither, it is
            // left unset.
            if (track.music != null)
                dest.setMusicId(track.music.id);
            else if (music != null)
                dest.setMusicId(music.id);
            dest.setTrackId(track.id);
            dest.setPhotoLink(photoLink);
            // The tie-up follows the same preference: track.music's first comment, else music's
            // first comment.
            if (track.music != null
                    && track.music.comment != null
                    && track.music.comment.size() > 0)
                dest.setTieup(track.music.comment.get(0));
            else if (music != null
                    && music.comment != null
                    && music.comment.size() > 0)
                dest.setTieup(music.comment.get(0));
            // The title stays unset when the track has no title map.
            if (track.title != null)
                dest.setTitle(track.title.get("ja"));
        }
        return dest;
    }

    /**
     * Copies each argument as given, with no null or empty checks.
     */
    public static TrialParcelable createTrial(String musicId, String trackId,
            String title, String artist, String photoUrl, String tieup, boolean hires) {

        TrialParcelable trial = new TrialParcelable();
        trial.setMusicId(musicId);
        trial.setTrackId(trackId);
        trial.setTitle(title);
        trial.setArtist(artist);
        trial.setPhotoLink(photoUrl);
        trial.setTieup(tieup);
        trial.setHiresSingle(hires);

        return trial;
    }

    /**
     * Same as createTrial with the hi-res flag false.
     */
    public static TrialParcelable createTrialDefault(String musicId, String trackId,
            String title, String artist, String photoUrl, String tieup) {
        return createTrial(musicId, trackId, title, artist, photoUrl, tieup, false);
    }

    /**
     * Aquires the player or prevents from starting a new one.
     * <p/>
     * After the call to the method a player may be started. No further player
     * is started until {@link PlayerLauncher#release} is called.
     * 
     * @return
     *         <code>true</code> if a player may be started;
     *         <code>false</code> if a player is already prepared to start
     */
    private static synchronized boolean acquire() {
        // The test and the set happen under the class lock. Without that, two launches on
        // different threads could both see true and both show a player.
        if (ready) {
            ready = false;
            return true;
        }
        return false;
    }

    /**
     * Release a acquired player making it able for start
     * <p/>
     * To pair this is the call to the {@link PlayerLauncher#acquire} function.
     */
    public static synchronized void release() {
        // Must be called when the player shown goes away; until then every launch method is a
        // no-op. Calling it with no player held just leaves ready true.
        ready = true;
    }
}
