/*
 * Reads a status document with result, code, message and url elements into a ResultStatus.
 * parseConnection reads the connection body line by line into one string, closes the stream,
 * disconnects and logs the body, then hands the string to parse. parse remembers the name of the
 * latest start tag and copies the following text into the field of the same name. End tags clear
 * that name, so whitespace between elements is never stored.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.response.data.ResultStatus;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CloudDownloadErrorResponse extends AppfrontResponse {

    /**
     * A new instance is created at each parse, and it is set to null if reading fails with an
     * IOException.
     */
    private ResultStatus result;

    public CloudDownloadErrorResponse(final Context context, final Map<String, List<String>> header) {
        super(context, header);
    }

    /**
     * 実際のレスポンスデータ解析
     * @param acceptString レスポンスのデータ
     * @return 解析したインスタンス
     * @throws XmlPullParserException パーサーエラー
     */
    @Override
    protected ApiResult parse(String acceptString) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // setInput sits outside the try, so any exception it raises reaches the caller unwrapped.
        parser.setInput(new StringReader(acceptString));
        int eventType = parser.getEventType();
        String name = null;
        try {
            result = new ResultStatus();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if ("result".equals(name)) {
                        result.result = text;
                    } else if ("code".equals(name)) {
                        result.code = text;
                    } else if ("message".equals(name)) {
                        result.message = text;
                    }
                    else if ("url".equals(name)) {
                        result.url = text;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Clearing the name keeps text after an element, such as the newline after a
                    // closing code tag, from overwriting code.
                    name = "";
                    break;
                default:
                    break;
                }

                eventType = parser.next();
            }

            return this;
        } catch (IOException e) {
            result = null;
            // The new exception keeps the parser position and the IOException as its cause.
            throw new XmlPullParserException(e.getMessage(), parser, e);
        }
    }

    /**
     * リクエストの結果を受け取って処理を行う。
     * 
     * @param connection 接続終了したリクエストコネクション情報
     * @return 処理した結果パース済みのインスタンスを返す。
     * @throws XmlPullParserException 
     */
    public ApiResult parseConnection(HttpURLConnection connection) throws IOException,
            XmlPullParserException {
        String acceptString = "";  
           
        InputStream lin = connection.getInputStream();       
        try {
        // Bytes are decoded with the platform default charset.
        InputStreamReader in = new InputStreamReader(lin);      
        BufferedReader bufferedreader = new BufferedReader(in);      
        String stringRead;       
        while((stringRead = bufferedreader.readLine()) != null)      
        {      
            System.out.println(stringRead);      
            // readLine drops line terminators, so lines are joined with no separator: a body of
            // "<a>" then "</a>" on two lines becomes "<a></a>".
            acceptString += stringRead;      
        }      
        bufferedreader.close();
        } finally {
            // These run even if reading throws, so the stream is always closed and the connection
            // always dropped.
            lin.close();
            connection.disconnect();
        }
        Logger.logDebug("CloudDownloadErrorResponse", acceptString);

        return this.parse(acceptString);
    }

    public ResultStatus getResult() {
        return result;
    }
}
