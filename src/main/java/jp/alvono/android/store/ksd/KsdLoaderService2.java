/*
 * Binder interface for driving a loader service across processes: clients obtain it through
 * Stub.asInterface, which gives either the local implementation or a Proxy. The Proxy writes the
 * interface token and arguments into a Parcel and sends them under a transaction code;
 * Stub.onTransact checks the token, reads the arguments back in the same order, calls the matching
 * method and writes a no-exception header. A caller in another process is blocked until the reply
 * comes back. isLoading is the only call that returns a value, an int in the reply; updateEntry
 * and removeEntry share one argument layout.
 */
package jp.alvono.android.store.ksd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * KsdLoaderService 操作 IF
 */
public interface KsdLoaderService2 extends IInterface {

    /**
     * Binder side of the interface: onTransact unpacks each incoming call and invokes the matching
     * method on this object, while Proxy packs the same calls for a binder in another process.
     */
    public static abstract class Stub extends Binder implements KsdLoaderService2 {

        /** Proxy and stub must use this exact token, or enforceInterface rejects the call. */
        private static final String DESCRIPTOR = "jp.alvono.android.store.ksd.KsdLoaderService2";

        /** The wire protocol: new calls are appended rather than renumbered. */
        static final int TRANSACTION_registerCallback = FIRST_CALL_TRANSACTION;
        /**
         * Each offset must stay distinct; Proxy and onTransact read the same constants, so both
         * sides of one build agree, while a peer built with other values would reach the wrong
         * method.
         */
        static final int TRANSACTION_unregisterCallback = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isLoading = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_startLoading = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_stopLoading = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_pause = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_resume = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_refresh = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_clearCache = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_resetState = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_updateEntry = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_removeEntry = FIRST_CALL_TRANSACTION + 11;

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * find it for callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; an in-process binder is returned as is, so its calls run
         * directly without parceling; any other binder is wrapped in a new Proxy each time.
         */
        public static KsdLoaderService2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof KsdLoaderService2)) {
                return (KsdLoaderService2) iin;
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
                // Answers the framework's interface query with the descriptor alone, with no
                // exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder and is turned back into a
                    // KsdLoaderServiceCallback; a null binder sent by the proxy becomes a null
                    // callback.
                    registerCallback(KsdLoaderServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(KsdLoaderServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_isLoading: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isLoading();
                    // Unlike the void calls, this case writes its own header and result and
                    // returns, skipping the common tail; true is sent as 1 and false as 0.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startLoading:
                    data.enforceInterface(DESCRIPTOR);
                    startLoading();
                    break;
                case TRANSACTION_stopLoading:
                    data.enforceInterface(DESCRIPTOR);
                    stopLoading();
                    break;
                case TRANSACTION_pause:
                    data.enforceInterface(DESCRIPTOR);
                    pause();
                    break;
                case TRANSACTION_resume:
                    data.enforceInterface(DESCRIPTOR);
                    resume();
                    break;
                case TRANSACTION_refresh:
                    data.enforceInterface(DESCRIPTOR);
                    refresh();
                    break;
                case TRANSACTION_clearCache:
                    data.enforceInterface(DESCRIPTOR);
                    clearCache();
                    break;
                case TRANSACTION_resetState:
                    data.enforceInterface(DESCRIPTOR);
                    resetState();
                    break;
                case TRANSACTION_updateEntry:
                // Both codes share one reader; the code alone decides which method gets the
                // decoded account.
                case TRANSACTION_removeEntry: {
                    data.enforceInterface(DESCRIPTOR);
                    // The account travels as id, password, then the auto-charge flag as 1 or 0.
                    String id = data.readString();
                    String password = data.readString();
                    boolean autoCharge = data.readInt() != 0;
                    if (code == TRANSACTION_updateEntry) {
                        updateEntry(id, password, autoCharge);
                    } else {
                        removeEntry(id, password, autoCharge);
                    }
                    break;
                }
                // Codes not listed here go to Binder's own handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Void calls end here with an empty no-exception reply, which the proxy's
            // readException consumes, leaving no data for its result read.
            reply.writeNoException();
            return true;
        }

        /**
         * Sends each call synchronously (flags 0) and rethrows an exception that the service wrote
         * into the reply.
         */
        private static class Proxy implements KsdLoaderService2 {

            /**
             * The binder of the service in the other process; every call goes through it.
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
             * The token must be the first thing written, because enforceInterface on the stub
             * reads it before any argument.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Returns the int the service wrote after the no-exception header, or 0 if none. */
            private int transact(int code, Parcel data) throws RemoteException {
                // Both parcels are recycled in finally, also when the call throws, so callers must
                // not touch data after passing it here.
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    // Reads a result only when bytes remain after the header: isLoading true gives
                    // the header then 1, so 1 is returned and isLoading sees true; void calls
                    // leave nothing and get 0.
                    return reply.dataAvail() > 0 ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes id, password and the flag in the order onTransact reads them; changing one
             * side alone shifts every field.
             */
            private Parcel account(String id, String password, boolean autoCharge) {
                Parcel data = obtain();
                data.writeString(id);
                data.writeString(password);
                data.writeInt(autoCharge ? 1 : 0);
                return data;
            }

            @Override
            public void registerCallback(KsdLoaderServiceCallback callback) throws RemoteException {
                Parcel data = obtain();
                // Sends a null binder for a null callback.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                transact(TRANSACTION_registerCallback, data);
            }

            @Override
            public void unregisterCallback(KsdLoaderServiceCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                transact(TRANSACTION_unregisterCallback, data);
            }

            @Override
            public boolean isLoading() throws RemoteException {
                // Sends only the token; the answer comes from transact's int, nonzero meaning
                // true.
                return transact(TRANSACTION_isLoading, obtain()) != 0;
            }

            @Override
            public void startLoading() throws RemoteException {
                transact(TRANSACTION_startLoading, obtain());
            }

            @Override
            public void stopLoading() throws RemoteException {
                transact(TRANSACTION_stopLoading, obtain());
            }

            @Override
            public void pause() throws RemoteException {
                transact(TRANSACTION_pause, obtain());
            }

            @Override
            public void resume() throws RemoteException {
                transact(TRANSACTION_resume, obtain());
            }

            @Override
            public void refresh() throws RemoteException {
                transact(TRANSACTION_refresh, obtain());
            }

            @Override
            public void clearCache() throws RemoteException {
                transact(TRANSACTION_clearCache, obtain());
            }

            @Override
            public void resetState() throws RemoteException {
                transact(TRANSACTION_resetState, obtain());
            }

            @Override
            public void updateEntry(String id, String password, boolean autoCharge)
                    throws RemoteException {
                // updateEntry and removeEntry send the same layout, told apart only by the
                // transaction code.
                transact(TRANSACTION_updateEntry, account(id, password, autoCharge));
            }

            @Override
            public void removeEntry(String id, String password, boolean autoCharge)
                    throws RemoteException {
                transact(TRANSACTION_removeEntry, account(id, password, autoCharge));
            }
        }
    }

    /**
     * These are what a Stub subclass implements; each may throw RemoteException when reached
     * through a Proxy and the binder call fails.
     */
    void registerCallback(KsdLoaderServiceCallback callback) throws RemoteException;

    void unregisterCallback(KsdLoaderServiceCallback callback) throws RemoteException;

    boolean isLoading() throws RemoteException;

    void startLoading() throws RemoteException;

    void stopLoading() throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void refresh() throws RemoteException;

    void clearCache() throws RemoteException;

    void resetState() throws RemoteException;

    void updateEntry(String id, String password, boolean autoCharge) throws RemoteException;

    void removeEntry(String id, String password, boolean autoCharge) throws RemoteException;
}
