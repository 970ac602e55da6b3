/*
 * Checks that ExitActivity.exit finishes the calling activity and starts ExitActivity with both
 * NEW_TASK and CLEAR_TASK set. It then checks that ExitActivity, launched from that recorded
 * intent, finishes itself at once.
 */
package jp.alvono.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Exiting closes the calling screen and clears the app's task. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExitActivityTest {

    @Test
    public void exitClearsTheTaskAndRemovesIt() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ExitActivity.exit(screen);
        assertTrue(screen.isFinishing());

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), started.getComponent().getClassName());
        // Masks the intent's flags down to these two bits, so any other flags it carries don't
        // affect the comparison.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Robolectric records started activities without running them, so the recorded intent is
        // launched here by hand.
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, started).setup().get();
        assertTrue(exit.isFinishing());
    }
}
