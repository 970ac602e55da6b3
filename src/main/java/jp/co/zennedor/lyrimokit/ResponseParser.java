/*
 * Contract for turning a response into a RestResult. The response arrives as a string, a reader,
 * or a byte stream with its charset, and getResult then returns whatever parsing collected.
 */
package jp.co.zennedor.lyrimokit;

import java.io.InputStream;
import java.io.Reader;

/**
 * レスポンスを受け取り解析を行います.<br/>
 * 各レスポンスで必要なデータを抜き出す作業をします.
 */
interface ResponseParser {

    /***
     * レスポンス文字列を受け取ってパースします。
     * @throws ResponseParseError
     */
    public void parse(String responseString) throws ResponseParseError;

    /***
     * レスポンスを読み込んでパースします。
     * @throws ResponseParseError
     */
    public void parse(Reader responseReader) throws ResponseParseError;

    public void parse(InputStream responseStream, String charset) throws ResponseParseError;

    public RestResult getResult();

}
