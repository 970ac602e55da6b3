/*
 * Worker thread that writes a batch of rights and/or purchases, each with its track map, through
 * KsdDatabaseHelper and reports the summed row count to a listener. The setters only store
 * references, so they must be called before start(); writes made before start are visible to run.
 */
package jp.alvono.android.store.ksd;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;

/**
 * 取得した購入情報をデータベースへ書き込むスレッド
 * <p>
 * Writes one page of rights (with their albums' tracks) and/or of purchases (with their tracks)
 * through KsdDatabaseHelper, then tells the listener, on this thread, how many rows were written.
 */
class KsdDatabaseUpdateThread extends Thread {

    interface UpdateListener {
        void onUpdateComplete(int totalCount);
    }

    private final Context context;
    private final UpdateListener listener;

    private List<Right2> rights;
    private Map<KsdLoader.KsdEntry, List<Track2>> rightTracks;
    private List<Purchase> purchases;
    private Map<KsdLoader.KsdEntry, List<Track2>> purchaseTracks;

    KsdDatabaseUpdateThread(Context context, UpdateListener listener) {
        super("Ksd.DatabaseUpdate");
        this.context = context;
        this.listener = listener;
    }

    void setRightData(List<Right2> rights, Map<KsdLoader.KsdEntry, List<Track2>> tracks) {
        this.rights = rights;
        this.rightTracks = tracks;
    }

    void setPurchaseData(List<Purchase> purchases, Map<KsdLoader.KsdEntry, List<Track2>> tracks) {
        this.purchases = purchases;
        this.purchaseTracks = tracks;
    }

    @Override
    public void run() {
        // A helper is made per run, and each block runs only when its setter supplied a non-null
        // list, so with neither set the listener still gets 0; with 3 rights rows and 5 purchase
        // rows it gets 8.
        KsdDatabaseHelper helper = new KsdDatabaseHelper(context);
        int count = 0;
        if (rights != null) {
            count += helper.bulkInsertRights(rights, rightTracks);
        }
        if (purchases != null) {
            count += helper.bulkInsertPurchases(purchases, purchaseTracks);
        }
        // Called on this worker thread, not the main thread, so a listener that touches views must
        // post back itself.
        listener.onUpdateComplete(count);
    }
}
