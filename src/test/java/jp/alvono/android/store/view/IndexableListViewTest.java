/*
 * Builds an IndexableListView inside a FrameLayout and gives it an adapter with a chosen number of
 * one-letter sections. Then it looks up R.id.index_frame from the outer root. That lookup only
 * finds something if the list placed a frame under that root once the adapter was set. The tests
 * check how many letters the frame's bar holds, and that a list without a frame still takes a
 * touch.
 */
package jp.alvono.android.store.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.alvono.android.store.R;

/** The list's index bar shows one letter a section, and only for ten sections or more. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IndexableListViewTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Section i is the letter 'A' + i, and sections map one to one onto item positions, so the
     * section count equals the item count; a count of 12 gives sections A through L.
     */
    private static class SectionAdapter extends ArrayAdapter<String> implements SectionIndexer {
        private final String[] sections;

        SectionAdapter(Application context, int count) {
            super(context, android.R.layout.simple_list_item_1);
            sections = new String[count];
            for (int i = 0; i < count; i++) {
                sections[i] = String.valueOf((char) ('A' + i));
                add(sections[i]);
            }
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            return section;
        }

        @Override
        public int getSectionForPosition(int position) {
            return position;
        }
    }

    /**
     * Returns null when no view with index_frame exists under root, which is what the nine-section
     * case expects.
     */
    private ViewGroup listIn(ViewGroup root, int sections) {
        FrameLayout parent = new FrameLayout(context);
        root.addView(parent);
        IndexableListView list = new IndexableListView(context);
        parent.addView(list);
        list.setIndexBarScrollEnabled(true);
        list.setAdapter(new SectionAdapter(context, sections));
        return (ViewGroup) root.findViewById(R.id.index_frame);
    }

    @Test
    public void indexBarHasALetterForEachOfTenOrMoreSections() {
        ViewGroup frame = listIn(new FrameLayout(context), 12);
        // The frame's first child is the bar, with one child per section, so 12 sections give 12
        // letters.
        ViewGroup bar = (ViewGroup) frame.getChildAt(0);
        assertEquals(12, bar.getChildCount());
        // Nine sections is below the threshold, so no frame is added at all and the lookup gives
        // null.
        assertNull(listIn(new FrameLayout(context), 9));
    }

    @Test
    public void liftingAFingerFromAListWithoutABarIsHandled() {
        // The test has no assertion: a thrown exception on ACTION_UP is its only way to fail.
        FrameLayout root = new FrameLayout(context);
        listIn(root, 9);
        // Walks root to the FrameLayout parent to the list, the same nesting listIn built.
        IndexableListView list = (IndexableListView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
