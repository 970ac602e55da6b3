/*
 * Checks that RepeatUtil.fromValue maps each RepeatType's stored int back to that same type, and
 * that getLabel resolves labels through the Robolectric application's resources.
 */
package jp.alvono.android.store.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.alvono.android.store.util.RepeatUtil.RepeatType;

/** An alarm's stored repeat value reads back as its kind; snooze and unknown values read as no repeat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RepeatUtilTest {

    @Test
    public void storedValuesReadBackAsTheirRepeatKind() {
        for (RepeatType type : RepeatType.values()) {
            // SnoozeType is the one kind that does not round-trip: its stored value reads back as
            // None, so the expected type is swapped before comparing.
            RepeatType expected = type == RepeatType.SnoozeType ? RepeatType.None : type;
            assertEquals(expected, RepeatUtil.fromValue(type.getValue()));
        }
        assertEquals(RepeatType.None, RepeatUtil.fromValue(-1));
        assertEquals("毎月末日", RepeatUtil.getLabel(RepeatType.RepeateEndMonth, RuntimeEnvironment.getApplication()));
        // SnoozeType has no label of its own: getLabel gives an empty string for it, not null.
        assertEquals("", RepeatUtil.getLabel(RepeatType.SnoozeType, RuntimeEnvironment.getApplication()));
    }
}
