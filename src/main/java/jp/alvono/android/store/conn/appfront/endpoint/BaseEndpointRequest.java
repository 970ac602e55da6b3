/*
 * Common base for app front endpoint requests. Each subclass supplies only a path. The base joins
 * that path to the server base URL held in PreferenceStore and hands responses to
 * AppFrontResponseHandler. Parameters are URL-encoded here only for GET; other methods leave
 * encoding to the superclass.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;

import jp.alvono.android.store.conn.appfront.response.AppFrontResponseHandler;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ResponseParser;

public abstract class BaseEndpointRequest extends HttpRequest {

    private Context context;

    protected BaseEndpointRequest(Context context, String methodName) {
        super(methodName, "UTF-8");
        this.context = context;
    }

    @Override
    protected void addParam(String key, String value) {
        // Putting the literal first means a null method takes the non-encoding branch rather than
        // throwing.
        if ("GET".equals(method)) {
            super.addParam(key, Uri.encode(value));
        } else {
            super.addParam(key, value);
        }
    }

    @Override
    protected void addFilePart(String key, File value) {
        super.addFilePart(key, value);
    }

    @Override
    protected void addStringPart(String key, String value) throws UnsupportedEncodingException {
        super.addStringPart(key, value);
    }

    @Override
    public String getUrl() {
        // The path is appended without a separator, so it must start with a slash.
        return PreferenceStore.getServerBaseUrl(context) + getPath();
    }

    @Override
    public ResponseParser getResponseFactory() {
        return new AppFrontResponseHandler(context);
    }

    /**
     * Returns the endpoint path relative to the server base URL, beginning with a slash.
     */
    abstract String getPath();
}
