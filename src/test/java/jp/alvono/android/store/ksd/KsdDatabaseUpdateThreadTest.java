/*
 * Runs KsdDatabaseUpdateThread directly on the test thread after giving it rights and purchases,
 * then checks the count its listener reports and the rows stored. The first test counts rows by
 * display type through KsdDatabaseHelper. The second queries the KSD content provider for the row
 * written for a track. Each setter takes a list plus a map from KsdEntry to tracks; an empty map
 * means the entries have no tracks.
 */
package jp.alvono.android.store.ksd;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.appfront.v2.response.data.MusicFile;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.ksd.database.KsdContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** One page of the purchase history goes into the KSD provider, and the loader hears the row count. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KsdDatabaseUpdateThreadTest {

    @Test
    public void writesRightsAndPurchasesAndReportsTheRowsWritten() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous listener write a value the test can read; -1
        // means it was never called.
        final int[] reported = {-1};
        KsdDatabaseUpdateThread thread = new KsdDatabaseUpdateThread(context,
                new KsdDatabaseUpdateThread.UpdateListener() {
                    @Override
                    public void onUpdateComplete(int totalCount) {
                        reported[0] = totalCount;
                    }
                });
        Right2 right = new Right2();
        right.id = "right1";
        Purchase first = new Purchase();
        first.id = "purchase1";
        Purchase second = new Purchase();
        second.id = "purchase2";
        // One right and two purchases, each given with an empty track map.
        thread.setRightData(Arrays.asList(right), new HashMap<KsdLoader.KsdEntry, List<Track2>>());
        thread.setPurchaseData(Arrays.asList(first, second), new HashMap<KsdLoader.KsdEntry, List<Track2>>());

        // run(), not start(), so all the work is done before the assertions.
        thread.run();

        // 1 right + 2 purchases = 3 rows reported.
        assertEquals(3, reported[0]);
        KsdDatabaseHelper database = new KsdDatabaseHelper(context);
        // The right is counted under display type 0, and the two purchases under display type 2.
        assertEquals(1, database.countDisplayType0());
        assertEquals(2, database.countDisplayType2());
    }

    @Test
    public void writesATrackWithoutMusicFilesUnderItsOwnTitles() {
        Context context = RuntimeEnvironment.getApplication();
        KsdDatabaseUpdateThread thread = new KsdDatabaseUpdateThread(context,
                new KsdDatabaseUpdateThread.UpdateListener() {
                    @Override
                    public void onUpdateComplete(int totalCount) {
                    }
                });
        Right2 right = new Right2();
        right.id = "album1";
        // The entry's productId equals the right's id "album1", which ties the track list to that
        // right.
        KsdLoader.KsdEntry entry = new KsdLoader.KsdEntry();
        entry.productId = "album1";
        Track2 track = new Track2();
        track.id = "track1";
        track.title = new HashMap<String, String>();
        track.title.put("ja", "曲");
        track.title.put("kana", "きょく");
        track.title.put("en", "Song");
        // An empty musicfiles list gives a track that has no files.
        track.musicfiles = new ArrayList<MusicFile>();
        HashMap<KsdLoader.KsdEntry, List<Track2>> tracks = new HashMap<KsdLoader.KsdEntry, List<Track2>>();
        tracks.put(entry, Arrays.asList(track));
        thread.setRightData(Arrays.asList(right), tracks);

        thread.run();

        // Looks up the row by detail_product_id "track1"; it must exist and carry the track's own
        // kana and English titles.
        Cursor cursor = context.getContentResolver().query(KsdContract.RightTable.rightUri,
                new String[] {"product_title_lang_kana", "product_title_lang_en"},
                "detail_product_id=?", new String[] {"track1"}, null);
        assertEquals(true, cursor.moveToFirst());
        assertEquals("きょく", cursor.getString(0));
        assertEquals("Song", cursor.getString(1));
        cursor.close();
    }
}
