/*
 * Drives a VerticalSeekBar directly, without a window. The first test logs every onProgressChanged
 * call as text while checking that setProgress and setMax clamp progress and how the D-pad keys
 * behave. The second gives the bar a 30×100 track and a 20×20 thumb, measures it with UNSPECIFIED
 * specs and checks where layout puts the thumb.
 */
package jp.alvono.android.store.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The player's volume and equalizer bars keep progress within 0..max and report who moved them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VerticalSeekBarTest {

    @Test
    public void progressStaysInRangeAndKeysCountAsTheUser() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        final List<String> changes = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                // Each change is logged as its progress, with " user" added when fromUser is true,
                // so the final list shows both the order and the source of changes.
                changes.add(progress + (fromUser ? " user" : ""));
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            }
        });

        bar.setMax(10);
        // 15 is above max 10, so progress is clamped to 10.
        bar.setProgress(15);
        assertEquals(10, bar.getProgress());
        // D-pad up returns false and logs no change, while D-pad down is consumed and lowers
        // progress by one, from 10 to 9.
        assertFalse(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals(9, bar.getProgress());

        // Lowering max to 4 pulls progress 9 down to 4, and that change is reported with fromUser
        // false.
        bar.setMax(4);
        assertEquals(4, bar.getProgress());
        // Four changes in order: a 0 logged before setProgress, the clamped 10, the key's 9 marked
        // as from the user, and the 4 from setMax(4).
        assertEquals("[0, 10, 9 user, 4]", changes.toString());
    }

    @Test
    public void trackIsMeasuredWholeAndTheThumbCentredOnIt() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        ShapeDrawable track = new ShapeDrawable();
        track.setIntrinsicWidth(30);
        track.setIntrinsicHeight(100);
        ShapeDrawable thumb = new ShapeDrawable();
        thumb.setIntrinsicWidth(20);
        thumb.setIntrinsicHeight(20);
        bar.setProgressDrawable(track);
        bar.setThumb(thumb);
        // UNSPECIFIED lets the bar choose its own size, so its measured width comes only from its
        // drawables and padding.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bar.measure(unspecified, unspecified);
        int padding = bar.getPaddingLeft() + bar.getPaddingRight();
        // The width is the track's intrinsic 30 plus the horizontal padding.
        assertEquals(30 + padding, bar.getMeasuredWidth());
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
        // Centring the 20-wide thumb on the 30-wide track leaves (30 - 20) / 2 = 5 on each side,
        // so its bounds run from 5 to 25.
        assertEquals(5, thumb.getBounds().left);
        assertEquals(25, thumb.getBounds().right);
    }
}
