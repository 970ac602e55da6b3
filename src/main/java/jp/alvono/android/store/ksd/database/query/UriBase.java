package jp.alvono.android.store.ksd.database.query;

import android.net.Uri;

/**
 * Uriを保持する基底クラスです.
 */
public abstract class UriBase {

    /**
     * Uri.
     */
    protected Uri uri;

    /**
     * Contract Uri.
     * 
     * @param uri
     *            ContentUri
     */
    public UriBase(final Uri uri) {
        // Subclasses pass this URI to ContentResolver, so it decides which provider route handles
        // the request.
        this.uri = uri;
    }
}
