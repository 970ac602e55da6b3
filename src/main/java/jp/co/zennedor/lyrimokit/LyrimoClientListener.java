package jp.co.zennedor.lyrimokit;

/**
 * Receives the result of a {@link LyrimoClient} on the UI thread.
 */
public interface LyrimoClientListener {

    /**
     * @param data the found {@link LyrimoSong} for LYRICS and SEARCH, true for REQUEST
     */
    void onCompleted(Object data);

    void onError(LyrimoError e);

    void onCancelled();
}
