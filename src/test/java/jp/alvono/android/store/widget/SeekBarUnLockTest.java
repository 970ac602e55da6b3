/*
 * Calls SeekBarUnLock's own onStopTrackingTouch directly, as a release would. It does this first
 * with progress one short of max and then exactly at max, and counts onUnlock calls.
 */
package jp.alvono.android.store.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The alarm screens' slider unlocks only when let go at the end, and always returns to the start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SeekBarUnLockTest {

    @Test
    public void unlocksOnlyWhenReleasedAtTheEnd() {
        SeekBarUnLock bar = new SeekBarUnLock(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener raise a count the test can read, since
        // captured locals must be effectively final.
        final int[] unlocks = new int[1];
        bar.setOnUnlockListener(new SeekBarUnLock.UnlockListener() {
            @Override
            public void onUnlock() {
                unlocks[0]++;
            }
        });

        bar.setProgress(bar.getMax() - 1);
        bar.onStopTrackingTouch(bar);
        assertEquals(0, unlocks[0]);
        // Even a release that does not unlock sends progress back to 0.
        assertEquals(0, bar.getProgress());

        bar.setProgress(bar.getMax());
        bar.onStopTrackingTouch(bar);
        assertEquals(1, unlocks[0]);
        assertEquals(0, bar.getProgress());
    }
}
