package jp.co.zennedor.lyrimokit;

/**
 * A lyrics request made by {@link LyrimoClientBuilder#create()}. Its result reaches the builder's
 * {@link LyrimoClientListener}.
 */
public interface LyrimoClient {

    /**
     * Sends the request in the background.
     */
    void execute();

    /**
     * Stops the request and reports onCancelled.
     */
    void cancel();
}
