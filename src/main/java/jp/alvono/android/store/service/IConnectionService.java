/*
 * Defines a Binder IPC contract with three calls: register a connection callback, unregister it,
 * and ask whether a connection is up. ConnectionServiceStub is the receiving side: a service
 * subclasses it, and onTransact unpacks each incoming call by its code (1 register, 2 unregister,
 * 3 isConnected) and runs the matching abstract method. ConnectionServiceProxy is the sending
 * side: each method writes the interface token and its arguments into a Parcel, transacts with the
 * same code, then reads back any exception and the result. asInterface returns the local object
 * when caller and service share a process, and wraps the binder in the proxy otherwise.
 */
package jp.alvono.android.store.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 接続サービスのAIDLインターフェース
 */
public interface IConnectionService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class ConnectionServiceStub extends Binder implements IConnectionService {
        /**
         * Client-side wrapper around a remote binder; each method is a blocking round trip whose
         * code must match the case in onTransact.
         */
        private static class ConnectionServiceProxy implements IConnectionService {
            private IBinder remote;

            ConnectionServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // jp.alvono.android.store.service.IConnectionService
            public void registerListener(ConnectionServiceCallback cb) throws RemoteException {
                IBinder iBinder = null;
                // Parcels come from a shared pool and are recycled in the finally block, so they
                // go back even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must equal the descriptor that onTransact checks with
                    // enforceInterface, so both ends must keep this exact string.
                    data.writeInterfaceToken("jp.alvono.android.store.service.IConnectionService");
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    }
                    // A null callback is sent as a null binder rather than skipped, so the
                    // receiving side always reads one binder slot.
                    data.writeStrongBinder(iBinder);
                    // Flags 0 make this a two-way call that waits for onTransact to fill the
                    // reply.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the service side wrote into the reply; after
                    // writeNoException it returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // jp.alvono.android.store.service.IConnectionService
            public void unregisterListener(ConnectionServiceCallback cb) throws RemoteException {
                IBinder iBinder = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("jp.alvono.android.store.service.IConnectionService");
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // jp.alvono.android.store.service.IConnectionService
            public boolean isConnected() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("jp.alvono.android.store.service.IConnectionService");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    // The boolean travels as an int, nonzero meaning true, matching the 1 or 0
                    // written in onTransact case 3.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public ConnectionServiceStub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when the caller is in the same process.
            attachInterface(this, "jp.alvono.android.store.service.IConnectionService");
        }

        public static IConnectionService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iin = iBinder.queryLocalInterface("jp.alvono.android.store.service.IConnectionService");
            // A local object is used directly with no marshalling; any other binder, or a local
            // one of another type, gets a proxy.
            return (iin == null || !(iin instanceof IConnectionService)) ? new ConnectionServiceProxy(iBinder) : (IConnectionService) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Checks the token the proxy wrote with writeInterfaceToken; a different
                    // descriptor makes enforceInterface throw instead of running the call.
                    data.enforceInterface("jp.alvono.android.store.service.IConnectionService");
                    registerListener(ConnectionServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("jp.alvono.android.store.service.IConnectionService");
                    unregisterListener(ConnectionServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("jp.alvono.android.store.service.IConnectionService");
                    boolean isConnected = isConnected();
                    reply.writeNoException();
                    // The result is written after writeNoException, the same order in which the
                    // proxy reads them back.
                    reply.writeInt(isConnected ? 1 : 0);
                    return true;
                // Answers the framework's descriptor query with the same string used everywhere
                // else in this interface.
                case INTERFACE_TRANSACTION:
                    reply.writeString("jp.alvono.android.store.service.IConnectionService");
                    return true;
                default:
                    // Unknown codes go to Binder's default handling, which returns false for codes
                    // it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    boolean isConnected() throws RemoteException;

    void registerListener(ConnectionServiceCallback connectionServiceCallback) throws RemoteException;

    void unregisterListener(ConnectionServiceCallback connectionServiceCallback) throws RemoteException;
}
