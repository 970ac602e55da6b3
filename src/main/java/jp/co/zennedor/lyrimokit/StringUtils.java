/*
 * Static helpers for the lyrics kit: an emptiness check that treats null like an empty string, and
 * closers that accept null and swallow the IOException from close, so cleanup can call them
 * unconditionally.
 */
package jp.co.zennedor.lyrimokit;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

final class StringUtils {

    private StringUtils() {
    }

    /**
     * Null and "" are empty.
     */
    static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    static void closeReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) { }
        }
    }

    static void closeWriter(Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) { }
        }
    }
}
