/*
 * Drives the app's library screens end to end under Robolectric, using real media files written to
 * the emulated external storage. A nested provider answers media-store queries by listing those
 * files, so the app's scanner reads their tags from ShadowMediaMetadataRetriever. setUp routes the
 * app's bindService calls to real service instances. Robolectric only records startService calls,
 * so settle() repeatedly hands them to the matching ServiceControllers while idling the main
 * looper; most interactions are followed by settle() or awaitScan() so their effects show. Most
 * tests write the sample songs, then start the app as a new user so the first scan fills the
 * library before any screen opens.
 */
package jp.alvono.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;
import jp.alvono.android.store.fragment.AlbumListFragment;
import jp.alvono.android.store.fragment.AlbumTrackListFragment;
import jp.alvono.android.store.fragment.ArtistAlbumListFragment;
import jp.alvono.android.store.fragment.ArtistListFragment;
import jp.alvono.android.store.fragment.LibraryFragment;
import jp.alvono.android.store.fragment.PlaylistEditFragment;
import jp.alvono.android.store.fragment.PlaylistFragment;
import jp.alvono.android.store.fragment.PlaylistTrackFragment;
import jp.alvono.android.store.fragment.TrackListFragment;
import jp.alvono.android.store.fragment.VideoListFragment;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.MediaScannerReceiver;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.service.MediaScannerManagerService;
import standin.store.StoreServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The local library as a new user meets it: songs and videos put on the device's storage, the app
 * started from the launcher (terms agreed), then the library screens opened as the drawer opens
 * them, with the stand-in store server running.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {

    /** The device's media index, as the platform scanner keeps it: the media files on the storage. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * The storage root searched on each query. It is set in setUp before the provider is
         * registered, and it is static because Robolectric creates the provider instance itself.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            // Lists the files; a look-up of one file's row finds none, so tags are read from the file.
            if ((path.endsWith("/audio/media") || path.endsWith("/video/media"))
                    && (selection == null || selection.equals("is_music=1"))) {
                // Audio listing URIs get .wav files and video listing URIs get .mp4 files. For
                // example, .../audio/media with selection is_music=1 lists every WAV anywhere
                // under root.
                String ext = path.endsWith("/audio/media") ? ".wav" : ".mp4";
                MatrixCursor c = new MatrixCursor(new String[] {"_data"});
                for (File f : files(root, ext)) {
                    c.addRow(new Object[] {f.getAbsolutePath()});
                }
                return c;
            }
            // Playlist queries get an empty cursor with the columns callers read, so the device
            // seems to hold no playlists. Every other query returns null.
            return path.contains("/playlists") ? new MatrixCursor(new String[] {"_id", "name", "date_added"}) : null;
        }

        /**
         * Walks dir depth first, collecting files whose names end with ext. listFiles gives null
         * for a missing or unreadable directory, and that case is treated as empty.
         */
        private static List<File> files(File dir, String ext) {
            List<File> found = new ArrayList<File>();
            File[] list = dir.listFiles();
            for (File f : list == null ? new File[0] : list) {
                if (f.isDirectory()) {
                    found.addAll(files(f, ext));
                } else if (f.getName().endsWith(ext)) {
                    found.add(f);
                }
            }
            return found;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Inserts, deletes and updates change nothing and report nothing changed, so the index
         * always mirrors the files under root.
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

    private Application app;
    private File music;
    /**
     * These are the same service instances the app binds to. settle() delivers their startService
     * intents to these controllers, so binding and starting reach one object.
     */
    private ServiceController<ConnectionService> connection;
    private ServiceController<MediaScannerManagerService> manager;
    private ServiceController<MediaScannerService> scanner;
    /** The music player service, for the tests that play songs. */
    private ServiceController<jp.alvono.android.store.mediaservice.MediaService> player;
    /**
     * Start ids handed to startCommand. One counter serves every service and increases on each
     * start, so no start id repeats within a test.
     */
    private int startId;

    /**
     * The server starts once for the whole class, so whatever it keeps, such as registered my
     * artists, is shared by all tests in the run.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted before the Music folder is made under the external
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // The provider lists from the storage root, so files under both Music and Movies are
        // found.
        DeviceMediaStore.root = Environment.getExternalStorageDirectory();
        // Registered under the media authority, so the app's media content URIs resolve to this
        // provider.
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        // All permissions the app requires are granted up front, so its permission checks pass
        // without any prompt.
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        // Each service is created once here and its binder is registered for one intent. The
        // intents given to bind have to equal the ones the app binds with, hence the
        // ConnectionService BIND action.
        connection = Robolectric.buildService(ConnectionService.class).create();
        bind(new Intent(app, ConnectionService.class)
                .setAction("jp.alvono.android.store.service.ConnectionService.BIND"), connection.get());
        manager = Robolectric.buildService(MediaScannerManagerService.class).create();
        bind(new Intent(app, MediaScannerManagerService.class), manager.get());
        scanner = Robolectric.buildService(MediaScannerService.class).create();
        // The scanner is registered by its action and the app's package, not by class.
        bind(new Intent(MediaScannerService.ACTION_SCANSTART).setPackage(app.getPackageName()), scanner.get());
    }

    /** Lets the app's bindService reach the real service, as the system would. */
    private void bind(Intent intent, Service service) {
        // onBind runs once here. Every later bindService with an equal intent gets this same
        // binder and component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    // ---------------------------------------------------------------- the device's storage

    /** A short WAV song with its tags, as a music app or a download would leave it. */
    private File song(String name, String title, String artist, String album, int track) throws Exception {
        // The folder under Music comes from the name, e.g. tides/harbor1.wav; mkdirs creates the
        // artist folder if it is missing.
        File file = new File(music, name);
        file.getParentFile().mkdirs();
        // The file holds 800 bytes of 8-bit mono audio at 8000 Hz, a tenth of a second; the
        // samples stay as the buffer's zeros.
        int samples = 800;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: 44 + 800 - 8 = 836 = 36 + samples. A 16-byte
        // PCM fmt chunk follows (format 1, one channel, 8000 Hz, 8000 bytes per second, block
        // align 1, 8 bits), then the data chunk of samples bytes.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        String path = file.getAbsolutePath();
        // The shadow retriever does not parse the file; tags are registered per data source. The
        // scanner sees them only when it reads this exact absolute path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        // The album artist is given the same name as the track artist, so the two always agree.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, String.valueOf(track));
        // Duration is given in milliseconds: 100 ms.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "100");
        return file;
    }

    private File video(String name, String title) throws Exception {
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Movies"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
        }
        String path = file.getAbsolutePath();
        // A MIME type tag and a bitmap registered for frame time 1 are set for this path, for any
        // code that asks the retriever for them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** The songs of the sample collection: two store artists and one the store doesn't know. */
    private void sampleSongs() throws Exception {
        // Four files in three artist folders. Two tracks of the Harbor album carry track numbers 1
        // and 2, and their titles sort the other way round (Anchor before Harbor Lights). That
        // lets a test tell track order from title order.
        song("tides/harbor1.wav", "Harbor Lights", "The Tides", "Harbor", 1);
        song("tides/harbor2.wav", "Anchor", "The Tides", "Harbor", 2);
        song("hana/spring.wav", "Blossom", "Hana Ito", "Spring", 1);
        song("zeta/demo.wav", "Garage Demo", "Zeta Garage", "Demos", 1);
    }

    // ---------------------------------------------------------------- driving the app

    /** Starts the app from the launcher as a new user and agrees to the terms; the first scan runs. */
    private void startAsNewUser() {
        // Launched with the launcher's action, category and explicit component, as a tap on the
        // home screen icon would.
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(app, SplashActivity.class)));
        // The terms dialog is the DialogFragment tagged TOS. After its positive button is pressed,
        // awaitScan waits for the scan this sets off.
        DialogFragment tos = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("TOS");
        ((AlertDialog) tos.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitScan();
    }

    /** Opens the library on a page, as the drawer does. */
    private LibraryActivity library(int page) {
        // The action and page extra choose the first pager page shown. In these tests, 0 is
        // artists, 1 albums, 2 songs, 3 playlists and 4 videos.
        return start(LibraryActivity.class, new Intent(app, LibraryActivity.class)
                .setAction("action_start_library_page").putExtra("key_value_select_page", page));
    }

    private <T extends FragmentActivity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible. settle() then lets services
        // and posted work the activity set off run.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper and the services the app started (session, scan manager, scanner). */
    private void settle() {
        // Twenty rounds with 50 ms sleeps, about a second in all. This gives background threads
        // time to post back to the main looper between idles.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Intent started;
            // Each recorded start is matched by component class and run on the controller's
            // instance with a fresh start id. Player starts are forwarded only once a test has
            // created the player. Scan starts are matched by action, because that intent has no
            // component. Any other started service is dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Action-only intents have no component; an empty name makes them fall through to
                // the action check.
                String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
                if (ConnectionService.class.getName().equals(name)) {
                    connection.withIntent(started).startCommand(0, ++startId);
                } else if (MediaScannerManagerService.class.getName().equals(name)) {
                    manager.withIntent(started).startCommand(0, ++startId);
                } else if (player != null && jp.alvono.android.store.mediaservice.MediaService.class.getName().equals(name)) {
                    player.withIntent(started).startCommand(0, ++startId);
                } else if (MediaScannerService.ACTION_SCANSTART.equals(started.getAction())
                        && !started.hasExtra(MediaScannerService.EXTRA_CORRECTION_UPDATE)) {
                    // (Robolectric lists bindService intents too; the app binds with this extra.)
                    scanner.withIntent(started).startCommand(0, ++startId);
                }
            }
            // An interrupt becomes an AssertionError, so the test fails instead of going on with
            // work half settled.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs what the last round's services posted.
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the scan and the matching of artists to the store have finished. */
    private void awaitScan() {
        // Gives up after 60 s. Only the receiver's flag is asserted, so a scan still running fails
        // the test, while a manager still matching artists after the deadline does not.
        long end = System.currentTimeMillis() + 60000;
        do {
            // As a do-while loop, it settles at least once before the flags are first read, so the
            // action that started the scan has its posted work run.
            settle();
        } while ((MediaScannerReceiver.isScanning() || manager.get().isScanning()) && System.currentTimeMillis() < end);
        assertFalse("scan still running", MediaScannerReceiver.isScanning());
        // One more settle lets screens react to the scan's end.
        settle();
    }

    private List<String> libraryTitles() {
        // Reads the title of every track in the app's own library, not the device index. The order
        // is the helper's, so callers sort the list or use contains.
        Cursor c = MediaLibraryHelper.getAllTrackCursor(app, new String[] {"title"});
        List<String> titles = new ArrayList<String>();
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    /**
     * Returns the first fragment of the type in a depth-first walk over the activity's fragments
     * and their children. It fails the test when none is found.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : all(activity.getSupportFragmentManager().getFragments())) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static List<Fragment> all(List<Fragment> fragments) {
        List<Fragment> found = new ArrayList<Fragment>();
        for (Fragment f : fragments) {
            // Null slots in a support FragmentManager's list are skipped. Child managers are read
            // only for fragments that are added.
            if (f != null) {
                found.add(f);
                if (f.isAdded()) {
                    found.addAll(all(f.getChildFragmentManager().getFragments()));
                }
            }
        }
        return found;
    }

    /** Shows a page of the library pager and returns its list fragment once loaded. */
    private <T extends LibraryFragment> T page(LibraryActivity library, int index, Class<T> type) {
        ViewPager pager = (ViewPager) library.findViewById(R.id.pager);
        // smoothScroll is false, so the page switches at once and one settle lets it load.
        pager.setCurrentItem(index, false);
        settle();
        return fragment(library, type);
    }

    /** The rows of a list that hold media (headers and footers left out). */
    private static List<MediaParcelable> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<MediaParcelable> rows = new ArrayList<MediaParcelable>();
        // Goes by adapter position, so header and footer positions are visited too. They are
        // dropped because their items are not MediaParcelable.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof MediaParcelable) {
                rows.add((MediaParcelable) item);
            }
        }
        return rows;
    }

    /**
     * Matches by identity, so the item must come from this same adapter, e.g. through rows(list).
     * getView builds a fresh, detached row view, not the one on screen.
     */
    private static View row(ListView list, MediaParcelable item) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == item) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + item.getTitle());
    }

    private static AlertDialog lastDialog() {
        // The dialog most recently shown. Callers use it right after the action that opens it.
        return (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /**
     * A depth-first search that returns the first view of the type, the given view included, or
     * null when there is none; newPlaylistDialog relies on the null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the dialog's button that reads as the string given. */
    private void press(AlertDialog dialog, int text) {
        // Goes by the visible button text, not by button position. Buttons the dialog lacks are
        // null and skipped, and the dialog settles after the click.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null && app.getString(text).contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no button " + app.getString(text));
    }

    // ---------------------------------------------------------------- the tests

    /** Songs on the storage are scanned in at the first start and again on "update library". */
    @Test
    public void songsOnTheStorageAreScannedAtStartAndOnUpdateLibrary() throws Exception {
        // The helper's order is not relied on, so titles are compared after sorting.
        sampleSongs();
        startAsNewUser();
        assertEquals(Arrays.asList("Anchor", "Blossom", "Garage Demo", "Harbor Lights"), sorted(libraryTitles()));

        // This file is written after the first scan, so only a rescan can bring it into the
        // library.
        song("hana/summer.wav", "Heat Wave", "Hana Ito", "Summer", 1);
        LibraryActivity library = library(0);
        ArtistListFragment artists = fragment(library, ArtistListFragment.class);
        // The info button opens the library info dialog, and its update button starts the rescan
        // that awaitScan then waits out.
        artists.getView().findViewById(R.id.img_btn_info).performClick();
        settle();
        // The dialog is found by its tag in the fragment's own manager.
        DialogFragment info = (DialogFragment) artists.getFragmentManager().findFragmentByTag("library_info_dialog");
        info.getView().findViewById(R.id.btn_library_update).performClick();
        awaitScan();
        assertTrue(libraryTitles().contains("Heat Wave"));
    }

    /** When the first scan and the matching of artists are done, the scan's notification says it finished. */
    @Test
    public void theFirstScanEndsWithItsFinishNotification() throws Exception {
        sampleSongs();
        final List<String> shown = new ArrayList<String>();
        // The listener is added before the app starts, so the first scan's result callback is
        // caught.
        manager.get().addListener(new MediaScannerManagerService.ScanCallback() {
            @Override public void onScanStart() {}
            @Override public void onScanFinish(int result) {}
            @Override public void onProgressUpdate(int current, int total) {}
            @Override public void onArtistScanStart() {}
            @Override public void onArtistProgress(int current, int total) {}
            @Override public void onArtistFinish(int result, int percentage) {}
            @Override public void onScanResult(boolean isFailed) {
                // At each onScanResult, the notification posted under id 1 is read and its title
                // recorded, or null if there is none. The assertion therefore needs exactly one
                // result call that shows the finish title.
                android.app.Notification n = shadowOf((android.app.NotificationManager) app
                        .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1);
                shown.add(n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
            }
        });
        startAsNewUser();
        assertEquals(Arrays.asList(app.getString(R.string.notification_mediascan_finish)), shown);
    }

    /**
     * Sorts a copy and leaves the caller's list untouched.
     */
    private static List<String> sorted(List<String> values) {
        List<String> copy = new ArrayList<String>(values);
        java.util.Collections.sort(copy);
        return copy;
    }

    /** After the scan, local artists the store knows get its artist id, others none. */
    @Test
    public void localArtistsAreMatchedToStoreArtists() throws Exception {
        sampleSongs();
        startAsNewUser();
        // Builds a map from artist name to store artist id, read from the app's library artist
        // table.
        Cursor c = MediaLibraryHelper.getAllArtistCursor(app, new String[] {"artist", "alvono_artist_id"});
        java.util.Map<String, String> ids = new java.util.HashMap<String, String>();
        while (c.moveToNext()) {
            ids.put(c.getString(0), c.getString(1));
        }
        c.close();
        assertEquals("1001", ids.get("The Tides"));
        assertEquals("1002", ids.get("Hana Ito"));
        // A null id together with containsKey true means the artist is in the library but
        // unmatched, not missing.
        assertNull(ids.get("Zeta Garage"));
        assertTrue(ids.containsKey("Zeta Garage"));
    }

    /**
     * The artist, album and song pages list the scanned media, sorted and indexed; a song
     * deleted from its row is gone from the library and from the storage.
     */
    @Test
    public void libraryListsArtistsAlbumsAndSongsAndDeletesASong() throws Exception {
        sampleSongs();
        startAsNewUser();
        LibraryActivity library = library(0);

        ListView artistList = fragment(library, ArtistListFragment.class).getListView();
        List<String> artists = new ArrayList<String>();
        for (MediaParcelable m : rows(artistList)) {
            artists.add(m.getArtistName());
        }
        // Artist rows come sorted by name.
        assertEquals(Arrays.asList("Hana Ito", "The Tides", "Zeta Garage"), artists);
        // The list's adapter wraps another for header views; the inner adapter must be a
        // SectionIndexer with at least one section.
        assertTrue(((SectionIndexer) ((android.widget.HeaderViewListAdapter) artistList.getAdapter())
                .getWrappedAdapter()).getSections().length > 0);

        ListView albumList = page(library, 1, AlbumListFragment.class).getListView();
        List<String> albums = new ArrayList<String>();
        for (MediaParcelable m : rows(albumList)) {
            albums.add(m.getAlbumName());
        }
        assertEquals(Arrays.asList("Demos", "Harbor", "Spring"), albums);

        TrackListFragment tracks = page(library, 2, TrackListFragment.class);
        ListView songList = tracks.getListView();
        List<MediaParcelable> songs = rows(songList);
        List<String> titles = new ArrayList<String>();
        for (MediaParcelable m : songs) {
            titles.add(m.getTitle());
        }
        assertEquals(Arrays.asList("Anchor", "Blossom", "Garage Demo", "Harbor Lights"), titles);
        // The first song's index header is its initial: Anchor gives A.
        assertEquals("A", songs.get(0).getIndexHeader());

        // Index 2 of the sorted titles is the demo song by the artist the store doesn't know.
        MediaParcelable demo = songs.get(2);
        File file = new File(demo.getFilePath());
        assertTrue(file.exists());
        View row = row(songList, demo);
        // The row's menu button opens the menu, its delete item asks for confirmation, and the
        // dialog's Delete button removes the song.
        row.findViewById(R.id.button_spinner).performClick();
        row.findViewById(R.id.spinner_delete).performClick();
        settle();
        press(lastDialog(), R.string.delete);
        // Both the file on storage and the library row must be gone.
        assertFalse(file.exists());
        assertFalse(libraryTitles().contains("Garage Demo"));

        // an artist opens its albums, and an album its songs in track order
        artistList = page(library, 0, ArtistListFragment.class).getListView();
        // Index 1 of the name-sorted artists is The Tides, which owns the two-track album.
        click(artistList, rows(artistList).get(1));
        ListView tidesAlbums = fragment(library, ArtistAlbumListFragment.class).getListView();
        List<MediaParcelable> harbor = new ArrayList<MediaParcelable>();
        for (MediaParcelable m : rows(tidesAlbums)) {
            // Media type 0 marks album rows; other rows on the artist page are not collected.
            if (m.getMediaType() == 0) {
                harbor.add(m);
            }
        }
        assertEquals("Harbor", harbor.get(0).getAlbumName());
        click(tidesAlbums, harbor.get(0));
        titles.clear();
        for (MediaParcelable m : rows(fragment(library, AlbumTrackListFragment.class).getListView())) {
            titles.add(m.getTitle());
        }
        // The songs come in track numbers 1 then 2, not in alphabetical order, which would put
        // Anchor first.
        assertEquals(Arrays.asList("Harbor Lights", "Anchor"), titles);
    }

    /** The first song played opens the player with its tutorial; a tap closes it, and it isn't shown again. */
    @Test
    public void thePlayerTutorialShowsOnTheFirstPlayOnly() throws Exception {
        sampleSongs();
        startAsNewUser();
        LibraryActivity library = library(2);
        ListView songs = page(library, 2, TrackListFragment.class).getListView();
        // The tap on the second song row only asks for the player; the intent is taken from the
        // recorded starts and launched by hand.
        click(songs, rows(songs).get(1));
        Intent play = opened(library, MusicPlayerActivity.class);
        MusicPlayerActivity player = start(MusicPlayerActivity.class, play);

        PlayerTutorialActivity tutorial = start(PlayerTutorialActivity.class, opened(player, PlayerTutorialActivity.class));
        // The mini player is hidden inside the tutorial.
        assertEquals(View.GONE, tutorial.findViewById(R.id.miniplayer_layout_include).getVisibility());
        tutorial.findViewById(R.id.img_tutorial).performClick();
        assertTrue(tutorial.isFinishing());

        // Launching the player again with the same intent no longer opens the tutorial, so the
        // first showing must have been stored as seen.
        player = start(MusicPlayerActivity.class, play);
        assertNull(opened(player, PlayerTutorialActivity.class));
    }

    /**
     * The next screen of the given type that the activity started, or handed back as its result
     * for the home screen to start (BaseActivity.startActivity); else null.
     */
    private static Intent opened(FragmentActivity activity, Class<?> type) {
        Intent next;
        // Consumes recorded starts until one matches. Starts of other types taken off along the
        // way are lost to later calls.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        // With no matching start, an activity that is finishing with a result intent naming the
        // type also counts as opened.
        next = shadowOf(activity).getResultIntent();
        return activity.isFinishing() && next != null && next.getComponent() != null
                && type.getName().equals(next.getComponent().getClassName()) ? next : null;
    }

    /**
     * A search from the library's search box lists the albums and songs whose names hold
     * the word, and a song found plays. (Artists are matched by collation keys, which the JVM's
     * collator, unlike the device's, leaves empty: every artist matches on this host.)
     */
    @Test
    public void librarySearchFindsAlbumsAndSongsByName() throws Exception {
        sampleSongs();
        startAsNewUser();
        LibraryActivity library = library(0);
        android.widget.TextView box = (android.widget.TextView) library.searchView.findViewById(R.id.search_text);
        box.setText("harbor");
        // Enter goes straight to the search view's key listener as an ACTION_UP event, as a
        // keyboard's Enter would arrive.
        library.searchView.onKey(box, android.view.KeyEvent.KEYCODE_ENTER,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        settle();
        Intent search = opened(library, SearchActivity.class);
        // A search started from the library box must carry search type 1.
        assertEquals(1, search.getIntExtra("search_type", 0));

        SearchActivity results = start(SearchActivity.class, search);
        ListView list = fragment(results, jp.alvono.android.store.fragment.LibrarySearchFragment.class).getListView();
        List<String> found = new ArrayList<String>();
        MediaParcelable song = null;
        for (MediaParcelable m : rows(list)) {
            if (m.getMediaType() == 0) {
                found.add(m.getAlbumName());
            } else if (m.getMediaType() == 1) {
                found.add(m.getTitle());
                song = m;
            }
        }
        // Album rows (type 0) add their album name and song rows (type 1) their title. Rows of any
        // other type are not collected, and song keeps the last song row found.
        assertEquals(Arrays.asList("Harbor", "Harbor Lights"), found);

        click(list, song);
        Intent play = opened(results, MusicPlayerActivity.class);
        // The player intent holds a track id list and an index into it. The id at that index must
        // be the found song's id.
        assertEquals(song.getTrackId(), play.getStringArrayExtra("track_id_list")[play.getIntExtra("index", -1)]);
    }

    /**
     * Clicks the row holding exactly this item, by identity, with the adapter's item id, then
     * settles. It fails when the item is not in this adapter.
     */
    private void click(ListView list, MediaParcelable item) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == item) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no row for " + item.getTitle());
    }

    /**
     * A playlist is made (an empty name can't be saved, a blank one makes nothing), gets
     * songs, is reordered by dragging and is deleted.
     */
    @Test
    public void playlistIsCreatedFilledReorderedAndDeleted() throws Exception {
        sampleSongs();
        startAsNewUser();
        LibraryActivity library = library(3);
        PlaylistFragment playlists = page(library, 3, PlaylistFragment.class);

        // The name dialog's save button starts disabled while the field is empty.
        AlertDialog name = newPlaylistDialog(playlists.getListView());
        EditText input = find(name.getWindow().getDecorView(), EditText.class);
        assertFalse(name.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // After a save with only spaces, the playlist count stays 0.
        input.setText("   ");
        press(name, R.string.save);
        assertEquals(0, MediaFileRemover.getPlaylists(app).size());

        name = newPlaylistDialog(playlists.getListView());
        find(name.getWindow().getDecorView(), EditText.class).setText("Drive");
        press(name, R.string.save);
        // the new playlist opens on the song picker: three songs are picked and added
        PlaylistEditFragment picker = fragment(library, PlaylistEditFragment.class);
        ListView songs = picker.getListView();
        // Each wanted title is looked up in the picker and clicked. The playlist is later expected
        // in this click order, which differs from the alphabetical order.
        for (String title : new String[] {"Harbor Lights", "Anchor", "Blossom"}) {
            for (int i = 0; i < songs.getAdapter().getCount(); i++) {
                if (title.equals(((MediaParcelable) songs.getAdapter().getItem(i)).getTitle())) {
                    songs.performItemClick(songs.getAdapter().getView(i, null, songs), i, i);
                }
            }
        }
        // The update button saves the picked songs to the new playlist.
        picker.getView().findViewById(R.id.button_playlisttrack_update_right).performClick();
        settle();
        // It is the only playlist now, so it sits at index 0; its id comes as a string and is
        // parsed for the track queries.
        MediaParcelable drive = MediaFileRemover.getPlaylists(app).get(0);
        long id = Long.parseLong(drive.getPlaylistId());
        assertEquals(Arrays.asList("Harbor Lights", "Anchor", "Blossom"), playlistTitles(id));

        // the first song is dragged by its handle below the third
        ListView tracks = fragment(library, PlaylistTrackFragment.class).getListView();
        // Child views count the list's header views first, so these are the first and third song
        // rows shown.
        View first = tracks.getChildAt(tracks.getHeaderViewsCount());
        View third = tracks.getChildAt(tracks.getHeaderViewsCount() + 2);
        // The row's thumbnail is touched first, as a finger on the drag handle would be, before
        // the list gets the gesture.
        first.findViewById(R.id.img_thumbnail).dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 0));
        // The gesture runs from the middle of the first row to the middle of the third, in the
        // list's coordinates.
        float from = first.getTop() + first.getHeight() / 2f;
        float to = third.getTop() + third.getHeight() / 2f;
        tracks.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, from));
        tracks.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, to));
        tracks.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, to));
        settle();
        // Moving the first song past the third shifts the other two up: Harbor Lights, Anchor,
        // Blossom becomes Anchor, Blossom, Harbor Lights.
        assertEquals(Arrays.asList("Anchor", "Blossom", "Harbor Lights"), playlistTitles(id));

        // on the playlist page, its menu deletes it
        ListView list = page(library(3), 3, PlaylistFragment.class).getListView();
        // A fresh library screen on the playlist page lists the saved playlist as its only media
        // row.
        View row = row(list, rows(list).get(0));
        row.findViewById(R.id.button_spinner).performClick();
        row.findViewById(R.id.spinner_delete).performClick();
        settle();
        press(lastDialog(), R.string.delete);
        // After the menu's delete and its confirmation, no playlists remain.
        assertEquals(0, MediaFileRemover.getPlaylists(app).size());
    }

    /** A song played for more than ten seconds is listed under "recently played". */
    @Test
    public void aSongPlayedIsListedUnderRecentlyPlayed() throws Exception {
        sampleSongs();
        // The player shadow needs media info for the path it plays. This file, Anchor, gets 60000
        // ms, past the ten-second mark, and no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                new File(music, "tides/harbor2.wav").getAbsolutePath()), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        startAsNewUser();
        // The tutorial is marked as seen, so the player opens without it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_player_tutorial", true).commit();
        // The player service is created only here, so from now on settle() forwards its starts and
        // bindService reaches it.
        player = Robolectric.buildService(jp.alvono.android.store.mediaservice.MediaService.class).create();
        bind(new Intent(app, jp.alvono.android.store.mediaservice.MediaService.class), player.get());

        LibraryActivity library = library(2);
        ListView songs = page(library, 2, TrackListFragment.class).getListView();
        // Row 0 of the sorted song list is Anchor, the file given media info above.
        click(songs, rows(songs).get(0));
        start(MusicPlayerActivity.class, opened(library, MusicPlayerActivity.class));
        long end = System.currentTimeMillis() + 30000;
        // Polls until some track has a play count, moving the main looper clock one second per
        // round so playback time passes. It stops after 30 s with no error of its own.
        while (MediaLibraryHelper.getTrackCursor(app, new String[] {"title"}, "play_count>0", null, null).getCount() == 0
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            settle();
        }

        library = library(3);
        ListView list = page(library, 3, PlaylistFragment.class).getListView();
        // The recently played entry is found by its text among all adapter positions and clicked;
        // getView builds each row anew so it can be read.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View footer = list.getAdapter().getView(i, null, list);
            android.widget.TextView text = (android.widget.TextView) footer.findViewById(R.id.text_item);
            if (text != null && app.getString(R.string.recent_listen_track).contentEquals(text.getText())) {
                list.performItemClick(footer, i, list.getAdapter().getItemId(i));
                settle();
            }
        }
        List<String> titles = new ArrayList<String>();
        for (MediaParcelable m : rows(fragment(library, PlaylistTrackFragment.class).getListView())) {
            titles.add(m.getTitle());
        }
        // Only the one song played is listed.
        assertEquals(Arrays.asList("Anchor"), titles);
        player.destroy();
    }

    /** Taps "new playlist", passes the first-time explanation, picks songs: the name dialog. */
    private AlertDialog newPlaylistDialog(ListView playlists) {
        // Row 0 of the playlist page is the new-playlist entry.
        playlists.performItemClick(playlists.getAdapter().getView(0, null, playlists), 0, 0);
        settle();
        // If the shown dialog has no list, it is the explanation and is closed with OK. Otherwise
        // the type list is already showing.
        if (find(lastDialog().getWindow().getDecorView(), ListView.class) == null) {
            press(lastDialog(), R.string.ok);
        }
        ListView types = find(lastDialog().getWindow().getDecorView(), ListView.class);
        // The first type in the list is picked, and the name dialog that follows is returned.
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        settle();
        return lastDialog();
    }

    private static android.view.MotionEvent touch(int action, float y) {
        return android.view.MotionEvent.obtain(0, action == android.view.MotionEvent.ACTION_DOWN ? 0 : 1000, action, 10, y, 0);
    }

    private List<String> playlistTitles(long playlistId) {
        List<String> titles = new ArrayList<String>();
        // Titles in the playlist's stored order, as MediaFileRemover returns them.
        for (MediaParcelable track : MediaFileRemover.getPlaylistTracks(app, playlistId)) {
            titles.add(track.getTitle());
        }
        return titles;
    }

    /**
     * When the server no longer knows the member's session, making a library artist a my
     * artist asks for the password again; a wrong one brings the dialog back marked as failed, the
     * right one signs the member in again and the artist is registered.
     */
    @Test
    public void anExpiredSessionAsksForThePasswordAgainBeforeRegisteringTheArtist() throws Exception {
        sampleSongs();
        // an artist no other test makes a my artist (the stand-in keeps them for the whole run)
        song("kaito/neon.wav", "Neon Sky", "Kaito Blue", "Neon Sky", 1);
        startAsNewUser();
        LoginHelper login = new LoginHelper(app);
        // login() and then signIn() must both succeed before the stored session is replaced.
        assertEquals(LoginHelper.LoginResult.SUCCESS, login.login());
        assertEquals(LoginHelper.LoginResult.SUCCESS, login.signIn("test@example.com", "secret123", "MAILADDRESS", false));
        // the member was checked just now, at the sign-in
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("key_last_alvono_member_auth_token_received_time", System.currentTimeMillis()).commit();

        LibraryActivity library = library(0);
        ListView artistList = fragment(library, ArtistListFragment.class).getListView();
        // With the added artist, the sorted list holds four names, and index 1 is that artist's
        // row.
        click(artistList, rows(artistList).get(1));
        ArtistAlbumListFragment kaito = fragment(library, ArtistAlbumListFragment.class);

        // meanwhile the server has forgotten the member's session
        jp.alvono.android.store.conn.core.PreferenceStore.saveFrontSession(app, "session-expired");
        // The saved session and token are replaced by other values, so the next request no longer
        // carries the ones from sign-in.
        jp.alvono.android.store.conn.core.PreferenceStore.saveMemberAuthToken(app, "auth-expired");
        // The favourite icon on the first row of the artist page asks to register the artist;
        // confirming leads to the password dialog.
        kaito.getListView().getAdapter().getView(0, null, kaito.getListView()).findViewById(R.id.img_favorite).performClick();
        settle();
        press(lastDialog(), R.string.myartist_regist_confirm_ok);

        DialogFragment ask = loginDialog(library);
        // The failure notice is hidden the first time. After the wrong password, the dialog is
        // shown again with the notice visible.
        assertEquals(View.GONE, ask.getView().findViewById(R.id.login_failed_notice).getVisibility());
        enterPassword(ask, "wrong");
        ask = loginDialog(library);
        assertEquals(View.VISIBLE, ask.getView().findViewById(R.id.login_failed_notice).getVisibility());
        enterPassword(ask, "secret123");
        // Waits up to 100 settles for a toast, which marks the end of the registration, then
        // checks that the member is signed in and the toast names the artist.
        for (int i = 0; i < 100 && org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == null; i++) {
            settle();
        }

        assertTrue(LoginHelper.isLoggedIn(app));
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("Kaito Blue"));
    }

    /** The login dialog that the screen shows, once it is there. */
    private DialogFragment loginDialog(FragmentActivity activity) {
        DialogFragment ask = null;
        // Settles up to 100 times until the tagged fragment exists and has its view. On timeout it
        // returns what it has, which may be null or have no view.
        for (int i = 0; i < 100 && (ask == null || ask.getView() == null); i++) {
            settle();
            ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login_dialog_fragment");
        }
        return ask;
    }

    private void enterPassword(DialogFragment ask, String password) {
        ((EditText) ask.getView().findViewById(R.id.login_password)).setText(password);
        // The password is set in the field before the login button is clicked, and settle lets the
        // sign-in run.
        ask.getView().findViewById(R.id.login_btn).performClick();
        settle();
    }

    /** The my-artist mix is made of the local songs of the member's my artists. */
    @Test
    public void mixPlaylistIsBuiltFromMyArtists() throws Exception {
        sampleSongs();
        startAsNewUser();
        LoginHelper login = new LoginHelper(app);
        assertEquals(LoginHelper.LoginResult.SUCCESS, login.login());
        assertEquals(LoginHelper.LoginResult.SUCCESS, login.signIn("test@example.com", "secret123", "MAILADDRESS", false));
        MyArtistManager myArtists = new MyArtistManager(app);
        // Each name is searched on the store, and its first hit is registered as a my artist.
        for (String artist : new String[] {"The Tides", "Hana Ito"}) {
            ArtistSearchResponse found = (ArtistSearchResponse) myArtists.fetchArtistResponse(artist);
            assertEquals(MyArtistManager.ResultCode.SUCCESS, myArtists.registerArtist(found.getArtists().get(0)));
        }

        LibraryActivity library = library(3);
        // The playlist page is opened before the mix's playlist id is read.
        PlaylistFragment playlists = page(library, 3, PlaylistFragment.class);
        long mix = PlaylistFragment.getMyArtistMixPlaylistId(app);
        List<String> artists = new ArrayList<String>();
        for (MediaParcelable track : MediaFileRemover.getPlaylistTracks(app, mix)) {
            artists.add(track.getArtistName());
        }
        // The mix holds two songs by one registered artist and one by the other. No song by the
        // unregistered artist appears.
        assertEquals(Arrays.asList("Hana Ito", "The Tides", "The Tides"), sorted(artists));
    }

    /** The playlist page makes today's mix from the library's songs, and its entry opens it. */
    @Test
    public void todaysMixIsMadeFromTheLibraryAndOpens() throws Exception {
        sampleSongs();
        startAsNewUser();
        LibraryActivity library = library(3);
        ListView list = page(library, 3, PlaylistFragment.class).getListView();
        // The entry's title holds today's date as year/month/day, with month and day not
        // zero-padded.
        String title = app.getString(R.string.home_todays_mix, new java.text.SimpleDateFormat("yyyy/M/d").format(new java.util.Date()));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View entry = list.getAdapter().getView(i, null, list);
            android.widget.TextView text = (android.widget.TextView) entry.findViewById(R.id.playlist_mix_title);
            if (text != null && title.contentEquals(text.getText())) {
                list.performItemClick(entry, i, list.getAdapter().getItemId(i));
                settle();
            }
        }
        // The entry asks for LibraryActivity again, with the mix track-list action and the title
        // as an extra.
        Intent mix = opened(library, LibraryActivity.class);
        assertEquals("action_start_playlist_mix_track_list", mix.getAction());
        assertEquals(title, mix.getStringExtra("key_playlist_title"));

        LibraryActivity shown = start(LibraryActivity.class, mix);
        // One second of looper time lets delayed loading of the mix run before rows are read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        settle();
        List<String> titles = new ArrayList<String>();
        for (MediaParcelable m : rows(fragment(shown, jp.alvono.android.store.fragment.PlaylistMixTrackFragment.class).getListView())) {
            titles.add(m.getTitle());
        }
        // Every song in the library is in the mix, compared after sorting.
        assertEquals(Arrays.asList("Anchor", "Blossom", "Garage Demo", "Harbor Lights"), sorted(titles));
    }

    /** Videos on the storage are listed on the video page. */
    @Test
    public void videosOnTheStorageAreListed() throws Exception {
        // The clip is written under Movies, where the provider's .mp4 listing finds it.
        video("clip.mp4", "Live Clip");
        sampleSongs();
        startAsNewUser();
        LibraryActivity library = library(4);
        ListView videos = page(library, 4, VideoListFragment.class).getListView();
        List<String> titles = new ArrayList<String>();
        for (MediaParcelable m : rows(videos)) {
            titles.add(m.getTitle());
        }
        assertEquals(Arrays.asList("Live Clip"), titles);
    }

}
