package jp.alvono.android.store.mediaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;
import jp.alvono.android.store.DeviceMediaStore;
import jp.alvono.android.store.LibraryScan;
import jp.alvono.android.store.LockScreenPlayerActivity;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.MusicPlayerActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SplashActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.VideoActivity;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.dialog.PlayerRingtoneForwardLockDialogFragment;
import jp.alvono.android.store.dialog.PlaylistChoiceDialogFragment;
import jp.alvono.android.store.equalizer.EqualizerPresets;
import jp.alvono.android.store.fragment.EqualizerCustomFragment;
import jp.alvono.android.store.fragment.PlayerRingtoneFragment;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.remote.LockScreenPreferences;
import jp.alvono.android.store.remote.RemoteControlManager;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.service.MediaScannerManagerService;
import jp.alvono.android.store.sns.TwitterActivity;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.video.VideoView;
import jp.alvono.android.store.view.VerticalSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.lyrics.LyricsServer;
import standin.store.StoreServer;

/**
 * The player on songs and a video in the library: short files the test writes and scans in through
 * the media library, played through MediaService the way the player screens, their options and
 * other apps start and drive it; lyrics come from the stand-in lyrics server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String ACTION = "jp.alvono.android.store.mediaservice.";

    private Application app;
    private File music;
    private String[] ids;
    private ServiceController<MediaService> service;
    private IMediaService binder;

    @Before
    public void setUp() throws Exception {
        // Each test starts the app's process afresh: its process-wide player state starts empty.
        SessionState.reset();
        Field remote = RemoteControlManager.class.getDeclaredField("instance");
        remote.setAccessible(true);
        remote.set(null, null);
        MediaService.setListener(null);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        File[] files = {song(music, "a.wav", "Morning", "Aoi"), song(music, "b.wav", "Noon", "Beni"), song(music, "c.wav", "Night", "Cyan")};
        LibraryScan.folder(music, 60000);
        ids = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            ids[i] = trackId(files[i]);
        }
        service = Robolectric.buildService(MediaService.class).create();
        binder = IMediaService.Stub.asInterface(service.get().onBind(new Intent(app, MediaService.class)));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** A short WAV song with its tags, as a music app or a download would leave it. */
    private File song(File folder, String name, String title, String artist) throws Exception {
        File file = new File(folder, name);
        int samples = 800;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, title + " album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return file;
    }

    /** Hands an intent to the service, as the system does for startService. */
    private void send(Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(ACTION + action).setClass(app, MediaService.class));
    }

    /** Hands the service the next intent the app started for it. */
    private void deliverStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        send(started);
    }

    /** Hands the service the request the app started for it with this action, passing over the app's others. */
    private void deliverStarted(String action) {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!(ACTION + action).equals(started.getAction()));
        send(started);
    }

    /** Lets the service's threads and timers run until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private void waitForSong(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.equals(SessionState.getTrackTitle());
            }
        });
    }

    private void playList(int index) throws Exception {
        send(new Intent(ACTION + "PLAY_PLAYLIST").setClass(app, MediaService.class)
                .putExtra("track_id_list", ids).putExtra("index", index));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionState.isPlaying();
            }
        });
    }

    private void modes(int shuffle, int repeat) throws RemoteException {
        MediaServiceAction action = new MediaServiceAction(11);
        action.setModeShuffle(shuffle);
        action.setModeRepeat(repeat);
        binder.sendAction(action);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void step(String action) throws Exception {
        // Next and previous taps closer than a second apart are dropped.
        Thread.sleep(1100);
        send(action);
    }

    /** Playing a list starts at the chosen song, with its title, artist and queue position. */
    @Test
    public void playingAListPlaysTheChosenSong() throws Exception {
        playList(1);
        assertEquals(ids[1], SessionState.getTrackId());
        assertEquals("Noon", SessionState.getTrackTitle());
        assertEquals("Beni", SessionState.getArtistName());
        assertEquals(2, SessionState.getCurrentIndex());
        assertEquals(3, SessionState.getTotalCount());
    }

    /** A song heard for more than ten seconds counts as played in the library. */
    @Test
    public void aSongHeardTenSecondsCountsAsPlayed() throws Exception {
        // The service tells its listener once the count is written; waiting for it keeps the
        // service's counting thread from running on into the next test.
        final CountDownLatch counted = new CountDownLatch(1);
        MediaService.setListener(new MediaService.PlayCountListener() {
            @Override
            public void onPlayCountUpdated() {
                counted.countDown();
            }
        });
        playList(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(counted.await(10, TimeUnit.SECONDS));
        Cursor c = app.getContentResolver().query(MediaLibrary.Audio.Track.CONTENT_URI, new String[] {"play_count"},
                "_id=?", new String[] {ids[1]}, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    /** A song paused, sought back to its start and played on after it counted is not counted again. */
    @Test
    public void aSongSoughtBackAfterItCountedCountsOnce() throws Exception {
        // Read from the song's row: the service's count listener is shared with the players that
        // earlier tests left playing, which count too when the clock moves on ten seconds.
        final Callable<Integer> playCount = new Callable<Integer>() {
            @Override
            public Integer call() {
                Cursor c = app.getContentResolver().query(MediaLibrary.Audio.Track.CONTENT_URI,
                        new String[] {"play_count"}, "_id=?", new String[] {ids[1]}, null);
                c.moveToFirst();
                int count = c.getInt(0);
                c.close();
                return count;
            }
        };
        playList(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return playCount.call() == 1;
            }
        });

        send("PAUSE");
        MediaServiceAction seek = new MediaServiceAction(10);
        seek.setSeekTime(0);
        binder.sendAction(seek);
        shadowOf(Looper.getMainLooper()).idle();
        send("PLAY");
        // The player checks its position once a second: it sees the start before the song plays
        // on, and ten seconds on within another second.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Thread.sleep(2500);
        assertEquals(1, (int) playCount.call());
    }

    /** Next and previous walk the list; repeat-all wraps round; shuffle plays every song once. */
    @Test
    public void nextPreviousRepeatAndShuffleFollowTheNavigators() throws Exception {
        playList(0);
        step("NEXT_PLAY");
        waitForSong("Noon");
        step("PREV_PLAY");
        waitForSong("Morning");
        step("NEXT_PLAY");
        waitForSong("Noon");
        step("NEXT_PLAY");
        waitForSong("Night");
        modes(10, 2);
        step("NEXT_PLAY");
        waitForSong("Morning");

        modes(11, 0);
        HashSet<String> heard = new HashSet<String>();
        heard.add(SessionState.getTrackTitle());
        for (int i = 0; i < 2; i++) {
            final String before = SessionState.getTrackTitle();
            step("NEXT_PLAY");
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !before.equals(SessionState.getTrackTitle());
                }
            });
            heard.add(SessionState.getTrackTitle());
        }
        assertEquals(new HashSet<String>(Arrays.asList("Morning", "Noon", "Night")), heard);
    }

    /** The queue, opened from the player options, lists the songs in play order, and choosing one plays it. */
    @Test
    public void theQueueListsAndMovesToASong() throws Exception {
        ListView queue = openQueue();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < queue.getCount(); i++) {
            titles.add(((MediaParcelable) queue.getItemAtPosition(i)).getTitle());
        }
        assertEquals(Arrays.asList("Morning", "Noon", "Night"), titles);

        queue.performItemClick(null, 2, 2);
        waitForSong("Night");
        assertEquals(3, SessionState.getCurrentIndex());
    }

    /** Choosing the song already playing in the queue leaves the other songs choosable. */
    @Test
    public void theQueueMovesToASongAfterThePlayingOneIsChosen() throws Exception {
        ListView queue = openQueue();
        queue.performItemClick(null, 0, 0);
        queue.performItemClick(null, 2, 2);
        waitForSong("Night");
    }

    /** Opens the queue of the three songs from the player options, once it lists them all. */
    private ListView openQueue() throws Exception {
        options(openPlayer(ids, 0, "Morning")).findViewById(R.id.btn_playing_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView queue = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queue.getCount() == 3;
            }
        });
        return queue;
    }

    /** The platform equalizer the service's effect drives (the service keeps it to itself). */
    private Equalizer equalizer() throws Exception {
        Field effect = MediaService.class.getDeclaredField("equalizer");
        effect.setAccessible(true);
        Object impl = effect.get(null);
        Field platform = impl.getClass().getDeclaredField("equalizer");
        platform.setAccessible(true);
        return (Equalizer) platform.get(impl);
    }

    /**
     * Each preset chosen applies its own levels, opens a page with its own name and sliders and comes back
     * after a restart; the custom page's sliders start from the first band's level; bass boost switches on.
     */
    @Test
    public void equalizerPresetAndBassBoostApplyAndPersist() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_supported_equalizer", true).commit();
        View options = options(openPlayer(ids, 0, "Morning"));
        assertFalse(equalizer().getEnabled());
        // the level range a device's equalizer reports (Robolectric's reports none)
        equalizer().setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-1500, 1500});
        options.findViewById(R.id.btn_eq).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView presets = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        int[] rows = {3, 6};
        int[] names = {R.string.equalizer_preset_bass_boost, R.string.equalizer_preset_classical};
        int[][] levels = {EqualizerPresets.PRESET_BASS_BOOST, EqualizerPresets.PRESET_CLASSICAL};
        int[] sliders = {R.id.equalizer_seek1, R.id.equalizer_seek2, R.id.equalizer_seek3, R.id.equalizer_seek4, R.id.equalizer_seek5};
        for (int i = 0; i < rows.length; i++) {
            View row = presets.getAdapter().getView(rows[i], null, presets);
            assertEquals(app.getString(names[i]), ((TextView) row.findViewById(R.id.equalizer_name)).getText().toString());
            row.performClick();
            deliverStarted("AUDIO_EFFECT");
            assertTrue(equalizer().getEnabled());
            row.findViewById(R.id.equalizer_image_arrow).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog page = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(names[i]), ((TextView) page.findViewById(R.id.equalizer_text_name)).getText().toString());
            for (short band = 0; band < sliders.length; band++) {
                assertEquals(levels[i][band] * 200, equalizer().getBandLevel(band));
                assertEquals(levels[i][band] + EqualizerCustomFragment.LEVEL_OFFSET,
                        ((VerticalSeekBar) page.findViewById(sliders[band])).getProgress());
            }
        }
        presets.getAdapter().getView(8, null, presets).findViewById(R.id.equalizer_image_arrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog custom = ShadowDialog.getLatestDialog();
        // from Classical's first band (400): slider 3 gives (3 * 200 + 400) / 200 = 5 steps of 200
        ((VerticalSeekBar) custom.findViewById(R.id.equalizer_seek1)).setProgress(3);
        deliverStarted("AUDIO_EFFECT_ONLY_BAND_LEVEL");
        assertEquals(1000, equalizer().getBandLevel((short) 0));
        custom.findViewById(R.id.equalizer_button_bassboost_switch).performClick();
        deliverStarted("AUDIO_EFFECT_ONLY_BASS_BOOST_ENABLE");
        assertTrue(MediaService.isBassBoostEnabled());

        service.destroy();
        service = Robolectric.buildService(MediaService.class).create();
        playList(1);
        assertTrue(equalizer().getEnabled());
    }

    /** The sleep timer set in the player options fades playback out and stops it when its alarm fires. */
    @Test
    public void sleepTimerStopsPlaybackWhenItsAlarmFires() throws Exception {
        options(openPlayer(ids, 0, "Morning")).findViewById(R.id.btn_sleeptimer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView times = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        times.performItemClick(null, 1, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        deliverStarted("STOP");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !SessionState.isPlaying();
            }
        });
    }

    /** The headset's pause button and pulling the headphones out pause playback. */
    @Test
    public void mediaButtonAndHeadsetUnplugPause() throws Exception {
        MediaStateControlEventReceiver receiver = new MediaStateControlEventReceiver();
        playList(0);
        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliverStarted();
        assertFalse(SessionState.isPlaying());

        send("PLAY");
        assertTrue(SessionState.isPlaying());
        receiver.onReceive(app, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        deliverStarted();
        assertFalse(SessionState.isPlaying());
    }

    /** The notification shows the song, and its buttons pause, skip and close the player. */
    @Test
    public void notificationButtonsControlPlayback() throws Exception {
        playList(0);
        send("NOTIFICATION_SHOW");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertTrue(((TextView) view.findViewById(R.id.notify_text_title)).getText().toString().contains("Morning"));

        button(R.id.notify_button_play_pause, "PLAY_PAUSE").send();
        deliverStarted();
        assertFalse(SessionState.isPlaying());

        step("PLAY");
        button(R.id.notify_button_next, "NEXT_PLAY").send();
        deliverStarted();
        waitForSong("Noon");
    }

    /** The pending intent a notification button carries: the service's request for that button. */
    private PendingIntent button(int id, String action) {
        PendingIntent intent = PendingIntent.getService(app, id, new Intent(ACTION + action).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE);
        assertNotNull(intent);
        return intent;
    }

    /** With the app's lock screen chosen, turning the screen off while playing shows the song on it. */
    @Test
    public void lockScreenPlayerShowsTheSong() throws Exception {
        LockScreenPreferences.setLockScreenEnabled(app, true);
        LockScreenPreferences.setLockScreenTypeDefault(app, false);
        playList(2);
        Intent bind = new Intent(app, MediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MediaService.class),
                service.get().onBind(bind));
        final Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(app).getReceiversForIntent(screenOff).isEmpty();
            }
        });
        app.sendBroadcast(screenOff);
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, LockScreenPlayerActivity.class), shown.getComponent());
        LockScreenPlayerActivity lock = Robolectric.buildActivity(LockScreenPlayerActivity.class, shown).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String title = ((TextView) lock.findViewById(R.id.lock_player_title)).getText().toString();
        assertTrue(title, title.contains("Night") && title.contains("Cyan"));
    }

    /** The player screen opened on a list shows the song's title, artist, position and the service's repeat mode. */
    @Test
    public void playerScreenShowsTheSong() throws Exception {
        MusicPlayerActivity player = openPlayer(ids, 1, "Noon");
        assertEquals("Noon", ((TextView) player.findViewById(R.id.player_text_title)).getText().toString());
        assertEquals("Beni", ((TextView) player.findViewById(R.id.player_text_artist)).getText().toString());
        assertEquals("2", ((TextView) player.findViewById(R.id.player_text_number_current)).getText().toString());
        assertEquals("3", ((TextView) player.findViewById(R.id.player_text_number_all)).getText().toString());

        // opened again from the mini player: the repeat button shows the service's mode (off); taps step the service's
        // mode to repeat-one, then repeat-all, and the button shows each as the service reports it
        MusicPlayerActivity again = Robolectric.buildActivity(MusicPlayerActivity.class,
                new Intent(app, MusicPlayerActivity.class).putExtra("open_from_mini_button", true)).setup().get();
        final ImageView repeat = (ImageView) again.findViewById(R.id.playercontroller_button_repeat);
        assertEquals(R.drawable.ic_player_repeat_not_selector, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        for (final int icon : new int[] {R.drawable.ic_player_repeat_single_selector, R.drawable.ic_player_repeat_all_selector}) {
            repeat.performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(repeat.getDrawable()).getCreatedFromResId() == icon;
                }
            });
        }
    }

    /** Opens the player screen on the list, as the library does, and waits for the song to play. */
    private MusicPlayerActivity openPlayer(String[] list, int index, String title) throws Exception {
        startApp();
        Intent open = new Intent(app, MusicPlayerActivity.class).putExtra("track_id_list", list).putExtra("index", index);
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, open).setup().get();
        deliverStarted("PLAY_PLAYLIST");
        waitForSong(title);
        return player;
    }

    /** A user who has started the app: the services its screens bind answer them. */
    private void startApp() throws Exception {
        StoreServer.start();
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_tos_agreed", true)
                .putBoolean("key_player_tutorial", true).putBoolean("key_clear_app_data", false).commit();
        DeviceInfo.createInstance(app);
        Intent bind = new Intent(app, MediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MediaService.class),
                service.get().onBind(bind));
        Intent connect = new Intent(app, ConnectionService.class).setAction("jp.alvono.android.store.service.ConnectionService.BIND");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(connect, new ComponentName(app, ConnectionService.class),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(connect));
    }

    /** Adds a song to the library as setUp does, with its album; returns its id. */
    private String addSong(File folder, String name, String title, String artist, String album) throws Exception {
        File file = song(folder, name, title, artist);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        LibraryScan.folder(folder, 60000);
        return trackId(file);
    }

    /** The library's id of a scanned file. */
    private String trackId(File file) {
        return trackId(MediaLibrary.Audio.Track.CONTENT_URI, file);
    }

    private String trackId(Uri table, File file) {
        Cursor c = app.getContentResolver().query(table, new String[] {"_id"},
                "_data=?", new String[] {file.getAbsolutePath()}, null);
        assertTrue(c.moveToFirst());
        String id = c.getString(0);
        c.close();
        return id;
    }

    /** The lyrics page shows the playing song's lyrics from the lyrics server. */
    @Test
    public void lyricsPageShowsThePlayingSongsLyrics() throws Exception {
        LyricsServer.start();
        String id = addSong(music, "d.wav", "Paper Boats", "Hana Ito", "Small Rooms");
        MusicPlayerActivity player = openPlayer(new String[] {id}, 0, "Paper Boats");
        ((ViewPager) player.findViewById(R.id.pager)).setCurrentItem(2);
        final ViewGroup lines = (ViewGroup) player.findViewById(jp.co.zennedor.lyrimokit.R.id.INTERNAL_MAIN_CONTAINER_ID);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lines.getChildCount() == 4;
            }
        });
        assertEquals("And sent them down the river",
                ((TextView) ((ViewGroup) lines.getChildAt(1)).getChildAt(0)).getText().toString());
    }

    /** The options page of the player screen, shown. */
    private View options(MusicPlayerActivity player) {
        ((ViewPager) player.findViewById(R.id.pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return player.findViewById(R.id.btn_fb).getRootView();
    }

    /** Sharing the playing song from the player options opens the system's share sheet. */
    @Test
    public void sharingASongOpensTheShareSheet() throws Exception {
        MusicPlayerActivity player = openPlayer(ids, 2, "Night");
        options(player).findViewById(R.id.btn_fb).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Night / Cyan\n") && text.contains("Night%20Cyan"));
    }

    /** The player options go to the song's artist in the library and to the artist's store page. */
    @Test
    public void optionsGoToTheArtistInTheLibraryAndTheStore() throws Exception {
        View options = options(openPlayer(ids, 0, "Morning"));
        options.findViewById(R.id.btn_playing_artist).performClick();
        Intent library = shadowOf(app).getNextStartedActivity();
        assertEquals("action_start_artist_album_list", library.getAction());
        assertEquals("Aoi", ((MediaParcelable) library.getParcelableExtra("key_value_media_parcelable")).getArtistName());

        View artistInfo = options.findViewById(R.id.btn_artist_info);
        assertTrue(artistInfo.isEnabled());
        artistInfo.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, StoreTrackArtistActivity.class), store.getComponent());
        assertEquals("Aoi", store.getStringExtra("key_value_artist_name"));
    }

    /** The playing song, chosen in the player options' ringtone dialog, becomes the ringtone. */
    @Test
    public void aSongIsSetAsRingtone() throws Exception {
        View options = options(openPlayer(ids, 0, "Morning"));
        DeviceMediaStore.path = new File(music, "a.wav").getAbsolutePath();
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        options.findViewById(R.id.btn_ringtone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.player_ringtone_checkbox_melody).performClick();
        dialog.findViewById(R.id.player_ringtone_button_submit).performClick();
        assertEquals("1", DeviceMediaStore.updated.getAsString(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(Uri.parse("content://media/external/audio/media/42"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(app.getString(R.string.ringtone_message_saved), ShadowToast.getTextOfLatestToast());
    }

    /** A copy-protected song bought from the store is refused as ringtone. */
    @Test
    public void aCopyProtectedSongIsRefusedAsRingtone() throws Exception {
        String id = addSong(app.getDir("media", Context.MODE_PRIVATE), "p.wav", "Paper Boats", "Hana Ito", "Small Rooms");
        MusicPlayerActivity player = openPlayer(new String[] {id}, 0, "Paper Boats");
        options(player).findViewById(R.id.btn_ringtone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(player.getSupportFragmentManager(), PlayerRingtoneForwardLockDialogFragment.class));
        assertFalse(shown(player.getSupportFragmentManager(), PlayerRingtoneFragment.class));
    }

    /**
     * The playlist choice of the player options, open when the screen is made again (a turn of the
     * device), closes, as its song and listener are gone; chosen again, it adds the song.
     */
    @Test
    public void thePlaylistChoiceClosesWhenTheScreenIsMadeAgain() throws Exception {
        startApp();
        long drive = Long.parseLong(MediaFileRemover.createPlaylistWithTracks(app, "Drive",
                new Long[] {Long.valueOf(ids[1])}, 1).getPlaylistId());
        ActivityController<MusicPlayerActivity> player = Robolectric.buildActivity(MusicPlayerActivity.class,
                new Intent(app, MusicPlayerActivity.class).putExtra("track_id_list", ids).putExtra("index", 0)).setup();
        deliverStarted("PLAY_PLAYLIST");
        waitForSong("Morning");
        options(player.get()).findViewById(R.id.btn_playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(player.get().getSupportFragmentManager(), PlaylistChoiceDialogFragment.class));
        player.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(player.get().getSupportFragmentManager(), PlaylistChoiceDialogFragment.class));

        options(player.get()).findViewById(R.id.btn_playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        choices.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, MediaFileRemover.getPlaylistTracks(app, drive).size());
    }

    private static boolean shown(FragmentManager manager, Class<?> type) {
        for (Fragment f : manager.getFragments()) {
            if (f != null && (type.isInstance(f) || shown(f.getChildFragmentManager(), type))) {
                return true;
            }
        }
        return false;
    }

    /** A video of the library, started from its list, plays in the video player. */
    @Test
    public void aLibraryVideoPlays() throws Exception {
        VideoActivity video = playVideo("Live Clip", "Aoi");
        assertEquals("Live Clip", ((TextView) video.findViewById(R.id.video_text_title)).getText().toString());
    }

    /** The headset's play/pause key works again half a second after the last press it took. */
    @Test
    public void videoHeadsetKeyWorksAgainHalfASecondAfterTheLastTakenPress() throws Exception {
        VideoView view = (VideoView) playVideo("Live Clip", "Aoi").findViewById(R.id.video_player);
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        view.onKeyDown(key.getKeyCode(), key);
        assertFalse(view.isPlaying());
        // the key is timed by the wall clock; a press too soon after the pause is ignored
        Thread.sleep(100);
        view.onKeyDown(key.getKeyCode(), key);
        Thread.sleep(600);
        view.onKeyDown(key.getKeyCode(), key);
        assertTrue(view.isPlaying());
    }

    /** The video player shows the lyrics of the playing video from the lyrics server. */
    @Test
    public void videoShowsItsLyrics() throws Exception {
        LyricsServer.start();
        VideoActivity video = playVideo("Paper Boats", "Hana Ito");
        final ViewGroup lines = (ViewGroup) video.findViewById(R.id.video_lyrics_port)
                .findViewById(jp.co.zennedor.lyrimokit.R.id.INTERNAL_MAIN_CONTAINER_ID);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lines.getChildCount() == 4;
            }
        });
        assertEquals("One for you and one for me",
                ((TextView) ((ViewGroup) lines.getChildAt(2)).getChildAt(0)).getText().toString());
    }

    /** Scans a video into the library, starts it as the video list does, and waits for it to play. */
    private VideoActivity playVideo(String title, String artist) throws Exception {
        String id = trackId(MediaLibrary.Video.Media.CONTENT_URI, addVideo(title, artist));
        startApp();
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        VideoActivity.startWithIndex(library, new String[] {id}, 0);
        return playVideo(shadowOf(library).getNextStartedActivity());
    }

    /** A short video on the storage, scanned into the library. */
    private File addVideo(String title, String artist) throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        File clip = new File(movies, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
        }
        String path = clip.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        LibraryScan.folder(movies, 60000);
        return clip;
    }

    /** Opens the video player as the intent asks and waits for the video to play. */
    private VideoActivity playVideo(Intent open) throws Exception {
        assertEquals(new ComponentName(app, VideoActivity.class), open.getComponent());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, open).setup().get();
        final VideoView view = (VideoView) video.findViewById(R.id.video_player);
        // The display creates the video's surface, which Robolectric leaves to the test.
        ShadowSurfaceView.FakeSurfaceHolder surface = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.isPlaying();
            }
        });
        return video;
    }

    /** A video opened from another app is handed on by the launcher to the video player, which plays it. */
    @Test
    public void aVideoOpenedFromAnotherAppPlays() throws Exception {
        File clip = addVideo("Live Clip", "Aoi");
        startApp();
        Intent forwarded = new Intent(app, MenuActivity.class).setAction(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(clip), "video/mp4");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, forwarded).create().get();
        VideoActivity video = playVideo(shadowOf(menu).getNextStartedActivity());
        assertEquals("Live Clip", ((TextView) video.findViewById(R.id.video_text_title)).getText().toString());
    }

    /** A song opened from another app is handed on by the launcher to the player, which plays it. */
    @Test
    public void aSongOpenedFromAnotherAppPlays() throws Exception {
        startApp();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(music, "b.wav")), "audio/x-wav");
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Intent forwarded = new Intent(app, MenuActivity.class).setAction(view.getAction()).setDataAndType(view.getData(), view.getType());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, forwarded).create().get();
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(new ComponentName(app, MusicPlayerActivity.class), open.getComponent());
        Robolectric.buildActivity(MusicPlayerActivity.class, open).setup();
        deliverStarted("PLAY_PLAYLIST");
        waitForSong("Noon");
    }

    /** With automatic lyrics off (eco mode), the lyrics page fetches them only when asked. */
    @Test
    public void lyricsPageWaitsForATapWhenAutomaticLyricsAreOff() throws Exception {
        LyricsServer.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_eco_auto_lyrics", false).commit();
        String id = addSong(music, "d.wav", "Paper Boats", "Hana Ito", "Small Rooms");
        MusicPlayerActivity player = openPlayer(new String[] {id}, 0, "Paper Boats");
        ((ViewPager) player.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals(app.getString(R.string.player_lyric_msg_power_saving_title),
                ((TextView) player.findViewById(R.id.lyric_error_title)).getText().toString());
        final ViewGroup lines = (ViewGroup) player.findViewById(jp.co.zennedor.lyrimokit.R.id.INTERNAL_MAIN_CONTAINER_ID);
        assertEquals(0, lines.getChildCount());
        player.findViewById(R.id.lyric_button_connect).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lines.getChildCount() == 4;
            }
        });
    }

    /** For a song the lyrics server lacks, the lyrics page says so and sends a request for them. */
    @Test
    public void lyricsPageAsksForMissingLyrics() throws Exception {
        LyricsServer.start();
        String id = addSong(music, "e.wav", "Unheard Song", "Hana Ito", "Small Rooms");
        MusicPlayerActivity player = openPlayer(new String[] {id}, 0, "Unheard Song");
        ((ViewPager) player.findViewById(R.id.pager)).setCurrentItem(2);
        final View request = player.findViewById(R.id.lyric_button_request);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return request.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(app.getString(R.string.player_lyric_msg_error_title_1),
                ((TextView) player.findViewById(R.id.lyric_error_title)).getText().toString());
        request.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.settingsDialog).performClick();
        assertFalse(request.isEnabled());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.player_lyric_request_send).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** A song opened from another app that the library doesn't know yet is scanned in, then played. */
    @Test
    public void aSongOpenedBeforeItsScanIsScannedThenPlayed() throws Exception {
        startApp();
        File fresh = song(music, "f.wav", "Dawn", "Dai");
        Intent bind = new Intent(app, MediaScannerService.class);
        ServiceController<MediaScannerService> scanner = Robolectric.buildService(MediaScannerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MediaScannerService.class),
                scanner.get().onBind(bind));
        Intent forwarded = new Intent(app, MenuActivity.class).setAction(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(fresh), "audio/x-wav");
        final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, forwarded).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(menu).getNextStartedActivity());
        Intent scan;
        do {
            scan = shadowOf(app).getNextStartedService();
        } while (!MediaScannerService.class.getName().equals(scan.getComponent().getClassName()));
        scanner.withIntent(scan).startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(menu).peekNextStartedActivity() != null;
            }
        });
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(new ComponentName(app, MusicPlayerActivity.class), open.getComponent());
        assertEquals(Arrays.asList(trackId(fresh)), Arrays.asList(open.getStringArrayExtra("track_id_list")));
        scanner.destroy();
    }

    /** Sharing to Twitter links the account first, then posts the comment to the share sheet. */
    @Test
    public void sharingToTwitterLinksTheAccountThenPosts() throws Exception {
        View options = options(openPlayer(ids, 2, "Night"));
        options.findViewById(R.id.btn_twitter).performClick();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, TwitterActivity.class), link.getComponent());
        Robolectric.buildActivity(TwitterActivity.class, link).setup();

        options.findViewById(R.id.btn_twitter).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog feed = ShadowDialog.getLatestDialog();
                return feed != null && feed.findViewById(R.id.sns_feed_button_ok) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.sns_feed_button_ok).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Night") && text.contains("Night%20Cyan"));
    }

    /** For an artist the store knows, the player options offer the artist's songs from the store. */
    @Test
    public void optionsRecommendTheArtistsSongsFromTheStore() throws Exception {
        startApp();
        // in the app's own media folder, which the full scan below reads
        String id = addSong(app.getDir("media", Context.MODE_PRIVATE), "g.m4a", "Paper Boats", "Hana Ito", "Small Rooms");
        Intent scanStart = new Intent(MediaScannerService.ACTION_SCANSTART).setPackage(app.getPackageName());
        ServiceController<MediaScannerService> scanner = Robolectric.buildService(MediaScannerService.class, scanStart).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(scanStart,
                new ComponentName(app, MediaScannerService.class), scanner.get().onBind(scanStart));
        ServiceController<MediaScannerManagerService> manager = Robolectric.buildService(MediaScannerManagerService.class).create();
        manager.withIntent(new Intent("jp.alvono.android.store.service.ArtistIdsCollectService.MEDIASCAN_START")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!MediaScannerService.ACTION_SCANSTART.equals(started.getAction()));
        scanner.withIntent(started).startCommand(0, 2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor c = MediaLibraryHelper.getAllArtistCursor(app, new String[] {"artist", "alvono_artist_id"});
                String storeId = null;
                while (c.moveToNext()) {
                    if ("Hana Ito".equals(c.getString(0))) {
                        storeId = c.getString(1);
                    }
                }
                c.close();
                return "1002".equals(storeId);
            }
        });
        manager.destroy();
        scanner.destroy();

        View recommend = options(openPlayer(new String[] {id}, 0, "Paper Boats")).findViewById(R.id.btn_recommend_music);
        assertTrue(recommend.isEnabled());
        recommend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView songs = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.trial_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return songs.getCount() > 0;
            }
        });
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < songs.getCount(); i++) {
            titles.add(((TrialParcelable) songs.getItemAtPosition(i)).getTitle());
        }
        assertEquals(Arrays.asList("Paper Boats", "Light in Small Rooms"), titles);
    }
}
