/*
 * Base for response objects that keep the header fields through Response and turn the body text
 * into an ApiResult. parse may throw XmlPullParserException on malformed input.
 */
package jp.alvono.android.store.conn.result;

import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * レスポンスを必要項目に編集・解析して返却するためのクラス
 */
public abstract class ParsedRequest extends Response {

    protected ParsedRequest(Map<String, List<String>> headerFileds) {
        super(headerFileds);
    }

    protected abstract ApiResult parse(String result)
            throws XmlPullParserException;
}
