/*
 * Parse failure thrown by response parsers, either wrapping a cause or carrying fixed codes.
 */
package jp.co.zennedor.lyrimokit;

class ResponseParseError extends LyrimoError {

    public ResponseParseError(String message, Throwable t) {
        super(message, t);
    }
    public ResponseParseError(String message) {
        super(message, 200, 99);
    }
}
