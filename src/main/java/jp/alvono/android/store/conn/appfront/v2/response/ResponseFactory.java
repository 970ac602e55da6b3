/*
 * Converts an HTTP connection into an ApiResult for AppFront requests. After logging the headers
 * and handling a 404 on a TokenRequest, parse reads the body, through AdvertisingHelper for gzip
 * or line by line otherwise, and runs non-empty text through ContentDecoder. The body is first
 * tried as a FailureResponse; only if that throws is it given to the response object the request
 * builds with parseResponse. Read errors, the 404 and empty-503 cases and final parse errors come
 * back as ApiError values with fixed codes.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.request.AppFrontRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TokenRequest;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.result.ResponseParser;
import jp.alvono.android.store.ksd.download.ContentDecoder;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * AppFrontV2のレスポンスを生成する。
 * 
 */
public class ResponseFactory implements ResponseParser {

    private Context context;

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    public ResponseFactory(Context context) {
        this.context = context;
    }

    @Override
    public ApiResult parse(HttpRequest request, HttpURLConnection connection) {

        ApiResult result = null;
        Map<String, List<String>> headerFields = connection.getHeaderFields();

        logHeaders(headerFields);

        try {
            // Runs before the body is read, so a 404 on a TokenRequest returns ApiError -11
            // without touching the stream; an IOException from getResponseCode is only printed and
            // parsing continues.
            if (request instanceof TokenRequest && connection.getResponseCode() == 404) {
                return new ApiError(-11);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        String contentEncoding = connection.getContentEncoding();
        String xml = null;
        try {
            // Only an exact, case-sensitive gzip value takes this branch; a null or any other
            // encoding is read directly.
            if (contentEncoding != null && contentEncoding.equals("gzip")) {
                xml = AdvertisingHelper.readResponseBody(connection);

            } else {
                InputStream is = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(is);
                BufferedReader in = new BufferedReader(reader);

                String line = null;
                xml = null;
                try {
                    do {
                        line = in.readLine();
                        if (line != null) {
                            // readLine drops line terminators and the lines are joined with
                            // nothing between them, so a body of <a>, newline, <b/> becomes
                            // <a><b/>; an empty stream leaves xml null.
                            xml = (xml == null) ? line : xml + line;
                        }
                    } while (line != null);
                } finally {
                    in.close();
                }
            }
            logResponse(xml, true);

            if (!TextUtils.isEmpty(xml)) {
                xml = ContentDecoder.decode(xml);
            }
        } catch (Exception e) {
            // Any failure while reading or decoding ends here with ApiError -99 carrying the
            // exception.
            return new ApiError(-99, e);
        }

        try {
            // Checked after reading, so a 503 that has a body still goes on to be parsed.
            if (TextUtils.isEmpty(xml) && connection.getResponseCode() == 503) {
                return new ApiError(-8);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            // A successful FailureResponse parse returns at once; any exception is swallowed and
            // the body is tried as a normal response.
            result = new FailureResponse(context, headerFields).parse(xml);
            return result;
        } catch (Exception e) {
            // エラー以外のレスポンスパース
        }

        try {
            if (!(request instanceof AppFrontRequest)) {
                // Requests that are not AppFrontRequest get a null result.
                return null;
            }
            return ((AppFrontRequest)request).parseResponse(headerFields).parse(xml);
        } catch (XmlPullParserException e) {
            // The error keeps the raw body and the exception text, separated by a newline.
            return new ApiError(-7, xml + "\n" + e);
        } finally {
            connection.disconnect();
        }

    }

    /**
     * Writes the body to the verbose log one line at a time when Logger.DEBUG is false; a null xml
     * makes the StringReader constructor throw, which the catch ignores, so only the heading line
     * appears.
     */
    private void logResponse(String xml, boolean isOmitted) {
        if (Logger.DEBUG) {
            return;
        }

        // xmlをlog出力する
        Logger.logVerbose("Appfront2ResponseFactory", "xmlString:");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new StringReader(xml));
            String writeLine;
            int lineCount = 0;

            while (null != (writeLine = reader.readLine())) {
                // xml１行単位でlog出力する
                Logger.logVerbose("Appfront2ResponseFactory", writeLine);
                lineCount++;

                if (isOmitted && lineCount >= 500) {
                    // 500行を超えた分は省略する
                    Logger.logVerbose("Appfront2ResponseFactory", " ---- ... more (omitted)");
                    break;
                }
            }
        } catch (Exception e) {
            // ログ出力の失敗は無視する
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // クローズの失敗は無視する
                }
            }
        }
    }

    /**
     * Logs each header entry between a heading and a closing rule, under the same Logger.DEBUG
     * condition as logResponse; a null map logs only the two frame lines.
     */
    private void logHeaders(Map<String, List<String>> headerFields) {
        if (Logger.DEBUG) {
            return;
        }

        Logger.logVerbose("Appfront2ResponseFactory", "|---Response Headers");
        if (headerFields != null) {
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                Logger.logVerbose("Appfront2ResponseFactory", "| " + entry);
            }
        }
        Logger.logVerbose("Appfront2ResponseFactory", "+-------------------");
    }
}
