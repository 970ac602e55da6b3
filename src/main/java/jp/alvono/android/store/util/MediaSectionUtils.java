/*
 * Reads section counts and titles from a Bundle and turns them into each section's start index and
 * matching title lists, leaving out a "?" section.
 */
package jp.alvono.android.store.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

public class MediaSectionUtils {
    /**
     * Start index of each section; the last one is dropped when the titles contain "?".
     */
    public static ArrayList<Integer> getSectionIndexCounts(Bundle bundle) {
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
        if (bundle != Bundle.EMPTY) {
            int[] indexCounts = bundle.getIntArray("media_section_index_counts");
            String[] indexTitles = bundle.getStringArray("media_section_index_titles");
            int idx = 0;
            for (int i = 0; i < indexCounts.length; i++) {
                // The running total minus the current count gives each start, so counts [3, 2, 4]
                // become [0, 3, 5].
                idx = idx + +indexCounts[i];
                sectionIndices.add(idx - indexCounts[i]);
            }
            if (Arrays.asList(indexTitles).contains("?")) {
                sectionIndices.remove(sectionIndices.size() - 1);
            }
        }
        return sectionIndices;
    }

    /**
     * Section titles without "?".
     */
    public static ArrayList<String> getSectionIndexTitles(Bundle bundle) {
        ArrayList<String> sectionIndexTitles = null;
        if (bundle != Bundle.EMPTY) {
            String[] indexTitles = bundle.getStringArray("media_section_index_titles");
            sectionIndexTitles = new ArrayList<String>(Arrays.asList(indexTitles));
            if (Arrays.asList(indexTitles).contains("?")) {
                // remove drops only the first "?"; for Bundle.EMPTY this method returns null, not
                // an empty list.
                sectionIndexTitles.remove("?");
            }
        }
        return sectionIndexTitles;
    }
}
