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
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    // The token must equal the descriptor that onTransact checks with
                    // enforceInterface, so both ends must keep this exact string.
                    obtain.writeInterfaceToken("jp.alvono.android.store.service.IConnectionService");
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    }
                    // A null callback is sent as a null binder.
                    obtain.writeStrongBinder(iBinder);
                    // Codes 1, 2 and 3 must match the cases in onTransact. Flag 0 makes the call
                    // wait for the reply, and readException rethrows any exception the remote side
                    // wrote.
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    // Both parcels come from the pool and are returned in finally, even when
                    // transact or readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // jp.alvono.android.store.service.IConnectionService
            public void unregisterListener(ConnectionServiceCallback cb) throws RemoteException {
                IBinder iBinder = null;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.alvono.android.store.service.IConnectionService");
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    }
                    obtain.writeStrongBinder(iBinder);
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // jp.alvono.android.store.service.IConnectionService
            public boolean isConnected() throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.alvono.android.store.service.IConnectionService");
                    this.remote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                    // The stub writes 1 or 0. Any nonzero value reads as true.
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public ConnectionServiceStub() {
            // Registers this object under the descriptor, which is what lets queryLocalInterface
            // in asInterface find it.
            attachInterface(this, "jp.alvono.android.store.service.IConnectionService");
        }

        public static IConnectionService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("jp.alvono.android.store.service.IConnectionService");
            // In the same process the local object is returned as is, so calls skip parceling.
            // Otherwise a proxy wraps the binder. A null binder yields null.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IConnectionService)) ? new ConnectionServiceProxy(iBinder) : (IConnectionService) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface("jp.alvono.android.store.service.IConnectionService");
                    registerListener(ConnectionServiceCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case 2:
                    parcel.enforceInterface("jp.alvono.android.store.service.IConnectionService");
                    unregisterListener(ConnectionServiceCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case 3:
                    parcel.enforceInterface("jp.alvono.android.store.service.IConnectionService");
                    boolean isConnected = isConnected();
                    parcel2.writeNoException();
                    parcel2.writeInt(isConnected ? 1 : 0);
                    return true;
                // Replies with the descriptor string only, without a no-exception header.
                case 1598968902:
                    parcel2.writeString("jp.alvono.android.store.service.IConnectionService");
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }
    }

    boolean isConnected() throws RemoteException;

    void registerListener(ConnectionServiceCallback connectionServiceCallback) throws RemoteException;

    void unregisterListener(ConnectionServiceCallback connectionServiceCallback) throws RemoteException;
}
