/*
 * Measures and lays out a PredicateLayout that is 100 px wide and holds four 40×20 children, one
 * of them GONE, then checks where the visible ones land and how tall the layout becomes.
 */
package jp.alvono.android.store.artist;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Product icons wrap onto a new line instead of being cut off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PredicateLayoutTest {

    @Test
    public void childrenThatDoNotFitStartANewLine() {
        Application context = RuntimeEnvironment.getApplication();
        PredicateLayout layout = new PredicateLayout(context);
        View[] icons = new View[3];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = new View(context);
            icons[i].setMinimumWidth(40);
            icons[i].setMinimumHeight(20);
            layout.addView(icons[i], new ViewGroup.LayoutParams(40, 20));
        }
        // A GONE child takes no space, so icons[2] sits right after icons[0], at left 40.
        icons[1].setVisibility(View.GONE);
        View last = new View(context);
        layout.addView(last, new ViewGroup.LayoutParams(40, 20));

        // The width is fixed at 100, and an unspecified height lets the layout report its own.
        layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 100, layout.getMeasuredHeight());

        // Row one holds icons 0 and 2, filling 80 px; the last icon would end at 120 > 100, so it
        // wraps to x 0, y 20, and the height becomes two rows, 40.
        assertEquals(40, icons[2].getLeft());
        assertEquals(0, last.getLeft());
        assertEquals(20, last.getTop());
        assertEquals(40, layout.getMeasuredHeight());
    }
}
