package jp.alvono.android.store.ksd.download;

/**
 * Decodes a response body before it is parsed. The responses the app receives are plain XML,
 * which needs no decoding, so the text is handed back as it came.
 */
public class ContentDecoder {

    public static String decode(String content) {
        return content;
    }
}
