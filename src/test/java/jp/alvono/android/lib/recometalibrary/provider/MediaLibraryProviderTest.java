/*
 * Tests the media library provider on Robolectric by inserting tracks through the content resolver
 * and checking what MediaLibraryHelper reads back. Each test starts from insertTrack, which writes
 * a real file of the given size into the app's files folder and inserts a row pointing at it, so
 * deletes that remove the file can be checked. The tests cover adding, reading, changing and
 * deleting songs, albums, artists, genres and playlists. They also cover merging duplicate songs,
 * a schema upgrade from version 3, and the sort keys used for ordering and section indexes.
 */
package jp.alvono.android.lib.recometalibrary.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The library provider (registered by the manifest as the app's RecoPlusLibraryProvider) through
 * MediaLibraryHelper and the MediaLibrary URIs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaLibraryProviderTest {

    private Context context;

    @Before
    public void setUp() {
        // The Robolectric application supplies the files folder, database and content resolver,
        // each new for every test.
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a file of size zero bytes named after the title, inserts a normal, valid audio row
     * whose _data points at it, and returns the id parsed from the URI the insert gives back; for
     * "Yesterday" the file is Yesterday.mp3.
     */
    private long insertTrack(String title, String artist, String album, String genre, long size)
            throws Exception {
        File file = new File(context.getFilesDir(), title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The cast to int limits size to the int range; the tests pass 100 or 300.
            out.write(new byte[(int) size]);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_size", size);
        values.put("duration", 1000);
        values.put("title", title);
        values.put("artist", artist);
        values.put("album_artist", artist);
        values.put("album", album);
        values.put("genre", genre);
        values.put("mime_type", "audio/mpeg");
        values.put("file_type", MediaLibrary.FileType.FLAG_FILETYPE_NORMAL);
        values.put("invalid_flag", 0);
        Uri uri = context.getContentResolver().insert(MediaLibrary.Audio.Track.CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    /**
     * Collects one named column as strings from every row and then closes the cursor, so the
     * caller must pass a cursor that has not been moved yet and must not use it afterwards.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return result;
    }

    /** Songs, albums, artists, genres and playlists are added, read, changed and removed. */
    @Test
    public void libraryCrud() throws Exception {
        // Two Beatles songs share the album Help! and the genre Rock, while Imagine is alone in
        // its artist, album and genre, which the end of this test relies on.
        long one = insertTrack("Yesterday", "The Beatles", "Help!", "Rock", 100);
        long two = insertTrack("Help", "The Beatles", "Help!", "Rock", 100);
        long three = insertTrack("Imagine", "John Lennon", "Imagine", "Pop", 100);

        // Three tracks give two albums, two artists and two genres, because rows with the same
        // album, artist or genre name are counted once.
        assertEquals(3, MediaLibraryHelper.getAllTrackCursor(context, null).getCount());
        List<String> albums = column(MediaLibraryHelper.getAllAlbumCursor(context, null), "album");
        assertEquals(2, albums.size());
        assertTrue(albums.contains("Help!"));
        Cursor artists = MediaLibraryHelper.getAllArtistCursor(context, null);
        List<String> artistNames = new ArrayList<>();
        // The Beatles' _id is found while walking the artist cursor, because it is needed later to
        // set the artist art.
        long beatlesId = -1;
        while (artists.moveToNext()) {
            String name = artists.getString(artists.getColumnIndexOrThrow("artist"));
            artistNames.add(name);
            if (name.equals("The Beatles")) {
                beatlesId = artists.getLong(artists.getColumnIndexOrThrow("_id"));
                assertEquals(2, artists.getInt(artists.getColumnIndexOrThrow("number_of_tracks")));
            }
        }
        artists.close();
        assertEquals(2, artistNames.size());
        assertEquals(2, column(MediaLibraryHelper.getGenreCursor(context, null), "genre_name").size());
        assertEquals(2, MediaLibraryHelper.getGenreTracks(context, null, "Rock").getCount());

        // Changes: rating, play count, the artist's art.
        assertTrue(MediaLibraryHelper.updateRating(context, one, 7));
        assertTrue(MediaLibraryHelper.updatePlayCountAndLastPlayedDate(context, one));
        assertTrue(MediaLibraryHelper.updateRcArtistArt(context, beatlesId, "/art/beatles.png"));
        Cursor track = MediaLibraryHelper.getTrackCursor(context, new String[] {"favorite", "play_count"},
                "_id=?", new String[] {String.valueOf(one)}, null);
        assertTrue(track.moveToFirst());
        // The rating of 7 passed above is expected back as 5 in the favorite column, and one play
        // count update reads back as 1.
        assertEquals(5, track.getInt(0));
        assertEquals(1, track.getInt(1));
        track.close();
        // The art path is read back by the artist's name rather than by the id it was set with.
        assertEquals("/art/beatles.png", column(MediaLibraryHelper.getArtistCursor(context,
                new String[] {"artist_art"}, "artist=?", new String[] {"The Beatles"}), "artist_art").get(0));

        // Playlists: create with members, rename, reorder, remove a member, delete.
        Uri playlist = MediaLibraryHelper.insertPlaylist(context, "Mix", new long[] {one, two, three});
        // The playlist id is the last segment of the returned URI; the members start in the order
        // given: Yesterday, Help, Imagine.
        long playlistId = ContentUris.parseId(playlist);
        assertTrue(MediaLibraryHelper.updatePlaylistName(context, playlistId, "Best"));
        assertEquals("Best", column(MediaLibraryHelper.getAllPlaylistCursor(context, null, 1), "title").get(0));
        // Moving position 3 to position 1 puts Imagine first, so these positions count from 1, as
        // the expected order below shows.
        MediaLibraryHelper.movePlaylistMember(context, playlistId, 3, 1);
        Cursor members = MediaLibraryHelper.getPlaylistTrackCursor(context, null, playlistId);
        List<String> titles = new ArrayList<>();
        // The _id of the first member row after the move is the one removed below, which is
        // Imagine's row.
        long firstMember = -1;
        while (members.moveToNext()) {
            titles.add(members.getString(members.getColumnIndexOrThrow("title")));
            if (firstMember < 0) {
                firstMember = members.getLong(members.getColumnIndexOrThrow("_id"));
            }
        }
        members.close();
        assertEquals(List.of("Imagine", "Yesterday", "Help"), titles);
        MediaLibraryHelper.deletePlaylistTrack(context, playlistId, new long[] {firstMember});
        assertEquals(List.of("Yesterday", "Help"),
                column(MediaLibraryHelper.getPlaylistTrackCursor(context, null, playlistId), "title"));
        assertTrue(MediaLibraryHelper.deletePlaylist(context, playlistId));
        // With the only playlist deleted, the playlist cursor is empty.
        assertEquals(0, MediaLibraryHelper.getAllPlaylistCursor(context, null, 1).getCount());

        // Deleting Lennon's only track with its file removes him, his album and his genre.
        File imagine = new File(context.getFilesDir(), "Imagine.mp3");
        // Passing true also deletes the file on disk, and the call returns 1 for the one track.
        assertEquals(1, MediaLibraryHelper.deleteTracks(context, new long[] {three}, true));
        assertFalse(imagine.exists());
        // Imagine was the last track of John Lennon, of the album Imagine and of the genre Pop, so
        // each of those rows goes too, leaving one of each.
        assertEquals(List.of("The Beatles"), column(MediaLibraryHelper.getAllArtistCursor(context, null), "artist"));
        assertEquals(List.of("Help!"), column(MediaLibraryHelper.getAllAlbumCursor(context, null), "album"));
        assertEquals(List.of("Rock"), column(MediaLibraryHelper.getGenreCursor(context, null), "genre_name"));
    }

    /** The same song (title, album, artists) is stored once; a bigger file with the same tags replaces it. */
    @Test
    public void sameSongIsStoredOnce() throws Exception {
        // A second insert with the same title, album, artists and genre but a 300-byte file
        // returns the first row's id instead of a new one.
        long first = insertTrack("Yesterday", "The Beatles", "Help!", "Rock", 100);
        long again = insertTrack("Yesterday", "The Beatles", "Help!", "Rock", 300);
        assertEquals(first, again);
        // Only one row remains, and it carries the bigger file's size of 300.
        Cursor cursor = MediaLibraryHelper.getAllTrackCursor(context, new String[] {"_size"});
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(300, cursor.getLong(0));
        cursor.close();
    }

    /** A library at version 3 with an album whose songs differ in bit depth is upgraded, its album kept. */
    @Test
    public void upgradeFromVersion3KeepsAnAlbumWithTwoBitDepths() throws Exception {
        // Two songs of one album are inserted through the current schema, then the database file
        // is edited directly to look like an older library.
        long one = insertTrack("Yesterday", "The Beatles", "Help!", "Rock", 100);
        insertTrack("Help", "The Beatles", "Help!", "Rock", 100);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("obbligato.db").getPath(), null, 0);
        // Giving one of the two songs 24 for bits_per makes the album's songs differ in bit depth.
        db.execSQL("UPDATE media_contents SET bits_per = '24' WHERE _id = " + one);
        // Lowering the stored version to 3 makes the next open see an older library.
        db.setVersion(3);
        db.close();

        // Creating and closing MediaDataBase is enough for the test to find version 4 when it
        // reopens the file.
        new MediaDataBase(context).close();
        db = SQLiteDatabase.openDatabase(context.getDatabasePath("obbligato.db").getPath(), null, 0);
        assertEquals(4, db.getVersion());
        // The albums table still holds one row, Help!, rather than losing or splitting the album.
        assertEquals(List.of("Help!"), column(db.rawQuery("SELECT album FROM albums", null), "album"));
        db.close();
    }

    /** Sort keys: half-width katakana and full-width letters sort and index like their usual forms, kana first. */
    @Test
    public void sortKeysUnifyWidthsAndGroupKanaFirst() {
        // Half-width ｶﾞｯﾂ and full-width ガッツ get the same key, and the section index is 1 followed
        // by か, while The Beatles indexes as 2B, so the leading The is skipped and kana sections
        // sort before Latin ones.
        assertEquals(MediaLibrary.keyFor("ガッツ"), MediaLibrary.keyFor("ｶﾞｯﾂ"));
        assertEquals("1か", MediaLibrary.sectionIndexFor("ｶﾞｯﾂ"));
        // Full-width letters, digits and the ideographic space match their plain forms, and upper
        // case ＡＢＣ matches lower case abc.
        assertEquals(MediaLibrary.keyFor("abc 1"), MediaLibrary.keyFor("ＡＢＣ　１"));
        assertEquals("2B", MediaLibrary.sectionIndexFor("The Beatles"));
        // The voiced mark still counts, so ガッツ and カッツ differ, and a kana key compares below a
        // Latin one.
        assertNotEquals(MediaLibrary.keyFor("ガッツ"), MediaLibrary.keyFor("カッツ"));
        assertTrue(MediaLibrary.keyFor("ガッツ").compareTo(MediaLibrary.keyFor("Beatles")) < 0);
    }
}
