/*
 * Binder interface through which a loader service reports back to a client, built the same way as
 * the service interface: Stub.asInterface returns the local object or a Proxy, the Proxy parcels
 * the token and arguments under a transaction code, and Stub.onTransact unpacks them and calls the
 * matching method. Every call is synchronous and returns nothing but the no-exception header, so
 * the reporting side waits until the receiver's method has run.
 */
package jp.alvono.android.store.ksd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * KsdLoaderServiceからのコールバックインターフェース
 */
public interface KsdLoaderServiceCallback extends IInterface {

    /**
     * Binder side of the callback. Subclasses implement the callback methods; asInterface hands a
     * caller in the same process this object directly, and any other caller a Proxy.
     */
    public static abstract class Stub extends Binder implements KsdLoaderServiceCallback {

        /** Proxy and stub must use this exact token, or enforceInterface rejects the call. */
        private static final String DESCRIPTOR = "jp.alvono.android.store.ksd.KsdLoaderServiceCallback";

        /** The wire protocol: new calls are appended rather than renumbered. */
        static final int TRANSACTION_onStart = FIRST_CALL_TRANSACTION;
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and are read by both Proxy and onTransact,
         * so both sides of one build agree on them.
         */
        static final int TRANSACTION_onTrackInfo = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onProgress = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onComplete = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onError = FIRST_CALL_TRANSACTION + 4;

        /**
         * attachInterface lets asInterface find this object by DESCRIPTOR for callers in the same
         * process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; an in-process binder is used directly without parceling; any other
         * binder is wrapped in a new Proxy.
         */
        public static KsdLoaderServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof KsdLoaderServiceCallback)) {
                return (KsdLoaderServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Replies to the framework's interface query with the descriptor alone.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStart:
                    data.enforceInterface(DESCRIPTOR);
                    onStart();
                    break;
                case TRANSACTION_onTrackInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the proxy wrote them.
                    String loadError = data.readString();
                    String errorCode = data.readString();
                    String errorMessage = data.readString();
                    String errorDescription = data.readString();
                    // The fifth string is read inside the call; Java evaluates arguments left to
                    // right, so it is still read after the four above, matching the url the proxy
                    // writes last.
                    onTrackInfo(loadError, errorCode, errorMessage, errorDescription, data.readString());
                    break;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int current = data.readInt();
                    boolean changed = data.readInt() != 0;
                    // Same pattern: current, then the changed flag as nonzero, then max read as
                    // the last argument.
                    onProgress(current, changed, data.readInt());
                    break;
                }
                case TRANSACTION_onComplete:
                    data.enforceInterface(DESCRIPTOR);
                    onComplete();
                    break;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError();
                    break;
                // Unknown codes go to Binder's own handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // All listed calls share this tail, an empty reply that the proxy's readException
            // consumes.
            reply.writeNoException();
            return true;
        }

        /**
         * Sends each call synchronously (flags 0) and rethrows an exception that the receiving side
         * wrote into the reply.
         */
        private static class Proxy implements KsdLoaderServiceCallback {

            /**
             * The receiving side's binder; every callback goes through it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The token is written first because enforceInterface on the stub reads it before any
             * argument.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Blocks until the receiver returns, rethrows an exception it wrote, and recycles both
             * parcels even on failure, so data must not be used after this call.
             */
            private void transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStart() throws RemoteException {
                transact(TRANSACTION_onStart, obtain());
            }

            @Override
            public void onTrackInfo(String loadError, String errorCode, String errorMessage,
                    String errorDescription, String url) throws RemoteException {
                // Five strings in a fixed order; a null is carried as null and read back as null
                // by readString.
                Parcel data = obtain();
                data.writeString(loadError);
                data.writeString(errorCode);
                data.writeString(errorMessage);
                data.writeString(errorDescription);
                data.writeString(url);
                transact(TRANSACTION_onTrackInfo, data);
            }

            @Override
            public void onProgress(int current, boolean changed, int max)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeInt(current);
                // The flag travels as 1 or 0 between the two ints, so (3, true, 10) is written as
                // 3, 1, 10.
                data.writeInt(changed ? 1 : 0);
                data.writeInt(max);
                transact(TRANSACTION_onProgress, data);
            }

            @Override
            public void onComplete() throws RemoteException {
                transact(TRANSACTION_onComplete, obtain());
            }

            @Override
            public void onError() throws RemoteException {
                transact(TRANSACTION_onError, obtain());
            }
        }
    }

    /** 読み込みを開始した */
    void onStart() throws RemoteException;

    /** 読み込みに失敗した: loadError は KsdLoader.LoadError の名前 */
    void onTrackInfo(String loadError, String errorCode, String errorMessage,
            String errorDescription, String url) throws RemoteException;

    /** 読み込みが終わった: 件数、件数が変わったか、進捗の最大値 */
    void onProgress(int current, boolean changed, int max) throws RemoteException;

    /** 読み込みを中止した */
    void onComplete() throws RemoteException;

    /** 1ページ分をデータベースに書き込んだ */
    void onError() throws RemoteException;
}
