/*
 * Wraps AppFrontApiHelper so that a purchase creation cannot be submitted twice. The first
 * PurchaseCreateRequest is remembered, and any later one is dropped until notifyCancelled clears
 * it.
 */
package jp.alvono.android.store.conn.appfront;

import android.content.Context;

import jp.alvono.android.store.conn.appfront.v2.request.PurchaseCreateRequest;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.util.Logger;

public class PurchaseApiHelper extends AppFrontApiHelper {

    private HttpRequest pendingRequest;

    public PurchaseApiHelper(Context context) {
        super(context);
    }

    @Override
    public synchronized void execute(HttpRequest request, RequestListener listener) {
        // Other request types pass through even while a purchase is held. The method is
        // synchronized so two threads cannot both find the slot empty.
        if (pendingRequest instanceof PurchaseCreateRequest && request instanceof PurchaseCreateRequest) {
            Logger.logDebug("PurchaseApiHelper", "request ignored");
            return;
        }

        if (request instanceof PurchaseCreateRequest) {
            pendingRequest = request;
        }

        super.execute(request, listener);
    }

    public boolean resetState() {
        // Reports true while a purchase creation is held, without clearing it.
        return pendingRequest instanceof PurchaseCreateRequest ? true : false;
    }

    public void notifyCancelled() {
        pendingRequest = null;
    }
}
