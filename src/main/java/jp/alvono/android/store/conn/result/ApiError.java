/*
 * Represents a failed API call as a status code, a message and an optional URL. The string
 * constructors build the message as the code's name from codeToName, a slash, and the caller's
 * text. The exception constructor instead stores the full stack trace and adds no name. url is set
 * only by the three-argument constructor, which AppFrontApiHelper uses to pass the update link
 * with codes -9 and -10.
 */
package jp.alvono.android.store.conn.result;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * API呼び出しエラー時の戻り値
 */
public class ApiError implements ApiResult {

    private int statusCode;
    private String message;
    private String url;

    public ApiError(int statusCode) {
        // With an empty detail the message is just the name and a slash; for example, -5 gives
        // OFF_LINE/.
        this(statusCode, "");
    }

    public ApiError(int statusCode, String msg) {
        this.statusCode = statusCode;
        // A null msg is appended as the text null, so -9 with a null msg gives FORCE_UPDATE/null.
        this.message = new StringBuilder(500)
                .append(codeToName(statusCode))
                .append("/")
                .append(msg).toString();
    }

    public ApiError(int statusCode, String msg, String url) {
        this(statusCode, msg);
        this.url = url;
    }

    public ApiError(int statusCode, Exception e) {
        this.statusCode = statusCode;
        // With a null exception the message stays null.
        if (e != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            e.printStackTrace(pw);
            // PrintWriter buffers its output, so without this flush the stream could still be
            // empty when it is read.
            pw.flush();
            this.message = baos.toString();
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    private String codeToName(int statusCode) {
        switch (statusCode) {

            case -10: {
                return "OPTIONAL_UPDATE";
            }
            case -9: {
                return "FORCE_UPDATE";
            }
            /* （システム）レスポンスが空 */
            case -8: {
                return "EMPTY_DATA";
            }
            /* （システム）パース時のエラー */
            case -7: {
                return "PARSE";
            }
            /* （システム）通信エラー （HTTPレスポンスコードがリクエストの処理に成功していない状態） */
            case -6: {
                return "HTTP_NG";
            }
            /* （システム）通信エラー （端末がオフライン状態） */
            case -5: {
                return "OFF_LINE";
            }
            /* （システム）HTTP通信のContent-Typeが不正 */
            case -4: {
                return "UNMATCHED_CONTENT_TYPE";
            }
            /* （システム）通信エラー （IPアドレスの変換に失敗） */
            case -3: {
                return "UNKNOWN_HOST";
            }
            /* (システム)通信エラー (コネクションタイムアウト) */
            case -2: {
                return "CONNECT_TIME_OUT";
            }
            /* (システム)通信エラー (ソケットタイムアウト) */
            case -1: {
                return "SOCKET_TIME_OUT";
            }
            // Any other code, including positive HTTP status codes, is named UNKNOWN.
            default: {
                return "UNKNOWN";
            }
        }
    }

    @Override
    public String toString() {
        // Builds a multi-line box for logging; fields that were never set print as null.
        StringBuilder sb = new StringBuilder(500)
                .append("+--<")
                .append(getClass().getSimpleName())
                .append(">---").append("\n")
                .append("| ").append("code").append("   =")
                .append(statusCode).append("\n")
                .append("| ").append("message").append("=")
                .append(message).append("\n")
                .append("| ").append("url").append("=")
                .append(url).append("\n")
                .append("+-------------------");
        return sb.toString();
    }

}
