/*
 * Plain JUnit tests, with no Robolectric, of the KsdStateManager singleton. Because every test
 * gets the same instance, clear() resets states, flags and entries before each one. One test
 * covers the download list keyed by product and track, and the other shows which clear call resets
 * which kind of data.
 */
package jp.alvono.android.store.ksd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The selection and download-list rules that the purchase history list and the download task share. */
public class KsdStateManagerTest {

    /**
     * getInstance returns the shared manager, so state left by one test would reach the next
     * without the clearing.
     */
    private final KsdStateManager manager = KsdStateManager.getInstance();

    @Before
    public void clear() {
        manager.clearStates();
        manager.clearFlags();
        manager.clearEntries();
    }

    @Test
    public void downloadListMatchesWholeEntriesAndEmptiesAsDownloadsFinish() {
        manager.updateList("album", "track1", true);
        manager.updateList("album", "track2", true);
        manager.updateList("single", null, true);
        manager.updateList("single", null, true);
        // The repeated ("single", null) is counted once, giving 3 entries.
        assertEquals(3, manager.countEntries());

        // A match needs both parts: ("album", null) misses the album's track entries, and
        // ("single", "single") misses ("single", null).
        assertTrue(manager.containsEntry("album", "track1"));
        assertFalse(manager.containsEntry("album", null));
        assertFalse(manager.containsEntry("single", "single"));

        // updateList with false takes an entry out, as removeEntry does.
        manager.updateList("album", "track2", false);
        manager.removeEntry("single", null);
        assertEquals(1, manager.countEntries());
        manager.removeEntry("album", "track1");
        assertEquals(0, manager.countEntries());
    }

    @Test
    public void clearingPositionsKeepsKeysAndTheDownloadList() {
        manager.setState(2, true);
        manager.setStateFor(2, 0, true);
        manager.setBooleanFlag("track1", true);
        manager.updateList("album", "track1", true);
        assertTrue(manager.isEnabled(2));
        // Asking with the two numbers swapped finds nothing.
        assertFalse(manager.isEnabledFor(0, 2));

        // clearStates drops the position states but keeps flags and download entries.
        manager.clearStates();
        assertFalse(manager.isEnabled(2));
        assertFalse(manager.isEnabledFor(2, 0));
        assertTrue(manager.isFlagSet("track1"));
        assertTrue(manager.hasEntry("album", "track1"));

        // Flags are cleared only by clearFlags.
        manager.clearFlags();
        assertFalse(manager.isFlagSet("track1"));
    }
}
