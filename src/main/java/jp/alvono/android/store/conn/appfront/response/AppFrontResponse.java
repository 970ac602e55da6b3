/*
 * Base for the per-request App Front response parsers. Its constructor hands the headers to
 * ParsedRequest and saves x-front-token, and x-front-expires when it parses as a long, to
 * PreferenceStore. This happens before any subclass parse runs, so the token headers are stored
 * whether or not the body later parses.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ParsedRequest;
import jp.alvono.android.store.util.Logger;

public abstract class AppFrontResponse extends ParsedRequest {

    /**
     * Package-private, so only classes in this package can extend it.
     */
    AppFrontResponse(Context context, Map<String, List<String>> headers) {
        super(headers);
        List<String> xToken = getHeaderValues("x-front-token");
        List<String> xExpires = getHeaderValues("x-front-expires");
        if (xToken != null) {
            Logger.logDebug("AppFrontResponse", "new Token received");
            PreferenceStore.saveFrontToken(context, xToken.get(0));
        }
        if (xExpires != null) {
            try {
                Logger.logDebug("AppFrontResponse", "new Token Expires: " + xExpires);
                PreferenceStore.saveFrontTokenExpires(context,
                        Long.valueOf(xExpires.get(0)).longValue());
            } catch (NumberFormatException e) {
                Logger.logWarningException("AppFrontResponse", e);
            }
        }
    }
}
