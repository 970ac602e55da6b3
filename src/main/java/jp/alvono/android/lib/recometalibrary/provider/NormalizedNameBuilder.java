/*
 * Turns a display name into a hex-encoded primary-strength collation key, so names that differ
 * only in ways the collator ignores, or only in non-letter, non-digit characters, map to the same
 * string. allNormalizedNameVariants splits a name into words, builds every word order with the
 * permutation helpers, and normalizes each concatenation. normalize runs lettersAndDigitsOnly,
 * then the shared collator, then encodeHex. The collator and the hex lookup tables are built once
 * in the static initializer and shared by all calls.
 */
package jp.alvono.android.lib.recometalibrary.provider;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

final class NormalizedNameBuilder {
    private static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Precomputed hex pair for each unsigned byte value, for example byte 0x3C gives FIRST_CHAR
     * '3' and SECOND_CHAR 'C'.
     */
    private static final char[] FIRST_CHAR = new char[256];
    private static final char[] SECOND_CHAR = new char[256];
    /**
     * Primary strength compares base letters only, and canonical decomposition lets precomposed
     * and decomposed forms of a character give equal keys; the locale is read once, when the class
     * loads.
     */
    private static final RuleBasedCollator sCompressingCollator;

    static {
        for (int i = 0; i < 256; i++) {
            FIRST_CHAR[i] = HEX_DIGITS[(i >> 4) & 0xF];
            SECOND_CHAR[i] = HEX_DIGITS[i & 0xF];
        }
        sCompressingCollator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
        sCompressingCollator.setStrength(Collator.PRIMARY);
        sCompressingCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
    }

    /**
     * Encoding stops at the first zero byte when truncateZeros is set, so nothing after it reaches
     * the string; index counts the chars actually written.
     */
    private static String encodeHex(final byte[] bytes, final boolean truncateZeros) {
        final char[] result = new char[bytes.length * 2];
        int index = 0;

        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte into 0 to 255 before table lookup, for example -1
            // becomes 255 and encodes as "FF".
            final int value = (((int) bytes[i]) & 0xFF);
            if (value == 0 && truncateZeros) {
                break;
            }
            result[index++] = FIRST_CHAR[value];
            result[index++] = SECOND_CHAR[value];
        }

        return new String(result, 0, index);
    }

    /**
     * Depth-first fill: states marks the indexes already placed in data, and each full array is
     * cloned before the slot is reused, which yields all n! orders.
     */
    private static void permutation(int nStep, int[] data, boolean[] states, ArrayList<int[]> result) {
        if (nStep == data.length) {
            result.add(data.clone());
        } else {
            for (int i = 0; i < data.length; i++) {
                if (!states[i]) {
                    data[nStep] = i;
                    states[i] = true;
                    permutation(nStep + 1, data, states, result);
                    states[i] = false;
                }
            }
        }
    }

    private static ArrayList<int[]> permutation(int n) {
        int[] data = new int[n];
        boolean[] states = new boolean[n];
        ArrayList<int[]> result = new ArrayList<>();

        permutation(0, data, states, result);
        return result;
    }

    public static HashSet<String> allNormalizedNameVariants(String source) {
        ArrayList<String> words = new ArrayList<>();
        // Runs of the pattern's separator characters split the words; a leading separator gives an
        // empty first word, which still counts toward the limit.
        for (String str : source.split("( | )+")) {
            words.add(str);
        }

        // More than four words returns an empty set, which caps the work at 4! = 24 orders.
        if (words.size() > 4) {
            return new HashSet<>();
        } else {
            ArrayList<int[]> orders = permutation(words.size());
            HashSet<String> set = new HashSet<>();

            for (int[] indexes : orders) {
                StringBuilder sb = new StringBuilder();
                for (int j : indexes) {
                    sb.append(words.get(j));
                }
                // An empty concatenation, as from an empty source, is skipped rather than
                // normalized.
                if (sb.length() > 0) {
                    String normalized = normalize(sb.toString());
                    set.add(normalized);
                }
            }

            // Separators are stripped by normalize, so the original word order gives the source's
            // own key; removing it leaves only reordered variants, and repeated words collapse in
            // the set.
            set.remove(normalize(source));
            return set;
        }
    }

    public static String normalize(final String name) {
        return encodeHex(sCompressingCollator.getCollationKey(lettersAndDigitsOnly(name)).toByteArray(), true);
    }

    /**
     * Compacts the copied char array in place and returns the original string when no character
     * was dropped.
     */
    private static String lettersAndDigitsOnly(final String s) {
        final char[] ar = s.toCharArray();
        int currentIndex = 0;
        for (int i = 0; i < ar.length; i++) {
            final char ch = ar[i];
            if (Character.isLetterOrDigit(ch)) {
                ar[currentIndex++] = ch;
            }
        }
        if (currentIndex != ar.length) {
            return new String(ar, 0, currentIndex);
        }
        return s;
    }
}
