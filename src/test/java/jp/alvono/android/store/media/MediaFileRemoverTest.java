/*
 * Tests MediaFileRemover against the MediaLibrary track provider. addTrack writes a 16-byte file,
 * inserts a track row that points to it, and returns a File whose path ends in "#" plus the row
 * id; id() and path() split those two back apart. The tests then remove tracks one at a time or
 * several at once and check both the rows and the files.
 */
package jp.alvono.android.store.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;

import java.io.File;
import java.io.FileOutputStream;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Deleting library items removes their rows and their files, and nothing else. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaFileRemoverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private File addTrack(String title) throws Exception {
        File file = new File(context.getFilesDir(), title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        // The row marks the file as a normal, valid track.
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", title);
        values.put("artist", "Artist");
        values.put("album_artist", "Artist");
        values.put("album", "Album");
        values.put("mime_type", "audio/mpeg");
        values.put("file_type", MediaLibrary.FileType.FLAG_FILETYPE_NORMAL);
        values.put("invalid_flag", 0);
        long id = ContentUris.parseId(context.getContentResolver().insert(MediaLibrary.Audio.Track.CONTENT_URI, values));
        // Checks that the new row can be found by its path before any test relies on it.
        assertNotNull(MediaFileRemover.getMediaByPath(context, file.getAbsolutePath()));
        // For example ".../kept.mp3#1": id() reads "1" from the name, and path() gives back
        // ".../kept.mp3".
        return new File(file.getAbsolutePath() + "#" + id);
    }

    private static String id(File track) {
        return track.getName().substring(track.getName().indexOf('#') + 1);
    }

    private static String path(File track) {
        return track.getPath().substring(0, track.getPath().indexOf('#'));
    }

    @Test
    public void removingATrackDeletesItsRowAndFileButAnUnknownIdKeepsTheFile() throws Exception {
        File kept = addTrack("kept");
        File removed = addTrack("removed");

        // An unknown id 999 and the non-numeric "x" both return 0 and leave the file in place,
        // even though the path belongs to a real track.
        assertEquals(0, MediaFileRemover.removeTrack(context, "999", path(kept)));
        assertEquals(0, MediaFileRemover.removeTrack(context, "x", path(kept)));
        assertTrue(new File(path(kept)).exists());

        // A matching id returns 1 and removes both the file and the row, while the other track
        // keeps its row.
        assertEquals(1, MediaFileRemover.removeTrack(context, id(removed), path(removed)));
        assertFalse(new File(path(removed)).exists());
        assertNull(MediaFileRemover.getMediaByPath(context, path(removed)));
        assertNotNull(MediaFileRemover.getMediaByPath(context, path(kept)));
    }

    @Test
    public void deletingSeveralTracksDeletesEveryFile() throws Exception {
        File a = addTrack("a");
        File b = addTrack("b");
        // Ids and paths are parallel arrays in the same order; both tracks are deleted, so 2 is
        // returned.
        assertEquals(2, MediaFileRemover.deleteTracks(context, new Long[] { Long.valueOf(id(a)), Long.valueOf(id(b)) },
                new String[] { path(a), path(b) }));
        assertFalse(new File(path(a)).exists());
        assertFalse(new File(path(b)).exists());
        // No files are left, because these two tracks were the only ones this test added.
        assertEquals(0, MediaFileRemover.getAllFiles(context).size());
    }
}
