/*
 * Drives MediaScannerService through its binder and start command, then checks what lands in the
 * media library through MediaLibraryHelper. Each test writes small audio or video files and
 * registers their tags by path with the shadow metadata retriever. It then calls scan, which
 * binds, registers a Callback, starts the scan and pumps the main looper until onScanFinish.
 * DeviceMediaStore answers the queries made to the media authority, so the playlist import reads
 * its one playlist and maps audio ids to the written paths. Other tests cover a missing folder,
 * full scans over the app's media folder, the receiver that starts and stops scans, and
 * MediaFileScanner on single files.
 */
package jp.alvono.android.lib.recometalibrary.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.alvono.android.lib.recometalibrary.IMediaScannerCallbackLitener;
import jp.alvono.android.lib.recometalibrary.IMediaScannerService;
import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * MediaScannerService bound and started the way the app's MediaScannerManagerService does it, over
 * audio files the test writes. The native retrievers can't load on the JVM, so the tags come through
 * the platform MediaMetadataRetriever, whose Robolectric form answers what the test registers for a
 * path; the device's MediaStore is a small provider holding one playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaScannerServiceTest {

    private Context context;
    /**
     * The Music folder under the cache folder, holding the test files and an Album subfolder.
     */
    private File music;

    /** The device's MediaStore: playlist 7 "Drive" lists audio 2 then audio 1. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Maps an audio id to its file path by index, and each test that needs the playlist sets
         * it, leaving index 0 null since the ids used are 1 and 2; it is static because
         * Robolectric creates the provider instance itself.
         */
        static String[] paths = new String[3];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Answers three URI paths: the playlist list, the members of playlist 7 in the order
            // audio 2 then audio 1, and the _data of a single audio item; any other path yields
            // null.
            String path = uri.getPath();
            if (path.equals("/external/audio/playlists")) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "name", "date_added"});
                c.addRow(new Object[] {7L, "Drive", 1500L});
                return c;
            } else if (path.equals("/external/audio/playlists/7/members")) {
                MatrixCursor c = new MatrixCursor(new String[] {"audio_id"});
                c.addRow(new Object[] {2L});
                c.addRow(new Object[] {1L});
                return c;
            } else if (path.startsWith("/external/audio/media/")) {
                MatrixCursor c = new MatrixCursor(new String[] {"_data"});
                // The audio id is the last path segment, so /external/audio/media/2 returns
                // paths[2]; ids must be below the array length.
                c.addRow(new Object[] {paths[(int) ContentUris.parseId(uri)]});
                return c;
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported here: insert gives null, and delete and update change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Records what the service reports through the binder callback. */
    static class Callback extends IMediaScannerCallbackLitener.Stub {
        /**
         * Released once by onScanFinish; scan waits on it to know the worker thread is done.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * Each entry is a pair of current and max, kept in the order the reports arrive.
         */
        final List<int[]> progress = new ArrayList<>();
        boolean started;
        /**
         * Holds 99 until onScanFinish stores the reported result.
         */
        int result = 99;

        @Override
        public void onScanStart() {
            started = true;
        }

        @Override
        public void onProgressUpdate(int current, int max) {
            progress.add(new int[] {current, max});
        }

        @Override
        public void onScanFinish(int value) {
            result = value;
            finished.countDown();
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        music = new File(context.getCacheDir(), "Music");
        // mkdirs creates Music and Music/Album together, so files can be written to both.
        new File(music, "Album").mkdirs();
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
    }

    /** A mono 8 kHz 8-bit PCM WAV file of 0.1 s. */
    private File wav(String name) throws IOException {
        // The buffer is 44 header bytes plus one byte per sample, and 800 samples at 8000 a second
        // last 0.1 s.
        File file = new File(music, name);
        int samples = 800;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size of 36 + 800 counts everything after its own 8 bytes; the format chunk has
        // length 16, PCM format 1, 1 channel, 8000 samples and 8000 bytes a second, 1-byte frames
        // and 8 bits per sample, and the data chunk holds 800 bytes.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            // 8-bit samples are unsigned around 128, so a sine of amplitude 100 stays between 28
            // and 228, inside 0 to 255; the cast keeps the low 8 bits.
            b.put((byte) (128 + 100 * Math.sin(i / 4.0)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /**
     * Registers the tags the shadow retriever returns for this exact absolute path, so a file must
     * be tagged under the path the scanner will open; the duration of 100 ms matches the WAV
     * length.
     */
    private static void tag(File file, String title, String artist, String album, String track) {
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, track);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "100");
    }

    /** Binds, registers the callback, starts SCAN_START with the folder, and waits for the end. */
    private Callback scan(String folder) throws Exception {
        // setPackage makes the intent explicit to this app, and the same intent is used to build,
        // bind and start the service.
        Intent intent = new Intent(MediaScannerService.ACTION_SCANSTART).setPackage(context.getPackageName());
        ServiceController<MediaScannerService> controller =
                Robolectric.buildService(MediaScannerService.class, intent).create();
        // onBind gives the service's binder, which is wrapped here as the AIDL interface.
        IMediaScannerService service =
                IMediaScannerService.Stub.asInterface(controller.get().onBind(intent));
        Callback callback = new Callback();
        // The callback is registered before the start command, so onScanStart and every progress
        // report are caught.
        service.registerCallback(callback);
        // The folder is added only now, for the start command; a null folder means a full scan, as
        // fullScanDropsVanishedSongs uses it.
        intent.putExtra(MediaScannerService.EXTRA_FILEPATH, folder);
        controller.withIntent(intent).startCommand(0, 1);
        // Progress is posted to the main looper while the worker thread scans.
        long end = System.currentTimeMillis() + 20000;
        // Waits in 1 ms steps for at most 20 seconds, idling the main looper between waits so the
        // callbacks posted there run on this thread.
        while (!callback.finished.await(1, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A latch count of 0 proves onScanFinish arrived before the timeout, and the service must
        // no longer report itself as working.
        assertEquals(0, callback.finished.getCount());
        assertFalse(service.isWorking());
        controller.destroy();
        return callback;
    }

    /**
     * Reads one track column ordered by track_num, so for tracks tagged 1/2 and 2/2 the first song
     * comes first; selection and args filter the rows.
     */
    private List<String> trackColumn(String column, String selection, String[] args) {
        Cursor c = MediaLibraryHelper.getTrackCursor(context, new String[] {column}, selection, args, "track_num");
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    /** A folder scan puts the tagged songs in the library, imports the device playlist and reports. */
    @Test
    public void scansFolderImportsPlaylistAndReports() throws Exception {
        // 01.wav sits in Music and 02.wav in Music/Album, so the scan must walk into subfolders.
        File one = wav("01.wav");
        File two = wav("Album/02.wav");
        tag(one, "Morning", "Sakura Trio", "Seasons", "1/2");
        tag(two, "Evening", "Sakura Trio", "Seasons", "2/2");
        // A hidden file and an empty file are also written; the two expected titles show that
        // neither is added.
        wav(".hidden.wav");
        new File(music, "empty.wav").createNewFile();
        // Audio 1 is 01.wav and audio 2 is 02.wav, so the device playlist lists Evening before
        // Morning.
        DeviceMediaStore.paths = new String[] {null, one.getAbsolutePath(), two.getAbsolutePath()};

        Callback callback = scan(music.getAbsolutePath());

        assertTrue(callback.started);
        assertEquals(MediaScanner.MediaScannerEventListener.SUCCESS, callback.result);
        assertFalse(callback.progress.isEmpty());
        assertEquals(1, callback.progress.get(0)[1]);
        assertEquals(List.of("Morning", "Evening"), trackColumn("title", null, null));
        assertEquals(List.of("Seasons", "Seasons"), trackColumn("album", null, null));
        assertEquals(List.of("Sakura Trio", "Sakura Trio"), trackColumn("artist", null, null));
        // Only the song tagged 2/2 matches track_num=2, so the number before the slash is stored,
        // and its path is the one in the Album subfolder.
        assertEquals(List.of(two.getAbsolutePath()), trackColumn("_data", "track_num=2", null));

        Cursor playlists = MediaLibraryHelper.getAllPlaylistCursor(context, null, 1);
        assertTrue(playlists.moveToFirst());
        assertEquals("Drive", playlists.getString(playlists.getColumnIndexOrThrow("title")));
        long playlistId = playlists.getLong(playlists.getColumnIndexOrThrow("_id"));
        playlists.close();
        Cursor members = MediaLibraryHelper.getPlaylistTrackCursor(context, null, playlistId);
        List<String> titles = new ArrayList<>();
        while (members.moveToNext()) {
            titles.add(members.getString(members.getColumnIndexOrThrow("title")));
        }
        members.close();
        // The imported members keep the device order, audio 2 then audio 1, read back as Evening
        // then Morning.
        assertEquals(List.of("Evening", "Morning"), titles);

        // A second scan finds the playlist already imported and the songs already stored.
        scan(music.getAbsolutePath());
        // The counts are unchanged: one playlist and two tracks.
        assertEquals(1, MediaLibraryHelper.getAllPlaylistCursor(context, null, 1).getCount());
        assertEquals(2, trackColumn("title", null, null).size());
    }

    /** A folder that doesn't exist ends the scan as failed, with nothing added. */
    @Test
    public void missingFolderEndsScanAsFailed() throws Exception {
        Callback callback = scan(new File(music, "nothing-here").getAbsolutePath());
        assertEquals(MediaScanner.MediaScannerEventListener.FAILED, callback.result);
        assertEquals(0, trackColumn("title", null, null).size());
    }

    /** A full scan (no folder) reads the app's own media folder and drops songs no longer found. */
    @Test
    public void fullScanDropsVanishedSongs() throws Exception {
        // The first scan is a folder scan of Music, which adds Gone; its file is then deleted, so
        // the full scan must notice it.
        File gone = wav("gone.wav");
        tag(gone, "Gone", "Kaze", "Weather", "1");
        scan(music.getAbsolutePath());
        assertTrue(gone.delete());
        // getDir("media") gives the app's own media folder that a full scan reads; kept.m4a holds
        // only a few bytes, and its tags come from tag() below.
        File kept = new File(context.getDir("media", Context.MODE_PRIVATE), "kept.m4a");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        }
        tag(kept, "Kept", "Kaze", "Weather", "2");

        assertEquals(MediaScanner.MediaScannerEventListener.SUCCESS, scan(null).result);

        // Gone is missing both from the valid rows and from all rows, so the full scan removes it
        // rather than only setting invalid_flag.
        assertEquals(List.of("Kept"), trackColumn("title", "invalid_flag=0", null));
        assertEquals(List.of("Kept"), trackColumn("title", null, null));
    }

    /** A second full scan keeps an unchanged video whose length can't be read (a bitrate of 0) valid. */
    @Test
    public void secondFullScanKeepsAnUnchangedVideoValid() throws Exception {
        // The video goes in the app's media folder so both full scans reach it; it has a MIME type
        // and a title but no duration.
        File video = new File(context.getDir("media", Context.MODE_PRIVATE), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
        }
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Clip");

        // Scanning twice makes the second scan meet a stored video that has not changed.
        scan(null);
        scan(null);

        Cursor videos = MediaLibraryHelper.getVideoCursor(context, new String[] {"title", "invalid_flag"}, null, null, null);
        // There is still one video row, titled Clip, with invalid_flag 0.
        assertEquals(1, videos.getCount());
        assertTrue(videos.moveToFirst());
        assertEquals("Clip", videos.getString(0));
        assertEquals(0, videos.getInt(1));
        videos.close();
    }

    /** MediaLibraryReceiver starts a scan of the folder it is given (EXTRA_SCAN_DIR first) and stops it on eject. */
    @Test
    public void receiverStartsAndStopsTheScan() {
        // Both folder extras are set, so the expected /music/a shows that EXTRA_SCAN_DIR wins over
        // EXTRA_SCAN_PATH.
        context.sendBroadcast(new Intent(MediaLibraryReceiver.ACTION_MEDIASCANNER_START)
                .setPackage(context.getPackageName())
                .putExtra(MediaLibraryReceiver.EXTRA_SCAN_DIR, "/music/a")
                .putExtra(MediaLibraryReceiver.EXTRA_SCAN_PATH, "/music/b"));
        // Idling the main looper delivers the broadcast to the receiver, which then asks to start
        // the service.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric keeps only the actions of a manifest filter, so the eject (a file: URI) is handed over directly.
        new MediaLibraryReceiver().onReceive(context,
                new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/sdcard1")));

        // Started services come back in order: first the scan start with the folder as
        // EXTRA_FILEPATH, then the scan finish for the eject, addressed to this package.
        Intent start = shadowOf((Application) context).getNextStartedService();
        assertEquals(MediaScannerService.class.getName(), start.getComponent().getClassName());
        assertEquals(MediaScannerService.ACTION_SCANSTART, start.getAction());
        assertEquals("/music/a", start.getStringExtra(MediaScannerService.EXTRA_FILEPATH));
        Intent stop = shadowOf((Application) context).getNextStartedService();
        assertEquals(MediaScannerService.ACTION_SCANFINISH, stop.getAction());
        assertEquals(context.getPackageName(), stop.getPackage());
    }

    /**
     * Tags come through the retriever chain; an untagged song is named after its file; a
     * video gets a thumbnail from a captured frame.
     */
    @Test
    public void readsTagsNamesUntaggedFilesAndCapturesVideoFrames() throws Exception {
        File tagged = wav("tagged.wav");
        tag(tagged, "Rain", "Kaze", "Weather", "3");
        // plain song.wav gets no tags, so its title must come from the file name without the
        // extension.
        File plain = wav("plain song.wav");
        File video = new File(music, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
        }
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Clip");
        // The frame registered for time 1 is what the scanner can capture for the thumbnail.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1,
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        // Each file is scanned directly with MediaFileScanner, with no service or callback
        // involved.
        MediaFileScanner.scanMediaFile(context, tagged);
        MediaFileScanner.scanMediaFile(context, plain);
        MediaFileScanner.scanMediaFile(context, video);

        assertEquals(List.of("Kaze"), trackColumn("artist", "title=?", new String[] {"Rain"}));
        // The track number tag 3 is stored as 3.
        assertEquals(List.of("3"), trackColumn("track_num", "title=?", new String[] {"Rain"}));
        // The untagged song is found by the title plain song and carries
        // MediaLibrary.UNKNOWN_ARTIST.
        assertEquals(List.of(MediaLibrary.UNKNOWN_ARTIST),
                trackColumn("artist", "title=?", new String[] {"plain song"}));
        Cursor videos = MediaLibraryHelper.getVideoCursor(context, new String[] {"title", "thumbnail"}, null, null, null);
        assertTrue(videos.moveToFirst());
        assertEquals("Clip", videos.getString(0));
        // The thumbnail column holds a file path, and a non-empty file there shows the captured
        // frame was saved.
        File thumbnail = new File(videos.getString(1));
        videos.close();
        assertTrue(thumbnail.length() > 0);
    }
}
