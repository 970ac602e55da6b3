/*
 * Abstract base for the XML response types: it hands the HTTP header fields to ParsedRequest,
 * keeps the Context, and leaves parse(String) to each subclass.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.result.ParsedRequest;

import org.xmlpull.v1.XmlPullParserException;

/**
 * AppFrontV2のベースレスポンスクラスを表す。
 * 
 */
public abstract class AppfrontResponse extends ParsedRequest {

    private Context context;

    /**
     * コンストラクタ。
     */
    public AppfrontResponse(Context context, Map<String, List<String>> headerFields) {
        super(headerFields);
        this.context = context;
    }

    /**
     * Subclasses here fill their own fields and return this, rethrowing any failure as
     * XmlPullParserException.
     */
    @Override
    protected abstract ApiResult parse(String xml) throws XmlPullParserException;
}
