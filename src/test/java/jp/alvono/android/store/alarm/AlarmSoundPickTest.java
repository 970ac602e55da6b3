/*
 * Drives the alarm sound picker from end to end under Robolectric. setUp writes two tagged WAV
 * files to mounted external storage and scans them. The tests then open an alarm's detail screen,
 * switch its sound row over to the picker, tap "High Noon" and save. Each screen hands the next
 * one on as its result intent, so every step reads the previous activity's result and builds the
 * next activity from it. settle drains the main looper between steps, and fragment finds a
 * fragment at any depth of an activity's fragment tree.
 */
package jp.alvono.android.store.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.LibraryScan;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SettingsActivity;
import jp.alvono.android.store.adapter2.ArtistTrackListAdapter;
import jp.alvono.android.store.fragment.alarm.AlarmDetailFragment;
import jp.alvono.android.store.fragment.alarm.SoundArtistListFragment;
import jp.alvono.android.store.fragment.alarm.SoundArtistTrackListFragment;
import jp.alvono.android.store.fragment.alarm.SoundTrackListFragment;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingDetailFragment;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingListFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.service.ConnectionService;
import standin.store.StoreServer;

/** The alarm's sound picked from the songs in the library comes back to the alarm detail and is saved. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSoundPickTest {

    private Application app;
    /**
     * Music folder under the shadow external storage; the songs are written here, and the saved
     * sound path is checked against it.
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        // Cleared before each test so a helper from an earlier test is not reused.
        AlarmDatabaseHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
        // Every permission in REQUIRED_PERMISSIONS is granted before any screen is built.
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        Intent bind = new Intent(app, ConnectionService.class).setAction("jp.alvono.android.store.service.ConnectionService.BIND");
        // Binding ConnectionService with this intent returns the binder of a real service created
        // here, so screens that bind it get a live connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(bind));
        // The mounted state is set before the directory is used, so external storage reads as
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        song("dawn.wav", "Dawn Chorus", "Aoi");
        song("noon.wav", "High Noon", "Beni");
        // Scans only after both songs exist; the picker tests expect both of them to be listed.
        LibraryScan.folder(music, 20000);
    }

    /** A short WAV song with its tags on the storage. */
    private File song(String name, String title, String artist) throws Exception {
        File file = new File(music, name);
        // 44 bytes of header room plus 800 data bytes, all zero except the RIFF tag copied into
        // the first four.
        byte[] wav = new byte[44 + 800];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        String path = file.getAbsolutePath();
        // Tags are keyed by absolute path, so the scan sees them only if it reads that same path;
        // for example, noon.wav gets title "High Noon", artist "Beni" and album "High Noon album".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, title + " album");
        // Duration in milliseconds, so each song is 60 seconds long.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        return file;
    }

    /**
     * Runs main-looper tasks ten times with 50 ms sleeps in between, at least half a second in
     * all, so work on other threads can post its results back; a last idle then runs whatever the
     * final sleep let in.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Breadth-first walk: child fragments are appended to this list and the loop re-reads its
        // size, so nested fragments are checked after their parents.
        List<Fragment> found = new ArrayList<Fragment>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < found.size(); i++) {
            Fragment f = found.get(i);
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            // Null entries and fragments that are not added are not descended into.
            if (f != null && f.isAdded()) {
                found.addAll(f.getChildFragmentManager().getFragments());
            }
        }
        // Reached only when no fragment at any depth is of the wanted type.
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Picks "High Noon" on the song page of the sound picker; returns the detail screen it comes back to. */
    private SettingsActivity pickHighNoon(Intent open) throws Exception {
        // The intent must target the picker, or the test fails here before anything is built.
        assertEquals(SoundActivity.class.getName(), open.getComponent().getClassName());
        SoundActivity sound = Robolectric.buildActivity(SoundActivity.class, open).setup().get();
        settle();
        ((ViewPager) sound.findViewById(R.id.pager)).setCurrentItem(1, false);
        settle();
        // Looked up only after the pager has moved to page 1 and settled, so the song fragment
        // exists.
        ListView songs = fragment(sound, SoundTrackListFragment.class).getListView();
        ListAdapter rows = songs.getAdapter();
        int picked = -1;
        // The row is found by title rather than by position, so list order does not matter; if
        // several rows match, the last one wins.
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof MediaParcelable && "High Noon".equals(((MediaParcelable) row).getTitle())) {
                picked = i;
            }
        }
        // Clicks the list with a freshly built view of the row, its position and its id, as a tap
        // on that row would.
        songs.performItemClick(rows.getView(picked, null, songs), picked, rows.getItemId(picked));
        settle();

        // The picker hands back the next screen as its result intent, and that intent must name
        // SettingsActivity.
        Intent back = shadowOf(sound).getResultIntent();
        assertEquals(SettingsActivity.class.getName(), back.getComponent().getClassName());
        // A new detail screen is built from that intent alone, so the picked song has to travel
        // inside the intent.
        SettingsActivity detail = Robolectric.buildActivity(SettingsActivity.class, back).setup().get();
        settle();
        return detail;
    }

    /** Clicks, in the form's rows, the sound row's random switch and then the row itself. */
    private static void openPicker(ListView form) {
        // Only adapter rows between the headers and the footers are looked at, and each is built
        // fresh with no view to reuse.
        for (int i = form.getHeaderViewsCount(); i < form.getCount() - form.getFooterViewsCount(); i++) {
            View sound = form.getAdapter().getView(i, null, form).findViewById(R.id.soundalarm_layout);
            // Every visible sound row found gets both clicks, in this order.
            if (sound != null && sound.getVisibility() == View.VISIBLE) {
                // a new alarm rings a random sound; with that off, the sound row opens the picker
                sound.findViewById(R.id.sub_sound2).performClick();
                sound.findViewById(R.id.sub_sound_to).performClick();
            }
        }
    }

    /** On an artist's song page of the picker, a song's row handed back for a new-song promotion is built anew. */
    @Test
    public void anArtistSongRowReusedForAPromotionShowsThePromotion() {
        ArtistTrackListAdapter rows = new ArtistTrackListAdapter(app, R.layout.adapter_artisttracklist_alarm_item, 0);
        MediaParcelable song = new MediaParcelable();
        song.setTitle("Dawn Chorus");
        MediaParcelable promotion = new MediaParcelable();
        promotion.setTitle("High Noon");
        promotion.setMediaype(-3);
        rows.add(song);
        rows.add(promotion);
        // Row 0's view is handed back as the convertView for row 1, so the adapter must rebuild or
        // reset it for the promotion rather than show a plain song row.
        View row = rows.getView(1, rows.getView(0, null, null), null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.promotion_item).getVisibility());
    }

    @Test
    public void aSongPickedFromTheLibraryIsTheAlarmsSound() throws Exception {
        // Settings "alarm": the list, then a new alarm's detail screen
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).setAction("from_option_fragment")).setup().get();
        settle();
        // newAlarm opens a new alarm's detail inside the same activity; the fragment lookup below
        // fails if that detail is not shown.
        settings.findViewById(R.id.newAlarm).performClick();
        settle();
        openPicker(fragment(settings, AlarmDetailFragment.class).getListView());
        settle();

        // a screen hands the next one back as its result, and the screen below starts it (BaseActivity)
        Intent open = shadowOf(settings).getResultIntent();
        SettingsActivity detail = pickHighNoon(open);
        // Save is pressed on the detail built from the picker's result, not on the first settings
        // activity.
        detail.findViewById(R.id.saveAlarm).performClick();
        settle();

        List<Alarm> saved = AlarmDatabaseHelper.getInstance(app).getAlarms();
        // Exactly one alarm: the new one, saved once.
        assertEquals(1, saved.size());
        // The song's title lands in description, and its file's absolute path lands in label.
        assertEquals("High Noon", saved.get(0).description);
        assertEquals(new File(music, "noon.wav").getAbsolutePath(), saved.get(0).label);
        // memo must be set too, whatever its value.
        assertNotNull(saved.get(0).memo);
    }

    /** The ranking alarm's sound is picked the same way: its draft comes back with the song and is saved. */
    @Test
    public void aSongPickedForARankingAlarmIsItsSound() throws Exception {
        StoreServer.start();
        DeviceInfo.createInstance(app);
        // DeviceInfo is created before LoginHelper is used, and the login must report SUCCESS
        // before any screen is built.
        assertEquals(LoginHelper.LoginResult.SUCCESS, new LoginHelper(app).login());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Waits for at most 40 settles, each at least half a second long, and stops as soon as
        // key_update_setting_time is stored.
        for (int i = 0; i < 40 && !prefs.contains("key_update_setting_time"); i++) {
            settle();
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).setAction("from_ranking_store")).setup().get();
        settle();
        ListView list = fragment(settings, AlarmRankingListFragment.class).getListView();
        // Clicks the first row after the headers, built fresh, to open that ranking alarm's
        // detail.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
        settle();
        openPicker(fragment(settings, AlarmRankingDetailFragment.class).getListView());
        settle();

        SettingsActivity detail = pickHighNoon(shadowOf(settings).getResultIntent());
        // Fails unless the detail screen that comes back shows the ranking alarm's detail
        // fragment.
        fragment(detail, AlarmRankingDetailFragment.class);
        detail.findViewById(R.id.saveAlarm).performClick();
        settle();

        // Reads back flavor 1; because exactly one flavor must exist, the pick did not add a
        // second one.
        Alarm saved = AlarmDatabaseHelper.getInstance(app).getAlarmFlavor(1);
        assertEquals("High Noon", saved.description);
        assertEquals(new File(music, "noon.wav").getAbsolutePath(), saved.label);
        assertEquals(1, AlarmDatabaseHelper.getInstance(app).getAlarmFlavors().size());
    }

    /** An artist's song page of the picker shows the artist's name over the artist's songs. */
    @Test
    public void anArtistsSongPageShowsTheArtistOverItsSongs() throws Exception {
        // Built with no intent, unlike the picker in pickHighNoon, which gets the detail screen's
        // intent.
        SoundActivity sound = Robolectric.buildActivity(SoundActivity.class).setup().get();
        settle();
        ListAdapter artists = fragment(sound, SoundArtistListFragment.class).getListView().getAdapter();
        MediaParcelable aoi = null;
        for (int i = 0; i < artists.getCount(); i++) {
            // Keeps the last artist row named "Aoi"; the scan in setUp gives Aoi the single song
            // "Dawn Chorus".
            if (artists.getItem(i) instanceof MediaParcelable && "Aoi".equals(((MediaParcelable) artists.getItem(i)).getArtistName())) {
                aoi = (MediaParcelable) artists.getItem(i);
            }
        }
        // The artist's song page is shown straight from the chosen artist row instead of through a
        // click.
        sound.showFragment(SoundArtistTrackListFragment.newInstance(aoi));
        settle();
        ListView songs = fragment(sound, SoundArtistTrackListFragment.class).getListView();
        // Position 0 is the header row that carries the artist name, and the songs start at
        // getHeaderViewsCount().
        View header = songs.getAdapter().getView(0, null, songs);
        assertEquals("Aoi", ((TextView) header.findViewById(R.id.text_artist)).getText().toString());
        assertEquals("Dawn Chorus", ((MediaParcelable) songs.getAdapter().getItem(songs.getHeaderViewsCount())).getTitle());
    }
}
