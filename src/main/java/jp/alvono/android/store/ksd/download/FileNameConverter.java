package jp.alvono.android.store.ksd.download;

import java.text.Normalizer;

/**
 * Turns full-width letters, digits and symbols of a file name into their half-width forms.
 */
class FileNameConverter {

    static String convert(String name) {
        if (name == null) {
            return null;
        }
        return Normalizer.normalize(name, Normalizer.Form.NFKC);
    }
}
